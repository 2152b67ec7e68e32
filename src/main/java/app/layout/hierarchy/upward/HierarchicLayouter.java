/*
 * Lays out a GraphCopy hierarchically using UpwardLayerer, which it feeds a layer filter, edge
 * types read from the edge states, and crossing costs. layout runs fixed stages: layer assignment
 * and ordering, then, with feedback, resolving state 0 edges from their layers. With compact it
 * next inserts edges between consecutive nodes of the order. routeEdges then mirrors edge states,
 * picks first and second edges per node and sorts each node's out-edges. The getters for added
 * edges and for the first and last node need a finished layout.
 */
package app.layout.hierarchy.upward;

import app.graph.ArrayMap;
import app.graph.CostModel;
import app.graph.DataValue;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.layered.AbstractHierarchicLayouter;
import app.layout.layered.GraphCopy;
import app.layout.layered.LayerOrderer;
import app.util.ElementFilter;
import app.util.WeightAdapter;

public class HierarchicLayouter extends AbstractHierarchicLayouter implements UpwardLayering {
	private boolean computeIsolation = true;
	protected DataValue layerFilter;
	private EdgeList addedEdges = new EdgeList();
	private EdgeList reversedEdges;
	private boolean compact = false;
	private boolean feedback = false;
	private DataValue edgeTypes;
	private EdgeStateMap edgeStates = null;


	public HierarchicLayouter() {
		super();
		// The default filter rejects every edge, so every edge weighs 1 until setLayerFilter
		// installs a model.
		layerFilter = new ElementFilter() {
			public boolean contains(Object o) {
				return false;
			}
		};
		edgeWeights = new WeightAdapter() {
			// Reads the layerFilter field at call time, so a filter set later also changes the
			// weights: accepted edges weigh 1000, others 1.
			public int indexOf(Object edge) {
				return layerFilter.contains(edge) ? 1000 : 1;
			}
		};
		layerer = new UpwardLayerer();
		((UpwardLayerer) layerer).setLayerFilter( layerFilter);
		setCompact( true);
		setFeedback( true);
	}

	public void setCompact( boolean compact)
	{
		this.compact = compact;
	}

	public boolean isCompact()
	{
		return compact;
	}

	public void setFeedback( boolean feedback)
	{
		this.feedback = feedback;
	}

	public boolean isFeedback()
	{
		return feedback;
	}

	/**
	 * Return the edges that were added during the hierarchic layering
	 */
	public EdgeList getAddedEdges() {
		// These getters throw until layout has run; addedEdges is never cleared, so edges added by
		// repeated layouts accumulate.
		if (assigned) {
			return addedEdges;
		}
		throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
	}

	public Node getFirstNode() {
		if (assigned) {
			return this.firstNode;
		}
		throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
	}

	public Node getLastNode() {
		if (assigned) {
			return this.lastNode;
		}
		throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
	}


	public EdgeCursor getReversedEdges() {
		// Stays null until a layout with feedback on has run on a graph with edges.
		if (this.reversedEdges != null) {
			return this.reversedEdges.cursor();
		}
		return null;
	}

	/**
	 * Sets the edge states to be used by the layout algorithm.
	 */
	public void setEdgeStates(EdgeStateMap edgeStates) {
		this.edgeStates = edgeStates;
	}

	/*
	 * Sets the filter that marks the edges followed by the upward layering.
	 */
	public void setLayerFilter( CostModel model) {
		// The layerer only receives this filter when layout passes it on.
		this.layerFilter = model;
	}


	public void layout( GraphCopy layoutGraph) {

		// initilaize the resources
		this.graphCopy = layoutGraph;
		this.graph = this.graphCopy.graph();

		// take care of graphs of size 0
		if ((this.graph.nodeCount() == 0) || (this.graph.edgeCount() == 0)) {
			this.edgesToReverse = new EdgeList();
			assigned = true;
			return;
		}
		else {

			// edgeStates must have been set before layout, because this filter reads it on every
			// call.
			this.edgeTypes = new WeightAdapter() {
				@Override
				public int indexOf(Object o) {
					return edgeStates.getState((Edge) o);
				}
			};

			this.layerer.setInputGraph(this.graph);
			this.layerer.setEdgeTypes(this.edgeTypes);
			this.layerer.setCrossingCosts(this.crossingCosts());
			// pass the layer filter
			((UpwardLayerer) this.layerer).setLayerFilter(this.layerFilter);
			// Sized by nodeCount so any node index fits; assignLayers fills it and returns
			// the order that orderer.apply consumes.
			int[] layers = new int[this.graph.nodeCount()];
			LayerOrderer orderer = new LayerOrderer(this.graph, this.edgeWeights);
			NodeList layered = this.assignLayers(layers, orderer);
			orderer.apply(layered, layers);
			this.edgesToReverse = orderer.getReversed();

			ArrayMap edgeFromPrevious = this.graph.createNodeMap();
			ArrayMap edgeToNext = this.graph.createNodeMap();
			this.fillEdgeMaps(edgeFromPrevious, edgeToNext, layered);

			// collectReversed turns state 0 edges into state 1 or 2 before mirrorEdgeStates copies
			// states to the mirrors; without feedback those edges are mirrored as 0.
			if (feedback) {
				this.collectReversed( layers);
			}

			if (this.compact) {
				this.addOrderEdges(edgeFromPrevious, edgeToNext, layered, layers);
			}

			this.routeEdges(new EdgeList(orderer.getReversed().cursor()), new EdgeList(orderer.getOriginal().cursor()), edgeFromPrevious, edgeToNext, layers);

			// remove newly created resources
			this.graph.dispose(edgeFromPrevious);
			this.graph.dispose(edgeToNext);

			this.graphCopy.update();
			
			// startEdge is chosen inside routeEdges, so this call must follow it.
			this.graphCopy.setReferenceEdge(this.graphCopy.counterpart(this.startEdge));

			if (this.compact) {
				this.checkLayering(layers);
			}

			assigned = true;

			this.postLayout();

		}
	}

