package app.util.queue;

import app.graph.Node;

/**
 * Priority queue of nodes by distance, smallest first.
 */
public interface DistanceQueue
{
	public void insert(Node node, double distance);

	/** Lowers the distance of a queued node. */
	public void decrease(Node node, double distance);

	/** Removes and returns the node with the smallest distance. */
	public Node pop();

	public boolean contains(Node node);

	public boolean isEmpty();
}
