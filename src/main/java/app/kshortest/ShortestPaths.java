package app.kshortest;

import app.graph.ArrayMap;
import app.graph.BendList;
import app.graph.CostModel;
import app.graph.DataValue;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.GraphBuilder;
import app.graph.ListCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.util.ArrayUtil;
import app.util.WorkQueue;
import app.util.queue.DistanceHeap;
import app.util.queue.DistanceQueue;

/**
 * Static facade for shortest path algorithms.
 * 
 * <p>Most algorithms come in two variants:
 * <ul>
 * <li>Core method with array parameters indexed by node or edge index.
 * <li>Wrapper method that reads edge costs from a {@link DataValue} and stores
 *     the results in {@link ArrayMap}s.
 * </ul>
 */
public class ShortestPaths
{
	private ShortestPaths()
	{
	}

	/**
	 * Compute breadth-first shortest distances.  Nodes not reachable from the
	 * source get a distance of infinity.
	 * 
	 * <p>Time complexity: O(nodes + edges).
	 * 
	 * <p><b>Core method</b> - caller owns output arrays.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param directed if only outgoing edges are followed
	 * @param dist allocated node array of distances
	 */
	public static void bfsDistances(GraphBuilder graph, Node source, boolean directed, double[] dist)
	{
		bfsTree(graph, source, directed, dist, new Edge[graph.nodeCount()]);
	}

	/**
	 * Compute breadth-first shortest distances and predecessors.  Nodes not
	 * reachable from the source get a distance of infinity and a null
	 * predecessor.  The source's predecessor is null.
	 * 
	 * <p>Time complexity: O(nodes + edges).
	 * 
	 * <p><b>Core method</b> - caller owns output arrays.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param directed if only outgoing edges are followed
	 * @param dist allocated node array of distances
	 * @param pred allocated node array of incoming edges
	 */
	public static void bfsTree(GraphBuilder graph, Node source, boolean directed, double[] dist, Edge[] pred)
	{
		int n = graph.nodeCount();
		
		// Each node is enqueued at most once, because its pred entry is set before it is enqueued.
		WorkQueue queue = new WorkQueue(n + 1);
		
		for (int i = 0; i < n; i++)
		{
			pred[i] = null;
			dist[i] = Double.POSITIVE_INFINITY;
		}

		dist[source.index()] = 0;
		// non-null marker so the source is treated as visited
		pred[source.index()] = graph.sentinelEdge();
		queue.enqueue(source);
		while (!queue.isEmpty())
		{
			Node cur = (Node)queue.poll();
			// Every node discovered from cur gets the same distance, one more than cur's.
			double d = dist[cur.index()] + 1;
			
			for (Edge e = cur.firstOut(); e != null; e = e.nextOut())
			{
				int idx = e.target().index();
				if (pred[idx] == null)
				{
					pred[idx] = e;
					dist[idx] = d;
					queue.enqueue(e.target());
				}
			}
			
			if (!directed)
			{
				for (Edge e = cur.firstIn(); e != null; e = e.nextIn())
				{
					int idx = e.source().index();
					if (pred[idx] == null)
					{
						pred[idx] = e;
						dist[idx] = d;
						queue.enqueue(e.source());
					}
				}
			}
		}
		
		// The source's marker is cleared so traced paths end at the source.
		pred[source.index()] = null;
	}

	/**
	 * Compute shortest paths for directed acyclic graphs.  Nodes not reachable
	 * from the source get a distance of infinity.
	 * 
	 * <p>Time complexity: O(nodes + edges).
	 * 
	 * <p><b>Core method</b> - caller owns output arrays.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param weights edge length data
	 * @param dist allocated node array of distances
	 * @return false if the graph is not acyclic
	 */
	public static boolean dagDistances(GraphBuilder graph, Node source, double[] weights, double[] dist)
	{
		return dagPaths(graph, source, weights, dist, new Edge[graph.nodeCount()]);
	}
	
	/**
	 * Compute shortest paths for directed acyclic graphs.  Nodes not reachable
	 * from the source get a distance of infinity and a null predecessor.  The
	 * source's predecessor is null.
	 * 
	 * <p>Time complexity: O(nodes + edges).
	 * 
	 * <p><b>Core method</b> - caller owns output arrays.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param weights edge length data
	 * @param dist allocated node array of distances
	 * @param pred allocated node array of incoming edges
	 * @return false if the graph is not acyclic
	 */
	public static boolean dagPaths(GraphBuilder graph, Node source, double[] weights, double[] dist, Edge[] pred)
	{
		int n = graph.nodeCount();
		
		int[] order = new int[n];
		if (!TopologicalOrder.fill(graph, order))
			return false;

		// byOrder inverts the topological numbering, which requires fill to give each node a
		// distinct position from 0 to n-1.
		Node[] byOrder = new Node[n];

		NodeCursor iter = graph.nodes();
		while (iter.ok())
		{
			Node node = iter.node();
			byOrder[order[node.index()]] = node;
			iter.next();
		}
		
		for (int i = 0; i < n; i++)
		{
			dist[i] = Double.POSITIVE_INFINITY;
			pred[i] = null;
		}

		dist[source.index()] = 0;
		// A non-null pred marks a reached node. With no edges there is nothing to relax, so the
		// source is left null.
		pred[source.index()] = graph.edgeCount() == 0 ? null : graph.sentinelEdge();

		for (int i = 0; i < n; i++)
		{
			Node node = byOrder[i];
			
			int idx = node.index();
			// Only nodes reached from the source are expanded. In topological order all their
			// incoming edges have already been relaxed, so their distance is final here.
			if (pred[idx] != null)
			{
				double d = dist[idx];
				for (Edge e = node.firstOut(); e != null; e = e.nextOut())
				{
					int edgeIdx = e.index();
					int nextIdx = e.target().index();
					// The first label of a node is always taken, since its distance is still
					// infinite.
					if ((pred[nextIdx] == null) || (d + weights[edgeIdx] < dist[nextIdx]))
					{
						pred[nextIdx] = e;
						dist[nextIdx] = d + weights[edgeIdx];
					}
				}
			}
		}

		pred[source.index()] = null;
		return true;
	}
	
