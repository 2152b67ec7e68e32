package app.graph;

/**
 * Directed edge of a {@link GraphBuilder}.
 */
public class Edge
{
	GraphBuilder graph;

	int index;

	Node source, target;

	Edge prevOut, nextOut, prevIn, nextIn;

	Edge(GraphBuilder graph, Node source, Node target)
	{
		this.graph = graph;
		this.source = source;
		this.target = target;
	}

	/** Returns the position of the edge in its graph, from 0 to the edge count - 1. */
	public int index()
	{
		return index;
	}

	public Node source()
	{
		return source;
	}

	public Node target()
	{
		return target;
	}

	/** Returns the end of the edge that is not the given one. */
	public Node other(Node node)
	{
		return node == source ? target : source;
	}

	public Edge nextOut()
	{
		return nextOut;
	}

	public Edge nextIn()
	{
		return nextIn;
	}

	public String toString()
	{
		return "(" + source + "," + target + ")";
	}
}
