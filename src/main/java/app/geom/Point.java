/*
 * Holds an x and y coordinate pair, set once in the constructor and readable directly or through
 * getters.
 */
package app.geom;

/**
 * Immutable point.
 */
public class Point
{
	public final double x;

	public final double y;

	public Point(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}
}
