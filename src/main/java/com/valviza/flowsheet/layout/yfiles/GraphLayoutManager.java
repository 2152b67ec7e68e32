package com.valviza.flowsheet.layout.yfiles;

import a.b.f;
import a.b.i;
import a.b.r;
import a.b.u;
import a.c.m;
import a.c.o;
import a.d.D;
import a.d.ac;
import a.d.ao;
import a.d.ar;
import app.layout.channel.j;
import a.e.k;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgraph.graph.AttributeMap;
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

	private i edgeProvider;
	private u nodeProvider;
	private i sourcePortProvider;
	private i targetPortProvider;
	
	private a.d.u layoutGraph = null;
	private GraphLayoutCache graphCache = null;
	/**
	 * Both maps are filled only in the constructor, so cells added to the cache afterwards have no
	 * layout counterpart.
	 */
	private HashMap<Object, r> nodeByCell = null;
	private HashMap<Object, f> edgeByCell = null;
	
	/** Construct a GraphLayoutManager for the given GraphLayoutCache
	 * 
	 * @param graph	GraphLayoutCache to manage layout
	 */
	public GraphLayoutManager(GraphLayoutCache graph){
		graphCache = graph;
		
		layoutGraph = new a.d.u();
		nodeProvider = layoutGraph.x();
		edgeProvider = layoutGraph.y();
		sourcePortProvider = layoutGraph.y();
		targetPortProvider = layoutGraph.y();
		
		layoutGraph.a(NODE_PROVIDER_KEY, nodeProvider);
		layoutGraph.a(EDGE_PROVIDER_KEY, edgeProvider);
		layoutGraph.a(ar.f, sourcePortProvider);
		layoutGraph.a(ar.g, targetPortProvider);

		// Add nodes
		nodeByCell = new HashMap<Object, r>();
		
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
					((VertexViewWithLayoutConstraints)VertexViewWithLayoutConstraints.class.cast(cellView)).isToBeAvoidedInLayout()){
				addNode(cellView);
			}
		}
		
		// Add edges
		edgeByCell = new HashMap<Object, f>();
		for(CellView cellView : views){
			if(cellView instanceof EdgeView){
				addEdge(cellView);
			}
		}
	}
	
	//---------------------------------------------------------------------------------
	private void addEdge(CellView cellView) {
		// Class.cast passes null through, so a missing end reaches the check below; an end of
		// another PortView type throws ClassCastException.
		PortViewWithLayoutConstraints sourceViewWithConstraints = 
			(PortViewWithLayoutConstraints)PortViewWithLayoutConstraints.class.cast(((EdgeView)EdgeView.class.cast(cellView)).getSource());
		PortViewWithLayoutConstraints targetViewWithConstraints = 
			(PortViewWithLayoutConstraints)PortViewWithLayoutConstraints.class.cast(((EdgeView)EdgeView.class.cast(cellView)).getTarget());
		// An edge with a missing end gets no layout edge and no entry in edgeByCell.
		if (sourceViewWithConstraints == null || targetViewWithConstraints == null) return;
		
		// Create an edge
		r sourceNode = nodeByCell.get(sourceViewWithConstraints.getParentView().getCell());
		r targetNode = nodeByCell.get(targetViewWithConstraints.getParentView().getCell());
		f newEdge = layoutGraph.a(sourceNode, targetNode);
		
		// Associate the the Graph EdgeView with the new layout Edge
		edgeProvider.a(newEdge, cellView);
		edgeByCell.put(cellView.getCell(), newEdge);
		
		// Set port constraints
		sourcePortProvider.a(newEdge, 
				ao.a(GraphLayoutUtilities.getPortConstraint(sourceViewWithConstraints.getSide()),
						true));
		targetPortProvider.a(newEdge, 
				ao.a(GraphLayoutUtilities.getPortConstraint(targetViewWithConstraints.getSide()),
						true));
		
		// Set edge bend points
		AttributeMap cAttrs = ((EdgeView)EdgeView.class.cast(cellView)).getAllAttributes();
		// The first and last entries may be ports or points; the inner entries must be Point2D. An
		// empty list throws IndexOutOfBoundsException.
		List<Object> lineSegment = GraphConstants.getPoints(cAttrs);
		
		// Set initial point as source exit point.
		Point2D start = GraphLayoutUtilities.getPointLocation(lineSegment.get(0));
		Point2D end = GraphLayoutUtilities.getPointLocation(lineSegment.get(lineSegment.size() - 1));
		// The end point is passed minus the node's m and n values, e.g. start (120, 40) with
		// values (100, 30) gives (20, 10).
		layoutGraph.a(newEdge, new m(
				start.getX() - layoutGraph.m(sourceNode),  
				start.getY() - layoutGraph.n(sourceNode)));
		
		// Set final point as target entry point.
		layoutGraph.b(newEdge, new m(
				end.getX() - layoutGraph.m(targetNode), 
				end.getY() - layoutGraph.n(targetNode)));
		
		// Add bend points between these
		for(int index = 1; index < lineSegment.size() - 1; ++index){
			
			Point2D position = (Point2D)Point2D.class.cast(lineSegment.get(index));
			
			// Create bends at bend points
			D eLayout = layoutGraph.a(newEdge);
			eLayout.a(position.getX(), position.getY());
			layoutGraph.a(newEdge, eLayout);
		}
	}

	//---------------------------------------------------------------------------------
	private void addNode(CellView cellView) {
		r newNode = layoutGraph.e();
		nodeProvider.a(newNode, cellView.getCell());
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

		AttributeMap cAttrs = theView.getAllAttributes();
		Rectangle2D bounds = GraphConstants.getBounds(cAttrs);
		
		// Ensure bounds include union with port bounds.
		Rectangle2D portBounds = ((VertexViewWithLayoutConstraints)VertexViewWithLayoutConstraints.class.cast(theView)).getPortBounds();
		portBounds = new Rectangle2D.Double(
				bounds.getMinX() + portBounds.getMinX(),
				bounds.getMinY() + portBounds.getMinY(),
				portBounds.getWidth(), portBounds.getHeight());
		bounds = bounds.createUnion(portBounds);

		// Size and position come from the union, so the node also covers ports that stick out.
		layoutGraph.b(nodeByCell.get(theView.getCell()), bounds.getWidth(), bounds.getHeight());
		layoutGraph.c(nodeByCell.get(theView.getCell()), bounds.getX(), bounds.getY());
	}
		
	//---------------------------------------------------------------------------------
	public void routeEdgeCells(Collection<DefaultGraphCell> edges){
		
		// A fresh provider is used on each call, so only edges in this collection are tagged.
		i contextDataProvider = layoutGraph.y();
		
		for(DefaultGraphCell cell : edges){
			f theEdge = edgeByCell.get(cell);
			contextDataProvider.a(theEdge, true); // Tag for reroute

			D eLayout = layoutGraph.a(theEdge);
			eLayout.b();
			layoutGraph.a(theEdge, eLayout);
		}
		
		// Restrict routing to the tagged edges
		layoutGraph.a(ac.q_2, new k() {
			@Override
			public boolean a(Object dataHolder) {
				return contextDataProvider.a(dataHolder);
			}
		});
		
		// These settings match routeAllEdges except for the extra a((byte) 2) call.
		j router = new j();
		router.a(1.0);
		router.c(5);
		router.d(true);
		router.c(true);
		router.a((byte) 2);
		router.b_(layoutGraph);
		
		layoutGraph.f(ac.q_2);
		
		// Finish and set changes on the cached layout
		Map attrChanges = new HashMap();
		for(DefaultGraphCell cell : edges){
			
			f theEdge = edgeByCell.get(cell);
			o path = layoutGraph.n(theEdge);
			EdgeView view = (EdgeView)EdgeView.class.cast(edgeProvider.c(theEdge));
			
			ArrayList<Point2D> points = new ArrayList<Point2D>();
			// The routed path replaces the whole points list, including both end points.
			for(m point : path.g()){
				points.add(new Point2D.Double(point.a(), point.b()));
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
		
		j router = new j();
		router.a(1.0);
		router.c(5);
		router.d(true);
		router.c(true);
		// Only edges whose ends resolved in the constructor are in the layout graph, so only those
		// are routed.
		for(f edge : layoutGraph.q()){

			D eLayout = layoutGraph.a(edge);
			eLayout.b();
			layoutGraph.a(edge, eLayout);
		}
		
		router.b_(layoutGraph);
		
		f[] edges = layoutGraph.q();
		Map attrChanges = new HashMap();
		for(f edge : edges){
			
			o path = layoutGraph.n(edge);
			ArrayList<Point2D> points = new ArrayList<Point2D>();
			for(m point : path.g()){
				points.add(new Point2D.Double(point.a(), point.b()));
			}
			
			EdgeView view = (EdgeView)EdgeView.class.cast(edgeProvider.c(edge));
			Map attrs = new HashMap();
			GraphConstants.setPoints(attrs, points);
			attrChanges.put(view.getCell(), attrs);
		}
		
		graphCache.edit(attrChanges);
	}
}
