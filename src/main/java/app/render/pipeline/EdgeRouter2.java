package app.render.pipeline;

import app.graph.Edge;
import app.layout.LayoutGraph;

/**
 * Routes the edges of a layout graph.
 */
public interface EdgeRouter2
{

	/**
	 * Applies the router to all edges in the given graph.
	 */
	public void apply(LayoutGraph view, Resolver resolver);

	/**
	 * Applies the router to the given edge.
	 */
	public void applyToEdge(LayoutGraph view, Resolver resolver, Edge edge);

	public void revert(LayoutGraph view, Resolver resolver);

}
