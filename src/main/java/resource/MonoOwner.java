package resource;

import rv3D.Nullable;

/**
 * An owner of a single resource at a time: owning a new resource frees the previous one.
 */
public class MonoOwner<T> implements IOwner<T>
{
	@Nullable private Resource<? extends T> m_current;

	/** Makes the given resource the owned one and frees the resource owned before. */
	public synchronized void swap(@Nullable Resource<? extends T> resource)
	{
		Resource<? extends T> previous = m_current;
		m_current = resource;
		if (previous != null && previous != resource)
			previous.freeFrom(this);
	}

	@Nullable public synchronized Resource<? extends T> current() { return m_current; }

	@Override public synchronized boolean stillNeedsData(Resource<? extends T> resource)
	{
		return resource == m_current;
	}
}
