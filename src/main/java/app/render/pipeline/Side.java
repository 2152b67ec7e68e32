package app.render.pipeline;

import app.geom.Point;
import app.graph.Edge;
import app.graph.EdgeList;

/**
 * A part of one side of a node: lists its edges and places their ends from
 * its offset onward, one spacing apart.  A side runs clockwise around the
 * node; a trailing part measures its positions from the side's end back.
 */
public class Side
{
	private final int index;

	private final double width, height;

	private final boolean fromEnd;

	private final EdgeList edges = new EdgeList();

	private double offset, spacing;

	private int placed;

	/**
	 * @param index the side: 0 north, 1 east, 2 south, 3 west
	 * @param fromEnd whether positions are measured from the side's end
	 */
	Side(int index, double width, double height, boolean fromEnd)
	{
		this.index = index;
		this.width = width;
		this.height = height;
		this.fromEnd = fromEnd;
	}

	public void add(Edge edge)
	{
		edges.add(edge);
	}

	public void prepend(Edge edge)
	{
		edges.prepend(edge);
	}

	public int size()
	{
		return edges.size();
	}

	public EdgeList getEdges()
	{
		return edges;
	}

	public void setSpacing(double spacing)
	{
		this.spacing = spacing;
	}

	public void setOffset(double offset)
	{
		this.offset = offset;
	}

	/**
	 * Returns the offset after this part's ends, where the next part starts.
	 */
	public double getOffset()
	{
		return offset + edges.size() * spacing;
	}

	/**
	 * Returns the position of the next end: the offset first, then one spacing
	 * further on each call.
	 */
	public double nextPosition()
	{
		return offset + placed++ * spacing;
	}

	/**
	 * Returns the point at position x along this part and distance y out of
	 * the node, relative to the node's center.
	 */
	public Point getPoint(double x, double y)
	{
		double d = fromEnd ? (index % 2 == 0 ? width : height) - x : x;

		switch (index)
		{
			case 0:
				return new Point(d - width / 2, -height / 2 - y);

			case 1:
				return new Point(width / 2 + y, d - height / 2);

			case 2:
				return new Point(width / 2 - d, height / 2 + y);

			default:
				return new Point(-width / 2 - y, height / 2 - d);
		}
	}
}
