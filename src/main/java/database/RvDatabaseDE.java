/*
 * Maps the DE table. FIELDS holds column name and SQL type pairs, and it drives table creation,
 * prepared statements, insert, update by ID, reading every row and dumping to a workbook, all
 * through RvDatabaseTableHelper. toRecord turns a DE into a record of column name to value, and
 * both insertDE and updateDE write that record.
 */
package database;

import app.de.RvDE;
import app.deitem.RvDEItemGroup;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Table EXPLOITATION.DE: one row per "dossier d'exploitation" (the item store of a project).
 */
public class RvDatabaseDE {

	public static final String SCHEMA = "EXPLOITATION";
	public static final String TABLE = "DE";

	/** Name and SQL type of each column, in the table's order. */
	public static final String[] FIELDS = {
			"ID", "INT NOT NULL",
			"NAME", "VARCHAR(255)",
			"ACTIVEGROUPID", "INT",
			"METADATA", "VARCHAR(32672)",
	};

	public static boolean createTable(RvDatabaseHelper db, String dbKey) {
		// ID is the only key column.
		return RvDatabaseTableHelper.createTable(db, dbKey, SCHEMA, TABLE, FIELDS, new String[] { "ID" });
	}

	public static void createPreparedStatements(RvDatabaseHelper db, String dbKey) {
		RvDatabaseTableHelper.createPreparedStatements(db, dbKey, SCHEMA, TABLE, FIELDS, "ID");
	}

	public static boolean insertDE(RvDatabaseHelper db, String dbKey, RvConfigurationManager record) {
		return RvDatabaseTableHelper.insertRecord(db, dbKey, TABLE, FIELDS, record);
	}

	public static RvConfigurationManager toRecord(RvDE de) {
		RvConfigurationManager record = new RvConfigurationManager();
		record.setConfigurationItem("ID", de.id());
		record.setConfigurationItem("NAME", de.name());
		RvDEItemGroup active = de.getActiveGroup(false);
		// With no active group, 0 is stored; the group id is narrowed to int to match the INT
		// column.
		record.setConfigurationItem("ACTIVEGROUPID", active == null ? 0 : (int) active.id());
		// A missing metadata set and a null serialisation both become the empty string, so
		// METADATA never gets null from here.
		String metadata = de.getMetadataSet() == null ? "" : de.getMetadataSet().serialize();
		record.setConfigurationItem("METADATA", metadata == null ? "" : metadata);
		return record;
	}

	public static boolean updateDE(RvDatabaseHelper db, String dbKey, RvDE de) {
		// A null DE returns false without touching the database.
		if (de == null)
			return false;
		return RvDatabaseTableHelper.updateRecord(db, dbKey, TABLE, FIELDS, "ID", toRecord(de));
	}

	/**
	 * Every DE row, ordered by id when asked; an empty list when the table can't be read.
	 */
	public static List<RvConfigurationManager> getContentDETable(RvDatabaseHelper db, String dbKey, boolean bOrderById) {
		List<RvConfigurationManager> records = new ArrayList<>();
		// The result set is closed by try-with-resources. A null set skips the loop and gives an
		// empty list, and a failure part way through is logged while the rows already read are
		// kept.
		try (ResultSet rs = RvDatabaseTableHelper.getContentTable(db, dbKey, SCHEMA, TABLE, FIELDS, bOrderById, "ID")) {
			while (rs != null && rs.next())
				records.add(RvDatabaseTableHelper.getCurrentRecord(rs, FIELDS));
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return records;
	}

	public static boolean dumTable(RvDatabaseHelper db, String dbKey, XSSFWorkbook wb) {
		return RvDatabaseTableHelper.dumTable(db, dbKey, SCHEMA, TABLE, FIELDS, wb);
	}
}
