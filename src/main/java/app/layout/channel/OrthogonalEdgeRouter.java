package app.layout.channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.TreeSet;

import app.geom.Point;
import app.graph.BendList;
import app.graph.DataValue;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.Node;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.NodeBox;
import app.layout.Placement;

/**
 * Routes edges as horizontal and vertical segments from their source point to
 * their target point.  Each end leaves or enters its node on the side its
 * {@link Placement} names; where it has none, {@link ChannelSides} picks the
 * side.  A route keeps the minimum distance from every node's box (its own
 * end nodes included, except on the straight line out of its end points) and
 * has the fewest bends, then the shortest length.  The stage names the edges
 * routed: 0 every edge, 2 the edges selected under SELECTED_EDGES, 4 the edges
 * at the nodes selected under SELECTED_NODES.  The others keep their bends.
 */
public class OrthogonalEdgeRouter extends AbstractLayouter
{
	/** The directions by index: north, south, east, west; index ^ 1 is the opposite one. */
	private static final byte[] SIDES = {Placement.NORTH, Placement.SOUTH, Placement.EAST, Placement.WEST};

	private static final int[] DX = {0, 0, 1, -1};

	private static final int[] DY = {-1, 1, 0, 0};

	/** Lengths closer than this count as equal. */
	private static final double EPSILON = 1e-6;

	private byte stage;

	private double spacing = 1;

	private double minimumDistance = 5;

	private boolean minimizeCrossings;

	private boolean avoidOverlaps;

	private boolean reroutingEnabled;

	private boolean allowRigModification;

	public byte getStage()
	{
		return stage;
	}

	/**
	 * @param stage 0 every edge, 2 the selected edges, 4 the edges at the selected nodes
	 */
	public void setStage(byte stage)
	{
		if (stage != 0 && stage != 2 && stage != 4)
			throw new IllegalArgumentException("No stage " + stage);
		this.stage = stage;
	}

	/** Returns the grid spacing: the free coordinates of the routes are multiples of it. */
	public double getSpacing()
	{
		return spacing;
	}

	/** @param spacing the grid spacing, or 0 to leave the coordinates as they come */
	public void setSpacing(double spacing)
	{
		this.spacing = spacing;
	}

	/**
	 * Sets the distance the routes keep from the nodes' boxes.  Where no route
	 * keeps it, the route only keeps out of the boxes.
	 */
	public void setMinimumDistance(double minimumDistance)
	{
		this.minimumDistance = minimumDistance;
	}

	/** Returns the distance the routes keep from the nodes' boxes. */
	public double getMinimumDistance()
	{
		return minimumDistance;
	}

	/**
	 * Sets whether, of the routes with the fewest bends and the shortest length,
	 * one that crosses the fewest segments of the edges routed before is taken.
	 */
	public void setMinimizeCrossings(boolean minimizeCrossings)
	{
		this.minimizeCrossings = minimizeCrossings;
	}

	/**
	 * Sets whether, of the routes with the fewest bends and the shortest length,
	 * one that runs the least length on segments of the edges routed before is
	 * taken (before the crossings count).
	 */
	public void setAvoidOverlaps(boolean avoidOverlaps)
	{
		this.avoidOverlaps = avoidOverlaps;
	}

	/**
	 * Sets whether the edges, once all are routed, are routed once more, each
	 * weighing the segments of every other edge rather than only of those
	 * routed before it.  It changes a route only where crossings or overlaps
	 * are weighed.
	 */
	public void setReroutingEnabled(boolean reroutingEnabled)
	{
		this.reroutingEnabled = reroutingEnabled;
	}

	/**
	 * Sets a property by name.  "AllowRigModification" (Boolean, false at
	 * first): whether an edge that has no route on the grid may be routed off
	 * it, on the coordinates as they come.
	 *
	 * @throws IllegalArgumentException for any other name
	 */
	public void setProperty(String name, Object value)
	{
		if (!"AllowRigModification".equals(name))
			throw new IllegalArgumentException("No property " + name);
		allowRigModification = ((Boolean) value).booleanValue();
	}

	public boolean accepts(LayoutGraph graph)
	{
		return true;
	}

	public void route(LayoutGraph graph)
	{
		Edge[] edges = graph.edgeArray();
		boolean[] routed = new boolean[edges.length];
		List<double[]> segments = new ArrayList<double[]>();
		for (Edge edge : edges)
		{
			routed[edge.index()] = inStage(graph, edge);
			if (!routed[edge.index()])
				addSegments(segments, graph.getPath(edge));
		}
		for (Edge edge : edges)
		{
			if (routed[edge.index()])
			{
				graph.setBends(edge, route(graph, edge, segments));
				addSegments(segments, graph.getPath(edge));
			}
		}
		for (Edge edge : edges)
		{
			if (reroutingEnabled && routed[edge.index()])
			{
				List<double[]> others = new ArrayList<double[]>();
				for (Edge other : edges)
				{
					if (other != edge)
						addSegments(others, graph.getPath(other));
				}
				graph.setBends(edge, route(graph, edge, others));
			}
		}
	}

