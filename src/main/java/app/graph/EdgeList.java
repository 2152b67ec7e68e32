package app.graph;

/**
 * List of edges.
 */
public class EdgeList extends BendList
{
	public EdgeList()
	{
	}

	/** Creates a list of the edges the cursor yields. */
	public EdgeList(ListCursor cursor)
	{
		super(cursor);
	}

	public EdgeCursor cursor()
	{
		return new CellCursor();
	}

	public Edge pop()
	{
		return (Edge) super.pop();
	}
}
