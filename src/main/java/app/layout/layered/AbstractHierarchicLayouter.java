package app.layout.layered;

import java.util.Comparator;

import app.graph.ArrayMap;
import app.graph.Bend;
import app.graph.CostModel;
import app.graph.DataValue;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.KeyedValues;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.LayoutGraph;
import app.layout.hierarchy.upward.LayererBase;

/**
 * Base of the layouters that lay out a {@link GraphCopy} in layers: a layerer
 * orders the nodes, and each node gets its own layer, its position in the
 * order.  Holds the state the stages share.
 */
public abstract class AbstractHierarchicLayouter
{
	protected GraphCopy graphCopy;

	/** The graph of {@link #graphCopy}. */
	protected LayoutGraph graph;

	protected LayererBase layerer;

	/** The weight of each edge, read as an int. */
	protected DataValue edgeWeights;

	/** Whether a layout has run. */
	protected boolean assigned;

	/** The first and the last node of the order. */
	protected Node firstNode, lastNode;

	/** The first node of the order that has an edge; its first routed edge is the start edge. */
	protected Node startNode;

	protected Edge startEdge;

	/** The edges that point to an earlier layer. */
	protected EdgeList edgesToReverse;

	/** Orders the edges to reverse at a node. */
	protected final LayerOrder reversedOrder = new LayerOrder();

	/** Orders the other edges at a node. */
	protected final LayerOrder originalOrder = new LayerOrder();

	/** Orders the out-edges of a node. */
	protected final EdgeOrder edgeOrder = new EdgeOrder();

	/** The edges that {@link #fillEdgeMaps} recorded, with their twins. */
	private KeyedValues orderEdges;

	/**
	 * Lets the layerer order the nodes, numbers the layers by the order, and
	 * sets the first, last and start node; the start edge is cleared.
	 *
	 * @param layers filled with the layer of each node, by node index
	 * @return the order
	 */
	protected NodeList assignLayers(int[] layers, LayerOrderer orderer)
	{
		NodeList layered = new NodeList();
		layerer.assignUpward(layered);
		orderer.number(layered, layers);
		firstNode = (Node) layered.first();
		lastNode = (Node) layered.last();
		NodeCursor nc = layered.cursor();
		while (nc.node().degree() == 0)
			nc.next();
		startNode = nc.node();
		startEdge = null;
		return layered;
	}

	/** Returns the cost of crossing each edge of the graph: its weight, as read now. */
	protected DataValue crossingCosts()
	{
		CostModel costs = graph.createEdgeMap();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
			costs.set(ec.edge(), (double) edgeWeights.indexOf(ec.edge()));
		return costs;
	}

	/**
	 * Records, for each two consecutive nodes of the order joined by an edge
	 * from the earlier to the later one, that edge under the later node in
	 * edgeFromPrevious and under the earlier node in edgeToNext.
	 * {@link #mapRoutingEdges} leaves these edges and their twins out.
	 */
	protected void fillEdgeMaps(ArrayMap edgeFromPrevious, ArrayMap edgeToNext, NodeList layered)
	{
		orderEdges = new KeyedValues();
		for (Bend cell = layered.firstCell(); cell.next() != null; cell = cell.next())
		{
			Node node = (Node) cell.getData();
			Node next = (Node) cell.next().getData();
			EdgeCursor ec = node.outEdges();
			while (ec.ok() && ec.edge().target() != next)
				ec.next();
			if (ec.ok())
			{
				edgeFromPrevious.set(next, ec.edge());
				edgeToNext.set(node, ec.edge());
				orderEdges.set(ec.edge(), true);
				orderEdges.set(graphCopy.reversed(ec.edge()), true);
			}
		}
	}

	/**
	 * Adds each edge of the list, but those {@link #fillEdgeMaps} recorded, to
	 * the edge list that the map holds for the edge's source.
	 */
	protected void mapRoutingEdges(EdgeList edges, ArrayMap map)
	{
		for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			if (orderEdges.contains(e))
				continue;
			EdgeList list = (EdgeList) map.slotFor(e.source());
			if (list == null)
			{
				list = new EdgeList();
				map.set(e.source(), list);
			}
			list.add(e);
		}
	}

	/**
	 * Orders the edges at a node by how far the layer of their other end lies
	 * from the node's, nearest first.
	 */
	public static class LayerOrder implements Comparator<Edge>
	{
		private int[] layers;

		private Node node;

		public void setLayers(int[] layers)
		{
			this.layers = layers;
		}

		public void setNode(Node node)
		{
			this.node = node;
		}

		public int compare(Edge a, Edge b)
		{
			return distance(a) - distance(b);
		}

		private int distance(Edge e)
		{
			return Math.abs(layers[e.other(node).index()] - layers[node.index()]);
		}
	}

	/**
	 * Orders the out-edges of a node as their reversed twins stand in a list
	 * of the edges entering the node.
	 */
	public class EdgeOrder implements Comparator<Edge>
	{
		private KeyedValues rank;

		public void setOrder(EdgeList order)
		{
			rank = new KeyedValues();
			int i = 0;
			for (EdgeCursor ec = order.cursor(); ec.ok(); ec.next())
				rank.set(ec.edge(), i++);
		}

		public int compare(Edge a, Edge b)
		{
			return rank.indexOf(graphCopy.reversed(a)) - rank.indexOf(graphCopy.reversed(b));
		}
	}
}
