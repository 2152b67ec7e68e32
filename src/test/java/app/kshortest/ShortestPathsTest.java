/*
 * Exercises the static ShortestPaths methods on a five-node graph rebuilt before each test:
 * breadth-first, acyclic, Dijkstra and SPFA searches, each in array form and map or cost-model
 * form, plus automatic choice, all-pairs, point-to-point queries, bounded exploration, tight-edge
 * marking, k shortest paths and walks, and tracing from predecessors. Array results are indexed by
 * node, and weight arrays by edge in creation order. Unreachable nodes read as infinity with a
 * null predecessor. Methods that return a boolean give false when a negative cycle is reachable
 * from the source.
 */
package app.kshortest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.ArrayMap;
import app.graph.CostModel;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.GraphBuilder;
import app.graph.ListCursor;
import app.graph.Node;
import app.graph.NodeList;
import app.util.ArrayUtil;
import app.util.ElementFilter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Graph: 0->1 (1), 0->2 (4), 1->2 (2), 2->3 (1), 1->3 (6); node 4 has no edges.
 */
class ShortestPathsTest
{
	static final double INF = Double.POSITIVE_INFINITY;

	GraphBuilder g = new GraphBuilder();
	Node[] n = new Node[5];
	Edge e01, e02, e12, e23, e13;
	/**
	 * Indexed by edge creation order: e01, e02, e12, e23, e13. A test that adds an edge passes a
	 * longer array whose extra last entry weighs the new edge.
	 */
	double[] w = {1, 4, 2, 1, 6};
	/**
	 * Shared output arrays, overwritten by each call within a test.
	 */
	double[] dist = new double[5];
	Edge[] pred = new Edge[5];

	@BeforeEach
	void build()
	{
		// n[4] gets no edge, so it stays unreachable in every test.
		for (int i = 0; i < n.length; i++)
			n[i] = g.createNode();
		e01 = g.createEdge(n[0], n[1]);
		e02 = g.createEdge(n[0], n[2]);
		e12 = g.createEdge(n[1], n[2]);
		e23 = g.createEdge(n[2], n[3]);
		e13 = g.createEdge(n[1], n[3]);
	}

	private CostModel cost(double[] weights)
	{
		return ArrayUtil.wrapEdges(weights);
	}

	private Object[] array(NodeList list)
	{
		return list.toArray();
	}

	@Test
	void breadthFirst()
	{
		// Directed hop counts. Both 1->3 and 2->3 reach node 3 in two hops; the test expects e13
		// as its predecessor.
		ShortestPaths.bfsTree(g, n[0], true, dist, pred);
		assertArrayEquals(new double[] {0, 1, 1, 2, INF}, dist);
		assertSame(e13, pred[3]);
		assertNull(pred[0]);
		// Undirected from 3: nodes 1 and 2 are one hop away, node 0 two.
		ShortestPaths.bfsDistances(g, n[3], false, dist);
		assertArrayEquals(new double[] {2, 1, 1, 0, INF}, dist);
		ArrayMap d = g.createNodeMap(), p = g.createNodeMap();
		// Directed from 3 there is no outgoing edge, so node 0 gets infinity and no predecessor.
		ShortestPaths.bfsIntoMaps(g, n[3], true, d, p);
		assertEquals(INF, d.weightOf(n[0]));
		assertNull(p.slotFor(n[0]));
	}

	@Test
	void acyclic()
	{
		// 0->1->2->3 costs 1+2+1=4, beating 0->2->3 at 5 and 0->1->3 at 7.
		assertTrue(ShortestPaths.dagPaths(g, n[0], w, dist, pred));
		assertArrayEquals(new double[] {0, 1, 3, 4, INF}, dist);
		assertSame(e23, pred[3]);
		ArrayMap d = g.createNodeMap(), p = g.createNodeMap();
		// From node 1: 1->2->3 costs 3, and node 0 cannot be reached.
		assertTrue(ShortestPaths.dagPathsByCost(g, n[1], cost(w), d, p));
		assertEquals(3, d.weightOf(n[3]));
		assertEquals(INF, d.weightOf(n[0]));
		// The new edge 3->0 closes the cycle 0->1->2->3->0, so the acyclic method returns false.
		g.createEdge(n[3], n[0]);
		assertFalse(ShortestPaths.dagDistances(g, n[0], new double[] {1, 4, 2, 1, 6, 1}, dist));
	}

