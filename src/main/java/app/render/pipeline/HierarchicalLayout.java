package app.render.pipeline;

import app.graph.Bend;
import app.graph.BendList;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;
import app.layout.Placement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Distributes the ports of the edges along the sides of the nodes of a
 * layered graph. Edges between nodes of the same layer are temporarily
 * replaced by dummy nodes, so that their ports are placed together with
 * the ports of the other edges.
 */
public class HierarchicalLayout implements Placer
{
	/**
	 * Reset at the start of every layout call, so it must be set before layout runs.
	 */
	private Phase delegate;
	
	/**
	 * Provides the additional side assignments of a node, if any.
	 */
	private EdgeHook hook;

	/**
	 * Weight of the outer offsets of a side, used if a node defines none.
	 */
	private double ratio = 0.5d;

	/**
	 * @param delegate the delegate to set
	 */
	void setDelegate(Phase delegate)
	{
		this.delegate = delegate;
	}
	
	/**
	 * @param hook the hook to set
	 */
	void setHook(EdgeHook hook)
	{
		this.hook = hook;
	}

	/**
	 * Requires delegate and hook to be set. Adds one dummy node per same-layer edge and removes
	 * them all again before returning.
	 */
	public void layout(LayoutGraph graph, Cursor layers,
			Resolver resolver, GraphItemFactory lt)
	{
		delegate.reset();
		
		List dummyNodes = new ArrayList(64);
		int maxSameSize = 0;

		// Sums the same-layer edges; each one is counted at both of its ends
		NodeCursor it = graph.nodes();
		
		while (it.ok())
		{
			maxSameSize += resolver.resolveNode(it.node()).sameLayerEdgeCount();
			it.next();
		}

		// One extra slot for each dummy node that replaces a same-layer edge
		int[] ranks = new int[graph.nodeCount() +
		                         maxSameSize / 2];
		int[] positions = new int[graph.nodeCount() +
		                           maxSameSize / 2];

		// Size of the buffer for the edges of a single node
		int maxEdgeCount = 2;

		// Node count before the dummy nodes are added
		int nodeCount = graph.nodeCount();
		// Indexed by dummy node index minus nodeCount, which needs createNode to hand out
		// consecutive indices right after the existing nodes. Example: 10 nodes and 3 same-layer
		// edges counted 6 times give slots 0 to 2 for indices 10 to 12.
		Edge[] toggledEdges = new Edge[maxSameSize / 2];

		for (int rankIndex = 0; rankIndex < layers.size(); rankIndex++)
		{
			Region rank = layers.cellAt(rankIndex);
			int nodeIndex = 0;
			Bend child = rank.getChildren().firstCell();

			while (child != null)
			{
				Node currentNode = (Node) child.getData();
				ranks[currentNode.index()] = rankIndex;
				positions[currentNode.index()] = nodeIndex;
				EdgeLists eds = resolver.resolveNode(currentNode);

				if (eds.sameLayerEdgeCount() > 0)
				{
					// Replaces each same-layer edge that starts at this node
					// by a dummy node connected to both of its ends
					for (Bend incomingEdges = eds.firstSameLayerEdgeCell(); incomingEdges != null;
							incomingEdges = incomingEdges.next())
					{
						Edge inputEdge = (Edge) incomingEdges.getData();
						Node sourceNode = inputEdge.source();
						
						// Each same-layer edge is listed at both of its ends, so creating the
						// dummy only at the source end makes exactly one per edge.
						if (sourceNode == currentNode)
						{
							Node dummyNode = graph.createNode();
							NodeInfo tlInfo = resolver.resolveEdge(inputEdge);
							dummyNodes.add(dummyNode);
							graph.removeEdge(inputEdge);

							int edgeCount;

							// In the forward case both new edges are built from the dummy node,
							// otherwise towards it. The restore loop below tells the cases apart
							// by the dummy's out-degree.
							if (tlInfo.isForward())
							{
								lt.createEdgeFlipped(dummyNode, currentNode, inputEdge, false, true);
								lt.createEdge(dummyNode, inputEdge.target(), 
										inputEdge, false, true);
								// The target gains an edge, so its degree after the insertion also
								// bounds the buffer size.
								edgeCount = Math.max(maxEdgeCount, inputEdge.target().inDegree());
							}
							else
							{
								lt.createEdge(currentNode, dummyNode, inputEdge, true, false);
								lt.createEdgeFlipped(inputEdge.target(), dummyNode, inputEdge, true, false);
								edgeCount = Math.max(maxEdgeCount, inputEdge.target().outDegree());
							}

							maxEdgeCount = Math.max(2, edgeCount);
							positions[dummyNode.index()] = -1;
							// A negative rank marks a dummy node and still keeps its layer. The +1
							// keeps layer 0 distinct from 0: layer 0 gives -1, layer 2 gives -3.
							ranks[dummyNode.index()] = -(rankIndex + 1);
							toggledEdges[dummyNode.index() - nodeCount] = inputEdge;
						}
					}
				}

				// edgeBuffer must hold all in or out edges of any single node.
				maxEdgeCount = Math.max(maxEdgeCount, Math.max(
						currentNode.inDegree(), currentNode.outDegree()));
				child = child.next();
				nodeIndex++;
			}
		}

		// Side and order of the edge ends at their source and target nodes
		byte[] fajs = new byte[graph.edgeCount()];
		byte[] tajs = new byte[graph.edgeCount()];
		int[] fsorder = new int[graph.edgeCount()];
		int[] tsorder = new int[graph.edgeCount()];

		// Comparators to sort the edges at each node
		Sorter cmp = Sorter.create(graph, layers, resolver,
				ranks, positions, fajs, fsorder, tajs, tsorder,
				(byte) 1, (byte) 0);

		// Arrays.sort on objects is stable, so sorting by the secondary and then by the primary
		// comparator orders by primary with ties kept in secondary order.
		Comparator fasc = cmp.secondaryComparator(true);

		Comparator tasc = cmp.secondaryComparator(false);

		Comparator fdesc = cmp.primaryComparator(true);

		Comparator tdesc = cmp.primaryComparator(false);

		// These comparators only rank edges while the unordered ends are balanced.
		Sorter cmp2 = Sorter.create(ranks, positions, fajs, fsorder, tajs,
				tsorder, (byte) 3, (byte) 3);

		Comparator fasc2 = cmp2.primaryComparator(true);

		Comparator fdesc2 = cmp2.primaryComparator(false);

		// Reusable buffers; list cells that are not in use are kept in edgeBuffer2
		Edge[] edgeBuffer = new Edge[maxEdgeCount];
		BendList edgeBuffer2 = new BendList();
		BendList sortBuffer = new BendList();

		for (int topRank = 0; topRank < layers.size(); topRank++)
		{
			Region rank = layers.cellAt(topRank);
			int nodeIndex = 0;
			Bend child = rank.getChildren().firstCell();

			while (child != null)
			{
				Node currentNode = (Node) child.getData();
				SideSet mirror = null;

				// hook must be set; a node without a mirror gets null.
				if (hook.hasMirror(currentNode))
				{
					mirror = hook.getMirror(graph, currentNode);
				}

				EdgeLists layout = resolver.resolveNode(currentNode);
				byte shape = layout.getType();

				// Only nodes of types 0, 12 and 13 get their edge ends distributed; the ends of
				// other nodes keep their points.
				if (shape == 0 || shape == 12 || shape == 13)
				{
					SideSet misal = new SideSet(graph.getBox(currentNode));
					// sideIndex maps flags 1, 4 and 8 to 0, 1 and 3. Incoming ends use the center
					// of side 0, the leading part of side 1 and the trailing part of side 3.
					Side pbottomSize = misal.getCenter(0);
					Side tbottomSize = misal.getLeading(1);
					Side tbackSize = misal.getTrailing(3);
					int j = 0;
					Edge edge = currentNode.firstIn();

					while (edge != null)
					{
						edgeBuffer[j++] = edge;
						edge = edge.nextIn();
					}

					if (j > 0)
					{
						Arrays.sort(edgeBuffer, 0, j, tasc);
						Arrays.sort(edgeBuffer, 0, j, tdesc);
						// Refills sortBuffer in sorted order, reusing its own cells first, then
						// pooled cells, and allocating only when both run out.
						Bend done = sortBuffer.firstCell();

						for (int k = 0; k < j; k++)
						{
							if (done == null)
							{
								if (edgeBuffer2.isEmpty())
								{
									done = sortBuffer.add((Object) null);
								}
								else
								{
									done = edgeBuffer2.firstCell();
									edgeBuffer2.removeCell(done);
									sortBuffer.insertCellBefore(done, null);
								}
							}

							done.setData(edgeBuffer[k]);
							done = done.next();
						}

						// Cells beyond the j edges go back to the pool, so sortBuffer holds
						// exactly this node's edges.
						while (done != null)
						{
							Bend next = done.next();
							sortBuffer.removeCell(done);
							edgeBuffer2.insertCellBefore(done, null);
							done = next;
						}

						// Runs before the loop below overwrites tajs and tsorder for these edges,
						// so balancing sees the values they held before.
						balanceLeft(sortBuffer, fasc2, tajs, tsorder);
						balanceRight(lt, sortBuffer, fasc2, tajs, tsorder, false);
						done = sortBuffer.firstCell();
						int order = 0;

						while (done != null)
						{
							Edge topEdge = (Edge) done.getData();
							NodeInfo eds = resolver
									.resolveEdge(topEdge);
							Placement port = eds.getEndPort();

							if (port == null
									|| port.isAtAnySide() || port.isAtNorth())
							{
								// Strong ports keep their point. They still get a side flag and an
								// order.
								if (port == null || !port.isStrong())
								{
									pbottomSize.add(topEdge);
								}

								tajs[topEdge.index()] = (byte) 0;
							}
							else
							{
								if (port.isAtEast())
								{
									if (!port.isStrong())
									{
										tbottomSize.add(topEdge);
									}

									tajs[topEdge.index()] = (byte) 1;
								}
								else if (port.isAtWest())
								{
									if (!port.isStrong())
									{
										// West ends are prepended, so on side 3 they lie in
										// reverse sort order.
										tbackSize.prepend(topEdge);
									}

									tajs[topEdge.index()] = (byte) -1;
								}
							}

							// Orders start at 1. balanceLeft reads 0 as an end that has no order
							// yet.
							tsorder[topEdge.index()] = ++order;
							done = done.next();
						}
					}

					Side tvvBottomSize = misal.getCenter(2);
					Side pbackSize = misal.getTrailing(1);
					// Outgoing ends use the center of side 2, the trailing part of side 1 and the
					// leading part of side 3.
					Side ptopSize = misal.getLeading(3);
					int i = 0;
					Edge ie = currentNode.firstOut();

					while (ie != null)
					{
						edgeBuffer[i++] = ie;
						ie = ie.nextOut();
					}

					if (i > 0)
					{
						Arrays.sort(edgeBuffer, 0, i, fasc);
						Arrays.sort(edgeBuffer, 0, i, fdesc);
						Bend done = sortBuffer.firstCell();

						for (int k = 0; k < i; k++)
						{
							if (done == null)
							{
								if (edgeBuffer2.isEmpty())
								{
									done = sortBuffer.add((Object) null);
								}
								else
								{
									done = edgeBuffer2.firstCell();
									edgeBuffer2.removeCell(done);
									sortBuffer.insertCellBefore(done, null);
								}
							}

							done.setData(edgeBuffer[k]);
							done = done.next();
						}

						while (done != null)
						{
							Bend next = done.next();
							sortBuffer.removeCell(done);
							edgeBuffer2.insertCellBefore(done, null);
							done = next;
						}

						balanceLeft(sortBuffer, fdesc2, fajs, fsorder);
						balanceRight(lt, sortBuffer, fdesc2, fajs, fsorder, true);
						done = sortBuffer.firstCell();
						int order = 0;

						while (done != null)
						{
							Edge bottomEdge = (Edge) done.getData();
							NodeInfo eds = resolver
									.resolveEdge(bottomEdge);
							Placement port = eds.getStartPort();

							if (port == null
									|| port.isAtAnySide() || port.isAtSouth())
							{
								if (port == null
										|| !port.isStrong())
								{
									tvvBottomSize.prepend(bottomEdge);
								}

								fajs[bottomEdge.index()] = (byte) 0;
							}
							else
							{
								if (port.isAtEast())
								{
									if (!port.isStrong())
									{
										pbackSize.add(bottomEdge);
									}

									fajs[bottomEdge.index()] = (byte) 1;
								}
								else if (port.isAtWest())
								{
									if (!port.isStrong())
									{
										ptopSize.prepend(bottomEdge);
									}

									fajs[bottomEdge.index()] = (byte) -1;
								}
							}

							fsorder[bottomEdge.index()] = ++order;
							done = done.next();
							// Source orders step by two: three out edges get 1, 3 and 5. They stay
							// nonzero, which is all balanceLeft checks.
							order++;
						}
					}

					// The mirror's ends are counted with the node's own, so both share one spacing
					// along each side.
					for (int i2 = 0; i2 < 4; i2++)
					{
						Side side = misal.getLeading(i2);
						Side side2 = misal.getCenter(i2);
						Side side3 = misal.getTrailing(i2);
						double sideSize = misal.getLength(i2);
						int count = side.size() + side2.size() + side3.size();
						Side mSideSize = null;
						Side mSide2Size = null;
						Side mSide3Size = null;

						if (mirror != null)
						{
							mSideSize = mirror.getLeading(i2);
							mSide2Size = mirror.getCenter(i2);
							mSide3Size = mirror.getTrailing(i2);
							count += mSideSize.size()
									+ mSide2Size.size() + mSide3Size.size();
						}

						if (count > 0)
						{
							double offset = computeOffset(graph, resolver, currentNode,
									i2, sideSize, count);

							double spacing = computeSpacing(graph, resolver, currentNode,
									i2, sideSize, count, offset);

							side.setSpacing(spacing);
							side2.setSpacing(spacing);
							side3.setSpacing(spacing);

							if (mirror != null)
							{
								mSideSize.setSpacing(spacing);
								mSideSize.setOffset(offset);
								mSide2Size.setSpacing(spacing);
								// Each part takes its offset from the part set just before it, so
								// these calls have to stay in this order.
								mSide2Size.setOffset(mSideSize
										.getOffset());
								side.setOffset(mSide2Size
										.getOffset());
								mSide3Size.setSpacing(spacing);
								mSide3Size.setOffset(offset);
								side3.setOffset(mSide3Size
										.getOffset());
							}
							else
							{
								side.setOffset(offset);
								side3.setOffset(offset);
							}

							applyOffsets(graph, side, currentNode);
							// Reads side's offset only after its ends are placed, so the center
							// part follows whatever applyOffsets left in side.
							side2.setOffset(side.getOffset());
							applyOffsets(graph, side2, currentNode);
							applyOffsets(graph, side3, currentNode);
						}
					}
				}

				child = child.next();
				nodeIndex++;
			}
		}

		// Moves the end points found at the dummy nodes back to the
		// same-layer edges they replaced
		for (int i = 0; i < dummyNodes.size(); i++)
		{
			Node virtualNode = (Node) dummyNodes.get(i);
			Edge dummy = toggledEdges[virtualNode.index()
					- nodeCount];
			// The original edge stays hidden while its ports and points change and is reinserted
			// once both ends are set.
			NodeInfo eds = resolver.resolveEdge(dummy);

			// Only the forward case leaves edges going out of the dummy node.
			if (virtualNode.outDegree() > 0)
			{
				Edge edge = virtualNode.firstOut();
				Edge edge2 = virtualNode.lastOut();
				NodeInfo inds = resolver.resolveEdge(edge);
				NodeInfo inds2 = resolver.resolveEdge(edge2);

				// Checks which helper edge reaches the hidden edge's source, so each point is
				// copied to the matching end.
				if (edge.target() == dummy.source())
				{
					if (inds.getEndPort() != eds.getStartPort())
					{
						// eds is replaced with the info returned by setEdgePort, so the next
						// comparison sees the updated edge.
						eds = lt.setEdgePort(dummy, true, inds.getEndPort());
					}

					if (inds2.getEndPort() != eds.getEndPort())
					{
						lt.setEdgePort(dummy, false, inds2.getEndPort());
					}

					graph.setSourcePoint(dummy, 
							graph.getTargetPoint(edge));
					graph.setTargetPoint(dummy, 
							graph.getTargetPoint(edge2));
				}
				else
				{
					if (inds2.getEndPort() != eds.getStartPort())
					{
						eds = lt.setEdgePort(dummy, true,
								inds2.getEndPort());
					}

					if (inds.getEndPort() != eds.getEndPort())
					{
						lt.setEdgePort(dummy, false, inds.getEndPort());
					}

					graph.setSourcePoint(dummy,
							graph.getTargetPoint(edge2));
					graph.setTargetPoint(dummy,
							graph.getTargetPoint(edge));
				}
			}
			else
			{
				Edge edge = virtualNode.firstIn();
				Edge edge2 = virtualNode.lastIn();
				NodeInfo inds = resolver.resolveEdge(edge);
				NodeInfo inds2 = resolver.resolveEdge(edge2);

				if (edge.source() == dummy.source())
				{
					if (inds.getStartPort() != eds.getStartPort())
					{
						eds = lt.setEdgePort(dummy, true,
								inds.getStartPort());
					}

					if (inds2.getStartPort() != eds.getEndPort())
					{
						lt.setEdgePort(dummy, false,
								inds2.getStartPort());
					}

					graph.setSourcePoint(dummy, 
							graph.getSourcePoint(edge));
					graph.setTargetPoint(dummy,
							graph.getSourcePoint(edge2));
				}
				else
				{
					if (inds2.getStartPort() != eds.getStartPort())
					{
						eds = lt.setEdgePort(dummy, true,
								inds2.getStartPort());
					}

					if (inds.getStartPort() != eds.getEndPort())
					{
						lt.setEdgePort(dummy, false,
								inds.getStartPort());
					}

					graph.setSourcePoint(dummy,
							graph.getSourcePoint(edge2));
					graph.setTargetPoint(dummy,
							graph.getSourcePoint(edge));
				}
			}

			graph.reinsertEdge(dummy);
		}

		for (int i = 0; i < dummyNodes.size(); i++)
		{
			Node dummy = (Node) dummyNodes.get(i);
			// Dummy nodes are removed only after every original edge has taken back its points.
			graph.removeNode(dummy);
		}
	}

