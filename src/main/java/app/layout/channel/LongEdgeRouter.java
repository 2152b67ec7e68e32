package app.layout.channel;

import app.graph.DataValue;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.ArrayMap;
import app.graph.CostModel;
import app.graph.ListCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.geom.Point;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutGraphUtil;
import app.layout.LayoutKeys;
import app.layout.LayouterDecorator;
import app.layout.NodeBox;
import app.util.ArrayUtil;
import app.util.Console;
import app.util.EdgeRemover;
import app.util.ElementFilter;
import app.util.PatchBuilder;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Routes a large graph in two passes. First, the edges whose endpoints lie in different patches
 * are routed on a reduced graph, with one node per tile area. Then each patch is routed on its own
 * while the orthogonal router is held at stage 2.
 */
public class LongEdgeRouter extends AbstractLayouter{

	// Debug
	private static boolean debugEnabled = false;

	// Members
	private int tileSizeLimit = 1000;

	public LongEdgeRouter(LayoutKeys coreLayouter){
		setCoreLayouter (coreLayouter);
	}

	public boolean accepts(LayoutGraph graph){
		return getCoreLayouter().accepts(graph);
	}

	public void setTileSizeLimit(int limit){
		this.tileSizeLimit = limit;
	}

	public int getTileSizeLimit(){
		return tileSizeLimit;
	}

	public void route(LayoutGraph graph){
		OrthogonalEdgeRouter oer = findOrthogonalRouter();
		if (oer == null){
			throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
		}
		if (!needsRouting(graph, oer)){
			getCoreLayouter().route(graph);
			return;
		}

		// 1. patch partition based on size
		ArrayMap nodePartition = graph.createNodeMap();
		int minRequiredCount = Integer.MAX_VALUE;
		// Example: a limit of 1000 gives min(250, 200) = 200, and a limit of 400 gives 100.
		int fromProblemSize = Math.min(getTileSizeLimit() / 4, 200);
		int bestProblemSize = fromProblemSize;	
		// Doubles the problem size up to max(fromProblemSize, 2000). With the default limit of 1000
		// this tries 200, 400, 800 and 1600. Each call to countPatches overwrites nodePartition.
		for (int problemSize = fromProblemSize; problemSize <= Math.max(fromProblemSize, 2000); problemSize *= 2){
			if (debugEnabled) Console.println("problemSize = " + problemSize);
			int patchCount = countPatches(graph, nodePartition, problemSize);
			// Integer division. countPatches returns at least 1 whenever it returns.
			int workloadPerPatch = graph.nodeCount() / patchCount;
			Set tiles = computeTiles(graph, nodePartition);
			if (tiles.size() < minRequiredCount && workloadPerPatch < minRequiredCount){
				minRequiredCount = tiles.size();
				bestProblemSize = problemSize;
			}
		}

		// 2. compute tiles and corresponding minimum required layered graphing areas
		int patchCount = countPatches(graph, nodePartition, bestProblemSize);
		Set tiles = computeTiles(graph, nodePartition);

		// 3. identify long edges
		ArrayMap nodeFlags = graph.createNodeMap();
		CostModel edgeFlags = graph.createEdgeMap();
		EdgeList longEdges = new EdgeList();
		NodeList leafNodes = new NodeList();
		EdgeCursor edges = graph.edges();
		while (edges.ok()) {
			Edge e = edges.edge();
			if (nodePartition.indexOf(e.source()) != nodePartition.indexOf(e.target())){
				// The edge flag keeps the edge through step 4, and the endpoint flags keep the
				// endpoints through step 5.
				edgeFlags.set(e, true);
				longEdges.add(e);
				nodeFlags.set(e.source(), true);
				nodeFlags.set(e.target(), true);
			}
			edges.next();
		}

		// 4. remove all edges except to long edges
		EdgeRemover er = new EdgeRemover(graph);
		edges = graph.edges();
		while (edges.ok()) {
			if (!edgeFlags.contains(edges.current())){
				er.remove(edges.current());
			}
			edges.next();
		}

		// 5. remove all nodes except to endpoints of long edges
		EdgeRemover nr = new EdgeRemover(graph);
		NodeCursor nodes = graph.nodes();
		while (nodes.ok()) {
			if (!nodeFlags.contains(nodes.current())){
				nr.remove(nodes.current());
			}
			nodes.next();
		}

		// 6. add nodes for layered drawing areas
		List tileNodes = new ArrayList(tiles.size()); 
		Iterator i = tiles.iterator();
		while (i.hasNext()) {
			Rectangle2D r  = (Rectangle2D) i.next();
			Node n = graph.createNode();
			tileNodes.add(n);
			graph.setSize(n, r.getWidth(), r.getHeight());	
			graph.setLocation(n, r.getX(), r.getY());
		}
		if (debugEnabled) Console.println("long edge graph: N=" + graph.nodeCount() + "  E=" + graph.edgeCount());

		// 7. perform layout on long edge structure
		getCoreLayouter().route(graph);

		// 8. remove auxiliary nodes again
		Iterator it = tileNodes.iterator();
		while (it.hasNext()) {
			// Tile nodes are disposed before the restore calls, so they do not stay in the
			// restored graph. Nodes are restored before edges, the reverse of their removal.
			graph.removeNode((Node) it.next());
		}
		nr.restore();
		er.restore();

		// The stage and edge subset are saved here and put back in step 11. At stage 2,
		// BoundingBoxRouter reads SELECTED_EDGES to find the endpoints it has to enclose.
		byte stage = oer.getStage();
		DataValue previousEdgeSubset = graph.getData(LayoutKeys.SELECTED_EDGES);
		oer.setStage((byte) 2);
		graph.setData(LayoutKeys.SELECTED_EDGES, (ElementFilter) edge -> !edgeFlags.contains(edge));

		// 9. prepare patches
		PatchBuilder pb = new PatchBuilder(graph, nodePartition);
		pb.build();

		// 10. perform layout on individual patches
		NodeList auxiliaryNodes = new NodeList();
		EdgeList auxiliaryEdges = new EdgeList();
		for (int s = 0; s < patchCount; s++){
			// Patch keys are the indices assigned by assignPatches, from 0 to patchCount - 1.
			pb.patch(s);
			// Temporary elements are prepared after patching and cleared before unpatching, so
			// each patch starts from empty lists.
			prepareTemporaryElements(auxiliaryEdges, auxiliaryNodes, longEdges, graph);
			if (debugEnabled) Console.println("patch graph "+ s + ": N=" + graph.nodeCount() + "  E=" + graph.edgeCount());
			getCoreLayouter().route(graph);
			clearTemporaryElements(auxiliaryEdges, auxiliaryNodes, graph);	
			pb.unpatch(s);
		}

		// 11. cleanup and restore previous state
		pb.finish();
		// Removes the key when there was none before, so no subset outlives this call.
		if (previousEdgeSubset != null){
			graph.setData(LayoutKeys.SELECTED_EDGES, previousEdgeSubset);
		}
		else{
			graph.removeData(LayoutKeys.SELECTED_EDGES);
		}
		oer.setStage(stage);
		graph.dispose(edgeFlags);
		graph.dispose(nodeFlags);
		graph.dispose(nodePartition);
	}