	@Test
	void dijkstra()
	{
		ShortestPaths.dijkstraTree(g, n[0], true, w, dist, pred);
		assertArrayEquals(new double[] {0, 1, 3, 4, INF}, dist);
		// 0->1->2 costs 3, under the direct 0->2 at 4, so node 2's predecessor is e12.
		assertSame(e12, pred[2]);
		ShortestPaths.dijkstraDistances(g, n[3], false, w, dist);
		// Undirected from 3: node 1 is reached through 2 at 1+2=3, not over e13 at 6. Node 0 is at
		// 3+1=4, against 1+4=5 through e02.
		assertArrayEquals(new double[] {4, 3, 1, 0, INF}, dist);
		ArrayMap d = g.createNodeMap(), p = g.createNodeMap();
		ShortestPaths.dijkstraByCost(g, n[0], true, cost(w), d, p);
		assertEquals(4, d.weightOf(n[3]));
		assertSame(e23, p.slotFor(n[3]));
	}

	@Test
	void negativeWeights()
	{
		// e02 weighs -1, so node 2 is at -1 and node 3 at -1+1=0.
		double[] neg = {1, -1, 2, 1, 6};
		assertTrue(ShortestPaths.spfaTree(g, n[0], true, neg, dist, pred));
		assertArrayEquals(new double[] {0, 1, -1, 0, INF}, dist);
		assertSame(e02, pred[2]);
		ArrayMap d = g.createNodeMap(), p = g.createNodeMap();
		// Undirected with the plain weights, node 2 is at 0-1-2 = 3, under the direct 4.
		assertTrue(ShortestPaths.spfaByCost(g, n[0], false, cost(w), d, p));
		assertEquals(3, d.weightOf(n[2]));
		g.createEdge(n[2], n[0]);
		// The new edge 2->0 weighs -1, making the cycle 0->2->0 cost -2.
		assertFalse(ShortestPaths.spfaDistances(g, n[0], true, new double[] {1, -1, 2, 1, 6, -1}, dist));
		// a negative cycle that the source cannot reach does not count
		assertTrue(ShortestPaths.spfaDistances(g, n[4], true, new double[] {1, -1, 2, 1, 6, -1}, dist));
	}

	@Test
	void automaticChoice()
	{
		assertTrue(ShortestPaths.shortestPaths(g, n[0], true, w, dist));
		// The distances equal Dijkstra's on the same weights.
		assertArrayEquals(new double[] {0, 1, 3, 4, INF}, dist);
		Edge back = g.createEdge(n[3], n[0]);
		// Back edge 3->0 weighs 2, so from 3: node 0 is at 2, node 1 at 3, node 2 at 2+1+2=5
		// (through 0 directly it would be 2+4=6).
		assertTrue(ShortestPaths.shortestPathsTree(g, n[3], true, new double[] {1, 4, 2, 1, 6, 2}, dist, pred));
		assertArrayEquals(new double[] {2, 3, 5, 0, INF}, dist);
		assertSame(back, pred[0]);
		ArrayMap d = g.createNodeMap(), p = g.createNodeMap();
		// With 3->0 at -9 the cycle 0->1->2->3->0 costs 1+2+1-9 = -5.
		assertFalse(ShortestPaths.shortestPathsByCost(g, n[0], true, cost(new double[] {1, 4, 2, 1, 6, -9}), d, p));
	}

