package app.layout.channel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.geom.Point;
import app.graph.BendList;
import app.graph.DataValue;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.NodeCursor;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.NodeBox;

/**
 * Edge stage of a {@link ChannelEdgeRouter}: spreads apart the parallel
 * segments of the affected edges that share a channel, so that no two
 * overlap.  Each edge keeps its ends: the first and the last segment of a
 * path stay, and an inner segment moves across its channel by whole
 * spacings, no farther than its two neighbouring segments reach, and only
 * where neither it nor the lengthened neighbours cross a node.
 */
public class EdgeStage extends AbstractLayouter
{
	/** Distance between two segments spread apart. */
	static final double SPACING = 10;

	private static final double EPSILON = 1e-6;

	private Object affectedKey = ChannelEdgeRouter.AFFECTED_EDGES_KEY;

	/** Sets the data key under which the affected edges are looked up. */
	public void setAffectedKey(Object key)
	{
		this.affectedKey = key;
	}

	public Object getAffectedKey()
	{
		return affectedKey;
	}

	/** Accepts every graph: the stage only moves bends. */
	public boolean accepts(LayoutGraph graph)
	{
		return true;
	}

	/**
	 * Spreads the segments of the edges registered under the affected key,
	 * or of every edge where none is registered.  The segments of the other
	 * edges stay where they are and are kept clear of.
	 */
	public void route(LayoutGraph graph)
	{
		DataValue affected = graph.getData(affectedKey);
		// Moving a segment lengthens its neighbours across it, so both directions are spread
		// again while segments move.
		boolean moved = true;
		for (int round = 0; moved && round < 4; round++)
		{
			moved = spread(graph, affected, true);
			moved |= spread(graph, affected, false);
		}
	}

	/**
	 * Spreads the horizontal or the vertical segments of every path and
	 * returns whether one moved.  The segments that stay are placed first,
	 * then each inner segment of an affected edge in the order of its channel
	 * and its start.
	 */
	private boolean spread(LayoutGraph graph, DataValue affected, boolean horizontal)
	{
		List<ChannelSegment> segments = new ArrayList<ChannelSegment>();
		Map<ChannelSegment, Edge> edgeOf = new HashMap<ChannelSegment, Edge>();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
		{
			Point[] path = graph.getPath(ec.edge());
			for (int i = 0; i + 1 < path.length; i++)
			{
				Point a = path[i], b = path[i + 1];
				if ((a.x == b.x) == (a.y == b.y) || (a.y == b.y) != horizontal)
					continue;
				ChannelSegment cs = new ChannelSegment(a.x, a.y, b.x, b.y, i == 0 || i == path.length - 2);
				cs.setIndex(i);
				cs.setFlagged(affected != null && !affected.contains(ec.edge()));
				cs.snapCoord(true);
				cs.snapCoord(false);
				segments.add(cs);
				edgeOf.put(cs, ec.edge());
			}
		}
		segments.sort(Comparator.comparingDouble(ChannelSegment::getCoord).thenComparingDouble(ChannelSegment::getStartCoord));
		List<ChannelSegment> placed = new ArrayList<ChannelSegment>();
		for (ChannelSegment cs : segments)
		{
			if (cs.isEndSegment() || cs.getFlagged())
				placed.add(cs);
		}
		boolean moved = false;
		for (ChannelSegment cs : segments)
		{
			if (cs.isEndSegment() || cs.getFlagged())
				continue;
			ChannelSegment at = place(graph, edgeOf.get(cs), cs, placed);
			placed.add(at);
			moved |= at != cs;
		}
		return moved;
	}

