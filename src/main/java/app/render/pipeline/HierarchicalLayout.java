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
			Resolver resolver, GraphItemFactory factory)
	{
		delegate.reset();
		
		List dummyNodes = new ArrayList(64);
		int sameLayerEnds = 0;

		// Sums the same-layer edges; each one is counted at both of its ends
		NodeCursor it = graph.nodes();
		
		while (it.ok())
		{
			sameLayerEnds += resolver.resolveNode(it.node()).sameLayerEdgeCount();
			it.next();
		}

		// One extra slot for each dummy node that replaces a same-layer edge
		int[] ranks = new int[graph.nodeCount() +
		                         sameLayerEnds / 2];
		int[] positions = new int[graph.nodeCount() +
		                           sameLayerEnds / 2];

		// Size of the buffer for the edges of a single node
		int maxEdgeCount = 2;

		// Node count before the dummy nodes are added
		int nodeCount = graph.nodeCount();
		// Indexed by dummy node index minus nodeCount, which needs createNode to hand out
		// consecutive indices right after the existing nodes. Example: 10 nodes and 3 same-layer
		// edges counted 6 times give slots 0 to 2 for indices 10 to 12.
		Edge[] hiddenEdges = new Edge[sameLayerEnds / 2];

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
				EdgeLists nodeData = resolver.resolveNode(currentNode);

				if (nodeData.sameLayerEdgeCount() > 0)
				{
					// Replaces each same-layer edge that starts at this node
					// by a dummy node connected to both of its ends
					for (Bend cell = nodeData.firstSameLayerEdgeCell(); cell != null;
							cell = cell.next())
					{
						Edge sameLayerEdge = (Edge) cell.getData();
						
						// Each same-layer edge is listed at both of its ends, so creating the
						// dummy only at the source end makes exactly one per edge.
						if (sameLayerEdge.source() == currentNode)
						{
							Node dummyNode = graph.createNode();
							NodeInfo edgeInfo = resolver.resolveEdge(sameLayerEdge);
							dummyNodes.add(dummyNode);
							graph.removeEdge(sameLayerEdge);

							int edgeCount;

							// In the forward case both new edges are built from the dummy node,
							// otherwise towards it. The restore loop below tells the cases apart
							// by the dummy's out-degree.
							if (edgeInfo.isForward())
							{
								factory.createEdgeFlipped(dummyNode, currentNode, sameLayerEdge, false, true);
								factory.createEdge(dummyNode, sameLayerEdge.target(), 
										sameLayerEdge, false, true);
								// The target gains an edge, so its degree after the insertion also
								// bounds the buffer size.
								edgeCount = Math.max(maxEdgeCount, sameLayerEdge.target().inDegree());
							}
							else
							{
								factory.createEdge(currentNode, dummyNode, sameLayerEdge, true, false);
								factory.createEdgeFlipped(sameLayerEdge.target(), dummyNode, sameLayerEdge, true, false);
								edgeCount = Math.max(maxEdgeCount, sameLayerEdge.target().outDegree());
							}

							maxEdgeCount = Math.max(2, edgeCount);
							positions[dummyNode.index()] = -1;
							// A negative rank marks a dummy node and still keeps its layer. The +1
							// keeps layer 0 distinct from 0: layer 0 gives -1, layer 2 gives -3.
							ranks[dummyNode.index()] = -(rankIndex + 1);
							hiddenEdges[dummyNode.index() - nodeCount] = sameLayerEdge;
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
		byte[] sourceSides = new byte[graph.edgeCount()];
		byte[] targetSides = new byte[graph.edgeCount()];
		int[] sourceOrders = new int[graph.edgeCount()];
		int[] targetOrders = new int[graph.edgeCount()];

		// Comparators to sort the edges at each node
		Sorter sorter = Sorter.create(graph, layers, resolver,
				ranks, positions, sourceSides, sourceOrders, targetSides, targetOrders,
				(byte) 1, (byte) 0);

		// Arrays.sort on objects is stable, so sorting by the secondary and then by the primary
		// comparator orders by primary with ties kept in secondary order.
		Comparator sourceSecondary = sorter.secondaryComparator(true);

		Comparator targetSecondary = sorter.secondaryComparator(false);

		Comparator sourcePrimary = sorter.primaryComparator(true);

		Comparator targetPrimary = sorter.primaryComparator(false);

		// These comparators only rank edges while the unordered ends are balanced.
		Sorter balanceSorter = Sorter.create(ranks, positions, sourceSides, sourceOrders, targetSides,
				targetOrders, (byte) 3, (byte) 3);

		Comparator bySourceEnds = balanceSorter.primaryComparator(true);

		Comparator byTargetEnds = balanceSorter.primaryComparator(false);

		// Reusable buffers; list cells that are not in use are kept in cellPool
		Edge[] edgeBuffer = new Edge[maxEdgeCount];
		BendList cellPool = new BendList();
		BendList sortBuffer = new BendList();

		for (int rankIndex = 0; rankIndex < layers.size(); rankIndex++)
		{
			Region rank = layers.cellAt(rankIndex);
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

				byte type = resolver.resolveNode(currentNode).getType();

				// Only nodes of types 0, 12 and 13 get their edge ends distributed; the ends of
				// other nodes keep their points.
				if (type == 0 || type == 12 || type == 13)
				{
					SideSet sides = new SideSet(graph.getBox(currentNode));
					// sideIndex maps flags 1, 4 and 8 to 0, 1 and 3. Incoming ends use the center
					// of side 0, the leading part of side 1 and the trailing part of side 3.
					Side northCenter = sides.getCenter(0);
					Side eastLeading = sides.getLeading(1);
					Side westTrailing = sides.getTrailing(3);
					int j = 0;
					Edge edge = currentNode.firstIn();

					while (edge != null)
					{
						edgeBuffer[j++] = edge;
						edge = edge.nextIn();
					}

					if (j > 0)
					{
						Arrays.sort(edgeBuffer, 0, j, targetSecondary);
						Arrays.sort(edgeBuffer, 0, j, targetPrimary);
						// Refills sortBuffer in sorted order, reusing its own cells first, then
						// pooled cells, and allocating only when both run out.
						Bend cell = sortBuffer.firstCell();

						for (int k = 0; k < j; k++)
						{
							if (cell == null)
							{
								if (cellPool.isEmpty())
								{
									cell = sortBuffer.add(null);
								}
								else
								{
									cell = cellPool.firstCell();
									cellPool.removeCell(cell);
									sortBuffer.insertCellBefore(cell, null);
								}
							}

							cell.setData(edgeBuffer[k]);
							cell = cell.next();
						}

						// Cells beyond the j edges go back to the pool, so sortBuffer holds
						// exactly this node's edges.
						while (cell != null)
						{
							Bend next = cell.next();
							sortBuffer.removeCell(cell);
							cellPool.insertCellBefore(cell, null);
							cell = next;
						}

						// Runs before the loop below overwrites targetSides and targetOrders for these edges,
						// so balancing sees the values they held before.
						placeUnorderedEdges(sortBuffer, bySourceEnds, targetSides, targetOrders);
						placeAnySideEdges(factory, sortBuffer, bySourceEnds, targetSides, targetOrders, false);
						cell = sortBuffer.firstCell();
						int order = 0;

						while (cell != null)
						{
							Edge topEdge = (Edge) cell.getData();
							Placement port = resolver.resolveEdge(topEdge).getEndPort();

							if (port == null
									|| port.isAtAnySide() || port.isAtNorth())
							{
								// Strong ports keep their point. They still get a side flag and an
								// order.
								if (port == null || !port.isStrong())
								{
									northCenter.add(topEdge);
								}

								targetSides[topEdge.index()] = 0;
							}
							else
							{
								if (port.isAtEast())
								{
									if (!port.isStrong())
									{
										eastLeading.add(topEdge);
									}

									targetSides[topEdge.index()] = 1;
								}
								else if (port.isAtWest())
								{
									if (!port.isStrong())
									{
										// West ends are prepended, so on side 3 they lie in
										// reverse sort order.
										westTrailing.prepend(topEdge);
									}

									targetSides[topEdge.index()] = -1;
								}
							}

							// Orders start at 1. placeUnorderedEdges reads 0 as an end that has no order
							// yet.
							targetOrders[topEdge.index()] = ++order;
							cell = cell.next();
						}
					}

					Side southCenter = sides.getCenter(2);
					Side eastTrailing = sides.getTrailing(1);
					// Outgoing ends use the center of side 2, the trailing part of side 1 and the
					// leading part of side 3.
					Side westLeading = sides.getLeading(3);
					int i = 0;
					Edge outEdge = currentNode.firstOut();

					while (outEdge != null)
					{
						edgeBuffer[i++] = outEdge;
						outEdge = outEdge.nextOut();
					}

					if (i > 0)
					{
						Arrays.sort(edgeBuffer, 0, i, sourceSecondary);
						Arrays.sort(edgeBuffer, 0, i, sourcePrimary);
						Bend cell = sortBuffer.firstCell();

						for (int k = 0; k < i; k++)
						{
							if (cell == null)
							{
								if (cellPool.isEmpty())
								{
									cell = sortBuffer.add(null);
								}
								else
								{
									cell = cellPool.firstCell();
									cellPool.removeCell(cell);
									sortBuffer.insertCellBefore(cell, null);
								}
							}

							cell.setData(edgeBuffer[k]);
							cell = cell.next();
						}

						while (cell != null)
						{
							Bend next = cell.next();
							sortBuffer.removeCell(cell);
							cellPool.insertCellBefore(cell, null);
							cell = next;
						}

						placeUnorderedEdges(sortBuffer, byTargetEnds, sourceSides, sourceOrders);
						placeAnySideEdges(factory, sortBuffer, byTargetEnds, sourceSides, sourceOrders, true);
						cell = sortBuffer.firstCell();
						int order = 0;

						while (cell != null)
						{
							Edge bottomEdge = (Edge) cell.getData();
							Placement port = resolver.resolveEdge(bottomEdge).getStartPort();

							if (port == null
									|| port.isAtAnySide() || port.isAtSouth())
							{
								if (port == null
										|| !port.isStrong())
								{
									southCenter.prepend(bottomEdge);
								}

								sourceSides[bottomEdge.index()] = 0;
							}
							else
							{
								if (port.isAtEast())
								{
									if (!port.isStrong())
									{
										eastTrailing.add(bottomEdge);
									}

									sourceSides[bottomEdge.index()] = 1;
								}
								else if (port.isAtWest())
								{
									if (!port.isStrong())
									{
										westLeading.prepend(bottomEdge);
									}

									sourceSides[bottomEdge.index()] = -1;
								}
							}

							sourceOrders[bottomEdge.index()] = ++order;
							cell = cell.next();
							// Source orders step by two: three out edges get 1, 3 and 5. They stay
							// nonzero, which is all placeUnorderedEdges checks.
							order++;
						}
					}

					// The mirror's ends are counted with the node's own, so both share one spacing
					// along each side.
					for (int side = 0; side < 4; side++)
					{
						Side leading = sides.getLeading(side);
						Side center = sides.getCenter(side);
						Side trailing = sides.getTrailing(side);
						double sideLength = sides.getLength(side);
						int count = leading.size() + center.size() + trailing.size();
						Side mirrorLeading = null;
						Side mirrorCenter = null;
						Side mirrorTrailing = null;

						if (mirror != null)
						{
							mirrorLeading = mirror.getLeading(side);
							mirrorCenter = mirror.getCenter(side);
							mirrorTrailing = mirror.getTrailing(side);
							count += mirrorLeading.size()
									+ mirrorCenter.size() + mirrorTrailing.size();
						}

						if (count > 0)
						{
							double offset = computeOffset(graph, resolver, currentNode,
									side, sideLength, count);

							double spacing = computeSpacing(graph, resolver, currentNode,
									side, sideLength, count, offset);

							leading.setSpacing(spacing);
							center.setSpacing(spacing);
							trailing.setSpacing(spacing);

							if (mirror != null)
							{
								mirrorLeading.setSpacing(spacing);
								mirrorLeading.setOffset(offset);
								mirrorCenter.setSpacing(spacing);
								// Each part takes its offset from the part set just before it, so
								// these calls have to stay in this order.
								mirrorCenter.setOffset(mirrorLeading
										.getOffset());
								leading.setOffset(mirrorCenter
										.getOffset());
								mirrorTrailing.setSpacing(spacing);
								mirrorTrailing.setOffset(offset);
								trailing.setOffset(mirrorTrailing
										.getOffset());
							}
							else
							{
								leading.setOffset(offset);
								trailing.setOffset(offset);
							}

							applyOffsets(graph, leading, currentNode);
							// Reads leading's offset only after its ends are placed, so the center
							// part follows whatever applyOffsets left in leading.
							center.setOffset(leading.getOffset());
							applyOffsets(graph, center, currentNode);
							applyOffsets(graph, trailing, currentNode);
						}
					}
				}

				child = child.next();
			}
		}

		// Moves the end points found at the dummy nodes back to the
		// same-layer edges they replaced
		for (int i = 0; i < dummyNodes.size(); i++)
		{
			Node virtualNode = (Node) dummyNodes.get(i);
			Edge hiddenEdge = hiddenEdges[virtualNode.index()
					- nodeCount];
			// The original edge stays hidden while its ports and points change and is reinserted
			// once both ends are set.
			NodeInfo hiddenInfo = resolver.resolveEdge(hiddenEdge);

			// Only the forward case leaves edges going out of the dummy node.
			if (virtualNode.outDegree() > 0)
			{
				Edge firstEdge = virtualNode.firstOut();
				Edge lastEdge = virtualNode.lastOut();
				NodeInfo firstInfo = resolver.resolveEdge(firstEdge);
				NodeInfo lastInfo = resolver.resolveEdge(lastEdge);

				// Checks which helper edge reaches the hidden edge's source, so each point is
				// copied to the matching end.
				if (firstEdge.target() == hiddenEdge.source())
				{
					if (firstInfo.getEndPort() != hiddenInfo.getStartPort())
					{
						// hiddenInfo is replaced with the info returned by setEdgePort, so the next
						// comparison sees the updated edge.
						hiddenInfo = factory.setEdgePort(hiddenEdge, true, firstInfo.getEndPort());
					}

					if (lastInfo.getEndPort() != hiddenInfo.getEndPort())
					{
						factory.setEdgePort(hiddenEdge, false, lastInfo.getEndPort());
					}

					graph.setSourcePoint(hiddenEdge, 
							graph.getTargetPoint(firstEdge));
					graph.setTargetPoint(hiddenEdge, 
							graph.getTargetPoint(lastEdge));
				}
				else
				{
					if (lastInfo.getEndPort() != hiddenInfo.getStartPort())
					{
						hiddenInfo = factory.setEdgePort(hiddenEdge, true,
								lastInfo.getEndPort());
					}

					if (firstInfo.getEndPort() != hiddenInfo.getEndPort())
					{
						factory.setEdgePort(hiddenEdge, false, firstInfo.getEndPort());
					}

					graph.setSourcePoint(hiddenEdge,
							graph.getTargetPoint(lastEdge));
					graph.setTargetPoint(hiddenEdge,
							graph.getTargetPoint(firstEdge));
				}
			}
			else
			{
				Edge firstEdge = virtualNode.firstIn();
				Edge lastEdge = virtualNode.lastIn();
				NodeInfo firstInfo = resolver.resolveEdge(firstEdge);
				NodeInfo lastInfo = resolver.resolveEdge(lastEdge);

				if (firstEdge.source() == hiddenEdge.source())
				{
					if (firstInfo.getStartPort() != hiddenInfo.getStartPort())
					{
						hiddenInfo = factory.setEdgePort(hiddenEdge, true,
								firstInfo.getStartPort());
					}

					if (lastInfo.getStartPort() != hiddenInfo.getEndPort())
					{
						factory.setEdgePort(hiddenEdge, false,
								lastInfo.getStartPort());
					}

					graph.setSourcePoint(hiddenEdge, 
							graph.getSourcePoint(firstEdge));
					graph.setTargetPoint(hiddenEdge,
							graph.getSourcePoint(lastEdge));
				}
				else
				{
					if (lastInfo.getStartPort() != hiddenInfo.getStartPort())
					{
						hiddenInfo = factory.setEdgePort(hiddenEdge, true,
								lastInfo.getStartPort());
					}

					if (firstInfo.getStartPort() != hiddenInfo.getEndPort())
					{
						factory.setEdgePort(hiddenEdge, false,
								firstInfo.getStartPort());
					}

					graph.setSourcePoint(hiddenEdge,
							graph.getSourcePoint(lastEdge));
					graph.setTargetPoint(hiddenEdge,
							graph.getSourcePoint(firstEdge));
				}
			}

			graph.reinsertEdge(hiddenEdge);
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
	protected double computeOffset(LayoutGraph graph, Resolver resolver,
			Node vertex, int side, double sideLength, int count)
	{
		// Centered placement for single item
		if (count <= 1)
		{
			return sideLength * 0.5d;
		}

		double w = weightFor(graph, resolver, vertex, side, sideLength, count);

		if (w == Double.POSITIVE_INFINITY)
		{
			return sideLength * 0.5d;
		}

		// The side is split into count - 1 gaps between the ports and two
		// outer offsets, each weighted with w relative to a gap
		double gap = sideLength / (count - 1 + 2.0 * w);

		return gap * w;
	}

	/**
	 * Spreads the length left after both outer offsets over count - 1 gaps. With fewer than two
	 * ends there is no gap.
	 */
	protected double computeSpacing(LayoutGraph graph, Resolver resolver,
			Node vertex, int side, double sideLength, int count, double offset)
	{
		if (count <= 1)
		{
			return 0;
		}

		return (sideLength - 2 * offset) / (count - 1);
	}

	/**
	 * Falls back to ratio only when the node has no weight source; otherwise it uses the weight
	 * for the given side.
	 */
	protected double weightFor(LayoutGraph graph, Resolver resolver,
			Node vertex, int side, double sideLength, int count)
	{
		WeightSource provider = resolver.resolveNode(vertex).getWeightSource();

		// Use global weight if the node defines none
		return provider != null ? provider.getWeight(side) : ratio;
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
			Bend cell = side.getEdges().firstCell();

			while (cell != null)
			{
				Edge edge = (Edge) cell.getData();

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

				cell = cell.next();
			}
		}
	}

	/**
	 * Converts a placement side flag to a side index.
	 */
	static final int sideIndex(byte side, int fallback)
	{
		// Only the single flags 1, 2, 4 and 8 map to a side. Any other value, including combined
		// flags, yields fallback.
		switch (side)
		{
			case Placement.NORTH:
				return 0;

			case Placement.SOUTH:
				return 2;

			case Placement.EAST:
				return 1;

			case Placement.WEST:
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
	private void placeUnorderedEdges(BendList edges, Comparator comparator,
			byte[] sides, int[] orders)
	{
		// Expects the list grouped by side in ascending order, -1, 0 and then 1. An orders value
		// of 0 marks an unordered edge.
		if (edges.size() > 1)
		{
			Bend first = edges.firstCell();
			byte groupSide;

			// The next pass starts at the side after the group just handled, so each side value is
			// visited at most once.
			for (byte side = -1; side <= 1; side = (byte) (groupSide + 1))
			{
				Bend front = first;

				while (front != null
						&& sides[((Edge) front.getData()).index()] < side)
				{
					front = front.next();
				}

				if (front == null)
				{
					return;
				}

				groupSide = sides[((Edge) front.getData()).index()];

				if (orders[((Edge) front.getData()).index()] > 0)
				{
					first = front;
					continue;
				}

				Bend moving = front;
				int length = 1;
				Bend walk = moving.next();

				while (walk != null
						&& sides[((Edge) walk.getData())
								.index()] == groupSide
						&& orders[((Edge) walk.getData()).index()] == 0)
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
				if (sides[((Edge) walk.getData()).index()] != groupSide)
				{
					first = walk;
					continue;
				}

				first = walk.next();

				while (first != null
						&& sides[((Edge) first.getData())
								.index()] == groupSide
						&& orders[((Edge) first.getData()).index()] > 0)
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
						int c = comparator.compare(f.getData(), ref);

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
						edges.removeCell(todo);

						if (stop == null)
						{
							edges.insertCellBefore(todo, null);
						}
						else
						{
							edges.insertCellBefore(todo, stop);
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
	private void placeAnySideEdges(GraphItemFactory factory, BendList edges, Comparator comparator,
			byte[] sides, int[] orders, boolean source)
	{
		if (edges.size() > 1)
		{
			Edge ref;

			int j = 0;
			Bend walk = edges.firstCell();

			// Counts the leading edges marked -2. Nothing happens when there are none or when all
			// edges carry the mark.
			while (walk != null
					&& sides[((Edge) walk.getData())
							.index()] == -2)
			{
				walk = walk.next();
				j++;
			}

			if (j == 0 || j == edges.size())
			{
				return;
			}

			int left = j;
			Bend stop = edges.firstCell();
			Bend start = walk;

			while (left > 0)
			{
				int sum = 0;
				int min = 0;
				Bend firstStop = start;

				ref = (Edge) stop.getData();
				byte previousSide = -1;

				walk = start;

				while (walk != null)
				{
					Edge f = (Edge) walk.getData();
					byte edgeSide = sides[f.index()];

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
					else if (min == sum && previousSide <= 0 && edgeSide >= 0)
					{
						// On a tie, prefers the place between a non-positive and a non-negative side
						firstStop = walk;
					}

					previousSide = edgeSide;
					walk = walk.next();
				}

				Bend todo = stop;
				stop = stop.next();

				// The new side comes from the neighbours: a positive side before the edge or a
				// negative side after it. Otherwise it stays 0.
				byte newSide = 0;

				if (firstStop != stop)
				{
					edges.removeCell(todo);

					if (firstStop == null)
					{
						byte last = sides[((Edge) edges
								.lastCell().getData()).index()];

						if (last > 0)
						{
							newSide = last;
						}

						edges.insertCellBefore(todo, null);
					}
					else
					{
						byte before;

						if (firstStop.previous() != null)
						{
							before = sides[((Edge) firstStop
									.previous().getData()).index()];
						}
						else
						{
							before = -1;
						}

						byte after = sides[((Edge) firstStop.getData()).index()];
						edges.insertCellBefore(todo, firstStop);

						if (before > 0)
						{
							newSide = before;
						}

						if (after < 0)
						{
							newSide = after;
						}
					}
				}
				else
				{
					byte right = sides[((Edge) firstStop.getData()).index()];

					if (right < 0)
					{
						newSide = right;
					}
				}

				// 0 gives flag 2 at a source and flag 1 at a target. A negative value gives flag 8
				// and a positive one flag 4; sideIndex maps these to 2, 0, 3 and 1.
				factory.setEdgePort(ref, source,
						(newSide == 0) ? Placement
								.create((source) ? Placement.SOUTH
										: Placement.NORTH, false)
								: Placement.create(((newSide < 0) ? Placement.WEST
										: Placement.EAST), false));

				// Stored back so later edges and the tie rule see the side just chosen.
				sides[ref.index()] = newSide;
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
