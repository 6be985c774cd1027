/*
 * Maps the table of item groups. FIELDS drives creation, statements, inserts, updates and reads
 * through RvDatabaseTableHelper. Each row's IDDE ties it to a DE and IDFATHER ties it to its
 * father group. This class also holds the partial-update and delete-by-ids helpers that
 * RvDatabaseDEItem reuses for its own table. Reads filter on IDDE and return rows in ID order.
 */
package database;

import app.de.RvDE;
import app.deitem.RvDEItemGroup;

import database.RvDatabaseHelper.FieldType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Table EXPLOITATION.DEGROUP: the groups of items, each pointing at its DE and its father group.
 */
public class RvDatabaseDEGroup {

	public static final String SCHEMA = "EXPLOITATION";
	public static final String TABLE = "DEGROUP";

	/**
	 * ID must stay the first pair, because updatePartial uses fields[0] as the key column of the
	 * UPDATE.
	 */
	public static final String[] FIELDS = {
			"ID", "INT NOT NULL",
			"IDDE", "INT",
			"ISDEFAULT", "INT",
			"ISSYSTEM", "INT",
			"IDFATHER", "INT",
			"NAME", "VARCHAR(255)",
			"COLOR", "VARCHAR(50)",
			"COMMENTS", "VARCHAR(4000)",
			"HYPERLINK", "VARCHAR(1000)",
			"CREATORID", "INT",
			"DATECREATIONTS", "TIMESTAMP",
			"DATELASTMODIFIEDTS", "TIMESTAMP",
			"METADATA", "VARCHAR(32672)",
	};

	public static boolean createTable(RvDatabaseHelper db, String dbKey) {
		return RvDatabaseTableHelper.createTable(db, dbKey, SCHEMA, TABLE, FIELDS, new String[] { "ID" });
	}

	public static void createPreparedStatements(RvDatabaseHelper db, String dbKey) {
		RvDatabaseTableHelper.createPreparedStatements(db, dbKey, SCHEMA, TABLE, FIELDS, "ID");
	}

	public static boolean insertGroup(RvDatabaseHelper db, String dbKey, RvConfigurationManager record) {
		// A null record, such as a group that yields no record, gives false with no insert.
		return record != null && RvDatabaseTableHelper.insertRecord(db, dbKey, TABLE, FIELDS, record);
	}

	public static boolean insertGroup(RvDatabaseHelper db, String dbKey, RvDEItemGroup group) {
		return insertGroup(db, dbKey, group.toRecord());
	}

	public static boolean updateDEItemGroup(RvDatabaseHelper db, String dbKey, RvDEItemGroup group) {
		RvConfigurationManager record = group.toRecord();
		// The whole row is rewritten, keyed by its ID.
		return record != null && RvDatabaseTableHelper.updateRecord(db, dbKey, TABLE, FIELDS, "ID", record);
	}

	/**
	 * Value of one column of the group, as text.
	 */
	public static String toString(RvDEItemGroup group, String dbFieldName) {
		RvConfigurationManager record = group.toRecord();
		Object val = record == null ? null : record.getConfigurationItem(dbFieldName);
		// The value is the empty string when the group gives no record or the column has no value.
		return val == null ? "" : val.toString();
	}

	/**
	 * Writes the columns named in mgr (name: text value) of the group's row.
	 */
	public static boolean updatePartialDEGroup(RvDatabaseHelper db, String dbKey, RvDEItemGroup group, RvConfigurationManager mgr) {
		// One id is given, so only this group's row is changed.
		return updatePartial(db, dbKey, TABLE, FIELDS, mgr, Collections.singletonList(String.valueOf(group.id())));
	}

	static boolean updatePartial(RvDatabaseHelper db, String dbKey, String table, String[] fields, RvConfigurationManager mgr, List<String> ids) {
		// Splits mgr into parallel arrays in its own item order. For example, {NAME: "A", COLOR:
		// null} gives names ["NAME","COLOR"] and values ["A", null], so a null value reaches the
		// helper as null.
		int n = mgr.nbConfigurationItems();
		String[] names = new String[n];
		String[] values = new String[n];
		for (int i = 0; i < n; i++) {
			names[i] = mgr.configurationItemKey(i).toString();
			Object val = mgr.getConfigurationItem(names[i]);
			values[i] = val == null ? null : val.toString();
		}
		// SCHEMA is this class's, which is the same schema as the item table's. Each id in ids
		// selects a row that gets the same values.
		return RvDatabaseTableHelper.updateRecordPartial(db, dbKey, SCHEMA, table, fields, names, values, fields[0], ids.toArray(new String[0]));
	}

	public static ResultSet getContentDEGroupTable(RvDatabaseHelper db, String dbKey, int idde, boolean bOrderById) {
		// Only rows whose INT column IDDE equals idde are read.
		return RvDatabaseTableHelper.getContentTable(db, dbKey, SCHEMA, TABLE, FIELDS, "IDDE", Integer.valueOf(idde), FieldType.INT, bOrderById, "ID");
	}

	public static RvConfigurationManager getCurrentRecord(ResultSet rs) {
		return RvDatabaseTableHelper.getCurrentRecord(rs, FIELDS);
	}

	/**
	 * The group rows of a DE, ordered by id (fathers are created before their children).
	 */
	public static List<RvConfigurationManager> getGroups(RvDatabaseHelper db, String dbKey, int idde) {
		List<RvConfigurationManager> records = new ArrayList<>();
		// Ordering by id is always asked here. An unreadable table is logged and gives an empty
		// list.
		try (ResultSet rs = getContentDEGroupTable(db, dbKey, idde, true)) {
			while (rs != null && rs.next())
				records.add(getCurrentRecord(rs));
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return records;
	}

	public static boolean deleteGroup(RvDatabaseHelper db, String dbKey, int id, RvDE de) {
		return deleteGroups(db, dbKey, Collections.singletonList(id), de);
	}

	/**
	 * Deletes the rows of these ids within the DE.
	 */
	public static boolean deleteGroups(RvDatabaseHelper db, String dbKey, List<Integer> ids, RvDE de) {
		// With no DE, no IDDE condition is added, so the ids match across all DEs.
		return deleteByIds(db, dbKey, TABLE, ids, de == null ? null : de.id());
	}

	static boolean deleteByIds(RvDatabaseHelper db, String dbKey, String table, List<Integer> ids, Integer idde) {
		// A null or empty list returns false before any SQL is built.
		if (ids == null || ids.isEmpty())
			return false;
		// One placeholder per id. For example, ids [4, 7] with idde 2 give "DELETE FROM
		// EXPLOITATION.DEGROUP WHERE ID IN (?, ?) AND IDDE=?", with 4, 7 and then 2 bound.
		String sql = "DELETE FROM " + SCHEMA + "." + table + " WHERE ID IN (" + String.join(", ", Collections.nCopies(ids.size(), "?")) + ")"
				+ (idde != null ? " AND IDDE=?" : "");
		Connection conn = db.getConnection(dbKey);
		// Only the statement is closed; the connection stays with db.
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			int index = 1;
			for (Integer id : ids)
				ps.setInt(index++, id);
			if (idde != null)
				ps.setInt(index, idde);
			ps.executeUpdate();
			// The count of deleted rows is not checked, so true also covers ids that matched
			// nothing.
			return true;
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (delete from " + table + ") : " + e.getMessage());
			return false;
		}
	}

	public static boolean dumTable(RvDatabaseHelper db, String dbKey, XSSFWorkbook wb) {
		return RvDatabaseTableHelper.dumTable(db, dbKey, SCHEMA, TABLE, FIELDS, wb);
	}
}
