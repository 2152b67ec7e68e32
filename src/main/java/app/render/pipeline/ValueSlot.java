package app.render.pipeline;

/**
 * Access to a single int value.
 */
public interface ValueSlot
{

	/**
	 * Stores the value.
	 */
	public void setValue(int value);

	/**
	 * Returns the value.
	 */
	public int getValue();
	
	/**
	 * Returns whether the value can be read.
	 */
	public boolean hasValue();
}
