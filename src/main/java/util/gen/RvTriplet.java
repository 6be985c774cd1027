/*
 * Holds three values of independent types behind fixed references, and compares and hashes them by
 * their contents.
 */
package util.gen;

import java.util.Objects;

/** Three values held together. */
public class RvTriplet<A, B, C>
{
	private final A m_first;
	private final B m_second;
	private final C m_third;

	public RvTriplet(A first, B second, C third)
	{
		m_first = first;
		m_second = second;
		m_third = third;
	}

	public A getFirst() { return m_first; }
	public B getSecond() { return m_second; }
	public C getThird() { return m_third; }

	@Override
	public boolean equals(Object o)
	{
		// Erasure lets any RvTriplet pass this check regardless of its type arguments, while null
		// fails it; the fields then compare null-safely.
		if (!(o instanceof RvTriplet)) return false;
		RvTriplet<?, ?, ?> t = (RvTriplet<?, ?, ?>) o;
		return Objects.equals(m_first, t.m_first) && Objects.equals(m_second, t.m_second) && Objects.equals(m_third, t.m_third);
	}

	/**
	 * Hashes the same three fields that equals compares, so equal triplets hash equally.
	 */
	@Override
	public int hashCode() { return Objects.hash(m_first, m_second, m_third); }

	@Override
	public String toString() { return "(" + m_first + ", " + m_second + ", " + m_third + ")"; }
}
