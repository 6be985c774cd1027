/*
 * Tests the 4D planning on a sample project that is loaded once for the whole class. Each test
 * builds its own RvMy4DPlanning on the shared app state. It then imports the planning.txt and
 * grue.txt test resources, or a scenario it has just exported, and checks the resulting tasks,
 * links, inconsistencies, kinematics, scenarios and co-activities. The binary round trip writes to
 * a byte buffer in memory and reads it into a second planning object. The app state is only set
 * once the sample project has been written and loaded.
 */
package planning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvSelectionManager;
import io.CountingDataInputStream;
import io.CountingDataOutputStream;
import main.MySurveyAppState;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyElement;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DBusinessNode;
import planning.my4DElement.volumes.RvMy4DVolume;
import sample.SampleProject;
import tuples.Matrices;

/**
 * The 4D planning of a loaded project: a planning file imported into businesses and activities
 * with their inconsistencies, a kinematic file imported, both kept through a .my4D file.
 */
class RvMy4DPlanningTest {
	@TempDir
	static Path dir;
	/**
	 * The current app state once the sample is loaded; shared by every test, each of which builds
	 * its own planning on it.
	 */
	static MySurveyAppState appState;

	@BeforeAll
	static void loadProject() throws Exception {
		// Writes the sample project under the temporary folder and loads it, which makes it the
		// current state read on the next line.
		SampleProject.load(SampleProject.write(dir.resolve("project")));
		appState = MySurveyAppState.getCurrent();
	}

	private static String resource(String name) throws Exception {
		// Turns a test resource under /planning/ on the class path into a file path, since the
		// import methods take a path string; going through toURI turns escapes such as %20 back
		// into the real file name.
		return new File(RvMy4DPlanningTest.class.getResource("/planning/" + name).toURI()).getPath();
	}

	@Test
	void importedPlanningGivesBusinessesActivitiesAndInconsistencies() throws Exception {
		RvMy4DPlanning planning = new RvMy4DPlanning(appState);
		// The import reports success as a boolean, so a failed import fails here rather than as
		// empty lists below.
		assertTrue(planning.importPlanning2(resource("planning.txt")));

		// WBS 1.1, 1.2, 1.3 hang under 1: one business with three activities
		assertEquals(1, planning.getBusinessList().size());
		RvMy4DBusinessNode business = planning.getBusinessList().get(0);
		assertEquals("Gros oeuvre", business.getName());
		assertEquals(3, business.getChildren().size());
		// Tasks are looked up by their id as a string; id 3 is the activity Murs.
		RvMy4DActivityNode murs = planning.getTaskById("3");
		assertEquals("Murs", murs.getName());
		assertEquals(business, murs.getParent());
		// The expected start is 2 March 2021 at 08:00; Calendar.MONTH counts from zero, so March
		// is compared with the MARCH constant rather than with 3.
		Calendar start = murs.getStartDate();
		assertEquals(2021, start.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, start.get(Calendar.MONTH));
		assertEquals(2, start.get(Calendar.DAY_OF_MONTH));
		assertEquals(8, start.get(Calendar.HOUR_OF_DAY));
		// "Fondations" is followed by "Murs"
		assertTrue(planning.getTaskById("2").getSucessors().contains(murs));
		// The link is checked from both sides: in the successors of task 2 and in the predecessors
		// of Murs.
		assertTrue(murs.getPredecessors().contains(planning.getTaskById("2")));

		// "Murs" starts before "Fondations" ends, and "Levage" names an unknown successor
		assertEquals(2, planning.getInconsistencyStructure().getInconsistencyList().size());
		// Each inconsistency holds the task it is about; only tasks 2 and 4 are expected, and any
		// other task fails with its name as the message.
		for (RvMy4DInconsistencyElement inconsistency : planning.getInconsistencyStructure().getInconsistencyList()) {
			My4DTask task = (My4DTask) inconsistency.getInconsistencyObject();
			assertTrue(task.getId().equals("2") || task.getId().equals("4"), task.getName());
		}
	}

