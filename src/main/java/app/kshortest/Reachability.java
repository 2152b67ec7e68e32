package app.kshortest;

import app.graph.Edge;
import app.graph.GraphBuilder;
import app.graph.Node;
import app.util.WorkQueue;

/**
 * Reachability over the edges that are not hidden.
 */
class Reachability
{
	private Reachability()
	{
	}

	/**
	 * Marks every node reachable from the source.
	 *
	 * @param graph to search
	 * @param source node where the search starts
	 * @param directed if only outgoing edges are followed
	 * @param hidden edges not to follow, by edge index
	 * @param reached receives true for each node reached, the source included
	 */
	static void compute(GraphBuilder graph, Node source, boolean directed, boolean[] hidden, boolean[] reached)
	{
		WorkQueue queue = new WorkQueue(graph.nodeCount());
		reached[source.index()] = true;
		queue.enqueue(source);
		while (!queue.isEmpty())
		{
			Node node = (Node) queue.poll();
			for (Edge e = node.firstOut(); e != null; e = e.nextOut())
				visit(e, e.target(), hidden, reached, queue);
			if (!directed)
			{
				for (Edge e = node.firstIn(); e != null; e = e.nextIn())
					visit(e, e.source(), hidden, reached, queue);
			}
		}
	}

	private static void visit(Edge e, Node next, boolean[] hidden, boolean[] reached, WorkQueue queue)
	{
		if (!hidden[e.index()] && !reached[next.index()])
		{
			reached[next.index()] = true;
			queue.enqueue(next);
		}
	}
}
