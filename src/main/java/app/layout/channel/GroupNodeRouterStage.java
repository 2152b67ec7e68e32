package app.layout.channel;

import app.geom.Point;
import app.graph.ArrayMap;
import app.graph.Bend;
import app.graph.BendList;
import app.graph.CostModel;
import app.graph.DataValue;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.LayouterDecorator;
import app.layout.NodeBox;
import app.layout.util.NodeGroups;
import app.layout.util.SelectionKeys;
import app.util.ElementFilter;

import java.util.HashSet;
import java.util.Set;

public class GroupNodeRouterStage extends AbstractLayouter {

    boolean routingDisabled = false;
    static final Object groupBorderNodeKey = "GroupNodeRouterStage#GROUP_BORDER_NODE_DBKEY";


    public GroupNodeRouterStage() {
    }

    public GroupNodeRouterStage(LayoutKeys layouter) {
        setCoreLayouter(layouter);
    }


    public boolean accepts(LayoutGraph graph) {
        if (getCoreLayouter() == null) {
            return true;
        }
        // Installs the bypass as this stage's delegate, so the route call below reaches the
        // bypass instead of the real delegate. bypassStage.accepts then puts the original delegate
        // back and returns the result, so it must run after route or the delegate stays
        // replaced.
        BypassStage bypassStage = new BypassStage(this);
        route(graph);
        return bypassStage.accepts(graph);
    }

    // Temporarily replaces the delegate of the owner and records whether the
    // original delegate accepted every graph routed through it.
    class BypassStage extends AbstractLayouter {
        boolean passed;
        LayoutKeys previousStage;
        LayouterDecorator owner;

        public BypassStage(LayouterDecorator owner) {
            passed = true;
            previousStage = owner.getCoreLayouter();
            // The bypass leads on to the original delegate, so the router is still found behind it.
            setCoreLayouter(previousStage);
            this.owner = owner;
            owner.setCoreLayouter(this);
        }

        public void route(LayoutGraph graph) {
            if (!getCoreLayouter().accepts(graph)) {
                passed = false;
            }
        }

        public boolean accepts(LayoutGraph graph) {
            owner.setCoreLayouter(previousStage);
            return passed;
        }
    }

    boolean addsBendNodes = true;