	/**
	 * Compute shortest paths for directed acyclic graphs.
	 * 
	 * <p><b>Wrapper method</b> - uses DataValue and ArrayMap.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param cost edge length data
	 * @param distMap receives the distances of the nodes
	 * @param predMap receives the incoming edges of the nodes
	 * @return false if the graph is not acyclic
	 */
	public static boolean dagPathsByCost(GraphBuilder graph, Node source, DataValue cost, ArrayMap distMap, ArrayMap predMap)
	{
		double[] weights = edgeWeights(graph, cost);
		double[] dist = newNodeDoubles(graph);
		Edge[] pred = newPredecessorArray(graph);
		boolean ret = dagPaths(graph, source, weights, dist, pred);
		storeNodeWeights(graph, dist, distMap);
		storePredecessors(graph, pred, predMap);
		return ret;
	}
	
	/**
	 * Compute breadth-first shortest distances and predecessors.  Nodes not
	 * reachable from the source get a distance of infinity.
	 * 
	 * <p>Time complexity: O(nodes + edges).
	 * 
	 * <p><b>Wrapper method</b> - uses ArrayMap for results.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param directed if only outgoing edges are followed
	 * @param distMap receives the distances of the nodes
	 * @param predMap receives the incoming edges of the nodes
	 */
	public static void bfsIntoMaps(GraphBuilder graph, Node source, boolean directed, ArrayMap distMap, ArrayMap predMap)
	{
		double[] dist = newNodeDoubles(graph);
		Edge[] pred = newPredecessorArray(graph);
		bfsTree(graph, source, directed, dist, pred);
		storeNodeWeights(graph, dist, distMap);
		storePredecessors(graph, pred, predMap);
	}
	
	/**
	 * Compute shortest distances in non-negative weighted graphs.  Nodes not
	 * reachable from the source get a distance of infinity.
	 * 
	 * <p><b>Core method</b> - caller owns output arrays.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param directed if only outgoing edges are followed
	 * @param weights edge length data
	 * @param dist allocated node array of distances
	 */
	public static void dijkstraDistances(GraphBuilder graph, Node source, boolean directed, double[] weights, double[] dist)
	{
		dijkstraTree(graph, source, directed, weights, dist, new Edge[graph.nodeCount()]);
	}
	
	/**
	 * Compute shortest distances and predecessors in non-negative weighted graphs.
	 * Nodes not reachable from the source get a distance of infinity and a null
	 * predecessor.
	 * 
	 * <p><b>Core method</b> - caller owns output arrays.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param directed if only outgoing edges are followed
	 * @param weights edge length data
	 * @param dist allocated node array of distances
	 * @param pred allocated array to hold the incoming edges
	 */
	public static void dijkstraTree(GraphBuilder graph, Node source, boolean directed, double[] weights, double[] dist, Edge[] pred)
	{
		DistanceQueue queue = new DistanceHeap(graph);
		
		int n = graph.nodeCount();

		for (int i = 0; i < n; i++)
		{
			pred[i] = null;
			dist[i] = Double.POSITIVE_INFINITY;
		}

		dist[source.index()] = 0;
		queue.insert(source, 0);
		while (!queue.isEmpty())
		{
			Node cur = queue.pop();
	
			double curDist = dist[cur.index()];

			for (Edge e = cur.firstOut(); e != null; e = e.nextOut())
			{
				Node next = e.target();
				int idx = next.index();
				double alt = curDist + weights[e.index()];
				// First discovery inserts into the heap. The source is excluded because its pred
				// stays null after it has been popped.
				if ((pred[idx] == null) && (next != source))
				{
					dist[idx] = alt;
					queue.insert(next, alt);
					pred[idx] = e;
				}
				else if (alt < dist[idx])
				{
					// A shorter route to a node already in the heap lowers its key.
					dist[idx] = alt;
					queue.decrease(next, alt);
					pred[idx] = e;
				}
			}
			
			if (!directed)
			{
				for (Edge e = cur.firstIn(); e != null; e = e.nextIn())
				{
					Node next = e.source();
					int idx = next.index();
					double alt = curDist + weights[e.index()];
					if ((pred[idx] == null) && (next != source))
					{
						dist[idx] = alt;
						queue.insert(next, alt);
						pred[idx] = e;
					}
					else if (alt < dist[idx])
					{
						dist[idx] = alt;
						queue.decrease(next, alt);
						pred[idx] = e;
					}
				}
			}
		}
	}
	
	/**
	 * Compute shortest distances and predecessors in non-negative weighted graphs.
	 * 
	 * <p><b>Wrapper method</b> - uses DataValue and ArrayMap.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param directed if only outgoing edges are followed
	 * @param cost edge length data
	 * @param distMap receives the distances of the nodes
	 * @param predMap receives the incoming edges of the nodes
	 */
	public static void dijkstraByCost(GraphBuilder graph, Node source, boolean directed, DataValue cost, ArrayMap distMap, ArrayMap predMap)
	{
		double[] weights = edgeWeights(graph, cost);
		double[] dist = newNodeDoubles(graph);
		Edge[] pred = newPredecessorArray(graph);
		dijkstraTree(graph, source, directed, weights, dist, pred);
		storeNodeWeights(graph, dist, distMap);
		storePredecessors(graph, pred, predMap);
	}

