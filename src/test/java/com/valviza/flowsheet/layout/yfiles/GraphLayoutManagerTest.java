/*
 * Tests orthogonal edge routing on a JGraph layout cache whose view factory creates the test's
 * vertex and port views. Three 60 by 40 vertices sit in a row at y 100, joined by edges between
 * ports on given sides. assertRouted checks a routed edge runs from port point to port point in
 * horizontal or vertical segments, misses the other vertices and leaves and enters on the port
 * sides. Other tests route given edges only, leave edges at a vertex marked "free" unchanged and
 * check the helper utilities.
 */
package com.valviza.flowsheet.layout.yfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.PortView;
import org.jgraph.graph.VertexView;
import org.junit.jupiter.api.Test;

import com.valviza.flowsheet.layout.yfiles.PortViewWithLayoutConstraints.PortExitSide;

class GraphLayoutManagerTest
{
	static
	{
		// Sets AWT to headless mode before anything else in the class runs, so a graph component
		// can be created without a display.
		System.setProperty("java.awt.headless", "true");
	}

	static class Vertex extends VertexViewWithLayoutConstraints
	{
		Vertex(Object cell)
		{
			super(cell);
		}

		/**
		 * Every vertex is avoided during routing unless its cell's user object is the string
		 * "free".
		 */
		public boolean isToBeAvoidedInLayout()
		{
			return !"free".equals(((DefaultGraphCell) getCell()).getUserObject());
		}

		/**
		 * Gives every vertex empty port bounds.
		 */
		public Rectangle2D getPortBounds()
		{
			return new Rectangle2D.Double();
		}
	}

	static class Port extends PortViewWithLayoutConstraints
	{
		Port(Object cell)
		{
			super(cell);
		}

		public Point2D getOffset()
		{
			return GraphConstants.getOffset(getAllAttributes());
		}

		/**
		 * The port's side is kept as the port cell's user object.
		 */
		public PortExitSide getSide()
		{
			return (PortExitSide) ((DefaultPort) getCell()).getUserObject();
		}
	}

	/**
	 * The overridden factory methods make the cache create Vertex and Port views for the cells.
	 */
	private final GraphLayoutCache cache = new GraphLayoutCache(new DefaultGraphModel(), new DefaultCellViewFactory()
	{
		protected VertexView createVertexView(Object cell)
		{
			return new Vertex(cell);
		}

		protected PortView createPortView(Object cell)
		{
			return new Port(cell);
		}
	});

	/**
	 * Vertices at x 20, 140 and 260, 60 wide, leaving 60 between neighbours.
	 */
	private final DefaultGraphCell[] vertices = {vertex(20), vertex(140), vertex(260)};

	/** A east to C west past B; B north to C north; A south to C south. */
	private final DefaultEdge[] edges = {edge(0, PortExitSide.EAST, 2, PortExitSide.WEST),
			edge(1, PortExitSide.NORTH, 2, PortExitSide.NORTH), edge(0, PortExitSide.SOUTH, 2, PortExitSide.SOUTH)};

	GraphLayoutManagerTest()
	{
		new JGraph(cache);
		cache.insert(new Object[] {vertices[0], vertices[1], vertices[2], edges[0], edges[1], edges[2]});
	}

	private static DefaultGraphCell vertex(double x)
	{
		DefaultGraphCell cell = new DefaultGraphCell();
		GraphConstants.setBounds(cell.getAttributes(), new Rectangle2D.Double(x, 100, 60, 40));
		return cell;
	}

	private DefaultPort port(int vertex, PortExitSide side)
	{
		// Offsets by side ordinal put each port at the middle of that side of the 60 by 40 box:
		// north (30, 0), east (60, 20), south (30, 40), west (0, 20).
		int[] dx = {30, 60, 30, 0}, dy = {0, 20, 40, 20};
		DefaultPort port = new DefaultPort(side);
		GraphConstants.setOffset(port.getAttributes(), new Point2D.Double(dx[side.ordinal()], dy[side.ordinal()]));
		vertices[vertex].add(port);
		return port;
	}

	private DefaultEdge edge(int source, PortExitSide sourceSide, int target, PortExitSide targetSide)
	{
		DefaultEdge edge = new DefaultEdge();
		edge.setSource(port(source, sourceSide));
		edge.setTarget(port(target, targetSide));
		return edge;
	}

	private List<Point2D> points(DefaultEdge edge)
	{
		List<Point2D> ret = new ArrayList<Point2D>();
		// Reads the edge's points from its existing view and turns each into a Point2D.
		for (Object point : GraphConstants.getPoints(cache.getMapping(edge, false).getAllAttributes()))
			ret.add(GraphLayoutUtilities.getPointLocation(point));
		return ret;
	}