	/**
	 * Walks the decorator chain. An OrthogonalEdgeRouter is found only if every element before it,
	 * and the router itself, is a LayouterDecorator. Otherwise this returns null.
	 */
	OrthogonalEdgeRouter findOrthogonalRouter(){
		LayoutKeys delegate = getCoreLayouter();
		while (delegate instanceof LayouterDecorator) {
			if (delegate instanceof OrthogonalEdgeRouter){
				return (OrthogonalEdgeRouter) delegate;
			}
			delegate = ((LayouterDecorator) delegate).getCoreLayouter();
		}
		return null;
	}

	/**
	 * Pops until empty, so the lists are empty again for the next patch.
	 */
	void clearTemporaryElements(EdgeList auxiliaryEdges, NodeList auxiliaryNodes, LayoutGraph graph){
		while (!auxiliaryEdges.isEmpty()) {
			graph.removeEdge(auxiliaryEdges.pop());
		}
		while (!auxiliaryNodes.isEmpty()) {
			graph.removeNode(auxiliaryNodes.pop());
		}
	}

	/**
	 * The surrounding rectangle is the node bounding box grown by 10 on every side. For example,
	 * (0,0,100,50) becomes (-10,-10,120,70). Only the first bend inside it is acted on.
	 */
	void prepareTemporaryElements(EdgeList auxiliaryEdges, NodeList auxiliaryNodes, EdgeList longEdges, LayoutGraph graph){
		Rectangle2D box = new Rectangle2D.Double();

		auxiliaryEdges.clear();
		auxiliaryNodes.clear();

		Rectangle2D r = LayoutGraphUtil.boundingBox(graph, graph.nodes());
		r.setFrame(r.getX() - 10, r.getY() - 10, r.getWidth() + 20, r.getHeight() + 20);
		EdgeCursor it = longEdges.cursor();
		while (it.ok()) {
			// If a bend lies inside the surrounding rectangle, the edge is
			// collected, its endpoints outside the patch are put in and so is the edge
			Edge e = it.edge();
			ListCursor bendCursor = graph.getBends(e).cursor();
			while (bendCursor.ok()) {
				Point p = (Point) bendCursor.current();
				if (!r.contains(p.x, p.y)){
					bendCursor.next();
					continue;
				}
				auxiliaryEdges.add(e);
				if (!graph.contains(e.source())){
					graph.reinsertNode(e.source());
					auxiliaryNodes.add(e.source());
				}
				if (!graph.contains(e.target())){
					graph.reinsertNode(e.target());
					auxiliaryNodes.add(e.target());
				}
				graph.reinsertEdge(e);
				break;
			}
			// An endpoint outside the patch whose box intersects the surrounding
			// rectangle is put in as well
			NodeBox b = graph.getBox(e.source());
			box.setFrame(b.getX(),b.getY(),b.getWidth(),b.getHeight()); 
			if ((!graph.contains(e.source())) && (r.intersects(box)) ){
				graph.reinsertNode(e.source());
				auxiliaryNodes.add(e.source());
			}
			b = graph.getBox(e.target());
			box.setFrame(b.getX(),b.getY(),b.getWidth(),b.getHeight()); 
			if ((!graph.contains(e.target())) && (r.intersects(box)) ){
				graph.reinsertNode(e.target());
				auxiliaryNodes.add(e.target());
			}
			it.next();
		}
	}


