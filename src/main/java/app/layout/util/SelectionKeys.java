package app.layout.util;

/**
 * Keys of selections registered on a {@link app.layout.LayoutGraph}.
 */
public class SelectionKeys
{
	private SelectionKeys()
	{
	}

	/**
	 * Key of the nodes whose edges are routed one pass at a time, read as a
	 * boolean by node.
	 */
	public static final Object NODE_SELECTOR = "SelectionKeys.NODE_SELECTOR";
}