	@Test
	void allPairsLeavesTheGraphAsItWas()
	{
		double[][] all = new double[5][5];
		assertTrue(ShortestPaths.allPairs(g, true, new double[] {1, -1, 2, 1, 6}, all));
		assertArrayEquals(new double[] {0, 1, -1, 0, INF}, all[0]);
		// Row 1: node 2 is at 2, node 3 at 2+1=3 (e13 would cost 6); node 0 is unreachable.
		assertArrayEquals(new double[] {INF, 0, 2, 3, INF}, all[1]);
		// The counts and the edge order must stay as built, so the graph is left exactly as it
		// was.
		assertEquals(5, g.nodeCount());
		assertEquals(5, g.edgeCount());
		assertSame(e13, g.edgeArray()[4]);
		g.createEdge(n[3], n[1]);
		// Edge 3->1 at -1 closes 1->2->3->1 with cost -2+1-1 = -2.
		assertFalse(ShortestPaths.allPairs(g, true, new double[] {1, 4, -2, 1, 6, -1}, all));
		assertEquals(6, g.edgeCount());
	}

	@Test
	void bidirectionalSearch()
	{
		EdgeList path = ShortestPaths.shortestPathEdges(g, n[0], n[3], true, w);
		// The edges come target first: e23, then e12, then e01.
		assertArrayEquals(new Object[] {e23, e12, e01}, path.toArray());
		// Undirected from 3 to 0 the cheapest length is 4, through 2 and 1.
		assertEquals(4, ShortestPaths.shortestPathLength(g, n[3], n[0], false, w, pred));
		assertEquals(3, ShortestPaths.shortestPathEdgesByCost(g, n[3], n[0], false, cost(w)).size());
		ArrayMap p = g.createNodeMap();
		// n[4] is unreachable: the cost is infinity and no predecessor is stored for it.
		assertEquals(INF, ShortestPaths.shortestPathCostInto(g, n[0], n[4], true, cost(w), p));
		assertNull(p.slotFor(n[4]));
		// Directed, node 3 has no outgoing edge, so the path list is empty.
		assertTrue(ShortestPaths.shortestPathEdges(g, n[3], n[0], true, w).isEmpty());
	}

	@Test
	void exploreWithinDepthAndTargets()
	{
		EdgeList edges = new EdgeList();
		NodeList nodes = new NodeList();
		// With no target filter and depth 1, every node within one hop of 0 and the edges reaching
		// them are collected.
		ShortestPaths.exploreWithin(g, n[0], null, true, 1, edges, nodes);
		assertArrayEquals(new Object[] {n[0], n[1], n[2]}, array(nodes));
		assertArrayEquals(new Object[] {e01, e02}, edges.toArray());
		edges.clear();
		nodes.clear();
		// With node 3 as the only target, only nodes and edges on hop-shortest paths to it are
		// kept, listed from the target back. 0->1->3 and 0->2->3 take two hops each; e12 would
		// give three, so it is left out.
		ShortestPaths.exploreWithin(g, n[0], (ElementFilter) key -> key == n[3], true, 2, edges, nodes);
		assertArrayEquals(new Object[] {n[3], n[2], n[1], n[0]}, array(nodes));
		assertArrayEquals(new Object[] {e23, e13, e02, e01}, edges.toArray());
		// no edge list wanted
		nodes.clear();
		// A null edge list is accepted and the nodes are still collected.
		ShortestPaths.exploreWithin(g, n[0], (ElementFilter) key -> key == n[3], true, 2, null, nodes);
		assertArrayEquals(new Object[] {n[3], n[2], n[1], n[0]}, array(nodes));
	}

