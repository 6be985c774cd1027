/*
 * Checks which launch file `getLaunchFileFromPath` returns for a folder as files appear in it, and
 * that a plain file is refused.
 */
package main.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchFileLookupTest
{
	@TempDir
	Path dir;

	@Test
	void aFolderGivesItsSiteFileFirstThenItsMypThenItsXml() throws Exception
	{
		File folder = dir.toFile();
		// nothing yet: the .myp file is named (callers check it exists)
		assertEquals("MySurvey.myp", MySurvey_ProjectLaunchFile.getLaunchFileFromPath(folder, false).getName());
		Files.writeString(dir.resolve("MySurvey.xml"), "<x/>");
		// Once only MySurvey.xml exists, it is returned.
		assertEquals("MySurvey.xml", MySurvey_ProjectLaunchFile.getLaunchFileFromPath(folder, false).getName());
		Files.writeString(dir.resolve("MySurvey.myp"), "<x/>");
		// When both exist, the .myp file takes precedence over the .xml file.
		assertEquals("MySurvey.myp", MySurvey_ProjectLaunchFile.getLaunchFileFromPath(folder, false).getName());
		// With the second argument set to true, the same folder gives null.
		assertNull(MySurvey_ProjectLaunchFile.getLaunchFileFromPath(folder, true));
		Files.writeString(dir.resolve("MySurvey_Site.xml"), "<x/>");
		// MySurvey_Site.xml ranks above both the .myp and the .xml files.
		assertEquals("MySurvey_Site.xml", MySurvey_ProjectLaunchFile.getLaunchFileFromPath(folder, false).getName());
		// a file is taken when it is a launch file, refused otherwise
		Path other = Files.writeString(dir.resolve("notes.txt"), "x");
		// A plain file that is not a launch file gives null.
		assertNull(MySurvey_ProjectLaunchFile.getLaunchFileFromPath(other.toFile(), false));
	}
}
