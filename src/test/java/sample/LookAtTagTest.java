/*
 * Writes the sample project, puts a cylinder named Pump2 straight into the user's Derby
 * data-environment database, and shuts the database down. It then starts the program on station S1
 * with lookattag=Pump2. The test passes once the first station view's look direction, taken from
 * its eye, is within an angle of 0.05 of the cylinder's centre.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.RvProject;
import database.RvDatabaseDEGroup;
import database.RvDatabaseDEItem;
import database.RvDatabaseManager;
import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericCylinderItem;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import view.pov.RvPanelPointOfView;

/**
 * Started with station=S1 lookattag=Pump2, the program opens S1 in the station view turned to the
 * item Pump2 of the project (its database). Needs a display (Xvfb).
 */
class LookAtTagTest
{
	@TempDir
	Path dir;

	@Test
	void theStationViewTurnsToTheTaggedItem() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		// the user's database of the project holds the item Pump2, low in the room's corner
		Point3d bottom = new Point3d(0.5, 0.5, 0.2), top = new Point3d(0.5, 0.5, 0.6);
		// The database folder lies under the project's USERDATA folder, in a folder named after
		// the current user.
		Path dbDir = Files.createDirectories(folder.resolve("USERDATA").resolve(System.getProperty("user.name")).resolve("DB"));
		RvDatabaseManager db = new RvDatabaseManager(null, "DE", dbDir.toString());
		assertNotNull(db.establishDBConnection());
		RvGenericCylinderItem pump = new RvGenericCylinderItem(null, new RvProject("p", folder, false));
		// The forced ID 5 is the key that the UPDATE below matches.
		pump.setIdForced_DUM(5);
		pump.name("Pump2", false);
		pump.set_DUM(bottom, top, 0.1);
		pump.setItemGroupId_DUM(RvDatabaseDEGroup.getGroups(db, "DE", 1).get(0).getInt("ID", 1));
		pump.calculateInnerFields();
		assertTrue(RvDatabaseDEItem.insertDEItem(db, "DE", pump));
		// After the insert, the row with ID 5 is tied to data environment 1 through its IDDE
		// column.
		try (java.sql.PreparedStatement st = db.getConnection("DE").prepareStatement("UPDATE " + RvDatabaseDEItem.SCHEMA + "." + RvDatabaseDEItem.TABLE + " SET IDDE=? WHERE ID=?")) {
			st.setInt(1, 1); // the project's data environment
			st.setInt(2, 5);
			st.executeUpdate();
		}
		db.commitAllTransactions();
		// The database is committed and shut down before the start so that the program opens it
		// and finds the item.
		db.shutdownDatabase("DE");

		AtomicBoolean done = new AtomicBoolean();
		MySurveyAppState as = StartTest.start(done, w -> {}, "project=" + folder, "station=" + SampleProject.STATION, "lookattag=Pump2");
		done.set(true);
		assertNotNull(as, "the start did not finish");
		RvPanelPointOfView view = as.getCore().df_PovViews()[0].panel();
		Vector3d direction = new Vector3d();
		Point3d eye = new Point3d();
		// The cylinder's centre works out to (0.5, 0.5, 0.4).
		Point3d centre = new Point3d((bottom.x + top.x) / 2, (bottom.y + top.y) / 2, (bottom.z + top.z) / 2);
		boolean turned = UserDriver.waitFor(() -> {
			// Direction and eye are read again on each poll, because the view turns after the
			// start returns.
			view.canvas().getLookAtParameters(direction, eye, null, null);
			Vector3d toPump = new Vector3d(centre.x - eye.x, centre.y - eye.y, centre.z - eye.z);
			return direction.angle(toPump) < 0.05;
		}, 20);
		assertTrue(turned, "the view looks along " + direction + " from " + eye + ", not at the pump " + centre);
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
