package app.graph;

/**
 * List of nodes.
 */
public class NodeList extends BendList
{
	public NodeList()
	{
	}

	/** Creates a list that holds the given node. */
	public NodeList(Node node)
	{
		add(node);
	}

	/** Creates a list of the nodes the cursor yields. */
	public NodeList(ListCursor cursor)
	{
		super(cursor);
	}

	public NodeCursor cursor()
	{
		return new CellCursor();
	}

	public Node pop()
	{
		return (Node) super.pop();
	}
}
