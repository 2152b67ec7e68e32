package app.graph;

import java.util.ArrayList;

/**
 * Directed graph.  Nodes and edges are numbered from 0 in the order of
 * creation; removing one renumbers those after it, so the indices always run
 * from 0 to the count - 1.
 */
public class GraphBuilder
{
	private final ArrayList<Node> nodes = new ArrayList<Node>();

	private final ArrayList<Edge> edges = new ArrayList<Edge>();

	private final Edge sentinel = new Edge(null, null, null);

	public int nodeCount()
	{
		return nodes.size();
	}

	public int edgeCount()
	{
		return edges.size();
	}

	public Node createNode()
	{
		Node node = new Node(this);
		node.index = nodes.size();
		nodes.add(node);
		return node;
	}

	/** Creates an edge from source to target, at the end of both adjacency lists. */
	public Edge createEdge(Node source, Node target)
	{
		Edge edge = new Edge(this, source, target);
		reinsertEdge(edge);
		return edge;
	}

	/** Adds a removed edge back between its two ends, with the next free index. */
	public void reinsertEdge(Edge edge)
	{
		edge.graph = this;
		edge.index = edges.size();
		edges.add(edge);
		link(edge);
	}

	/** Adds a removed node back, without its edges, with the next free index. */
	public void reinsertNode(Node node)
	{
		node.graph = this;
		node.index = nodes.size();
		nodes.add(node);
	}

	/** Removes an edge; it keeps its ends, so it can be reinserted. */
	public void removeEdge(Edge edge)
	{
		unlink(edge);
		edges.remove(edge.index);
		for (int i = edge.index; i < edges.size(); i++)
			edges.get(i).index = i;
		edge.graph = null;
	}

	/** Removes a node with all of its edges. */
	public void removeNode(Node node)
	{
		while (node.firstOut != null)
			removeEdge(node.firstOut);
		while (node.firstIn != null)
			removeEdge(node.firstIn);
		nodes.remove(node.index);
		for (int i = node.index; i < nodes.size(); i++)
			nodes.get(i).index = i;
		node.graph = null;
	}

	/**
	 * Removes every node and edge at once; each can be reinserted, the edges
	 * after both of their ends.
	 */
	public void clear()
	{
		for (Node node : nodes)
		{
			node.graph = null;
			node.firstOut = node.lastOut = node.firstIn = node.lastIn = null;
			node.outDegree = node.inDegree = 0;
		}
		for (Edge edge : edges)
			edge.graph = null;
		nodes.clear();
		edges.clear();
	}

	/** Returns whether the node or edge belongs to this graph. */
	public boolean contains(Object item)
	{
		return item instanceof Node ? ((Node) item).graph == this : ((Edge) item).graph == this;
	}

	/**
	 * Turns the edge around.  It keeps its index; it moves to the end of the
	 * adjacency lists of its new ends.
	 */
	public void reverseEdge(Edge edge)
	{
		unlink(edge);
		Node source = edge.source;
		edge.source = edge.target;
		edge.target = source;
		link(edge);
	}

	/** Moves the edge onto new ends. */
	public void changeEdge(Edge edge, Node source, Node target)
	{
		unlink(edge);
		edge.source = source;
		edge.target = target;
		link(edge);
	}

	private void link(Edge edge)
	{
		Node s = edge.source;
		edge.nextOut = null;
		edge.prevOut = s.lastOut;
		if (s.lastOut == null)
			s.firstOut = edge;
		else
			s.lastOut.nextOut = edge;
		s.lastOut = edge;
		s.outDegree++;
		Node t = edge.target;
		edge.nextIn = null;
		edge.prevIn = t.lastIn;
		if (t.lastIn == null)
			t.firstIn = edge;
		else
			t.lastIn.nextIn = edge;
		t.lastIn = edge;
		t.inDegree++;
	}

	private void unlink(Edge edge)
	{
		Node s = edge.source;
		if (edge.prevOut == null)
			s.firstOut = edge.nextOut;
		else
			edge.prevOut.nextOut = edge.nextOut;
		if (edge.nextOut == null)
			s.lastOut = edge.prevOut;
		else
			edge.nextOut.prevOut = edge.prevOut;
		s.outDegree--;
		Node t = edge.target;
		if (edge.prevIn == null)
			t.firstIn = edge.nextIn;
		else
			edge.prevIn.nextIn = edge.nextIn;
		if (edge.nextIn == null)
			t.lastIn = edge.prevIn;
		else
			edge.nextIn.prevIn = edge.prevIn;
		t.inDegree--;
	}

	/**
	 * Returns an edge that belongs to no graph, for algorithms that need a
	 * non-null marker.
	 */
	public Edge sentinelEdge()
	{
		return sentinel;
	}

	/** Returns the nodes by index. */
	public Node[] nodeArray()
	{
		return nodes.toArray(new Node[nodes.size()]);
	}

	/** Returns the edges by index. */
	public Edge[] edgeArray()
	{
		return edges.toArray(new Edge[edges.size()]);
	}

	/** Returns a cursor over the nodes as they are now, by index. */
	public NodeCursor nodes()
	{
		NodeList list = new NodeList();
		for (Node node : nodes)
			list.add(node);
		return list.cursor();
	}

	/** Returns a cursor over the edges as they are now, by index. */
	public EdgeCursor edges()
	{
		EdgeList list = new EdgeList();
		for (Edge edge : edges)
			list.add(edge);
		return list.cursor();
	}

	public Node firstNode()
	{
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	public Edge firstEdge()
	{
		return edges.isEmpty() ? null : edges.get(0);
	}

	/** Returns a new map that stores values by node. */
	public ArrayMap createNodeMap()
	{
		return new ArrayMap();
	}

	/** Returns a new map that stores values by edge. */
	public CostModel createEdgeMap()
	{
		return new CostModel();
	}
}
