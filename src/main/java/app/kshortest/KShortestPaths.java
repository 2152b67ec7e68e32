/*
 * Reads a weighted directed graph from a text file and lists up to k cheapest paths between two
 * given vertices, printing each path's edges and its total weight. PathIterator.init runs a
 * shortest-path search toward the target over temporarily reversed edges, giving each node a tree
 * edge and a distance. It then gives every usable non-tree edge a delta (its extra cost) and,
 * through buildSidetracks and mergeTreeHeap, builds per-vertex tree heaps of those sidetracks.
 * advance then pops candidates from a priority queue to rebuild each further path. The outer
 * fields heads, vertices, deltas and sidetrackFlags are written by init and read by the other
 * methods, so init must finish before advance runs.
 */
package app.kshortest;

import app.graph.ArrayMap;
import app.graph.BendList;
import app.graph.CostModel;
import app.graph.DataValue;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.GraphBuilder;
import app.graph.ListCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.util.ArrayUtil;
import app.util.Console;
import app.util.WorkQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Comparator;
import java.util.StringTokenizer;

/**
* K shortest paths implementation
*/

class KShortestPaths
{
	/**
	 * Each entry is null when the tree path from that vertex to the target offers no sidetrack;
	 * vertices that cannot reach the target also stay null.
	 */
	private TreeNode heads[];		// sidetrack heap tree per vertex index
	private Node vertices[];			// graph nodes by index
	/**
	 * Per edge, the extra cost of taking this edge instead of the tree edge; set only for
	 * sidetracks.
	 */
	private CostModel deltas;
	/**
	 * True only for edges that are not tree edges and whose target has a finite distance to the
	 * target.
	 */
	private CostModel sidetrackFlags;
	/**
	 * When false, no trace is printed, although printTree still recurses over the whole tree.
	 */
	private static boolean debug = false;
	
	/**
	* ****************************************************************************
	* Main method
	*
	* @param args command line arguments
	*
	* ****************************************************************************
	*/
	public static void main( String[] args ) 
	{
		
		// Start and target are positions in the builder's node array, k is the path count and the
		// last argument is the graph file.
		if( args.length != 4 ) {
		 	System.err.println( "usage: java KShortestPath <startID> <targetID> <k> <graphfile>" );
		 	System.exit( 1 );
		}
		GraphBuilder builder = new GraphBuilder();
		// The same weights drive the path search and the printed costs.
		CostModel wt = builder.createEdgeMap();
		KShortestPaths ksp = new KShortestPaths();
		try {
			ksp.loadGraph( builder, wt, args[3] );
		} catch( IOException f ) {
			f.printStackTrace();
			System.exit( 1 );
		}

		// The indices given on the command line are used as positions in this array.
		Node vertices[] = builder.nodeArray();
		Node start = vertices[Integer.parseInt( args[0] )];
		Node stop = vertices[Integer.parseInt( args[1] )];
		int k = Integer.parseInt( args[2] );
        
        BendList results = ksp.kShortestPaths( builder, wt, start, stop, k );
		ListCursor ppIt = results.cursor();
		while( ppIt.ok() ) {
			double totalWeight = 0.0;
			// Each element of the result list is an EdgeList running from start to target.
			EdgeCursor pIt = ((EdgeList ) ppIt.current()).cursor();
			while( pIt.ok() ) {
				Edge e = pIt.edge();
				totalWeight += wt.weightOf( e );
				// Each weight is cut to an int when printed, but the total is summed as a double
				// and cut once, so weights 1.5 and 2.5 print as 1 and 2 with a total of 4.
				Console.print( "(" + e.source().index() + ' ' + e.target().index() + ' ' + (int) wt.weightOf( e ) + ") " );
				pIt.next();
			}
			// print total weight
			Console.println( "" + (int) totalWeight );

			// advance to the next path
			ppIt.next();
		}
	}
    
