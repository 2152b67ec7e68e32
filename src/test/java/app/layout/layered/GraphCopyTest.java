/*
 * Checks that setting a reference edge on a graph copy turns the source node's out-edge list to
 * start at that edge while keeping the cyclic order. The turned order must hold after another edge
 * is removed.
 */
package app.layout.layered;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.GraphBuilder;
import app.graph.Node;

class GraphCopyTest
{
	@Test
	void referenceEdgeBecomesFirstOutEdgeKeepingTheCyclicOrder()
	{
		GraphBuilder g = new GraphBuilder();
		Node a = g.createNode(), b = g.createNode();
		Edge e0 = g.createEdge(a, b), e1 = g.createEdge(a, a), e2 = g.createEdge(a, b), e3 = g.createEdge(b, a);
		new GraphCopy(g).setReferenceEdge(e2);
		// Out-edges of a were e0, e1, e2; starting the cycle at e2 gives e2, e0, e1, while b's
		// list with e3 is unaffected.
		assertArrayEquals(new Object[] {e2, e0, e1}, new EdgeList(a.outEdges()).toArray());
		g.removeEdge(e0);
		assertArrayEquals(new Object[] {e2, e1}, new EdgeList(a.outEdges()).toArray());
		assertArrayEquals(new Object[] {e3}, new EdgeList(b.outEdges()).toArray());
	}
}
