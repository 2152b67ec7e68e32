package app.layout.hierarchy.upward;

import app.graph.Edge;
import app.graph.KeyedValues;
import app.graph.Node;

/**
 * The state of each edge: 1 for an edge that points upward, to an earlier
 * node of the order; 2 for one that points downward; 0 for one not decided
 * yet.  Also the first and the second edge of each node.
 */
public class EdgeStateMap
{
	private final KeyedValues states = new KeyedValues();

	private final KeyedValues firstEdges = new KeyedValues();

	private final KeyedValues secondEdges = new KeyedValues();

	/** Returns the state of the edge; 0 where none was set. */
	public int getState(Edge edge)
	{
		return states.indexOf(edge);
	}

	public void setState(Edge edge, int state)
	{
		states.set(edge, state);
	}

	public void setFirstEdge(Node node, Edge edge)
	{
		firstEdges.set(node, edge);
	}

	public void setSecondEdge(Node node, Edge edge)
	{
		secondEdges.set(node, edge);
	}
}