	/**
	 * Compute shortest distances with a queue-based Bellman-Ford search that
	 * allows negative weights.
	 * 
	 * <p><b>Core method</b> - caller owns output arrays.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param directed if only outgoing edges are followed
	 * @param weights edge length data
	 * @param dist allocated node array of distances
	 * @return false if a negative cycle is reachable from the source
	 */
	public static boolean spfaDistances(GraphBuilder graph, Node source, boolean directed, double[] weights, double[] dist)
	{
		return spfaTree(graph, source, directed, weights, dist, new Edge[graph.nodeCount()]);
	}
	
	/**
	 * Compute shortest distances and predecessors with a queue-based Bellman-Ford
	 * search that allows negative weights.
	 * 
	 * <p><b>Core method</b> - caller owns output arrays.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param directed if only outgoing edges are followed
	 * @param weights edge length data
	 * @param dist allocated node array of distances
	 * @param pred allocated array to hold the incoming edges
	 * @return false if a negative cycle is reachable from the source
	 */
	public static boolean spfaTree(GraphBuilder graph, Node source, boolean directed, double[] weights, double[] dist, Edge[] pred)
	{
		int n = graph.nodeCount();
		// pass counts the rounds delimited by the null separator. Without a reachable negative
		// cycle the queue drains within n rounds; leaving the loop because pass reached n means it
		// did not drain.
		int pass = 0;
		// Capacity n + 1, because queued keeps each node in the queue at most once, plus the
		// single null separator.
		WorkQueue queue = new WorkQueue(n + 1);
		boolean[] queued = new boolean[n];
		
		for (int i = 0; i < n; i++)
		{
			pred[i] = null;
			dist[i] = Double.POSITIVE_INFINITY;
		}
		
		dist[source.index()] = 0;
		queue.enqueue(source);
		queued[source.index()] = true;
		// null separates the passes
		queue.enqueue(null);
		while (pass < n)
		{
			Node cur = (Node)queue.poll();
			if (cur == null)
			{
				pass++;
				// An empty queue after a separator means no distance changed in the last round.
				if (queue.isEmpty())
					return true;
				queue.enqueue(null);
				continue;
			}
			int idx = cur.index();
			queued[idx] = false;
			double curDist = dist[idx];
			for (Edge e = cur.firstOut(); e != null; e = e.nextOut())
			{
				Node next = e.target();
				int nextIdx = next.index();
				double alt = curDist + weights[e.index()];
				// The first label of any node other than the source is always taken; later labels
				// only if shorter.
				if (((pred[nextIdx] == null) && (next != source)) || (alt < dist[nextIdx]))
				{
					dist[nextIdx] = alt;
					pred[nextIdx] = e;
					if (!queued[nextIdx])
					{
						queue.enqueue(next);
						queued[nextIdx] = true;
					}
				}
			}
			if (directed)
				continue;
			for (Edge e = cur.firstIn(); e != null; e = e.nextIn())
			{
				Node next = e.source();
				int nextIdx = next.index();
				double alt = curDist + weights[e.index()];
				if (((pred[nextIdx] == null) && (next != source)) || (alt < dist[nextIdx]))
				{
					dist[nextIdx] = alt;
					pred[nextIdx] = e;
					if (!queued[nextIdx])
					{
						queue.enqueue(next);
						queued[nextIdx] = true;
					}
				}
			}
		}
		
		// The source gets a predecessor only if a path back to it costs less than 0, which means a
		// negative cycle runs through the source.
		if (pred[source.index()] != null)
			return false;
		
		// reached receives the nodes reachable from the source over predecessor edges alone.
		boolean[] reached = new boolean[graph.nodeCount()];
		boolean[] hidden = new boolean[graph.edgeCount()];
		// flag the edges that are not predecessor edges
		EdgeCursor iter = graph.edges();
		while (iter.ok())
		{
			Edge e = iter.edge();
			if (e != pred[e.target().index()])
				hidden[e.index()] = true;
			iter.next();
		}
		if (!directed)
		{
			EdgeCursor iter2 = graph.edges();
			while (iter2.ok())
			{
				Edge e = iter2.edge();
				if (e == pred[e.source().index()])
					hidden[e.index()] = false;
				iter2.next();
			}
		}
		Reachability.compute(graph, source, directed, hidden, reached);
		// Nodes still flagged queued were being relaxed when the rounds ran out. A depth-first
		// walk from each one not yet visited sets the predecessor of every reached node it meets.
		boolean[] visited = new boolean[graph.nodeCount()];
		NodeCursor nodes = graph.nodes();
		while (nodes.ok())
		{
			Node node = nodes.node();
			int idx = node.index();
			if (queued[idx] && !visited[idx])
				attachReachable(graph, node, directed, reached, visited, pred);
			nodes.next();
		}
		return false;
	}
	
	/**
	 * Compute shortest distances and predecessors with a queue-based Bellman-Ford
	 * search that allows negative weights.
	 * 
	 * <p><b>Wrapper method</b> - uses DataValue and ArrayMap.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param directed if only outgoing edges are followed
	 * @param cost edge length data
	 * @param distMap receives the distances of the nodes
	 * @param predMap receives the incoming edges of the nodes
	 * @return false if a negative cycle is reachable from the source
	 */
	public static boolean spfaByCost(GraphBuilder graph, Node source, boolean directed, DataValue cost, ArrayMap distMap, ArrayMap predMap)
	{
		double[] weights = edgeWeights(graph, cost);
		double[] dist = newNodeDoubles(graph);
		Edge[] pred = newPredecessorArray(graph);
		boolean ret = spfaTree(graph, source, directed, weights, dist, pred);
		storeNodeWeights(graph, dist, distMap);
		storePredecessors(graph, pred, predMap);
		return ret;
	}
	
