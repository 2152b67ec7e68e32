package app.util;

import app.graph.DataValue;
import app.graph.Edge;
import app.graph.GraphBuilder;
import app.graph.Node;

/**
 * Lets a graph hold one patch of its nodes at a time, then all of them
 * again.  A patch holds its nodes and the edges between them.  The graph
 * holds the nodes and edges it held when the builder was made, in the same
 * order, so each gets its index back.
 */
public class PatchBuilder
{
	private final GraphBuilder graph;

	private final Node[] nodes;

	private final Edge[] edges;

	private final int[] patchOf;

	/**
	 * @param graph the graph to patch
	 * @param patches the patch of each node, read now
	 */
	public PatchBuilder(GraphBuilder graph, DataValue patches)
	{
		this.graph = graph;
		this.nodes = graph.nodeArray();
		this.edges = graph.edgeArray();
		this.patchOf = new int[nodes.length];
		for (int i = 0; i < nodes.length; i++)
			patchOf[i] = patches.indexOf(nodes[i]);
	}

	/** Lets the graph hold no patch: it holds no node and no edge. */
	public void build()
	{
		graph.clear();
	}

	/** Lets the graph hold only the given patch. */
	public void patch(int patch)
	{
		hold(false, patch);
	}

	/** Takes the nodes of the given patch, with all their edges, out of the graph. */
	public void unpatch(int patch)
	{
		for (int i = 0; i < nodes.length; i++)
		{
			if (patchOf[i] == patch && graph.contains(nodes[i]))
				graph.removeNode(nodes[i]);
		}
	}

	/** Lets the graph hold all nodes and edges again. */
	public void finish()
	{
		hold(true, 0);
	}

	private void hold(boolean all, int patch)
	{
		graph.clear();
		for (int i = 0; i < nodes.length; i++)
		{
			if (all || patchOf[i] == patch)
				graph.reinsertNode(nodes[i]);
		}
		for (Edge e : edges)
		{
			if (graph.contains(e.source()) && graph.contains(e.target()))
				graph.reinsertEdge(e);
		}
	}
}
