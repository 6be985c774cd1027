/*
 * Streams one zip entry and closes its archive along with it. When the entry is missing or cannot
 * be opened, the constructor closes the archive before rethrowing, so after a failure the caller
 * has nothing left to close.
 */
package resource;

import io.gen.ZipUtils;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rv3D.NotNull;

/**
 * Stream on one entry of a zip archive. It owns the archive: closing the stream closes it.
 */
public class RvZipInputStream extends FilterInputStream
{
	@NotNull private final ZipFile m_zip;

	public RvZipInputStream(@NotNull Path pathInZip, @NotNull ZipFile zip) throws IOException
	{
		super(null);
		m_zip = zip;
		try
		{
			ZipEntry entry = ZipUtils.getZipEntry(pathInZip, zip);
			if (entry == null)
				throw new FileNotFoundException(pathInZip + " not found in " + zip.getName());
			in = zip.getInputStream(entry);
		}
		catch (IOException | RuntimeException e)
		{
			zip.close();
			throw e;
		}
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			super.close();
		}
		finally
		{
			// Runs in finally, so the archive is closed even when closing the entry stream throws.
			m_zip.close();
		}
	}
}
