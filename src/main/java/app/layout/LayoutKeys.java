package app.layout;

/**
 * A layouter, and the keys under which it reads the data registered on a
 * {@link LayoutGraph}.
 */
public interface LayoutKeys
{
	/** Key of the edges selected for a layouter, read as a boolean by edge. */
	public static final Object SELECTED_EDGES = "LayoutKeys.SELECTED_EDGES";

	/** Key of the nodes selected for a layouter, read as a boolean by node. */
	public static final Object SELECTED_NODES = "LayoutKeys.SELECTED_NODES";

	/** Key of the {@link Placement} of each edge's source end. */
	public static final Object SOURCE_PLACEMENT_KEY = "LayoutKeys.SOURCE_PLACEMENT_KEY";

	/** Key of the {@link Placement} of each edge's target end. */
	public static final Object TARGET_PLACEMENT_KEY = "LayoutKeys.TARGET_PLACEMENT_KEY";

	/** Returns whether the layouter can lay out the graph. */
	public boolean accepts(LayoutGraph graph);

	/** Lays out the graph. */
	public void route(LayoutGraph graph);
}