	@Test
	void exploreWithinKeepsOnlyShortestPathsToTargets()
	{
		EdgeList edges = new EdgeList();
		NodeList nodes = new NodeList();
		// 1 lies as far from 0 as 2 does, so 1->2 is on no shortest path
		GraphBuilder h = new GraphBuilder();
		Node[] m = {h.createNode(), h.createNode(), h.createNode()};
		Edge f01 = h.createEdge(m[0], m[1]), f02 = h.createEdge(m[0], m[2]);
		// This edge connects nodes at equal depth, so it is on no shortest path and must be
		// dropped.
		h.createEdge(m[1], m[2]);
		ShortestPaths.exploreWithin(h, m[0], (ElementFilter) key -> key != m[0], true, 3, edges, nodes);
		assertArrayEquals(new Object[] {f01, f02}, edges.toArray());
		// the search never reached 2
		h = new GraphBuilder();
		Node[] r = {h.createNode(), h.createNode(), h.createNode()};
		Edge g01 = h.createEdge(r[0], r[1]);
		// This edge points into the source, so a directed search never reaches r[2].
		h.createEdge(r[2], r[0]);
		edges.clear();
		nodes.clear();
		ShortestPaths.exploreWithin(h, r[0], (ElementFilter) key -> key == r[1], true, 3, edges, nodes);
		assertArrayEquals(new Object[] {r[1], r[0]}, array(nodes));
		assertArrayEquals(new Object[] {g01}, edges.toArray());
		// undirected, each edge once
		edges.clear();
		nodes.clear();
		// Undirected, r[2] becomes reachable but is no target, and g01 is still reported just
		// once.
		ShortestPaths.exploreWithin(h, r[0], (ElementFilter) key -> key == r[1], false, 3, edges, nodes);
		assertArrayEquals(new Object[] {g01}, edges.toArray());
		// a self-loop is on no shortest path
		h = new GraphBuilder();
		Node s = h.createNode();
		h.createEdge(s, s);
		edges.clear();
		nodes.clear();
		ShortestPaths.exploreWithin(h, s, (ElementFilter) key -> key == s, true, 3, edges, nodes);
		assertTrue(edges.isEmpty());
	}

	@Test
	void tightEdges()
	{
		CostModel marked = g.createEdgeMap();
		// No weights are passed. The marked edges are exactly those on two-hop paths from 0 to 3,
		// and e12 would make a three-hop path.
		ShortestPaths.markTightEdges(g, n[0], n[3], true, marked);
		assertTrue(marked.contains(e01) && marked.contains(e13) && marked.contains(e02) && marked.contains(e23));
		assertFalse(marked.contains(e12));
	}

	@Test
	void kShortestThroughTheFacade()
	{
		// The two cheapest simple paths are 0-1-2-3 at 4 and 0-2-3 at 5; the cursor ends after
		// k=2.
		ListCursor paths = ShortestPaths.kShortestPaths(g, cost(w), n[0], n[3], 2).cursor();
		assertArrayEquals(new Object[] {e01, e12, e23}, ((EdgeList) paths.current()).toArray());
		paths.next();
		assertArrayEquals(new Object[] {e02, e23}, ((EdgeList) paths.current()).toArray());
		paths.next();
		assertFalse(paths.ok());
		// The graph has no cycle, so three walks exist (4, 5 and 7 through e13); after three steps
		// the cursor is exhausted.
		ListCursor walks = ShortestPaths.kShortestWalks(g, cost(w), n[0], n[3], 3);
		for (int i = 0; i < 3; i++)
			walks.next();
		assertFalse(walks.ok());
	}

	@Test
	void tracing()
	{
		ShortestPaths.dijkstraTree(g, n[0], true, w, dist, pred);
		// Nodes come back target first, following pred from n[3] to n[0].
		assertArrayEquals(new Object[] {n[3], n[2], n[1], n[0]}, array(ShortestPaths.pathFromPredecessors(n[0], n[3], pred)));
		assertArrayEquals(new Object[] {e23, e12, e01}, ShortestPaths.traceEdges(n[0], n[3], pred).toArray());
		ArrayMap p = ArrayUtil.wrap(pred);
		// n[4] has a null predecessor, so the traced path is empty.
		assertEquals(0, ShortestPaths.tracePath(n[0], n[4], p).size());
		assertEquals(3, ShortestPaths.traceEdgesBy(n[0], n[3], p).size());
	}
}
