package properties;

import app.deitem.RvDEItem;

import io.util.RvUtilExport;
import io.util.RvUtilFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rv3D.NotNull;

import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;

public interface IRvPropertyGetter {
	default Object getValue(IProperty prop) {
		return defaultGet(prop, this);
	}
	/**
	 * Provides an easy way to create a read-only property.
	 * @param <P>
	 *            Type of the provider
	 * @param <V>
	 *            value type
	 * @param type
	 *            of the property
	 * @param name
	 *            (toString) of the property
	 * @param getValue
	 *            should return the value returned by this property for the provider
	 */
	static <P extends IRvPropertyGetter,V> PropertyRO<P, V> createSimpleReadOnly(TypeField type, String name, Function<P, V> getValue) {
		return new PropertyRO<> (type, name, getValue);
	}
	/**
	 * Placeholder property: type EMPTY and always a null value.
	 */
	IProperty.IGettable<RvDEItem, Object> NULL_PROPERTY = new IProperty.IGettable<RvDEItem, Object>() {
		@Override public TypeField getTypeField() {return TypeField.EMPTY;}
		@Override public String toString() {return "Null Property";}
		@Override public String name() {return "NULL_PROP";}
		@Override public Object getValue(RvDEItem provider) {return null;	}
	};
	IProperty SECTION_PROPERTY = new IProperty() {
		@Override	public TypeField getTypeField() {return TypeField.UNKNOWN;}
		@Override	public String name() { return "SECTION_PROPERTY";	}
		@Override	public String toString() {	return "Section Property";	}
	};
	public static IProperty IS_EDITABLE = new IProperty() {
		@Override
		public TypeField getTypeField() {
			return TypeField.BOOLEAN;
		}
		@Override
		public String name() {
			return "IS_EDITABLE";
		}
		@Override
		public String toString() {
			return "editability Property";
		}
	};
	/**
 * default implementation for {@link IRvPropertyGetter}, expects the property to be an {@link IProperty.IGettable}
 */
static public Object defaultGet(@NotNull IProperty prop, @NotNull IRvPropertyGetter provider) {
		// Both values are computed before the try so the catch blocks can log them.
		final var klass = provider.getClass();
		final var translation = prop.getTranslation();
		try {
			// Generics are erased, so a getter written for another provider type fails inside
			// getValue with ClassCastException. That is logged at debug only and ends in "N/A".
			var propGet = prop.as(IProperty.IGettable.class);
			if (propGet != null)
				return propGet.getValue(provider);
		}
		catch (ClassCastException e) {
			Rvlog.logger.debug(RvUtil.sprintf("got a property %s that couldn't be applied to this %s.", translation.toString(), klass.getName()));
		}
		catch (Exception e) {
			Rvlog.logger.error(RvUtil.sprintf("unexpected exception in default getValue for %s : %s", translation.toString(), klass.getName()));
			Rvlog.logger.error(Rvlog.toString(e));
		}
		Rvlog.logger.debug("getValue " + prop + " is not implemented for " + klass.getSimpleName());
		// Non-gettable properties yield the string "N/A", not null. A gettable property returning
		// null still yields null.
		return "N/A";
	}
	/**
	 * @return a list of values for these properties
	 */
	@NotNull
	default List<Object> getValues(@NotNull List<IProperty> vProps) {
		// One value per property, in the order of vProps, duplicates included.
		List<Object> vValues = new ArrayList<>();
		for (IProperty prop : vProps) {
			vValues.add(getValue(prop));
		}
		return vValues;
	}
	/**
	 * @param p
	 *            item's property
	 * @return string representation of prop's value
	 */
	@NotNull
	@Deprecated
	default String getValueAsString(IProperty p) {
		return RvUtilFrom.toString(getValue(p));
	}
	/**
	 *
	 * @param vProps
	 *            all properties to print
	 * @return a String array where each entry is the String representation of the property
	 */
	default String[] getValuesAsStrings(@NotNull IProperty... vProps) {
		// aStrings[i] always belongs to vProps[i].
		final var aStrings = new String[vProps.length];
		for (int i = 0; i < vProps.length; ++i) {
			aStrings[i] = getValueAsString(vProps[i]);
		}
		return aStrings;
	}
	/**
	 * @param vProps
	 *            all properties to print
	 * @return a list where each entry is the String representation of the property
	 */
	@NotNull
	default List<String> getValuesAsStrings(@NotNull List<IProperty> vProps) {
		final var vStrings = new ArrayList<String>();
		for (IProperty prop : vProps) {
			vStrings.add(getValueAsString(prop));
		}
		return vStrings;
	}
	default Map<IProperty, String> getValuesAsMapStrings(@NotNull IProperty... vProps) {
		// A HashMap, so no order is kept; repeated properties collapse into one key.
		Map<IProperty, String> mMap = new HashMap<>();
		insertValuesAsMapStrings(mMap, vProps);
		return mMap;
	}
	/**
	 * Fills a map with the export strings of {@link #getValue(IProperty)}
	 * @param mMap map to be filled
	 * @param vProps array of properties to get the string value of
	 */
	default void insertValuesAsMapStrings(Map<IProperty, String> mMap, @NotNull IProperty... vProps) {
		for (IProperty prop : vProps) {
			RvUtilFormat.addStringMapExport(prop, getValue(prop), mMap);
		}
	}
	/**
	 * @param prop
	 * @param exporter
	 *            what writes the property
	 * @return a String representing this item's information to be present in
	 *         documentation. does not need to use the exporter that is
	 *         provided, but it may be of help.
	 */
	@Deprecated
	default String printValue(IProperty prop, ILineWriter exporter) {
		return prop.toString() + " not printable.";
	}
	/**
	 * Generally, to go against this map you would do the following:
	 *
	 * <pre>
	 * <code>
	 * <ul>
	 *     <li>if a property is editable when your table is editable, return {@link EditableState.ENABLED}</li>
	 *     <li>if a property is editable only whenever a different property has a given value, you should find that other property and set it's value</li>
	 *     <li>If a property cannot become editable, {@link EditableState.DISABLED} may be used.</li>
	 *     <li>If your table can never be edited, but you want to display this information correctly, you should override this method and return {@link EditableState.READ_ONLY}.</li>
	 * <ul>
	 * </code>
	 * </pre>
	 *
	 * @param p
	 *            property to check
	 * @return by default: {@code READ_ONLY}.
	 */
	default IProperty.EditableState isPropertyEditable(IProperty p, Object context) {
		// Read-only for every property whatever the context; providers override to allow editing.
		return IProperty.EditableState.READ_ONLY;
	}
	/**
	 * @return a stream of all properties of this provider
	 */
	@NotNull
	Stream<IProperty> getAllPropertiesStream();
	/**
	 * @return a {@link List} of properties that {@link this} has
	 */
	@NotNull
	default List<IProperty> getAllProperties() {
		return getAllPropertiesStream().collect(Collectors.toList());
	}
	/**
	 * Default implementation uses {@link this#getAllProperties()}
	 * @return a mapping from property to name of header; same as header on CSV
	 */
	default Map<IProperty, String> getHeadersCSV() {
		return getHeadersCSV(getAllProperties());
	}
	/**
	 * 
	 * @param vProps properties to build the CSV headers from
	 */
	default Map<IProperty, String> getHeadersCSV(List<IProperty> vProps) {
		// Insertion order makes the CSV columns follow the order of the property list.
		// removeNonCSV then prunes this map.
		Map<IProperty, String> mHeader = new LinkedHashMap<>();
		for (IProperty prop : vProps) {
			mHeader.put(prop, prop.getNameScriptable());
		}
		RvUtilExport.removeNonCSV(mHeader);
		return mHeader;
	}
	/**
	 * Default implementation always sends {@link this#getValue(IProperty)} for
	 * {@link this#getHeadersCSV()};
	 *
	 * @return map with property that was exported as key, value as String
	 */
	default Map<IProperty, String> getValuesAsMapStrings() {
		// Only properties kept as CSV headers are read, so the value map's keys match the header
		// map.
		return getValuesAsMapStrings(getHeadersCSV().keySet().toArray(new IProperty[0]));
	}
	/**
	 * For a given element, outputs a single line in CSV format
	 *
	 */
	default String exportToLineCSV() {
		// getHeadersCSV runs twice here, once directly and once inside getValuesAsMapStrings.
		// Columns line up only if getAllPropertiesStream returns the same properties on both
		// calls.
		return RvUtilExport.toLineForCSV(getHeadersCSV(), getValuesAsMapStrings());
	}
	/**
	 * @return a type in String form, without any prefix
	 * @see TypeField
	 */
	String contextDependentType();
	/**
	 * @return the field descriptors for this provider.
	 */
	default IFieldDescriptor[] fields() {
		// No descriptors by default: an empty array, never null.
		return new IFieldDescriptor[0];
	}
}
