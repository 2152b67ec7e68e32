package app.render.pipeline;

/**
 * Merges rendered targets into the main target
 *
 */
public interface Merger {

    /**
     * PartitionedRenderer passes a partition's copied cursor as t1 and the main target as t2.
     */
    public void combine(app.layout.LayoutGraph layout, Resolver resolver, Cursor t1, Cursor t2);

}

/* EOF */
