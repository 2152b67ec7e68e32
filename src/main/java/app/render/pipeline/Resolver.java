package app.render.pipeline;

/**
 * Resolvers provide data for nodes and edges
 *
 */
public interface Resolver {

    /**
     * The same resolver is passed to the Renderer and the Merger for every partition.
     */
    public NodeInfo resolveEdge(app.graph.Edge edge);
    public EdgeLists resolveNode(app.graph.Node node);

}

/* EOF */
