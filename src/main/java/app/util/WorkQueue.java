package app.util;

/**
 * First-in first-out queue that also holds null.  It grows past its initial
 * capacity.
 */
public class WorkQueue
{
	private Object[] items;

	private int head, size;

	public WorkQueue(int capacity)
	{
		items = new Object[Math.max(capacity, 1)];
	}

	public void enqueue(Object o)
	{
		if (size == items.length)
		{
			Object[] grown = new Object[2 * size];
			for (int i = 0; i < size; i++)
				grown[i] = items[(head + i) % size];
			items = grown;
			head = 0;
		}
		items[(head + size++) % items.length] = o;
	}

	/** Removes and returns the first element. */
	public Object poll()
	{
		Object o = items[head];
		items[head] = null;
		head = (head + 1) % items.length;
		size--;
		return o;
	}

	/** Returns the first element without removing it. */
	public Object peek()
	{
		return items[head];
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	public int size()
	{
		return size;
	}

	public void clear()
	{
		while (size > 0)
			poll();
	}
}