	/**
	* ****************************************************************************
	*      loadGraph
	*
	* ****************************************************************************
	*/
	void loadGraph( GraphBuilder g, CostModel wt, String name ) throws IOException  
	{
		// The first line must hold the vertex count; the reader is closed even when parsing fails.
		try( BufferedReader b = new BufferedReader( new FileReader( name )) ) {
			// Parse number of vertices
			Node vertices[] = new Node[Integer.parseInt( b.readLine() )];
			// Create vertices
			for( int i = 0; i < vertices.length; i++ ) {
				// Nodes are created in index order, so index i in an edge line refers to the i-th
				// node created here.
				vertices[i] = g.createNode();
			}
			String line;
			while( (line = b.readLine()) != null ) {
				// Tokens are split on parentheses, commas and spaces, so each line has the form
				// "(from, to, weight)". The indices must lie in 0 to count - 1. Blank lines are
				// skipped.
				StringTokenizer s = new StringTokenizer( line, "(, )" );
				// A line that yields no tokens is skipped; a line with fewer than three tokens
				// makes nextToken throw.
				if( !s.hasMoreTokens() ) continue;
				int iFrom = Integer.parseInt( s.nextToken() );
				int iTo = Integer.parseInt( s.nextToken() );
				double weight = Double.parseDouble( s.nextToken() );
				// Each line creates a separate edge, so repeated pairs become parallel edges with
				// their own weights.
				wt.set( g.createEdge( vertices[iFrom], vertices[iTo] ), weight );
			}
		}
	}
    
	/**
	* ****************************************************************************
	*      Paths are read through the returned list's cursor:
	*<pre>
	*      while( cursor.ok() ) {
	*    	path = (EdgeList ) cursor.current();
	*    	edges = path.cursor();
	*    	while( edges.ok() ) {
	*    		e = edges.edge();
	*    		// Do whatever with the current path element
	*    		edges.next();
	*    	}
	*    	cursor.next();
	*      }
	*</pre>
	* ****************************************************************************
	*/
	public BendList kShortestPaths( GraphBuilder g, final DataValue wt, final Node start, final Node stop, final int k )
	{
		BendList listOfPaths = new BendList();
		// The list takes every path that the iterator produces, at most k of them.
		listOfPaths.addAll( new PathIterator( g, wt, start, stop, k, k ) );
		return listOfPaths;
	}
    
	/**
	* ****************************************************************************
	*      pathIterator
	*
	* ****************************************************************************
	*/
	public ListCursor pathIterator( GraphBuilder g, DataValue wt, Node start, Node stop, int k )
	{
		// Here the fixed 31 only sizes the initial candidate storage and turns on sidetrack
		// construction, while the caller's k becomes the limit on how many paths the iterator
		// produces.
		return new PathIterator( g, wt, start, stop, 31, k );
	}
    
	/**
	* ****************************************************************************
	*      buildSidetracks
	*
	* ****************************************************************************
	*/
	void buildSidetracks( int iVertex, int iDest )
	{
		// iDest is the index of the next vertex on iVertex's tree path, or -1 when there is none,
		// as for the target.
		if( debug ) Console.println( "buildSidetracksHeap(" + iVertex + ',' + iDest + ")" );
		// The successor's entry must already be built; init's queue walk outward from the target
		// guarantees this.
		TreeNode nPred = iDest != -1 ? heads[iDest] : null;
		int heapSize = 0;
		Edge minEdge = null;
		// The first pass finds the smallest-delta sidetrack and counts the others; with deltas 3,
		// 1, 2 the minimum becomes the edge with delta 1 and heapSize ends at 2.
		for( Edge e = vertices[iVertex].firstOut(); e != null; e = e.nextOut() ) {
			boolean isSidetrack = sidetrackFlags.contains( e );
			double delta = deltas.weightOf( e );
			if( debug ) Console.println( "edge=" + e + " isSideTrack=" + isSidetrack + "  delta=" + delta );
			if( isSidetrack ) {
				// The first sidetrack seeds the minimum without being counted, so heapSize is the
				// sidetrack count minus one.
				if( minEdge == null )	minEdge = e;
				else {
					if( delta < deltas.weightOf( minEdge )) { minEdge = e; }
					heapSize++;
				}
			}
		}
        
		if( minEdge != null ) {
			if( debug ) Console.println( "heapSize=" + heapSize + "  min=" + edgeString( minEdge, deltas ) );
			heads[iVertex] = new TreeNode();
			heads[iVertex].edge = minEdge;
			heads[iVertex].heapSize = heapSize;
			heads[iVertex].vertexId = iVertex;
			if( heapSize > 0 ) {
				Edge sidetracks[] = new Edge[heapSize];
				int iS = 0;
				for( Edge e = vertices[iVertex].firstOut(); e != null; e = e.nextOut() ) {
					if( sidetrackFlags.contains( e ) ) {
						// Comparing by identity leaves out just the chosen minimum, so exactly
						// heapSize edges fill the array even when deltas tie.
						if( e != minEdge )	sidetracks[iS++] = e;
					}
				}
				// Orders edges by delta, smallest first, using the sign of the difference rather
				// than a cast.
				Comparator comp = new Comparator() {
					public int compare( Object x, Object y ) {
						double cmp = deltas.weightOf( x ) - deltas.weightOf( y );
						return cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
					}
				};
				// The array is heapified in place and becomes the heap's storage.
				heads[iVertex].heap = new BinaryHeap( sidetracks, comp );
			} else {
				heads[iVertex].heap = null;
			}
			if( debug ) Console.println( "preTreeHeapAdd" );
			printTree( heads[iVertex], 0 );
			// mergeTreeHeap copies the nodes it changes, so the successor's heads entry stays
			// intact and is shared by both vertices.
			heads[iVertex] = mergeTreeHeap( nPred, heads[iVertex] );
			if( debug ) Console.println( "postTreeHeapAdd" );
			printTree( heads[iVertex], 0 );
		} else {
		   // A vertex with no sidetracks of its own shares its successor's tree heap object.
		   heads[iVertex] = nPred;
		   if( debug ) Console.println( "no sidetracks. propagating prev" );
		}
	}
    
