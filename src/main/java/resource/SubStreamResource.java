/*
 * Stream resource declared over an integer range of another stream resource. Construction hands
 * the source's manager to the superclass and then throws NotImplementedException, so the
 * constructor never returns normally. The remaining overrides return null, false or -1, and
 * getDescriptor throws the same exception.
 */
package resource;

import java.io.IOException;

import rv3D.NotNull;

import util.gen.IntRange;
import util.gen.RvUtilExceptions;
import util.images.IRvFileExt;

public class SubStreamResource extends StreamResource {

	SubStreamResource(final @NotNull StreamResource resStream, final @NotNull IntRange range)
	{
		super(resStream.m_manager);
		throw new RvUtilExceptions.NotImplementedException();
	}

	@Override public IRvFileExt getExtension(){return null;}
	@Override public String getPathString(){return null;}
	@Override public BackingDataType getBackingType(){return null;}
	@Override protected IStreamSupplier obtainDataSync() throws IOException{return null;}
	@Override public long sizeInRAM(final boolean bStructural){return -1L;}
	@Override protected <G> boolean equalsResource(final Resource<G> other){return false;}
	@Override public String toString(){return null;}
	@Override public boolean exists(){return false;}
	@Override public StreamDescriptor getDescriptor(){throw new RvUtilExceptions.NotImplementedException();}
}
