/*
 * Deflates a repetitive buffer with java.util.zip, then checks two things:
 * `CompressionUtils.decompress` gives back the original bytes, and it throws DataFormatException
 * for a stream cut in half.
 */
package io.gen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

class CompressionUtilsTest {

	@Test
	void inflatesDeflatedBuffersAndRejectsCutOnes() throws Exception {
		// Twelve bytes repeated 500 times gives 6000 bytes. Repeated text compresses far below its
		// own size, so a single `deflate` call into a buffer of `data.length` bytes holds the
		// whole stream.
		byte[] data = "octree node ".repeat(500).getBytes(StandardCharsets.UTF_8);
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		byte[] buf = new byte[data.length];
		int n = deflater.deflate(buf);
		assertArrayEquals(data, CompressionUtils.decompress(Arrays.copyOf(buf, n)));
		// Half of the compressed length ends the stream early, and `decompress` reports that as
		// DataFormatException instead of returning partial data.
		assertThrows(DataFormatException.class, () -> CompressionUtils.decompress(Arrays.copyOf(buf, n / 2)));
	}
}
