/*
 * Tests the node order the layerer produces. Each edge carries a type and an accepted flag, kept
 * in two edge maps. layer() hands the graph and both maps to the layerer and lets it fill a fresh
 * list. The tests check that the targets of type 1 edges come before their sources and that each
 * node appears once. They cover nodes reached through accepted edges, directed circles that must
 * throw, and randomized runs.
 */
package app.layout.hierarchy.upward;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.graph.CostModel;
import app.graph.Edge;
import app.graph.GraphBuilder;
import app.graph.Node;
import app.graph.NodeList;

class UpwardLayererTest
{
	private final GraphBuilder g = new GraphBuilder();

	private final CostModel types = g.createEdgeMap(), accepted = g.createEdgeMap();

	private final UpwardLayerer layerer = new UpwardLayerer();

	private Edge edge(Node s, Node t, int type, boolean accept)
	{
		Edge e = g.createEdge(s, t);
		types.set(e, type);
		accepted.set(e, accept);
		return e;
	}

	private NodeList layer()
	{
		layerer.setInputGraph(g);
		layerer.setEdgeTypes(types);
		layerer.setLayerFilter(accepted);
		// The list starts out holding a node of a separate graph; the expected arrays never
		// contain it, so assignUpward replaces the list's contents.
		NodeList list = new NodeList(new GraphBuilder().createNode());
		layerer.assignUpward(list);
		return list;
	}

	@Test
	void listsEachNodeOnceTargetsOfUpwardEdgesBeforeTheirSources()
	{
		Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode(), e = g.createNode(),
				u = g.createNode();
		// Only a->b is accepted; u->b and b->c are rejected type 1 edges, c->e has type 2, and d
		// has no edges at all.
		edge(a, b, 1, true);
		edge(u, b, 1, false);
		edge(b, c, 1, false);
		edge(c, e, 2, false);
		// a seeds the queue and brings b, which waits for u; the unmarked nodes go by open degree
		assertArrayEquals(new Object[] {c, b, u, e, d, a}, layer().toArray());
	}

	@Test
	void nodeWithTwoAcceptedUpwardInEdgesFollowsBothSources()
	{
		Node a = g.createNode(), b = g.createNode(), c = g.createNode();
		edge(a, c, 1, true);
		edge(a, b, 1, true);
		edge(b, c, 1, true);
		// c is the target of both a->c and b->c, so it comes first, and b precedes a because of
		// a->b.
		assertArrayEquals(new Object[] {c, b, a}, layer().toArray());
	}

	@Test
	void acceptedEdgeOfAnotherTypeLeavesItsUnmarkedTargetToTheOpenDegreeOrder()
	{
		Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
		edge(a, b, 1, true);
		edge(b, c, 2, true);
		// Although b->c is accepted, its type is 2, so c is not reached through it; the isolated d
		// and c lead the order.
		assertArrayEquals(new Object[] {d, c, b, a}, layer().toArray());
	}

	@Test
	void directedCircleOfRejectedUpwardEdgesThrows()
	{
		Node a = g.createNode(), b = g.createNode();
		edge(a, b, 1, false);
		edge(b, a, 1, false);
		assertEquals("UpwardGT: Graph contains a directed circle",
				assertThrows(RuntimeException.class, this::layer).getMessage());
	}

	@Test
	void directedCircleOfAcceptedUpwardEdgesThrows()
	{
		Node a = g.createNode(), b = g.createNode(), c = g.createNode();
		edge(a, b, 1, true);
		edge(b, a, 1, true);
		edge(c, a, 2, false);
		// The preemptive timeout fails the test if the circle of accepted edges keeps the layerer
		// running past 5 seconds, instead of hanging the build.
		assertEquals("UpwardGT: Graph contains a directed circle", assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> assertThrows(RuntimeException.class, this::layer)).getMessage());
	}

	@Test
	void randomizedOrderStillPutsTargetsOfUpwardEdgesFirst()
	{
		Node[] n = new Node[8];
		for (int i = 0; i < n.length; i++)
			n[i] = g.createNode();
		for (int i = 0; i + 1 < n.length; i++)
			edge(n[i], n[i + 1], 1, i % 3 == 0);
		edge(n[0], n[5], 1, false);
		layerer.randomize = true;
		// Twenty runs because the order may differ per run; each run must list all 8 nodes once
		// and every target before its source.
		for (int run = 0; run < 20; run++)
		{
			List<Object> order = Arrays.asList(layer().toArray());
			assertEquals(n.length, order.stream().distinct().count());
			for (Edge e : g.edgeArray())
				assertTrue(order.indexOf(e.target()) < order.indexOf(e.source()), e.toString());
		}
	}
}
