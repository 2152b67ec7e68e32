package app.layout;

import java.awt.geom.Rectangle2D;

import app.geom.Point;
import app.graph.Edge;
import app.graph.NodeCursor;

/**
 * Measures of a layout.
 */
public class LayoutGraphUtil
{
	private LayoutGraphUtil()
	{
	}

	/**
	 * Returns the smallest rectangle that holds the boxes of the nodes the
	 * cursor yields; an empty rectangle at the origin where it yields none.
	 */
	public static Rectangle2D boundingBox(LayoutGraph graph, NodeCursor nodes)
	{
		Rectangle2D ret = null;
		for (; nodes.ok(); nodes.next())
		{
			NodeBox box = graph.getBox(nodes.node());
			Rectangle2D r = new Rectangle2D.Double(box.x, box.y, box.width, box.height);
			if (ret == null)
				ret = r;
			else
				ret.add(r);
		}
		return ret == null ? new Rectangle2D.Double() : ret;
	}

	/**
	 * Returns whether some segment of the edge's path meets the rectangle,
	 * its border included.
	 */
	public static boolean pathIntersects(LayoutGraph graph, Edge edge, Rectangle2D rect)
	{
		Point[] path = graph.getPath(edge);
		for (int i = 1; i < path.length; i++)
		{
			if (rect.intersectsLine(path[i - 1].x, path[i - 1].y, path[i].x, path[i].y))
				return true;
		}
		return false;
	}
}
