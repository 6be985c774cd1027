/*
 * Serves one entry of a zip archive, named by its path inside the archive and the ZipSource that
 * opens it. Loading reads no bytes: it returns a supplier that opens the archive and wraps the
 * entry in an RvZipInputStream on each getRaw call, taking its extension from this resource.
 * Existence is checked by opening the archive and looking the entry up.
 */
package resource;

import io.gen.ZipUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rv3D.NotNull;

import util.images.IRvFileExt;

class ZipResource extends FileResource
{
	public final ZipSource srcZip;
	
	private final class ZipStreamSupplier implements IStreamSupplier 
	{

		@Override
		public IRvFileExt getExtension()
		{
			return ZipResource.this.getExtension();
		}

		@Override
		public FilterInputStream getRaw() throws IOException
		{
			// Each call opens a new ZipFile through the source.
			return new RvZipInputStream(m_path,srcZip.open());
		}
	}

	/**
	 * Constructor.
	 *
	 * @param  pathInternal       The path of the file in the .zip archive
	 */
	protected ZipResource(@NotNull Path pathInternal,@NotNull ZipSource source, @NotNull ResourceManager manager)
	{
		// The internal path serves as both key and path, so m_path is the entry path used in
		// getRaw and exists.
		super(pathInternal, source, pathInternal, manager);
		srcZip = source;
	}

	@Override
	public BackingDataType getBackingType()
	{
		return BackingDataType.ZIP_STREAM;
	}

	@Override
	protected synchronized IStreamSupplier obtainDataSync() throws IOException
	{
		return new ZipStreamSupplier();
		
	}
	
	@Override
	public boolean exists()
	{
		// The archive is closed after the lookup; an IOException on opening, such as from a
		// missing archive, gives false.
		try(ZipFile zipFile = srcZip.open())
		{
			ZipEntry zipEntry = ZipUtils.getZipEntry(m_path, zipFile);

			return zipEntry != null;
		}
		catch(IOException e)
		{
			return false;
		}
	}
}
