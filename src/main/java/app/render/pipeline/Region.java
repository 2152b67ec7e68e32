/*
 * Describes one region of a cursor: a byte kind, a count, child nodes, a BendList layout, and the
 * binding, attaching and detaching of graph elements.
 */
package app.render.pipeline;

/**
 * A single region within a cursor
 *
 */
public interface Region {

    /**
     * The four kind values run from 0 to 3.
     */
    public static final byte KIND_ZERO = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;
    public static final byte KIND_THREE = 3;

    public byte getKind();
    public int getCount();
    public app.graph.NodeList getChildren();
    public void reset();
    public void bind(app.graph.Node node);
    public app.graph.BendList getLayout();
    public void setLayout(app.graph.NodeList layout);
    public void attach(app.graph.Node node);
    public void detach(app.graph.Edge edge);

}

/* EOF */
