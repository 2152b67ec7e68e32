/*
 * Restricts a routing pass over a large graph to the area around selected elements. It looks up
 * the OrthogonalEdgeRouter in the decorator chain and, if the router's stage and the graph size
 * call for it, collects endpoints: selected nodes with their neighbours at stage 4, or ends of
 * selected edges at stage 2. It then hides elements away from the enlarged bounding box of those
 * endpoints, fences the box with four border nodes and runs the core layouter. Afterwards it
 * removes the border nodes before restoring the hidden elements.
 */
package app.layout.channel;

import app.graph.DataValue;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.Node;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutGraphUtil;
import app.layout.LayoutKeys;
import app.layout.LayouterDecorator;
import app.layout.NodeBox;
import app.util.EdgeRemover;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

public class BoundingBoxRouter extends AbstractLayouter{

	// Members
	private int sizeThreshold = 200;

	public BoundingBoxRouter(LayoutKeys coreLayouter){
		setCoreLayouter(coreLayouter);
	}

	public boolean accepts(LayoutGraph graph){
		return getCoreLayouter().accepts(graph);
	}

	public void route(LayoutGraph graph){
		// Throws if no OrthogonalEdgeRouter is found, since its stage and spacing drive everything
		// below.
		OrthogonalEdgeRouter oer = findOrthogonalRouter();
		if (oer == null){
			throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
		}
		// At stage 0, or on a small graph, the core layouter gets the whole graph untouched.
		if (!needsRouting(graph, oer)){
			getCoreLayouter().route(graph);
			return;
		}

		NodeList endpoints = new NodeList(); 
		if (oer.getStage() == 4){
			DataValue nodeSubset = graph.getData(LayoutKeys.SELECTED_NODES);
			if (nodeSubset != null){
				NodeCursor it = graph.nodes();
				while (it.ok()) {
					if (nodeSubset.contains(it.current())){
						endpoints.add(it.current());
						NodeCursor neighbors = it.node().neighbors();
						while (neighbors.ok()) {
							endpoints.add(neighbors.current());
							neighbors.next();
						}
					}
					it.next();
				}
			}
		}
		else if (oer.getStage() == 2){
			DataValue edgeSubset = graph.getData(LayoutKeys.SELECTED_EDGES);
			if (edgeSubset != null){
				EdgeCursor it = graph.edges();
				while (it.ok()) {
					if (edgeSubset.contains(it.current())){
						endpoints.add(it.edge().source());
						endpoints.add(it.edge().target());
					}
					it.next();
				}
			}
		}

		// 1. Retrieve BoundingBox
		Rectangle2D r = LayoutGraphUtil.boundingBox(graph, endpoints.cursor());	
		// enlarge the bounding box on each side by the larger of
		// 50 points and 5 times the router's spacing
		double extension = Math.max(5 * oer.getSpacing(), 50);	
		// Worked example: spacing 15 gives extension 75, so a 100x40 box at (0,0) becomes a
		// 250x190 box at (-75,-75).
		r.setFrame(r.getX() - extension, r.getY() - extension, r.getWidth() + 2.0 * extension,  r.getHeight() + 2.0 * extension);

		// 2. determine nodes contained in inner rectangle or connected to them
		EdgeRemover er = new EdgeRemover(graph);
		Set containedEndpoints = new HashSet();
		EdgeCursor it = graph.edges();
		while (it.ok()) {
			Edge e = it.edge();
			// Both ends of every edge crossing the box are recorded so they survive the node pass
			// even when their boxes lie outside it.
			if (LayoutGraphUtil.pathIntersects(graph, e, r)){
				containedEndpoints.add(e.source());
				containedEndpoints.add(e.target());
			}
			else{
				er.remove(e);
			}
			it.next();
		}
		NodeCursor nt = graph.nodes();
		while (nt.ok()) {
			Node v = nt.node();
			/*
			 * node must be kept if its layout box intersects
			 * the bounding box
			 * independently if edges are attached to it or not
			 */
			NodeBox b = graph.getBox(v);
			// A node is hidden only if it is outside the box and not an end of a kept edge, so no
			// kept edge loses an endpoint.
			if (!r.intersects(b.getX(),b.getY(),b.getWidth(),b.getHeight())
					&& !containedEndpoints.contains(v)){
				er.remove(v);
			}
			nt.next();
		}

		// 3. surround the bounding box with four border nodes
		Node leftBorder = graph.createNode();
		// Each border node is 10 thick and sits just outside the box; left and right are 20 taller
		// so they meet top and bottom at the corners.
		graph.setSize(leftBorder, 10.0, 20.0 + r.getHeight());
		graph.setLocation(leftBorder, r.getX() - 10.0, r.getY() - 10.0);
		Node rightBorder = graph.createNode();
		graph.setSize(rightBorder, 10.0, 20.0 + r.getHeight());
		graph.setLocation(rightBorder, r.getX() + r.getWidth(),  r.getY() - 10.0);
		Node topBorder = graph.createNode();
		graph.setSize(topBorder, 20.0 + r.getWidth() , 10.0);
		graph.setLocation(topBorder, r.getX() - 10.0, r.getY() - 10.0);  
		Node bottomBorder = graph.createNode();
		graph.setSize(bottomBorder, 20.0 + r.getWidth() , 10.0);
		graph.setLocation(bottomBorder, r.getX() - 10.0, r.getY() + r.getHeight());  

		// 4. perform layout
		getCoreLayouter().route(graph);

		// 5. cleanup
		graph.removeNode(leftBorder);
		graph.removeNode(rightBorder);
		graph.removeNode(topBorder);
		graph.removeNode(bottomBorder);
		er.restore();
	}

	public void setSizeThreshold(int sizeThreshold){
		this.sizeThreshold = sizeThreshold;
	}

	public int getSizeThreshold(){
		return sizeThreshold;
	}

	OrthogonalEdgeRouter findOrthogonalRouter(){
		LayoutKeys delegate = getCoreLayouter();
		while (delegate instanceof LayouterDecorator) {
			if (delegate instanceof OrthogonalEdgeRouter){
				return (OrthogonalEdgeRouter) delegate;
			}
			delegate = ((LayouterDecorator) delegate).getCoreLayouter();
		}
		return null;
	}	

	boolean needsRouting(LayoutGraph graph, OrthogonalEdgeRouter router){
		// With the default threshold of 200, a graph with 120 nodes and 79 edges (199) is not
		// routed here.
		if (router.getStage() == 0){
			return false;
		}
		if (graph.nodeCount() + graph.edgeCount() < getSizeThreshold()){
			return false;
		}
		return true;
	}

}
