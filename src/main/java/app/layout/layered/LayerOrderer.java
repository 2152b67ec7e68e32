package app.layout.layered;

import app.graph.DataValue;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.GraphBuilder;
import app.graph.NodeCursor;
import app.graph.NodeList;

/**
 * Turns an order of the nodes into layer numbers, and sorts the edges by the
 * layers into original ones, which keep their direction, and reversed ones,
 * which point to an earlier layer.
 */
public class LayerOrderer
{
	private final DataValue weights;

	private final EdgeList original = new EdgeList();

	private final EdgeList reversed = new EdgeList();

	/**
	 * @param graph the graph whose nodes the order lists; {@link #apply} reaches its edges from them
	 * @param weights the weight of each edge, read as an int
	 */
	public LayerOrderer(GraphBuilder graph, DataValue weights)
	{
		this.weights = weights;
	}

	/** Gives each node its position in the order, from 1, as its layer. */
	public void number(NodeList layered, int[] layers)
	{
		int layer = 0;
		for (NodeCursor nc = layered.cursor(); nc.ok(); nc.next())
			layers[nc.node().index()] = ++layer;
	}

	/**
	 * Sorts the out-edges of the nodes of the order into the reversed ones, whose target lies on
	 * an earlier layer than their source, and the original ones.  Each list
	 * holds the heavier edges first, the edges of the nodes earlier in the
	 * order first among equal ones.
	 */
	public void apply(NodeList layered, int[] layers)
	{
		original.clear();
		reversed.clear();
		for (NodeCursor nc = layered.cursor(); nc.ok(); nc.next())
		{
			for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next())
			{
				Edge e = ec.edge();
				if (layers[e.target().index()] < layers[e.source().index()])
					reversed.add(e);
				else
					original.add(e);
			}
		}
		original.sortCells((a, b) -> weights.indexOf(b) - weights.indexOf(a));
		reversed.sortCells((a, b) -> weights.indexOf(b) - weights.indexOf(a));
	}

	/** Returns the edges that keep their direction, as the last {@link #apply} sorted them. */
	public EdgeList getOriginal()
	{
		return original;
	}

	/** Returns the edges to reverse, as the last {@link #apply} sorted them. */
	public EdgeList getReversed()
	{
		return reversed;
	}
}
