package app.graph;

/**
 * Cell of a {@link BendList}, holding one element.
 */
public class Bend
{
	Object data;

	Bend prev, next;

	Bend(Object data)
	{
		this.data = data;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	/** Returns the following cell, or null at the end. */
	public Bend next()
	{
		return next;
	}

	/** Returns the preceding cell, or null at the start. */
	public Bend previous()
	{
		return prev;
	}
}
