/*
 * Abstract vertex view telling the layout manager whether a vertex becomes an obstacle node and
 * how far its ports extend.
 */
package com.valviza.flowsheet.layout.yfiles;

import java.awt.geom.Rectangle2D;

import org.jgraph.graph.VertexView;

//---------------------------------------------------------------------------------
@SuppressWarnings("serial")
public abstract class VertexViewWithLayoutConstraints extends VertexView {
	/**
	 * Only vertices returning true get layout nodes, and edges touching any other vertex are not
	 * routed.
	 */
	public abstract boolean isToBeAvoidedInLayout();
	/**
	 * Given relative to the vertex's top-left corner, then shifted and unioned into the node
	 * bounds.
	 */
	public abstract Rectangle2D getPortBounds();
	protected VertexViewWithLayoutConstraints(Object obj) {
		super(obj);
	}
}
