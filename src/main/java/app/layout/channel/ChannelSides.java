package app.layout.channel;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.BendList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.geom.Point;
import app.layout.LayoutGraph;
import app.layout.LayoutGraphUtil;
import app.layout.NodeBox;
import app.layout.Placement;

import java.awt.geom.Rectangle2D;

// Utility methods for examining side related stuff.
class ChannelSides {

    // Side values.
    private static final byte NONE = 0;
    private static final byte NORTH = Placement.NORTH;
    private static final byte SOUTH = Placement.SOUTH;
    private static final byte EAST = Placement.EAST;
    private static final byte WEST = Placement.WEST;


    // Side information for a point:

    // Find the side of the node's box on which the point lies. West and
    // east are checked before north and south. A point inside the box is
    // assigned a side value of NONE.
    public static byte pointSide(LayoutGraph graph, Node n, Point p)
    {
	// Only the strict comparisons below pick a side, so a point exactly on the box border counts
	// as inside and yields NONE.
	byte side = NONE;
	NodeBox box = graph.getBox(n);
	double ulx = box.getX();
	double uly = box.getY();
	double lrx = ulx + box.getWidth();
	double lry = uly + box.getHeight();

	// Corner regions go to WEST or EAST. For example, a point left of and above the box yields
	// WEST, not NORTH.
	if (p.x < ulx) {
	    side = WEST;
	} else if (p.x > lrx) {
	    side = EAST;
	} else if (p.y < uly) {
	    side = NORTH;
	} else if (p.y > lry) {
	    side = SOUTH;
	} else {
	    side = NONE;
	}

	return side;
    }


    // Find the side on which node 'mate' lies as seen from point 'mp',
    // depending on the side of 'n' on which 'mp' lies. If no vertical
    // decision can be made, the horizontal checks are applied as well.
    public static byte sideAgainstNode(LayoutGraph graph, Node n, Point mp, Node mate)
    {
	byte side = NONE;
	NodeBox matebox = graph.getBox(mate);
	double ulx = matebox.getX();
	double uly = matebox.getY();
	double lrx = ulx + matebox.getWidth();
	double lry = uly + matebox.getHeight();
	byte pside = pointSide(graph, n, mp);

	// The result is a side of 'mate' relative to 'mp', not a side of 'n'. A point inside 'n'
	// (NONE) always yields NONE.
	switch (pside) {
	case NORTH:
	case SOUTH:
	    // For example, with mp.x = 50 and mate spanning x 10..40, both edges lie left of the
	    // point, so the result is WEST. A mate spanning 10..60 straddles it and falls to the
	    // vertical tests.
	    if (ulx < mp.x && lrx < mp.x) {
		side = WEST;
		break;
	    } else if (ulx > mp.x && lrx > mp.x) {
		side = EAST;
		break;
	    } else if (lry < mp.y) {
		side = NORTH;
		break;
	    } else if (uly > mp.y) {
		side = SOUTH;
		break;
	    }
	    // No decision yet: continue with the horizontal checks.
	case EAST:
	case WEST:
	    // Points that reach here from NORTH/SOUTH with no decision run these tests too. A mate
	    // that contains 'mp' matches none of them and leaves NONE.
	    if (uly < mp.y && lry < mp.y) {
		side = NORTH;
		break;
	    } else if (uly > mp.y && lry > mp.y) {
		side = SOUTH;
		break;
	    } else if (lrx < mp.x) {
		side = WEST;
		break;
	    } else if (ulx > mp.x) {
		side = EAST;
	    }
	    break;
	case NONE:
	default:
	    break;
	}

	return side;
    }


