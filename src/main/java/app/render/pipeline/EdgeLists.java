package app.render.pipeline;

import app.graph.Bend;

/**
 * Layout data of a node, obtained from a {@link Resolver}.
 */
public interface EdgeLists
{
	/**
	 * Returns the number of the node's edges to nodes of its own layer.
	 */
	public int sameLayerEdgeCount();

	/**
	 * Returns the first cell of the list of the node's edges to nodes of its
	 * own layer, or null; each cell holds an edge.
	 */
	public Bend firstSameLayerEdgeCell();

	/**
	 * Returns the type of the node.
	 */
	public byte getType();

	/**
	 * Returns the weights of the node's sides, or null.
	 */
	public WeightSource getWeightSource();
}
