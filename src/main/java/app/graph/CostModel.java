package app.graph;

/**
 * Values stored by edge.
 */
public class CostModel extends KeyedValues
{
	public CostModel()
	{
		super(null);
	}

	/**
	 * @param array the storage, indexed by edge index
	 */
	public CostModel(Object array)
	{
		super(array);
	}

	protected int slot(Object key)
	{
		return ((Edge) key).index();
	}
}
