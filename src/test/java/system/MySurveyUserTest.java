/*
 * Round-trips a MySurveyUser through its XML file: a display name and host configurations are
 * written, read back into a fresh instance and checked, and reading a file that does not exist
 * returns false.
 */
package system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MySurveyUserTest
{
	@TempDir
	Path dir;

	@Test
	void theUserFileKeepsTheNameAndTheFoldersOfEachComputer()
	{
		MySurveyUser user = new MySurveyUser("jdoe");
		user.setMSUserName("John");
		user.addHostConfig(new UserHostconfig("PC1", "/projects/a", "/home/jdoe", Paths.get("/data/jdoe")));
		// the same computer and project replaces the configuration
		user.addHostConfig(new UserHostconfig("PC1", "/projects/a", "/home/jdoe", Paths.get("/data/jdoe2")));
		// PC2 has no user path; the null must come back from the file as null.
		user.addHostConfig(new UserHostconfig("PC2", "/projects/a", "/home/j", null));
		// The sub folder is not created here, yet the write is asserted to succeed.
		File f = dir.resolve("sub").resolve("user.xml").toFile();
		assertTrue(user.writeMySurveyUserXML(f));

		MySurveyUser read = new MySurveyUser("jdoe");
		assertTrue(read.readMySurveyUserXML(f, null));
		assertEquals("John", read.getMSUserName());
		// Two rather than three: the repeated PC1 and project pair counts once, and PC1 with
		// /data/jdoe2 stays ahead of PC2.
		assertEquals(2, read.getHostConfigs().size());
		assertEquals(Paths.get("/data/jdoe2"), read.getHostConfigs().get(0).getUserPath());
		assertEquals(null, read.getHostConfigs().get(1).getUserPath());
		assertFalse(new MySurveyUser("x").readMySurveyUserXML(dir.resolve("missing.xml").toFile(), null));
	}
}
