package app.kshortest;

import app.graph.Edge;
import app.graph.GraphBuilder;
import app.graph.KeyMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.util.WorkQueue;

/**
 * Connected parts of a graph, its edges followed both ways.
 */
public class Partitions
{
	private Partitions()
	{
	}

	/**
	 * Counts the connected parts of the graph.
	 *
	 * @param graph to split
	 * @param part receives each node's part, from 0 in the order of the parts' first nodes
	 * @return the number of parts
	 */
	public static int count(GraphBuilder graph, KeyMap part)
	{
		boolean[] reached = new boolean[graph.nodeCount()];
		WorkQueue queue = new WorkQueue(graph.nodeCount());
		int count = 0;
		for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
		{
			if (reached[nodes.node().index()])
				continue;
			reached[nodes.node().index()] = true;
			queue.enqueue(nodes.node());
			while (!queue.isEmpty())
			{
				Node node = (Node) queue.poll();
				part.set(node, count);
				for (Edge e = node.firstOut(); e != null; e = e.nextOut())
					reach(e.target(), reached, queue);
				for (Edge e = node.firstIn(); e != null; e = e.nextIn())
					reach(e.source(), reached, queue);
			}
			count++;
		}
		return count;
	}

	private static void reach(Node node, boolean[] reached, WorkQueue queue)
	{
		if (!reached[node.index()])
		{
			reached[node.index()] = true;
			queue.enqueue(node);
		}
	}
}
