/*
 * Holds a mutable pair of long bounds, changed through the overloaded min and max setters or set,
 * and tests membership as a half-open interval.
 */
package util.gen;

/** A range of longs (byte offsets for instance) from min to max; size() is max - min. */
public class LongRange
{
	private long m_min, m_max;

	/** The empty range [0, 0]. */
	public LongRange() {}

	public LongRange(long min, long max) { m_min = min; m_max = max; }

	public LongRange(LongRange src) { this(src.m_min, src.m_max); }

	public long min() { return m_min; }
	public long max() { return m_max; }
	public void min(long v) { m_min = v; }
	public void max(long v) { m_max = v; }
	public void set(long min, long max) { m_min = min; m_max = max; }
	public void set(LongRange r) { m_min = r.m_min; m_max = r.m_max; }
	public long size() { return m_max - m_min; }
	/**
	 * Excludes max, matching size(): [10, 14] contains 10 through 13, four values, as size() = 4
	 * says; [0, 0] contains nothing.
	 */
	public boolean contains(long v) { return v >= m_min && v < m_max; }

	@Override public boolean equals(Object o) { return o instanceof LongRange && ((LongRange) o).m_min == m_min && ((LongRange) o).m_max == m_max; }
	@Override public int hashCode() { return Long.hashCode(31 * m_min + m_max); }
	@Override public String toString() { return "[" + m_min + ", " + m_max + "]"; }
}
