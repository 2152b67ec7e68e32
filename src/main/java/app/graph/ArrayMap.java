package app.graph;

/**
 * Values stored by node.
 */
public class ArrayMap extends KeyedValues
{
	public ArrayMap()
	{
		super(null);
	}

	/**
	 * @param array the storage, indexed by node index
	 */
	public ArrayMap(Object array)
	{
		super(array);
	}

	protected int slot(Object key)
	{
		return ((Node) key).index();
	}
}
