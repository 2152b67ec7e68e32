package app.render.pipeline;

/**
 * Merges rendered targets into the main target
 *
 */
public interface Merger {

    /**
     * PartitionedRenderer passes a partition's copied cursor as copy and the main target as target.
     */
    public void combine(app.layout.LayoutGraph layout, Resolver resolver, Cursor copy, Cursor target);

}

/* EOF */
