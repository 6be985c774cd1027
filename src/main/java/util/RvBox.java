package util;

/** A holder of at most one value, for lambdas. */
public final class RvBox<T>
{
	private T m_value;

	private RvBox() {}

	public static <T> RvBox<T> empty() { return new RvBox<>(); }

	/** Puts v in the box and returns what was there. */
	public T swap(T v)
	{
		T old = m_value;
		m_value = v;
		return old;
	}

	public boolean hasData() { return m_value != null; }

	/** Whether the box holds an instance of cls. */
	public boolean hasData(Class<?> cls) { return cls.isInstance(m_value); }

	/** The value when it is an instance of cls, else null. */
	public <R> R takeIf(Class<R> cls) { return cls.isInstance(m_value) ? cls.cast(m_value) : null; }

	public T get() { return m_value; }
}
