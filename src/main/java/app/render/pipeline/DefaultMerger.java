package app.render.pipeline;

import app.graph.NodeCursor;
import app.layout.LayoutGraph;

/**
 * Merges a part's rendered copy of the target back into the main target,
 * layer by layer.  The nodes of a layer of the copy that the layout graph
 * holds, those of the part just rendered, are bound to the main target's
 * region of the same kind at the same index.
 */
public class DefaultMerger implements Merger
{
	public void combine(LayoutGraph layout, Resolver resolver, Cursor copy, Cursor target)
	{
		for (int i = 0; i < copy.size(); i++)
		{
			Region layer = copy.cellAt(i);
			for (NodeCursor c = layer.getChildren().cursor(); c.ok(); c.next())
			{
				if (layout.contains(c.node()))
					target.cellFor(layer.getKind(), i).bind(c.node());
			}
		}
	}
}
