package resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;

import rv3D.NotNull;

import util.logging.Rvlog;

/** String resource which obtains a stream resource and its StreamSupplier, and interprets its content as a string.*/
public class StringResourceExternal extends ResourceString implements IOwner<IStreamSupplier> {

	/** Stream resource to obtain strings from */
	@NotNull
	private final StreamResource m_source;

	/** The descriptor this resource was made for, its key in the manager. */
	@NotNull
	private final StringDescriptor m_descriptor;


	protected StringResourceExternal(StringDescriptor desc, ResourceManager manager) {
		super(manager);

		// Only non-concrete descriptors can be backed by a stream.
		if(desc.isConcrete())
			throw new IllegalArgumentException("Creating External string resource with concrete descriptor.");
		m_descriptor = desc;

		// A temporary owner keeps the stream resource alive until this resource takes over its ownership
		IOwner<Object> ownerTemp = IOwner.garbageLinked(new Integer(1));

		// the underlying stream resource is owned by the temporary,
		m_source = ((ResourceManagerSystem) manager)
				.getStream(desc)
				.addOwner(ownerTemp);

		// m_source needs to exist
		Objects.requireNonNull(m_source, "Couldn't obtain backing stream for : " + desc.toString());

		// Now adopt the dependency and release the temporary owner
		m_source.addOwner(this);
		// The temporary owner is freed only after this resource owns the stream, so the stream
		// always keeps at least one owner.
		m_source.freeFrom(ownerTemp);
	}

	@Override
	public BackingDataType getBackingType() {
		return m_source.getBackingType();
	}

	@Override
	protected String obtainDataSync() throws IOException {
		// Loads the stream synchronously before decoding it.
		return streamToString(m_source.loadNow());
	}

	/** Note: gives null on an IOException. */
	@Override
	String streamToString(IStreamSupplier supplier) {
		// Decodes with the platform default charset. Every line break becomes the platform
		// separator and a trailing break is dropped, e.g. "a\r\nb\n" becomes "a" + separator +
		// "b".
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(supplier.get())) ){
			//TODO No distinction between different line separators possible.
			return reader.lines().collect(Collectors.joining(Strings.LINE_SEPARATOR));
		}catch(IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		// Reached only after an IOException was logged.
		return null;
	}


	//<editor-fold desc="Resource overrides">
	/** What equalsResource needs:
	 * comparison originating from other resource than NOT of external stream resource gives false
	 * 	 */
	@Override
	protected <R> boolean equalsResource(Resource<R> other) {
		if(other instanceof StringResourceExternal) {
            // Equal when the underlying stream resources are equal.
            return m_source.equalsResource(((StringResourceExternal)other).m_source);
        }else {
            return false;
        }
	}

	@Override
	public long sizeInRAM(boolean selfOnly) { return m_source.sizeInRAM(selfOnly); }

	@Override
	public long sizeAtSource(){ return m_source.sizeAtSource(); }

	@Override
	public String toString(){
		return "String " + super.toString() + " from " + ((m_source == null) ? "ERROR" : m_source.toString());
	}

	@Override
	public boolean exists() { return m_source.exists(); }

	/** The stream's data is needed as long as this resource needs its own data */
	@Override
	public boolean stillNeedsData(Resource<? extends IStreamSupplier> resource) {
		// The stream's data stays needed exactly as long as this resource's data is needed.
		return isDataNeeded();
	}//end method

	@Override
	public int getLength(){	return (data() == null) ? 0 : data().length(); }

	/**
	 * @return the descriptor this resource was made for. It is also used while the constructor
	 *         registers this resource as an owner, and when the stream was not found (its null
	 *         stream has a descriptor of no string data). */
	@NotNull
	@Override
	public StringDescriptor getDescriptor(){ return m_descriptor; }
	//</editor-fold>

}//end class
