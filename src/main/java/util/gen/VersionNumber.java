/*
 * Holds a major.minor version that orders by major number first and by minor only when the majors
 * match, with equality and hashing kept in line with that order.
 */
package util.gen;

/** A format version major.minor, ordered. */
public final class VersionNumber implements Comparable<VersionNumber>
{
	private final int m_major, m_minor;

	public VersionNumber(int major, int minor)
	{
		m_major = major;
		m_minor = minor;
	}

	public int major() { return m_major; }
	public int minor() { return m_minor; }

	@Override
	public int compareTo(VersionNumber o)
	{
		// Example: 2.0 against 1.9 differs in major, so 2.0 ranks higher even though its minor 0
		// is below 9.
		return m_major != o.m_major ? Integer.compare(m_major, o.m_major) : Integer.compare(m_minor, o.m_minor);
	}

	/** Whether a is newer than b (false when either is null). */
	public static boolean isStrictlyNewer(VersionNumber a, VersionNumber b)
	{
		return a != null && b != null && a.compareTo(b) > 0;
	}

	@Override public boolean equals(Object o) { return o instanceof VersionNumber && compareTo((VersionNumber) o) == 0; }
	/**
	 * Versions equal by compareTo share both fields, so they get the same hash.
	 */
	@Override public int hashCode() { return 31 * m_major + m_minor; }
	@Override public String toString() { return "v" + m_major + "." + m_minor; }
}