	@Test
	void my4DFileKeepsTheTasksAndKinematics() throws Exception {
		RvMy4DPlanning planning = new RvMy4DPlanning(appState);
		assertTrue(planning.importPlanning2(resource("planning.txt")));
		assertTrue(planning.importKinematic(resource("grue.txt")));
		// the versions the 4D module saves with
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Only the planning goes into the buffer, which the second planning then reads from its
		// start.
		planning.writeBinary(new CountingDataOutputStream(bytes), "v1.2", "v1.4", null, false, null, null);

		RvMy4DPlanning read = new RvMy4DPlanning(appState);
		// Reads into a new planning built on the same app state, with the active site structure of
		// the loaded project.
		assertTrue(read.readBinary(new CountingDataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null,
				RvSelectionManager.getActiveSiteStructure()));
		// Comparing the key sets of the two task maps checks that every task id comes back and
		// that none is added.
		assertEquals(planning.getTaskHashMap().keySet(), read.getTaskHashMap().keySet());
		assertEquals(1, read.getBusinessList().size());
		RvMy4DActivityNode murs = read.getTaskById("3");
		// Start dates are compared in milliseconds, so the whole instant must survive the round
		// trip, not only the fields checked in the first test.
		assertEquals(planning.getTaskById("3").getStartDate().getTimeInMillis(), murs.getStartDate().getTimeInMillis());
		assertTrue(read.getTaskById("2").getSucessors().contains(murs));
		assertEquals(2, read.getInconsistencyStructure().getInconsistencyList().size());
		assertEquals(1, read.getKinematics().size());
		// 90000 ms is the kinematic's 30 s plus 1 min, the same total as after a direct import.
		assertEquals(90000, read.getKinematics().get(0).getKinematicDuration());
	}

	@Test
	void importedKinematicHoldsItsElementsWithTheirDurations() throws Exception {
		RvMy4DPlanning planning = new RvMy4DPlanning(appState);
		assertTrue(planning.importKinematic(resource("grue.txt")));
		// The imported kinematic is read from the end of the list.
		My4DynKinematic kinematic = planning.getKinematics().get(planning.getKinematics().size() - 1);
		assertEquals("grue", kinematic.getName());
		assertEquals(2, kinematic.getKinematicElementList().size());
		// 30 s then 1 min
		assertEquals(90000, kinematic.getKinematicDuration());
	}

	@Test
	void importedScenariosAreNumberedOneTwoThree() throws Exception {
		RvMy4DPlanning planning = new RvMy4DPlanning(appState);
		Matrices.Mat4f identity = new Matrices.Mat4f();
		identity.setIdentity();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Exports one scenario (id 1, name levage, 0 and an identity matrix) only to get bytes
		// that importScenario can read.
		new My4DynScenario(planning, "1", "levage", 0, identity).exportBinary(new CountingDataOutputStream(bytes), "v1.2", "v1.4", null, false, null);
		// The same bytes are imported three times, so the planning ends with three scenarios made
		// from one.
		for (int i = 0; i < 3; i++)
			assertTrue(planning.importScenario(new CountingDataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null));
		// The third import gets the _IMPORT suffix and id 3 rather than the id 1 written in the
		// bytes.
		assertEquals("levage_IMPORT", planning.getScenarios().get(2).getName());
		assertEquals("3", planning.getScenarios().get(2).getId());
	}

	@Test
	void aScenarioWithoutAnchorOrKinematicIsExportedAndImportedBack() throws Exception {
		// a scenario unlinked from its activity, holding an element given no kinematic yet
		RvMy4DPlanning planning = new RvMy4DPlanning(appState);
		Matrices.Mat4f identity = new Matrices.Mat4f();
		identity.setIdentity();
		My4DynScenario scenario = new My4DynScenario(planning, "1", "levage", 0, identity);
		// Unlinks the scenario from its activity before the export, so both export and import meet
		// a scenario without an anchor.
		scenario.resetTopChronoAnchor();
		// The element is created with no kinematic, which is the second case the exported bytes
		// must carry.
		scenario.addScenarioElement(new My4DynScenarioElement(scenario, planning));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		scenario.exportBinary(new CountingDataOutputStream(bytes), "v1.2", "v1.4", null, false, null);
		assertTrue(planning.importScenario(new CountingDataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null));
		// The imported scenario is the first in the planning and must keep its one element.
		assertEquals(1, planning.getScenarios().get(0).getChildren().size());
	}

	@Test
	void coActivitiesAreNumberedFromOne() throws Exception {
		RvMy4DPlanning planning = new RvMy4DPlanning(appState);
		assertTrue(planning.importPlanning2(resource("planning.txt")));
		// one volume worked on by "Fondations" and by "Murs", which overlap in time
		RvMy4DVolume volume = new RvMy4DVolume(planning);
		planning.getTaskById("2").addVolume_DUM(volume);
		planning.getTaskById("3").addVolume_DUM(volume);
		// Detection reports success as a boolean.
		assertTrue(planning.detectCoActivities());
		assertEquals(1, planning.getCoActivityStructure().getCoactivitiesFlatList().size());
		// The only co-activity is named CA-1, so the numbering starts from one.
		assertEquals("CA-1", planning.getCoActivityStructure().getCoactivitiesFlatList().get(0).getName());
	}
}
