package app.layout.channel;

import app.graph.DataValue;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.util.ElementFilter;

// Edge router that runs a node stage followed by an edge stage.
public class ChannelEdgeRouter extends AbstractLayouter{

  public ChannelEdgeRouter() {

    // Both stages look up their affected edges under the same key by default.
    AffectedEdgesStage ns = new AffectedEdgesStage();
    ns.setAffectedKey(AFFECTED_EDGES_KEY);
    nodeStage = ns;
    EdgeStage es = new EdgeStage();
    es.setAffectedKey(AFFECTED_EDGES_KEY);
    edgeStage = es;
  }



  private LayoutKeys nodeStage;

  private LayoutKeys edgeStage;

  public boolean accepts(LayoutGraph graph) {
    // Without a core layouter, every graph is accepted.
    LayoutKeys stage = getCoreLayouter();
    if (stage != null) {
      return stage.accepts(graph);
    }
    return true;
  }
  

  // Runs the node stage, then the edge stage. An orthogonal edge router
  // used as node stage is wrapped in a group node router stage.
  public void route(LayoutGraph graph) {

    // prepare runs before either stage. The node stage always runs before the edge stage, and a
    // null stage is skipped.
    prepare(graph);

    if (nodeStage != null) {
      if (nodeStage instanceof OrthogonalEdgeRouter) {
        // An OrthogonalEdgeRouter node stage does not run directly. It runs only through the
        // wrapper's route.
        new GroupNodeRouterStage(nodeStage).route(graph);
      } else {
        nodeStage.route(graph);
      }
    }
    if (edgeStage != null) {
      edgeStage.route(graph);
    }
  }

  public void setNodeStage(LayoutKeys stage) {
    this.nodeStage = stage;
  }


  public void setEdgeStage(LayoutKeys stage) {
    this.edgeStage = stage;
  }
  

  public LayoutKeys getNodeStage() {
    return this.nodeStage;
  }


  public LayoutKeys getEdgeStage() {
    return this.edgeStage;
  }


  // Data provider key under which the affected edges are registered at the
  // LayoutGraph.
  public static final Object AFFECTED_EDGES_KEY = "y.layout.router.ChannelEdgeRouter.AFFECTED_EDGES";

  public static class AffectedEdgesStage extends OrthogonalEdgeRouter{

    private Object affectedKey;

    public AffectedEdgesStage(){
      this.affectedKey = AFFECTED_EDGES_KEY;
    }

    public boolean accepts(LayoutGraph layoutGraph) {
	LayoutKeys stage = getCoreLayouter();
	if (stage != null) {
	    return stage.accepts(layoutGraph);
	}
	return true;
    }

    // Route using the data provider registered under the affected key, if
    // any, as the selected edges. A previously registered selected edges
    // provider is put back afterwards.
    public void route(LayoutGraph graph)
    {

	prepare(graph);

	// The current selected-edges provider is saved before it is overwritten, so it can be put back
	// after routing.
	DataValue previousSelectedEdges = graph.getData(LayoutKeys.SELECTED_EDGES);

	DataValue affectedEdges = graph.getData(affectedKey);
	// Stage 2 with selected edges, as a group node router stage sets it for each pass, is kept:
	// of the selected edges, the affected ones are routed. The stage is put back afterwards.
	byte outerStage = getStage();
	if ((outerStage == 2) && (previousSelectedEdges != null)) {
	    if (affectedEdges != null) {
		graph.setData(LayoutKeys.SELECTED_EDGES, (ElementFilter) e -> previousSelectedEdges.contains(e) && affectedEdges.contains(e));
	    }
	} else if (affectedEdges != null) {
	    graph.setData(LayoutKeys.SELECTED_EDGES, affectedEdges);
	    // Otherwise the scope value depends only on whether a provider was found under the affected key.
	    setStage((byte) 2);
	} else {
	    setStage((byte) 0);
	}

	setProperty("AllowRigModification", Boolean.FALSE);

	// Rig modification and rerouting are switched off on every call before routing, regardless of
	// earlier settings.
	setReroutingEnabled(false);
	super.route(graph);
	setStage(outerStage);
	// If no provider was registered before, the affected-edges provider is removed again.
	if (previousSelectedEdges != null) {
	    graph.setData(LayoutKeys.SELECTED_EDGES, previousSelectedEdges);
	} else {
	    graph.removeData(LayoutKeys.SELECTED_EDGES);
	}
    }

    // The data provider key under which the affected edges are looked up.
    public void setAffectedKey(Object key){
	this.affectedKey = key;
    }

    public Object getAffectedKey(){
	return this.affectedKey;
    }
  }

}
