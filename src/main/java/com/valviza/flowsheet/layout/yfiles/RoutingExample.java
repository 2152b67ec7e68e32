/*
 * Builds a small JGraph diagram whose view factory makes every vertex view an obstacle and every
 * port view a port with a fixed side. It lays out three vertices in a row and three edges between
 * their ports, then routes all edges orthogonally and prints each edge's points. It then routes
 * only the first edge again and prints all points once more, so the two printouts can be compared.
 */
package com.valviza.flowsheet.layout.yfiles;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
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

import com.valviza.flowsheet.layout.yfiles.PortViewWithLayoutConstraints.PortExitSide;

/**
 * Routes the edges of a small JGraph diagram: three vertices in a row, the
 * middle one standing between the other two.  Routes all edges, then the
 * first one again, and prints each edge's points.
 */
public class RoutingExample
{
	/** Vertex that the routes avoid; its ports lie within its bounds. */
	@SuppressWarnings("serial")
	static class Vertex extends VertexViewWithLayoutConstraints
	{
		Vertex(Object cell)
		{
			super(cell);
		}

		/**
		 * True makes every vertex an obstacle that routes must go around.
		 */
		public boolean isToBeAvoidedInLayout()
		{
			return true;
		}

		public Rectangle2D getPortBounds()
		{
			return new Rectangle2D.Double();
		}
	}

	/** Port whose cell holds its side; its offset is the absolute offset attribute. */
	@SuppressWarnings("serial")
	static class Port extends PortViewWithLayoutConstraints
	{
		Port(Object cell)
		{
			super(cell);
		}

		public Point2D getOffset()
		{
			// The ports are set to absolute offsets in port(), so (60, 20) on a 60 by 40 vertex
			// means 60 pixels right and 20 down from its upper left corner, the middle of its east
			// side.
			return GraphConstants.getOffset(getAllAttributes());
		}

		public PortExitSide getSide()
		{
			// The side is the user object given to the port in port(); a port with any other user
			// object makes this cast fail.
			return (PortExitSide) ((DefaultPort) getCell()).getUserObject();
		}
	}

	public static void main(String[] args)
	{
		// Set before the JGraph component is made, so the example runs without a display.
		System.setProperty("java.awt.headless", "true");
		// The overridden factory methods make every vertex and port view the cache creates a
		// Vertex or a Port.
		GraphLayoutCache cache = new GraphLayoutCache(new DefaultGraphModel(), new DefaultCellViewFactory()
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
		new JGraph(cache); // keeps the cache's views in step with its model
		// A covers x 20 to 80, B 140 to 200 and C 260 to 320, all y 100 to 140, so a straight line
		// from A to C would cross B.
		DefaultGraphCell a = vertex("A", 20), b = vertex("B", 140), c = vertex("C", 260);
		// Offsets (30, 0) and (30, 40) are the middles of the north and south sides, (60, 20) and
		// (0, 20) those of the east and west sides.
		DefaultEdge[] edges = {
				edge(port(a, PortExitSide.EAST, 60, 20), port(c, PortExitSide.WEST, 0, 20)),
				edge(port(b, PortExitSide.NORTH, 30, 0), port(c, PortExitSide.NORTH, 30, 0)),
				edge(port(a, PortExitSide.SOUTH, 30, 40), port(c, PortExitSide.SOUTH, 30, 40))};
		cache.insert(new Object[] {a, b, c, edges[0], edges[1], edges[2]});

		new GraphLayoutManager(cache).performOrthogonalRoute();
		System.out.println("all edges routed:");
		print(cache, edges);
		// Only the first edge is routed now; comparing with the first printout shows how this
		// changes it and the others.
		new GraphLayoutManager(cache).performOrthogonalRoute(Collections.<DefaultGraphCell>singletonList(edges[0]));
		System.out.println("A.east -> C.west routed again:");
		print(cache, edges);
	}

	/** A 60 by 40 vertex at (x, 100). */
	private static DefaultGraphCell vertex(String name, double x)
	{
		DefaultGraphCell cell = new DefaultGraphCell(name);
		GraphConstants.setBounds(cell.getAttributes(), new Rectangle2D.Double(x, 100, 60, 40));
		return cell;
	}

	private static DefaultPort port(DefaultGraphCell vertex, PortExitSide side, double x, double y)
	{
		DefaultPort port = new DefaultPort(side);
		GraphConstants.setOffset(port.getAttributes(), new Point2D.Double(x, y));
		GraphConstants.setAbsolute(port.getAttributes(), true);
		vertex.add(port);
		return port;
	}

	private static DefaultEdge edge(DefaultPort source, DefaultPort target)
	{
		// The label reads like "A.EAST -> C.WEST", built from the vertices' names and the ports'
		// sides; print shows it through the edge's toString.
		DefaultEdge edge = new DefaultEdge(((DefaultGraphCell) source.getParent()).getUserObject() + "."
				+ source.getUserObject() + " -> " + ((DefaultGraphCell) target.getParent()).getUserObject() + "."
				+ target.getUserObject());
		edge.setSource(source);
		edge.setTarget(target);
		return edge;
	}

	private static void print(GraphLayoutCache cache, DefaultEdge[] edges)
	{
		for (DefaultEdge edge : edges)
		{
			StringBuilder line = new StringBuilder("  " + edge + ":");
			// False looks up the existing view of the edge without creating one.
			List<?> points = GraphConstants.getPoints(cache.getMapping(edge, false).getAllAttributes());
			for (Object point : points)
			{
				Point2D p = GraphLayoutUtilities.getPointLocation(point);
				line.append(" (" + p.getX() + ", " + p.getY() + ")");
			}
			System.out.println(line);
		}
	}
}