	private boolean inStage(LayoutGraph graph, Edge edge)
	{
		if (stage == 0)
			return true;
		DataValue selection = graph.getData(stage == 2 ? SELECTED_EDGES : SELECTED_NODES);
		if (selection == null)
			return false;
		return stage == 2 ? selection.contains(edge) : selection.contains(edge.source()) || selection.contains(edge.target());
	}

	/** Adds the path's horizontal and vertical segments as {min x, min y, max x, max y}. */
	private static void addSegments(List<double[]> segments, Point[] path)
	{
		for (int i = 1; i < path.length; i++)
		{
			Point p = path[i - 1], q = path[i];
			if ((p.x == q.x) != (p.y == q.y))
				segments.add(new double[] {Math.min(p.x, q.x), Math.min(p.y, q.y), Math.max(p.x, q.x), Math.max(p.y, q.y)});
		}
	}

	private BendList route(LayoutGraph graph, Edge edge, List<double[]> segments)
	{
		Point[] path = graph.getPath(edge);
		Point s = path[0], t = path[path.length - 1];
		int exit = direction(graph, edge, true, s);
		int entry = direction(graph, edge, false, t) ^ 1;
		BendList bends = new BendList();
		if (s.x == t.x && s.y == t.y)
			return bends;
		for (double distance : new double[] {minimumDistance, 0})
		{
			BendList found = search(graph, edge, s, exit, t, entry, distance, segments);
			if (found != null)
				return found;
		}
		if (allowRigModification && spacing > 0)
		{
			// Off the grid: the box borders are no longer moved out onto it.
			double grid = spacing;
			spacing = 0;
			BendList found = search(graph, edge, s, exit, t, entry, minimumDistance, segments);
			if (found == null)
				found = search(graph, edge, s, exit, t, entry, 0, segments);
			spacing = grid;
			if (found != null)
				return found;
		}
		if (s.x != t.x && s.y != t.y)
			bends.add(DX[exit] != 0 ? new Point(t.x, s.y) : new Point(s.x, t.y));
		return bends;
	}

	/** Returns the direction in which the route leaves the node at the given end of the edge. */
	private static int direction(LayoutGraph graph, Edge edge, boolean atSource, Point p)
	{
		Placement placement = atSource ? Placement.forSource(graph, edge) : Placement.forTarget(graph, edge);
		byte side = placement == null ? Placement.ANY_SIDE : placement.getSide();
		Node node = atSource ? edge.source() : edge.target();
		if (side == Placement.ANY_SIDE)
			side = ChannelSides.pointSide(graph, node, p);
		if (side == Placement.ANY_SIDE)
		{
			EdgeList sharers = new EdgeList();
			sharers.add(edge);
			side = ChannelSides.dominantSide(graph, node, sharers, !atSource);
		}
		for (int d = 0; d < SIDES.length; d++)
		{
			if (SIDES[d] == side)
				return d;
		}
		throw new IllegalArgumentException("No side " + side);
	}

