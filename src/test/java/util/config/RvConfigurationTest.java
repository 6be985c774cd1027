/*
 * Writes the user configuration into a temporary settings folder and loads it back, checking that
 * the generic length and angle units survive the round trip. Those units are global state on
 * Measurable, so the finally block always resets them to metre and degree for the tests that
 * follow.
 */
package util.config;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.units.Measurable;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

class RvConfigurationTest
{
	@Test
	void userUnitsSurviveTheUserConfigurationFile(@TempDir Path dir) throws Exception
	{
		RvConfiguration conf = new RvConfiguration();
		// the user's settings folder is never relative to the working folder, APPDATA set or not
		assertTrue(conf.get_OS_USER_APPLICATION_DATAPATH().isAbsolute(), conf.get_OS_USER_APPLICATION_DATAPATH().toString());
		// The settings path points at the temporary folder before anything is written.
		conf.set_HOSTUSER_SETTINGSPATH(dir.toString());
		try
		{
			Measurable.LENGTH_GENERIC.setCurrent(UnitOfLength.MILLIMETER);
			Measurable.ANGLE_GENERIC.setCurrent(UnitOfAngle.GRADIAN);
			assertTrue(conf.writeUserConfig());
			assertTrue(Files.readString(conf.get_OS_USER_APPLICATION_DATAPATH().resolve(RvConfiguration.COMPUTER_USER_CONFIG_FILENAME))
					.contains("UNIT_LENGTH_GENERIC"));
			// The units are switched to other values, so they can only come back to millimetre and
			// gradian by being read from the file.
			Measurable.LENGTH_GENERIC.setCurrent(UnitOfLength.METRE);
			Measurable.ANGLE_GENERIC.setCurrent(UnitOfAngle.DEGREE);
			conf.loadAppdataConfig();
			assertSame(UnitOfLength.MILLIMETER, Measurable.LENGTH_GENERIC.getCurrent());
			assertSame(UnitOfAngle.GRADIAN, Measurable.ANGLE_GENERIC.getCurrent());
		}
		finally
		{
			Measurable.LENGTH_GENERIC.setCurrent(UnitOfLength.METRE);
			Measurable.ANGLE_GENERIC.setCurrent(UnitOfAngle.DEGREE);
		}
	}
}
