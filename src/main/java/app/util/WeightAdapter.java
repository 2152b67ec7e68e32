package app.util;

import app.graph.DataValue;

/**
 * Int value by key, written as a single function.  The other reads of an
 * adapter give false, the int as a double, and null.
 */
@FunctionalInterface
public interface WeightAdapter extends DataValue
{
	public int indexOf(Object key);

	public default boolean contains(Object key)
	{
		return false;
	}

	public default double weightOf(Object key)
	{
		return indexOf(key);
	}

	public default Object slotFor(Object key)
	{
		return null;
	}
}
