package app.graph;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/**
 * Values stored by key, either in a hash table or in an array indexed by
 * {@link #slot(Object)}.  A key without a value reads as false, 0 or null.
 */
public class KeyedValues implements DataValue, KeyMap
{
	private final Object array;

	private final Map<Object, Object> values;

	public KeyedValues()
	{
		this(null);
	}

	/**
	 * @param array the storage indexed by {@link #slot(Object)}, or null for a hash table
	 */
	protected KeyedValues(Object array)
	{
		this.array = array;
		this.values = array == null ? new HashMap<Object, Object>() : null;
	}

	/**
	 * Returns the array index of a key.
	 */
	protected int slot(Object key)
	{
		throw new UnsupportedOperationException();
	}

	private Object read(Object key)
	{
		return array != null ? Array.get(array, slot(key)) : values.get(key);
	}

	public boolean contains(Object key)
	{
		Object value = read(key);
		return value != null && ((Boolean) value).booleanValue();
	}

	public int indexOf(Object key)
	{
		Object value = read(key);
		return value == null ? 0 : ((Number) value).intValue();
	}

	public double weightOf(Object key)
	{
		Object value = read(key);
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	public Object slotFor(Object key)
	{
		return read(key);
	}

	public void set(Object key, Object value)
	{
		if (array != null)
			Array.set(array, slot(key), value);
		else
			values.put(key, value);
	}
}
