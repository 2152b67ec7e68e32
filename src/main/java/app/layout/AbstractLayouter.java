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

	/**
	 * Checks the graph before it is laid out.
	 *
	 * @throws IllegalArgumentException where the layouter does not accept the graph
	 */
	protected void prepare(LayoutGraph graph)
	{
		if (!accepts(graph))
			throw new IllegalArgumentException("graph not accepted by " + getClass().getSimpleName());
	}
}