	/**
	 * Depth-first walk from a node that sets the predecessor of every flagged node
	 * reached for the first time.
	 */
	private static void attachReachable(GraphBuilder graph, Node node, boolean directed, boolean[] reached, boolean[] visited, Edge[] pred)
	{
		visited[node.index()] = true;
		for (Edge e = node.firstOut(); e != null; e = e.nextOut())
		{
			Node next = e.target();
			int idx = next.index();
			if (!visited[idx])
			{
				if (reached[idx])
					pred[idx] = e;
				attachReachable(graph, next, directed, reached, visited, pred);
			}
		}
		if (!directed)
		{
			for (Edge e = node.firstIn(); e != null; e = e.nextIn())
			{
				Node next = e.source();
				int idx = next.index();
				if (!visited[idx])
				{
					if (reached[idx])
						pred[idx] = e;
					attachReachable(graph, next, directed, reached, visited, pred);
				}
			}
		}
	}
	
	/**
	 * Compute shortest distances and tell if there is a negative cycle among the
	 * nodes that are reachable.
	 * 
	 * <h3>Selection</h3>
	 * 
	 * This method is intended to be a good default method for finding shortest paths
	 * for general weighted graphs.
	 * <ul>
	 * <li>If the graph is acyclic as set by the {@code directed} flag, then
	 *     {@link #dagDistances(GraphBuilder, Node, double[], double[])} is used. 
	 * <li>Otherwise if all the weights are non-negative, then
	 *     {@link #dijkstraDistances(GraphBuilder, Node, boolean, double[], double[])}
	 *     is used 
	 * <li>Otherwise (i.e. there are cycles and negative weights), {@link
	 *     #spfaDistances(GraphBuilder, Node, boolean, double[], double[])} is used.   
	 * </ul>
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param directed if only outgoing edges are followed
	 * @param weights edge length data
	 * @param dist allocated node array of distances
	 * @return false if a negative cycle is reachable from the source
	 */
	public static boolean shortestPaths(GraphBuilder graph, Node source, boolean directed, double[] weights, double[] dist)
	{
		return shortestPathsTree(graph, source, directed, weights, dist, new Edge[graph.nodeCount()]);
	}
	
	/**
	 * Compute shortest distances and store predecessors for best path, 
	 * and tell if there is a negative cycle among the nodes that are reachable.
	 * 
	 * <h3>Selection</h3>
	 * 
	 * This method is intended to be a good default method for finding shortest paths
	 * for general weighted graphs.
	 * <ul>
	 * <li>If the graph is acyclic as set by the {@code directed} flag, then
	 *     {@link #dagDistances(GraphBuilder, Node, double[], double[])} is used. 
	 * <li>Otherwise if all the weights are non-negative, then
	 *     {@link #dijkstraDistances(GraphBuilder, Node, boolean, double[], double[])}
	 *     is used 
	 * <li>Otherwise (i.e. there are cycles and negative weights), {@link
	 *     #spfaDistances(GraphBuilder, Node, boolean, double[], double[])} is used.   
	 * </ul>
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param directed if only outgoing edges are followed
	 * @param weights edge length data
	 * @param dist allocated node array of distances
	 * @param pred allocated array to hold the incoming edges
	 * @return false if a negative cycle is reachable from the source
	 */
	public static boolean shortestPathsTree(GraphBuilder graph, Node source, boolean directed, double[] weights, double[] dist, Edge[] pred)
	{
		// On a cyclic graph dagPaths returns before writing dist or pred, so the fallback below
		// starts from a clean state. Only directed graphs are tried as acyclic.
		if (directed && dagPaths(graph, source, weights, dist, pred))
			return true;
		
		boolean nonneg = true;
		EdgeCursor iter = graph.edges();
		
		while (iter.ok())
		{
			// A single negative weight is enough to require the Bellman-Ford search.
			if (weights[iter.edge().index()] < 0)
			{
				nonneg = false;
				break;
			}
			iter.next();
		}
		if (nonneg)
		{
			dijkstraTree(graph, source, directed, weights, dist, pred);
			return true;
		}
		else
		{
			return spfaTree(graph, source, directed, weights, dist, pred);
		}
	}
	
	/**
	 * Compute shortest distances and store predecessors for best path, 
	 * and tell if there is a negative cycle among the nodes that are reachable.
	 * See {@link #shortestPathsTree(GraphBuilder, Node, boolean, double[], double[], Edge[])}
	 * for the selection of the algorithm.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param directed if only outgoing edges are followed
	 * @param cost edge length data
	 * @param distMap receives the distances of the nodes
	 * @param predMap receives the incoming edges of the nodes
	 * @return false if a negative cycle is reachable from the source
	 */
	public static boolean shortestPathsByCost(
			GraphBuilder graph,
			Node source,
			boolean directed,
			DataValue cost,
			ArrayMap distMap,
			ArrayMap predMap)
	{
		double[] weights = edgeWeights(graph, cost);
		double[] dist = newNodeDoubles(graph);
		Edge[] pred = newPredecessorArray(graph);
		boolean ret = shortestPathsTree(graph, source, directed, weights, dist, pred);
		storeNodeWeights(graph, dist, distMap);
		storePredecessors(graph, pred, predMap);
		return ret;
	}
	
