package app.deitem;

import java.util.stream.Stream;

import properties.IProperty;

/**
 * An entry of the data model (an element, or a panel standing for one): identified and named,
 * carrying metadata and properties, with derived fields computed from its stored geometry.
 */
public interface IRvEntry {

	long id();

	String name();

	String type();

	String contextDependentType();

	Stream<IProperty> getAllPropertiesStream();

	Object getMetadata(String key);

	void addMetadata(String key, Object value, boolean bInformWorld);

	void removeMetadata(String key, boolean bInformWorld);

	/** Recomputes the fields derived from the element's geometry and transformation. */
	void calculateInnerFields();
}
