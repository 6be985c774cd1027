/*
 * Maps RvLocator objects to rows of EXPLOITATION.LOCATORS. FIELDS names each column and its SQL
 * type, valueOf gives the value of one column for a locator, and toRecord gathers all of them into
 * a record for the table helpers to insert or update. Rows are found by NAME: insertVirtualLocator
 * first asks locatorExists, then updates or inserts. Reading goes through getContentLocatorTable,
 * then getCurrentRecord on each row of the result set.
 */
package database;

import database.RvDatabaseHelper.FieldType;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pov.RvLocator;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Table EXPLOITATION.LOCATORS: the stations the user made (virtual stations), found again by name
 * when the project opens.
 */
public class RvDatabaseLocator {

	public static final String SCHEMA = "EXPLOITATION";
	public static final String TABLE = "LOCATORS";

	/**
	 * Pairs of column name then SQL type: the name of column i sits at 2*i and its type at 2*i+1,
	 * so the 18 strings give 9 columns.
	 */
	public static final String[] FIELDS = {
			"NAME", "VARCHAR(255) NOT NULL",
			"FILENAME", "VARCHAR(1000)",
			"SHORTPATH", "VARCHAR(1000)",
			"SITENODE", "VARCHAR(1000)",
			"COMMENTS", "VARCHAR(4000)",
			"HYPERLINK", "VARCHAR(1000)",
			"CREATORID", "INT",
			"DATECREATIONTS", "TIMESTAMP",
			"METADATA", "VARCHAR(32672)",
	};

	/** Prefix of the site node paths, standing for the operational root. */
	public static final String ROOT_NODE = "STRUCTURE";

	public static boolean createTable(RvDatabaseHelper db, String dbKey) {
		// NAME is given as the key column, the same column that delete, exists and partial update
		// use to find a row.
		return RvDatabaseTableHelper.createTable(db, dbKey, SCHEMA, TABLE, FIELDS, new String[] { "NAME" });
	}

	public static void createPreparedStatements(RvDatabaseHelper db, String dbKey) {
		RvDatabaseTableHelper.createPreparedStatements(db, dbKey, SCHEMA, TABLE, FIELDS, "NAME");
	}

	/**
	 * Null strings, paths and metadata become "", and a missing creation date becomes the current
	 * time. SITENODE is always ROOT_NODE, whatever the locator. An unknown field gives null, which
	 * toString turns into "".
	 */
	static Object valueOf(RvLocator loc, String field) {
		switch (field) {
		case "NAME": return loc.getName();
		case "FILENAME": {
			Path p = loc.getPathLocFile();
			return p == null ? "" : p.toString();
		}
		case "SHORTPATH": {
			Path p = loc.shortPath();
			return p == null ? "" : p.toString();
		}
		case "SITENODE": return ROOT_NODE;
		case "COMMENTS": return loc.comments() == null ? "" : loc.comments();
		case "HYPERLINK": return loc.hyperlink() == null ? "" : loc.hyperlink();
		case "CREATORID": return loc.creatorId();
		case "DATECREATIONTS": {
			Date d = loc.dateCreation();
			// A creation date of 1000 ms since the epoch gives a Timestamp of 1000 ms; with no
			// date, the timestamp is taken when the record is built.
			return new Timestamp((d == null ? new Date() : d).getTime());
		}
		case "METADATA": {
			String s = loc.getMetadataSet() == null ? null : loc.getMetadataSet().serialize();
			return s == null ? "" : s;
		}
		default: return null;
		}
	}

	public static RvConfigurationManager toRecord(RvLocator loc) {
		RvConfigurationManager record = new RvConfigurationManager();
		// FIELDS.length / 2 is 9, so only the names at 0, 2, … 16 are read and the types are
		// skipped.
		for (int i = 0; i < FIELDS.length / 2; i++)
			record.setConfigurationItem(FIELDS[2 * i], valueOf(loc, FIELDS[2 * i]));
		return record;
	}

	public static String toString(RvLocator loc, String dbFieldName) {
		Object val = valueOf(loc, dbFieldName);
		return val == null ? "" : val.toString();
	}

	public static boolean insertVirtualLocator(RvDatabaseHelper db, String dbKey, RvLocator loc) {
		// locatorExists also gives false when its query fails, so the record is then inserted.
		if (locatorExists(db, dbKey, loc))
			return RvDatabaseTableHelper.updateRecord(db, dbKey, TABLE, FIELDS, "NAME", toRecord(loc));
		return RvDatabaseTableHelper.insertRecord(db, dbKey, TABLE, FIELDS, toRecord(loc));
	}

	public static boolean deleteVirtualLocator(RvDatabaseHelper db, String dbKey, RvLocator loc) {
		// Gives true once the statement runs, even when no row had this name.
		try (PreparedStatement ps = db.getConnection(dbKey).prepareStatement("DELETE FROM " + SCHEMA + "." + TABLE + " WHERE NAME=?")) {
			ps.setString(1, loc.getName());
			ps.executeUpdate();
			return true;
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (deleteVirtualLocator) : " + e.getMessage());
			return false;
		}
	}

	public static boolean locatorExists(RvDatabaseHelper db, String dbKey, RvLocator loc) {
		try (PreparedStatement ps = db.getConnection(dbKey).prepareStatement("SELECT COUNT(*) FROM " + SCHEMA + "." + TABLE + " WHERE NAME=?")) {
			ps.setString(1, loc.getName());
			try (ResultSet rs = ps.executeQuery()) {
				// An empty result set counts as no locator.
				return rs.next() && rs.getInt(1) > 0;
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (locatorExists) : " + e.getMessage());
			return false;
		}
	}

	public static boolean updatePartialLocator(RvDatabaseHelper db, String dbKey, RvLocator loc, RvConfigurationManager mgr) {
		// Only the items in mgr are written, to the row whose NAME is this locator's name.
		return RvDatabaseDEGroup.updatePartial(db, dbKey, TABLE, FIELDS, mgr, Collections.singletonList(loc.getName()));
	}

	public static ResultSet getContentLocatorTable(RvDatabaseHelper db, String dbKey, String filterFieldName, Object filterValue, FieldType filterType, boolean bOrderByName) {
		return RvDatabaseTableHelper.getContentTable(db, dbKey, SCHEMA, TABLE, FIELDS, filterFieldName, filterValue, filterType, bOrderByName, "NAME");
	}

	public static RvConfigurationManager getCurrentRecord(ResultSet rs) {
		return RvDatabaseTableHelper.getCurrentRecord(rs, FIELDS);
	}

	public static boolean dumTable(RvDatabaseHelper db, String dbKey, XSSFWorkbook wb) {
		return RvDatabaseTableHelper.dumTable(db, dbKey, SCHEMA, TABLE, FIELDS, wb);
	}
}
