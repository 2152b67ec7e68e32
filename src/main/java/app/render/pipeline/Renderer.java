package app.render.pipeline;

/**
 * Generic definition for renderers
 *
 */
public interface Renderer {

    /**
     * PartitionedRenderer calls this once per partition, each time on a fresh copy of target.
     */
    public void render(app.layout.LayoutGraph layout, Cursor target, Resolver resolver);

}

/* EOF */
