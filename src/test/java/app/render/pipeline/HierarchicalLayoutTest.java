/*
 * Tests where the layout places edge ends on the sides of 30 high nodes laid out in layers by
 * node(). Each edge's start and end placement sits in two maps. The layout reads them through
 * proxy stubs of the resolver, cursor and factory interfaces and writes changes back through
 * setEdgePort. Points are relative to the node center, so a 100 wide node has its north side at y
 * -15 and its east side at x 50.
 */
package app.render.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geom.Point;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeList;
import app.layout.LayoutGraph;
import app.layout.Placement;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import org.junit.jupiter.api.Test;

class HierarchicalLayoutTest
{
	private final LayoutGraph graph = new LayoutGraph();
	private final List<NodeList> layers = new ArrayList<>();
	private final Map<Edge, Placement> starts = new HashMap<>(), ends = new HashMap<>();
	private final Map<Node, EdgeList> sameLayer = new HashMap<>();
	private final Set<Edge> forward = new HashSet<>();
	private final Map<Node, SideSet> mirrors = new HashMap<>();
	private WeightSource weights;

	/**
	 * Every call on the proxy goes to calls with the method name and arguments; the returned
	 * object must fit the method's return type, or the call fails with a ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> calls)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> calls.apply(m.getName(), a));
	}

	private Node node(int layer, double width)
	{
		// Adds empty layers up to the requested index, so a node can go into layer 2 before layer
		// 1 exists.
		while (layers.size() <= layer)
			layers.add(new NodeList());
		Node n = graph.createNode();
		graph.setSize(n, width, 30);
		layers.get(layer).add(n);
		return n;
	}

	private Edge edge(Node s, Node t, Placement start, Placement end)
	{
		Edge e = graph.createEdge(s, t);
		starts.put(e, start);
		ends.put(e, end);
		return e;
	}

	private void sameLayer(Node n, Edge... edges)
	{
		sameLayer.put(n, new EdgeList());
		for (Edge e : edges)
			sameLayer.get(n).add(e);
	}

	private NodeInfo info(Edge e)
	{
		// The ports are read from the maps on each call, so placements written by setEdgePort show
		// up; any other method answers whether the edge is in forward.
		return stub(NodeInfo.class, (m, a) -> m.equals("getStartPort") ? starts.get(e)
				: m.equals("getEndPort") ? ends.get(e) : (Object) forward.contains(e));
	}

	private void layout()
	{
		Resolver resolver = new Resolver()
		{
			public NodeInfo resolveEdge(Edge e)
			{
				return info(e);
			}

			public EdgeLists resolveNode(Node n)
			{
				// A node without a sameLayer entry gets an empty list, so its same-layer count is
				// 0.
				EdgeList same = sameLayer.getOrDefault(n, new EdgeList());
				// Any method not matched by name returns weights, which stays null until a test
				// sets a weight source.
				return stub(EdgeLists.class, (m, a) -> m.equals("sameLayerEdgeCount") ? same.size()
						: m.equals("firstSameLayerEdgeCell") ? same.firstCell() : m.equals("getType") ? (byte) 0 : weights);
			}
		};
		// size is the number of layers; any other call takes its first argument as a layer index
		// and returns a region stub whose every method answers with that layer's NodeList.
		Cursor cursor = stub(Cursor.class, (m, a) -> m.equals("size") ? layers.size()
				: stub(Region.class, (m2, a2) -> layers.get((Integer) a[0])));
		// Calls other than setEdgePort are treated as edge creation between the first two
		// arguments; setEdgePort stores into starts when its flag is true, else into ends.
		GraphItemFactory factory = stub(GraphItemFactory.class, (m, a) -> {
			if (!m.equals("setEdgePort"))
				return graph.createEdge((Node) a[0], (Node) a[1]);
			((Boolean) a[1] ? starts : ends).put((Edge) a[0], (Placement) a[2]);
			return info((Edge) a[0]);
		});
		HierarchicalLayout layout = new HierarchicalLayout();
		// The delegate does nothing, so only the port placement of this layout affects the points
		// checked.
		layout.setDelegate(() -> {});
		layout.setHook(new EdgeHook()
		{
			public boolean hasMirror(Node n)
			{
				return mirrors.containsKey(n);
			}

			public SideSet getMirror(LayoutGraph g, Node n)
			{
				return mirrors.get(n);
			}
		});
		layout.layout(graph, cursor, resolver, factory);
	}

	private static void assertPoint(double x, double y, Point p)
	{
		assertEquals(x, p.x, 0.05, "x");
		assertEquals(y, p.y, 0.05, "y");
	}

	@Test
	void spreadsEndsInTheOrderOfTheirOtherEnds()
	{
		Node s0 = node(0, 30), s1 = node(0, 30), s2 = node(0, 30), v = node(1, 100), t = node(2, 30);
		// e2 is created first, so the order of the ends follows their sources' places in layer 0,
		// not creation order: e0 leftmost, e2 rightmost.
		Edge e2 = edge(s2, v, null, null), e0 = edge(s0, v, null, null), e1 = edge(s1, v, null, null);
		Edge out = edge(v, t, null, null);
		layout();
		// 16.7, 50 and 83.3 from the left side of the 100 wide node, on its north side
		assertPoint(-33.3, -15, graph.getTargetPoint(e0));
		assertPoint(0, -15, graph.getTargetPoint(e1));
		assertPoint(33.3, -15, graph.getTargetPoint(e2));
		// v's only out-end sits alone in the middle of its south side.
		assertPoint(0, 15, graph.getSourcePoint(out));
	}

	@Test
	void placesEastWestAndStrongEndsOnTheirSides()
	{
		Node a = node(0, 30), b = node(0, 30), c = node(0, 30), d = node(0, 30), v = node(1, 100), t = node(2, 30);
		Edge east = edge(a, v, null, Placement.create(Placement.EAST, false));
		Edge west = edge(b, v, null, Placement.create(Placement.WEST, false));
		Edge strong = edge(c, v, null, Placement.create(Placement.NORTH, true));
		Edge free = edge(d, v, null, null);
		Edge eastOut = edge(v, t, Placement.create(Placement.EAST, false), null);
		// The strong end gets a preset point at (7, -15), which the layout must keep.
		graph.setTargetPoint(strong, new Point(7, -15));
		layout();
		// in-ends take the upper part of the east side, out-ends the lower part
		assertPoint(50, -7.5, graph.getTargetPoint(east));
		assertPoint(50, 7.5, graph.getSourcePoint(eastOut));
		// The only west end sits in the middle of the west side, at y 0.
		assertPoint(-50, 0, graph.getTargetPoint(west));
		assertPoint(7, -15, graph.getTargetPoint(strong));
		// The free end is alone on the north side, since the other in-ends went to east, west or
		// the strong spot, so it lands at x 0.
		assertPoint(0, -15, graph.getTargetPoint(free));
	}

	@Test
	void endsFromOneNodeFollowTheirSidesThere()
	{
		Node u = node(0, 30), v = node(1, 100);
		Edge eastAtU = edge(u, v, Placement.create(Placement.EAST, false), null);
		Edge westAtU = edge(u, v, Placement.create(Placement.WEST, false), null);
		layout();
		// Both ends at v go to the north side, the end that leaves u westward on the left quarter
		// at -25 and the eastward one on the right quarter at 25.
		assertPoint(-25, -15, graph.getTargetPoint(westAtU));
		assertPoint(25, -15, graph.getTargetPoint(eastAtU));
	}

	@Test
	void anySideEndTakesTheSideOfItsNeighbour()
	{
		Node s0 = node(0, 30), s1 = node(0, 30), v = node(1, 100);
		Edge any = edge(s0, v, null, Placement.create(Placement.ANY_SIDE, false));
		Edge west = edge(s1, v, null, Placement.create(Placement.WEST, false));
		layout();
		// The ANY_SIDE placement was rewritten through setEdgePort to the west side.
		assertTrue(ends.get(any).isAtWest());
		// the end from the node further left lies lower on the west side
		assertPoint(-50, 7.5, graph.getTargetPoint(any));
		assertPoint(-50, -7.5, graph.getTargetPoint(west));
	}

	@Test
	void sameLayerEdgesGetTheEndsOfTheirDummyNodes()
	{
		Node p = node(0, 30), q = node(0, 30), c = node(1, 100), d = node(1, 30), t = node(2, 30), s = node(2, 30);
		Edge pc = edge(p, c, null, null), qd = edge(q, d, null, null), ct = edge(c, t, null, null);
		Edge ds = edge(d, s, null, null), cd = edge(c, d, null, null);
		sameLayer(c, cd);
		sameLayer(d, cd);
		layout();
		// After layout the graph holds its six nodes and five edges again, so anything the layout
		// added for cd is gone and cd itself remains.
		assertEquals(6, graph.nodeCount());
		assertEquals(5, graph.edgeCount());
		assertTrue(graph.contains(cd));
		// not forward: under the south sides, each end on the half facing the other node; the
		// hidden edge takes no place of its own
		assertPoint(25, 15, graph.getSourcePoint(cd));
		assertPoint(-25, 15, graph.getSourcePoint(ct));
		assertPoint(-7.5, 15, graph.getTargetPoint(cd));
		assertPoint(7.5, 15, graph.getSourcePoint(ds));
		// forward: over the north sides
		forward.add(cd);
		layout();
		assertPoint(25, -15, graph.getSourcePoint(cd));
		assertPoint(-25, -15, graph.getTargetPoint(pc));
		assertPoint(-7.5, -15, graph.getTargetPoint(cd));
		assertPoint(7.5, -15, graph.getTargetPoint(qd));
	}

	@Test
	void mirrorEndsShareTheSpacingAndComeFirst()
	{
		Node s = node(0, 30), v = node(1, 100);
		Edge e = edge(s, v, null, null);
		// A side set built from v's box, with e in its first center list, is returned as v's
		// mirror.
		SideSet mirror = new SideSet(graph.getBox(v));
		mirror.getCenter(0).add(e);
		mirrors.put(v, mirror);
		layout();
		// A single free end lands at the middle of the north side in other tests, but with the
		// mirror entry it lands at 25.
		assertPoint(25, -15, graph.getTargetPoint(e));
	}

	@Test
	void weightSourceReplacesTheRatio()
	{
		Node s0 = node(0, 30), s1 = node(0, 30), s2 = node(0, 30), v = node(1, 100);
		Edge e0 = edge(s0, v, null, null), e1 = edge(s1, v, null, null), e2 = edge(s2, v, null, null);
		// Each side weighs 1, so the three ends place e0 and e2 at -25 and 25 instead of the -33.3
		// and 33.3 of the first test.
		weights = side -> 1.0;
		layout();
		assertPoint(-25, -15, graph.getTargetPoint(e0));
		assertPoint(25, -15, graph.getTargetPoint(e2));
	}
}
