package app.layout;

import java.util.HashMap;
import java.util.Map;

import app.geom.Point;
import app.graph.ArrayMap;
import app.graph.Bend;
import app.graph.BendList;
import app.graph.DataValue;
import app.graph.Edge;
import app.graph.GraphBuilder;
import app.graph.KeyedValues;
import app.graph.Node;

/**
 * Graph with a layout: a box for each node; for each edge the points where it
 * leaves its source and enters its target, given relative to the node's
 * center, and the bends between them.  Layouters read further data
 * registered by key.
 */
public class LayoutGraph extends GraphBuilder
{
	private final Map<Node, NodeBox> boxes = new HashMap<Node, NodeBox>();

	private final Map<Edge, Point> sourcePoints = new HashMap<Edge, Point>();

	private final Map<Edge, Point> targetPoints = new HashMap<Edge, Point>();

	private final Map<Edge, BendList> bends = new HashMap<Edge, BendList>();

	private final Map<Object, DataValue> data = new HashMap<Object, DataValue>();

	private ArrayMap nodeIndex;

	/** Registers data under a key, replacing what was registered before. */
	public void setData(Object key, DataValue value)
	{
		data.put(key, value);
	}

	/** Returns the data registered under the key, or null. */
	public DataValue getData(Object key)
	{
		return data.get(key);
	}

	public void removeData(Object key)
	{
		data.remove(key);
	}

	/** Releases a map created by this graph; the maps hold nothing that needs releasing. */
	public void dispose(KeyedValues map)
	{
	}

	/**
	 * Lends out a new node map for one int per node, such as each node's part;
	 * it is kept by node, so it stays right while nodes are removed and put
	 * back.  Give it back with {@link #release(ArrayMap)}.
	 *
	 * @throws IllegalStateException while the map lent before is not given back
	 */
	public ArrayMap nodeIndex()
	{
		if (nodeIndex != null)
			throw new IllegalStateException("node index in use");
		nodeIndex = createNodeMap();
		return nodeIndex;
	}

	/** Gives back the map lent out by {@link #nodeIndex()}. */
	public void release(ArrayMap index)
	{
		if (index != nodeIndex)
			throw new IllegalArgumentException("not the node index lent out");
		nodeIndex = null;
	}

	/** Returns the box of the node; a new node has a 30 by 30 box at the origin. */
	public NodeBox getBox(Node node)
	{
		NodeBox box = boxes.get(node);
		if (box == null)
		{
			box = new NodeBox(0, 0, 30, 30);
			boxes.put(node, box);
		}
		return box;
	}

	public double getX(Node node)
	{
		return getBox(node).x;
	}

	public double getY(Node node)
	{
		return getBox(node).y;
	}

	public double getWidth(Node node)
	{
		return getBox(node).width;
	}

	public double getHeight(Node node)
	{
		return getBox(node).height;
	}

	public double getCenterX(Node node)
	{
		NodeBox box = getBox(node);
		return box.x + box.width / 2;
	}

	public double getCenterY(Node node)
	{
		NodeBox box = getBox(node);
		return box.y + box.height / 2;
	}

	/** Sets the size of the node, keeping its upper left corner. */
	public void setSize(Node node, double width, double height)
	{
		NodeBox box = getBox(node);
		box.width = width;
		box.height = height;
	}

	/** Moves the upper left corner of the node. */
	public void setLocation(Node node, double x, double y)
	{
		NodeBox box = getBox(node);
		box.x = x;
		box.y = y;
	}

	/** Returns where the edge leaves its source, relative to the source's center. */
	public Point getSourcePoint(Edge edge)
	{
		Point p = sourcePoints.get(edge);
		return p == null ? new Point(0, 0) : p;
	}

	/** Returns where the edge enters its target, relative to the target's center. */
	public Point getTargetPoint(Edge edge)
	{
		Point p = targetPoints.get(edge);
		return p == null ? new Point(0, 0) : p;
	}

	public void setSourcePoint(Edge edge, Point point)
	{
		sourcePoints.put(edge, point);
	}

	public void setTargetPoint(Edge edge, Point point)
	{
		targetPoints.put(edge, point);
	}

	/** Returns a copy of the edge's bends, a list of {@link Point}s from source to target. */
	public BendList getBends(Edge edge)
	{
		BendList ret = new BendList();
		BendList list = bends.get(edge);
		if (list != null)
		{
			for (Bend b = list.firstCell(); b != null; b = b.next())
				ret.add(b.getData());
		}
		return ret;
	}

	/** Replaces the edge's bends with a copy of the given list of {@link Point}s. */
	public void setBends(Edge edge, BendList points)
	{
		BendList list = new BendList();
		for (Bend b = points.firstCell(); b != null; b = b.next())
			list.add(b.getData());
		bends.put(edge, list);
	}

	/** Returns the edge's absolute path: its source point, its bends and its target point. */
	public Point[] getPath(Edge edge)
	{
		BendList list = getBends(edge);
		Point[] path = new Point[list.size() + 2];
		Point s = getSourcePoint(edge);
		path[0] = new Point(getCenterX(edge.source()) + s.x, getCenterY(edge.source()) + s.y);
		int i = 1;
		for (Bend b = list.firstCell(); b != null; b = b.next())
			path[i++] = (Point) b.getData();
		Point t = getTargetPoint(edge);
		path[i] = new Point(getCenterX(edge.target()) + t.x, getCenterY(edge.target()) + t.y);
		return path;
	}
}