    // Compute the rectangular region on 'side' of 'n' that lies between
    // 'n' and the bounding box of the nodes in 'barriers'.
    public static Rectangle2D sideRegion(LayoutGraph graph, Node n, NodeList barriers, byte side)
    {
	// Each case spans the gap between the near edge of 'n' and the far edge of the barrier box,
	// widened to cover both across the gap. For example, with n's top at y=100 and barrier bottom
	// at y=60, NORTH gives y 60..100 with height 40.
	Rectangle2D barbox = LayoutGraphUtil.boundingBox(graph, barriers.cursor());
	Rectangle2D.Double sidebox = new Rectangle2D.Double();
	double ulx, uly, lrx, lry;

	switch (side) {
	case NORTH:
	    ulx = Math.min(graph.getX(n), barbox.getX());
	    uly = barbox.getY() + barbox.getHeight();
	    lrx = Math.max((graph.getX(n) + graph.getWidth(n)), (barbox.getX() + barbox.getWidth()));
	    lry = graph.getY(n);

	    // If the barrier box does not lie beyond this side, lry - uly comes out negative and the
	    // frame's height is negative.
	    sidebox.setFrame(ulx, uly, lrx - ulx, lry - uly);
	    break;

	case SOUTH:
	    ulx = Math.min(graph.getX(n), barbox.getX());
	    uly = graph.getY(n) + graph.getHeight(n);
	    lrx = Math.max((graph.getX(n) + graph.getWidth(n)), (barbox.getX() + barbox.getWidth()));
	    lry = barbox.getY();

	    sidebox.setFrame(ulx, uly, lrx - ulx, lry - uly);
	    break;

	case EAST:
	    ulx = graph.getX(n) + graph.getWidth(n);
	    uly = Math.min(barbox.getY(), graph.getY(n));
	    lrx = barbox.getX();
	    lry = Math.max((graph.getY(n) + graph.getHeight(n)), (barbox.getY() + barbox.getHeight()));

	    sidebox.setFrame(ulx, uly, lrx - ulx, lry - uly);
	    break;

	case WEST:
	    ulx = barbox.getX() + barbox.getWidth();
	    uly = Math.min(barbox.getY(), graph.getY(n));
	    lrx = graph.getX(n);
	    lry = Math.max((graph.getY(n) + graph.getHeight(n)), (barbox.getY() + barbox.getHeight()));

	    sidebox.setFrame(ulx, uly, lrx - ulx, lry - uly);
	    break;

	// NONE and unknown values return the zero-sized rectangle from the constructor.
	case NONE:
	default:
	    break;
	}

	return sidebox;
    }


    // Find the nodes in 'possibles' which lie entirely beyond 'side' of 'n'.
    // An offset of 'ptspacing' is maintained: a node within this distance
    // of that side is rejected.
    public static NodeList nodesBeyondSide(LayoutGraph graph, Node n, NodeList possibles, byte side, double ptspacing)
    {
	NodeBox nodebox = graph.getBox(n);
	double ulx = nodebox.getX();
	double uly = nodebox.getY();
	double lrx = ulx + nodebox.getWidth();
	double lry = uly + nodebox.getHeight();

	NodeList outnodes = new NodeList();

	for (NodeCursor pc = possibles.cursor(); pc.ok(); pc.next()) {
	    Node candidate = pc.node();
	    NodeBox pbox = graph.getBox(candidate);

	    switch (side) {
	    case NORTH:
		// Touching the spacing limit counts as beyond. For example, with ptspacing 10 and n's top
		// at 100, a node whose bottom is at 90 is accepted and one at 91 is rejected.
		if ((uly - ptspacing) >= (pbox.getY() + pbox.getHeight())) {
		    outnodes.add(candidate);
		}
		break;

	    case SOUTH:
		if ((lry + ptspacing) <= pbox.getY()) {
		    outnodes.add(candidate);
		}
		break;

	    case EAST:
		if ((lrx + ptspacing) <= pbox.getX()) {
		    outnodes.add(candidate);
		}
		break;

	    case WEST:
		if ((ulx - ptspacing) >= (pbox.getX() + pbox.getWidth())) {
		    outnodes.add(candidate);
		}
		break;

	    // NONE or an unknown side returns an empty list.
	    case NONE:
	    default:
		break;
	    }
	}

	return outnodes;
    }