	/**
	 * Compute shortest distances between all pairs of nodes (Johnson's method).
	 * A temporary node connected to every node is used to reweight the edges
	 * so that Dijkstra can run from each node.
	 * 
	 * @param graph to search
	 * @param directed if only outgoing edges are followed
	 * @param weights edge length data
	 * @param dist node by node matrix that receives the distances
	 * @return false if the graph contains a negative cycle
	 */
	public static boolean allPairs(GraphBuilder graph, boolean directed, double[] weights, double[][] dist)
	{
		int edgeCount = graph.edgeCount();
		// The extra node gets an edge to every other node, so one search from it gives every node
		// a potential.
		Node extra = graph.createNode();
		EdgeList added = new EdgeList();
		NodeCursor iter = graph.nodes();
		while (iter.ok())
		{
			Node node = iter.node();
			if (node != extra)
				added.add(graph.createEdge(extra, node));
			iter.next();
		}
		// This array is sized after the edges are added. Copying only the first edgeCount weights
		// leaves the added edges at weight 0, which requires them to take the indices after the
		// original ones.
		double[] reweighted = new double[graph.edgeCount()];
		double[] potential = new double[graph.nodeCount()];
		Edge[] pred = new Edge[graph.nodeCount()];
		System.arraycopy(weights, 0, reweighted, 0, edgeCount);
		// potential[v] is the shortest distance from the extra node, never above 0 because of the
		// zero-weight edge into v.
		boolean negativeCycle = !spfaTree(graph, extra, directed, reweighted, potential, pred);
		// The temporary node and edges are removed before either return, so the caller's graph is
		// left as it was.
		while (!added.isEmpty())
			graph.removeEdge(added.pop());
		graph.removeNode(extra);
		if (negativeCycle)
			return false;
		
		EdgeCursor edges = graph.edges();
		while (edges.ok())
		{
			Edge e = edges.edge();
			int idx = e.index();
			// Reweighted costs are never negative when potentials are shortest distances. Example:
			// potential[u] = -3, w = 2, potential[v] = -1 gives -3 + 2 + 1 = 0.
			reweighted[idx] = potential[e.source().index()] + weights[idx] - potential[e.target().index()];
			edges.next();
		}
		NodeCursor nodes = graph.nodes();
		while (nodes.ok())
		{
			// pred is scratch shared by all runs; only the dist rows are kept.
			dijkstraTree(graph, nodes.node(), directed, reweighted, dist[nodes.node().index()], pred);
			nodes.next();
		}
		// undo the reweighting
		int rows = Math.min(graph.nodeCount(), dist.length);
		for (int i = 0; i < rows; i++)
		{
			double offset = potential[i];
			int cols = Math.min(graph.nodeCount(), potential.length);
			for (int j = 0; j < cols; j++)
			{
				dist[i][j] += potential[j] - offset;
			}
		}
		return true;
	}
	
	/**
	 * Compute breadth first search that stops searching at a specified depth.
	 * If {@code targets} is given, afterwards only the nodes and edges on
	 * shortest paths from the source to the accepted nodes are kept.
	 * 
	 * <p>Time complexity: O(nodes + edges).
	 * 
	 * <p><b>Core method</b> - caller owns output collections.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param targets accepts the nodes whose paths are kept, or null to keep all
	 * @param directed if only outgoing edges are followed
	 * @param maxDepth maximum depth of the search
	 * @param edges receives the edges found
	 * @param nodes receives the nodes found
	 */
	public static void exploreWithin(
			GraphBuilder graph,
			Node source,
			DataValue targets,
			boolean directed,
			int maxDepth,
			EdgeList edges,
			NodeList nodes)
	{
		// depth holds hop count plus one, so 0 means unvisited and the source is stored as 1.
		final ArrayMap depth = ArrayUtil.wrap(new int[graph.nodeCount()]);
		final WorkQueue queue = new WorkQueue(graph.nodeCount() + 1);
		// separates the layers in the queue
		final Object marker = new Object();
		queue.enqueue(source);
		queue.enqueue(marker);
		depth.set(source, 1);
		nodes.add(source);
		int layer = 2;
		// The marker always stays in the queue, so a size of 1 means only the marker is left.
		while (queue.size() > 1)
		{
			if (queue.peek() == marker)
			{
				// Rotating the marker to the back closes the layer. layer is the stored depth
				// given to nodes found next. With maxDepth = 2 the search stops once nodes two
				// hops out are labelled.
				queue.enqueue(queue.poll());
				if (layer > maxDepth)
					break;
				layer++;
			}
			Node cur = (Node)queue.poll();
			for (Edge e = cur.firstOut(); e != null; e = e.nextOut())
			{
				Node node = e.target();
				int d = depth.indexOf(node);
				if (d == 0)
				{
					queue.enqueue(node);
					depth.set(node, layer);
					if (edges != null)
						edges.add(e);
					if (nodes != null)
						nodes.add(node);
				}
				else if ((d == layer) && (edges != null))
				{
					edges.add(e);
				}
			}
			if (directed)
				continue;
			for (Edge e = cur.firstIn(); e != null; e = e.nextIn())
			{
				Node node = e.source();
				int d = depth.indexOf(node);
				if (d == 0)
				{
					queue.enqueue(node);
					depth.set(node, layer);
					if (edges != null)
						edges.add(e);
					if (nodes != null)
						nodes.add(node);
				}
				else if ((d == layer) && (edges != null))
				{
					edges.add(e);
				}
			}
		}
		if (targets == null)
			return;
		queue.clear();
		NodeCursor iter = nodes.cursor();
		while (iter.ok())
		{
			Node node = iter.node();
			if (targets.contains(node))
			{
				// Negating the depth marks the node as queued, and it stays so once scanned. The
				// test nodeDepth + 1 == d can then no longer match it, so it is queued only once; the
				// test 1 - nodeDepth == d still keeps the edges that reach it later.
				depth.set(node, -depth.indexOf(node));
				queue.enqueue(node);
			}
			iter.next();
		}
		nodes.clear();
		if (edges == null)
			edges = new EdgeList();
		edges.clear();
		while (!queue.isEmpty())
		{
			Node cur = (Node)queue.poll();
			int d = -depth.indexOf(cur);
			nodes.add(cur);
			for (Edge e = cur.firstIn(); e != null; e = e.nextIn())
			{
				Node node = e.source();
				int nodeDepth = depth.indexOf(node);
				// The neighbour was reached and lies one layer closer to the source, so the edge
				// lies on a shortest path to cur.
				if ((nodeDepth > 0) && (nodeDepth + 1 == d))
				{
					edges.add(e);
					queue.enqueue(node);
					depth.set(node, -nodeDepth);
				}
				else if ((nodeDepth < 0) && (1 - nodeDepth == d))
				{
					edges.add(e);
				}
			}
			if (directed)
				continue;
			for (Edge e = cur.firstOut(); e != null; e = e.nextOut())
			{
				Node node = e.target();
				int nodeDepth = depth.indexOf(node);
				if ((nodeDepth > 0) && (nodeDepth + 1 == d))
				{
					edges.add(e);
					queue.enqueue(node);
					depth.set(node, -nodeDepth);
				}
				else if ((nodeDepth < 0) && (1 - nodeDepth == d))
				{
					edges.add(e);
				}
			}
		}
	}