	/**
	* ****************************************************************************
	*      collectPath
	*
	* ****************************************************************************
	*/
	void collectPath( Node p, Node dest, DataValue pathGraph, EdgeList listOfEdges )
	{
		// Follows the tree edge stored for each node until dest; dest must lie on p's tree path,
		// and when p equals dest nothing is added.
		while(  p != dest ) {
			Edge e = (Edge) pathGraph.slotFor( p );
			listOfEdges.add( e );
			p = e.target();
		}
	}
    
	/**
	* ****************************************************************************
	*      printTree
	*
	* ****************************************************************************
	*/
	void printTree( TreeNode n, int depth )
	{
		for( int i = 0; i < depth; i++ )  if( debug ) Console.print( " " );
		if( n == null ) {
			if( debug ) Console.println( "-" );
			return;
		}
		if( debug ) Console.print( edgeString( n.edge, deltas ) + " nDescent=" + n.nDescent );
		if( debug ) Console.print( " [" );
		if( n.heap != null ) { 
			// Heap entries print in array order, which is heap order, not sorted order.
			for( int i = 0; i < n.heapSize; i++ ) {
				if( debug ) Console.print( edgeString( (Edge) n.heap.get( i ), deltas ) );
			}
		}
		if( debug ) Console.println( "]" );
		// When only one child exists the missing one prints as "-".
		if( n.left != null || n.right != null ) {
			printTree( n.left, depth + 1 );
			printTree( n.right, depth + 1 );
		}
	}
    
	/**
	* ****************************************************************************
	*      edgeString
	*
	* ****************************************************************************
	*/
	String edgeString( Edge e, final DataValue weight )
	{
		return "(" + e.source().index() + ' ' + e.target().index() + ' ' + (int) weight.weightOf( e ) + ")";
	}
    
	/**
	* ****************************************************************************
	*      mergeTreeHeap
	*
	* ****************************************************************************
	*/
	TreeNode mergeTreeHeap( TreeNode nHeap, TreeNode nAdd )
	{
		// Inserts nAdd into the tree heap rooted at nHeap without changing any node reachable from
		// nHeap, cloning each node on the insertion path; an empty heap makes nAdd a single-node
		// tree with its links and count reset.
		if( nHeap == null ) {
			nAdd.right = null; nAdd.left = null;
			nAdd.nDescent = 0;
			return nAdd;
		}
		if( debug ) Console.println( "newTreeHeapAdd(" + nHeap.vertexId + "," + nAdd.vertexId + ")" );
		// The shallow clone leaves the original node unchanged for the other vertices that share
		// it.
		nHeap = (TreeNode) nHeap.clone();
		// nDescent counts the nodes below this one, and one more is about to go beneath it.
		nHeap.nDescent++;
		// Descends into the side with fewer descendants, choosing left when it is empty and right
		// when only left exists.
		boolean useLeftNext = nHeap.left == null || (nHeap.right != null && nHeap.right.nDescent > nHeap.left.nDescent );
		// When the new node has the smaller delta it takes over the clone's children and count and
		// the clone is pushed down, keeping the smallest delta at the root; on equal deltas the
		// existing node stays on top.
		if( deltas.weightOf( nHeap.edge ) > deltas.weightOf( nAdd.edge ) ) {
			nAdd.left = nHeap.left;
			nAdd.right = nHeap.right;
			nAdd.nDescent = nHeap.nDescent;
			if( useLeftNext ) {nAdd.left = mergeTreeHeap( nAdd.left, nHeap );}
			else {nAdd.right = mergeTreeHeap(  nAdd.right, nHeap );}
			return nAdd;
		} else {
			if( useLeftNext ) { nHeap.left = mergeTreeHeap( nHeap.left, nAdd ); }
			else { nHeap.right = mergeTreeHeap( nHeap.right, nAdd ); }
			return nHeap;
		}
	}

