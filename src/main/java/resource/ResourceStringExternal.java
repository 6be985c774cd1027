/*
 * String resource that reads its text from a StreamResource, which it obtains from the
 * ResourceManagerSystem. The constructor registers this object as an owner of that stream.
 * obtainDataSync loads the stream and joins its lines into one string. Backing type, size,
 * existence and equality are all taken from the stream.
 */
package resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;

import rv3D.NotNull;

import util.logging.Rvlog;

/**
 * String resource whose backing data is external to RV (not just a concrete String  
 * reference) and must be obtained from a backing stream.
 */
public class ResourceStringExternal extends ResourceString implements IOwner<IStreamSupplier>{

	
	@NotNull
	private final StreamResource m_source;

	protected ResourceStringExternal(StringDescriptor desc, ResourceManager owner) {
		super(owner);
		if(desc.isConcrete())
			throw new IllegalArgumentException("Creating External string resource with concrete descriptor.");
		// Temporary owner keeps the stream alive until this resource owns it
		IOwner<Object> ownerTemp = IOwner.garbageLinked(new Integer(1));
		// The owner must be a ResourceManagerSystem, or this cast throws ClassCastException.
		m_source  = ((ResourceManagerSystem) owner).getStream(desc).addOwner(ownerTemp);
		Objects.requireNonNull(m_source , "Couldn't obtain backing stream for : "+desc.toString());
		m_source.addOwner(this);
		// Freeing the temporary owner only after this resource is added means the stream never has
		// zero owners in between.
		m_source.freeFrom(ownerTemp);
	}

	@Override
	public BackingDataType getBackingType() {
		return m_source.getBackingType();
	}

	@Override
	protected String obtainDataSync() throws IOException {
		IStreamSupplier s = m_source.loadNow();
		return streamToString(s);
	}

	@Override
	String streamToString(IStreamSupplier s){
		String text=null;
		try (BufferedReader reader = new BufferedReader( new InputStreamReader( s.get() ))) {
			// Lines are rejoined with the platform separator, so a trailing newline is dropped:
			// "a\r\nb\n" becomes "a", separator, "b".
			text = reader.lines().collect(Collectors.joining(Strings.LINE_SEPARATOR));
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		// If the read fails, the error is logged and null is returned instead of thrown.
		return text;
	}
	
	@Override
	protected <R> boolean equalsResource(Resource<R> other) {
		if(other instanceof ResourceStringExternal)
			return m_source.equalsResource(((ResourceStringExternal)other).m_source);
		return false;
	}

	@Override
	public long sizeInRAM(boolean selfOnly) {
		return m_source.sizeInRAM(selfOnly);
	}
	
	@Override
	public long sizeAtSource() {
		return m_source.sizeAtSource();
	}

	@Override
	public String toString() {
		return "String "+super.toString()+" from "+(m_source==null?"ERROR":m_source.toString());
	}

	@Override
	public boolean exists() {
		return m_source.exists();
	}
	
	@Override
	public boolean stillNeedsData(Resource<? extends IStreamSupplier> resource) {
		// The stream is kept needed only as long as this string still needs its data.
		return isDataNeeded();
	}

	@Override
	public int getLength() {
		// Returns 0 while no text is loaded.
		return data()==null? 0 : data().length();
	}

	@Override
	public StringDescriptor getDescriptor() {
		return StringDescriptor.create(m_source.getDescriptor());
	}
}
