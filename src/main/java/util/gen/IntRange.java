package util.gen;

/** A range of ints from min to max; size() is max - min. */
public class IntRange
{
	/** All non-negative ints. */
	public static final IntRange FULL = new IntRange(0, Integer.MAX_VALUE);

	private int m_min, m_max;

	/** The full range. */
	public IntRange() { this(0, Integer.MAX_VALUE); }

	public IntRange(int min, int max) { m_min = min; m_max = max; }

	public IntRange(IntRange src) { this(src.m_min, src.m_max); }

	public int min() { return m_min; }
	public int max() { return m_max; }
	public void min(int v) { m_min = v; }
	public void max(int v) { m_max = v; }
	public void set(int min, int max) { m_min = min; m_max = max; }
	public int size() { return m_max - m_min; }
	/** Whether min &lt;= v &lt;= max. */
	public boolean contains(int v) { return v >= m_min && v <= m_max; }

	@Override public boolean equals(Object o) { return o instanceof IntRange && ((IntRange) o).m_min == m_min && ((IntRange) o).m_max == m_max; }
	@Override public int hashCode() { return 31 * m_min + m_max; }
	@Override public String toString() { return "[" + m_min + ", " + m_max + "]"; }
}
