package app.graph;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Doubly linked list whose cells are {@link Bend}s.
 */
public class BendList
{
	private Bend first, last;

	private int size;

	public BendList()
	{
	}

	/**
	 * Creates a list of every element the cursor yields from its current position on.
	 */
	public BendList(ListCursor cursor)
	{
		addAll(cursor);
	}

	/** Appends every element the cursor yields from its current position on. */
	public void addAll(ListCursor cursor)
	{
		for (; cursor.ok(); cursor.next())
			add(cursor.current());
	}

	/** Appends an element and returns its cell. */
	public Bend add(Object data)
	{
		return insertCellBefore(new Bend(data), null);
	}

	/** Inserts an element at the front and returns its cell. */
	public Bend prepend(Object data)
	{
		return insertCellBefore(new Bend(data), first);
	}

	/** Inserts an element before a cell of this list, or at the end where the cell is null. */
	public Bend insertBefore(Object data, Bend before)
	{
		return insertCellBefore(new Bend(data), before);
	}

	/** Inserts a cell that belongs to no list before a cell of this list, or at the end. */
	public Bend insertCellBefore(Bend cell, Bend before)
	{
		cell.next = before;
		cell.prev = before == null ? last : before.prev;
		if (cell.prev == null)
			first = cell;
		else
			cell.prev.next = cell;
		if (before == null)
			last = cell;
		else
			before.prev = cell;
		size++;
		return cell;
	}

	/** Unlinks a cell of this list and returns its element. */
	public Object removeCell(Bend cell)
	{
		if (cell.prev == null)
			first = cell.next;
		else
			cell.prev.next = cell.next;
		if (cell.next == null)
			last = cell.prev;
		else
			cell.next.prev = cell.prev;
		size--;
		return cell.data;
	}

	/** Removes the first element and returns it. */
	public Object pop()
	{
		return removeCell(first);
	}

	public Bend firstCell()
	{
		return first;
	}

	public Bend lastCell()
	{
		return last;
	}

	/** Returns the cell at the given position. */
	public Bend get(int index)
	{
		Bend cell = first;
		for (int i = 0; i < index; i++)
			cell = cell.next;
		return cell;
	}

	public Object first()
	{
		return first.data;
	}

	public Object last()
	{
		return last.data;
	}

	public int size()
	{
		return size;
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	public void clear()
	{
		first = last = null;
		size = 0;
	}

	/**
	 * Puts the cells in the order of their elements, by the comparator or,
	 * where it is null, by the elements' natural order.  Cells with equal
	 * elements keep their order.
	 */
	public void sortCells(Comparator comparator)
	{
		Bend[] cells = new Bend[size];
		int i = 0;
		for (Bend cell = first; cell != null; cell = cell.next)
			cells[i++] = cell;
		Comparator order = comparator != null ? comparator : Comparator.naturalOrder();
		Arrays.sort(cells, (a, b) -> order.compare(a.data, b.data));
		clear();
		for (Bend cell : cells)
			insertCellBefore(cell, null);
	}

	/** Reverses the order of the cells. */
	public void reverse()
	{
		for (Bend cell = first; cell != null; cell = cell.prev)
		{
			Bend next = cell.next;
			cell.next = cell.prev;
			cell.prev = next;
		}
		Bend cell = first;
		first = last;
		last = cell;
	}

	/** Returns the elements in list order. */
	public Object[] toArray()
	{
		Object[] ret = new Object[size];
		int i = 0;
		for (Bend cell = first; cell != null; cell = cell.next)
			ret[i++] = cell.data;
		return ret;
	}

	/** Returns a cursor that starts at the first element. */
	public ListCursor cursor()
	{
		return new CellCursor();
	}

	/**
	 * Cursor over the cells of the list.  A cell removed while the cursor
	 * stands on it still leads on to the cell that followed it.
	 */
	class CellCursor implements NodeCursor, EdgeCursor
	{
		private Bend cell = first;

		public boolean ok()
		{
			return cell != null;
		}

		public void next()
		{
			cell = cell.next;
		}

		public void prev()
		{
			cell = cell.prev;
		}

		public void toFirst()
		{
			cell = first;
		}

		public void toLast()
		{
			cell = last;
		}

		public Object current()
		{
			return cell.data;
		}

		public int size()
		{
			return size;
		}

		public Node node()
		{
			return (Node) cell.data;
		}

		public Edge edge()
		{
			return (Edge) cell.data;
		}
	}
}
