package app.layout.hierarchy.upward;

import java.util.ArrayList;
import java.util.Random;

import app.graph.Bend;
import app.graph.BendList;
import app.graph.DataValue;
import app.graph.GraphBuilder;
import app.graph.Node;
import app.graph.NodeList;

/**
 * Base of the layerers, which list the nodes of an input graph in the order
 * of their layers.
 */
public abstract class LayererBase
{
	protected GraphBuilder inputGraph;

	/** The type of each edge, read as an int; see {@link EdgeStateMap}. */
	protected DataValue edgeTypes;

	/** The cost of crossing each edge, read as a double. */
	protected DataValue crossingCosts;

	/** The number of edges of each node, by node index, whose other end is not placed yet. */
	protected int[] openDegree;

	/** The nodes that may be placed next. */
	protected ArrayList sources = new ArrayList();

	/** The unplaced neighbours of the node placed last. */
	protected ArrayList unplacedNeighbors = new ArrayList();

	/** Whether nodes and edges of equal rank are taken in random order. */
	protected boolean randomize;

	protected final Shuffler shuffler = new Shuffler();

	/** Sets the graph to layer; the lists of a layering before are emptied. */
	public void setInputGraph(GraphBuilder graph)
	{
		this.inputGraph = graph;
		sources.clear();
		unplacedNeighbors.clear();
	}

	public void setEdgeTypes(DataValue edgeTypes)
	{
		this.edgeTypes = edgeTypes;
	}

	public void setCrossingCosts(DataValue crossingCosts)
	{
		this.crossingCosts = crossingCosts;
	}

	/** Returns one of the nodes, drawn at random. */
	protected Node pickRandom(ArrayList nodes)
	{
		return (Node) nodes.get(shuffler.nextInt(nodes.size()));
	}

	/** Clears the list and fills it with every node of the input graph once, in layer order. */
	public abstract void assignUpward(NodeList layered);

	/**
	 * Random source that also shuffles lists.
	 */
	protected static class Shuffler extends Random
	{
		/** Puts the elements of the list in a random order. */
		public void shuffle(BendList list)
		{
			Object[] data = list.toArray();
			for (int i = data.length - 1; i > 0; i--)
			{
				int j = nextInt(i + 1);
				Object o = data[i];
				data[i] = data[j];
				data[j] = o;
			}
			int i = 0;
			for (Bend cell = list.firstCell(); cell != null; cell = cell.next())
				cell.setData(data[i++]);
		}
	}
}
