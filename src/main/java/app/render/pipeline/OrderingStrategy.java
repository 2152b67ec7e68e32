package app.render.pipeline;

import app.layout.LayoutGraph;

/**
 * Orders the nodes within each layer.
 */
public interface OrderingStrategy
{
	/**
	 * Installs an order of each layer's nodes as that layer's layout.
	 */
	public void sortRanks(LayoutGraph graph, Cursor layers, Resolver resolver, GraphItemFactory factory);
}
