/*
 * Loads text resources through ResourceManager.DEFAULT in three cases. The first is a file written
 * to a temporary folder. The second is a kernel source on the application class path. The third is
 * a missing class-path file, which still yields a resource that reports it does not exist and
 * throws IOException on load.
 */
package resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceStringTest
{
	@TempDir
	Path tmp;

	@Test
	void fileIsReadAsText() throws IOException
	{
		Path f = tmp.resolve("kernel.cl");
		Files.writeString(f, "__kernel void k() {}");

		// A GENERIC source with the absolute path of the file just written.
		ResourceString res = ResourceManager.DEFAULT.getString(StringDescriptor.create(StreamResource.Source.GENERIC, f));

		assertEquals("__kernel void k() {}", res.loadNow());
	}

	@Test
	void applicationFileOnTheClassPathIsRead() throws IOException
	{
		// APP_PACKAGE with a relative path, looked up among the application's packaged files.
		ResourceString res = ResourceManager.DEFAULT
				.getString(StringDescriptor.create(StreamResource.Source.APP_PACKAGE, Paths.get("gpu", "demolition", "GPU_Util.cl")));

		assertTrue(res.exists());
		assertFalse(res.loadNow().isEmpty());
	}

	@Test
	void missingApplicationFileFailsToLoadButIsMade()
	{
		ResourceString res = ResourceManager.DEFAULT
				.getString(StringDescriptor.create(StreamResource.Source.APP_PACKAGE, Paths.get("gpu", "none", "missing.cl")));

		assertFalse(res.exists());
		assertThrows(IOException.class, res::loadNow);
	}
}
