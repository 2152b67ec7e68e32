package app.render.pipeline;

import app.layout.NodeBox;

/**
 * The four sides of a node's box (0 north, 1 east, 2 south, 3 west), each
 * split into a leading, a center and a trailing part.  The sides run
 * clockwise: north from the upper left corner, east from the upper right,
 * south from the lower right and west from the lower left.
 */
public class SideSet
{
	private final Side[] parts = new Side[12];

	private final NodeBox box;

	public SideSet(NodeBox box)
	{
		this.box = box;
		for (int i = 0; i < 4; i++)
		{
			parts[3 * i] = new Side(i, box.getWidth(), box.getHeight(), false);
			parts[3 * i + 1] = new Side(i, box.getWidth(), box.getHeight(), false);
			parts[3 * i + 2] = new Side(i, box.getWidth(), box.getHeight(), true);
		}
	}

	public Side getLeading(int side)
	{
		return parts[3 * side];
	}

	public Side getCenter(int side)
	{
		return parts[3 * side + 1];
	}

	/**
	 * Returns the trailing part, whose positions are measured from the side's end.
	 */
	public Side getTrailing(int side)
	{
		return parts[3 * side + 2];
	}

	/**
	 * Returns the length of the side: the box's width or height.
	 */
	public double getLength(int side)
	{
		return side % 2 == 0 ? box.getWidth() : box.getHeight();
	}
}
