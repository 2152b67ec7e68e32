package app.render.pipeline;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;
import app.layout.Placement;

import java.util.Comparator;

/**
 * Builds the comparators that order the edge ends at a node.  An end is
 * compared by the layer and the position of its node and by its side and its
 * order there, read from the arrays the sorter is given, which the layout
 * fills in while it runs.  A negative layer marks a dummy node of layer
 * -layer - 1.  Sides: -2 an end whose side is still to be chosen, -1 west,
 * 0 north or south, 1 east.
 * <p>
 * The keys of a comparator are given as a byte: 1 the sides of the ends;
 * 2 the layers and positions of their nodes (a dummy node by the side its
 * same-layer edge faces first) before the sides, and their orders after them;
 * 3 both; 0 all keys, read at the edges' other ends.
 */
public class Sorter
{
	private final int[] ranks, positions, sourceOrders, targetOrders;

	private final byte[] sourceSides, targetSides;

	private final byte primary, secondary;

	private Sorter(int[] ranks, int[] positions, byte[] sourceSides, int[] sourceOrders,
			byte[] targetSides, int[] targetOrders, byte primary, byte secondary)
	{
		this.ranks = ranks;
		this.positions = positions;
		this.sourceSides = sourceSides;
		this.sourceOrders = sourceOrders;
		this.targetSides = targetSides;
		this.targetOrders = targetOrders;
		this.primary = primary;
		this.secondary = secondary;
	}

	/**
	 * Also sets the side of every edge end of the graph from its port: -2 for
	 * a port at any side, -1 west, 1 east, else 0.
	 */
	public static Sorter create(LayoutGraph graph, Cursor layers, Resolver resolver, int[] ranks,
			int[] positions, byte[] sourceSides, int[] sourceOrders, byte[] targetSides,
			int[] targetOrders, byte primary, byte secondary)
	{
		for (EdgeCursor c = graph.edges(); c.ok(); c.next())
		{
			NodeInfo info = resolver.resolveEdge(c.edge());
			sourceSides[c.edge().index()] = side(info.getStartPort());
			targetSides[c.edge().index()] = side(info.getEndPort());
		}
		return create(ranks, positions, sourceSides, sourceOrders, targetSides, targetOrders, primary,
				secondary);
	}

	public static Sorter create(int[] ranks, int[] positions, byte[] sourceSides,
			int[] sourceOrders, byte[] targetSides, int[] targetOrders, byte primary, byte secondary)
	{
		return new Sorter(ranks, positions, sourceSides, sourceOrders, targetSides, targetOrders,
				primary, secondary);
	}

	private static byte side(Placement port)
	{
		if (port == null)
			return 0;
		return port.isAtAnySide() ? (byte) -2 : port.isAtWest() ? (byte) -1 : port.isAtEast() ? (byte) 1 : 0;
	}

	/**
	 * Compares edges by their ends at their sources (true) or targets (false)
	 * with the primary keys.
	 */
	public Comparator<Edge> primaryComparator(boolean source)
	{
		return comparator(source, primary);
	}

	/**
	 * Compares edges by their ends at their sources (true) or targets (false)
	 * with the secondary keys.
	 */
	public Comparator<Edge> secondaryComparator(boolean source)
	{
		return comparator(source, secondary);
	}

	private Comparator<Edge> comparator(boolean source, byte keys)
	{
		boolean end = keys == 0 ? !source : source;
		int used = keys == 0 ? 3 : keys;
		return (a, b) -> compare(a, b, end, used);
	}

	private int compare(Edge a, Edge b, boolean source, int keys)
	{
		int c = 0;
		if ((keys & 2) != 0)
		{
			Node na = source ? a.source() : a.target();
			Node nb = source ? b.source() : b.target();
			c = Integer.compare(facing(a, na), facing(b, nb));
			if (c == 0)
				c = Integer.compare(layer(na), layer(nb));
			if (c == 0)
				c = Integer.compare(positions[na.index()], positions[nb.index()]);
		}
		byte[] sides = source ? sourceSides : targetSides;
		if (c == 0 && (keys & 1) != 0)
			c = Integer.compare(sides[a.index()], sides[b.index()]);
		int[] orders = source ? sourceOrders : targetOrders;
		if (c == 0 && (keys & 2) != 0)
			c = Integer.compare(orders[a.index()], orders[b.index()]);
		return c;
	}

	/**
	 * Returns, where the end read is a dummy node, on which side of the edge's
	 * other end its same-layer edge runs: -1 to a node further left, 1 to one
	 * further right; else 0.  So a same-layer edge comes before or after every
	 * other end, on the half of the side that faces the node it leads to.
	 */
	private int facing(Edge edge, Node read)
	{
		if (ranks[read.index()] >= 0)
			return 0;
		Node node = edge.other(read);
		int c = 0;
		for (NodeCursor n = read.neighbors(); n.ok(); n.next())
		{
			if (n.node() != node)
				c = Integer.compare(positions[n.node().index()], positions[node.index()]);
		}
		return c;
	}

	private int layer(Node node)
	{
		int rank = ranks[node.index()];
		return rank < 0 ? -rank - 1 : rank;
	}
}
