/*
 * Holds five doubles indexed by Edge codes: four edges and a rotation.
 */
package geo;

public final class Bounds
{
	public static enum Edge
	{
		NORTH(0),
		EAST(1),
		SOUTH(2),
		WEST(3),
		ROTATION(4);

		private int code;

		private Edge(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}

	/**
	 * Every slot starts at 100000.0. The array constructor overwrites all five only when it gets
	 * at least five values, and only then sets loaded.
	 */
	private double[] values = new double[5];
	private boolean loaded;

	public Bounds()
	{
		values[4] = 100000.0D;
		values[3] = 100000.0D;
		values[2] = 100000.0D;
		values[1] = 100000.0D;
		values[0] = 100000.0D;
		loaded = false;
	}

	public Bounds(double[] values)
	{
		this();
		if ((values != null) && (values.length >= 5))
		{
			double[] target = this.values;
			target[0] = values[0];
			target[1] = values[1];
			target[2] = values[2];
			target[3] = values[3];
			target[4] = values[4];
			loaded = true;
		}
	}

	public double getCenterX()
	{
		// Midpoint of south and north. For example, south 4 and north 10 give 4 + 6 / 2 = 7.
		return getSouth() + (getNorth() - getSouth()) / 2.0D;
	}

	public double getCenterY()
	{
		// Likewise, the midpoint of west and east.
		return getWest() + (getEast() - getWest()) / 2.0D;
	}

	public double getEast()
	{
		return get(Bounds.Edge.EAST);
	}

	public double get(Edge edge)
	{
		return values[edge.getCode()];
	}

	public double getNorth()
	{
		return get(Bounds.Edge.NORTH);
	}

	public double getRotation()
	{
		return get(Bounds.Edge.ROTATION);
	}

	public double getSouth()
	{
		return get(Bounds.Edge.SOUTH);
	}

	public double getWest()
	{
		return get(Bounds.Edge.WEST);
	}
}
