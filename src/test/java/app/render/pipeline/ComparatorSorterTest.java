/*
 * Checks that the sorter orders each layer's nodes by the given comparator into a new node list
 * set as the layer's layout, while the layer's children keep their bind order.
 */
package app.render.pipeline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import app.graph.Node;
import app.layout.LayoutGraph;

class ComparatorSorterTest
{
	@Test
	void installsEachLayersNodesInTheComparatorsOrderKeepingTies()
	{
		LayoutGraph graph = new LayoutGraph();
		Node[] n = new Node[5];
		for (int i = 0; i < n.length; i++)
			n[i] = graph.createNode();
		PartitionedRendererTest.Layers layers = new PartitionedRendererTest.Layers();
		for (int i : new int[] {3, 2, 1, 0})
			layers.cellFor(Region.KIND_ZERO, 0).bind(n[i]);
		layers.cellFor(Region.KIND_ZERO, 1).bind(n[4]);
		// The comparator compares index parity, so even indices sort before odd ones. The bind
		// order 3, 2, 1, 0 holds evens 2, 0 and odds 3, 1, kept in that relative order, giving 2,
		// 0, 3, 1.
		new ComparatorSorter((a, b) -> ((Node) a).index() % 2 - ((Node) b).index() % 2).sortRanks(graph, layers, null, null);
		assertArrayEquals(new Object[] {n[2], n[0], n[3], n[1]}, layers.cellAt(0).getLayout().toArray());
		assertInstanceOf(app.graph.NodeList.class, layers.cellAt(0).getLayout());
		// Sorting does not reorder the children; they stay in the bind order 3, 2, 1, 0.
		assertArrayEquals(new Object[] {n[3], n[2], n[1], n[0]}, layers.cellAt(0).getChildren().toArray());
		assertArrayEquals(new Object[] {n[4]}, layers.cellAt(1).getLayout().toArray());
	}
}