	/**
	 * Splits the nodes recursively along alternating axes until each
	 * patch holds at most the specified limit of nodes. The assigned
	 * patch indices are stored in the specified partition.
	 * Returns the number of patches.
	 */
	int countPatches(LayoutGraph G, ArrayMap partition, int limit){
		Node[] node = G.nodeArray();
		AxisComparator horizontal = new AxisComparator(G, true);
		AxisComparator vertical = new AxisComparator(G, false);
		return assignPatches(partition, limit, node, 0, node.length, horizontal, vertical, true, 0);
	}  

	int assignPatches(ArrayMap partition, int limit, Node[] node, int left, int right, Comparator horizontalOrder, Comparator verticalOrder, boolean splitHorizontal, int nextPatch ){
		// size is one less than the node count, so a range of exactly limit nodes still forms one
		// patch. Example with limit 200 and 500 nodes: the first split gives 249 and 251 nodes,
		// and the 251 split again gives 125 and 126. That makes 3 patches. An empty range still
		// uses up a patch index.
		int size = right - left - 1; 
		if (size < limit) {
			// remaining nodes form one patch
			for (int i = left; i < right; i++) {
				partition.set(node[i], nextPatch);
			}
			nextPatch++;
		} else {
			// Sorts only this sub-range, along the axis of the current depth.
			Arrays.sort(node, left, right, splitHorizontal ? horizontalOrder : verticalOrder);
			// split at the middle along the current axis
			// and recurse with the other axis
			nextPatch = assignPatches(partition, limit, node, left, left + size / 2, horizontalOrder, verticalOrder, !splitHorizontal, nextPatch);
			// nextPatch is threaded through both calls, so patch indices run consecutively from 0 in
			// split order.
			nextPatch = assignPatches(partition, limit, node, left + size / 2, right, horizontalOrder, verticalOrder, !splitHorizontal, nextPatch);
		}
		return nextPatch;
	}

	/**
	 * Returns the average of node width and node height
	 * over all nodes, or 0 for an empty graph.
	 */
	double computeTileDim(LayoutGraph graph){
		double sizeSum = 0;
		if (graph.nodeCount() == 0) return 0;
		NodeCursor it = graph.nodes();
		while (it.ok()) {
			sizeSum += graph.getWidth(it.node());
			sizeSum += graph.getHeight(it.node());
			it.next();
		}
		// Example: nodes of 30x10 and 50x10 give (30+10+50+10) / 4 = 25.
		return sizeSum / (2.0 * graph.nodeCount());
	}

