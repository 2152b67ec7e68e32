package app.render.pipeline;

/**
 * Weight of the outer offsets of a node's sides, relative to the gap
 * between two edge ends.
 */
public interface WeightSource
{
	/**
	 * Returns the weight of the given side (0 north, 1 east, 2 south, 3 west).
	 */
	public double getWeight(int side);
}
