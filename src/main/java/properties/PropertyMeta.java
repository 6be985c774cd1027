/*
 * Names a metadata property by a string key alone. It is always typed as a string, and it equals
 * any other PropertyMeta with the same key, so separately built instances match as map keys.
 */
package properties;

/**
 * A property known only by its name, for values stored as metadata.
 */
public class PropertyMeta implements IProperty
{
	private final String m_sKey;

	public PropertyMeta(String sKey)
	{ m_sKey = sKey; }

	public String getKey() { return m_sKey; }

	@Override public TypeField getTypeField() { return TypeField.STRING; }
	@Override public String name() { return m_sKey; }
	@Override public String toString() { return m_sKey; }

	@Override public boolean equals(Object o)
	{ return o instanceof PropertyMeta && java.util.Objects.equals(m_sKey, ((PropertyMeta) o).m_sKey); }

	@Override public int hashCode() { return java.util.Objects.hashCode(m_sKey); }
}
