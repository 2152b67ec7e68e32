package app.kshortest;

import app.graph.Edge;
import app.graph.GraphBuilder;
import app.graph.Node;
import app.graph.NodeCursor;
import app.util.WorkQueue;

/**
 * Topological numbering of a directed graph.
 */
class TopologicalOrder
{
	private TopologicalOrder()
	{
	}

	/**
	 * Gives each node a distinct position from 0 to n-1 such that every edge
	 * leads to a later position.
	 *
	 * @param graph to number
	 * @param order receives the position of each node, by node index
	 * @return false if the graph has a directed cycle
	 */
	static boolean fill(GraphBuilder graph, int[] order)
	{
		int[] open = new int[graph.nodeCount()];
		WorkQueue queue = new WorkQueue(graph.nodeCount());
		for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
		{
			Node node = nodes.node();
			open[node.index()] = node.inDegree();
			if (node.inDegree() == 0)
				queue.enqueue(node);
		}
		int position = 0;
		while (!queue.isEmpty())
		{
			Node node = (Node) queue.poll();
			order[node.index()] = position++;
			for (Edge e = node.firstOut(); e != null; e = e.nextOut())
			{
				if (--open[e.target().index()] == 0)
					queue.enqueue(e.target());
			}
		}
		return position == graph.nodeCount();
	}
}
