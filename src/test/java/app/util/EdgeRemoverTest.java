/*
 * Tests that EdgeRemover takes nodes, with their edges, and edges out of the graph and that
 * restore puts each back exactly once. Also tests that PatchBuilder splits the graph into patches
 * by a node value, shows one patch at a time and brings every node and edge back in original order
 * on finish.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.graph.Edge;
import app.graph.GraphBuilder;
import app.graph.Node;

class EdgeRemoverTest
{
	private final GraphBuilder graph = new GraphBuilder();

	private final Node a = graph.createNode(), b = graph.createNode(), c = graph.createNode(), d = graph.createNode();

	private final Edge ab = graph.createEdge(a, b), bc = graph.createEdge(b, c), ca = graph.createEdge(c, a),
			cd = graph.createEdge(c, d);

	@Test
	void restorePutsBackEveryNodeAndEdgeOnce()
	{
		EdgeRemover remover = new EdgeRemover(graph);
		// Removing b also takes ab and bc out of the graph.
		remover.remove(b);
		// already gone with b: not put back twice
		remover.remove(ab);
		remover.remove(ca);
		// Left are a, c and d with the single edge cd, since ca was removed too.
		assertEquals(3, graph.nodeCount());
		assertEquals(1, graph.edgeCount());
		remover.restore();
		assertEquals(4, graph.nodeCount());
		assertEquals(4, graph.edgeCount());
		for (Edge e : new Edge[] { ab, bc, ca, cd })
			assertTrue(graph.contains(e) && graph.contains(e.source()) && graph.contains(e.target()));
		// Restored edges keep their original endpoints.
		assertTrue(ab.source() == a && ab.target() == b && bc.source() == b);
	}

	@Test
	void patchBuilderHoldsOnePatchAtATimeThenAll()
	{
		// patches: a and b in 0, c and d in 1
		PatchBuilder patches = new PatchBuilder(graph, (WeightAdapter) n -> ((Node) n).index() / 2);
		// build empties the graph until a patch is shown.
		patches.build();
		assertEquals(0, graph.nodeCount());
		patches.patch(1);
		assertArrayEquals(new Node[] { c, d }, graph.nodeArray());
		// Only cd has both ends in patch 1; ca joins patches 1 and 0 and stays hidden.
		assertArrayEquals(new Edge[] { cd }, graph.edgeArray());
		patches.unpatch(1);
		assertEquals(0, graph.nodeCount() + graph.edgeCount());
		patches.finish();
		// finish brings back all nodes and edges in their original order.
		assertArrayEquals(new Node[] { a, b, c, d }, graph.nodeArray());
		assertArrayEquals(new Edge[] { ab, bc, ca, cd }, graph.edgeArray());
	}
}