	Set computeTiles(LayoutGraph graph, DataValue partition){
		double tileDim = computeTileDim(graph);
		ArrayMap longEdgeEndFlags = ArrayUtil.wrap(new boolean[graph.nodeCount()]);
		// mark endpoints of edges between different patches
		EdgeCursor edges = graph.edges();
		while (edges.ok()) {
			Edge e = edges.edge();
			if (partition.indexOf(e.source()) != partition.indexOf(e.target())){
				longEdgeEndFlags.set(e.source(), true);
				longEdgeEndFlags.set(e.target(), true);
			}
			edges.next();
		}
		Set coveredAreas = buildTileCover(graph, longEdgeEndFlags, tileDim);
		if (debugEnabled) Console.println("tileDim = " + tileDim + "   tileCount = " + coveredAreas.size());
		double bestTileDim = tileDim;
		double minRequiredLayeredAreas = coveredAreas.size();
		// Tries halving while the size stays above 10, then doubling while it stays below 1000.
		// Example from 40: 20, then 80, 160, 320 and 640. A strict < keeps the first size reaching
		// the minimum.
		for (double variedTileDim = tileDim / 2.0; variedTileDim > 10.0; variedTileDim /= 2.0) {
			coveredAreas = buildTileCover(graph, longEdgeEndFlags, variedTileDim);
			if (debugEnabled) Console.println("tileDim = " + variedTileDim + "   tileCount = " + coveredAreas.size());
			if (coveredAreas.size() < minRequiredLayeredAreas){
				minRequiredLayeredAreas = coveredAreas.size();
				bestTileDim = variedTileDim;
			}
		}
		for (double variedTileDim = 2.0 * tileDim; variedTileDim < 1000.0; variedTileDim *= 2.0) {
			coveredAreas = buildTileCover(graph, longEdgeEndFlags, variedTileDim);
			if (debugEnabled) Console.println("tileDim = " + variedTileDim + "   tileCount = " + coveredAreas.size());
			if (coveredAreas.size() < minRequiredLayeredAreas){
				minRequiredLayeredAreas = coveredAreas.size();
				bestTileDim = variedTileDim;
			}
		}

		// Rebuilt because coveredAreas holds the cover for the last size tried, not the best one.
		return buildTileCover(graph, longEdgeEndFlags, bestTileDim);
	}

