/*
 * Checks that an item inserted into a loaded sample project's database is still there after
 * shutdownAllDatabases closes the project databases and a fresh RvDatabaseManager reopens the same
 * name and folder. The read goes through that separate connection, so it finds the row only if the
 * insert was kept on closing.
 */
package app.project;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import database.RvDatabaseDEItem;
import database.RvDatabaseHelper;
import database.RvDatabaseManager;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.sql.ResultSet;
import object.obj3d.volumes.RvGenericCylinderItem;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sample.SampleProject;
import tuples.Points;

class ProjectDatabasesTest
{
	static {
		// a row still locked by an unclosed transaction fails the read in seconds
		System.setProperty("derby.locks.waitTimeout", "5");
	}

	@TempDir
	Path dir;

	@Test
	void closingTheProjectsKeepsWhatTheirDatabasesWereLastGiven() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		MySurveyProject project = SampleProject.load(SampleProject.write(dir.resolve("sample")));
		RvDatabaseManager db = project.getDE().databaseManager();
		RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, project);
		// Id 5 is forced so that the later read can look the row up by its ID column.
		cyl.setIdForced_DUM(5);
		cyl.set_DUM(new Points.Point3d(1, 2, 3), new Points.Point3d(1, 2, 5), 0.1);
		cyl.calculateInnerFields();
		assertTrue(RvDatabaseDEItem.insertDEItem(db, db.DBName(), cyl));

		RvProjectManager.getCurrent().shutdownAllDatabases();

		// Built from db's name and directory rather than reusing db, whose database was shut down
		// above.
		RvDatabaseManager again = new RvDatabaseManager(null, db.DBName(), db.DBDirectory());
		assertNotNull(again.establishDBConnection());
		try (ResultSet rs = RvDatabaseDEItem.getContentDEItemTable(again, db.DBName(), "ID", 5, RvDatabaseHelper.FieldType.INT, false)) {
			assertTrue(rs.next(), "the item given before closing is in the database");
		}
		// Commits the read's transaction before shutting down, so no row lock stays held.
		again.commitAllTransactions();
		again.shutdownDatabase(null);
	}
}
