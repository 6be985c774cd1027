/*
 * Checks how `parseArgs` maps command-line arguments into a map, and that the class location leads
 * to the program data folder.
 */
package main.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;
import org.junit.jupiter.api.Test;
import system.MySurveyConfiguration;

class MySurvey_ApplicationTest
{
	@Test
	void argumentsAreKeyValuePairsAndALoneArgumentIsTheProject()
	{
		// Each "key=value" argument becomes an entry. The lone "/data/site" has no '=' and is
		// stored under "project".
		Map<String, String> m = MySurvey_Application.parseArgs(new String[] { "/data/site", "station=ST 12", "lookat=1,2,3", "configwindow=TRUE" });
		assertEquals("/data/site", m.get("project"));
		assertEquals("ST 12", m.get("station"));
		assertEquals("1,2,3", m.get("lookat"));
		// Without a "connected" entry, the mode is not connected.
		assertFalse(MySurvey_Application.isConnectedMode(m));
		// an explicit project= wins over a lone argument, whatever the order
		Map<String, String> m2 = MySurvey_Application.parseArgs(new String[] { "project=/p", "/other", "connected=true", "url=a=b" });
		assertEquals("/p", m2.get("project"));
		// Only the first '=' splits key from value, so "url=a=b" keeps "a=b" as its value.
		assertEquals("a=b", m2.get("url"));
		// "connected=true" turns on connected mode.
		assertTrue(MySurvey_Application.isConnectedMode(m2));
	}

	@Test
	void runFromTheBuildsClassesTheProgramFindsItsProgramData()
	{
		MySurveyConfiguration config = new MySurveyConfiguration();
		// Finds the application data folder from the location of the class, and that folder must
		// contain color.conf.
		config.initialize_ApplicationPaths(MySurvey_Application.class);
		assertTrue(Files.isRegularFile(config.get_APPLICATION_DATAPATH().resolve("color.conf")));
	}
}
