package resource;

/**
 * An owner that needs the data for a limited time, renewed by {@link #refresh(long)}.
 */
public class TimedOwner<T> implements IOwner<T>
{
	private volatile long m_expiration;

	public TimedOwner(long lifetimeMillis)
	{
		refresh(lifetimeMillis);
	}

	/** Needs the data for the given time from now on. */
	public void refresh(long lifetimeMillis)
	{
		m_expiration = System.currentTimeMillis() + lifetimeMillis;
	}

	@Override public boolean stillNeedsData(Resource<? extends T> resource)
	{
		return System.currentTimeMillis() < m_expiration;
	}
}
