/*
 * Drives the Derby-backed project database end to end in temporary folders. Each test opens a
 * manager for one named database, connects to create it, and works through the static table
 * helpers. It then commits and shuts that database down. The first test checks the seeded DE and
 * its group, copies the DE and dumps the tables to a workbook. The second stores a cylinder item,
 * updates it and rebuilds it from the record read back.
 */
package database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemLegacyManager;
import app.project.RvProject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;

import object.obj3d.volumes.RvGenericCylinderItem;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tuples.Points;

import util.orga.RvConfigurationManager;

/**
 * The embedded Derby database of a project: made on first connection with its empty DE and
 * default group, a DE copied with its groups, everything dumped to xlsx.
 */
class RvDatabaseManagerTest {

	static {
		// Derby's own log goes to the temporary folder, not to the working folder
		System.setProperty("derby.stream.error.file", new File(System.getProperty("java.io.tmpdir"), "derby-test.log").getPath());
	}

	@Test
	void newDatabaseHoldsTheEmptyDEAndCopiesIt(@TempDir Path dir) throws Exception {
		RvDatabaseManager db = new RvDatabaseManager(null, "TESTDB", dir.toString());
		assertNotNull(db.establishDBConnection());
		// File.listFiles gives null unless the path is an existing folder.
		assertNotNull(dir.resolve("TESTDB").toFile().listFiles(), "the database lies in its folder");

		List<RvConfigurationManager> des = RvDatabaseDE.getContentDETable(db, "TESTDB", true);
		assertEquals(1, des.size());
		// The default of -1 makes a missing column fail instead of match.
		assertEquals(1, des.get(0).getInt("ID", -1));
		List<RvConfigurationManager> groups = RvDatabaseDEGroup.getGroups(db, "TESTDB", 1);
		assertEquals(1, groups.size());
		assertEquals(1, groups.get(0).getInt("ISDEFAULT", -1));
		assertEquals("255 200 0", groups.get(0).getString("COLOR", ""));
		assertNotNull(groups.get(0).getConfigurationItem("DATECREATIONTS"));

		int idCopy = db.createCopyDE("TESTDB", 1, "copy", dir.toString());
		// The copy takes the next id after the seeded DE 1.
		assertEquals(2, idCopy);
		List<RvConfigurationManager> copied = RvDatabaseDEGroup.getGroups(db, "TESTDB", idCopy);
		assertEquals(1, copied.size());
		assertEquals(groups.get(0).getConfigurationItem("NAME"), copied.get(0).getConfigurationItem("NAME"));

		File xlsx = dir.resolve("dump.xlsx").toFile();
		db.dump(xlsx.getPath());
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
			// Rows count from zero, so 2 means a header row and two records: the DE and its copy,
			// or their two groups.
			assertEquals(2, wb.getSheet("DE").getLastRowNum());
			assertEquals(2, wb.getSheet("DEGROUP").getLastRowNum());
			assertEquals("NAME", wb.getSheet("LOCATORS").getRow(0).getCell(0).getStringCellValue());
		}
		db.commitAllTransactions();
		db.shutdownDatabase("TESTDB");
	}

	@Test
	void itemIsStoredUpdatedAndBuiltBack(@TempDir Path dir) throws Exception {
		RvProject project = new RvProject("p", Files.createDirectories(dir.resolve("project")), false);
		RvDatabaseManager db = new RvDatabaseManager(null, "ITEMDB", dir.toString());
		assertNotNull(db.establishDBConnection());
		RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, project);
		cyl.setIdForced_DUM(5);
		cyl.name("Pipe", false);
		// 0.1 is the radius: the rebuilt item reports a diameter of 0.2.
		cyl.set_DUM(new Points.Point3d(1, 2, 3), new Points.Point3d(1, 2, 5), 0.1);
		cyl.calculateInnerFields();
		assertTrue(RvDatabaseDEItem.insertDEItem(db, "ITEMDB", cyl));
		// Renamed only in memory; the update below stores it, and the read checks NAME.
		cyl.name("Renamed", false);
		// every column is bound at the index of its field: a shifted one would break this update
		assertTrue(RvDatabaseDEItem.updateDEItem(db, "ITEMDB", cyl));

		RvConfigurationManager rec;
		try (ResultSet rs = RvDatabaseDEItem.getContentDEItemTable(db, "ITEMDB", "ID", 5, RvDatabaseHelper.FieldType.INT, false)) {
			assertTrue(rs.next());
			// The record is read at the cursor, so next() must have moved onto the row first.
			rec = RvDatabaseDEItem.getCurrentRecord(rs);
		}
		assertEquals("Renamed", rec.getConfigurationItem("NAME"));
		RvDEItem back = RvDEItemLegacyManager.createSingleItemInstanceFromRecord(rec, project);
		assertEquals(0.2, ((RvGenericCylinderItem) back).getDiameter(false), 1e-6);
		// Still one cylinder stored: the update changed the row instead of adding one.
		assertEquals(1, RvDatabaseDEItem.getNbItemsOfType(db, "ITEMDB", cyl.classId(), 0));
		db.commitAllTransactions();
		db.shutdownDatabase("ITEMDB");
	}
}
