/*
 * Carries named values in a configuration manager that is never null; entries are read and written
 * by key through it.
 */
package app;

import util.orga.RvConfigurationManager;

/** An event whose data are named entries of a configuration manager. */
public class RvGenericEvent extends RvEvent
{
	private final RvConfigurationManager m_data;

	public RvGenericEvent() { this(new RvConfigurationManager()); }

	public RvGenericEvent(RvConfigurationManager data) { m_data = (data == null) ? new RvConfigurationManager() : data; }

	public RvGenericEvent(String key, Object value)
	{
		this();
		setEventData(key, value);
	}

	public RvConfigurationManager dataManager() { return m_data; }

	public Object getEventData(String key) { return m_data.getConfigurationItem(key); }

	/**
	 * Returns this event so several entries can be set in one chained expression.
	 */
	public RvGenericEvent setEventData(String key, Object value)
	{
		m_data.setConfigurationItem(key, value);
		return this;
	}
}