	/**
	 * Example: width 100, 3 ends and weight 0.5 give gaps of 100 / (2 + 1) = 33.3 and outer
	 * offsets of 16.7. A single end, or an infinite weight, centers the ends.
	 */
	protected double computeOffset(LayoutGraph graph, Resolver info,
			Node vertex, int s, double sw, int count)
	{
		// Centered placement for single item
		if (count <= 1)
		{
			return sw * 0.5d;
		}

		double w = weightFor(graph, info, vertex, s, sw, count);

		if (w == Double.POSITIVE_INFINITY)
		{
			return sw * 0.5d;
		}

		// The side is split into count - 1 gaps between the ports and two
		// outer offsets, each weighted with w relative to a gap
		double width = sw / (count - 1 + 2.0 * w);

		return width * w;
	}

	/**
	 * Spreads the length left after both outer offsets over count - 1 gaps. With fewer than two
	 * ends there is no gap.
	 */
	protected double computeSpacing(LayoutGraph graph, Resolver info,
			Node vertex, int s, double sw, int count, double offset)
	{
		if (count <= 1)
		{
			return 0;
		}

		return (sw - 2 * offset) / (count - 1);
	}

	/**
	 * Falls back to ratio only when the node has no weight source; otherwise it uses the weight
	 * for side s.
	 */
	protected double weightFor(LayoutGraph graph, Resolver info,
			Node vertex, int s, double sw, int count)
	{
		WeightSource provider = info.resolveNode(vertex).getWeightSource();

		// Use global weight if the node defines none
		return provider != null ? provider.getWeight(s) : ratio;
	}

