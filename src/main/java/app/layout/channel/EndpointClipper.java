/*
 * For every node, moves the first bend of each edge leaving it and the last bend of each edge
 * entering it onto the node's box if the bend lies outside. The bend list is then written back.
 */
package app.layout.channel;

import app.graph.Bend;
import app.graph.BendList;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.geom.Point;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.NodeBox;

public class EndpointClipper extends AbstractLayouter{

	public boolean accepts(LayoutGraph graph){
		LayoutKeys coreLayouter = getCoreLayouter();
		return (coreLayouter == null) || coreLayouter.accepts(graph);
	}

	/**
	 * Moves the first bend of each outgoing edge and the last bend of each
	 * incoming edge onto the box of the node where it lies outside of it.
	 */
	public void route(LayoutGraph graph){
		NodeCursor nit = graph.nodes();
		while (nit.ok()) {
			Node v = nit.node();
			EdgeCursor ait = v.edges();
			while (ait.ok()) {
				Edge e = ait.edge();
				BendList bends = graph.getBends(e);
				// A self-loop passes both checks, so both its first and last bends are clamped to
				// the same box.
				if (e.source() == v){
					Bend b =  bends.get(0);
					Point p = (Point) b.getData();
					NodeBox box = graph.getBox(v);
					// Box borders count as inside, so a bend exactly on an edge of the box is left
					// as is.
					if (!((p.getY() >= box.getY()) && (p.getY() <= box.getY() + box.getHeight())
							&& (p.getX() >= box.getX()) && (p.getX() <= box.getX() + box.getWidth()))){
						clampBend(box, b);
					}
				}
				if (e.target() == v){
					Bend b =  bends.get(bends.size() - 1);
					Point p = (Point) b.getData();
					NodeBox box = graph.getBox(v);
					if (!((p.getY() >= box.getY()) && (p.getY() <= box.getY() + box.getHeight())
							&& (p.getX() >= box.getX()) && (p.getX() <= box.getX() + box.getWidth()))){
						clampBend(box, b);
					}
				}
				graph.setBends(e, bends);
				ait.next();
			}
			nit.next();	
		}
	}

	/**
	 * Each side is checked in turn on the updated point: box (0,0,40,20) and bend (50,-5) give y=0
	 * first, then x=40, ending at (40,0).
	 */
	private void clampBend(NodeBox box, Bend b){
		Point p = (Point) b.getData();		
		if (p.getY() < box.getY()){
			p = new Point(p.x, box.getY());
			b.setData(p);
		}		
		if (p.getX() < box.getX()){
			p = new Point(box.getX(), p.y);
			b.setData(p);
		}		
		if (p.getY() > box.getY() + box.getHeight()){
			p = new Point(p.x, box.getY() + box.getHeight());
			b.setData(p);
		}
		if (p.getX() > box.getX() + box.getWidth()){
			p = new Point(box.getX() + box.getWidth(), p.y);
			b.setData(p);
		}
	}
}
