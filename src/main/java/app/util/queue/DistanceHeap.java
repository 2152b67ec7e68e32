/*
 * Keeps the queued nodes of one graph in a binary min-heap ordered by the distance stored for each
 * node index. insert and decrease write the distance, then sift the node up from its slot; pop
 * takes the root, moves the last node there and sifts it down. Every move goes through place, so
 * position stays in step with the heap.
 */
package app.util.queue;

import app.graph.GraphBuilder;
import app.graph.Node;

/**
 * Binary heap of the nodes of one graph, placed by node index.
 */
public class DistanceHeap implements DistanceQueue
{
	private final Node[] heap;

	private final double[] key;

	/** position + 1 of each node in the heap, 0 where it is not queued */
	private final int[] position;

	private int size;

	public DistanceHeap(GraphBuilder graph)
	{
		// Sized to the node count when the heap is made, so it only holds nodes already in the
		// graph then, each queued at most once at a time.
		heap = new Node[graph.nodeCount()];
		key = new double[graph.nodeCount()];
		position = new int[graph.nodeCount()];
	}

	public void insert(Node node, double distance)
	{
		key[node.index()] = distance;
		heap[size] = node;
		position[node.index()] = ++size;
		siftUp(size - 1);
	}

	public void decrease(Node node, double distance)
	{
		key[node.index()] = distance;
		// Only sifts up, so the new distance must not exceed the old one.
		siftUp(position[node.index()] - 1);
	}

	public Node pop()
	{
		Node top = heap[0];
		// Cleared before the last node moves, so popping the only node leaves size 0 and every
		// position 0.
		position[top.index()] = 0;
		Node last = heap[--size];
		heap[size] = null;
		if (size > 0)
		{
			place(last, 0);
			siftDown(0);
		}
		return top;
	}

	public boolean contains(Node node)
	{
		return position[node.index()] != 0;
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	private void place(Node node, int i)
	{
		heap[i] = node;
		position[node.index()] = i + 1;
	}

	private void siftUp(int i)
	{
		Node node = heap[i];
		// The parent of slot i is (i - 1) / 2, so slot 4 rises to slot 1; parents move down into
		// the hole and the node is written once, where the loop stops.
		while (i > 0 && key[heap[(i - 1) / 2].index()] > key[node.index()])
		{
			place(heap[(i - 1) / 2], i);
			i = (i - 1) / 2;
		}
		place(node, i);
	}

	private void siftDown(int i)
	{
		Node node = heap[i];
		while (2 * i + 1 < size)
		{
			int child = 2 * i + 1;
			// Takes the smaller child; on equal keys the left one.
			if (child + 1 < size && key[heap[child + 1].index()] < key[heap[child].index()])
				child++;
			if (key[heap[child].index()] >= key[node.index()])
				break;
			place(heap[child], i);
			i = child;
		}
		place(node, i);
	}
}
