package app.layout;

/**
 * Base of the layouters, holding an optional core layouter.
 */
public abstract class AbstractLayouter implements LayoutKeys, LayouterDecorator
{
	private LayoutKeys coreLayouter;

	public LayoutKeys getCoreLayouter()
	{
		return coreLayouter;
	}

	public void setCoreLayouter(LayoutKeys coreLayouter)
	{
		this.coreLayouter = coreLayouter;
	}
}
