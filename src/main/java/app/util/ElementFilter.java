package app.util;

import app.graph.DataValue;

/**
 * Boolean value by key, written as a single test.  The other reads of a
 * filter give 0 and null.
 */
@FunctionalInterface
public interface ElementFilter extends DataValue
{
	public boolean contains(Object key);

	public default int indexOf(Object key)
	{
		return 0;
	}

	public default double weightOf(Object key)
	{
		return 0;
	}

	public default Object slotFor(Object key)
	{
		return null;
	}
}
