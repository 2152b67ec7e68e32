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
	 * Returns whether every point of the edge's path lies in the rectangle,
	 * its border included.
	 */
	public static boolean isInside(LayoutGraph graph, Edge edge, Rectangle2D rect)
	{
		for (Point p : graph.getPath(edge))
		{
			if (p.x < rect.getMinX() || p.x > rect.getMaxX() || p.y < rect.getMinY() || p.y > rect.getMaxY())
				return false;
		}
		return true;
	}
}
