package com.valviza.flowsheet.layout.yfiles;

import app.graph.Edge;
import app.graph.CostModel;
import app.graph.Node;
import app.graph.ArrayMap;
import app.geom.Point;
import app.graph.BendList;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.Placement;
import app.layout.channel.OrthogonalEdgeRouter;
import app.util.ElementFilter;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.VertexView;

/**
 * Helper class for performing edge routes on a GraphLayoutCache
 * 
 */
@SuppressWarnings("all")
public class GraphLayoutManager {
	
	/**
	 * These names register the node and edge providers on the layout graph in the constructor; the
	 * edge provider is also how routing results are mapped back to their EdgeView.
	 */
	private static final String NODE_PROVIDER_KEY = "FsNode_Data_Provider";
	private static final String EDGE_PROVIDER_KEY = "FsConne_Data_Provider";

	private CostModel edgeProvider;
	private ArrayMap nodeProvider;
	private CostModel sourcePortProvider;
	private CostModel targetPortProvider;
	
	private LayoutGraph layoutGraph = null;
	private GraphLayoutCache graphCache = null;
	/**
	 * Both maps are filled only in the constructor, so cells added to the cache afterwards have no
	 * layout counterpart.
	 */
	private HashMap<Object, Node> nodeByCell = null;
	private HashMap<Object, Edge> edgeByCell = null;
	
	/** Construct a GraphLayoutManager for the given GraphLayoutCache
	 * 
	 * @param graph	GraphLayoutCache to manage layout
	 */
	public GraphLayoutManager(GraphLayoutCache graph){
		graphCache = graph;
		
		layoutGraph = new LayoutGraph();
		nodeProvider = layoutGraph.createNodeMap();
		edgeProvider = layoutGraph.createEdgeMap();
		sourcePortProvider = layoutGraph.createEdgeMap();
		targetPortProvider = layoutGraph.createEdgeMap();
		
		layoutGraph.setData(NODE_PROVIDER_KEY, nodeProvider);
		layoutGraph.setData(EDGE_PROVIDER_KEY, edgeProvider);
		layoutGraph.setData(LayoutKeys.SOURCE_PLACEMENT_KEY, sourcePortProvider);
		layoutGraph.setData(LayoutKeys.TARGET_PLACEMENT_KEY, targetPortProvider);

		// Add nodes
		nodeByCell = new HashMap<Object, Node>();
		
		// Get all cell views from the graph (both visible and hidden)
		ArrayList<CellView> views = new ArrayList<CellView>();
		// Hidden views are mirrored too, so hidden vertices and edges take part in routing.
		views.addAll(Arrays.asList(graphCache.getAllViews()));
		views.addAll(Arrays.asList(graphCache.getHiddenCellViews()));

		// First add all of the nodes
		for(CellView cellView : views){
			// Nodes must exist before any edge is added, since addEdge looks its end nodes up in
			// nodeByCell; only vertices whose view reports isToBeAvoidedInLayout become nodes.
			if(cellView instanceof VertexViewWithLayoutConstraints &&
					((VertexViewWithLayoutConstraints)cellView).isToBeAvoidedInLayout()){
				addNode(cellView);
			}
		}
		
		// Add edges
		edgeByCell = new HashMap<Object, Edge>();
		for(CellView cellView : views){
			if(cellView instanceof EdgeView){
				addEdge(cellView);
			}
		}
	}
	