	/**
	 * Moves the ends of the edges in the given side at the given node to
	 * their positions on that side.
	 */
	private static final void applyOffsets(LayoutGraph graph, Side side,
			Node vertex)
	{
		if (side.size() > 0)
		{
			Bend currentEdge = side.getEdges().firstCell();

			while (currentEdge != null)
			{
				Edge edge = (Edge) currentEdge.getData();

				double x = side.nextPosition();
				double y = 0;

				// A self-loop at vertex always sets its source point here, never its target point.
				if (edge.source() == vertex)
				{
					graph.setSourcePoint(edge, side.getPoint(x, y));
				}
				else
				{
					graph.setTargetPoint(edge, side.getPoint(x, y));
				}

				currentEdge = currentEdge.next();
			}
		}
	}

	/**
	 * Converts a placement side flag to a side index.
	 */
	static final int sideIndex(byte progSide, int fallback)
	{
		// Only the single flags 1, 2, 4 and 8 map to a side. Any other value, including combined
		// flags, yields fallback.
		switch (progSide)
		{
			case 1:
				return 0;

			case 2:
				return 2;

			case 4:
				return 1;

			case 8:
				return 3;

			default:
				return fallback;
		}
	}

	/**
	 * Converts the side of the given port to a side index.
	 */
	static final int sideIndexOf(Placement port, int fallback)
	{
		if (port == null)
		{
			return fallback;
		}

		return sideIndex(port.getSide(), fallback);
	}