	/**
	 * Create edge weights of 1 for every edge.
	 * 
	 * @param graph to get size from
	 * @return new array
	 */
	public static double[] unitWeights(GraphBuilder graph)
	{
		double[] ret = new double[graph.edgeCount()];
		for (int i = 0; i < graph.edgeCount(); i++)
		{
			ret[i] = 1;
		}
		return ret;
	}
	
	/**
	 * Prepare array to hold node values.
	 * 
	 * @param graph to get size from
	 * @return new array
	 */
	private static double[] newNodeDoubles(GraphBuilder graph)
	{
		return new double[graph.nodeCount()];
	}

	/**
	 * Prepare array to hold predecessors for graph.
	 * @param graph to determine size
	 * @return empty array
	 */
	private static Edge[] newPredecessorArray(GraphBuilder graph)
	{
		return new Edge[graph.nodeCount()];
	}
	
	private static double[] edgeWeights(GraphBuilder graph, DataValue cost)
	{
		final double[] ret = new double[graph.edgeCount()];
		final EdgeCursor iter = graph.edges();
		while (iter.ok())
		{
			final Edge edge = iter.edge();
			ret[edge.index()] = cost.weightOf(edge);
			iter.next();
		}
		return ret;
	}
	
	private static double[] nodeWeights(GraphBuilder graph, DataValue cost)
	{
		final double[] ret = new double[graph.nodeCount()];
		final NodeCursor iter = graph.nodes();
		while (iter.ok())
		{
			final Node node = iter.node();
			ret[node.index()] = cost.weightOf(node);
			iter.next();
		}
		return ret;
	}
	
	private static void storeNodeWeights(GraphBuilder graph, double[] dist, ArrayMap map)
	{
		final NodeCursor iter = graph.nodes();
		while (iter.ok())
		{
			final Node node = iter.node();
			map.set(node, dist[node.index()]);
			iter.next();
		}
	}
	
	private static void storePredecessors(GraphBuilder graph, Edge[] pred, ArrayMap map)
	{
		final NodeCursor iter = graph.nodes();
		while (iter.ok())
		{
			final Node node = iter.node();
			map.set(node, pred[node.index()]);
			iter.next();
		}
	}

	/**
	 * Find edges for shortest path between two nodes for non-negative weights,
	 * or an empty list if the target is not reachable.  
	 * 
	 * <p><b>Core method</b> - uses raw double[] weights.
	 * 
	 * @param graph to search
	 * @param source initial node
	 * @param target ending node
	 * @param directed if only outgoing edges are followed
	 * @param weights edge length data
	 * @return edges of the path from target back to source, empty if unreachable
	 */
	public static EdgeList shortestPathEdges(GraphBuilder graph, Node source, Node target, boolean directed, double[] weights)
	{
		Edge[] pred = new Edge[graph.nodeCount()];
		double dist = shortestPathLength(graph, source, target, directed, weights, pred);
		if (dist != Double.POSITIVE_INFINITY)
		{
			return traceEdges(source, target, pred);
		}
		else
		{
			return new EdgeList();
		}
	}
	
	/**
	 * Find edges for shortest path between two nodes for non-negative weights,
	 * or an empty list if the target is not reachable.  
	 * 
	 * <p><b>Wrapper method</b> - uses DataValue for costs.
	 * 
	 * @param graph to search
	 * @param source initial node
	 * @param target ending node
	 * @param directed if only outgoing edges are followed
	 * @param cost edge length data
	 * @return edges of the path from target back to source, empty if unreachable
	 */
	public static EdgeList shortestPathEdgesByCost(GraphBuilder graph, Node source, Node target, boolean directed, DataValue cost)
	{
		double[] weights = edgeWeights(graph, cost);
		return shortestPathEdges(graph, source, target, directed, weights);
	}
	
	/**
	 * Find total weight for shortest path between two nodes for non-negative
	 * weights.  Returns infinity if the target is not reachable.  Wrapper method.
	 * 
	 * @param graph to search
	 * @param source initial node
	 * @param target ending node
	 * @param directed if only outgoing edges are followed
	 * @param cost edge length data
	 * @param predMap receives the predecessors of the nodes on the path
	 * @return total length of path
	 */
	public static double shortestPathCostInto(GraphBuilder graph, Node source, Node target, boolean directed, DataValue cost, ArrayMap predMap)
	{
		double[] weights = edgeWeights(graph, cost);
		Edge[] pred = newPredecessorArray(graph);
		double ret = bidirectionalDistance(graph, source, target, directed, weights, pred);
		storePredecessors(graph, pred, predMap);
		return ret;
	}
	