	Set buildTileCover(LayoutGraph graph, DataValue longEdgeEnds, double tileDim){
		Set overlapTiles = new HashSet();
		// 1. collect the grid tiles covered by flagged nodes
		Set longEdgeEndTiles = new HashSet();
		Rectangle2D.Double r = new Rectangle2D.Double();
		NodeCursor it = graph.nodes();
		while (it.ok()) {
			Node v = it.node();
			if (longEdgeEnds.contains(v)){
				double x = graph.getX(v);
				double y = graph.getY(v);
				double width = graph.getWidth(v);
				double height = graph.getHeight(v);
				// Starts at the grid line at or before x. Example: x = 130, width 60, tileDim 50
				// gives columns 100 and 150.
				for (double col = Math.floor(x / tileDim) * tileDim; col < x + width; col += tileDim) {
					for (double row = Math.floor(y / tileDim) * tileDim; row < y + height; row += tileDim) {
						r.setFrame(col, row, tileDim, tileDim);
						// Rectangle2D compares by value, so the reused r works for lookups. A copy
						// is stored because r changes on the next step.
						if (!longEdgeEndTiles.contains(r)){
							longEdgeEndTiles.add(r.getBounds2D());
						}
					}
				}		
			}
			it.next();
		}
		// 2. collect the grid tiles covered by the other nodes;
		// a node reaching a flagged tile contributes its own box instead
		it =  graph.nodes();
		while (it.ok()) {
			Node v = it.node();
			if (!longEdgeEnds.contains(v)){
				double x = graph.getX(v);
				double y = graph.getY(v);
				double width = graph.getWidth(v);
				double height = graph.getHeight(v);
				search: for (double col = Math.floor(x / tileDim) * tileDim; col < x + width; col += tileDim) {
					for (double row = Math.floor(y / tileDim) * tileDim; row < y + height; row += tileDim) {
						r.setFrame(col, row, tileDim, tileDim);
						if (longEdgeEndTiles.contains(r)){
							// A node reaching a flagged tile adds its own box. The tiles it added
							// before this point stay in the set.
							r.setFrame(x,y,width,height);	
							overlapTiles.add(r.getBounds2D());
							break search;
						}
						else if (!overlapTiles.contains(r)){
							overlapTiles.add(r.getBounds2D());
						}
					}
				}
			}
			it.next();
		}
		if (overlapTiles.isEmpty()) return overlapTiles;
		// 3. merge areas with the same y-coordinate
		Rectangle2D.Double[] cell = (Rectangle2D.Double[]) overlapTiles.toArray(new Rectangle2D.Double[overlapTiles.size()]);
		Arrays.sort(cell, new Comparator() {
			public int compare(Object a, Object b) {
				// Ordering by y, then x, places cells of the same row next to each other in
				// left-to-right order.
				double diff = ((Rectangle2D.Double) a).y - ((Rectangle2D.Double) b).y;
				if (diff < 0.0) return -1;
				if (diff > 0.0) return 1;
				diff = ((Rectangle2D.Double) a).x - ((Rectangle2D.Double) b).x;
				if (diff < 0.0) return -1;
				if (diff > 0.0) return 1;
				return 0;
			}});
		Rectangle2D.Double current = cell[0];
		for (int index = 1; index < cell.length; index++) {
			Rectangle2D.Double next = cell[index];
			// The cell is removed before setFrame and re-added after, because its hash depends on
			// its bounds.
			if ((current.getMaxX() == next.getMinX()) && (current.getMinY() == next.getMinY())
					&& (current.getMaxY() == next.getMaxY())){
				overlapTiles.remove(current);
				overlapTiles.remove(next);
				current.setFrame(current.x, current.y, current.width + next.width, current.height);
				overlapTiles.add(current);
			}
			else{
				current = next;
			}
		}
		// 4. merge areas with the same x-coordinate
		cell = (Rectangle2D.Double[]) overlapTiles.toArray(new Rectangle2D.Double[overlapTiles.size()]);
		Arrays.sort(cell, new Comparator() {
			public int compare(Object a, Object b) {
				double diff = ((Rectangle2D.Double) a).x - ((Rectangle2D.Double) b).x;
				if (diff < 0.0) return -1;
				if (diff > 0.0) return 1;
				diff = ((Rectangle2D.Double) a).y - ((Rectangle2D.Double) b).y;
				if (diff < 0.0) return -1;
				if (diff > 0.0) return 1;
				return 0;
			}});
		current = cell[0];
		for (int index = 1; index < cell.length; index++) {
			Rectangle2D.Double next = cell[index];
			// Vertical merging also requires the same x range, so only rectangles of equal width
			// combine.
			if ((current.getMaxY() == next.getMinY()) && (current.getMinX() == next.getMinX())
					&& (current.getMaxX() == next.getMaxX())){
				overlapTiles.remove(current);
				overlapTiles.remove(next);
				current.setFrame(current.x, current.y, current.width, current.height + next.height);
				overlapTiles.add(current);
			}
			else{
				current = next;
			}
		}
		return overlapTiles;
	}


	/**
	 * Determines if the specified edge router shall be called or not.
	 * Router is not called if:
	 * <ul>
	 * <li> the router's stage is not 0
	 * <li> sum of edge count and node count is below size limit
	 * </ul>
	 */
	boolean needsRouting(LayoutGraph graph, OrthogonalEdgeRouter router){
		// Example: with a limit of 1000, 600 nodes and 399 edges sum to 999, so routing is left to
		// the core layouter.
		if (router.getStage() != 0) return false;
		if (graph.nodeCount() + graph.edgeCount() < getTileSizeLimit()) return false;
		return true;
	}

	// ----------------------------------------------------------
	static class AxisComparator implements Comparator{	
		LayoutGraph graph;
		boolean horizontal;

		AxisComparator(LayoutGraph graph, boolean horizontal){
			this.graph = graph;
			this.horizontal = horizontal;		
		}

		/**
		 * Compares on the chosen axis first, then the other. Only nodes at the same location
		 * compare equal.
		 */
		public int compare(Object n1, Object n2) {
			double d = horizontal ? 
					graph.getX((Node) n1) - graph.getX((Node) n2) :
						graph.getY((Node) n1) - graph.getY((Node) n2);
					if (d > 0 ) return 1;
					if (d < 0 ) return -1;

					d = !horizontal ? 
							graph.getX((Node) n1) - graph.getX((Node) n2) :
								graph.getY((Node) n1) - graph.getY((Node) n2);
							if (d > 0 ) return 1;
							if (d < 0 ) return -1;

							return 0;
		}
	}

}