	protected void mirrorEdgeStates() {
		// mirror edge states
		EdgeCursor ec = new EdgeList(this.graph.edges()).cursor();
		while (ec.ok()) {
			Edge edge = ec.edge();
			Edge mirror = this.graphCopy.reversed(edge);

			// A mirror gets the opposite direction: 1 becomes 2, 2 becomes 1, and 0 stays 0; any
			// other state leaves the mirror untouched.
			switch (this.edgeStates.getState(edge)) {

			case 0: {
				this.edgeStates.setState(mirror, 0);
				break;
			}
			case 1: {
				this.edgeStates.setState(mirror, 2);
				break;
			}
			case 2: {
				this.edgeStates.setState(mirror, 1);
				break;
			}

			}
			ec.next();
		}
	}


	// assign routing edges and edge types
	protected void routeEdges(EdgeList reversed, EdgeList original, ArrayMap edgeFromPrevious, ArrayMap edgeToNext, int[] layers) {
		// maps for the routing edges 
		ArrayMap reversedBySource = this.graph.createNodeMap();
		ArrayMap originalBySource = this.graph.createNodeMap();

		// collect routing edges
		this.mapRoutingEdges(reversed, reversedBySource);
		this.mapRoutingEdges(original, originalBySource);

		mirrorEdgeStates();

		this.reversedOrder.setLayers(layers);
		this.originalOrder.setLayers(layers);

		// re-assign routing edges and edge types
		for (NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			EdgeList entering = new EdgeList();
			Edge firstEdge = null;
			Edge secondEdge = null;
			boolean firstEdgeFromOriginal = false;

			// sort the routing edges of this node
			EdgeList reversedAtNode = (EdgeList) reversedBySource.slotFor(node);
			if (reversedAtNode != null) {
				this.reversedOrder.setNode(node);
				reversedAtNode.sortCells(this.reversedOrder);
			}
			EdgeList originalAtNode = (EdgeList) originalBySource.slotFor(node);
			if (originalAtNode != null) {
				this.originalOrder.setNode(node);
				originalAtNode.sortCells(this.originalOrder);
			}

			Edge orderEdge = (Edge) edgeFromPrevious.slotFor(node);
			if (orderEdge != null) {
				if (orderEdge.target() == node) {
					entering.add(orderEdge);
				}
				else {
					entering.add(this.graphCopy.reversed(orderEdge));
				}
				if (this.edgeTypes.indexOf(orderEdge) == 1) {
					firstEdge = orderEdge;
				}
			}
			if (reversedAtNode != null) {
				EdgeCursor reversedIter = reversedAtNode.cursor();
				while (reversedIter.ok()) {
					Edge edge = reversedIter.edge();
					if (edge.target() == node) {
						entering.add(edge);
					}
					else {
						entering.add(this.graphCopy.reversed(edge));
					}
					// startEdge takes the first routing or edgeToNext edge appended at startNode
					// while it is still null; the edgeFromPrevious edge is never checked for it.
					if ((node == this.startNode) && (this.startEdge == null)) {
						this.startEdge = (Edge) entering.last();
					}
					if (this.edgeTypes.indexOf(edge) == 1) {
						if (node == edge.source() && firstEdge == null) {
							firstEdge = edge;
						}
						if (node == edge.target() && secondEdge == null) {
							secondEdge = edge;
						}
					}
					reversedIter.next();
				}
			}
			orderEdge = (Edge) edgeToNext.slotFor(node);
			if (orderEdge != null) {
				// A type 1 edge entering the node, or a type 2 edge leaving it, serves as
				// secondEdge; the latter is stored reversed.
				if (orderEdge.target() == node) {
					entering.add(orderEdge);
					if (this.edgeTypes.indexOf(orderEdge) == 1 && secondEdge == null) {
						secondEdge = orderEdge;
					}
				}
				else {
					entering.add(this.graphCopy.reversed(orderEdge));
					if (this.edgeTypes.indexOf(orderEdge) == 2 && secondEdge == null) {
						secondEdge = this.graphCopy.reversed(orderEdge);
					}
				}
				if ((node == this.startNode) && (this.startEdge == null)) {
					this.startEdge = (Edge) entering.last();
				}
			}

			if (originalAtNode != null) {
				EdgeCursor originalIter = originalAtNode.cursor();
				while (originalIter.ok()) {
					Edge edge = originalIter.edge();
					if (edge.target() == node) {
						entering.add(edge);
					}
					else {
						entering.add(this.graphCopy.reversed(edge));
					}
					if ((node == this.startNode) && (this.startEdge == null)) {
						this.startEdge = (Edge) entering.last();
					}
					if (this.edgeTypes.indexOf(edge) == 1) {
						if (secondEdge == null && node == edge.target()) {
							secondEdge = edge;
						}
						// The first type 1 edge leaving the node in this list replaces any earlier
						// firstEdge; firstEdgeFromOriginal stops later ones.
						if (node == edge.source() && (!firstEdgeFromOriginal)) {
							firstEdge = edge;
							firstEdgeFromOriginal = true;
						}
					}
					originalIter.next();
				}
			}
			// firstEdge is stored as its reversed copy, secondEdge as found.
			this.edgeStates.setFirstEdge(node, firstEdge == null ? null : this.graphCopy.reversed(firstEdge));
			this.edgeStates.setSecondEdge(node, secondEdge);
			this.edgeOrder.setOrder(entering);
			node.sortOutEdges(this.edgeOrder);
		}

		// remove the routing edge records
		this.graph.dispose(reversedBySource);
		this.graph.dispose(originalBySource);
	}

