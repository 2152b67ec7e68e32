/*
 * Declares lookups of attribute, group, color, shape and tag values per node, and of a group value
 * per edge.
 */
package app.render.pipeline;

import app.graph.Edge;
import app.graph.Node;

/**
 * Value Provider
 */
public interface ValueProvider
{
	public Object getAttribute(Node node);
	
	public Object getGroup(Node node);
	
	public Object getColor(Node node);
	
	public Object getShape(Node node);
	
	public Object getTag(Node node);
	
	public Object getEdgeGroup(Edge edge);

}
