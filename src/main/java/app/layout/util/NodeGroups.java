package app.layout.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.graph.DataValue;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;

/**
 * Nesting of the nodes of a graph in group nodes, read from the data
 * registered under {@link #GROUP_KEY}.
 */
public class NodeGroups
{
	/** Key of the group node that directly holds each node, read by slotFor; null at the top level. */
	public static final Object GROUP_KEY = "NodeGroups.GROUP_KEY";

	private final Map<Node, Node> groupOf = new HashMap<Node, Node>();

	private final Map<Node, List<Node>> children = new HashMap<Node, List<Node>>();

	/**
	 * Reads the group of each node of the graph now.
	 */
	public NodeGroups(LayoutGraph graph)
	{
		DataValue groups = graph.getData(GROUP_KEY);
		if (groups == null)
			return;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Node group = (Node) groups.slotFor(nc.node());
			if (group != null)
			{
				groupOf.put(nc.node(), group);
				children.computeIfAbsent(group, g -> new ArrayList<Node>()).add(nc.node());
			}
		}
	}

	/** Returns whether some node of the graph lies in a group. */
	public static boolean hasGroups(LayoutGraph graph)
	{
		DataValue groups = graph.getData(GROUP_KEY);
		if (groups == null)
			return false;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			if (groups.slotFor(nc.node()) != null)
				return true;
		}
		return false;
	}

	/** Returns the group that directly holds the node, or null at the top level. */
	public Node parentGroup(Node node)
	{
		return groupOf.get(node);
	}

	/** Returns the node and every node inside it, at any depth. */
	public Collection<Node> members(Node node)
	{
		List<Node> ret = new ArrayList<Node>();
		ret.add(node);
		for (int i = 0; i < ret.size(); i++)
			ret.addAll(children.getOrDefault(ret.get(i), new ArrayList<Node>()));
		return ret;
	}

	/** Forgets the groups read. */
	public void dispose()
	{
		groupOf.clear();
		children.clear();
	}
}
