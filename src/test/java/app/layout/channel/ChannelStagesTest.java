/*
 * Tests the routing stages of the channel package on small layout graphs. Node locations are
 * top-left corners, and source and target points are offsets from a node's center. A recording
 * subclass of OrthogonalEdgeRouter logs stage, node count and edge count on each call, so tests
 * can see which subgraph a wrapping stage hands to the core router. Helper methods check that
 * paths are orthogonal and that two paths share a segment of positive length. Most tests also
 * check that a stage puts the graph's nodes, edges and data keys back as they were.
 */
package app.layout.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.geom.Point;
import app.graph.ArrayMap;
import app.graph.BendList;
import app.graph.CostModel;
import app.graph.Edge;
import app.graph.Node;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.Placement;
import app.layout.util.SelectionKeys;
import app.util.ArrayUtil;
import app.util.ElementFilter;

class ChannelStagesTest
{
	private final LayoutGraph graph = new LayoutGraph();

	/** What the router saw on each call: stage, nodes, edges. */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Logs "stage:nodes:edges" before routing, so assertions can compare whole call sequences.
	 */
	private final OrthogonalEdgeRouter router = new OrthogonalEdgeRouter()
	{
		public void route(LayoutGraph g)
		{
			calls.add(getStage() + ":" + g.nodeCount() + ":" + g.edgeCount());
			super.route(g);
		}
	};

	private Node node(double x, double y, double size)
	{
		Node node = graph.createNode();
		graph.setSize(node, size, size);
		graph.setLocation(node, x, y);
		return node;
	}

	/**
	 * Bends are given as flat x,y pairs.
	 */
	private Edge edge(Node s, Node t, double... bends)
	{
		Edge e = graph.createEdge(s, t);
		BendList list = new BendList();
		for (int i = 0; i < bends.length; i += 2)
			list.add(new Point(bends[i], bends[i + 1]));
		graph.setBends(e, list);
		return e;
	}

	private boolean orthogonal(Edge e)
	{
		// The path includes both end points, so every consecutive pair, end segments too, must
		// share an x or a y.
		Point[] p = graph.getPath(e);
		for (int i = 1; i < p.length; i++)
		{
			if (p[i - 1].x != p[i].x && p[i - 1].y != p[i].y)
				return false;
		}
		return true;
	}

	private String coords(Edge e)
	{
		StringBuilder ret = new StringBuilder();
		for (Point p : graph.getPath(e))
			ret.append(ret.length() == 0 ? "" : " ").append("(" + p.x + "," + p.y + ")");
		return ret.toString();
	}

	/** Whether a segment of one path lies on a segment of the other over some length. */
	private boolean overlap(Edge e1, Edge e2)
	{
		Point[] p = graph.getPath(e1), q = graph.getPath(e2);
		for (int i = 1; i < p.length; i++)
		{
			for (int j = 1; j < q.length; j++)
			{
				// v holds when both segments are vertical on one x, and h when both are horizontal
				// on one y. lo and hi bound the shared span along that segment direction.
				boolean v = p[i - 1].x == p[i].x && q[j - 1].x == q[j].x && p[i].x == q[j].x;
				boolean h = p[i - 1].y == p[i].y && q[j - 1].y == q[j].y && p[i].y == q[j].y;
				double lo = v ? Math.max(Math.min(p[i - 1].y, p[i].y), Math.min(q[j - 1].y, q[j].y)) : Math.max(Math.min(p[i - 1].x, p[i].x), Math.min(q[j - 1].x, q[j].x));
				double hi = v ? Math.min(Math.max(p[i - 1].y, p[i].y), Math.max(q[j - 1].y, q[j].y)) : Math.min(Math.max(p[i - 1].x, p[i].x), Math.max(q[j - 1].x, q[j].x));
				// hi > lo asks for positive length, so segments that touch at a single point do
				// not count. When neither v nor h holds, lo and hi are ignored.
				if ((v || h) && hi > lo)
					return true;
			}
		}
		return false;
	}

