/*
 * Tests the layouter on a copy of a four-node graph. layout() gives every copied edge except the
 * one for e02 a state, hands the map to the layouter and runs it. The state is 1 when the copy
 * keeps the original source's index and 2 when it swaps it. The tests read back the node order,
 * added and reversed edges and out-edge orders, with feedback and compacting on or off. They also
 * check that the getters throw before any layout.
 */
package app.layout.hierarchy.upward;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.GraphBuilder;
import app.graph.Node;
import app.layout.layered.GraphCopy;

class HierarchicLayouterTest
{
	private final GraphBuilder original = new GraphBuilder();

	/**
	 * Node 3 gets no edge in the original graph, so any edge it has after layout was added by the
	 * layouter.
	 */
	private final Node[] n = {original.createNode(), original.createNode(), original.createNode(), original.createNode()};

	// 0->2 has no state; the others point upward
	private final Edge e02 = original.createEdge(n[0], n[2]), e01 = original.createEdge(n[0], n[1]),
			e12 = original.createEdge(n[1], n[2]);

	private final GraphCopy copy = new GraphCopy(original);

	private final EdgeStateMap states = new EdgeStateMap();

	private final HierarchicLayouter layouter = new HierarchicLayouter();

	/**
	 * Positions refer to the copied graph's node array, so node(i) is the copy's i-th node and not
	 * n[i].
	 */
	private Node node(int i)
	{
		return copy.graph().nodeArray()[i];
	}

	/**
	 * Linear search for the first copied edge from node s to node t; null when the copy has no
	 * such edge.
	 */
	private Edge dart(int s, int t)
	{
		for (Edge e : copy.graph().edgeArray())
			if (e.source() == node(s) && e.target() == node(t))
				return e;
		return null;
	}

	/**
	 * Drains the cursor from its current position, so cursor order can be compared with
	 * List.equals.
	 */
	private static List<Edge> list(EdgeCursor ec)
	{
		List<Edge> ret = new ArrayList<Edge>();
		for (; ec.ok(); ec.next())
			ret.add(ec.edge());
		return ret;
	}

	private void layout()
	{
		// The edge for e02 gets no state and reads 0 later; each other edge is compared with its
		// counterpart, so an unchanged edge gets 1 and a turned one gets 2.
		for (Edge e : copy.graph().edgeArray())
			if (copy.counterpart(e) != e02)
				states.setState(e, copy.counterpart(e).source().index() == e.source().index() ? 1 : 2);
		layouter.setEdgeStates(states);
		layouter.layout(copy);
	}

	@Test
	void layoutLinksTheOrderResolvesFreeEdgesAndSortsOutEdges()
	{
		layout();
		// order 2, 1, 0, 3: node 3 gets an edge from node 0 and checkLayering passes
		assertEquals(node(2), layouter.getFirstNode());
		assertEquals(node(3), layouter.getLastNode());
		// The single added edge runs from node 0 to node 3, which was isolated, and gets state 1
		// like an upward edge.
		assertArrayEquals(new Object[] {dart(0, 3)}, layouter.getAddedEdges().toArray());
		assertEquals(1, states.getState(dart(0, 3)));
		// The stateless edge 0->2 is resolved into the pair dart(0, 2) with state 1 and dart(2, 0)
		// with state 2.
		assertEquals(List.of(dart(0, 2), dart(2, 0)), list(layouter.getReversedEdges()));
		assertEquals(1, states.getState(dart(0, 2)));
		assertEquals(2, states.getState(dart(2, 0)));
		// the order edge from the node before first, then the longer upward edge, then the added edge
		assertEquals(List.of(dart(0, 1), dart(0, 2), dart(0, 3)), list(node(0).outEdges()));
		assertEquals(List.of(dart(1, 2), dart(1, 0)), list(node(1).outEdges()));
		// Laying out the copy leaves the out-edge order of the original graph untouched.
		assertEquals(List.of(e01, e02), list(n[0].outEdges()));
	}

	@Test
	void withoutFeedbackAndCompactFreeEdgesStayAndNothingIsAdded()
	{
		layouter.setFeedback(false);
		layouter.setCompact(false);
		layout();
		assertNull(layouter.getReversedEdges());
		// Without feedback the stateless edge keeps state 0, and without compacting node 3 stays
		// without edges.
		assertEquals(0, states.getState(dart(2, 0)));
		assertEquals(0, layouter.getAddedEdges().size());
		assertEquals(0, node(3).degree());
		// Node 3 sits in layer 4 here with no edge leading to it, which the layering check reports
		// by the node's name.
		int[] layers = {3, 2, 1, 4};
		assertEquals("Node n3 is an invalid source!", assertThrows(RuntimeException.class, () -> layouter.checkLayering(layers)).getMessage());
	}

	@Test
	void gettersThrowBeforeLayoutAndAGraphWithoutEdgesIsLaidOut()
	{
		assertThrows(RuntimeException.class, layouter::getAddedEdges);
		assertThrows(RuntimeException.class, layouter::getFirstNode);
		assertThrows(RuntimeException.class, layouter::getLastNode);
		// One node and no edges: layout still runs, adds nothing and leaves no first node.
		GraphBuilder lonely = new GraphBuilder();
		lonely.createNode();
		layouter.layout(new GraphCopy(lonely));
		assertEquals(0, layouter.getAddedEdges().size());
		assertNull(layouter.getFirstNode());
	}
}
