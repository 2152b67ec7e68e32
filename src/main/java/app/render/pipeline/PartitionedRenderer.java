/*
 * Renders a layout graph into a target, directly when there is one partition and otherwise once
 * per partition. Nodes are grouped into one BendList per partition by the node index, the groups
 * are optionally sorted, and each group is patched in, rendered into a copy of the target and
 * merged back through the Merger. The node index is released in the finally block, even when
 * rendering throws.
 */
package app.render.pipeline;

/**
 * Splits rendering pipeline across partitions
 *
 */
public class PartitionedRenderer implements Renderer {

    private Renderer renderer;
    private Merger merger;
    /**
     * A null comparator means the partition groups keep their index order.
     */
    private java.util.Comparator comparator;

    /**
     * Uses a DefaultMerger and no comparator, so the groups are not sorted.
     */
    public PartitionedRenderer(Renderer renderer) {
	this(renderer, new DefaultMerger(), null);
    }

    public PartitionedRenderer(Renderer renderer, Merger merger, java.util.Comparator comparator) {
	// The comparator may be null, but the renderer and merger may not.
	if (renderer == null || merger == null) throw new NullPointerException();
	this.comparator = comparator;
	this.merger = merger;
	this.renderer = renderer;
    }

    public void render(app.layout.LayoutGraph layout, Cursor target, Resolver resolver) {
	final Renderer r = this.getRenderer();
	final Merger m = this.getMerger();
	final app.graph.ArrayMap index = layout.nodeIndex();
	try {
	    final int npartitions = app.kshortest.Partitions.count(layout, index);
	    if (npartitions == 1) {
		/* special case for single partition */
		r.render(layout, target, resolver);
	    } else {
		final app.graph.BendList[] nodes = new app.graph.BendList[npartitions];
		for (int i=0; i < nodes.length; i++) {
		    nodes[i] = new app.graph.BendList();
		}
		for (app.graph.NodeCursor c = layout.nodes(); c.ok(); c.next()) {
		    // indexOf must give 0..npartitions-1, or the array store throws.
		    nodes[index.indexOf(c.node())].add(c.node());
		}
		this.sortGroups(nodes, index);
		final app.util.PatchBuilder patches = new app.util.PatchBuilder(layout, index);
		for (int i=0; i < npartitions; i++) {
		    // After sorting, the group at position i need not be partition i, so the patch offset
		    // comes from the group's first node.
		    int off = index.indexOf(nodes[i].first());
		    patches.patch(off);
		    // Each partition renders into its own copy of the target, and the merger then folds
		    // that copy into the target.
		    Cursor copy = target.copy();
		    r.render(layout, copy, resolver);
		    m.combine(layout, resolver, copy, target);
		}
		// Called once, after every partition has been patched, rendered and merged.
		patches.finish();
	    }
	} finally {
	    layout.release(index);
	}
    }

    /**
     * Sorts partitions
     */
    protected void sortGroups(app.graph.BendList[] nodes, app.graph.DataValue index) {
	java.util.Comparator c = this.getComparator();
	if (c != null) {
	    java.util.Arrays.sort(nodes, c);
	}
    }

    /**
     * Returns current renderer
     */
    public Renderer getRenderer() {
	return this.renderer;
    }

    /**
     * Assigns renderer to use for each partition
     */
    public void setRenderer(Renderer renderer) {
	if (renderer == null) throw new NullPointerException();
	this.renderer = renderer;
    }

    /**
     * Returns current merger
     */
    public Merger getMerger() {
	return this.merger;
    }

    /**
     * Assigns merger to use for partitions
     */
    public void setMerger(Merger merger) {
	if (merger == null) throw new NullPointerException();
	this.merger = merger;
    }

    /**
     * Returns current comparator
     */
    public java.util.Comparator getComparator() {
	return this.comparator;
    }

    /**
     * Sets comparator to use for partitions
     */
    public void setComparator(java.util.Comparator comparator) {
	// Passing null turns sorting off.
	this.comparator = comparator;
    }

}

/* EOF */
