/*
 * Applies performance settings with saving and checks several things. The settings file appears in
 * the init folder, and the values reach the graphical settings. The values survive a re-init from
 * that folder. Quick-mode values applied while locked give way to the user's values on
 * returnToUserValues.
 */
package preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import settings.RvGraphicalSettings;

class PerformanceRepresentationTest
{
	@TempDir
	Path dir;

	@Test
	void settingsAreSavedReadBackAndTheQuickModeLockKeepsTheUsersOnes()
	{
		PerformanceRepresentation.init(dir);
		PerformanceRepresentation p = PerformanceRepresentation.getCurrentClone();
		// HIGH database quality and LOW octree quality are the user's values checked after quick
		// mode and after the re-init.
		p.set(QualityDB.HIGH, Quality.LOW, false, 2, 3);
		p.apply(true);
		assertTrue(Files.exists(dir.resolve(PerformanceRepresentation.FILE_NAME)));
		assertEquals(QualityDB.HIGH, RvGraphicalSettings.getQualityDB());
		assertFalse(PerformanceRepresentation.canDisplaySecondPovView());

		// quick mode: low values in force, locked; saving is refused while locked
		PerformanceRepresentation quick = PerformanceRepresentation.getCurrentClone();
		quick.set(QualityDB.NONE, Quality.VERY_LOW, true, 2, 3);
		quick.apply(false);
		PerformanceRepresentation.lock();
		// Applied with saving while locked; the re-init below still finds LOW, so nothing of quick
		// mode reached the file.
		quick.apply(true);
		PerformanceRepresentation.unlock();
		PerformanceRepresentation.returnToUserValues();
		assertEquals(Quality.LOW, PerformanceRepresentation.getCurrentClone().getOctreeQuality());

		// A plain init followed by init on the folder makes the asserts read the settings saved on
		// disk.
		PerformanceRepresentation.init();
		PerformanceRepresentation.init(dir);
		assertEquals(QualityDB.HIGH, PerformanceRepresentation.getCurrentClone().getQualityDB());
		assertEquals(Quality.LOW, PerformanceRepresentation.getCurrentClone().getOctreeQuality());
		assertTrue(Quality.LOW.isBetterThan(Quality.VERY_LOW));
	}
}
