package util.indexation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import resource.Resource;

/**
 * A part of a file holding a resource (an image of a station): its bytes lie in the file's
 * range, and the resource is made from them on demand.
 */
public abstract class ResourcePayload extends RawFilePayload
{
	protected Resource<?> m_res = null;

	public ResourcePayload(File file, long iStart, long iEnd)
	{ super(file, iStart, iEnd); }

	public ResourcePayload(ResourcePayload pSrc)
	{
		super(pSrc);
		m_res = pSrc.m_res;
	}

	protected abstract Resource<?> getResource();

	protected abstract boolean setResource(Resource<?> res);

	/**
	 * Whether the payload carries no bytes of its own (its resource is given, not read).
	 */
	public boolean isLight()
	{ return isEmptyRangeFile(); }

	/**
	 * A stream over exactly the bytes of the packed file, in the MSL it was read from.
	 */
	public InputStream getInputStreamRAF() throws IOException
	{
		final RandomAccessFile raf = new RandomAccessFile(getFileMsl(), "r");
		raf.seek(getByteStartFile());
		final long end = getByteEndFile();
		return new InputStream() {
			@Override
			public int read() throws IOException
			{ return raf.getFilePointer() < end ? raf.read() : -1; }

			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				final long left = end - raf.getFilePointer();
				if (left <= 0)
					return -1;
				return raf.read(b, off, (int) Math.min(len, left));
			}

			@Override
			public void close() throws IOException
			{ raf.close(); }
		};
	}
}
