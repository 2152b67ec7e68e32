package app.util;

import app.graph.DataValue;
import app.graph.Edge;

/**
 * Edge helpers.
 */
public class EdgeUtil
{
	private EdgeUtil()
	{
	}

	/**
	 * Returns a node map that gives each node the edge at its index.
	 */
	public static DataValue fromEdges(Edge[] edges)
	{
		return ArrayUtil.wrap(edges);
	}
}
