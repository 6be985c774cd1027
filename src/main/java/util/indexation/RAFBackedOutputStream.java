package util.indexation;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An output stream writing at the current position of a random-access file, which it closes.
 */
public class RAFBackedOutputStream extends OutputStream
{
	private final RandomAccessFile m_raf;

	public RAFBackedOutputStream(RandomAccessFile raf)
	{ m_raf = raf; }

	@Override
	public void write(int b) throws IOException
	{ m_raf.write(b); }

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{ m_raf.write(b, off, len); }

	@Override
	public void close() throws IOException
	{ m_raf.close(); }
}
