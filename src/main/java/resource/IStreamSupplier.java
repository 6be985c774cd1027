package resource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import util.images.IRvFileExt;

/** Opens a stream on the data of a stream resource; each call opens a new stream that the caller closes. */
public interface IStreamSupplier
{
	/** @return a new unbuffered stream on the data. */
	InputStream getRaw() throws IOException;

	/** @return the file type of the data. */
	IRvFileExt getExtension();

	/** @return a new buffered stream on the data, or null when no raw stream could be opened. */
	default InputStream get() throws IOException
	{
		InputStream raw = getRaw();
		return raw == null ? null : new BufferedInputStream(raw);
	}
}
