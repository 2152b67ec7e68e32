/*
 * Declares the operations a layout phase uses to create, remove, split, move, reverse and
 * reconnect the nodes and edges of a layered graph, and to read their layout data as EdgeLists and
 * NodeInfo. Implementations hold the graph state that these calls change. In the port placement
 * code, createEdge and createEdgeFlipped link a dummy node to both ends of a removed same-layer
 * edge, and setEdgePort changes the port at one end of that edge.
 */
package app.render.pipeline;

import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.Node;
import app.layout.Placement;

import java.awt.geom.Rectangle2D;

/**
 * Creates and changes the nodes, edges and layers of a layered graph
 * during layout.
 */
public interface GraphItemFactory
{
	public Region getRankSlot(boolean live, int idx);

	public Region getLane(boolean before, int idx);
	
	public void setLane(Region parent, boolean bodies);

	public EdgeList getEdgeBend(Edge edge);

	public abstract void resetEdge(Edge edge);
	
	public void addNode(Node node);
	
	public void removeNode(Node node);

	public Node splitEdge(Edge edge, boolean top);

	public Edge getFirstEdge(Node node);

	public Node insertNode(Region lane, Node node, Edge next);
	
	public void pinNode(Node node);

	public Node createNode(Region lane, Object data);
	
	public Node createDummy(Region lane, Edge edge);
	
	public Node createNodeBox(Region view, Rectangle2D.Double rect, Edge[] edges);
	
	public void reverseNode(Node node);
	
	/**
	 * In the port placement code, each dummy node that replaces a same-layer edge gets its two
	 * edges from this method and createEdgeFlipped, and both calls receive the replaced edge as
	 * edge.
	 */
	public Edge createEdge(Node src, Node trg, Edge edge, boolean source, boolean mode);
	
	public Edge createEdgeFlipped(Node src, Node trg, Edge edge, boolean source, boolean mode);
	
	public Edge copyEdge(Node src, Node trg, Edge edge);
	
	public Edge replaceEdge(Region region, Edge oldEdge, Node newNode);
	
	public Edge reverseEdge(Edge edge);

	public Node getAnchor(Region region, Edge edge);
	
	public Edge firstEdgeOf(Node node);
	
	public EdgeLists getNodeData(Node node);
	
	public EdgeLists getEdgeData(Node src, Node trg, Edge edge);
	
	public EdgeLists getPortData(Node node, Edge edge);
	
	public EdgeLists getSlotData(Node node, Object object, boolean b);
	
	public EdgeLists getNodeLayout(Node node);
	
	public Node moveNode(Node node, Region rank, byte value);
	
	public Node newNode();
	
	public NodeInfo getTargetInfo(Edge edge);
	
	public NodeInfo getSourceInfo(Edge edge);
	
	public NodeInfo getEdgeInfo(Edge edge);
	
	public void removeEdge(Edge edge);
	
	/**
	 * Sets the port at the source or target end of the given edge.
	 */
	public NodeInfo setEdgePort(Edge edge, boolean source, Placement placement);
	
	public Edge connect(Node src, Node trg);
	
	public Node attachNode(Node node, Object lists, Region region);
}
