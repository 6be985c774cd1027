/*
 * Wraps a type, a name and a getter function as a read-only property. getValue only applies the
 * getter to the provider, and the name also serves as the text form.
 */
package properties;

import java.util.function.Function;

/**
 * A read-only property given by a getter.
 */
public class PropertyRO<P extends IRvPropertyGetter, V> implements IProperty.IGettable<P, V>
{
	private final TypeField m_type;
	private final String m_sName;
	private final Function<P, V> m_getValue;

	public PropertyRO(TypeField type, String name, Function<P, V> getValue)
	{ m_type = type; m_sName = name; m_getValue = getValue; }

	@Override public TypeField getTypeField() { return m_type; }
	@Override public String name() { return m_sName; }
	@Override public V getValue(P provider) { return m_getValue.apply(provider); }
	@Override public String toString() { return m_sName; }
}