	//=================================================================================
	//=====    INNER CLASSES
	//=================================================================================

	static class BinaryHeap
	{
		/**
		 * With the array constructor this is the caller's own array.
		 */
		Object items[];
		Comparator comparator;
		int size = 0;
		int capacity;
	
		BinaryHeap( int initialCapacity, Comparator comparator )
		{
			this.items = new Object[initialCapacity];
			this.comparator = comparator;
			this.capacity = initialCapacity;
		}
	
		/**
		 * Heapifies bottom-up from the last parent, so for five items siftDown runs at positions 1
		 * and 0.
		 */
		BinaryHeap( Object items[], Comparator comparator )
		{
			this.items = items;
			this.comparator = comparator;
			this.size = items.length;
			for( int i = items.length / 2 - 1; i >= 0; i-- ) {
				siftDown( i );
			}
		}
		
		//   sift down from heapPos, inclusive
		void siftDown( int heapPos )
		{
			// The moving item is held aside while smaller children shift up, and is written once
			// at the end.
			Object item = items[heapPos];
			int iCmpNd = heapPos;
			int iChild  = 2*heapPos + 1;
			// The loop runs only while both children exist; for size 6 and position 2 the child is
			// 5, equal to last, so the loop is skipped and the lone child is handled below.
			for( int last = size - 1; iChild < last; iCmpNd = iChild, iChild  = 2*iChild + 1 ) {
				// Picks the smaller of the two children.
				if( comparator.compare( items[iChild], items[iChild + 1] ) > 0 ) iChild++;
				if( comparator.compare( item, items[iChild] ) > 0 ) {
					items[iCmpNd] = items[iChild];
				} else break;
			}
			// Handles a node whose only child is the final element.
			if( iChild == size-1 && comparator.compare( item, items[iChild] ) > 0 ) {
				items[iCmpNd] = items[iChild];
				iCmpNd = iChild;
			}
			items[iCmpNd] = item;
		}
	
		void add( Object o )
		{
			if( size == capacity ) {
				// Capacity grows by the smaller of twice itself and 1024, so 20 becomes 60 and 600
				// becomes 1624.
				capacity += Math.min( 2*capacity, 1024 );
				Object newVal[] = new Object[capacity];
				System.arraycopy( items, 0, newVal, 0, items.length );
				items = newVal;
			}
			// Sifts up by moving larger parents down until a parent is not larger than o.
			int cmpNd = size; 
			if( cmpNd > 0 ) {
				int parent = (cmpNd - 1) / 2;
				while( comparator.compare( items[parent], o ) > 0 ) {
					items[cmpNd] = items[parent];
					cmpNd = parent;
					// Stopping at the root is required because (0 - 1) / 2 is 0 in Java, so the
					// loop would otherwise keep comparing the root with itself.
					if( parent <= 0 ) break;
					parent = (parent - 1) / 2;
				}
			}
			items[cmpNd] = o;
			size++;
		}
	
		Object poll()
		{
			// Must be called only on a non-empty heap; advance checks isEmpty before reaching
			// this.
			Object r = items[0];
			// The last item moves to the root and sifts down; its old slot keeps a stale reference
			// outside the live size.
			items[0] = items[--size];
			siftDown( 0 );
			return r;
		}
	
		boolean isEmpty() { return size == 0; }
	
		int size() { return size; }
	
		Object get( int i ) { return items[i]; }

	}
    
	/**
	 * A position in the search: node is a tree-heap node, heapPos is -1 for that node's own edge
	 * or an index into its binary heap, parent is the candidate this one was derived from, and
	 * weight is the summed delta of its sidetracks.
	 */
	static class Candidate implements Cloneable
	{
		TreeNode node;
		int      heapPos;
		Candidate parent;
		double   weight;
   
