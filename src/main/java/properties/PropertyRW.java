package properties;

import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * A property given by a getter and a setter, with its editable state per provider.
 */
public class PropertyRW<P extends IRvPropertyProvider, V> extends PropertyRO<P, V> implements ISettable<P, V>
{
	private final BiPredicate<P, V> m_setValue;
	private final Function<P, IProperty.EditableState> m_getEditable;

	public PropertyRW(TypeField type, String name, Function<P, V> getValue, BiPredicate<P, V> setValue, Function<P, IProperty.EditableState> getEditable)
	{ super(type, name, getValue); m_setValue = setValue; m_getEditable = getEditable; }

	/**
	 * Observers of the provider are told when the setter accepts the value and bInformWorld is
	 * set.
	 */
	@Override
	public boolean setValue(P provider, V value, boolean bInformWorld)
	{
		if (m_setValue == null)
			return false;
		final V old = getValue(provider);
		final boolean bOk = m_setValue.test(provider, value);
		if (bOk && bInformWorld)
			provider.dispatchPropertyChange(this, old);
		return bOk;
	}

	@Override
	public IProperty.EditableState getEditable(P provider)
	{ return m_getEditable == null ? IProperty.EditableState.ENABLED : m_getEditable.apply(provider); }
}
