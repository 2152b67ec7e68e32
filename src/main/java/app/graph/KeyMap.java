package app.graph;

/**
 * Write access to values stored by key.  Primitive values are stored boxed.
 */
public interface KeyMap
{
	/** Stores the value of the key. */
	public void set(Object key, Object value);
}
