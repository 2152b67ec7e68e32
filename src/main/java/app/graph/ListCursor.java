package app.graph;

/**
 * Cursor over the elements of a sequence.
 */
public interface ListCursor
{
	/** Returns whether the cursor points at an element. */
	public boolean ok();

	/** Moves to the next element. */
	public void next();

	/** Moves to the previous element. */
	public void prev();

	/** Moves to the first element. */
	public void toFirst();

	/** Moves to the last element. */
	public void toLast();

	/** Returns the element the cursor points at. */
	public Object current();

	/** Returns the number of elements. */
	public int size();
}
