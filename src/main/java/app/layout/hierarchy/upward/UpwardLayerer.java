/*
 * Orders the input graph's nodes for layering by counting upward edges (edge type 1), split by
 * whether the layer filter accepts them. initCounts fills the per-node arrays. layerNodes then
 * drains a queue of marked nodes, meaning nodes that touch an accepted upward edge. Whenever the
 * queue runs dry, it places one unmarked node through selectSources and placeNode, which may
 * refill the queue. Both paths share placed, ready, downCounts and openDegree, and the finished
 * list is reversed.
 */
package app.layout.hierarchy.upward;

import app.graph.DataValue;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;

import java.util.ArrayList;

public class UpwardLayerer extends LayererBase {
	/**
	 * True for both endpoints of every upward edge the filter accepts; only marked nodes can be
	 * re-enqueued through isReady.
	 */
	boolean[] marked;
	int[] upCounts;
	/**
	 * Counts the rejected upward in-edges whose source is still unplaced; a node is listed only
	 * once this reaches zero.
	 */
	int[] downCounts;
	boolean[] placed;
	boolean[] ready;
	NodeList queue;
	ArrayList deferred;
	/**
	 * Set by placeNode when it enqueues a node, which ends the deferred loop so the queue is
	 * drained first.
	 */
	boolean changed;
	DataValue layerFilter;

	public UpwardLayerer() {
		super();
	}

	public void setLayerFilter(DataValue layerFilter) {
		this.layerFilter = layerFilter;
	}

	// Places the nodes reached through filtered edges first; the remaining
	// nodes are taken by the smallest number of open edges.
	private NodeList layerNodes(NodeList layered) {
		initCounts();
		queue = new NodeList();
		deferred = new ArrayList();

		NodeList waiting = new NodeList();
		for (NodeCursor nc = inputGraph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			// Marked nodes with no accepted upward in-edge seed the queue, while every unmarked
			// node waits in deferred.
			if (marked[v.index()] && (upCounts[v.index()] == 0)) {
				waiting.add(v);
			}
			if (!marked[v.index()]) {
				deferred.add(v);
			}
		}
		NodeCursor nc = randomize ? shuffleNodes(waiting.cursor()) : waiting.cursor();
		while (nc.ok()) {
			queue.add(nc.node());
			nc.next();
		}
		placed = new boolean[inputGraph.nodeCount()];
		ready = new boolean[inputGraph.nodeCount()];
		while (layered.size() < inputGraph.nodeCount()) {
			while (!queue.isEmpty()) {
				Node v = queue.pop();
				ready[v.index()] = true;
				// A node still waiting on rejected in-edges is skipped but keeps ready set, so the
				// decrement that brings its count to zero re-enqueues it through isReady.
				if (downCounts[v.index()] != 0) {
					continue;
				}
				layered.add(v);
				// A node that arrives here a second time with a zero count throws instead of being
				// listed twice.
				if (placed[v.index()]) {
					throw new RuntimeException("UpwardGT: already seen node " + v);
				}
				else {
					placed[v.index()] = true;
				}
				EdgeCursor ec = randomize ? shuffleEdges(v.outEdges()) : v.outEdges();
				while (ec.ok()) {
					Edge e = ec.edge();
					// The target of an accepted upward out-edge is enqueued once its last such
					// in-edge is counted off; popped with downCounts still nonzero, it is only
					// flagged ready.
					if (layerFilter.contains( e) && isUpwardEdge(e) && --upCounts[e.target().index()] == 0) {
						queue.add(e.target());
					}
					ec.next();
				}
				for (ec = v.edges(); ec.ok(); ec.next()) {
					Edge e = ec.edge();
					Node opposite = e.other(v);
					int oppositeIndex = opposite.index();
					// isPendingEdge matches exactly the edges initCounts put into downCounts, so
					// each is subtracted once; openDegree drops for every incident edge.
					if (!placed[oppositeIndex] && isPendingEdge(opposite, e)) {
						--downCounts[oppositeIndex];
						if (isReady(opposite)) {
							queue.add(opposite);
						}
					}
					--openDegree[oppositeIndex];
				}

			}
			changed = false;
			while (layered.size() < inputGraph.nodeCount() && !changed) {
				// Candidates come first from the unmarked neighbours of the last node placeNode
				// placed, then from all of deferred; no candidate with a zero count is reported as
				// a cycle.
				selectSources(unplacedNeighbors, sources);
				if (sources.isEmpty()) {
					selectSources(deferred, sources);
				}
				if (sources.isEmpty()) {
					throw new RuntimeException("UpwardGT: Graph contains a directed circle");
				}
				placeNode(deferred, sources, unplacedNeighbors, layered);
			}
		}
		layered.reverse();
		return layered;
	}

