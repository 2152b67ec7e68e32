package app.layout.hierarchy.upward;

/**
 * Marks a layouter that lays out a graph copy by upward layering: edges of
 * state 1 (see {@link EdgeStateMap}) point from a later to an earlier node of
 * the order.
 */
public interface UpwardLayering
{
}
