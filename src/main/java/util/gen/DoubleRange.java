/*
 * Holds two doubles fixed at construction and derives the centre, length and membership from them.
 */
package util.gen;

/** A closed interval [min, max]. */
public class DoubleRange
{
	private final double m_min, m_max;

	/**
	 * Bounds are stored as given, not reordered: min 5 and max 2 give length -3, and contains then
	 * matches nothing.
	 */
	public DoubleRange(double min, double max) { m_min = min; m_max = max; }

	public double min() { return m_min; }
	public double max() { return m_max; }
	public double middle() { return 0.5 * (m_min + m_max); }
	public double length() { return m_max - m_min; }
	public boolean contains(double v) { return v >= m_min && v <= m_max; }

	@Override public String toString() { return "[" + m_min + ", " + m_max + "]"; }
}
