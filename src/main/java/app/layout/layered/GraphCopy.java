package app.layout.layered;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.GraphBuilder;
import app.graph.KeyedValues;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;

/**
 * Copy of a graph in which each edge runs both ways: the copy of an
 * original edge, with the same direction, and its reversed twin.  Each node
 * of the copy has the index of its original.  The order of each node's
 * out-edges in the copy is the embedding that {@link #update()} carries back
 * to the original.
 */
public class GraphCopy
{
	private final GraphBuilder original;

	private final LayoutGraph graph = new LayoutGraph();

	private final KeyedValues twins = new KeyedValues();

	private final KeyedValues counterparts = new KeyedValues();

	public GraphCopy(GraphBuilder original)
	{
		this.original = original;
		for (int i = 0; i < original.nodeCount(); i++)
			graph.createNode();
		Node[] nodes = graph.nodeArray();
		for (EdgeCursor ec = original.edges(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			Edge copy = graph.createEdge(nodes[e.source().index()], nodes[e.target().index()]);
			registerEdge(copy);
			counterparts.set(copy, e);
			counterparts.set(reversed(copy), e);
		}
	}

	public LayoutGraph graph()
	{
		return graph;
	}

	/** Returns the edge of the copy that joins the same ends the other way. */
	public Edge reversed(Edge edge)
	{
		return (Edge) twins.slotFor(edge);
	}

	/** Returns the original edge of an edge of the copy, or null for an edge added to the copy. */
	public Edge counterpart(Edge edge)
	{
		return (Edge) counterparts.slotFor(edge);
	}

	/** Gives an edge created in the copy its reversed twin; it has no counterpart. */
	public void registerEdge(Edge edge)
	{
		Edge twin = graph.createEdge(edge.target(), edge.source());
		twins.set(edge, twin);
		twins.set(twin, edge);
	}

	/**
	 * Puts the out-edges of each original node in the order in which their
	 * copies leave the node's copy.
	 */
	public void update()
	{
		Node[] copies = graph.nodeArray();
		for (NodeCursor nc = original.nodes(); nc.ok(); nc.next())
		{
			Node node = nc.node();
			KeyedValues rank = new KeyedValues();
			int i = 0;
			for (EdgeCursor ec = copies[node.index()].outEdges(); ec.ok(); ec.next())
			{
				Edge e = counterpart(ec.edge());
				if (e != null && e.source() == node && rank.slotFor(e) == null)
					rank.set(e, i++);
			}
			node.sortOutEdges((a, b) -> rank.indexOf(a) - rank.indexOf(b));
		}
	}

	/**
	 * Makes an original edge the reference edge of the embedding: the first
	 * out-edge of its source, the cyclic order kept.  Null, the counterpart of
	 * an added edge, changes nothing.
	 */
	public void setReferenceEdge(Edge edge)
	{
		if (edge == null)
			return;
		Node node = edge.source();
		KeyedValues position = new KeyedValues();
		int i = 0;
		for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next())
			position.set(ec.edge(), i++);
		int start = position.indexOf(edge), degree = i;
		node.sortOutEdges((a, b) -> (position.indexOf(a) - start + degree) % degree
				- (position.indexOf(b) - start + degree) % degree);
	}
}
