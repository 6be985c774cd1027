package io.gen;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates the zlib-compressed (deflate) buffers of compressed binary files.
 */
public class CompressionUtils {

	/**
	 * @throws DataFormatException when the bytes are not zlib data, or end before the data does
	 */
	public static byte[] decompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length * 2));
		byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("Truncated compressed data");
				out.write(buffer, 0, n);
			}
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
