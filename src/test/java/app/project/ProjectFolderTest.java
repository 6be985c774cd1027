/*
 * Checks a project's files in its folder: the launch file written by saveLaunchFile or
 * writeProject and read back by readProjectAt, its site structure saved and loaded, its fields
 * parsed from a key string, and checkSecurity on open and licence-secured projects. readProjectAt
 * is given the folder in some tests and the MySurvey.myp file in another.
 */
package app.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import system.MySurveyConfiguration;

class ProjectFolderTest
{
	@TempDir
	Path dir;

	@Test
	void aProjectWrittenToItsFolderIsFoundThereWithItsSiteStructure() throws Exception
	{
		// The DATA folder is made before anything is written into dir.
		Files.createDirectories(dir.resolve("DATA"));
		MySurveyProject p = new MySurveyProject("Sample", dir);
		p.setProjectOwner("Owner");
		assertTrue(p.saveLaunchFile());
		// no site structure yet: the folder is not a valid project
		assertFalse(MySurveyProject.readProjectAt(dir, true).isValidSiteStructurePath());

		RvSiteStructure ss = new RvSiteStructure(p);
		RvSiteStructureNode root = new RvSiteStructureNode(ss, "SITE", null);
		ss.setRoot(root);
		// addNewNodeLevel names the levels in order, Level1 then Level2, as the reads below show;
		// only the first one gets altitude 2.5.
		RvSiteStructureNode level = root.addNewNodeLevel(false);
		level.setCurrentAltitudeInDataSystem(2.5, false);
		root.addNewNodeLevel(false);
		assertTrue(ss.save());

		// Read from the launch file itself rather than the folder; the name, the owner and the
		// site structure path must all come back.
		MySurveyProject read = MySurveyProject.readProjectAt(dir.resolve("MySurvey.myp"), true);
		assertEquals("Sample", read.getName());
		assertEquals("Owner", read.getProjectOwner());
		assertTrue(read.isValidSiteStructurePath());
		RvSiteStructure ss2 = new RvSiteStructure(read);
		assertTrue(ss2.load(null, null));
		assertEquals(2, ss2.getRoot().children().size());
		assertEquals(2.5, ss2.getNodeByName("Level1").getCurrentAltitudeInDataSystem());
		assertEquals("SITE/Level2", ss2.getNodeByName("Level2").pathAsString());
	}

	@Test
	void aNewProjectsLaunchFileGetsADefaultIdThatTellsTheProjectApart() throws Exception
	{
		Files.createDirectories(dir.resolve("DATA"));
		assertTrue(new MySurveyProject("Sample", dir).writeProject());
		MySurveyProject read = MySurveyProject.readProjectAt(dir, true);
		assertTrue(read.hasID());
		// Two reads of the same launch file compare equal.
		assertEquals(read, MySurveyProject.readProjectAt(dir, true));
	}

	@Test
	void aProjectMadeFromAKeyTakesItsNameOwnerProducerAndProductionDateFromTheKey()
	{
		// The key's underscore-separated fields give the name Plant and the owner Owner; the
		// producer and the production date asserted below come from its last field.
		MySurveyProject p = new MySurveyProject("1_Plant_Owner_ABCD1203245");
		assertEquals("Plant", p.getName());
		assertEquals("Owner", p.getProjectOwner());
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 12).getTime(), p.getProductionDate());
		// RvProject parses the same key the same way for the name, the producer and the date.
		RvProject base = new RvProject("1_Plant_Owner_ABCD1203245");
		assertEquals("Plant", base.getName());
		assertEquals("ABCD", base.getProducer());
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 12).getTime(), base.getProductionDate());
	}

	@Test
	void aProjectSecuredByALicenceIsRefusedForNoLicenceIsEverValidated() throws Exception
	{
		MySurveyProject open = new MySurveyProject("Open", dir);
		// One fresh configuration is used for both checks, so only setSecureWithLicence differs
		// between them.
		MySurveyConfiguration config = new MySurveyConfiguration();
		assertTrue(open.checkSecurity(config));
		MySurveyProject secured = new MySurveyProject("Secured", dir);
		secured.setSecureWithLicence(true);
		assertThrows(ForbiddenProjectError.class, () -> secured.checkSecurity(config));
	}
}