    public void route(final LayoutGraph graph) {
        OrthogonalEdgeRouter router = findOrthogonalRouter();
        DataValue selections = graph.getData(SelectionKeys.NODE_SELECTOR);
        boolean addBendNodes = addsBendNodes;

        // lets check the additional bend nodes
        if (router != null && router.getMinimumDistance() <= 0) {
            addBendNodes = false;
        }

        if (!NodeGroups.hasGroups(graph) && router != null && selections != null) {
            final CostModel originalSource = graph.createEdgeMap();
            final CostModel originalTarget = graph.createEdgeMap();
            final EdgeList edges = new EdgeList();
            final NodeList nodes = new NodeList();
            final ArrayMap bendNodes = graph.createNodeMap();

            if (addBendNodes)
                graph.setData(groupBorderNodeKey, bendNodes);

            final NodeGroups groups = new NodeGroups(graph);

            for (NodeCursor nc = graph.nodes(); nc.ok(); ) {
                Node n = nc.node();
                if (selections.contains(n)) {
                    edges.addAll(n.edges());
                    nodes.add(n);

                    if (addBendNodes) {
                        // The bend node sits at the removed node's top-left corner, and its
                        // self-loop runs through the other three corners, outlining the box. For a
                        // box at (10, 20) of size 30x40 the bends are (40, 20), (40, 60) and (10,
                        // 60).
                        Node bn = graph.createNode();
                        NodeBox nb = graph.getBox(n);
                        graph.setSize(bn, router.getMinimumDistance(), router.getMinimumDistance());
                        graph.setLocation(bn, nb.getX(), nb.getY());
                        BendList bends = new BendList();
                        bends.add(new Point(nb.getX() + nb.getWidth(), nb.getY()));
                        bends.add(new Point(nb.getX() + nb.getWidth(), nb.getY() + nb.getHeight()));
                        bends.add(new Point(nb.getX(), nb.getY() + nb.getHeight()));

                        Edge e = graph.createEdge(bn, bn);
                        graph.setBends(e, bends);

                        bendNodes.set(bn, true);
                    }

                    graph.removeNode(n);
                }
                nc.next();
            }

            DataValue ef = graph.getData(LayoutKeys.SELECTED_EDGES);
            DataValue nf = graph.getData(LayoutKeys.SELECTED_NODES);
            final byte stage = router.getStage();

            // first stage
            ElementFilter firstPassFilter = (Object ce) -> {
                Edge e = (Edge)ce;

                // In router stage 2 an edge must also pass the edge filter that was set before
                // this stage replaced it. Where none was set, or no node filter in stage 4, no edge
                // passes, as the router alone then routes none.
                if (stage == 2) {
                    if (ef == null || !ef.contains(e)){
                        return false;
                    }
                }

                if (stage == 4) {
                    if (nf == null || (!nf.contains(e.source()) && !nf.contains(e.target()))) {
                        return false;
                    }
                } else {
                    // The outline self-loops are never routed.
                    if (bendNodes.contains(e.source())) return false;
                }

                return true;
            };


            // lets perform the first pass
            router.setStage((byte) 2);

            graph.setData(LayoutKeys.SELECTED_EDGES, firstPassFilter);
            getCoreLayouter().route(graph);


            // second stage
            ElementFilter batchFilter = (Object ce) -> {
                Edge e = (Edge)ce;

                if (stage == 2) {
                    if (ef == null || !ef.contains(e)){
                        return false;
                    }
                }

                if (stage == 4) {
                    if (nf == null || (!nf.contains(e.source()) && !nf.contains(e.target()))) {
                        return false;
                    }
                } else {
                    if (bendNodes.contains(e.source())) return false;
                }
                // Later passes route only edges with at least one selected endpoint.
                if (selections.contains(e.source()) || selections.contains(e.target())) {
                    return true;
                }

                return false;
            };

            graph.setData(LayoutKeys.SELECTED_EDGES, batchFilter);

            EdgeList remaining = new EdgeList(edges.cursor());
            Set nodeSet = new HashSet();
            EdgeList workList = new EdgeList();

            // Each pass takes a batch of edges whose endpoints out of the graph share no group chain or
            // group members with another edge in the batch, then routes only that batch. The first
            // remaining edge is always taken because nodeSet starts empty, so every pass uses up
            // at least one edge and the loop ends after at most as many passes as there are
            // collected edges.
            while (true) {
                workList.clear();
                nodeSet.clear();
                for (Bend b = remaining.firstCell(); b != null; b = b.next()) {
                    Edge e = (Edge)b.getData();
                    if (nodeSet.contains(e.source())
                            || nodeSet.contains(e.target())) continue;
                    if (!graph.contains(e.source())) {
                        for (Node n = groups.parentGroup(e.source());
                             n != null; n = groups.parentGroup(n)) {
                            nodeSet.add(n);
                        }
                        nodeSet.addAll(groups.members(e.source()));
                    }
                    if (!graph.contains(e.target())) {
                        for (Node n = groups.parentGroup(e.target());
                             n != null; n = groups.parentGroup(n)) {
                            nodeSet.add(n);
                        }
                        nodeSet.addAll(groups.members(e.target()));
                    }
                    workList.add(e);
                    remaining.removeCell(b);
                }
                if (workList.isEmpty()) break;
                // put the work list into the graph
                for (EdgeCursor ec = workList.cursor(); ec.ok(); ) {
                    Edge e = ec.edge();
                    // Only the endpoints out of the graph, the selected nodes, are put back; the
                    // others are in it already.
                    if (!graph.contains(e.source())) {
                        graph.reinsertNode(e.source());
                    }
                    if (!graph.contains(e.target())) {
                        graph.reinsertNode(e.target());
                    }
                    if (!graph.contains(e)) graph.reinsertEdge(e);
                    ec.next();
                }
                getCoreLayouter().route(graph);
                // repackage the graph
                for (EdgeCursor ec = workList.cursor(); ec.ok(); ) {
                    Edge e = ec.edge();
                    // A selected source is swapped for a 5x5 stub at the first bend (at the target
                    // end where there is none), and the original source is kept in originalSource for the
                    // restore step. The bends are read before reconnect and written back after it so
                    // the routed path is kept.
                    if (selections.contains(e.source())) {
                        Node n = graph.createNode();
                        graph.setSize(n, 5, 5);
                        BendList bl = graph.getBends(e);
                        graph.setLocation(n, graph.getPath(e)[1].x, graph.getPath(e)[1].y);
                        Node src = e.source();
                        graph.changeEdge(e, n, e.target());
                        graph.setBends(e, bl);
                        originalSource.set(e, src);
                    }
                    // The same for a selected target: the stub goes at the last bend (at the source
                    // end where there is none) and the original target is kept in originalTarget.
                    if (selections.contains(e.target())) {
                        Node n = graph.createNode();
                        graph.setSize(n, 5, 5);
                        BendList bl = graph.getBends(e);
                        graph.setLocation(n, graph.getPath(e)[bl.size()].x, graph.getPath(e)[bl.size()].y);
                        Node trg = e.target();
                        graph.changeEdge(e, e.source(), n);
                        graph.setBends(e, bl);
                        originalTarget.set(e, trg);
                    }
                    ec.next();
                }
                // take the selected nodes out again.
                for (NodeCursor nc = nodes.cursor(); nc.ok(); ) {
                    if (graph.contains(nc.node())) {
                        graph.removeNode(nc.node());
                    }
                    nc.next();
                }
            }

            // graph is done put everything back.
            for (NodeCursor nc = nodes.cursor(); nc.ok(); ) {
                if (!graph.contains(nc.node())) graph.reinsertNode(nc.node());
                nc.next();
            }

            // Reconnects each collected edge to the nodes recorded for its stub ends, keeps the
            // routed bends, then deletes the stubs.
            for (EdgeCursor ec = edges.cursor(); ec.ok(); ) {
                Edge e = ec.edge();
                Node src = (Node)originalSource.slotFor(e);
                Node srcStub = null;
                Node trg = null;
                Node trgStub = null;
                if (src == null) {
                    src = e.source();
                } else {
                    srcStub = e.source();
                }

                trg = (Node)originalTarget.slotFor(e);
                if (trg == null) {
                    trg = e.target();
                } else {
                    trgStub = e.target();
                }

                BendList bl = graph.getBends(e);
                graph.changeEdge(e, src, trg);
                graph.setBends(e, bl);

                if ((srcStub != null) && (srcStub != src)) graph.removeNode(srcStub);
                // These checks keep a node from being deleted twice, and a self-loop listed twice
                // from deleting its own node on its second visit.
                if ((trgStub != null) && (trgStub != srcStub) && (trgStub != trg)) graph.removeNode(trgStub);
                ec.next();
            }

            // remove all bend nodes
            for (NodeCursor nc = graph.nodes(); nc.ok(); ) {
                if (bendNodes.contains(nc.node())) {
                    graph.removeNode(nc.node());
                }
                nc.next();
            }

            // cleanup
            router.setStage(stage);

            // Drops the temporary filter and puts back the caller's filter if one was set.
            graph.removeData(LayoutKeys.SELECTED_EDGES);
            if (ef != null) {
                graph.setData(LayoutKeys.SELECTED_EDGES, ef);
            }

            graph.dispose(originalSource);
            graph.dispose(originalTarget);

            graph.dispose(bendNodes);
            groups.dispose();

            return;
        }

        getCoreLayouter().route(graph);
    }

    /**
     * Walks the decorator chain from the delegate and returns the first OrthogonalEdgeRouter, or
     * null if the chain ends without one.
     */
    OrthogonalEdgeRouter findOrthogonalRouter() {
        LayoutKeys cl = getCoreLayouter();
        while (cl instanceof LayouterDecorator) {
            if (cl instanceof OrthogonalEdgeRouter) {
                return (OrthogonalEdgeRouter)cl;
            }
            cl = ((LayouterDecorator)cl).getCoreLayouter();
        }
        return null;
    }
}
