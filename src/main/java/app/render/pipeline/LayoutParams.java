package app.render.pipeline;

/**
 * Container for the parameters of the layout.
 */
public class LayoutParams
{

	/**
	 * Defaults apply until a setter is called.
	 */
	private double nodeSpacing = 10;

	private double rankSeparation = 15;

	private double edgeSpacing = 20;

	private boolean debug = false;

	private double weight = 0.3d;

	private double margin = 10.0d;

	private boolean flipped = false;

	private boolean compact = false;
	
	/**
	 * Setter for nodeSpacing.
	 * @param nodeSpacing
	 */
	public void setNodeSpacing(double nodeSpacing)
	{
		// None of the setters checks its value. Zero or negative spacings and margins are stored
		// as given.
		this.nodeSpacing = nodeSpacing;
	}

	/**
	 * Getter for nodeSpacing.
	 */
	public double getNodeSpacing()
	{
		return nodeSpacing;
	}

	/**
	 * Setter for rankSeparation.
	 * @param rankSeparation
	 */
	public void setRankSeparation(double rankSeparation)
	{
		this.rankSeparation = rankSeparation;
	}

	/**
	 * Getter for rankSeparation.
	 */
	public double getRankSeparation()
	{
		return rankSeparation;
	}

	/**
	 * Setter for edgeSpacing.
	 * @param edgeSpacing
	 */
	public void setEdgeSpacing(double edgeSpacing)
	{
		this.edgeSpacing = edgeSpacing;
	}

	/**
	 * Getter for edgeSpacing.
	 */
	public double getEdgeSpacing()
	{
		return edgeSpacing;
	}
	
	/**
	 * Setter for margin.
	 * @param value
	 */
	public void setMargin(double value)
	{
		margin = value;
	}

	/**
	 * Getter for margin.
	 */
	public double getMargin()
	{
		return margin;
	}

	/**
	 * Setter for weight.
	 * @param value
	 */
	public void setWeight(double value)
	{
		weight = value;
	}

	/**
	 * Getter for weight.
	 */
	public double getWeight()
	{
		return weight;
	}

	/**
	 * Getter for flipped.
	 */
	public boolean isFlipped()
	{
		return flipped;
	}

	/**
	 * Setter for flipped.
	 * @param value
	 */
	public void setFlipped(boolean value)
	{
		flipped = value;
	}
	
	/**
	 * Getter for compact.
	 */
	public boolean isCompact()
	{
		return compact;
	}
	
	/**
	 * Setter for compact.
	 * @param value
	 */
	public void setCompact(boolean value)
	{
		compact = value;
	}
	
	/**
	 * Setter for debug.
	 * @param value
	 */
	public void setDebug(boolean value)
	{
		// Only stores the flag.
		debug = value;
	}
	
	/**
	 * Getter for debug.
	 */
	public boolean isDebug()
	{
		return debug;
	}
  
}