	/**
	 * Find total weight for shortest path between two nodes for non-negative
	 * weights with a bidirectional search.  Returns infinity if the target is
	 * not reachable.  Core.
	 * 
	 * @param graph to search
	 * @param source initial node
	 * @param target ending node
	 * @param directed if only outgoing edges are followed
	 * @param weights edge length data
	 * @param pred (after call) node predecessors
	 * @return total length of path (Infinity if not reachable)
	 */
	public static double shortestPathLength(GraphBuilder graph, Node source, Node target, boolean directed, double[] weights, Edge[] pred)
	{
		return bidirectionalDistance(graph, source, target, directed, weights, pred);
	}
	
	/**
	 * Two Dijkstra searches take turns popping one node each. One runs from the source over
	 * outgoing edges and one from the target over incoming edges; in undirected mode both use all
	 * incident edges. shortest holds the smallest dists[0] + dists[1] over nodes labelled by both
	 * searches, and unset means no such node has been seen yet.
	 */
	private static double bidirectionalDistance(GraphBuilder graph, Node source, Node target, boolean directed, double[] weights, Edge[] pred)
	{
		final Node[] terminals = new Node[] {source, target};
		final double[][] dists = new double[2][graph.nodeCount()];
		final Edge[][] preds = new Edge[2][graph.nodeCount()];
		final DistanceQueue[] queue = new DistanceQueue[] {new DistanceHeap(graph), new DistanceHeap(graph)};
		queue[0].insert(terminals[0], 0);
		queue[1].insert(terminals[1], 0);
		// When source and target are the same node the bound starts at 0, so the first pop seen by
		// both searches returns 0.
		boolean unset = source != target;
		double shortest = 0;
		Node node;
		while (!queue[0].isEmpty() || !queue[1].isEmpty())
		{
			for (int i = 0; i < terminals.length; i++)
			{
				if (queue[i].isEmpty())
					continue;
				node = queue[i].pop();

				final int nodeIndex = node.index();
				// The popped node is settled for search i. The search stops only if the other
				// search has settled it too and the meeting sum through it equals the best bound.
				if ((node == terminals[1 - i]) || (preds[1 - i][nodeIndex] != null))
				{
					if (!queue[1 - i].contains(node) && (dists[0][nodeIndex] + dists[1][nodeIndex] == shortest))
					{
						// both searches meet here on a shortest path: join the two trees
						Node cur = node;
						int n = cur.index();
						// Copy the forward tree from the meeting node back to the source
						// unchanged.
						while (cur != source)
						{
							pred[n] = preds[0][n];
							cur = pred[n].other(cur);
							n = cur.index();
						}
						cur = node;
						n = cur.index();
						Edge step;
						// The backward tree points toward the target, so each edge is stored as
						// the predecessor of the node beyond it. For meeting node m with
						// preds[1][m] = (m,x) and preds[1][x] = (x,t), this gives pred[x] = (m,x)
						// and pred[t] = (x,t).
						while ((step = preds[1][n]) != null)
						{
							cur = step.other(cur);
							n = cur.index();
							pred[n] = step;
						}
						return shortest;
					}
				}
				Edge e;
				boolean in = false;
				// Undirected searches scan out-edges and then in-edges of each node. Directed
				// searches go forward from the source and backward from the target.
				if (!directed)
				{
					e = node.firstOut();
					if (e == null)
					{
						e = node.firstIn();
						in = true;
					}
				}
				else if (i == 0)
				{
					e = node.firstOut();
				}
				else
				{
					e = node.firstIn();
					in = true;
				}
				while (e != null)
				{
					final Node next = e.other(node);
					final int nextIndex = next.index();
					final double alt = dists[i][nodeIndex] + weights[e.index()];
					// This is the first label of a node for this search. The search's own terminal
					// is excluded because its pred entry stays null.
					if ((preds[i][nextIndex] == null) && (next != terminals[i]))
					{
						dists[i][nextIndex] = alt;
						queue[i].insert(next, alt);
					}
					else if (alt < dists[i][nextIndex])
					{
						queue[i].decrease(next, alt);
						dists[i][nextIndex] = alt;
					}
					else
					{
						// No improvement, so advance without touching labels. In undirected mode
						// the out-edges are followed by the in-edges.
						if (in)
							e = e.nextIn();
						else
							e = e.nextOut();
						if ((e == null) && !directed && !in)
						{
							e = node.firstIn();
							in = true;
						}
						continue;
					}
					preds[i][nextIndex] = e;
					// A node labelled by both searches yields a candidate full path length.
					if ((next == terminals[1 - i]) || (preds[1 - i][nextIndex] != null))
					{
						if (unset || (dists[0][nextIndex] + dists[1][nextIndex] < shortest))
						{
							unset = false;
							shortest = dists[0][nextIndex] + dists[1][nextIndex];
						}
					}
					if (in)
						e = e.nextIn();
					else
						e = e.nextOut();
					if ((e == null) && !directed && !in)
					{
						e = node.firstIn();
						in = true;
					}
				}
			}
		}
		// Clearing the target's predecessor makes traceEdges return an empty list for an
		// unreachable target.
		pred[target.index()] = null;
		return Double.POSITIVE_INFINITY;
	}
	
