package app.render.pipeline;

import app.graph.Node;
import app.layout.LayoutGraph;

/**
 * A phase of a layered layout.
 */
public interface LayoutPhase
{
	/**
	 * Called before the phase is used on the given layers.
	 */
	public void prepare(LayoutGraph graph, Cursor cursor,
		Resolver resolver);

	/**
	 * Returns the cost for the given pair of nodes in the given layer.
	 */
	public double computeCost(LayoutGraph graph, Region layer, Resolver resolver,
		Node src, Node trg);
	
	/**
	 * Called after the phase was used on the given layers.
	 */
	public void finish(LayoutGraph graph, Cursor cursor, Resolver resolver);

}