	/**
	 * Returns the segment where it is kept: itself where no placed segment
	 * overlaps it, else a segment moved to the nearest free coordinate
	 * between its limits, written back to the edge's bends; itself where
	 * there is none.
	 */
	private ChannelSegment place(LayoutGraph graph, Edge e, ChannelSegment cs, List<ChannelSegment> placed)
	{
		double c = cs.getCoord();
		if (isFree(placed, cs, c, EPSILON))
			return cs;
		Point[] path = graph.getPath(e);
		int i = cs.getIndex();
		boolean h = cs.isHorizontal();
		// The neighbours must be perpendicular to the segment to follow its move.
		if (h ? path[i - 1].x != path[i].x || path[i + 2].x != path[i + 1].x : path[i - 1].y != path[i].y || path[i + 2].y != path[i + 1].y)
			return cs;
		// Each neighbour reaches from the segment to its far end; the segment stays short of
		// those ends, so that no neighbour turns back on itself.
		cs.setLeftLimit(Double.NEGATIVE_INFINITY);
		cs.setRightLimit(Double.POSITIVE_INFINITY);
		for (Point far : new Point[] { path[i - 1], path[i + 2] })
		{
			double f = h ? far.y : far.x;
			if (f < c)
				cs.setLeftLimit(Math.max(cs.getLeftLimit(), f));
			else if (f > c)
				cs.setRightLimit(Math.min(cs.getRightLimit(), f));
		}
		for (int k = 1; c + k * SPACING < cs.getRightLimit() || c - k * SPACING > cs.getLeftLimit(); k++)
		{
			for (int sign = 1; sign >= -1; sign -= 2)
			{
				double to = c + sign * k * SPACING;
				if (to <= cs.getLeftLimit() || to >= cs.getRightLimit() || !isFree(placed, cs, to, SPACING - EPSILON) || crossesNode(graph, cs, to))
					continue;
				Point start = cs.getStart(), end = cs.getEnd();
				ChannelSegment moved = h ? new ChannelSegment(start.x, to, end.x, to, false) : new ChannelSegment(to, start.y, to, end.y, false);
				moved.setIndex(i);
				moved.snapCoord(true);
				moved.snapCoord(false);
				BendList bends = graph.getBends(e);
				bends.get(i - 1).setData(moved.getStart());
				bends.get(i).setData(moved.getEnd());
				graph.setBends(e, bends);
				return moved;
			}
		}
		return cs;
	}

	/**
	 * Returns whether no placed segment lies closer than the gap to the
	 * segment taken to the given coordinate and overlaps its range.
	 */
	private static boolean isFree(List<ChannelSegment> placed, ChannelSegment cs, double coord, double gap)
	{
		for (ChannelSegment p : placed)
		{
			if (Math.abs(p.getCoord() - coord) < gap
					&& Math.min(p.getEndCoord(), cs.getEndCoord()) - Math.max(p.getStartCoord(), cs.getStartCoord()) > EPSILON)
				return false;
		}
		return true;
	}

	/**
	 * Returns whether the segment taken to the given coordinate, or one of
	 * the pieces its neighbours grow by, runs through the inside of a node.
	 */
	private static boolean crossesNode(LayoutGraph graph, ChannelSegment cs, double to)
	{
		double c = cs.getCoord();
		double[][] pieces = {
				{ cs.getMinCoord(), to, cs.getMaxCoord(), to },
				{ cs.getMinCoord(), c, cs.getMinCoord(), to },
				{ cs.getMaxCoord(), c, cs.getMaxCoord(), to } };
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			NodeBox box = graph.getBox(nc.node());
			for (double[] piece : pieces)
			{
				// Along the channel, then across it; a vertical segment swaps the two.
				double a1 = Math.min(piece[0], piece[2]), a2 = Math.max(piece[0], piece[2]);
				double b1 = Math.min(piece[1], piece[3]), b2 = Math.max(piece[1], piece[3]);
				double x1 = cs.isHorizontal() ? a1 : b1, x2 = cs.isHorizontal() ? a2 : b2;
				double y1 = cs.isHorizontal() ? b1 : a1, y2 = cs.isHorizontal() ? b2 : a2;
				if (x1 < box.getX() + box.getWidth() && x2 > box.getX() && y1 < box.getY() + box.getHeight() && y2 > box.getY())
					return true;
			}
		}
		return false;
	}
}
