package app.layout;

import app.graph.DataValue;
import app.graph.Edge;

/**
 * Side of its node at which an edge end is placed.  A strong placement
 * also keeps the end's point; a weak one names the side only.
 */
public class Placement
{
	public static final byte ANY_SIDE = 0;

	public static final byte NORTH = 1;

	public static final byte SOUTH = 2;

	public static final byte EAST = 4;

	public static final byte WEST = 8;

	private final byte side;

	private final boolean strong;

	private Placement(byte side, boolean strong)
	{
		this.side = side;
		this.strong = strong;
	}

	/**
	 * @param side one of ANY_SIDE, NORTH, SOUTH, EAST and WEST
	 * @param strong whether the end also keeps its point
	 */
	public static Placement create(byte side, boolean strong)
	{
		return new Placement(side, strong);
	}

	/** Returns the placement of the edge's source end, or null where none is registered. */
	public static Placement forSource(LayoutGraph graph, Edge edge)
	{
		return read(graph.getData(LayoutKeys.SOURCE_PLACEMENT_KEY), edge);
	}

	/** Returns the placement of the edge's target end, or null where none is registered. */
	public static Placement forTarget(LayoutGraph graph, Edge edge)
	{
		return read(graph.getData(LayoutKeys.TARGET_PLACEMENT_KEY), edge);
	}

	private static Placement read(DataValue placements, Edge edge)
	{
		return placements == null ? null : (Placement) placements.slotFor(edge);
	}

	public byte getSide()
	{
		return side;
	}

	public boolean isStrong()
	{
		return strong;
	}

	public boolean isAtAnySide()
	{
		return side == ANY_SIDE;
	}

	public boolean isAtNorth()
	{
		return side == NORTH;
	}

	public boolean isAtSouth()
	{
		return side == SOUTH;
	}

	public boolean isAtEast()
	{
		return side == EAST;
	}

	public boolean isAtWest()
	{
		return side == WEST;
	}
}
