package app.layout.channel;

import app.geom.Point;

/**
 * Horizontal or vertical segment of an edge's path between two points.
 */
class Segment
{
	private final Point start, end;

	private final boolean endSegment;

	/**
	 * @param endSegment whether the segment starts or ends its edge's path, so
	 * that it holds an edge end
	 */
	Segment(double x1, double y1, double x2, double y2, boolean endSegment)
	{
		start = new Point(x1, y1);
		end = new Point(x2, y2);
		this.endSegment = endSegment;
	}

	/** Returns the end the path reaches first. */
	public Point getStart()
	{
		return start;
	}

	/** Returns the end the path reaches last. */
	public Point getEnd()
	{
		return end;
	}

	/** Returns whether the segment holds an end of its edge. */
	public boolean isEndSegment()
	{
		return endSegment;
	}

	/** Returns whether the two ends have the same y. */
	public boolean isHorizontal()
	{
		return start.y == end.y;
	}

	/** Returns the coordinate of the line the segment lies on: y where horizontal, else x. */
	public double getCoord()
	{
		return isHorizontal() ? start.y : start.x;
	}

	/** Returns the smaller coordinate along the segment: x where horizontal, else y. */
	public double getMinCoord()
	{
		return isHorizontal() ? Math.min(start.x, end.x) : Math.min(start.y, end.y);
	}

	/** Returns the larger coordinate along the segment: x where horizontal, else y. */
	public double getMaxCoord()
	{
		return isHorizontal() ? Math.max(start.x, end.x) : Math.max(start.y, end.y);
	}
}
