/*
 * Tests OrthogonalEdgeRouter on small graphs with a minimum distance of 10: end sides from
 * placements, a grid-aligned detour around a blocking node, stage 2 routing only selected edges,
 * and the crossing and overlap options that decide which side a detour passes. The constructor
 * installs the source and target placement maps on the graph, and each test fills them per edge.
 */
package app.layout.channel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import app.geom.Point;
import app.graph.BendList;
import app.graph.CostModel;
import app.graph.Edge;
import app.graph.Node;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.NodeBox;
import app.layout.Placement;
import app.util.ElementFilter;

class OrthogonalEdgeRouterTest
{
	private final LayoutGraph graph = new LayoutGraph();

	private final CostModel sources = graph.createEdgeMap(), targets = graph.createEdgeMap();

	private final OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();

	OrthogonalEdgeRouterTest()
	{
		graph.setData(LayoutKeys.SOURCE_PLACEMENT_KEY, sources);
		graph.setData(LayoutKeys.TARGET_PLACEMENT_KEY, targets);
		router.setMinimumDistance(10);
	}

	private Node node(double x, double y, double size)
	{
		Node node = graph.createNode();
		graph.setSize(node, size, size);
		graph.setLocation(node, x, y);
		return node;
	}

	/** A, B and C in a row, 40 wide and 60 apart; an edge from A's east side to C's west side. */
	private Edge detour()
	{
		// The straight run from A's east side (x=40) to C's west side (x=200) at y=20 would pass
		// through B, so a detour is forced.
		Node a = node(0, 0, 40), c = node(200, 0, 40);
		node(100, 0, 40);
		Edge edge = graph.createEdge(a, c);
		graph.setSourcePoint(edge, new Point(20, 0));
		graph.setTargetPoint(edge, new Point(-20, 0));
		sources.set(edge, Placement.create(Placement.EAST, true));
		targets.set(edge, Placement.create(Placement.WEST, true));
		return edge;
	}

	/** Adds an edge along the points (y mirrored about 20 where asked) between two small nodes at its ends. */
	private Edge path(boolean mirror, double... xy)
	{
		Point[] p = new Point[xy.length / 2];
		for (int i = 0; i < p.length; i++)
			p[i] = new Point(xy[2 * i], mirror ? 40 - xy[2 * i + 1] : xy[2 * i + 1]);
		// 2x2 nodes are centered on the first and last points; the points between become bends.
		Edge edge = graph.createEdge(node(p[0].x - 1, p[0].y - 1, 2), node(p[p.length - 1].x - 1, p[p.length - 1].y - 1, 2));
		BendList bends = new BendList();
		for (int i = 1; i < p.length - 1; i++)
			bends.add(p[i]);
		graph.setBends(edge, bends);
		return edge;
	}

	/** Routes only the edge and returns the y of its detour. */
	private double routeOnly(Edge edge)
	{
		graph.setData(LayoutKeys.SELECTED_EDGES, (ElementFilter) e -> e == edge);
		router.setStage((byte) 2);
		router.route(graph);
		// A detour above or below B takes four bends; the second one lies on its horizontal run.
		assertEquals(4, graph.getBends(edge).size());
		return ((Point) graph.getBends(edge).get(1).getData()).y;
	}

	@Test
	void endsLeaveOnTheirPlacementSidesElseOnTheSideChannelSidesPicks()
	{
		Node a = node(0, 0, 40), b = node(200, 100, 40), c = node(200, 0, 40);
		Edge ab = graph.createEdge(a, b), ac = graph.createEdge(a, c);
		sources.set(ab, Placement.create(Placement.NORTH, true));
		targets.set(ab, Placement.create(Placement.SOUTH, true));
		router.route(graph);
		Point[] p = graph.getPath(ab);
		assertEquals(6, p.length);
		// B's box spans y 100..140, so p[4] below it means the edge enters B from the south.
		assertTrue(p[1].x == 20 && p[1].y < 0 && p[4].x == 220 && p[4].y > 140, "up from A, up into B");
		assertEquals(0, graph.getBends(ac).size(), "straight out of A's east into C's west");
	}

	@Test
	void detourKeepsTheDistanceOnTheGridWithFewestBendsThenShortest()
	{
		router.setSpacing(7);
		Edge edge = detour();
		router.route(graph);
		Point[] p = graph.getPath(edge);
		assertEquals(6, p.length);
		double length = 0;
		for (int i = 1; i < p.length; i++)
		{
			length += Math.abs(p[i].x - p[i - 1].x) + Math.abs(p[i].y - p[i - 1].y);
			assertTrue(p[i].x == p[i - 1].x || p[i].y == p[i - 1].y);
			// y=20 is the line of the ends, so only bends on it may leave the grid of 7.
			assertTrue(i == p.length - 1 || p[i].x % 7 == 0 && (p[i].y == 20 || p[i].y % 7 == 0), "bend on the grid");
			// B's box spans x 100..140 and y 0..40, so staying 10 away means x<=90, x>=150, y<=-10
			// or y>=50.
			assertTrue(Math.max(p[i].x, p[i - 1].x) <= 90 || Math.min(p[i].x, p[i - 1].x) >= 150
					|| Math.max(p[i].y, p[i - 1].y) <= -10 || Math.min(p[i].y, p[i - 1].y) >= 50, "10 from B");
		}
		// 160 across plus two legs from y=20. The nearest grid line of 7 at or below -10 is -14,
		// 34 away; at or above 50 it is 56, 36 away. So the detour runs at -14: 160+68.
		assertEquals(160 + 2 * 34, length, 1e-9);
	}

	@Test
	void stageTwoRoutesTheSelectedEdgesOnly()
	{
		Edge edge = detour();
		// This edge runs above B and has its own bends, which must stay as they are.
		Edge other = path(false, 300, -90, 120, -90, 120, -5, 300, -5);
		Object[] before = graph.getBends(other).toArray();
		routeOnly(edge);
		assertArrayEquals(before, graph.getBends(other).toArray());
		// Stage 1 is rejected.
		assertThrows(IllegalArgumentException.class, () -> router.setStage((byte) 1));
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void minimizeCrossingsTakesTheDetourThatCrossesNoEdge(boolean mirror)
	{
		router.setMinimizeCrossings(true);
		Edge edge = detour();
		path(mirror, 300, -90, 120, -90, 120, -5, 300, -5);
		// Unmirrored, the path's vertical at x=120 spans -90..-5 and would cross an upper detour
		// at y=-10, so the detour runs below at 50. Mirrored, it crosses y=50 instead, so the
		// detour runs at -10.
		assertEquals(mirror ? -10 : 50, routeOnly(edge));
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void avoidOverlapsTakesTheDetourThatRunsOnNoEdge(boolean mirror)
	{
		router.setAvoidOverlaps(true);
		Edge edge = detour();
		// The path's horizontal run at y=-10 from 50 to 190 lies exactly where an upper detour
		// would run, so the detour goes below; mirrored, the run is at 50 and the detour goes
		// above.
		path(mirror, 50, -90, 50, -10, 190, -10, 190, -90);
		assertEquals(mirror ? -10 : 50, routeOnly(edge));
	}
}
