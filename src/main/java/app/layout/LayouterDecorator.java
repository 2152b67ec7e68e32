package app.layout;

/**
 * Layouter that hands its graph on to a core layouter.
 */
public interface LayouterDecorator
{
	public LayoutKeys getCoreLayouter();

	public void setCoreLayouter(LayoutKeys coreLayouter);
}