	/**
	 * Searches a grid of candidate coordinates for the route from s, leaving in
	 * direction exit, to t, entering in direction entry.  Returns its bends, or
	 * null where no route keeps the distance.
	 */
	private BendList search(LayoutGraph graph, Edge edge, Point s, int exit, Point t, int entry, double distance,
			List<double[]> segments)
	{
		Node[] nodes = graph.nodeArray();
		double[][] boxes = new double[nodes.length][];
		for (int v = 0; v < nodes.length; v++)
		{
			NodeBox b = graph.getBox(nodes[v]);
			boxes[v] = new double[] {b.getX() - distance, b.getY() - distance, b.getX() + b.getWidth() + distance,
					b.getY() + b.getHeight() + distance};
		}
		List<double[]> weighed = minimizeCrossings || avoidOverlaps ? segments : new ArrayList<double[]>();
		double[][] c = coordinates(s, exit, t, entry, distance, boxes, weighed);

		// Segments of the grid by orientation k (0 horizontal, 1 vertical), indexed
		// [index along c[k] of their first end][index along c[1 - k] of their line].
		boolean[][][] blocked = {new boolean[c[0].length][c[1].length], new boolean[c[1].length][c[0].length]};
		double[][][] overlap = {new double[c[0].length][c[1].length], new double[c[1].length][c[0].length]};
		// Crossings at the grid points, by the orientation of the segment crossed, indexed like blocked.
		int[][][] crossing = {new int[c[0].length][c[1].length], new int[c[1].length][c[0].length]};
		for (int v = 0; v < nodes.length; v++)
		{
			double[] box = boxes[v];
			for (int k = 0; k < 2; k++)
			{
				for (int b = above(c[1 - k], box[1 - k]); b < atLeast(c[1 - k], box[3 - k]); b++)
				{
					for (int a = Math.max(above(c[k], box[k]) - 1, 0); a < Math.min(atLeast(c[k], box[k + 2]), c[k].length - 1); a++)
					{
						boolean exempt = nodes[v] == edge.source() && onRay(s, exit, k, c[k][a], c[k][a + 1], c[1 - k][b])
								|| nodes[v] == edge.target() && onRay(t, entry ^ 1, k, c[k][a], c[k][a + 1], c[1 - k][b]);
						blocked[k][a][b] |= !exempt;
					}
				}
			}
		}
		for (double[] g : weighed)
		{
			int k = g[1] == g[3] ? 0 : 1;
			int b = Arrays.binarySearch(c[1 - k], g[1 - k]);
			for (int a = Math.max(above(c[k], g[k]) - 1, 0); a < Math.min(atLeast(c[k], g[k + 2]), c[k].length - 1); a++)
				overlap[k][a][b] += Math.max(0, Math.min(g[k + 2], c[k][a + 1]) - Math.max(g[k], c[k][a]));
			for (int a = above(c[k], g[k]); a < atLeast(c[k], g[k + 2]); a++)
				crossing[k][a][b]++;
		}

		int ny = c[1].length;
		int start = Arrays.binarySearch(c[0], s.x) * ny + Arrays.binarySearch(c[1], s.y);
		int goal = Arrays.binarySearch(c[0], t.x) * ny + Arrays.binarySearch(c[1], t.y);
		Step[] best = new Step[c[0].length * ny * 4];
		PriorityQueue<Step> queue = new PriorityQueue<Step>();
		best[start * 4 + exit] = new Step(start * 4 + exit, 0, 0, 0, 0, null, fewestBends(s.x, s.y, exit, t, entry),
				Math.abs(t.x - s.x) + Math.abs(t.y - s.y));
		queue.add(best[start * 4 + exit]);
		while (!queue.isEmpty())
		{
			Step step = queue.poll();
			if (step != best[step.state])
				continue;
			int p = step.state / 4, h = step.state % 4;
			if (p == goal && h == entry)
			{
				BendList bends = new BendList();
				for (Step m = step; m.previous != null; m = m.previous)
				{
					if (m.previous.state % 4 != m.state % 4)
						bends.prepend(new Point(c[0][m.previous.state / 4 / ny], c[1][m.previous.state / 4 % ny]));
				}
				return bends;
			}
			int[] at = {p / ny, p % ny};
			for (int d = 0; d < 4; d++)
			{
				int k = DX[d] != 0 ? 0 : 1, sign = DX[d] + DY[d];
				int seg = sign > 0 ? at[k] : at[k] - 1;
				if (d == (h ^ 1) || p == start && d != exit || seg < 0 || seg >= c[k].length - 1 || blocked[k][seg][at[1 - k]])
					continue;
				int q = k == 0 ? p + sign * ny : p + sign;
				int crossed = minimizeCrossings && d == h && p != start ? crossing[1 - k][at[1 - k]][at[k]] : 0;
				double x = c[0][q / ny], y = c[1][q % ny];
				Step next = new Step(q * 4 + d, step.bends + (d == h ? 0 : 1), step.length + c[k][seg + 1] - c[k][seg],
						step.overlap + (avoidOverlaps ? overlap[k][seg][at[1 - k]] : 0), step.crossings + crossed, step,
						fewestBends(x, y, d, t, entry), Math.abs(t.x - x) + Math.abs(t.y - y));
				if (best[next.state] == null || next.compareTo(best[next.state]) < 0)
				{
					best[next.state] = next;
					queue.add(next);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the grid's x (index 0) and y (index 1) coordinates in ascending
	 * order: those of s and t and of their stubs, the borders of the boxes
	 * (moved out onto the grid), the middles between these, and the ends of the
	 * weighed segments.
	 */
	private double[][] coordinates(Point s, int exit, Point t, int entry, double distance, double[][] boxes,
			List<double[]> weighed)
	{
		double[][] c = new double[2][];
		for (int k = 0; k < 2; k++)
		{
			TreeSet<Double> set = new TreeSet<Double>();
			set.add(coord(s, k));
			set.add(coord(t, k));
			addStub(set, k, s, exit, distance);
			addStub(set, k, t, entry ^ 1, distance);
			for (double[] box : boxes)
			{
				set.add(snap(box[k], -1));
				set.add(snap(box[k + 2], 1));
			}
			Double[] base = set.toArray(new Double[set.size()]);
			for (int i = 1; i < base.length; i++)
			{
				double mid = snap((base[i - 1] + base[i]) / 2, 0);
				if (mid > base[i - 1] && mid < base[i])
					set.add(mid);
			}
			for (double[] g : weighed)
			{
				set.add(g[k]);
				set.add(g[k + 2]);
			}
			c[k] = new double[set.size()];
			int i = 0;
			for (double value : set)
				c[k][i++] = value;
		}
		return c;
	}

	/**
	 * Returns the fewest bends of a route from (x, y), heading in the given direction,
	 * that enters t heading in direction entry, where no node is in the way.
	 */
	private static int fewestBends(double x, double y, int heading, Point t, int entry)
	{
		double ahead = (t.x - x) * DX[heading] + (t.y - y) * DY[heading];
		double lateral = DX[heading] != 0 ? t.y - y : t.x - x;
		if (heading == entry)
			return lateral == 0 && ahead >= 0 ? 0 : ahead > 0 ? 2 : 4;
		if (heading == (entry ^ 1))
			return lateral != 0 ? 2 : 4;
		return ahead >= 0 && (t.x - x) * DX[entry] + (t.y - y) * DY[entry] > 0 ? 1 : 3;
	}

	/**
	 * Adds the coordinate on axis k at the distance from p in direction d where
	 * d runs along that axis, so that a route can leave p that way.
	 */
	private void addStub(TreeSet<Double> set, int k, Point p, int d, double distance)
	{
		int sign = DX[d] + DY[d];
		if ((DX[d] != 0 ? 0 : 1) == k)
			set.add(snap(coord(p, k) + sign * distance, sign));
	}

	/** Returns whether the segment from a0 to a1 on line b, of orientation k, lies on the ray from p in direction d. */
	private static boolean onRay(Point p, int d, int k, double a0, double a1, double b)
	{
		int sign = DX[d] + DY[d];
		return (DX[d] != 0 ? 0 : 1) == k && b == coord(p, 1 - k) && (a0 - coord(p, k)) * sign >= 0
				&& (a1 - coord(p, k)) * sign >= 0;
	}

	private static double coord(Point p, int k)
	{
		return k == 0 ? p.x : p.y;
	}

	/** Rounds the value to the grid: down where toward is negative, up where positive, else to the nearest. */
	private double snap(double value, int toward)
	{
		if (spacing <= 0)
			return value;
		double q = value / spacing;
		return (toward < 0 ? Math.floor(q) : toward > 0 ? Math.ceil(q) : Math.rint(q)) * spacing;
	}

	/** Returns the index of the first value greater than v. */
	private static int above(double[] values, double v)
	{
		int i = Arrays.binarySearch(values, v);
		return i >= 0 ? i + 1 : -i - 1;
	}

	/** Returns the index of the first value not less than v. */
	private static int atLeast(double[] values, double v)
	{
		int i = Arrays.binarySearch(values, v);
		return i >= 0 ? i : -i - 1;
	}

	/**
	 * A route to a grid point, arriving in a direction (state = point * 4 + direction),
	 * with its cost: bends, then length, then overlap, then crossings.  Steps
	 * compare by the least bends and length that a whole route through them can have.
	 */
	private static class Step implements Comparable<Step>
	{
		final int state, bends, crossings, leastBends;

		final double length, overlap, leastLength;

		final Step previous;

		Step(int state, int bends, double length, double overlap, int crossings, Step previous, int bendsLeft,
				double lengthLeft)
		{
			this.state = state;
			this.bends = bends;
			this.length = length;
			this.overlap = overlap;
			this.crossings = crossings;
			this.previous = previous;
			this.leastBends = bends + bendsLeft;
			this.leastLength = length + lengthLeft;
		}

		public int compareTo(Step o)
		{
			if (leastBends != o.leastBends)
				return leastBends - o.leastBends;
			if (Math.abs(leastLength - o.leastLength) > EPSILON)
				return Double.compare(leastLength, o.leastLength);
			if (Math.abs(overlap - o.overlap) > EPSILON)
				return Double.compare(overlap, o.overlap);
			return crossings - o.crossings;
		}
	}
}
