package app.graph;

/**
 * Cursor over edges.
 */
public interface EdgeCursor extends ListCursor
{
	/** Returns the edge the cursor points at. */
	public Edge edge();
}
