package resource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.images.IRvFileExt;

/**
 * Full description of a stream.
 * This carries representation of the data available at a given source,
 * and a key which serves to locate it within the source.
 * Optionally, there may be extensions used in composing this key,
 * users should make sure to try out all of these possible combinations.
 */
public class StreamDescriptor<K> extends Descriptor {


	/** The Source that provides this representation.*/
	@NotNull
	protected final ISource<K> m_source;

	/**
	 * Null only for descriptors built through the protected constructor, as concrete descriptors
	 * are.
	 */
	@Nullable private final K m_key;


	public @Nullable K getKey(){ return m_key; }

	/** Extensions, if present, will take part in composition to the filepath represented here */
	@NotNull
	private final List<IRvFileExt> m_extensions = new ArrayList<>();


	//TODO: FIXME: All these should be one field named m_key,
	// but the correct approach would be a class of pair or variant,
	// Yet again this is also just subclassed for strings
	@Nullable protected final Object m_dataConcrete;



	/** Dummy source for dummy implementation.
	 * This could actually provide the data back in the case of concrete resources */
	public static final ISource<Object> CONCRETE_SOURCE = (manager, descriptor, params) -> {
		// Concrete descriptors carry their data directly, so obtaining through this source always
		// throws.
		throw new RvUtilExceptions.NotImplementedException();
	};

	//<editor-fold desc="Constructors and subclasses">

	//TODO: Descriptor looks reasonably appropriate place for a Builder pattern
	/**
	 * Constructor for just a single input
	 * @param source The Source that provides this representation.
	 * @param path The path for the content to be read in.
	 *                Extensions, if present in extensions, will be applied to this path.
	 */
	public StreamDescriptor(@NotNull ISource<K> source, @NotNull K path) {
		// The public constructor rejects a null key.
		this(source, Objects.requireNonNull(path), null);
	}

	/**
	 * Unlike the public constructor, this one accepts a null key together with concrete data.
	 */
	protected StreamDescriptor(@NotNull ISource<K> source, final K path, Object data) {
		this.m_source = Objects.requireNonNull(source, "Null source.");
		m_key = path;
		m_dataConcrete = data;
	}

	/** Dummy subclass for concrete resources with string data  */
	public static class ConcreteSourceDescriptor extends StreamDescriptor<Object> {
		public ConcreteSourceDescriptor(@NotNull Object data) {
			// A concrete descriptor always has CONCRETE_SOURCE, a null key and non-null data.
			super(CONCRETE_SOURCE, null, Objects.requireNonNull(data, "Null data."));
		}

		//TODO: With the current approach, we should not mix and match between getData and get Contents.
	}


	/**
	 * Extensions are copied into this descriptor's own list, so adding extensions to the copy
	 * leaves the original unchanged.
	 */
	public StreamDescriptor(@NotNull StreamDescriptor<K> desc) {
		this.m_source = desc.m_source;
		m_key = desc.m_key;
		m_dataConcrete = desc.m_dataConcrete;
		//TODO: maybe warn about this if desc is a rectangle subclass 
		this.m_extensions.addAll(desc.m_extensions);
	}


	/**
	 * The class that the owner of this descriptor expects to get via {@link Resource#obtainData()}.
	 * It does NOT have to be the exact sub-class but they do have to be compatible
	 * @return Class that this descriptor suggests for data
	 */
	@Override
	public Class<?> getType() {
		return IStreamSupplier.class;
	}

	//</editor-fold>


	/**
	 * Test for equality with other objects.
	 * @return true if other is descriptor referencing the same underlying data, initializer and process; false in other cases,
	 * 	like when compared to null.
	 */
	@Override
	public boolean equals(Object obj) {
		// Requires the exact same class, so a subclass instance never equals a base instance even
		// with identical fields.
		if (!(obj instanceof StreamDescriptor) ||
			 obj.getClass() != getClass() ) return false;		//TODO: Check for getClass() or use "instanceof" instead?

		StreamDescriptor<?> desc = (StreamDescriptor<?>) obj;


		if (   !RvUtil.equalityCheck(m_source, desc.m_source)
			|| !RvUtil.equalityCheck(getKey(), desc.getKey())
			|| !RvUtil.equalityCheck(m_dataConcrete, desc.m_dataConcrete)
			|| !RvUtil.equalityCheck(m_extensions, desc.m_extensions))
			return false;

		return true;
	}//equals


	@Override
	public int hashCode() {
		// Extensions are left out of the hash. Descriptors that differ only in extensions share a
		// hash but are still unequal.
		return Objects.hash(getClass(), m_source, getKey(), m_dataConcrete);
	}


