package app.layout;

/**
 * Box of a node: its upper left corner and its size.
 */
public class NodeBox
{
	double x, y, width, height;

	NodeBox(double x, double y, double width, double height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public double getWidth()
	{
		return width;
	}

	public double getHeight()
	{
		return height;
	}
}