	//---------------------------------------------------------------------------------
	private void addEdge(CellView cellView) {
		// A cast passes null through, so a missing end reaches the check below; an end of
		// another PortView type throws ClassCastException.
		PortViewWithLayoutConstraints sourceViewWithConstraints = 
			(PortViewWithLayoutConstraints)((EdgeView)cellView).getSource();
		PortViewWithLayoutConstraints targetViewWithConstraints = 
			(PortViewWithLayoutConstraints)((EdgeView)cellView).getTarget();
		// An edge with a missing end gets no layout edge and no entry in edgeByCell.
		if (sourceViewWithConstraints == null || targetViewWithConstraints == null) return;
		
		// Create an edge
		Node sourceNode = nodeByCell.get(sourceViewWithConstraints.getParentView().getCell());
		Node targetNode = nodeByCell.get(targetViewWithConstraints.getParentView().getCell());
		// An end at a vertex that is not to be avoided has no node, and its edge is left out alike.
		if (sourceNode == null || targetNode == null) return;
		Edge newEdge = layoutGraph.createEdge(sourceNode, targetNode);
		
		// Associate the the Graph EdgeView with the new layout Edge
		edgeProvider.set(newEdge, cellView);
		edgeByCell.put(cellView.getCell(), newEdge);
		
		// Set port constraints
		sourcePortProvider.set(newEdge, 
				Placement.create(GraphLayoutUtilities.getPortConstraint(sourceViewWithConstraints.getSide()),
						true));
		targetPortProvider.set(newEdge, 
				Placement.create(GraphLayoutUtilities.getPortConstraint(targetViewWithConstraints.getSide()),
						true));
		
		// Set edge bend points
		// The first and last entries may be ports or points; the inner entries must be Point2D. An
		// empty list throws IndexOutOfBoundsException.
		List<Object> points = GraphConstants.getPoints(cellView.getAllAttributes());
		
		// Set initial point as source exit point.
		Point2D start = GraphLayoutUtilities.getPointLocation(points.get(0));
		Point2D end = GraphLayoutUtilities.getPointLocation(points.get(points.size() - 1));
		// The end point is passed minus the node's center, e.g. start (120, 40) with
		// center (100, 30) gives (20, 10).
		layoutGraph.setSourcePoint(newEdge, new Point(
				start.getX() - layoutGraph.getCenterX(sourceNode),  
				start.getY() - layoutGraph.getCenterY(sourceNode)));
		
		// Set final point as target entry point.
		layoutGraph.setTargetPoint(newEdge, new Point(
				end.getX() - layoutGraph.getCenterX(targetNode), 
				end.getY() - layoutGraph.getCenterY(targetNode)));
		
		// Add bend points between these
		for(int index = 1; index < points.size() - 1; ++index){
			
			Point2D position = (Point2D)points.get(index);
			
			// Create bends at bend points
			BendList bends = layoutGraph.getBends(newEdge);
			bends.add(new Point(position.getX(), position.getY()));
			layoutGraph.setBends(newEdge, bends);
		}
	}

	//---------------------------------------------------------------------------------
	private void addNode(CellView cellView) {
		Node newNode = layoutGraph.createNode();
		nodeProvider.set(newNode, cellView.getCell());
		nodeByCell.put(cellView.getCell(), newNode);
		updateNodeBounds(cellView.getCell());
	}
	
	//---------------------------------------------------------------------------------
	private void updateNodeBounds(Object theCell){
		CellView theView = 
			graphCache.getMapping(theCell, false);
		
		// Hidden vertices have no regular mapping, so the hidden map is tried next.
		if(theView == null) theView = (CellView)graphCache.getHiddenMapping().get(theCell);
		if(!(theView instanceof VertexView)) return;

		Rectangle2D bounds = GraphConstants.getBounds(theView.getAllAttributes());
		
		// Ensure bounds include union with port bounds.
		Rectangle2D portBounds = ((VertexViewWithLayoutConstraints)theView).getPortBounds();
		portBounds = new Rectangle2D.Double(
				bounds.getMinX() + portBounds.getMinX(),
				bounds.getMinY() + portBounds.getMinY(),
				portBounds.getWidth(), portBounds.getHeight());
		bounds = bounds.createUnion(portBounds);

		// Size and position come from the union, so the node also covers ports that stick out.
		layoutGraph.setSize(nodeByCell.get(theView.getCell()), bounds.getWidth(), bounds.getHeight());
		layoutGraph.setLocation(nodeByCell.get(theView.getCell()), bounds.getX(), bounds.getY());
	}
		