    // Side information for an edge: the side of 'n' on which the segment
    // given by the first two points of 'pts' lies.
    public static byte sideBetweenPoints(LayoutGraph graph, Node n, BendList pts)
    {
	byte preferred = NONE;
	// 'pts' must hold at least two points. Only end1 is compared with the center of 'n'.
	Point end1 = (Point) pts.get(0).getData();
	Point end2 = (Point) pts.get(1).getData();
	double selfx = graph.getCenterX(n);
	double selfy = graph.getCenterY(n);
	// The comparison is exact, so a segment that is off vertical by any amount is treated as
	// horizontal.
	if (sameX(end1, end2)) {
	    preferred = (end1.y < selfy) ? NORTH : SOUTH;
	}
	else {
	    preferred = (end1.x < selfx) ? WEST : EAST;
	}
	return preferred;
    }

    // Determine the side of 'n' on which most of the end nodes of the edges
    // in 'sharers' lie. The source nodes are used if 'useSource' is true,
    // the target nodes otherwise. Ties are resolved in the order north,
    // south, west, east.
    public static byte dominantSide(LayoutGraph graph, Node n, EdgeList sharers, boolean useSource)
    {
	byte side = NONE;
	double maxCount;
	NodeBox nodebox = graph.getBox(n);
	double ulx = nodebox.getX();
	double uly = nodebox.getY();
	double lrx = ulx + nodebox.getWidth();
	double lry = uly + nodebox.getHeight();
	double[] sidecnt = new double[4];

	for (EdgeCursor ec = sharers.cursor(); ec.ok(); ec.next()) {
	    Edge e = ec.edge();
	    Node mate = null;
	    if (useSource) {
		mate = e.source();
	    } else {
		mate = e.target();
	    }
	    // The tests are independent, so a mate off a corner of 'n' counts for two sides. A mate
	    // overlapping the box in both axes counts for none.
	    NodeBox matebox = graph.getBox(mate);

	    // North
	    if ((matebox.getY() + matebox.getHeight()) < uly) {
		++sidecnt[0];
	    }

	    // South
	    if (matebox.getY() > lry) {
		++sidecnt[1];
	    }

	    // West
	    if ((matebox.getX() + matebox.getWidth()) < ulx) {
		++sidecnt[2];
	    }

	    // East
	    if (matebox.getX() > lrx) {
		++sidecnt[3];
	    }
	}

	// Strict '>' keeps the earlier side on ties, so all-zero counts or an empty 'sharers' yield
	// NORTH, never NONE.
	maxCount = sidecnt[0];
	side = NORTH;

	if (sidecnt[1] > maxCount) {
	    maxCount = sidecnt[1];
	    side = SOUTH;
	}
	if (sidecnt[2] > maxCount) {
	    maxCount = sidecnt[2];
	    side = WEST;
	}
	if (sidecnt[3] > maxCount) {
	    maxCount = sidecnt[3];
	    side = EAST;
	}

	return side;
    }


