package app.graph;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Node of a {@link GraphBuilder}.  Its outgoing and incoming edges form two
 * linked lists.
 */
public class Node
{
	GraphBuilder graph;

	int index;

	Edge firstOut, lastOut, firstIn, lastIn;

	int outDegree, inDegree;

	Node(GraphBuilder graph)
	{
		this.graph = graph;
	}

	/** Returns the position of the node in its graph, from 0 to the node count - 1. */
	public int index()
	{
		return index;
	}

	public Edge firstOut()
	{
		return firstOut;
	}

	public Edge firstIn()
	{
		return firstIn;
	}

	public Edge lastOut()
	{
		return lastOut;
	}

	public Edge lastIn()
	{
		return lastIn;
	}

	public int outDegree()
	{
		return outDegree;
	}

	public int inDegree()
	{
		return inDegree;
	}

	public int degree()
	{
		return outDegree + inDegree;
	}

	/** Returns a cursor over the outgoing edges. */
	public EdgeCursor outEdges()
	{
		EdgeList list = new EdgeList();
		for (Edge e = firstOut; e != null; e = e.nextOut)
			list.add(e);
		return list.cursor();
	}

	/** Returns a cursor over the incoming edges. */
	public EdgeCursor inEdges()
	{
		EdgeList list = new EdgeList();
		for (Edge e = firstIn; e != null; e = e.nextIn)
			list.add(e);
		return list.cursor();
	}

	/** Returns a cursor over the outgoing, then the incoming edges. */
	public EdgeCursor edges()
	{
		EdgeList list = new EdgeList();
		for (Edge e = firstOut; e != null; e = e.nextOut)
			list.add(e);
		for (Edge e = firstIn; e != null; e = e.nextIn)
			list.add(e);
		return list.cursor();
	}

	/** Puts the outgoing edges in the given order; equal ones keep their order. */
	public void sortOutEdges(Comparator<? super Edge> order)
	{
		Edge[] out = new Edge[outDegree];
		int i = 0;
		for (Edge e = firstOut; e != null; e = e.nextOut)
			out[i++] = e;
		Arrays.sort(out, order);
		Edge prev = null;
		for (Edge e : out)
		{
			e.prevOut = prev;
			if (prev == null)
				firstOut = e;
			else
				prev.nextOut = e;
			prev = e;
		}
		if (prev != null)
			prev.nextOut = null;
		lastOut = prev;
	}

	/** Returns a cursor over the other end of each edge, out then in, as {@link #edges()} yields them. */
	public NodeCursor neighbors()
	{
		NodeList list = new NodeList();
		for (Edge e = firstOut; e != null; e = e.nextOut)
			list.add(e.target);
		for (Edge e = firstIn; e != null; e = e.nextIn)
			list.add(e.source);
		return list.cursor();
	}

	public String toString()
	{
		return "n" + index;
	}
}
