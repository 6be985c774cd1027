/*
 * Describes a named, typed property that providers read and write, and finds properties by a
 * script key. A lookup tries the custom properties first, then scans a provider's property stream
 * for a Scriptable annotation alias equal to the key. For enum constants the annotations come from
 * the constant's field, and for other implementations from the class itself. GenericList describes
 * a list-valued property whose editability is decided per index and whose list actions must be
 * enabled explicitly.
 */
package properties;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.logging.Rvlog;

public interface IProperty {
	TypeField getTypeField();
	default RvTranslation getTranslation() {
		// Built from toString(), not name(): a property whose toString is "WIDTH" yields
		// "Properties.WIDTH.name".
		return new RvTranslation("Properties."+toString()+".name");
	}
	/**
	 * @return this property cast to subclass, or null if it is not an instance of it
	 */
	default <T extends IProperty> T as(Class<T> subclass) {
		// Checks the runtime class, so a mismatch yields null instead of a ClassCastException.
		if (subclass.isAssignableFrom(getClass())) return subclass.cast(this);
		return null;
	}
	// @formatter:off
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Scriptable {
		String[] aliases();
		Class<? extends IRvPropertyProvider> providerClass();
	}
	enum EditableState { READ_ONLY, ENABLED, DISABLED, HIDDEN, UNKNOWN; };
	interface IGettable<P extends IRvPropertyGetter, V> extends IProperty {
		 V getValue(P provider);
		 /**
		  * Unless overridden, a gettable property is read-only for every provider.
		  */
		 default EditableState getEditable(P provider) {return EditableState.READ_ONLY;}
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	class GenericList implements IProperty {
		private final TypeField m_subType;
		private final BiFunction<IRvPropertyProvider, Integer, EditableState> m_editable;
		// Starts empty, so allowsOperation is false for every action until setAllowed is called.
		private Set<PM_Helper.ListAction.TYPE> m_allowedActions = new HashSet<>();

		// For example, a list named "Points" labels index 2 as "Points [2]".
		public String name(int i) {return name()+ " ["+i+"]"; }
		public GenericList(TypeField subType, String name, EditableState editableForAllIndices) {
			// Wraps the fixed state in a function that ignores both provider and index.
			this(subType, name, (e,i)-> editableForAllIndices);
		}
		public GenericList(TypeField subType, String name, BiFunction<IRvPropertyProvider, Integer, EditableState> isIndiceEditable) {
			m_subType = subType;
			m_name = name;
			m_editable = isIndiceEditable;
		};
		// Clears first, so each call replaces the allowed set instead of adding to it.
		public void setAllowed(PM_Helper.ListAction.TYPE... actions) { m_allowedActions.clear(); m_allowedActions.addAll(RvUtil.listOf(actions)); }
		public TypeField getSubType() { return m_subType; }
		public boolean allowsOperation(PM_Helper.ListAction.TYPE action) { return m_allowedActions.contains(action); }

		private final String m_name;
		@Override public String name() { return m_name; 	}
		// Delegates to the function given at construction with this provider and index.
		public EditableState getEditable(IRvPropertyProvider prov, int i) { return m_editable.apply(prov, i); }
		@Override
		public TypeField getTypeField() {
			return TypeField.GENERIC_LIST;
		}
	}
	public static IProperty find(@Nullable String sKey, @Nullable IRvPropertyGetter prov) {
		// Without a provider there is no stream to search, so null is returned.
		if (prov == null) return null;
		return find(sKey, prov.getAllPropertiesStream());
	}
	public static IProperty find(@Nullable String sKey, @Nullable Stream<IProperty> s) {
		if (sKey == null || s == null) return null;
		// A custom property with this key wins over any property in the stream.
		var eProp = findCustom(sKey);
		if (eProp != null) return eProp;
		// Matches a property if any alias of any of its Scriptable annotations equals the key. If
		// several match, findAny picks one.
		return s.filter(es -> {
                final var vAnns = es.getScriptableAnnotations();
                if (RvUtil.isNullOrEmpty(vAnns)) return false;
                for (final var ann : vAnns) {
                            if (Stream.of(ann.aliases()).anyMatch(sKey::equals)) return true;
                }
                return false;
            })
		.findAny().orElse(null);
	}
	/**
	 * defaults to the name
	 * @return name of this property visible to human from the {@link Scriptable} annotation
	 */
	public default String getNameScriptable() {
		final Scriptable[] vAnns = getScriptableAnnotations();
		// Uses the first alias of the first annotation, and falls back to name() when there is no
		// annotation or the alias list is empty.
		return RvUtil.isNullOrEmpty(vAnns) || vAnns[0].aliases().length <=0  ? name() : vAnns[0].aliases()[0];
	}
	public static RvCustomProperty findCustom(String sKey) {
		return RvCustomProperty.find(sKey);
	}
	public default Scriptable[] getScriptableAnnotations() {
		final Scriptable[] vAnns;
		// enum members need their field to be checked
		try {
			if(this instanceof Enum) {
				// An enum constant's annotations sit on the public static field named after the
				// constant, not on its class.
				vAnns =  getClass().getField(((Enum<?>)this).name()).getDeclaredAnnotationsByType(Scriptable.class);
			}
			else {
				 vAnns = getClass().getDeclaredAnnotationsByType(Scriptable.class);
			}
		} catch (NoSuchFieldException e) {
			 // A missing field is logged and treated as having no annotations.
			 Rvlog.logger.error(Rvlog.toString(e));
			 return new Scriptable[0];
		}
		return vAnns;
	}
	default boolean hasScriptableName(String entry) {
		final Scriptable[] vAnns = getScriptableAnnotations();
		// True if any annotation has an alias equal to entry.
		return Stream.of(vAnns).anyMatch(ann->annotationHasAlias(ann, entry));
	}
	/**
	 *
	 * @param ann scriptable annotation to check against
	 * @param entry string to be used to check against annotationScriptable aliases()
	 * @return true if one of the aliases of the annotation is equal to entry
	 */
	public static boolean annotationHasAlias(final @NotNull Scriptable ann,
			@NotNull String entry) {
		return Stream.of(ann.aliases()).anyMatch(entry::equals);
	}
	public static boolean setPropertyOrMeta(IRvPropertyProvider it, String propName, String propValue) {
        final IProperty propertyFound = IProperty.find(propName, it);
        // An unknown name is still stored, wrapped in a PropertyMeta keyed by that name; neither
        // branch informs observers.
        if(propertyFound == null) return it.setValue(new PropertyMeta(propName), propValue,false);
        return it.setValue(propertyFound, propValue,false);
	}
	// @formatter:on
	String name();
	public default IFieldDescriptor describe(IRvPropertyProvider provider) {
		// Returns null unless an implementation supplies a descriptor.
		return null;
	}
}