	/**
	 * Mark as true any edges that are part of any shortest (fewest edges) path
	 * between two nodes.  Other edges will not be marked.
	 * 
	 * <p><b>Core method</b>.
	 * 
	 * @param graph to search
	 * @param source node where search starts
	 * @param target node where search ends
	 * @param directed if only outgoing edges are followed
	 * @param marker receives true for each edge on a shortest path
	 */
	public static void markTightEdges(GraphBuilder graph, Node source, Node target, boolean directed, CostModel marker)
	{
		ArrayMap layerOf = ArrayUtil.wrap(new int[graph.nodeCount()]);
		ArrayMap seen = ArrayUtil.wrap(new boolean[graph.nodeCount()]);
		NodeList[] layers = BfsLayers.layers(graph, new NodeList(source), directed, layerOf);
		// layerOf holds each node's BFS layer from the source. An edge counts when its tail's
		// layer is one less than its head's.
		int layer = layerOf.indexOf(target);

		for (Edge e = target.firstIn(); e != null; e = e.nextIn())
		{
			if (layerOf.indexOf(e.source()) + 1 == layerOf.indexOf(e.target()))
			{
				marker.set(e, true);
				seen.set(e.source(), true);
			}
		}
		
		if (!directed)
		{
			for (Edge e = target.firstOut(); e != null; e = e.nextOut())
			{
				if (layerOf.indexOf(e.target()) + 1 == layerOf.indexOf(e.source()))
				{
					marker.set(e, true);
					seen.set(e.target(), true);
				}
			}
		}
		
		// Walk the layers back from just before the target's layer toward the source, expanding
		// only nodes already found on a shortest path.
		for (int i = layer - 1; i > 0; i--)
		{
			NodeCursor iter = layers[i].cursor();

			while (iter.ok())
			{
				if (seen.contains(iter.node()))
				{
					for (Edge e = iter.node().firstIn(); e != null; e = e.nextIn())
					{
						if (layerOf.indexOf(e.source()) + 1 == layerOf.indexOf(e.target()))
						{
							marker.set(e, true);
							seen.set(e.source(), true);
						}
					}
				
					if (!directed)
					{
						for (Edge e = iter.node().firstOut(); e != null; e = e.nextOut())
						{
							if (layerOf.indexOf(e.target()) + 1 == layerOf.indexOf(e.source()))
							{
								marker.set(e, true);
								seen.set(e.target(), true);
							}
						}
					}
				}
				
				iter.next();
			}
		}
	}
	
	/**
	 * Determine the K shortest paths between two nodes.
	 * 
	 * @param graph to search
	 * @param cost weight of edge
	 * @param source node where search starts
	 * @param target node where search ends
	 * @param k number of shortest paths
	 * @return the paths found
	 */
	public static BendList kShortestPaths(GraphBuilder graph, DataValue cost, Node source, Node target, int k)
	{
		return new KShortestPaths().kShortestPaths(graph, cost, source, target, k);
	}
	
	/**
	 * Iterate over the K shortest paths between two nodes.
	 * 
	 * @param graph to search
	 * @param cost weight of edge
	 * @param source initial end of path
	 * @param target final end of path
	 * @param k number of lowest cost paths to find
	 * @return cursor over the paths
	 */
	public static ListCursor kShortestWalks(GraphBuilder graph, DataValue cost, Node source, Node target, int k)
	{
		return new KShortestPaths().pathIterator(graph, cost, source, target, k);
	}

	/**
	 * Determine the nodes of the path from the target back to the source,
	 * following a predecessor array from a single-source path algorithm.
	 * 
	 * @param source the base of the tree to trace from
	 * @param target one end of the path
	 * @param pred incoming edges of the nodes
	 * @return nodes of the path, empty if the target has no predecessor
	 */
	public static NodeList pathFromPredecessors(Node source, Node target, Edge[] pred)
	{
		return tracePath(source, target, ArrayUtil.wrap(pred));
	}
	
	/**
	 * Determine the nodes of the path from the target back to the source,
	 * following predecessors from a single-source path algorithm.
	 * 
	 * @param source the base of the tree to trace from
	 * @param target one end of the path
	 * @param pred gives the incoming edge of each node
	 * @return nodes of the path, empty if the target has no predecessor
	 */
	public static NodeList tracePath(Node source, Node target, DataValue pred)
	{
		NodeList ret = new NodeList();
		Edge e = (Edge)pred.slotFor(target);
		if (e != null)
		{
			ret.add(target);
			// The walk ends at the first node without a predecessor, which for the trees built
			// here is the source.
			while (e != null)
			{
				target = e.other(target);
				ret.add(target);
				e = (Edge)pred.slotFor(target);
			}
		}
		return ret;
	}

	/**
	 * Determine the edges of the path from the target back to the source,
	 * following a predecessor array from a single-source path algorithm.
	 * 
	 * @param source the base of the tree to trace from.
	 * @param target one end of the path.
	 * @param pred incoming edges of the nodes
	 * @return edges of the path
	 */
	public static EdgeList traceEdges(Node source, Node target, Edge[] pred)
	{
		return traceEdgesBy(source, target, ArrayUtil.wrap(pred));
	}
	
	/**
	 * Determine the edges of the path from the target back to the source,
	 * following predecessors from a single-source path algorithm.
	 * 
	 * @param source the base of the tree to trace from.
	 * @param target one end of the path.
	 * @param pred gives the incoming edge of each node
	 * @return edges of the path
	 */
	public static EdgeList traceEdgesBy(Node source, Node target, DataValue pred)
	{
		EdgeList ret = new EdgeList();
		Edge e = (Edge)pred.slotFor(target);
		// Edges are appended in target-to-source order.
		while (e != null)
		{
			ret.add(e);
			target = e.other(target);
			e = (Edge)pred.slotFor(target);
		}
		return ret;
	}
}
