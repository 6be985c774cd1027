/*
 * Reads stream resources out of a zip file. One test loads an entry and gets its bytes back
 * unchanged. The other asks for an entry that is not in the archive and expects it not to exist
 * and its load to throw IOException.
 */
package resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipResourceTest
{
	@TempDir
	Path tmp;

	/**
	 * Writes a zip holding one entry and returns a source over it; each call overwrites pack.zip
	 * in the test's folder.
	 */
	private ZipSource zipWith(String entry, byte[] data) throws IOException
	{
		Path zip = tmp.resolve("pack.zip");
		// Both streams close before the source is made, so the zip's central directory is written
		// and the archive is complete.
		try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(os))
		{
			zos.putNextEntry(new ZipEntry(entry));
			zos.write(data);
			zos.closeEntry();
		}
		return new ZipSource(zip);
	}

	@Test
	void resourceIsLoadedFromItsZipEntry() throws IOException
	{
		byte[] data = "station S1\nid 7".getBytes(StandardCharsets.UTF_8);
		ZipSource src = zipWith("stations/S1.txt", data);

		// The descriptor's path, stations/S1.txt, names the entry inside the archive.
		StreamResource res = ResourceManager.DEFAULT.getStream(new StreamDescriptor<>(src, Paths.get("stations", "S1.txt")));
		assertTrue(res.exists());
		// loadNow returns a holder whose get gives the stream, which the try closes.
		try (InputStream in = res.loadNow().get())
		{
			assertArrayEquals(data, in.readAllBytes());
		}
	}

	@Test
	void missingEntryDoesNotExistAndDoesNotLoad() throws IOException
	{
		ZipSource src = zipWith("stations/S1.txt", new byte[] { 1 });

		StreamResource res = ResourceManager.DEFAULT.getStream(new StreamDescriptor<>(src, Paths.get("stations", "S2.txt")));
		assertFalse(res.exists());
		assertThrows(IOException.class, res::loadNow);
	}
}
