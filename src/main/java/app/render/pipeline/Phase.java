package app.render.pipeline;

/**
 * A phase of the layout that is started afresh for every layout.
 */
public interface Phase
{
	/**
	 * Forgets the state of the previous layout.
	 */
	public void reset();
}
