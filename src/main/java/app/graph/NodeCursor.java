package app.graph;

/**
 * Cursor over nodes.
 */
public interface NodeCursor extends ListCursor
{
	/** Returns the node the cursor points at. */
	public Node node();
}
