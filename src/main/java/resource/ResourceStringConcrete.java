package resource;

import java.io.IOException;

import util.logging.Rvlog;

/**
 * String resource that holds its text directly, taken from a concrete descriptor, so it is never
 * loaded from a source.
 */
class ResourceStringConcrete extends ResourceString {

	public ResourceStringConcrete(StringDescriptor desc, ResourceManager owner) {
		super(owner);
		// Only a concrete descriptor carrying String data is accepted; anything else throws
		// IllegalArgumentException.
		if(desc.isConcrete() && desc.m_dataConcrete instanceof String)
			setData((String) desc.m_dataConcrete);
		else
			throw new IllegalArgumentException("Concreste String resource without string data");
	}
	
	/**
	 * Concrete data cannot be flushed and obtained again; 
	 * this only warns when a reload is requested.
	 * @param bReload true if this resource should obtain
	 * its data again.
	 */
	@Override
	public synchronized void flush(boolean bReload) {
		if(bReload)
			Rvlog.logger.warn("Cannot reload a concrete resource after flushing it!");
	}

	@Override
	public BackingDataType getBackingType() {
		return BackingDataType.RAM;
	}

	@Override
	protected <R> boolean equalsResource(Resource<R> other) {
		// Compares string contents.
		if(other instanceof ResourceStringConcrete && java.util.Objects.equals(data(), ((ResourceStringConcrete) other).data()))
			return true;
		return false;
	}
	
	/**
	 * @return Returns the number of bytes of the held text,
	 * or 0 if there is no text.
	 */
	@Override
	public long sizeInRAM(boolean selfOnly) {
		// Uses the platform default charset, so non-ASCII text can count more bytes than
		// characters.
		return data()!= null? data().getBytes().length:0;
	}
	

	@Override
	public String toString() {
		return "ConcreteStringResource " + super.toString() + 
			(data()!=null? (" with text: "+data()):" with NO text.");
	}

	@Override
	public int getLength() {
		return data().length();
	}

	
	@Override
	void releaseDataAndCleanup() {
		// Do not release data, data is held by the descriptor!
	}

	@Override
	public boolean exists() {
		if(data()!=null)
			return true;
		else
			return false;
	}

	@Override
	public StringDescriptor getDescriptor() {
		// Builds a new descriptor on every call.
		return new StringDescriptor(data());
	}

	@Override
	protected String obtainDataSync() throws IOException {
		throw new UnsupportedOperationException("Concrete resource should not load its data.");
	}

}
