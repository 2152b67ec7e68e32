package app.render.pipeline;

import app.graph.ArrayMap;
import app.graph.CostModel;
import app.graph.DataValue;
import app.graph.KeyMap;
import app.graph.KeyedValues;

/**
 * Wrapper that maps a key to an int slot.
 */
public class MapAdapter implements DataValue
{

	private DataValue valueMap;

	private KeyMap keyMap;

	private Slot slot = new Slot();

	/**
	 * The single-argument constructors use the same object as both key map and value map.
	 */
	public MapAdapter(KeyedValues map)
	{
		this(map, map);
	}

	public MapAdapter(ArrayMap map)
	{
		this(map, map);
	}

	public MapAdapter(CostModel map)
	{
		this(map, map);
	}
	
	/**
	 * @param keyMap
	 * @param valueMap
	 */
	public MapAdapter(KeyMap keyMap, DataValue valueMap)
	{
		this.valueMap = valueMap;
		this.keyMap = keyMap;
	}

	/**
	 * Returns the shared slot, bound to the given key.
	 */
	public Object slotFor(Object key)
	{
		// Every call rebinds the one shared Slot, so a slot returned earlier follows the newest
		// key.
		slot.key = key;
		return slot;
	}

	/**
	 * The adapter's own lookups return fixed values. Reads and writes go through the slot instead.
	 */
	public boolean contains(Object value)
	{
		return false;
	}

	public double weightOf(Object value)
	{
		return 0;
	}

	public int indexOf(Object value)
	{
		return 0;
	}

	/**
	 * Reads and writes the int value of the bound key.
	 */
	final class Slot implements ValueSlot
	{
		Object key;
		
		public int getValue()
		{
			if (this.key == null || valueMap == null)
			{
				// Reading an unbound slot, or reading without a value map, throws instead of
				// returning a default.
				throw new IllegalStateException();
			}
			else
			{
				return valueMap.indexOf(this.key);
			}
		}

		public boolean hasValue()
		{
			return this.key != null && valueMap != null;
		}

		public void setValue(int v)
		{
			if (this.key == null || keyMap == null)
			{
				throw new IllegalStateException();
			}
			else
			{
				keyMap.set(key, v);
			}
		}
	}
	
}