	/**
	 * Within each group of edges on the same side, moves the edges that have
	 * no order yet to the position among the ordered edges of that group
	 * where the comparator counts the fewest crossings.
	 */
	private void balanceLeft(BendList order, Comparator comparator,
			byte[] propagationState, int[] order2)
	{
		// Expects the list grouped by side in ascending order, -1, 0 and then 1. An order2 value
		// of 0 marks an unordered edge.
		if (order.size() > 1)
		{
			Bend first = order.firstCell();
			byte fside;

			// The next pass starts at the side after the group just handled, so each side value is
			// visited at most once.
			for (byte side = -1; side <= 1; side = (byte) (fside + 1))
			{
				Bend front = first;

				while (front != null
						&& propagationState[((Edge) front.getData()).index()] < side)
				{
					front = front.next();
				}

				if (front == null)
				{
					return;
				}

				fside = propagationState[((Edge) front.getData()).index()];

				if (order2[((Edge) front.getData()).index()] > 0)
				{
					first = front;
					continue;
				}

				Bend moving = front;
				int length = 1;
				Bend walk = moving.next();

				while (walk != null
						&& propagationState[((Edge) walk.getData())
								.index()] == fside
						&& order2[((Edge) walk.getData()).index()] == 0)
				{
					walk = walk.next();
					length++;
				}

				// A run of unordered edges that reaches the list end has no ordered edges to move
				// among.
				if (walk == null)
				{
					return;
				}

				// The run ended at another side's group, so its edges stay where they are.
				if (propagationState[((Edge) walk.getData()).index()] != fside)
				{
					first = walk;
					continue;
				}

				first = walk.next();

				while (first != null
						&& propagationState[((Edge) first.getData())
								.index()] == fside
						&& order2[((Edge) first.getData()).index()] > 0)
				{
					first = first.next();
				}

				while (length > 0)
				{
					// sum counts edges ranked below ref minus those ranked above. The lowest
					// prefix marks the best place. Example: results -, +, -, - give sums -1, 0,
					// -1, -2, so ref goes after the fourth edge.
					int sum = 0;
					Bend stop = walk;
					int min = 0;

					Edge ref = (Edge) moving.getData();

					for (Bend f = walk; f != first; f = f.next())
					{
						int c = comparator.compare((Edge) f.getData(), ref);

						if (c < 0)
						{
							sum--;

							if (sum < min)
							{
								min = sum;
								stop = f.next();
							}
						}
						else if (c > 0)
						{
							sum++;
						}
					}

					Bend todo = moving;
					moving = moving.next();

					// stop equal to moving means the best place is the current one.
					if (stop != moving)
					{
						order.removeCell(todo);

						if (stop == null)
						{
							order.insertCellBefore(todo, null);
						}
						else
						{
							order.insertCellBefore(todo, stop);
						}
					}

					// Each next unordered edge searches from where the previous one landed, so
					// moved edges keep their relative order.
					walk = stop;
					length--;
				}
			}
		}
	}