	//<editor-fold desc="extensions mangling">
	public boolean isConcrete() {
		// Identity comparison against the shared CONCRETE_SOURCE instance.
		if(m_source == CONCRETE_SOURCE) {
			return true;
		}
		return false;
	}

	/**
	 * Adds extensions to the stream descriptor chaining suitable composition
	 * @param extensions The file paths for the content to get
	 * @return Self, for call-chaining
	 */
	public StreamDescriptor<K> addExtensions(IRvFileExt... extensions) {
		// Duplicates are kept and order is preserved; states() yields one descriptor per entry.
		m_extensions.addAll (Arrays.asList(extensions));
		return this;
	}


	/**
	 * Is this descriptor directing some loading to strictly one file?
	 * Quantum descriptor means is anything but one file can be read from this new descriptor.
	 * A "quantum" descriptor is a superposition of all possible representations,
	 * with a probability distribution of uniform random.
	 * States of this quantum descriptor are any of the file paths formed by
	 * appending any extensions registered, or not.
	 * After the measurement (any typical Resource representation) is performed,
	 * so is the collapse of this quantum superposition.
	 * @return true, if multiple states will be asked, false otherwise
	 */
	boolean isQuantum() {
		// A concrete descriptor is never quantum, even when extensions were added.
		if(isConcrete() || m_extensions.isEmpty()) {
			return false;
		}
		return true;
	}


	/**
	 * List the states this quantum {@link #isQuantum} superposition corresponds to.
	 * @return List of file paths referenced, This is the collapsed non-quantum path, and then all applications of extensions.
	 * Eigenstates may be exploited in parallel, or mapped over, or flatMapped from root
	 */
	Stream<StreamDescriptor<K>> states() {
		if (!isQuantum())
			throw new UnsupportedOperationException();

		// The plain key comes first, then one descriptor per extension in list order, e.g. two
		// extensions give three descriptors.
		return Stream.concat(
				Stream.of(this.collapse()),
				m_extensions.stream().map(this::possibility)
			);
	}

	protected StreamDescriptor<K> copy() {
		return new StreamDescriptor<K>(this);
	}

	/**
	 * Produce the possibility of picking variant 'extension'
	 *		If we are not a quantum descriptor, throw.
	 * @return file for given extension appended, corresponding to an eigenstate of this superposition
	 */
	private StreamDescriptor<K> possibility(IRvFileExt ext) {
		if (!isQuantum())
			throw new UnsupportedOperationException();
		// The key must be a Path; any other key type fails this cast.
		Path thePath = (Path) getKey();
		if (thePath == null) {
			throw new UnsupportedOperationException("collapsing a non-path quantum descriptor");
		}
		// The resulting descriptor has no extensions, so it is not quantum itself.
		K newKey = (K) ext.ensureAppend(thePath, true);
		return new StreamDescriptor<>(m_source, newKey);
	}

	public Class<?> getKeyClass(){
		if (isConcrete()) {
			return Void.class;
		}
		// Concrete descriptors have a null key, so Void.class stands in for them.
		return getKey().getClass();
	}

	/**
	 * Collapse from superposition to a particular basis element.		           <br/>
	 *      There will be at most one file collapsed to (what it was without extensions).
	 * @return A copy of this descriptor, but now in a non-quantum path
	 */
	private StreamDescriptor<K> collapse() {
		if (!isQuantum())
			throw new UnsupportedOperationException();

		// Keeps source and key only; extensions are dropped.
		return new StreamDescriptor<>(m_source, this.m_key);
	}
	//</editor-fold>

	@Override
	public String toString() {
		//Format depends on whether normal path is involved, and on quantum behaviour

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Source: ");
		stringBuilder.append(m_source.toString());

		K path = getKey();
		// A key takes precedence over concrete data in the text.
		if (path != null) {
			stringBuilder.append(" with Key: ");
			stringBuilder.append(path.toString());
		} else if (m_dataConcrete != null) {
			stringBuilder.append(" with Data: ");
			stringBuilder.append(m_dataConcrete.toString());
		}

		if (isQuantum()) {
			stringBuilder.append(m_extensions.stream()
							.map(Object::toString)
							.collect(Collectors.joining(", ", " (Quantum: ", ")")));
		}

		return stringBuilder.toString();
	}


	/**
	 * If this is in fact a {@link TextureRectDesc}, return {@code true}.
	 * @return true, if a sub-rectangle of actually a texture is given. False otherwise.
	 */
	public boolean hasSubRectangle() { return false; }

	/**
	 * This is meant for overriding in descendant class {@link TextureRectDesc}.
	 * @return Returns null when this isn't a rectangle descriptor.
	 */
	@Nullable public HashableRectangle getRectangle(){ return null; }
}