    // Determine the preferred side of 'n' for the edges in 'sharers'. Each
    // side is scored by the placement preferences of the first edge's other
    // end and of the edges themselves, by the positions of the source nodes
    // relative to 'n', and by half a point for the spread of those source
    // nodes. Ties are resolved in the order north, south, west, east.
    public static byte preferredSide(LayoutGraph graph, Node n, EdgeList sharers)
    {
	byte side = NONE;
	double maxCount;
	NodeBox nodebox = graph.getBox(n);
	double ulx = nodebox.getX();
	double uly = nodebox.getY();
	double lrx = ulx + nodebox.getWidth();
	double lry = uly + nodebox.getHeight();
	double[] sidecnt = new double[4];

	// Preferred side of other end
	Edge firstEdge = (Edge) sharers.first();
	Placement otherEndPref = Placement.forTarget(graph, firstEdge);
	if (otherEndPref != null && !otherEndPref.isAtAnySide()) {
	    if (otherEndPref.isAtSouth()) {
		++sidecnt[0];
	    }
	    if (otherEndPref.isAtNorth()) {
		++sidecnt[1];
	    }
	    if (otherEndPref.isAtEast()) {
		++sidecnt[2];
	    }
	    if (otherEndPref.isAtWest()) {
		++sidecnt[3];
	    }
	}

	// Every count added in this loop is a whole point, as are the counts added above.
	for (EdgeCursor ec = sharers.cursor(); ec.ok(); ec.next()) {
	    // Check the preferred side settings of the edges themselves
	    Edge e = ec.edge();
	    Placement edgePref = Placement.forSource(graph, e);
	    if (edgePref != null && !edgePref.isAtAnySide()) {
		if (edgePref.isAtNorth()) {
		    ++sidecnt[0];
		}
		if (edgePref.isAtSouth()) {
		    ++sidecnt[1];
		}
		if (edgePref.isAtWest()) {
		    ++sidecnt[2];
		}
		if (edgePref.isAtEast()) {
		    ++sidecnt[3];
		}
	    }

	    // Count the side on which the source node lies
	    Node mate = e.source();
	    NodeBox matebox = graph.getBox(mate);
	    // North
	    if ((matebox.getY() + matebox.getHeight()) < uly) {
		++sidecnt[0];
	    }

	    // South
	    if (matebox.getY() > lry) {
		++sidecnt[1];
	    }

	    // West
	    if ((matebox.getX() + matebox.getWidth()) < ulx) {
		++sidecnt[2];
	    }

	    // East
	    if (matebox.getX() > lrx) {
		++sidecnt[3];
	    }
	}

	// Because the other counts are whole numbers, the half point only breaks ties between the two
	// axes and never overturns a lead. For example, north 1 and west 1 with a horizontal spread
	// gives west 1.5, so the result is WEST.
	if (isSpreadHorizontal(graph, sharers)) {
	    sidecnt[2] += 0.5;
	    sidecnt[3] += 0.5;
	} else {
	    sidecnt[0] += 0.5;
	    sidecnt[1] += 0.5;
	}

	maxCount = sidecnt[0];
	side = NORTH;
	if (sidecnt[1] > maxCount) {
	    maxCount = sidecnt[1];
	    side = SOUTH;
	}
	if (sidecnt[2] > maxCount) {
	    maxCount = sidecnt[2];
	    side = WEST;
	}
	if (sidecnt[3] > maxCount) {
	    maxCount = sidecnt[3];
	    side = EAST;
	}

	return side;
    }


    // Return true if the centers of the source nodes of the given edges
    // vary more in y than in x.
    static boolean isSpreadHorizontal(LayoutGraph graph, EdgeList sharers)
    {
	double midsx = 0;
	double midsy = 0;
	for (EdgeCursor pec = sharers.cursor(); pec.ok(); pec.next()) {
	    Edge pe = pec.edge();
	    midsx += graph.getCenterX(pe.source());
	    midsy += graph.getCenterY(pe.source());
	}
	// An empty list makes these means NaN, but both sums below then stay 0, so the result is
	// false.
	midsx /= sharers.size();
	midsy /= sharers.size();

	double varmix = 0;
	double varmiy = 0;
	for (EdgeCursor mpec = sharers.cursor(); mpec.ok(); mpec.next()) {
	    // These are sums of squared deviations, not divided by the count. Both axes share the same
	    // count, so the comparison is unaffected. For example, sources at (0,0) and (0,10) give 0
	    // for x and 50 for y, so the result is true.
	    varmix += ((midsx - graph.getCenterX(mpec.edge().source())) * (midsx - graph.getCenterX(mpec.edge().source())));
	    varmiy += ((midsy - graph.getCenterY(mpec.edge().source())) * (midsy - graph.getCenterY(mpec.edge().source())));
	}
	return (varmiy > varmix);
    }


    // Common operations:

    // Find the opposite of a side (north, south, east, or west)
    public static byte oppositeSide(byte side)
    {
	byte result = NONE;
	switch (side) {
	case NORTH:
	    result = SOUTH;
	    break;
	case SOUTH:
	    result = NORTH;
	    break;
	case EAST:
	    result = WEST;
	    break;
	case WEST:
	    result = EAST;
	    break;
	// NONE and unknown values map to NONE.
	case NONE:
	default:
	    break;
	}
	return result;
    }


    // Check if two points are on a vertical edge
    public static boolean sameX(Point p1, Point p2)
    {
	// This is an exact double comparison with no tolerance.
	return p1.x == p2.x;
    }


    // Check if two points are on a horizontal edge
    public static boolean sameY(Point p1, Point p2)
    {
	return p1.y == p2.y;
    }
}
