package app.render.pipeline;

/**
 * A single region within a cursor
 *
 */
public interface Region {

    /**
     * Region kind codes; Cursor.cellFor takes one of these bytes together with an index to pick a
     * region.
     */
    public static final byte KIND_ZERO = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;
    public static final byte KIND_THREE = 3;

    public byte getKind();
    public int getCount();
    public app.base.NodeList getChildren();
    public void reset();
    public void bind(app.base.Node node);
    public app.base.BendList getLayout();
    public void setLayout(app.base.NodeList layout);
    public void attach(app.base.Node node);
    public void detach(app.base.Edge edge);

}

/* EOF */
