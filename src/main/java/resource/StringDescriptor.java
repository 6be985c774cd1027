package resource;

import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;

/** Descriptor of string data, either concrete or read from a source */
public class StringDescriptor extends StreamDescriptor<Object> {


	public static StringDescriptor create(final ISource<Path> source, final Path path) {
		return new StringDescriptor(source, path);
	}

	public static StringDescriptor create(@NotNull final String data) {
		return new StringDescriptor(data);
	}

	//TODO: Descriptor looks reasonably appropriate place for a Builder pattern
	public static StringDescriptor create(@NotNull StreamDescriptor<? extends Object> desc) {
		// A non-concrete descriptor keeps its source and key but loses its extensions. A concrete
		// one must hold a String.
		if(!desc.isConcrete()){
			return new StringDescriptor(desc.m_source, desc.getKey());
		} else if (desc.m_dataConcrete instanceof String) {
			return new StringDescriptor((String) desc.m_dataConcrete);
		}else {
			throw new IllegalArgumentException("Non-string data");
		}
	}


	// <editor-fold defaultstate="collapsed" desc="constructors">
	protected <T> StringDescriptor(ISource<T> source, Object path) {
		// Unchecked cast; the key is passed on without a type check.
		super((ISource<Object>) source, path);
	}


	protected StringDescriptor(@NotNull String data) {
		// The data must be non-null.
		super(CONCRETE_SOURCE, null, Objects.requireNonNull(data));
	}
	//</editor-fold>


	/** @return String.class, always String data only */
	@NotNull
	@Override
	public Class<?> getType() {
		// Overrides the stream supplier type of the base descriptor.
		return String.class;
	}

	// hashCode methods
	@Override
	public int hashCode() { return Objects.hash(super.hashCode(), StringDescriptor.class); }


}//end class