	@Test
	void channelEdgeRouterRoutesThenSpreadsSharedChannel()
	{
		Edge ab = graph.createEdge(node(0, 0, 30), node(200, 100, 30));
		// This pair sits 40 below the first, so with east-to-west placements both edges want the
		// same vertical channel.
		Edge cd = graph.createEdge(node(0, 40, 30), node(200, 140, 30));
		CostModel east = graph.createEdgeMap(), west = graph.createEdgeMap();
		for (Edge e : new Edge[] { ab, cd })
		{
			east.set(e, Placement.create(Placement.EAST, true));
			west.set(e, Placement.create(Placement.WEST, true));
		}
		graph.setData(LayoutKeys.SOURCE_PLACEMENT_KEY, east);
		graph.setData(LayoutKeys.TARGET_PLACEMENT_KEY, west);
		new GroupNodeRouterStage(new ChannelEdgeRouter().getNodeStage()).route(graph);
		assertTrue(overlap(ab, cd), "the node stage alone routes both through one channel");
		// The full router runs the node stage and then spreads the segments, so the shared channel
		// is split.
		new ChannelEdgeRouter().route(graph);
		assertTrue(orthogonal(ab) && orthogonal(cd));
		assertFalse(overlap(ab, cd));
		// with x selected, each pass of the node stage routes only the edges the pass selects
		graph.clear();
		Node x = node(200, 100, 30);
		Edge sx = graph.createEdge(node(0, 0, 30), x), xt = graph.createEdge(x, node(400, 200, 30));
		for (Edge e : new Edge[] { sx, xt })
		{
			// The points sit 15 from the center, on the east and west sides of the 30-wide boxes.
			graph.setSourcePoint(e, new Point(15, 0));
			graph.setTargetPoint(e, new Point(-15, 0));
			east.set(e, Placement.create(Placement.EAST, true));
			west.set(e, Placement.create(Placement.WEST, true));
		}
		ArrayMap selected = graph.createNodeMap();
		selected.set(x, true);
		graph.setData(SelectionKeys.NODE_SELECTOR, selected);
		new ChannelEdgeRouter().route(graph);
		// The source center is (15,15), so the start is (15+15,15). x has its corner at (200,100)
		// and its center at (215,115), so sx ends at x's west side (200,115).
		assertEquals("(30.0,15.0) (195.0,15.0) (195.0,115.0) (200.0,115.0)", coords(sx));
		assertEquals("(230.0,115.0) (395.0,115.0) (395.0,215.0) (400.0,215.0)", coords(xt));
	}

	@Test
	void affectedEdgesStageRoutesAffectedEdgesAndPutsSelectionBack()
	{
		Node b = node(100, 100, 30);
		Edge ab = edge(node(0, 0, 30), b), bc = edge(b, node(200, 0, 30));
		CostModel affected = graph.createEdgeMap();
		// Only ab is marked affected.
		affected.set(ab, true);
		graph.setData(ChannelEdgeRouter.AFFECTED_EDGES_KEY, affected);
		ElementFilter before = e -> false;
		graph.setData(LayoutKeys.SELECTED_EDGES, before);
		ChannelEdgeRouter.AffectedEdgesStage stage = new ChannelEdgeRouter.AffectedEdgesStage();
		// Only ab is routed; bc keeps its diagonal straight line. The stage puts back the same
		// selection filter it found.
		stage.route(graph);
		assertTrue(orthogonal(ab));
		assertFalse(orthogonal(bc));
		assertSame(before, graph.getData(LayoutKeys.SELECTED_EDGES));
		graph.removeData(LayoutKeys.SELECTED_EDGES);
		graph.removeData(ChannelEdgeRouter.AFFECTED_EDGES_KEY);
		// Without the affected key every edge is routed, and afterwards no selection key is left
		// on the graph.
		stage.route(graph);
		assertTrue(orthogonal(bc));
		assertNull(graph.getData(LayoutKeys.SELECTED_EDGES));
	}

	@Test
	void boundingBoxRouterRoutesInsideTheBoxAndRestores()
	{
		// far and far2 lie about 1000 away, outside any box around a and b.
		Node a = node(0, 0, 30), b = node(100, 0, 30), far = node(1000, 1000, 30), far2 = node(1100, 1000, 30);
		Edge ab = edge(a, b), ff = edge(far, far2);
		CostModel selected = graph.createEdgeMap();
		selected.set(ab, true);
		graph.setData(LayoutKeys.SELECTED_EDGES, selected);
		router.setStage((byte) 2);
		BoundingBoxRouter bbr = new BoundingBoxRouter(router);
		// The calls log the whole graph (4 nodes, 2 edges) here and in the stage-0 run. Only the
		// stage-2 run with threshold 1 hands over a cut subgraph: 6 nodes, 1 edge.
		bbr.route(graph);
		bbr.setSizeThreshold(1);
		router.setStage((byte) 0);
		bbr.route(graph);
		router.setStage((byte) 2);
		// an old bend outside the box does not keep the selected edge from the core
		BendList old = new BendList();
		old.add(new Point(-500, -500));
		graph.setBends(ab, old);
		bbr.route(graph);
		// a, b and the four border nodes, and ab only
		assertEquals(Arrays.asList("2:4:2", "0:4:2", "2:6:1"), calls);
		assertTrue(orthogonal(ab));
		// Afterwards the border nodes are gone and the far edge keeps its original ends.
		assertEquals(4, graph.nodeCount());
		assertEquals(2, graph.edgeCount());
		assertTrue(graph.contains(far) && graph.contains(ff) && ff.source() == far && ff.target() == far2);
	}