	/** Checks the routed edge: port to port, orthogonal, past the other vertices, out of and into the port sides. */
	private void assertRouted(DefaultEdge edge)
	{
		List<Point2D> p = points(edge);
		// More than two points means the edge has at least one bend.
		assertTrue(p.size() > 2);
		assertEquals(GraphLayoutUtilities.getPointLocation(cache.getMapping(edge.getSource(), false)), p.get(0));
		assertEquals(GraphLayoutUtilities.getPointLocation(cache.getMapping(edge.getTarget(), false)), p.get(p.size() - 1));
		for (int i = 1; i < p.size(); i++)
		{
			Point2D a = p.get(i - 1), b = p.get(i);
			assertTrue(a.getX() == b.getX() || a.getY() == b.getY());
			for (DefaultGraphCell v : vertices)
			{
				// The two vertices owning the edge's ports are exempt from the crossing check.
				if (v != ((DefaultPort) edge.getSource()).getParent() && v != ((DefaultPort) edge.getTarget()).getParent())
					assertTrue(!GraphConstants.getBounds(v.getAttributes()).intersectsLine(a.getX(), a.getY(), b.getX(), b.getY()));
			}
		}
		assertOutward(p.get(0), p.get(1), (PortExitSide) ((DefaultPort) edge.getSource()).getUserObject());
		// At the target the segment is taken from the target point back to the previous point, so
		// it too must point outward from the target's side.
		assertOutward(p.get(p.size() - 1), p.get(p.size() - 2), (PortExitSide) ((DefaultPort) edge.getTarget()).getUserObject());
	}

	/** Checks that the segment from the port's point leaves on the port's side. */
	private static void assertOutward(Point2D port, Point2D next, PortExitSide side)
	{
		double dx = next.getX() - port.getX(), dy = next.getY() - port.getY();
		// Indexed by side ordinal: 0 up, 1 right, 2 down, 3 left, with y growing downward.
		assertTrue(new boolean[] {dy < 0 && dx == 0, dx > 0 && dy == 0, dy > 0 && dx == 0, dx < 0 && dy == 0}[side.ordinal()]);
	}

	@Test
	void performOrthogonalRouteRoutesEveryEdge()
	{
		new GraphLayoutManager(cache).performOrthogonalRoute();
		for (DefaultEdge edge : edges)
			assertRouted(edge);
	}

	@Test
	void routingGivenEdgesLeavesTheOthersTheirPoints()
	{
		// Points of edges[1] before routing, to show the later routing of other edges leaves them
		// alone.
		List<Point2D> before = points(edges[1]);
		new GraphLayoutManager(cache).performOrthogonalRoute(List.<DefaultGraphCell>of(edges[0]));
		assertRouted(edges[0]);
		new GraphLayoutManager(cache).routeEdgeCells(List.<DefaultGraphCell>of(edges[2]));
		assertRouted(edges[2]);
		assertEquals(before, points(edges[1]));
	}

	@Test
	void edgeAtAVertexNotToBeAvoidedIsLeftAsItIs()
	{
		// A fourth vertex at x 380 with a west port, joined to C's west port by toFree.
		DefaultGraphCell free = vertex(380);
		free.setUserObject("free");
		DefaultPort port = new DefaultPort(PortExitSide.WEST);
		GraphConstants.setOffset(port.getAttributes(), new Point2D.Double(0, 20));
		free.add(port);
		DefaultEdge toFree = new DefaultEdge();
		toFree.setSource(edges[0].getTarget());
		toFree.setTarget(port);
		cache.insert(new Object[] {free, toFree});
		List<Point2D> before = points(toFree);
		GraphLayoutManager manager = new GraphLayoutManager(cache);
		manager.performOrthogonalRoute();
		// toFree is in the routed list, yet its points stay as they were.
		manager.performOrthogonalRoute(List.<DefaultGraphCell>of(toFree, edges[0]));
		assertRouted(edges[0]);
		assertEquals(before, points(toFree));
	}

	@Test
	void graphLayoutUtilitiesMapSidesAndLocatePoints()
	{
		// The constraints are 1 for north, 4 for east, 2 for south and 8 for west.
		assertEquals(List.of((byte) 1, (byte) 4, (byte) 2, (byte) 8), List.of(GraphLayoutUtilities.getPortConstraint(PortExitSide.NORTH),
				GraphLayoutUtilities.getPortConstraint(PortExitSide.EAST), GraphLayoutUtilities.getPortConstraint(PortExitSide.SOUTH),
				GraphLayoutUtilities.getPortConstraint(PortExitSide.WEST)));
		Point2D point = new Point2D.Double(3, 4);
		assertEquals(point, GraphLayoutUtilities.getPointLocation(point));
		// The returned point equals its argument but is a new object.
		assertNotSame(point, GraphLayoutUtilities.getPointLocation(point));
		// A's east port: x 20 + 60 = 80 and y 100 + 20 = 120.
		assertEquals(new Point2D.Double(80, 120), GraphLayoutUtilities.getPointLocation(cache.getMapping(edges[0].getSource(), false)));
		assertThrows(IllegalArgumentException.class, () -> GraphLayoutUtilities.getPointLocation("port"));
		// A string and a port view made outside the cache are both rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> GraphLayoutUtilities.getPointLocation(new Port(new DefaultPort())));
	}
}
