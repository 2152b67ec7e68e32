package app.render.pipeline;

import app.layout.LayoutGraph;

/**
 * Places the edge ends at the nodes of a layered graph.
 */
public interface Placer
{
	/**
	 * Places the edge ends at the nodes of the given layers.
	 */
	public void layout(LayoutGraph graph, Cursor layers, Resolver resolver, GraphItemFactory factory);
}