	@Test
	void longEdgeRouterRoutesTilesThenPatchesAndRestores()
	{
		Node[][] n = new Node[4][4];
		// A 4x4 grid 100 apart; each of the 24 neighbour edges gets a bend at (-500,-500), so none
		// is orthogonal until it is routed.
		for (int i = 0; i < 16; i++)
			n[i / 4][i % 4] = node(i / 4 * 100, i % 4 * 100, 30);
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				edge(n[i][j], n[i][j + 1], -500, -500);
				edge(n[j][i], n[j + 1][i], -500, -500);
			}
		}
		List<Object> nodes = Arrays.asList(graph.nodeArray()), edges = Arrays.asList(graph.edgeArray());
		ElementFilter before = e -> true;
		graph.setData(LayoutKeys.SELECTED_EDGES, before);
		LongEdgeRouter ler = new LongEdgeRouter(router);
		// With the default tile limit the whole graph goes to the core router in one stage-0 call.
		ler.route(graph);
		assertEquals(Arrays.asList("0:16:24"), calls);
		ler.setTileSizeLimit(20);
		ler.route(graph);
		// A limit of 20 splits the work into several calls, the third of them at stage 2.
		assertTrue(calls.size() > 3 && calls.get(2).startsWith("2:"), calls.toString());
		assertTrue(nodes.containsAll(Arrays.asList(graph.nodeArray())) && graph.nodeCount() == 16);
		assertTrue(edges.containsAll(Arrays.asList(graph.edgeArray())) && graph.edgeCount() == 24);
		for (Object e : edges)
			assertTrue(orthogonal((Edge) e), "every edge routed, tile or patch");
		// The router's stage and the graph's selection key are restored after tiling.
		assertEquals(0, router.getStage());
		assertSame(before, graph.getData(LayoutKeys.SELECTED_EDGES));
		// at negative coordinates the tiles start at the grid line before each node, so A-B goes round Z
		graph.clear();
		Node a = node(-50, -50, 30), b = node(150, -50, 30);
		// Z sits between A and B on their row, so every A-B edge must pass around it.
		node(50, -50, 30);
		Edge ab = edge(a, b);
		for (int i = 0; i < 4; i++)
			edge(a, b);
		ler.setTileSizeLimit(8);
		ler.route(graph);
		assertEquals("(-35.0,-35.0) (25.0,-35.0) (25.0,-65.0) (120.0,-65.0) (120.0,-35.0) (165.0,-35.0)", coords(ab));
		// a tile beside a node's box of another height is not merged into it
		graph.clear();
		node(50, 0, 30);
		graph.setSize(node(50, 0, 30), 30, 80);
		node(0, 0, 30);
		assertTrue(ler.buildTileCover(graph, ArrayUtil.wrap(new boolean[] { true, false, false }), 50).contains(new Rectangle2D.Double(50, 0, 30, 80)));
	}

	@Test
	void endpointClipperMovesOutsideEndBendsOntoTheBox()
	{
		Node a = node(0, 0, 10), b = node(100, 0, 10);
		// A's box spans 0..10 on both axes, so the bend (-5,20) lies outside it and is clamped to
		// (0,10). The bend (100,5) already lies on B's west side, so it stays.
		Edge ab = edge(a, b, -5, 20, 100, 5);
		new EndpointClipper().route(graph);
		Object[] bends = graph.getBends(ab).toArray();
		assertEquals(0, ((Point) bends[0]).x);
		assertEquals(10, ((Point) bends[0]).y);
		assertEquals(100, ((Point) bends[1]).x);
		assertEquals(5, ((Point) bends[1]).y);
	}

	@Test
	void groupNodeRouterStageRoutesInPassesAndPutsEverythingBack()
	{
		// x is selected and touches three edges; s-u does not touch x.
		Node s = node(0, 0, 30), x = node(100, 0, 40), t = node(250, 0, 30), u = node(100, 150, 30);
		Edge[] edges = { edge(s, x), edge(x, t), edge(x, u), edge(s, u) };
		ArrayMap selected = graph.createNodeMap();
		selected.set(x, true);
		graph.setData(SelectionKeys.NODE_SELECTOR, selected);
		ElementFilter before = e -> true;
		graph.setData(LayoutKeys.SELECTED_EDGES, before);
		router.setStage((byte) 2);
		new GroupNodeRouterStage(router).route(graph);
		// first the edges away from x, then each edge at x in a pass of its own
		assertEquals(Arrays.asList("2:4:2", "2:5:3", "2:6:4", "2:7:5"), calls);
		assertEquals(4, graph.nodeCount());
		assertTrue(Arrays.asList(graph.edgeArray()).containsAll(Arrays.asList(edges)) && graph.edgeCount() == 4);
		assertTrue(edges[0].target() == x && edges[1].source() == x && edges[2].source() == x);
		for (Edge e : edges)
			assertTrue(orthogonal(e) && graph.getBends(e).size() > 0);
		assertSame(before, graph.getData(LayoutKeys.SELECTED_EDGES));
		assertEquals(2, router.getStage());
		// with no selection for its stage the router routes no edge, as it does alone
		graph.removeData(LayoutKeys.SELECTED_EDGES);
		// Cleared bends leave every edge diagonal, so a routed edge would show up as orthogonal.
		for (Edge e : edges)
			graph.setBends(e, new BendList());
		for (byte stage : new byte[] { 2, 4 })
		{
			router.setStage(stage);
			new GroupNodeRouterStage(router).route(graph);
			for (Edge e : edges)
				assertFalse(orthogonal(e), "stage " + stage);
		}
	}

	@Test
	void groupNodeRouterStageAcceptsWhereTheDelegateAcceptsEveryPass()
	{
		Node x = node(100, 0, 40);
		edge(node(0, 0, 30), x);
		OrthogonalEdgeRouter picky = new OrthogonalEdgeRouter()
		{
			// The delegate accepts only graphs that still contain x.
			public boolean accepts(LayoutGraph g)
			{
				return g.contains(x);
			}
		};
		GroupNodeRouterStage stage = new GroupNodeRouterStage(picky);
		// With no selection the stage passes the whole graph, which contains x.
		assertTrue(stage.accepts(graph));
		ArrayMap selected = graph.createNodeMap();
		selected.set(x, true);
		graph.setData(SelectionKeys.NODE_SELECTOR, selected);
		assertFalse(stage.accepts(graph), "the first pass routes without x");
		assertSame(picky, stage.getCoreLayouter());
		// accepts leaves the graph with its two nodes and one edge.
		assertEquals(2, graph.nodeCount());
		assertEquals(1, graph.edgeCount());
	}

	@Test
	void routerLeavesItsGridOnlyWhereRigModificationIsAllowed()
	{
		// Source center (10,195), target center (210,115).
		Edge e = graph.createEdge(node(0, 185, 20), node(200, 105, 20));
		// walls around the target, open on the west between y 133 and 137, off the grid of 10
		for (double[] w : new double[][] { { 153, 53, 114, 10 }, { 153, 157, 114, 10 }, { 257, 53, 10, 114 }, { 153, 53, 10, 80 }, { 153, 137, 10, 30 } })
			graph.setSize(node(w[0], w[1], 0), w[2], w[3]);
		OrthogonalEdgeRouter grid = new OrthogonalEdgeRouter();
		grid.setSpacing(10);
		grid.setMinimumDistance(1);
		grid.route(graph);
		assertEquals("(10.0,195.0) (10.0,115.0) (210.0,115.0)", coords(e), "no route on the grid: an L through the wall");
		grid.setProperty("AllowRigModification", Boolean.TRUE);
		// With rig modification allowed, the route enters through the gap at y=135.
		grid.route(graph);
		assertEquals("(10.0,195.0) (10.0,135.0) (210.0,135.0) (210.0,115.0)", coords(e));
		// Property names other than "AllowRigModification" are rejected.
		assertThrows(IllegalArgumentException.class, () -> grid.setProperty("Other", Boolean.TRUE));
	}

	@Test
	void edgeStageSpreadsAffectedSegmentsAndKeepsTheOthers()
	{
		// All three edges have a vertical segment at x=50 spanning 10..110, 50..150 and 90..190,
		// so every pair overlaps; only e1 and e2 are affected.
		Edge e1 = edge(node(0, 0, 20), node(200, 100, 20), 50, 10, 50, 110);
		Edge e2 = edge(node(0, 40, 20), node(200, 140, 20), 50, 50, 50, 150);
		Edge e3 = edge(node(0, 80, 20), node(200, 180, 20), 50, 90, 50, 190);
		CostModel affected = graph.createEdgeMap();
		affected.set(e1, true);
		affected.set(e2, true);
		graph.setData(ChannelEdgeRouter.AFFECTED_EDGES_KEY, affected);
		String kept = coords(e3);
		new EdgeStage().route(graph);
		assertFalse(overlap(e1, e2) || overlap(e1, e3) || overlap(e2, e3));
		// The unaffected e3 keeps its path, so e1 moves to x=60 and e2 to x=40 around it.
		assertEquals(kept, coords(e3));
		// each end keeps its point and its first segment's line
		assertEquals("(10.0,10.0) (60.0,10.0) (60.0,110.0) (210.0,110.0)", coords(e1));
		assertEquals("(10.0,50.0) (40.0,50.0) (40.0,150.0) (210.0,150.0)", coords(e2));
	}
}