	private void addOrderEdges(ArrayMap edgeFromPrevious, ArrayMap edgeToNext, NodeList layered, int[] layers) {
		// compute isolation IN
		boolean[] isolationIn = new boolean[this.graph.nodeCount()];
		// compute isolation OUT
		boolean[] isolationOut = new boolean[this.graph.nodeCount()];

		for (int i = 0; i < this.graph.nodeCount(); ++i) {
			isolationIn[i] = true;
			isolationOut[i] = true;
		}
		// Each edge counts as running from its lower-layer end to its higher-layer end, with a tie
		// counted as source to target: the higher end loses isolationIn and the lower end loses
		// isolationOut.
		if (this.computeIsolation) {
			EdgeCursor iter = this.graph.edges();
			while (iter.ok()) {
				Edge edge = iter.edge();
				if (layers[edge.target().index()] < layers[edge.source().index()]) {
					isolationIn[edge.source().index()] = false;
					isolationOut[edge.target().index()] = false;
				}
				else {
					isolationIn[edge.target().index()] = false;
					isolationOut[edge.source().index()] = false;
				}
				iter.next();
			}
		}

		// Walks adjacent entries of layered, with node as the earlier and next as the later one;
		// for example, a, b, c yields the pairs (a, b) and (b, c).
		NodeCursor nodeIter = layered.cursor();
		Node next = nodeIter.node();
		nodeIter.next();
		while (nodeIter.ok()) {
			Node node = next;
			next = nodeIter.node();

			// now node and next are adjacent in the layered array !
			if ((edgeFromPrevious.slotFor(next) == null) && (isolationOut[node.index()] || isolationIn[next.index()])) {
				Edge newEdge = this.graph.createEdge(node, next);
				this.graphCopy.registerEdge(newEdge);
				edgeFromPrevious.set(next, newEdge);
				edgeToNext.set(node, newEdge);
				this.edgeStates.setState(newEdge, 1);
				this.addedEdges.add(newEdge);
			}
			nodeIter.next();
		}
	}

	public void checkLayering(int[] layers) {
		int lastLayer = this.graph.nodeCount();
		NodeCursor nc = this.graph.nodes();
		if (nc.size() == 1) {
			return;
		}
		// Only a node on layer 1 may lack in-edges and only one on layer nodeCount may lack
		// out-edges; for example, with 3 nodes a layer 2 node of in-degree 0 throws.
		while (nc.ok()) {
			Node node = nc.node();
			if (layers[node.index()] != 1) {
				if (node.inDegree() == 0) {
					throw new RuntimeException("Node " + node + " is an invalid source!");
				}
			}
			if (layers[node.index()] != lastLayer) {
				if (node.outDegree() == 0) {
					throw new RuntimeException("Node " + node + " is an invalid sink!");
				}
			}
			nc.next();
		}
	}

	private void collectReversed( int[] layers) {
		this.reversedEdges = new EdgeList();	
		EdgeCursor ec=this.graph.edges();
		while (ec.ok()) {
			Edge e=ec.edge();
			if(this.edgeStates.getState(e)==0)
			{
				this.reversedEdges.add(e);
				// For example, a source on layer 4 and a target on layer 2 give state 1; a target
				// on the same or a higher layer gives state 2.
				if (layers[e.target().index()] < layers[e.source().index()]) {
					this.edgeStates.setState(e,1);
				}
				else {
					this.edgeStates.setState(e,2);
				}				
			}
			ec.next();
		}
	}

	/**
	 * Empty hook that layout calls after assigned is set.
	 */
	public void postLayout() {
	}

}
