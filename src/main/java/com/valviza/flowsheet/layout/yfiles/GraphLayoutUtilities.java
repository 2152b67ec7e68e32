package com.valviza.flowsheet.layout.yfiles;

import app.layout.Placement;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jgraph.graph.AbstractCellView;
import org.jgraph.graph.CellView;
import org.jgraph.graph.PortView;

@SuppressWarnings("all")
public class GraphLayoutUtilities {
	
	//---------------------------------------------------------------------------------
	/**
	 * Map a port exit side to the layout library's port constraint side value.
	 */
	public static byte getPortConstraint(PortViewWithLayoutConstraints.PortExitSide side){
		
		// A null side throws NullPointerException in the switch.
		switch(side){
			case SOUTH:
				return Placement.SOUTH;
				
			case NORTH:
				return Placement.NORTH;
				
			case WEST:
				return Placement.WEST;
				
			case EAST:
				return Placement.EAST;
			}
		// Any side not listed above falls back to the same value as SOUTH.
		return Placement.SOUTH;
	}

	//---------------------------------------------------------------------------------
	/**
	 * Get the absolute location for the given point.
	 * @param obj	Point2D or PortView object.  
	 * @return	Absolute location in device coordinates.
	 */
	public static Point2D getPointLocation(Object obj) {
		if(obj instanceof Point2D){
			// A new point is returned, so the caller never holds the list entry itself.
			return new Point2D.Double(((Point2D)obj).getX(), ((Point2D)obj).getY());
		}
		if((obj instanceof PortView)){
			CellView vertex = ((CellView)obj).getParentView();
			Point2D offset = ((PortViewWithLayoutConstraints)obj).getOffset();
			// A port without a parent vertex falls through to the exception below.
			if(vertex != null){
				Rectangle2D rect = AbstractCellView.getBounds(new CellView[]{ vertex });
				// Absolute location is the parent's bounds origin plus the offset; parent at (100,
				// 50) with offset (40, 15) gives (140, 65).
				return new Point2D.Double(rect.getX() + offset.getX(), rect.getY() + offset.getY());
			}
		}
		
		throw new IllegalArgumentException("Argument obj must be a Point2D or PortView with valid parent vertex");
	}
}