		/**
		 * advance keeps mutating one Candidate and pushes shallow clones of it, so each queued
		 * entry keeps the values it had when pushed.
		 */
		public Object clone() { try { return super.clone(); } catch( CloneNotSupportedException f ) { throw new InternalError( "Bogus" ); } }
		
	}
	
	/**
	 * edge is the smallest-delta sidetrack at vertexId, heap holds that vertex's other sidetracks
	 * with heapSize their count, and left and right hold entries merged from vertices further
	 * along the tree path.
	 */
	static class TreeNode implements Cloneable
	{
		TreeNode left, right;
		int nDescent;
		Edge edge;
		BinaryHeap heap;
		int heapSize;
		int vertexId;
	
		/**
		 * The shallow clone shares children and heap with the original, which is what lets
		 * mergeTreeHeap copy only the insertion path.
		 */
		public Object clone() { try { return super.clone(); } catch( CloneNotSupportedException f ) { throw new InternalError( "Bogus" ); } }
	}	
    
	/**
	 * Produces paths one at a time: the constructor prepares the shortest one, and each next call
	 * builds the following one from the top of the candidate queue.
	 */
	class PathIterator implements ListCursor
	{
		GraphBuilder graph;
		DataValue weights;
		Node source;
		Node target;
		int k;
		int limit;
		/**
		 * Counts paths produced; the first one is counted in init.
		 */
		int count = 0;
	
		/**
		 * Scratch candidate that is filled and cloned into the queue; its parent field holds the
		 * candidate most recently popped.
		 */
		Candidate currentCandidate;
		/**
		 * Per node, the tree edge that leads toward the target; distances holds that node's cost
		 * to the target.
		 */
		ArrayMap treeEdges;
		ArrayMap distances;
		/**
		 * Candidates ordered by weight; stays null when k is at most 1 or the source reaches no
		 * sidetrack, so only the shortest path is produced.
		 */
		BinaryHeap heap;
		/**
		 * Every popped candidate is appended here.
		 */
		Candidate candidates[];
		int candidateCount;
		EdgeList nextPath;
	
		PathIterator( GraphBuilder graph, DataValue weights, Node source, Node target, int k, int limit )
		{
			this.graph = graph;
			this.weights = weights;
			this.source = source;
			this.target = target;
			this.k = k;
			this.limit = limit;
			init();
		}
    