	//---------------------------------------------------------------------------------
	public void routeEdgeCells(Collection<DefaultGraphCell> edges){
		
		// A fresh provider is used on each call, so only edges in this collection are tagged.
		CostModel selectedEdges = layoutGraph.createEdgeMap();
		
		for(DefaultGraphCell cell : edges){
			Edge theEdge = edgeByCell.get(cell);
			// A cell that got no layout edge in the constructor is left as it is.
			if (theEdge == null) continue;
			selectedEdges.set(theEdge, true); // Tag for reroute

			BendList bends = layoutGraph.getBends(theEdge);
			bends.clear();
			layoutGraph.setBends(theEdge, bends);
		}
		
		// Restrict routing to the tagged edges
		layoutGraph.setData(LayoutKeys.SELECTED_EDGES, new ElementFilter() {
			@Override
			public boolean contains(Object edge) {
				return selectedEdges.contains(edge);
			}
		});
		
		// These settings match routeAllEdges except for the extra setStage((byte) 2) call.
		OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
		router.setSpacing(1.0);
		router.setMinimumDistance(5);
		router.setMinimizeCrossings(true);
		router.setAvoidOverlaps(true);
		router.setStage((byte) 2);
		router.route(layoutGraph);
		
		layoutGraph.removeData(LayoutKeys.SELECTED_EDGES);
		
		// Finish and set changes on the cached layout
		Map attrChanges = new HashMap();
		for(DefaultGraphCell cell : edges){
			
			Edge theEdge = edgeByCell.get(cell);
			if (theEdge == null) continue;
			Point[] path = layoutGraph.getPath(theEdge);
			EdgeView view = (EdgeView)edgeProvider.slotFor(theEdge);
			
			ArrayList<Point2D> points = new ArrayList<Point2D>();
			// The routed path replaces the whole points list, including both end points.
			for(Point point : path){
				points.add(new Point2D.Double(point.getX(), point.getY()));
			}
			
			Map attrs = new HashMap();
			GraphConstants.setPoints(attrs, points);
			attrChanges.put(view.getCell(), attrs);
		}
		
		graphCache.edit(attrChanges);
	}

	//---------------------------------------------------------------------------------
	/**
	 * Perform a global edge routing algorithm for the entire graph.  
	 */
	public void performOrthogonalRoute(){
		routeAllEdges();
	}
	
	//---------------------------------------------------------------------------------
	/**
	 * Performs an orthogonal layout for only the given edge cells:
	 * 
	 * @param edges the set of edges to be re-routed.
	 */
	public void performOrthogonalRoute(Collection<DefaultGraphCell> edges){
		routeEdgeCells(edges);
	}
	
	//---------------------------------------------------------------------------------
	private void routeAllEdges() {
		
		OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
		router.setSpacing(1.0);
		router.setMinimumDistance(5);
		router.setMinimizeCrossings(true);
		router.setAvoidOverlaps(true);
		// Only edges whose ends resolved in the constructor are in the layout graph, so only those
		// are routed.
		for(Edge edge : layoutGraph.edgeArray()){

			BendList bends = layoutGraph.getBends(edge);
			bends.clear();
			layoutGraph.setBends(edge, bends);
		}
		
		router.route(layoutGraph);
		
		Map attrChanges = new HashMap();
		for(Edge edge : layoutGraph.edgeArray()){
			
			Point[] path = layoutGraph.getPath(edge);
			ArrayList<Point2D> points = new ArrayList<Point2D>();
			for(Point point : path){
				points.add(new Point2D.Double(point.getX(), point.getY()));
			}
			
			EdgeView view = (EdgeView)edgeProvider.slotFor(edge);
			Map attrs = new HashMap();
			GraphConstants.setPoints(attrs, points);
			attrChanges.put(view.getCell(), attrs);
		}
		
		graphCache.edit(attrChanges);
	}
}
