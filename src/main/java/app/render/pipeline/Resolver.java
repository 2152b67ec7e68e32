package app.render.pipeline;

/**
 * Resolvers provide data for nodes and edges
 *
 */
public interface Resolver {

    /**
     * The same resolver is passed to the Renderer and the Merger for every partition.
     */
    public EdgeLists resolveKey(app.base.Edge edge);
    public NodeInfo resolveNode(app.base.Node node);

}

/* EOF */
