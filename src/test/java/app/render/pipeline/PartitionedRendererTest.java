/*
 * Tests that the renderer splits a graph into connected parts and calls the layer function once
 * per part with a graph holding only that part. Each part's layers are merged into the target, in
 * found order or by an optional comparator. Layer and Layers are small in-memory Region and Cursor
 * types whose toString shows layer contents. layerByPosition records each part's nodes and puts
 * each node in the layer of its index. After rendering the original graph must keep its nodes,
 * edges and their order.
 */
package app.render.pipeline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.graph.BendList;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.LayoutGraph;

class PartitionedRendererTest
{
	/** A layer: its nodes in children, its order in layout. */
	static class Layer implements Region
	{
		final byte kind;
		final NodeList children = new NodeList();
		/**
		 * Stays null until a sorter calls setLayout.
		 */
		BendList layout;

		Layer(byte kind) { this.kind = kind; }
		public byte getKind() { return kind; }
		public int getCount() { return children.size(); }
		public NodeList getChildren() { return children; }
		/**
		 * Reset, attach and detach do nothing, so only bind and setLayout change a layer.
		 */
		public void reset() { }
		public void bind(Node node) { children.add(node); }
		public BendList getLayout() { return layout; }
		public void setLayout(NodeList layout) { this.layout = layout; }
		public void attach(Node node) { }
		public void detach(Edge edge) { }
	}

	/** The layers; cellFor adds the missing ones, copy copies each layer's nodes. */
	static class Layers implements Cursor
	{
		final List<Layer> layers = new ArrayList<Layer>();

		public Region cellAt(int index) { return layers.get(index); }
		/**
		 * Adds layers of the given kind until index exists; an existing layer keeps the kind it
		 * was created with.
		 */
		public Region cellFor(byte kind, int index)
		{
			while (layers.size() <= index)
				layers.add(new Layer(kind));
			return layers.get(index);
		}
		public void removeAt(int index) { layers.remove(index); }
		public int size() { return layers.size(); }
		/**
		 * The copy has new layers with the same kinds and new child lists holding the same node
		 * objects.
		 */
		public Cursor copy()
		{
			Layers copy = new Layers();
			for (Layer layer : layers)
				((Layer) copy.cellFor(layer.kind, copy.size())).children.addAll(layer.children.cursor());
			return copy;
		}
		/**
		 * Prints each layer's children in brackets, one after another, giving strings such as
		 * "[n0][n1]" in the assertions.
		 */
		public String toString()
		{
			String s = "";
			for (Layer layer : layers)
				s += Arrays.toString(layer.children.toArray());
			return s;
		}
	}

	private final LayoutGraph graph = new LayoutGraph();
	private final Node[] n = new Node[6];
	private final List<List<Node>> seen = new ArrayList<List<Node>>();

	/** Parts {n0 n1 n2}, {n3}, {n4 n5}, with edges both ways round. */
	private Edge[] threeParts()
	{
		// Six nodes and three edges make three parts: n0, n1, n2 joined at n1, n3 alone, and n4
		// with n5.
		for (int i = 0; i < n.length; i++)
			n[i] = graph.createNode();
		graph.createEdge(n[0], n[1]);
		graph.createEdge(n[2], n[1]);
		graph.createEdge(n[5], n[4]);
		return graph.edgeArray();
	}

	/** Records the nodes the graph holds, then puts the i-th node into layer i. */
	private void layerByPosition(LayoutGraph layout, Cursor target, Resolver resolver)
	{
		// Records the nodes of each graph passed in, one list per call, to check how the graph was
		// split.
		seen.add(Arrays.asList(layout.nodeArray()));
		for (NodeCursor c = layout.nodes(); c.ok(); c.next())
			target.cellFor(Region.KIND_ONE, c.node().index()).bind(c.node());
	}

	@Test
	void rendersAConnectedGraphOnceStraightIntoTheTarget()
	{
		Node a = graph.createNode(), b = graph.createNode();
		graph.createEdge(b, a);
		Layers target = new Layers();
		new PartitionedRenderer((layout, t, resolver) -> {
			// A connected graph is rendered once, straight into the given target rather than a
			// copy.
			assertSame(target, t);
			layerByPosition(layout, t, resolver);
		}).render(graph, target, null);
		assertEquals(List.of(List.of(a, b)), seen);
		assertEquals("[n0][n1]", target.toString());
	}

	@Test
	void rendersEachPartAloneAndMergesThemInGroupOrder()
	{
		Edge[] edges = threeParts();
		Layers target = new Layers();
		new PartitionedRenderer(this::layerByPosition).render(graph, target, null);
		assertEquals(List.of(List.of(n[0], n[1], n[2]), List.of(n[3]), List.of(n[4], n[5])), seen);
		// Merged layer i joins layer i of every part in part order: n0, n3 and n4 share layer 0.
		assertEquals("[n0, n3, n4][n1, n5][n2]", target.toString());
		assertArrayEquals(n, graph.nodeArray());
		assertArrayEquals(edges, graph.edgeArray());
		// n1 still has both in-edges, from n0 and n2, after the split and merge.
		assertEquals(2, n[1].inDegree());
	}

	@Test
	void rendersThePartsInTheComparatorsOrder()
	{
		threeParts();
		// Raw comparator over the parts as BendLists, largest first: sizes 3, 2 and 1 give the
		// parts of n0, n4 and n3.
		Comparator bySizeDown = (a, b) -> ((BendList) b).size() - ((BendList) a).size();
		Layers target = new Layers();
		new PartitionedRenderer(this::layerByPosition, new DefaultMerger(), bySizeDown).render(graph, target, null);
		assertEquals(List.of(n[0], n[4], n[3]), seen.stream().map(part -> part.get(0)).toList());
		assertEquals("[n0, n4, n3][n1, n5][n2]", target.toString());
		assertArrayEquals(n, graph.nodeArray());
	}

	@Test
	void releasesTheNodeIndexWhenTheRendererThrows()
	{
		threeParts();
		PartitionedRenderer renderer = new PartitionedRenderer((layout, t, resolver) -> {
			throw new IllegalStateException("render");
		});
		assertThrows(IllegalStateException.class, () -> renderer.render(graph, new Layers(), null));
		// After the exception the test takes and releases a node index on the graph.
		graph.release(graph.nodeIndex());
	}
}
