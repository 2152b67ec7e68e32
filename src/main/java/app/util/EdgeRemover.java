package app.util;

import java.util.ArrayList;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.GraphBuilder;
import app.graph.Node;

/**
 * Removes nodes and edges from a graph and puts them all back.
 */
public class EdgeRemover
{
	private final GraphBuilder graph;

	private final ArrayList<Object> removed = new ArrayList<Object>();

	public EdgeRemover(GraphBuilder graph)
	{
		this.graph = graph;
	}

	/**
	 * Removes a node, with its edges, or an edge.  An item the graph does
	 * not hold is left alone.
	 */
	public void remove(Object item)
	{
		if (!graph.contains(item))
			return;
		if (item instanceof Node)
		{
			for (EdgeCursor ec = ((Node) item).edges(); ec.ok(); ec.next())
				remove(ec.edge());
			graph.removeNode((Node) item);
		}
		else
			graph.removeEdge((Edge) item);
		removed.add(item);
	}

	/**
	 * Puts back every removed node, then every removed edge, each in the
	 * order of removal.
	 */
	public void restore()
	{
		for (Object item : removed)
		{
			if (item instanceof Node)
				graph.reinsertNode((Node) item);
		}
		for (Object item : removed)
		{
			if (item instanceof Edge)
				graph.reinsertEdge((Edge) item);
		}
		removed.clear();
	}
}
