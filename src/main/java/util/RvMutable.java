/*
 * Each holder wraps one primitive, starting at zero or false, so a lambda or a called method can
 * change a value its caller still reads.
 */
package util;

/** Boxes whose value can change, for lambdas and out-parameters. */
public final class RvMutable
{
	private RvMutable() {}

	public static final class Int
	{
		private int m_v;
		public Int() {}
		public Int(int v) { m_v = v; }
		public int get() { return m_v; }
		public void set(int v) { m_v = v; }
		/** Adds one and returns the new value. */
		public int increment() { return ++m_v; }
		/**
		 * Stores and returns the sum; overflow wraps, so Integer.MAX_VALUE plus 1 gives
		 * Integer.MIN_VALUE.
		 */
		public int add(int d) { return m_v += d; }
		@Override public String toString() { return Integer.toString(m_v); }
	}

	/**
	 * Inside RvMutable the names Long, Double, Float and Boolean mean these holders rather than
	 * the java.lang types, which is why each toString names java.lang explicitly.
	 */
	public static final class Long
	{
		private long m_v;
		public Long() {}
		public Long(long v) { m_v = v; }
		public long get() { return m_v; }
		public void set(long v) { m_v = v; }
		public long increment() { return ++m_v; }
		public long add(long d) { return m_v += d; }
		@Override public String toString() { return java.lang.Long.toString(m_v); }
	}

	/**
	 * Double and Float have no increment or add, so callers read with get, compute, then set.
	 */
	public static final class Double
	{
		private double m_v;
		public Double() {}
		public Double(double v) { m_v = v; }
		public double get() { return m_v; }
		public void set(double v) { m_v = v; }
		@Override public String toString() { return java.lang.Double.toString(m_v); }
	}

	public static final class Float
	{
		private float m_v;
		public Float() {}
		public Float(float v) { m_v = v; }
		public float get() { return m_v; }
		public void set(float v) { m_v = v; }
		@Override public String toString() { return java.lang.Float.toString(m_v); }
	}

	public static final class Boolean
	{
		private boolean m_v;
		public Boolean() {}
		public Boolean(boolean v) { m_v = v; }
		public boolean get() { return m_v; }
		public void set(boolean v) { m_v = v; }
		@Override public String toString() { return java.lang.Boolean.toString(m_v); }
	}
}
