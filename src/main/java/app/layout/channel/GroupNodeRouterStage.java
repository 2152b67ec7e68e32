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
        super(layouter);
    }


    public boolean applies(LayoutGraph graph) {
        if (getDelegate() == null) {
            return true;
        }
        // Installs the bypass as this stage's delegate, so the routeGroups call below reaches the
        // bypass instead of the real delegate. bypassStage.applies then puts the original delegate
        // back and returns the result, so it must run after routeGroups or the delegate stays
        // replaced.
        BypassStage bypassStage = new BypassStage(this);
        routeGroups(graph);
        return bypassStage.applies(graph);
    }

    // Temporarily replaces the delegate of the owner and records whether the
    // original delegate accepted every graph routed through it.
    class BypassStage extends AbstractLayouter {
        boolean passed;
        LayoutKeys previousStage;
        LayouterDecorator owner;

        public BypassStage(LayouterDecorator o) {
            passed = true;
            previousStage = o.getDelegate();
            owner = o;
            o.setDelegate(this);
        }

        public void routeGroups(LayoutGraph graph) {
            if (!getDelegate().applies(graph)) {
                passed = false;
            }
        }

        public boolean applies(LayoutGraph graph) {
            owner.setDelegate(previousStage);
            return passed;
        }
    }

    boolean addsBendNodes = true;

    public void routeGroups(final LayoutGraph graph) {
        OrthogonalEdgeRouter router = findGroupStage();
        DataValue selections = graph.getData(SelectionKeys.NODE_SELECTOR);
        boolean addBendNodes = addsBendNodes;

        // lets check the additional bend nodes
        if (router != null && router.getMinimumSpacing() <= 0) {
            addBendNodes = false;
        }

        if (!NodeGroups.hasGroups(graph) && router != null) {
            final CostModel costModel = graph.newCostModel();
            final CostModel costModel2 = graph.newCostModel();
            final EdgeList edges = new EdgeList();
            final NodeList nodes = new NodeList();
            final ArrayMap bendNodes = graph.newArrayMap();

            if (addBendNodes)
                graph.setData(groupBorderNodeKey, bendNodes);

            final NodeGroups groups = new NodeGroups(graph);

            for (NodeCursor nc = graph.nodes(); nc.hasNext(); ) {
                Node n = nc.node();
                if (selections.test(n)) {
                    edges.addAll(n.getEdges());
                    nodes.add(n);

                    if (addBendNodes) {
                        // The bend node sits at the removed node's top-left corner, and its
                        // self-loop runs through the other three corners, outlining the box. For a
                        // box at (10, 20) of size 30x40 the bends are (40, 20), (40, 60) and (10,
                        // 60).
                        Node bn = graph.createNode();
                        NodeBox nb = graph.getBox(n);
                        graph.setSize(bn, router.getNodeSize(), router.getNodeSize());
                        graph.setLocation(bn, nb.getX(), nb.getY());
                        BendList bends = new BendList();
                        bends.add(new Point(nb.getX() + nb.getWidth(), nb.getY()));
                        bends.add(new Point(nb.getX() + nb.getWidth(), nb.getY() + nb.getHeight()));
                        bends.add(new Point(nb.getX(), nb.getY() + nb.getHeight()));

                        Edge e = graph.createEdge(bn, bn);
                        graph.setPath(e, bends);

                        bendNodes.put(bn, true);
                    }

                    graph.removeNode(n);
                }
                nc.next();
            }

            DataValue ef = graph.getData(LayoutKeys.EDGE_FILTER_KEY);
            DataValue nf = graph.getData(LayoutKeys.NODE_FILTER_KEY);
            final byte stage = router.getStage();

            // first stage
            ElementFilter ef1 = (Object ce) -> {
                Edge e = (Edge)ce;

                // In router stage 2 an edge must also pass the edge filter that was set before
                // this stage replaced it.
                if (stage == 2) {
                    if (!ef.test(e)){
                        return false;
                    }
                }

                if (stage == 4) {
                    if (!nf.test(e.source()) && !nf.test(e.target())) {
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

            graph.setFilter(LayoutKeys.EDGE_FILTER_KEY, ef1);
            getDelegate().routeGroups(graph);


            // second stage
            ElementFilter ef2 = (Object ce) -> {
                Edge e = (Edge)ce;

                if (stage == 2) {
                    if (!ef.test(e)){
                        return false;
                    }
                }

                if (stage == 4) {
                    if (!nf.test(e.source()) && nf.test(e.target())) {
                        return false;
                    }
                } else {
                    if (bendNodes.contains(e.source())) return false;
                }
                // Later passes route only edges with at least one selected endpoint.
                if (selections.test(e.source()) || selections.test(e.target())) {
                    return true;
                }

                return false;
            };

            graph.setFilter(LayoutKeys.EDGE_FILTER_KEY, ef2);
            int pass = 1;

            EdgeList edgesList = new EdgeList(edges.edges());
            Set nodeSet = new HashSet();
            EdgeList workList = new EdgeList();

            // Each pass takes a batch of edges whose non-fixed endpoints share no group chain or
            // group members with another edge in the batch, then routes only that batch. The first
            // remaining edge is always taken because nodeSet starts empty, so every pass uses up
            // at least one edge and the loop ends after at most as many passes as there are
            // collected edges.
            while (true) {
                workList.clear();
                nodeSet.clear();
                for (Bend b = edgesList.head(); b != null; b = b.next()) {
                    Edge e = (Edge)b.value();
                    if (nodeSet.contains(e.source())
                            || nodeSet.contains(e.target())) continue;
                    if (!graph.isFixed(e.source())) {
                        for (Node n = groups.next(e.source());
                             n != null; n = groups.next(n)) {
                            nodeSet.add(n);
                        }
                        nodeSet.addAll(groups.members(e.source()));
                    }
                    if (!graph.isFixed(e.target())) {
                        for (Node n = groups.next(e.target());
                             n != null; n = groups.next(n)) {
                            nodeSet.add(n);
                        }
                        nodeSet.addAll(groups.members(e.target()));
                    }
                    workList.add(e);
                    edgesList.removeCell(b);
                }
                if (workList.isEmpty()) break;
                // set the work list non fixed
                for (EdgeCursor ec = workList.edges(); ec.hasNext(); ) {
                    Edge e = (Edge)ec.edge();
                    // Only non-fixed endpoints are unplaced, so the router may move them while
                    // fixed ones keep their positions.
                    if (!graph.isFixed(e.source())) {
                        graph.unplaceNode(e.source());
                    }
                    if (!graph.isFixed(e.target())) {
                        graph.unplaceNode(e.target());
                    }
                    if (!graph.hasBends(e)) graph.resetBends(e);
                    ec.next();
                }
                getDelegate().routeGroups(graph);
                // repackage the graph
                for (EdgeCursor ec = workList.edges(); ec.hasNext(); ) {
                    Edge e = (Edge)ec.edge();
                    // A selected source is swapped for a 5x5 stub at the first bend, and the
                    // original source is kept in costModel for the restore step. The bends are
                    // read before reconnect and written back after it so the routed path is kept.
                    if (selections.test(e.source())) {
                        Node n = graph.createNode();
                        graph.setSize(n, 5, 5);
                        BendList bl = graph.getBends(e);
                        graph.setLocation(n, (Point)bl.getFirst());
                        Node src = e.source();
                        graph.reconnect(e, n, e.target());
                        graph.setBends(e, bl);
                        costModel.put(e, src);
                    }
                    // The same for a selected target: the stub goes at the last bend and the
                    // original target is kept in costModel2.
                    if (selections.test(e.target())) {
                        Node n = graph.createNode();
                        graph.setSize(n, 5, 5);
                        BendList bl = graph.getBends(e);
                        graph.setLocation(n, (Point)bl.getLast());
                        Node trg = e.target();
                        graph.reconnect(e, e.source(), n);
                        graph.setBends(e, bl);
                        costModel2.put(e, trg);
                    }
                    ec.next();
                }
                // remove all fixed nodes.
                for (NodeCursor nc = nodes.cursor(); nc.hasNext(); ) {
                    if (graph.isFixed(nc.node())) {
                        graph.removeNode(nc.node());
                    }
                    nc.next();
                }
            }

            // graph is done put everything back.
            for (NodeCursor nc = nodes.cursor(); nc.hasNext(); ) {
                if (!graph.isFixed(nc.node())) graph.unplaceNode(nc.node());
                nc.next();
            }

            // Reconnects each collected edge to the nodes recorded for its stub ends, keeps the
            // routed bends, then deletes the stubs.
            for (EdgeCursor ec = edges.edges(); ec.hasNext(); ) {
                Edge e = ec.edge();
                Node src = (Node)costModel.get(e);
                Node srcOld = null;
                Node trg = null;
                Node trgOld = null;
                if (src == null) {
                    src = e.source();
                } else {
                    srcOld = e.source();
                }

                trg = (Node)costModel2.get(e);
                if (trg == null) {
                    trg = e.target();
                } else {
                    trgOld = e.target();
                }

                BendList bl = graph.getBends(e);
                graph.reconnect(e, src, trg);
                graph.setBends(e, bl);

                if (srcOld != null) graph.deleteNode(srcOld);
                // This check keeps a node from being deleted twice.
                if ((trgOld != null) && (trgOld != srcOld)) graph.deleteNode(trgOld);
                ec.next();
            }

            // remove all bend nodes
            for (NodeCursor nc = graph.nodes(); nc.hasNext(); ) {
                if (bendNodes.contains(nc.node())) {
                    graph.deleteNode(nc.node());
                }
                nc.next();
            }

            // cleanup
            router.setStage(stage);

            // Drops the temporary filter and puts back the caller's filter if one was set.
            graph.removeData(LayoutKeys.EDGE_FILTER_KEY);
            if (ef != null) {
                graph.setFilter(LayoutKeys.EDGE_FILTER_KEY, ef);
            }

            graph.dispose(costModel);
            graph.dispose(costModel2);

            graph.dispose(bendNodes);
            groups.dispose();

            return;
        }

        getDelegate().routeGroups(graph);
    }

    /**
     * Walks the decorator chain from the delegate and returns the first OrthogonalEdgeRouter, or
     * null if the chain ends without one.
     */
    OrthogonalEdgeRouter findGroupStage() {
        LayoutKeys cl = getDelegate();
        while (cl instanceof LayouterDecorator) {
            if (cl instanceof OrthogonalEdgeRouter) {
                return (OrthogonalEdgeRouter)cl;
            }
            cl = ((LayouterDecorator)cl).getDelegate();
        }
        return null;
    }
}
