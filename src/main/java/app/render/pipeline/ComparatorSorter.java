package app.render.pipeline;

import app.graph.NodeList;
import app.layout.LayoutGraph;

import java.util.Comparator;

/**
 * Orders the nodes of each layer with a comparator.
 */
public class ComparatorSorter implements OrderingStrategy
{

	/**
	 * Specifies how to compare the nodes.
	 */
	private Comparator comparator;

	/**
	 * Creates a sorter without a comparator.
	 */
	public ComparatorSorter()
	{
		// With no comparator set, sortRanks passes null to sortCells.
		this(null);
	}

	/**
	 * Creates a sorter using the given comparator.
	 * @param comparator
	 */
	public ComparatorSorter(Comparator comparator)
	{
		setComparator(comparator);
	}

	/**
	 * @return the comparator
	 */
	public Comparator getComparator()
	{
		return comparator;
	}

	/**
	 * Sets the comparator used to order the nodes.
	 *
	 * @param comparator Comparator to be used to order the nodes in the layout.
	 */
	public void setComparator(Comparator comparator)
	{
		this.comparator = comparator;
	}

	/**
	 * Sorts the nodes of each layer using the comparator of this sorter.
	 * 
	 * @param graph
	 *            the graph to sort
	 * @param layers
	 *            the layers to sort
	 * @param resolver
	 *            the layout data resolver
	 * @param factory
	 *            the item factory
	 */
	public void sortRanks(LayoutGraph graph, Cursor layers, Resolver resolver,
			GraphItemFactory factory)
	{
		for (int i = 0; i < layers.size(); i++)
		{
			// Each layer gets a new list built from its children cursor and installed with
			// setLayout. The children list itself is only read here.
			NodeList row = new NodeList(layers.cellAt(i).getChildren().cursor());
			row.sortCells(comparator);
			layers.cellAt(i).setLayout(row);
		}
	}

}
