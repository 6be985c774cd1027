package util.debug;

/** Measures the time since it was made. */
public class StopWatch
{
	private final long m_start = System.nanoTime();

	/** Milliseconds since creation. */
	public long getTime() { return (System.nanoTime() - m_start) / 1_000_000L; }

	@Override public String toString() { return getTime() + " ms"; }
}
