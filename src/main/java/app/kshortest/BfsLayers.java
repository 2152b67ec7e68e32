package app.kshortest;

import app.graph.ArrayMap;
import app.graph.Edge;
import app.graph.GraphBuilder;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;

import java.util.ArrayList;

/**
 * Breadth-first layers.
 */
class BfsLayers
{
	private BfsLayers()
	{
	}

	/**
	 * Splits the nodes reachable from the sources into layers by their
	 * distance in edges.
	 *
	 * @param graph to search
	 * @param sources the nodes of layer 0
	 * @param directed if only outgoing edges are followed
	 * @param layer receives each node's layer, -1 for nodes not reached
	 * @return the nodes of each layer
	 */
	static NodeList[] layers(GraphBuilder graph, NodeList sources, boolean directed, ArrayMap layer)
	{
		for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
			layer.set(nodes.node(), -1);
		ArrayList<NodeList> ret = new ArrayList<NodeList>();
		NodeList current = new NodeList();
		for (NodeCursor nodes = sources.cursor(); nodes.ok(); nodes.next())
		{
			layer.set(nodes.node(), 0);
			current.add(nodes.node());
		}
		while (!current.isEmpty())
		{
			ret.add(current);
			NodeList next = new NodeList();
			for (NodeCursor nodes = current.cursor(); nodes.ok(); nodes.next())
			{
				Node node = nodes.node();
				for (Edge e = node.firstOut(); e != null; e = e.nextOut())
					reach(e.target(), ret.size(), layer, next);
				if (!directed)
				{
					for (Edge e = node.firstIn(); e != null; e = e.nextIn())
						reach(e.source(), ret.size(), layer, next);
				}
			}
			current = next;
		}
		return ret.toArray(new NodeList[ret.size()]);
	}

	private static void reach(Node node, int index, ArrayMap layer, NodeList next)
	{
		if (layer.indexOf(node) == -1)
		{
			layer.set(node, index);
			next.add(node);
		}
	}
}
