package database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.orga.RvConfigurationManager;

/**
 * The embedded Derby database of a project: made on first connection with its empty DE and
 * default group, a DE copied with its groups, everything dumped to xlsx.
 */
class RvDatabaseManagerTest {

	@Test
	void newDatabaseHoldsTheEmptyDEAndCopiesIt(@TempDir Path dir) throws Exception {
		RvDatabaseManager db = new RvDatabaseManager(null, "TESTDB", dir.toString());
		assertNotNull(db.establishDBConnection());
		assertNotNull(dir.resolve("TESTDB").toFile().listFiles(), "the database lies in its folder");

		List<RvConfigurationManager> des = RvDatabaseDE.getContentDETable(db, "TESTDB", true);
		assertEquals(1, des.size());
		assertEquals(1, des.get(0).getInt("ID", -1));
		List<RvConfigurationManager> groups = RvDatabaseDEGroup.getGroups(db, "TESTDB", 1);
		assertEquals(1, groups.size());
		assertEquals(1, groups.get(0).getInt("ISDEFAULT", -1));
		assertEquals("255 200 0", groups.get(0).getString("COLOR", ""));
		assertNotNull(groups.get(0).getConfigurationItem("DATECREATIONTS"));

		int idCopy = db.createCopyDE("TESTDB", 1, "copy", dir.toString());
		assertEquals(2, idCopy);
		List<RvConfigurationManager> copied = RvDatabaseDEGroup.getGroups(db, "TESTDB", idCopy);
		assertEquals(1, copied.size());
		assertEquals(groups.get(0).getConfigurationItem("NAME"), copied.get(0).getConfigurationItem("NAME"));

		File xlsx = dir.resolve("dump.xlsx").toFile();
		db.dump(xlsx.getPath());
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
			assertEquals(2, wb.getSheet("DE").getLastRowNum());
			assertEquals(2, wb.getSheet("DEGROUP").getLastRowNum());
			assertEquals("NAME", wb.getSheet("LOCATORS").getRow(0).getCell(0).getStringCellValue());
		}
		db.commitAllTransactions();
		db.shutdownDatabase("TESTDB");
	}
}