	protected void initCounts() {
		this.marked = new boolean[this.inputGraph.nodeCount()];
		this.openDegree = new int[this.inputGraph.nodeCount()];
		this.upCounts = new int[this.inputGraph.nodeCount()];
		this.downCounts = new int[this.inputGraph.nodeCount()];
		NodeCursor nc = this.inputGraph.nodes();
		while (nc.ok()) {
			Node node = nc.node();
			int ups = 0;
			int downs = 0;
			EdgeCursor ec = node.inEdges();
			while (ec.ok()) {
				Edge edge = ec.edge();
				if (this.isUpwardEdge(edge)) {
					if (layerFilter.contains( edge)) {
						++ups;
						this.marked[edge.target().index()] = true;
						this.marked[edge.source().index()] = true;
					}
					else {
						++downs;
					}
				}
				ec.next();
			}
			this.openDegree[node.index()] = node.degree();
			this.upCounts[node.index()] = ups;
			this.downCounts[node.index()] = downs;
			nc.next();
		}
	}

	protected void selectSources(ArrayList candidates, ArrayList result) {
		result.clear();
		int minOpenDegree = Integer.MAX_VALUE;
		for (int i = 0; i < candidates.size(); ++i) {
			Node candidate = (Node) candidates.get(i);
			int candidateDegree = this.openDegree[candidate.index()];
			// Only nodes with no pending rejected in-edges qualify, and all of those sharing the
			// smallest openDegree are kept; for example, open degrees 3, 1 and 1 keep the two
			// nodes with 1.
			if (this.downCounts[candidate.index()] > 0) continue;
			if (candidateDegree < minOpenDegree) {
				minOpenDegree = candidateDegree;
				result.clear();
			}
			if (candidateDegree != minOpenDegree) continue;
			result.add(candidate);
		}
	}

	public void placeNode(ArrayList deferred, ArrayList sources, ArrayList neighbors, NodeList layered) {
		Node node = randomize ? this.pickRandom(sources) : (Node)sources.get(0);
		int index = deferred.indexOf(node);
		if (index >= 0) {
			deferred.remove(index);
		}
		layered.add(node);
		this.placed[node.index()] = true;
		neighbors.clear();
		EdgeCursor ec = node.edges();
		while (ec.ok()) {
			Edge e = ec.edge();
			Node opposite = e.other(node);
			int oppositeIndex = opposite.index();
			if (!this.placed[oppositeIndex]) {
				if (isPendingEdge(opposite, e)) {
					--downCounts[oppositeIndex];
					if (isReady(opposite)) {
						this.queue.add(opposite);
						this.changed = true;
					}
				}
				if (!this.marked[oppositeIndex]) {
					neighbors.add(opposite);
				}
			}
			--openDegree[oppositeIndex];
			ec.next();
		}
	}

	private EdgeCursor shuffleEdges(EdgeCursor ec) {
		EdgeList temp = new EdgeList(ec);
		shuffler.shuffle(temp);
		return temp.cursor();
	}

	private NodeCursor shuffleNodes(NodeCursor nc) {
		NodeList temp = new NodeList(nc);
		shuffler.shuffle(temp);
		return temp.cursor();
	}

	private boolean isReady(Node node) {
		return this.marked[node.index()] && this.ready[node.index()] && this.downCounts[node.index()] == 0;
	}

	private boolean isPendingEdge(Node opposite, Edge e) {
		return !layerFilter.contains(e) && this.isUpwardEdge(e) && e.target() == opposite;
	}

	private boolean isUpwardEdge(Edge e) {
		return edgeTypes.indexOf(e) == 1;
	}

	public void assignUpward(NodeList layered) {
		// The result is written into the caller's list, which is cleared first.
		layered.clear();
		layerNodes(layered);
	}
}
