/*
 * Checks that the adapter gives a value slot bound to a key over node arrays, edge maps and keyed
 * maps, reading the stored value and writing through to the same storage. Also checks that a slot
 * for a null key holds no value and throws on read and write.
 */
package app.render.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import app.graph.DataValue;
import app.graph.Edge;
import app.graph.KeyedValues;
import app.graph.Node;
import app.layout.LayoutGraph;
import app.util.ArrayUtil;

class MapAdapterTest
{
	/** Reads 7 through the slot of the key, writes 9 and reads it back from the map. */
	private static void readsAndWrites(MapAdapter adapter, Object key, DataValue map)
	{
		ValueSlot slot = (ValueSlot) adapter.slotFor(key);
		assertEquals(7, slot.getValue());
		slot.setValue(9);
		assertEquals(9, map.indexOf(key));
	}

	@Test
	void slotReadsAndWritesTheBoundKeyOverNodeEdgeAndKeyedMaps()
	{
		LayoutGraph graph = new LayoutGraph();
		Node a = graph.createNode(), b = graph.createNode();
		Edge e = graph.createEdge(a, b);
		int[] byNode = {0, 7};
		// Two separate wrappers share the int array, so the write through the slot for b, index 1,
		// lands in byNode[1].
		readsAndWrites(new MapAdapter(ArrayUtil.wrap(byNode)), b, ArrayUtil.wrap(byNode));
		assertEquals(9, byNode[1]);
		app.graph.CostModel byEdge = graph.createEdgeMap();
		byEdge.set(e, 7);
		readsAndWrites(new MapAdapter(byEdge), e, byEdge);
		KeyedValues keyed = new KeyedValues();
		keyed.set("k", 7);
		readsAndWrites(new MapAdapter(keyed), "k", keyed);
	}

	@Test
	void unboundSlotThrowsOnReadAndWrite()
	{
		// A null key leaves the slot unbound: hasValue is false and both getValue and setValue
		// throw IllegalStateException.
		ValueSlot slot = (ValueSlot) new MapAdapter(new KeyedValues()).slotFor(null);
		assertFalse(slot.hasValue());
		assertThrows(IllegalStateException.class, slot::getValue);
		assertThrows(IllegalStateException.class, () -> slot.setValue(1));
	}
}
