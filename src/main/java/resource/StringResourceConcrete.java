package resource;

import java.io.IOException;

import util.logging.Rvlog;

/** String resource obtained directly by the concrete data. Cannot be loaded by manager.*/
class StringResourceConcrete extends ResourceString {

	public StringResourceConcrete(StringDescriptor desc, ResourceManager manager) {
		super(manager);
		// The descriptor must be concrete and must hold a String.
		if(!desc.isConcrete() || !(desc.m_dataConcrete instanceof String))
			throw new IllegalArgumentException("Concreste String resource without string data");

		// Data is set once here; obtainDataSync is never meant to be used for this resource.
		setData((String) desc.m_dataConcrete);
	}


	@Override
	synchronized public void flush(boolean bReload) {
		// Flushing keeps the data, so a reload request only logs a warning.
		if(bReload)
			Rvlog.logger.warn("Cannot reload a concrete resource after flushing it!");
	}

	@Override
	public BackingDataType getBackingType() { return BackingDataType.RAM; }


	//<editor-fold desc="overrides">
	@Override
	protected <R> boolean equalsResource(Resource<R> other) {
		// Compares string contents.
		if(other instanceof StringResourceConcrete && java.util.Objects.equals(this.data(), ((StringResourceConcrete)other).data())) {
			return true;
		}else {
			return false;
		}
	}

	@Override
	public long sizeInRAM(boolean selfOnly) {
		// Byte length in the platform default charset, which can differ from the character count.
		return (data() != null) ? data().getBytes().length : 0;
	}

	@Override
	public String toString(){
		return "ConcreteStringResource " + super.toString() + ((data() != null) ? (" with text: " +data()) : " with NO text.");
	}


	/**
	 * Nothing to load, the data is given on construction. Use {@link #getLength()} and {@link #getDescriptor()} instead,
	 * @return Nothing.
	 * @throws UnsupportedOperationException Always thrown.
	 */
	@Override
	protected String obtainDataSync() throws IOException {
		throw new UnsupportedOperationException("Concrete resource should not load its data.");
	}


	@Override
	public int getLength(){ return data().length(); }


	@Override
	void releaseDataAndCleanup() {
		//Cannot really release the strings so lets not even set it to null
		return;
	}


	@Override
	public boolean exists() {
		if (data() != null) {
			return true;
		}
		return false;
	}

	/**
	 * A new descriptor is created on every call; such descriptors compare equal by their data.
	 */
	@Override
	public StringDescriptor getDescriptor(){ return new StringDescriptor(data()); }
	//</editor-fold>

}//end class
