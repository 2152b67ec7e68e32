package app.util;

import app.graph.ArrayMap;
import app.graph.CostModel;

/**
 * Maps over arrays.
 */
public class ArrayUtil
{
	private ArrayUtil()
	{
	}

	/**
	 * Returns a node map that reads and writes the array by node index.
	 */
	public static ArrayMap wrap(Object array)
	{
		return new ArrayMap(array);
	}

	/**
	 * Returns an edge map that reads and writes the array by edge index.
	 */
	public static CostModel wrapEdges(Object array)
	{
		return new CostModel(array);
	}
}
