package app;

/** Base of the application's events: the object they come from, if any. */
public class RvEvent
{
	private final Object m_source;

	public RvEvent() { this(null); }

	public RvEvent(Object source) { m_source = source; }

	public Object getSource() { return m_source; }
}
