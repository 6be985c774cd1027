package properties;

import app.RvPayload;

import java.util.Map;
import java.util.Observer;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.apache.commons.lang3.NotImplementedException;

import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;

public interface IRvPropertyProvider extends IRvPropertyGetter {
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
		return IRvPropertyGetter.createSimpleReadOnly(type, name, getValue);
	}
	/**
	 * Provides an easy way to create a read/write property.
	 * @param <P>
	 *            Type of the provider
	 * @param <V>
	 *            value type
	 * @param type
	 *            of the property
	 * @param name
	 *            of the property
	 * @param getValue
	 *            should return the value returned by this property for the provider
	 * @param setValue
	 *            will accept or not the new value
	 * @param getEditable
	 *            see {@link IProperty.IGettable#getEditable(IRvPropertyGetter)}
	 */
	static <P extends IRvPropertyProvider, V> PropertyRW<P, V> createSimpleReadWrite(TypeField type, String name, Function<P, V> getValue, BiPredicate<P, V> setValue, Function<P, IProperty.EditableState> getEditable) {
		return new PropertyRW<> (type, name, getValue, setValue, getEditable);
	}
	IProperty COMMIT = new IProperty() {
		@Override	public TypeField getTypeField() {return TypeField.NONE;}
		@Override	public String name() {return "COMMIT_PROP";}
		@Override	public String toString() {	return "COMMIT Property";}
	};
	/**
	 * default implementation for {@link IRvPropertyProvider}, pretty much
	 * expects a subclass of all of the other properties
	 */
	default boolean setValue(@Nullable IProperty prop, @Nullable Object newValue, boolean bInformWorld) {
		// A null property is rejected quietly, without logging.
		if (prop == null)
			return false;
		try {
			@SuppressWarnings("unchecked")
			ISettable<IRvPropertyProvider, Object> internalProp = (ISettable<IRvPropertyProvider, Object>) prop.as(ISettable.class);
			if (internalProp != null)
				return internalProp.setValue(this, newValue, bInformWorld);
		}
		catch (ClassCastException e) {
			Rvlog.logger.debug(RvUtil.sprintf("got a property %s that couldn't be applied to this %s.", prop.getTranslation().toString(), getClass().getName()));
		}
		catch (Exception e) {
			Rvlog.logger.error(RvUtil.sprintf("unexpected exception in default getValue for %s : %s", prop.getTranslation().toString(), getClass().getName()));
			Rvlog.logger.error(Rvlog.toString(e));
		}
		Rvlog.logger.debug("setValue " + prop + " is not implemented for " + getClass().getSimpleName());
		return false;
	}
	/**
	 * Default implementation will use {@link IProperty.IGettable}
	 */
	@Override
	default IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		// Unchecked cast: unlike setValue, a ClassCastException from getEditable is not caught
		// here. The context argument is ignored.
		@SuppressWarnings("unchecked")
		final var propGet = (IProperty.IGettable<IRvPropertyProvider, ?>) prop.as(IProperty.IGettable.class);
		if(propGet!= null) {
			return propGet.getEditable(this);
		}
		return IProperty.EditableState.READ_ONLY;
	}
	/**
	 * One map shared by all providers. Weak keys drop a provider's observers once the provider is
	 * unreachable. Lookup uses equals/hashCode, so equal providers share observers.
	 */
	Map<IRvPropertyProvider,ObservableProperties> s_observables = new WeakHashMap<>();
	default void observeProperty(IProperty prop, Observer newObserver) {
		// The observer holder is created lazily on the first observer.
		s_observables.computeIfAbsent(this, (p)->new ObservableProperties()).observeProperty(prop, newObserver);
	}
	/**
	 * @param observer observer to stop notifying about changes of param on this provider
	 */
	default void stopObservingParameter(IProperty param, Observer observer) {
		// Does nothing if this provider was never observed. The holder stays in the map even after
		// its last observer leaves.
		s_observables.computeIfPresent(this,(prov, obs) -> {
			obs.stopObservingParameter(param, observer);
			return obs;
		});
	}
	/**
	 * Notifies observers of the change of a property
	 * @param property Prop that changed
	 * @param oldValue Previous value
	 */
	default void dispatchPropertyChange(IProperty property, Object oldValue) {
		// Without any registered observer this is a no-op and creates no entry.
		s_observables.computeIfPresent(this,(prov, obs) -> {
			obs.dispatchPropertyChange(property, oldValue);
			return obs;
		});
	}
	default RvPayload cloneSelf() {
		// Providers must override this; the default always throws.
		throw new NotImplementedException("Cloning still needs to be implemented.");
	}
}
