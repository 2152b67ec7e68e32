package app.kshortest;

import a.b.f;
import a.b.r;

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
	private TreeNode heads[];		// sidetrack heap tree per vertex index
	private r vertices[];			// graph nodes by index
	private a.b.i deltas;
	private a.b.i sidetrackFlags;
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
		
		if( args.length != 4 ) {
		 	System.err.println( "usage: java KShortestPath <startID> <targetID> <k> <graphfile>" );
		 	System.exit( 1 );
		}
		a.b.j builder = new a.b.j();
		a.b.i wt = builder.y();
		KShortestPaths ksp = new KShortestPaths();
		try {
			ksp.loadGraph( builder, wt, args[3] );
		} catch( IOException f ) {
			f.printStackTrace();
		}

		r vertices[] = builder.p();
		// The IDs index the vertex array directly and must lie within the vertex count given in
		// the file.
		r start = vertices[Integer.parseInt( args[0] )];
		r stop = vertices[Integer.parseInt( args[1] )];
		int k = Integer.parseInt( args[2] );
        
        a.b.x results = ksp.kShortestPaths( builder, wt, start, stop, k );
		a.b.w ppIt = results.m();
		while( ppIt.a() ) {
			double totalWeight = 0.0;
			a.b.g pIt = ((a.b.h ) ppIt.c()).a();
			while( pIt.a() ) {
				f e = pIt.d();
				totalWeight += wt.d( e );
				// Weights are printed truncated to int, but the total is summed before truncation.
				a.e.i.b( "(" + e.c().d() + ' ' + e.d().d() + ' ' + (int) wt.d( e ) + ") " );
				pIt.b();
			}
			// print total weight
			a.e.i.a( (Object) ( "" + (int) totalWeight ) );

			// advance to the next path
			ppIt.b();
		}
	}
    
	/**
	* ****************************************************************************
	*      loadGraph
	*
	* ****************************************************************************
	*/
	void loadGraph( a.b.j g, a.b.i wt, String name ) throws IOException  
	{
		BufferedReader b = new BufferedReader( new FileReader( name ));
		// Parse number of vertices
		r vertices[] = new r[Integer.parseInt( b.readLine() )];
		// Create vertices
		for( int i = 0; i < vertices.length; i++ ) {
			vertices[i] = g.e();
		}
		String line;
		while( (line = b.readLine()) != null ) {
			// Tokens are split on parentheses, commas and spaces, so each line has the form
			// "(from, to, weight)". The indices must lie in 0 to count - 1.
			StringTokenizer s = new StringTokenizer( line, "(, )" );
			int iFrom = Integer.parseInt( s.nextToken() );
			int iTo = Integer.parseInt( s.nextToken() );
			double weight = Double.parseDouble( s.nextToken() );
			// Duplicate lines add separate parallel edges.
			wt.a( g.a( vertices[iFrom], vertices[iTo] ), weight );
		}
	}
    
	/**
	* ****************************************************************************
	*      Paths are read through the returned list's cursor:
	*<pre>
	*      while( cursor.a() ) {
	*    	path = (a.b.h ) cursor.c();
	*    	edges = path.a();
	*    	while( edges.a() ) {
	*    		e = edges.d();
	*    		// Do whatever with the current path element
	*    		edges.b();
	*    	}
	*    	cursor.b();
	*      }
	*</pre>
	* ****************************************************************************
	*/
	public a.b.x kShortestPaths( a.b.j g, final a.b.e wt, final r start, final r stop, final int k )
	{
		a.b.x listOfPaths = new a.b.x();
		// The list holds a single iterator that produces the paths one by one, at most k of them.
		listOfPaths.a( new PathIterator( g, wt, start, stop, k, k ) );
		return listOfPaths;
	}
    
	/**
	* ****************************************************************************
	*      pathIterator
	*
	* ****************************************************************************
	*/
	public a.b.w pathIterator( a.b.j g, a.b.e wt, r start, r stop, int k )
	{
		return new PathIterator( g, wt, start, stop, 31, k );
	}
    
	/**
	* ****************************************************************************
	*      buildSidetracksHeap
	*
	* ****************************************************************************
	*/
	void buildSidetracks( int iVertex, int iDest )
	{
		if( debug ) a.e.i.a( (Object) ( "buildSidetracksHeap(" + iVertex + ',' + iDest + ")" ) );
		// An iDest of -1 means the vertex has no tree edge, so its tree starts empty.
		TreeNode nPred = iDest != -1 ? heads[iDest] : null;
		int heapSize = 0;
		f minEdge = null;
		for( f e = vertices[iVertex].f(); e != null; e = e.g() ) {
			boolean isSidetrack = sidetrackFlags.a( e );
			double delta = deltas.d( e );
			if( debug ) a.e.i.a( (Object) ( "edge=" + e + " isSideTrack=" + isSidetrack + "  delta=" + delta ) );
			if( isSidetrack ) {
				// The smallest-delta sidetrack becomes the tree node itself. heapSize counts the
				// remaining sidetracks only, which is why the first one found is not counted.
				if( minEdge == null )	minEdge = e;
				else {
					if( delta < deltas.d( minEdge )) { minEdge = e; }
					heapSize++;
				}
			}
		}
        
		if( minEdge != null ) {
			if( debug ) a.e.i.a( (Object) ( "heapSize=" + heapSize + "  min=" + edgeString( minEdge, deltas ) ) );
			heads[iVertex] = new TreeNode();
			heads[iVertex].edge = minEdge;
			heads[iVertex].heapSize = heapSize;
			heads[iVertex].vertexId = iVertex;
			if( heapSize > 0 ) {
				f sidetracks[] = new f[heapSize];
				int iS = 0;
				for( f e = vertices[iVertex].f(); e != null; e = e.g() ) {
					if( sidetrackFlags.a( e ) ) {
						if( e != minEdge )	sidetracks[iS++] = e;
					}
				}
				Comparator comp = new Comparator() {
					public int compare( Object x, Object y ) {
						// The order is read from deltas at every comparison, so deltas must not
						// change once the heap has been built.
						double cmp = getDeltas( KShortestPaths.this ).d( x ) - getDeltas( KShortestPaths.this ).d( y );
						// The sign of the difference is returned rather than an int cast, so small
						// fractional differences such as 0.4 are not treated as equal.
						return cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
					}
				};
				heads[iVertex].heap = new BinaryHeap( sidetracks, comp );
			} else {
				heads[iVertex].heap = null;
			}
			if( debug ) a.e.i.a( (Object) "preTreeHeapAdd" );
			// printTree still walks the whole tree when debug is off, but it prints nothing.
			printTree( heads[iVertex], 0 );
			heads[iVertex] = mergeTreeHeap( nPred, heads[iVertex] );
			if( debug ) a.e.i.a( (Object) "postTreeHeapAdd" );
			printTree( heads[iVertex], 0 );
		} else {
		   // A vertex without sidetracks shares its successor's tree unchanged.
		   heads[iVertex] = nPred;
		   if( debug ) a.e.i.a( (Object) "no sidetracks. propagating prev" );
		}
	}
    
	/**
	* ****************************************************************************
	*      collectPath
	*
	* ****************************************************************************
	*/
	void collectPath( r p, r dest, a.b.e pathGraph, a.b.h listOfEdges )
	{
		// Precondition: following pathGraph from p must reach dest, with an entry for every vertex
		// along the way.
		while(  p != dest ) {
			f e = (f) pathGraph.c( p );
			listOfEdges.add( e );
			p = e.d();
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
		for( int i = 0; i < depth; i++ )  if( debug ) a.e.i.b( " " );
		if( n == null ) {
			if( debug ) a.e.i.a( (Object) "-" );
			return;
		}
		if( debug ) a.e.i.b( edgeString( n.edge, deltas ) + " nDescent=" + n.nDescent );
		if( debug ) a.e.i.b( " [" );
		if( n.heap != null ) { 
			for( int i = 0; i < n.heapSize; i++ ) {
				if( debug ) a.e.i.b( edgeString( (f) n.heap.get( i ), deltas ) );
			}
		}
		if( debug ) a.e.i.a( (Object) "]" );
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
	String edgeString( f e, final a.b.e weight )
	{
		return "(" + e.c().d() + ' ' + e.d().d() + ' ' + (int) weight.d( e ) + ")";
	}
    
	/**
	* ****************************************************************************
	*      newTreeHeapAdd
	*
	* ****************************************************************************
	*/
	TreeNode mergeTreeHeap( TreeNode nHeap, TreeNode nAdd )
	{
		if( nHeap == null ) {
			nAdd.right = null; nAdd.left = null;
			nAdd.nDescent = 0;
			return nAdd;
		}
		if( debug ) a.e.i.a( (Object) ( "newTreeHeapAdd(" + nHeap.vertexId + "," + nAdd.vertexId + ")" ) );
		// The existing node is copied before being changed because subtrees are shared between the
		// heads of different vertices; changing it in place would alter the trees of vertices
		// built earlier.
		nHeap = (TreeNode) nHeap.clone();
		nHeap.nDescent++;
		// Descend into the side with fewer descendants so that repeated merges keep the tree
		// roughly balanced.
		boolean useLeftNext = nHeap.left == null || (nHeap.right != null && nHeap.right.nDescent > nHeap.left.nDescent );
		// The smaller delta stays on top, so each root holds the smallest delta in its subtree.
		if( deltas.d( nHeap.edge ) > deltas.d( nAdd.edge ) ) {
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

    //Accessors for private members for inner classes
    
    private static a.b.i getDeltas( KShortestPaths q ) { return q.deltas; }
    private static boolean isDebug() { return KShortestPaths.debug; }
    private static TreeNode[] getHeads( KShortestPaths q ) { return q.heads; }

	//=================================================================================
	//=====    INNER CLASSES
	//=================================================================================

	static class BinaryHeap
	{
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
	
		BinaryHeap( Object items[], Comparator comparator )
		{
			this.items = items;
			this.comparator = comparator;
			this.size = items.length;
			// Heapify bottom-up from the last parent. The array passed in is used directly as
			// storage.
			for( int i = items.length / 2 - 1; i >= 0; i-- ) {
				siftDown( i );
			}
		}
		
		//   sift down from heapPos, inclusive
		void siftDown( int heapPos )
		{
			Object cmp = items[heapPos];
			int iCmpNd = heapPos;
			int iChild  = 2*heapPos;
			for( int last = size - 1; iChild < last; iCmpNd = iChild, iChild  *= 2 ) {
				if( comparator.compare( items[iChild], items[iChild + 1] ) > 0 ) iChild++;
				if( comparator.compare( cmp, items[iChild] ) > 0 ) {
					items[iCmpNd] = items[iChild];
				} else break;
			}
			if( iChild == size-1 && comparator.compare( cmp, items[iChild] ) > 0 ) {
				items[iCmpNd] = items[iChild];
				iCmpNd = iChild;
			}
			items[iCmpNd] = cmp;
		}
	
		void add( Object o )
		{
			if( size == capacity ) {
				// Capacity grows by the smaller of twice itself and 1024. For example, 8 grows to
				// 24, and 600 grows to 1624.
				capacity += Math.min( 2*capacity, 1024 );
				Object newVal[] = new Object[capacity];
				System.arraycopy( items, 0, newVal, 0, items.length );
				items = newVal;
			}
			int cmpNd = size; 
			if( cmpNd > 0 ) {
				int parent = cmpNd / 2;
				while( comparator.compare( items[parent], o ) > 0 ) {
					items[cmpNd] = items[parent];
					cmpNd = parent;
					if( parent <= 0 ) break;
					parent /= 2;
				}
			}
			items[cmpNd] = o;
			size++;
		}
	
		Object poll()
		{
			Object r = items[0];
			// Precondition: the heap must not be empty; advance checks isEmpty before this is
			// reached.
			items[0] = items[--size];
			siftDown( 0 );
			return r;
		}
	
		boolean isEmpty() { return size == 0; }
	
		int size() { return size; }
	
		Object get( int i ) { return items[i]; }

	}
    
	static class Candidate implements Cloneable
	{
		TreeNode node;
		int      heapPos;
		Candidate parent;
		double   weight;
   
		public Object clone() { try { return super.clone(); } catch( CloneNotSupportedException f ) { throw new InternalError( "Bogus" ); } }
		
	}
	
	static class TreeNode implements Cloneable
	{
		TreeNode left, right;
		int nDescent;
		f edge;
		BinaryHeap heap;
		int heapSize;
		int vertexId;
	
		public Object clone() { try { return super.clone(); } catch( CloneNotSupportedException f ) { throw new InternalError( "Bogus" ); } }
	}	
    
	class PathIterator implements a.b.w
	{
		a.b.j graph;
		a.b.e weights;
		r source;
		r target;
		int k;
		int limit;
		int count = 0;
	
		Candidate currentCandidate;
		a.b.u sidetracks;
		a.b.u distances;
		BinaryHeap heap;
		Candidate candidates[];
		int candidateCount;
		a.b.h nextPath;
	
		PathIterator( a.b.j graph, a.b.e weights, r source, r target, int k, int limit )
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
		//  Generate a path-graph in the sidetracks table.
		//  Find a shortest path (using sidetracks) to source-dest for each
		//  node in graph.
		//
		//  Note: this returns ONLY ONE path.  To generate K paths,
		//  iteratively construct candidate path sets as needed.
		//
		void init()
		{
			nextPath = null;
			sidetracks = a.e.z.a( new f[graph.f()] );
			distances = a.e.z.a( new double[graph.f()] );
			for( a.b.g ec0 = graph.s(); ec0.a(); ec0.b() ) {
				graph.e( ec0.d() );
			}
			ShortestPaths.dijkstraByCost( graph, target, true, weights, distances, sidetracks );
			for( a.b.g ec0 = graph.s(); ec0.a(); ec0.b() ) {
				graph.e( ec0.d() );
			}
			a.b.x listOfPaths = new a.b.x();
			a.b.h path = new a.b.h();
			// Check if any path to destination at all
			if( sidetracks.c( source ) != null || source == target ) {
				collectPath( source, target, sidetracks, path );
				nextPath = path;
				if( k > 1 )	{
					vertices = graph.p();
					heads = new TreeNode[graph.f()];
					deltas = a.e.z.b( new double[graph.h()] );
					sidetrackFlags = a.e.z.b( new boolean[graph.h()] );
					for( a.b.s nc = graph.r(); nc.a(); nc.b() ) {
						r n = nc.k();
						f pathEdg = (f )sidetracks.c( n );
						for( f e = n.f(); e != null; e = e.g() ) {
							//   Check if edge is sidetrack or part of shortest path
							if( e == pathEdg || !( distances.d( e.d() ) < Double.MAX_VALUE ) ) {
								if( debug ) a.e.i.a( (Object) ( "shortpath: " + edgeString( e, weights ) ) );
							} else {
								// Compute "delta" of sidetrack
								double delta = weights.d( e ) - (distances.d( n ) - distances.d( e.d() ));
								deltas.a( e, delta );
								sidetrackFlags.a( e, true );
								if( debug ) a.e.i.a( (Object) ( "sidetrack: " + edgeString( e, getDeltas( KShortestPaths.this ) ) ) );
							}
						}
					}
					//Build sidetrack heap for each vertex
					a.e.d vQueue = new a.e.d( graph.f() );
					vQueue.a( target );
					while( !vQueue.f() ) {
						r n = (r) vQueue.b();
						f o = (f)sidetracks.c( n );	// shortest-path tree edge of n
						buildSidetracks( n.d(), o == null ? -1 : o.d().d() );
						// Add all parents of this node to queue
						for( f e = n.g(); e != null; e = e.h() ) {
							r v = e.c();
							if( sidetracks.c( v ) == e ) vQueue.a( v );
						}
					}
					// When no vertex on the source's side has a sidetrack, heap stays null and
					// advance ends the iteration after the first path.
					if( heads[source.d()] != null ) {
						if( debug ) {
							for( int i = 0; i < heads.length; i++ ) {
								a.e.i.a( (Object) ( "tree for  node " + i ) );
								printTree( heads[i], 0 );
							}
						}
						/*
						Build heap of candidates.  Initialize it with
						the starting position (cost, heads[source.d()]->arc)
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
						currentCandidate.weight = getDeltas( KShortestPaths.this ).d( heads[source.d()].edge );
						currentCandidate.heapPos = -1;
						currentCandidate.node = heads[source.d()];
						currentCandidate.parent = null;
						// The initial capacity is 4 * (k + 1), so k = 1 starts with room for 8
						// entries.
						heap = new BinaryHeap( 4 * (k+1), comp );
						heap.add( currentCandidate.clone() );
						if( debug ) a.e.i.a( (Object) ( "HEAPADD " + edgeString( currentCandidate.node.edge, getDeltas( KShortestPaths.this ) ) + " count=" + heap.size() ) );
					}
				}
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
			if( heap == null || heap.isEmpty() ) return;
			// Together with the count++ in init, this caps the number of paths produced at limit,
			// the first path included.
			if( ++count > limit ) return;
			// The top entry is read without being removed; it is polled only after its path has
			// been built.
			Candidate lastCandidate = (Candidate) heap.get( 0 );
			a.b.h newPath = new a.b.h();
	    	// Collect the sidetrack edges of the top candidate and its ancestors
			if( debug ) a.e.i.a( (Object) "---------------------------------" );
			if( debug ) a.e.i.b( "top->weight=" + (int) lastCandidate.weight  );
			f tempEdge;
			// A heapPos of -1 means the candidate's edge is node.edge; otherwise it is an index
			// into node.heap.
			if( lastCandidate.heapPos == -1 ) {
				tempEdge = lastCandidate.node.edge;
			} else {
				tempEdge = (f) lastCandidate.node.heap.get( lastCandidate.heapPos );
			}
			newPath.c( tempEdge );
			if( debug ) a.e.i.b( "  cutArc=" + edgeString( tempEdge, getDeltas( KShortestPaths.this ) ) );
			for( Candidate c = lastCandidate.parent; c != null; ) {
				if( (c.heapPos != -1 || (lastCandidate.heapPos != 0 && 
										 lastCandidate.node != c.node.left && 
										 lastCandidate.node != c.node.right)) && 
					(c.heapPos < 0 || lastCandidate.heapPos == -1))	{
					if( c.heapPos == -1 ) tempEdge = c.node.edge;
					else { tempEdge = (f) c.node.heap.get( c.heapPos ); }
					newPath.c( tempEdge );
					if( debug && isDebug()) a.e.i.a( (Object) ( "  cutArc=" + edgeString( tempEdge, weights ) ) );
				}
				lastCandidate = c;
				c = lastCandidate.parent;
			}
			if( debug ) a.e.i.a( (Object) "" );
			// Expand the sidetracks into a full path
			a.b.h tmpResult = new a.b.h();
			// Walk the stored tree edges up to each sidetrack, add the sidetrack, then continue
			// from its far end, and finally follow the tree edges to target.
			r p = source;
			for( a.b.g ec = newPath.a(); ec.a(); ec.b() ) {
				f e = ec.d();
				collectPath( p,  e.c(), sidetracks, tmpResult );
				p = e.d();
				tmpResult.add( e );
			}
			collectPath( p, target, sidetracks, tmpResult ); 
			nextPath = tmpResult;
	    
			/* Add cost, w=newPath->weight, candidateParent, iTo and iFrom nodes and dest
				into priority queue
			*/
			if( candidates.length <= candidateCount ) {
				Candidate newVal[] = new Candidate[candidates.length + Math.min( candidates.length, 1024 )];
				System.arraycopy( candidates, 0, newVal, 0, candidates.length );
				candidates = newVal;
			}
			// The popped candidate becomes the parent of every candidate pushed during this call,
			// which links the chain that the ancestor loop above walks back to the start.
			candidates[candidateCount++] = currentCandidate.parent = (Candidate) heap.poll();
			if( debug ) a.e.i.a( (Object) ( "HEAPPOP   count=" + heap.size() ) );
			int lastHeapPos         = currentCandidate.parent.heapPos;
			TreeNode lastNode      = currentCandidate.parent.node;
			double lastWeight    = currentCandidate.parent.weight;
			if( debug ) a.e.i.a( (Object) ( "lastWeight = " + (int) lastWeight + " lastHeapPos=" + lastHeapPos ) );
			f spawnVertex;
			if( lastHeapPos == -1 ) {
				// last element in candidate came from shortest path tree.
				spawnVertex = lastNode.edge;
				if( debug ) a.e.i.a( (Object) ( "spawnVertex=" + edgeString( spawnVertex, getDeltas( KShortestPaths.this ) ) ) );
				currentCandidate.heapPos = -1;
					//   check for vH edge from node side - currentCandidate.node = headCurrent->left
					if( (lastNode.left) != null ) {
					if( debug ) a.e.i.a( (Object) ( "from->left->arc=" + edgeString( lastNode.left.edge, getDeltas( KShortestPaths.this ) ) ) );
					currentCandidate.node = lastNode.left;
					// Moving to a child in the merged tree replaces the spawn edge with the
					// child's edge. For example, lastWeight 6, spawn delta 2 and child delta 5
					// give 6 + 5 - 2 = 9.
					currentCandidate.weight = lastWeight + getDeltas( KShortestPaths.this ).d( currentCandidate.node.edge ) -
					getDeltas( KShortestPaths.this ).d( spawnVertex );
					if( debug ) a.e.i.a( (Object) ( "newPath.weight=" + (int)currentCandidate.weight ) );
					// The clone is required because currentCandidate is reused as scratch space
					// for every push below; queuing the object itself would let later assignments
					// change entries already in the heap.
					heap.add( currentCandidate.clone() );
					if( debug ) a.e.i.a( (Object) ( "HEAPADD " + edgeString( currentCandidate.node.edge, getDeltas( KShortestPaths.this ) ) + " count=" + heap.size() ) );
				}
				// same, copy candidate from node side - currentCandidate.node = headCurrent->right
				if( (lastNode.right) != null ) {
					if( debug ) a.e.i.a( (Object) ( "from->right->arc=" + edgeString( lastNode.right.edge, getDeltas( KShortestPaths.this ) ) ) );
					currentCandidate.node = lastNode.right;
					currentCandidate.weight = lastWeight + getDeltas( KShortestPaths.this ).d( currentCandidate.node.edge ) -
					getDeltas( KShortestPaths.this ).d( spawnVertex );
					if( debug ) a.e.i.a( (Object) ( "newPath.weight=" + (int)currentCandidate.weight ) );
					heap.add( currentCandidate.clone() );
					if( debug ) a.e.i.a( (Object) ( "HEAPADD " + edgeString( currentCandidate.node.edge, getDeltas( KShortestPaths.this ) ) + " count=" + heap.size() ) );
				}
					if( lastNode.heapSize > 0 ) {
						if( debug ) a.e.i.a( (Object) ( "from->arcHeapSize=" + lastNode.heapSize ) );
						currentCandidate.heapPos = 0;
						currentCandidate.node = lastNode;
						currentCandidate.weight = lastWeight + getDeltas( KShortestPaths.this ).d(currentCandidate.node.heap.get(0)) -
						getDeltas( KShortestPaths.this ).d( spawnVertex );
						heap.add( currentCandidate.clone() );
						if( debug ) a.e.i.a( (Object) ( "HEAPADD " + edgeString( (f) currentCandidate.node.heap.get( 0 ), getDeltas( KShortestPaths.this ) ) + " count=" + heap.size() ) );
					}
			} else {
				//   next element in candidate came from !shortest path tree.
				spawnVertex = (f) lastNode.heap.get( lastHeapPos );
				if(debug) a.e.i.a( (Object) ( "spawnVertex=" + edgeString( spawnVertex, getDeltas( KShortestPaths.this ) ) ) );
				currentCandidate.node = lastNode;
				// Continue in the sidetrack heap of lastNode
				int iy = 2*lastHeapPos + 1;
				//   check if more on left side of vH
				if( lastNode.heapSize > iy ) {
					currentCandidate.heapPos = iy;
					currentCandidate.weight = lastWeight + getDeltas( KShortestPaths.this ).d( currentCandidate.node.heap.get( iy )) -
					getDeltas( KShortestPaths.this ).d( spawnVertex );
					if( debug ) a.e.i.a( (Object) ( "newPath.heapPos=" + currentCandidate.heapPos +
								   "  from->arcHeap[iChild]=" + edgeString( (f) lastNode.heap.get( iy ), getDeltas( KShortestPaths.this )) ) );
					heap.add( currentCandidate.clone() );
					if( debug ) a.e.i.a( (Object) ( "HEAPADD " + edgeString( (f) currentCandidate.node.heap.get( iy ), getDeltas( KShortestPaths.this ) ) + " count=" + heap.size() ) );
				}
				//   check if more on right side of vH
				if( lastNode.heapSize > ++iy ) {
					currentCandidate.heapPos = iy;
					currentCandidate.weight = lastWeight + getDeltas( KShortestPaths.this ).d( currentCandidate.node.heap.get( iy )) -
					getDeltas( KShortestPaths.this ).d( spawnVertex );
					if( debug ) a.e.i.a( (Object) ( "newPath.heapPos=" + currentCandidate.heapPos  +
								   "  from->arcHeap[iChild]=" + edgeString( (f) lastNode.heap.get( iy ), getDeltas( KShortestPaths.this )) ) );
					heap.add( currentCandidate.clone() );
					if( debug ) a.e.i.a( (Object) ( "HEAPADD " + edgeString( (f) currentCandidate.node.heap.get( iy ), getDeltas( KShortestPaths.this ) ) + " count=" + heap.size() ) );
				}
			}

			//   Add shortest path: heads[spawnVertex->dest]
			if( getHeads( KShortestPaths.this )[spawnVertex.d().d()] != null ) {
				currentCandidate.heapPos = -1;
				currentCandidate.node = getHeads( KShortestPaths.this )[spawnVertex.d().d()];
				// This appends a new sidetrack rather than replacing one, so nothing is
				// subtracted. For example, lastWeight 9 plus a head delta of 3 gives 12.
				currentCandidate.weight = lastWeight + getDeltas( KShortestPaths.this ).d( currentCandidate.node.edge );
				if( debug ) a.e.i.a( (Object) ( "pathGraph[spawnVertex->dest]->arc" +
							   edgeString( currentCandidate.node.edge, getDeltas( KShortestPaths.this )) +
						 	   " newPath.weight=" + (int) currentCandidate.weight ) );
				heap.add( currentCandidate.clone() );
				if( debug ) a.e.i.a( (Object) ( "HEAPADD " + edgeString( currentCandidate.node.edge, getDeltas( KShortestPaths.this ) ) + " count=" + heap.size() ) );
			}
		}
    
		public boolean a() { return nextPath != null; }
		/**
		 * Only forward iteration is supported; these cursor operations always throw.
		 */
		public void f() { throw new UnsupportedOperationException("prev() not supported"); }
		public void b() {advance(); }
		public void g() { throw new UnsupportedOperationException("toFirst() not supported"); }
		public void h() { throw new UnsupportedOperationException("toLast() not supported"); }
		public Object c() { return nextPath; }
		public int i() { throw new UnsupportedOperationException("size() not supported"); }
    }
}
