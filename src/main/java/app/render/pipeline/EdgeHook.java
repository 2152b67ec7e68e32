package app.render.pipeline;

import app.graph.Node;
import app.layout.LayoutGraph;

/**
 * Provides the additional sides of a node: edge ends that are spaced
 * together with the node's own.
 */
public interface EdgeHook
{
	/**
	 * Returns whether the node has additional sides.
	 */
	public boolean hasMirror(Node node);

	/**
	 * Returns the additional sides of the node.
	 */
	public SideSet getMirror(LayoutGraph graph, Node node);
}