	/**
	 * Moves the leading edges marked with -2 to the position where the
	 * comparator counts the fewest crossings and assigns them the port side
	 * that results from their new neighbours.
	 */
	private void balanceRight(GraphItemFactory lt, BendList order, Comparator comparator,
			byte[] propagationState, int[] order2, boolean source)
	{
		if (order.size() > 1)
		{
			Edge ref;
			Bend first = order.firstCell();

			int j = 0;
			Bend walk = first;

			// Counts the leading edges marked -2. Nothing happens when there are none or when all
			// edges carry the mark.
			while (walk != null
					&& propagationState[((Edge) walk.getData())
							.index()] == -2)
			{
				walk = walk.next();
				j++;
			}

			if (j == 0 || j == order.size())
			{
				return;
			}

			int left = j;
			Bend stop = order.firstCell();
			Bend start = walk;

			while (left > 0)
			{
				int sum = 0;
				int min = 0;
				Bend firstStop = start;

				ref = (Edge) stop.getData();
				byte s2 = -1;

				walk = start;

				while (walk != null)
				{
					Edge f = (Edge) walk.getData();
					byte curState = propagationState[f.index()];

					int c = comparator.compare(f, ref);

					if (c < 0)
					{
						sum--;

						if (sum < min)
						{
							min = sum;
							firstStop = walk.next();
						}
					}
					else if (c > 0)
					{
						sum++;
					}
					else if (min == sum && s2 <= 0 && curState >= 0)
					{
						// On a tie, prefers the place between a non-positive and a non-negative side
						firstStop = walk;
					}

					s2 = curState;
					walk = walk.next();
				}

				Bend todo = stop;
				stop = stop.next();

				// The new side comes from the neighbours: a positive side before the edge or a
				// negative side after it. Otherwise it stays 0.
				byte setVal = 0;

				if (firstStop != stop)
				{
					order.removeCell(todo);

					if (firstStop == null)
					{
						byte last = propagationState[((Edge) order
								.lastCell().getData()).index()];

						if (last > 0)
						{
							setVal = last;
						}

						order.insertCellBefore(todo, null);
					}
					else
					{
						byte before;

						if (firstStop.previous() != null)
						{
							before = propagationState[((Edge) firstStop
									.previous().getData()).index()];
						}
						else
						{
							before = -1;
						}

						byte after = propagationState[((Edge) firstStop.getData()).index()];
						order.insertCellBefore(todo, firstStop);

						if (before > 0)
						{
							setVal = before;
						}

						if (after < 0)
						{
							setVal = after;
						}
					}
				}
				else
				{
					byte right = propagationState[((Edge) firstStop.getData()).index()];

					if (right < 0)
					{
						setVal = right;
					}
				}

				// 0 gives flag 2 at a source and flag 1 at a target. A negative value gives flag 8
				// and a positive one flag 4; sideIndex maps these to 2, 0, 3 and 1.
				lt.setEdgePort(ref, source,
						(setVal == 0) ? Placement
								.create((source) ? (byte) 2
										: (byte) 1, false)
								: Placement.create(((setVal < 0) ? (byte) 8
										: (byte) 4), false));

				// Stored back so later edges and the tie rule see the side just chosen.
				propagationState[ref.index()] = setVal;
				start = firstStop;
				left--;
			}
		}
	}
	
	public double getRatio()
	{
		return ratio;
	}
	
	/**
	 * Not checked. It only applies when a node has no weight source and a side has at least two
	 * ends.
	 */
	public void setRatio(double value)
	{
		ratio = value;
	}

}
