package properties;

/**
 * The change of a property of a provider, with its value before the change.
 */
public class PropertyEvent
{
	private final IRvPropertyProvider m_provider;
	private final IProperty m_property;
	private final Object m_oldValue;

	public PropertyEvent(IRvPropertyProvider provider, IProperty property, Object oldValue)
	{ m_provider = provider; m_property = property; m_oldValue = oldValue; }

	public IRvPropertyProvider getProvider() { return m_provider; }
	public IProperty getProperty() { return m_property; }
	public Object getOldValue() { return m_oldValue; }
}
