package app.graph;

/**
 * Read access to values stored by key.
 */
public interface DataValue
{
	/** Returns the boolean value of the key. */
	public boolean contains(Object key);

	/** Returns the int value of the key. */
	public int indexOf(Object key);

	/** Returns the double value of the key. */
	public double weightOf(Object key);

	/** Returns the object value of the key. */
	public Object slotFor(Object key);
}
