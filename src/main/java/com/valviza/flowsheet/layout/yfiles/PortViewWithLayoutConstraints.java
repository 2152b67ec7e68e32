package com.valviza.flowsheet.layout.yfiles;

import java.awt.geom.Point2D;

import org.jgraph.graph.PortView;

//---------------------------------------------------------------------------------
/**
 * Special implementation of the PortView interface to enable layout
 * for orthogonal layout algorithms.  
 */
@SuppressWarnings("serial")
public abstract class PortViewWithLayoutConstraints extends PortView {
	public enum PortExitSide
	{
		NORTH,
		EAST,
		SOUTH,
		WEST
	}
	
	protected PortViewWithLayoutConstraints(Object obj) {
		super(obj);
	}
	
	/**
	 * Offset from the parent vertex's bounds origin, as getPointLocation adds it.
	 */
	public abstract Point2D getOffset();
	/**
	 * Must not return null, since getPortConstraint switches on it.
	 */
	public abstract PortExitSide getSide();
}
