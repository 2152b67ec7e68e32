package app.render.pipeline;

import app.graph.Edge;
import app.graph.Node;
import app.layout.Placement;

import java.util.Collection;

/**
 * Layout data of a graph element, obtained from a {@link Resolver}.
 */
public interface NodeInfo
{
	/**
	 * Interface fields are implicitly final, so these are constants despite the missing modifier.
	 */
	public static byte NONE = 0;

	public static byte LEFT = 1;

	public static byte RIGHT = 2;

	public static byte TOP = 3;

	public static byte BOTTOM = 4;

	public static byte CENTER = 5;

	public static byte FREE = 6;

	/**
	 * Returns the kind of this data.
	 */
	public abstract byte getKind();

	public abstract Node getNode();

	public abstract Edge getEdge();

	/**
	 * Returns the port at the source end.
	 */
	public abstract Placement getStartPort();
	
	public abstract Collection getIncoming();

	/**
	 * Returns the port at the target end.
	 */
	public abstract Placement getEndPort();
	
	public abstract Collection getOutgoing();

	public abstract Object getData();

	public abstract Object getLabel();

	public abstract Object getOwner();

	public abstract boolean isReversed();

	public abstract boolean isForward();

	public abstract LayoutParams getParams();

	public abstract boolean isVisited();

	/**
	 * HierarchicalLayout reads isForward to decide how the edges around a same-layer dummy node
	 * are oriented.
	 */
	public void setForward(boolean forward);
}