		//
		//  Generate a path-graph in the treeEdges table.
		//  Find a shortest path (using treeEdges) to source-dest for each
		//  node in graph.
		//
		//  Note: this returns ONLY ONE path.  To generate K paths,
		//  iteratively construct candidate path sets as needed.
		//
		void init()
		{
			nextPath = null;
			// Both tables are indexed by node index and sized to the node count.
			treeEdges = ArrayUtil.wrap( new Edge[graph.nodeCount()] );
			distances = ArrayUtil.wrap( new double[graph.nodeCount()] );
			// The search runs from the target over reversed edges; the edges are turned back right
			// afterwards so the stored tree edges are again read in their original direction.
			for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() ) {
				graph.reverseEdge( ec.edge() );
			}
			ShortestPaths.dijkstraByCost( graph, target, true, weights, distances, treeEdges );
			for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() ) {
				graph.reverseEdge( ec.edge() );
			}
			EdgeList path = new EdgeList();
			// Check if any path to destination at all
			if( treeEdges.slotFor( source ) != null || source == target ) {
				// When source equals target this gives an empty path.
				collectPath( source, target, treeEdges, path );
				nextPath = path;
				// The sidetrack structures are needed only for paths after the first.
				if( k > 1 )	{
					vertices = graph.nodeArray();
					heads = new TreeNode[graph.nodeCount()];
					deltas = ArrayUtil.wrapEdges( new double[graph.edgeCount()] );
					sidetrackFlags = ArrayUtil.wrapEdges( new boolean[graph.edgeCount()] );
					for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
						Node n = nc.node();
						Edge treeEdge = (Edge )treeEdges.slotFor( n );
						for( Edge e = n.firstOut(); e != null; e = e.nextOut() ) {
							//   Check if edge is sidetrack or part of shortest path
							if( e == treeEdge || !( distances.weightOf( e.target() ) < Double.MAX_VALUE ) ) {
								if( debug ) Console.println( "shortpath: " + edgeString( e, weights ) );
							} else {
								// Compute "delta" of sidetrack
								double delta = weights.weightOf( e ) - (distances.weightOf( n ) - distances.weightOf( e.target() ));
								deltas.set( e, delta );
								sidetrackFlags.set( e, true );
								if( debug ) Console.println( "sidetrack: " + edgeString( e, deltas ) );
							}
						}
					}
					//Build sidetrack heap for each vertex
					WorkQueue vQueue = new WorkQueue( graph.nodeCount() );
					vQueue.enqueue( target );
					while( !vQueue.isEmpty() ) {
						Node n = (Node) vQueue.poll();
						Edge treeEdge = (Edge)treeEdges.slotFor( n );
						// Nodes without a tree edge, such as the target, start from an empty tree
						// heap.
						buildSidetracks( n.index(), treeEdge == null ? -1 : treeEdge.target().index() );
						// Add all parents of this node to queue
						for( Edge e = n.firstIn(); e != null; e = e.nextIn() ) {
							Node v = e.source();
							// Only tree children are queued; each node has one tree edge, so it is
							// queued at most once, and nodes that cannot reach the target never
							// are.
							if( treeEdges.slotFor( v ) == e ) vQueue.enqueue( v );
						}
					}
					// Without a tree heap at the source no sidetrack is reachable, so no candidate
					// queue is built.
					if( heads[source.index()] != null ) {
						if( debug ) {
							for( int i = 0; i < heads.length; i++ ) {
								Console.println( "tree for  node " + i );
								printTree( heads[i], 0 );
							}
						}
						/*
						Build heap of candidates.  Initialize it with
						the starting position (cost, heads[source.index()]->arc)
						The top of this priority queue is the lowest
						cost path from source to target.
						*/
						Comparator comp = new Comparator() {
							public int compare( Object x, Object y ) {
								double cmp = ((Candidate )x).weight - ((Candidate)y).weight;
								return cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
							}
						};
						// storage for previously assigned paths
						candidates = new Candidate[k+1];
						candidateCount = 0;
						currentCandidate = new Candidate();
						// The first candidate is the cheapest single sidetrack available from the
						// source, with its delta as weight.
						currentCandidate.weight = deltas.weightOf( heads[source.index()].edge );
						currentCandidate.heapPos = -1;
						currentCandidate.node = heads[source.index()];
						currentCandidate.parent = null;
						// Initial capacity 4 * (k + 1); add grows it as needed.
						heap = new BinaryHeap( 4 * (k+1), comp );
						// A clone is queued so the later changes to currentCandidate leave this
						// entry intact.
						heap.add( currentCandidate.clone() );
						if( debug ) Console.println( "HEAPADD " + edgeString( currentCandidate.node.edge, deltas ) + " count=" + heap.size() );
					}
				}
				// The shortest path counts as the first one produced.
				count++;
			}
		}
    
		//
		// Builds the next path from the top candidate and pushes the
		// candidates derived from it into the priority queue.
		//
		void advance()
		{
			nextPath = null;
			// Without a queue, or once it is empty, nextPath stays null and ok() turns false.
			if( heap == null || heap.isEmpty() ) return;
			// count is raised before the check, so with limit 3 the calls yield the second and
			// third paths and the next call stops.
			if( ++count > limit ) return;
			// The top is only read here; it is removed after the path is rebuilt.
			Candidate lastCandidate = (Candidate) heap.get( 0 );
			EdgeList sidetrackEdges = new EdgeList();
	    	// Collect the sidetrack edges of the top candidate and its ancestors
			if( debug ) Console.println( "---------------------------------" );
			if( debug ) Console.print( "top->weight=" + (int) lastCandidate.weight  );
			Edge sidetrack;
			// heapPos -1 selects the tree node's own edge; otherwise the sidetrack is an element
			// of the node's binary heap.
			if( lastCandidate.heapPos == -1 ) {
				sidetrack = lastCandidate.node.edge;
			} else {
				sidetrack = (Edge) lastCandidate.node.heap.get( lastCandidate.heapPos );
			}
			// The walk goes from the newest sidetrack back to the earliest, so prepending leaves
			// the list in source-to-target order.
			sidetrackEdges.prepend( sidetrack );
			if( debug ) Console.print( "  cutArc=" + edgeString( sidetrack, deltas ) );
			for( Candidate c = lastCandidate.parent; c != null; ) {
				// An ancestor's sidetrack is kept only when the chain left it by jumping to the
				// heads entry of its target: for an ancestor at a node's own edge, the next
				// candidate must be neither that node's heap root (position 0) nor one of its tree
				// children; for an ancestor inside a binary heap, the next candidate must have
				// heapPos -1. Moves within one tree heap or binary heap replace a sidetrack rather
				// than adding one.
				if( (c.heapPos != -1 || (lastCandidate.heapPos != 0 && 
										 lastCandidate.node != c.node.left && 
										 lastCandidate.node != c.node.right)) && 
					(c.heapPos < 0 || lastCandidate.heapPos == -1))	{
					if( c.heapPos == -1 ) sidetrack = c.node.edge;
					else { sidetrack = (Edge) c.node.heap.get( c.heapPos ); }
					sidetrackEdges.prepend( sidetrack );
					if( debug ) Console.println( "  cutArc=" + edgeString( sidetrack, weights ) );
				}
				lastCandidate = c;
				c = lastCandidate.parent;
			}
			if( debug ) Console.println( "" );
			// Expand the sidetracks into a full path
			EdgeList path = new EdgeList();
			// Follows tree edges to each sidetrack's source, takes the sidetrack, continues from
			// its target, and ends with the tree path to the target; with sidetracks 2 to 5 and 6
			// to 9 this is source to 2, 2 to 5, 5 to 6, 6 to 9, then 9 to target.
			Node p = source;
			for( EdgeCursor ec = sidetrackEdges.cursor(); ec.ok(); ec.next() ) {
				Edge e = ec.edge();
				collectPath( p,  e.source(), treeEdges, path );
				p = e.target();
				path.add( e );
			}
			collectPath( p, target, treeEdges, path ); 
			nextPath = path;
	    
			/* Add cost, w=newPath->weight, candidateParent, iTo and iFrom nodes and dest
				into priority queue
			*/
			if( candidates.length <= candidateCount ) {
				// Grows by the smaller of the current length and 1024.
				Candidate newVal[] = new Candidate[candidates.length + Math.min( candidates.length, 1024 )];
				System.arraycopy( candidates, 0, newVal, 0, candidates.length );
				candidates = newVal;
			}
			// Removes the same top that was read above and makes it the parent of every candidate
			// spawned below, since each clone copies this parent reference.
			candidates[candidateCount++] = currentCandidate.parent = (Candidate) heap.poll();
			if( debug ) Console.println( "HEAPPOP   count=" + heap.size() );
			int lastHeapPos         = currentCandidate.parent.heapPos;
			TreeNode lastNode      = currentCandidate.parent.node;
			double lastWeight    = currentCandidate.parent.weight;
			if( debug ) Console.println( "lastWeight = " + (int) lastWeight + " lastHeapPos=" + lastHeapPos );
			Edge spawnEdge;
			// From a node's own edge the successors are its left and right tree children and the
			// root of its binary heap, each replacing spawnEdge's delta with its own; with
			// lastWeight 5, spawn delta 2 and left delta 3, the new weight is 6.
			if( lastHeapPos == -1 ) {
				// last element in candidate came from shortest path tree.
				spawnEdge = lastNode.edge;
				if( debug ) Console.println( "spawnVertex=" + edgeString( spawnEdge, deltas ) );
				currentCandidate.heapPos = -1;
					//   check for vH edge from node side - currentCandidate.node = headCurrent->left
					if( lastNode.left != null ) {
					if( debug ) Console.println( "from->left->arc=" + edgeString( lastNode.left.edge, deltas ) );
					currentCandidate.node = lastNode.left;
					currentCandidate.weight = lastWeight + deltas.weightOf( currentCandidate.node.edge ) -
					deltas.weightOf( spawnEdge );
					if( debug ) Console.println( "newPath.weight=" + (int)currentCandidate.weight );
					heap.add( currentCandidate.clone() );
					if( debug ) Console.println( "HEAPADD " + edgeString( currentCandidate.node.edge, deltas ) + " count=" + heap.size() );
				}
				// same, copy candidate from node side - currentCandidate.node = headCurrent->right
				if( lastNode.right != null ) {
					if( debug ) Console.println( "from->right->arc=" + edgeString( lastNode.right.edge, deltas ) );
					currentCandidate.node = lastNode.right;
					currentCandidate.weight = lastWeight + deltas.weightOf( currentCandidate.node.edge ) -
					deltas.weightOf( spawnEdge );
					if( debug ) Console.println( "newPath.weight=" + (int)currentCandidate.weight );
					heap.add( currentCandidate.clone() );
					if( debug ) Console.println( "HEAPADD " + edgeString( currentCandidate.node.edge, deltas ) + " count=" + heap.size() );
				}
					if( lastNode.heapSize > 0 ) {
						if( debug ) Console.println( "from->arcHeapSize=" + lastNode.heapSize );
						currentCandidate.heapPos = 0;
						currentCandidate.node = lastNode;
						currentCandidate.weight = lastWeight + deltas.weightOf(currentCandidate.node.heap.get(0)) -
						deltas.weightOf( spawnEdge );
						heap.add( currentCandidate.clone() );
						if( debug ) Console.println( "HEAPADD " + edgeString( (Edge) currentCandidate.node.heap.get( 0 ), deltas ) + " count=" + heap.size() );
					}
			} else {
				//   next element in candidate came from !shortest path tree.
				spawnEdge = (Edge) lastNode.heap.get( lastHeapPos );
				if(debug) Console.println( "spawnVertex=" + edgeString( spawnEdge, deltas ) );
				// Inside a binary heap the successors are the children at 2p + 1 and 2p + 2 that
				// lie within heapSize, so position 1 leads to positions 3 and 4.
				currentCandidate.node = lastNode;
				// Continue in the sidetrack heap of lastNode
				int iChild = 2*lastHeapPos + 1;
				//   check if more on left side of vH
				if( lastNode.heapSize > iChild ) {
					currentCandidate.heapPos = iChild;
					currentCandidate.weight = lastWeight + deltas.weightOf( currentCandidate.node.heap.get( iChild )) -
					deltas.weightOf( spawnEdge );
					if( debug ) Console.println( "newPath.heapPos=" + currentCandidate.heapPos +
								   "  from->arcHeap[iChild]=" + edgeString( (Edge) lastNode.heap.get( iChild ), deltas ) );
					heap.add( currentCandidate.clone() );
					if( debug ) Console.println( "HEAPADD " + edgeString( (Edge) currentCandidate.node.heap.get( iChild ), deltas ) + " count=" + heap.size() );
				}
				//   check if more on right side of vH
				if( lastNode.heapSize > ++iChild ) {
					currentCandidate.heapPos = iChild;
					currentCandidate.weight = lastWeight + deltas.weightOf( currentCandidate.node.heap.get( iChild )) -
					deltas.weightOf( spawnEdge );
					if( debug ) Console.println( "newPath.heapPos=" + currentCandidate.heapPos  +
								   "  from->arcHeap[iChild]=" + edgeString( (Edge) lastNode.heap.get( iChild ), deltas ) );
					heap.add( currentCandidate.clone() );
					if( debug ) Console.println( "HEAPADD " + edgeString( (Edge) currentCandidate.node.heap.get( iChild ), deltas ) + " count=" + heap.size() );
				}
			}

			//   Add shortest path: heads[spawnEdge->dest]
			if( heads[spawnEdge.target().index()] != null ) {
				currentCandidate.heapPos = -1;
				currentCandidate.node = heads[spawnEdge.target().index()];
				currentCandidate.weight = lastWeight + deltas.weightOf( currentCandidate.node.edge );
				if( debug ) Console.println( "pathGraph[spawnVertex->dest]->arc" +
							   edgeString( currentCandidate.node.edge, deltas ) +
						 	   " newPath.weight=" + (int) currentCandidate.weight );
				heap.add( currentCandidate.clone() );
				if( debug ) Console.println( "HEAPADD " + edgeString( currentCandidate.node.edge, deltas ) + " count=" + heap.size() );
			}
		}
    
		/**
		 * True while a path is held.
		 */
		public boolean ok() { return nextPath != null; }
		/**
		 * Only forward iteration through next is supported.
		 */
		public void prev() { throw new UnsupportedOperationException("prev() not supported"); }
		/**
		 * Builds the following path, or leaves none when the queue is exhausted or the limit is
		 * reached.
		 */
		public void next() {advance(); }
		public void toFirst() { throw new UnsupportedOperationException("toFirst() not supported"); }
		public void toLast() { throw new UnsupportedOperationException("toLast() not supported"); }
		/**
		 * advance builds a new list each time, so paths returned earlier are not changed by later
		 * calls.
		 */
		public Object current() { return nextPath; }
		public int size() { throw new UnsupportedOperationException("size() not supported"); }
    }
}
