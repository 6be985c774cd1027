package object.misc;

import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;

/** A property provider holding one value, whatever the property asked. */
public class RvSingleProvider<T> implements IRvPropertyProvider {

	private T m_value;

	public RvSingleProvider(T value) {
		m_value = value;
	}

	/** The value stands for no listed property. */
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.empty();
	}

	/** The value's type. */
	@Override
	public String contextDependentType() {
		return m_value == null ? "" : m_value.getClass().getSimpleName();
	}

	@Override
	public Object getValue(IProperty prop) {
		return m_value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
		T old = m_value;
		m_value = (T) newValue;
		if (bInformWorld) dispatchPropertyChange(prop, old);
		return true;
	}
}
