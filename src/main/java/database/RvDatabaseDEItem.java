/*
 * Maps the item table. The DEItemFields enum is the single list of columns: FIELDS is derived from
 * it for table creation, statements, inserts and reads, and valueOf reads each column's value from
 * an item. toRecord and getFieldsFromItem feed inserts and full updates. Partial updates, deletes
 * and counts go straight to SQL or to RvDatabaseDEGroup's helpers. checkTableIntegrity adds
 * columns that an existing table lacks.
 */
package database;

import app.de.RvDE;
import app.deitem.RvDEItem;

import database.RvDatabaseHelper.FieldType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Table EXPLOITATION.DEITEM: one row per item, its generic fields in columns and its own
 * (specific) description as text. RvDEItemLegacyManager builds the item back from a row.
 */
public class RvDatabaseDEItem {

	public static final String SCHEMA = "EXPLOITATION";
	public static final String TABLE = "DEITEM";

	/**
	 * The columns, in the table's order. The ordinal of a column is its parameter index in the
	 * "UPDATE DEITEM" statement (see RvDatabaseTableHelper.updateRecordItem), so index 0 is held by
	 * NONE, which is no column.
	 */
	public enum DEItemFields {
		/**
		 * NONE has no SQL type, so isColumn is false and it is left out of FIELDS and of every
		 * value map.
		 */
		NONE(null, null),
		/**
		 * ID must stay the first column, because FIELDS[0] is the key used by the shared
		 * updatePartial.
		 */
		ID("INT NOT NULL", FieldType.INT),
		IDDE("INT", FieldType.INT),
		CLASSID("INT", FieldType.INT),
		CLASSNAME("VARCHAR(255)", FieldType.STRING),
		NAME("VARCHAR(255)", FieldType.STRING),
		GROUPID("INT", FieldType.INT),
		SRCLOCATORNAME("VARCHAR(255)", FieldType.STRING),
		CREATORID("INT", FieldType.INT),
		CREATORNAME("VARCHAR(100)", FieldType.STRING),
		SITENODEPATH("VARCHAR(1000)", FieldType.STRING),
		DATECREATIONTS("TIMESTAMP", FieldType.TIMESTAMP),
		DATELASTMODIFIEDTS("TIMESTAMP", FieldType.TIMESTAMP),
		/**
		 * The display and permission flags are stored as INT 1 or 0 through flag.
		 */
		DISPLAYEDIN3D("INT", FieldType.INT),
		DISPLAYEDINTOPVIEW("INT", FieldType.INT),
		DISPLAYEDINPOVVIEW("INT", FieldType.INT),
		DISPLAYEDBYDEFAULT("INT", FieldType.INT),
		PICKINGCONTRIBUTOR("INT", FieldType.INT),
		ALLOWCOMMENTEDITING("INT", FieldType.INT),
		COMMENTS("VARCHAR(4000)", FieldType.STRING),
		HYPERLINK("VARCHAR(1000)", FieldType.STRING),
		ATTACHEDFILE("VARCHAR(1000)", FieldType.STRING),
		METADATA("VARCHAR(32672)", FieldType.STRING),
		/**
		 * A new column goes at the end of the enum; FIELDS picks it up, and checkTableIntegrity
		 * adds it to existing tables.
		 */
		SPECIFICDATA("VARCHAR(32672)", FieldType.STRING);

		private final String m_sqlType;
		private final FieldType m_type;

		DEItemFields(String sqlType, FieldType type) {
			m_sqlType = sqlType;
			m_type = type;
		}

		public FieldType type() {
			return m_type;
		}

		public String sqlType() {
			return m_sqlType;
		}

		public boolean isColumn() {
			return m_sqlType != null;
		}
	}

	/**
	 * Name and SQL type pairs in enum order without NONE: 23 columns give 46 entries, with "ID" at
	 * index 0.
	 */
	public static final String[] FIELDS;
	static {
		List<String> v = new ArrayList<>();
		for (DEItemFields f : DEItemFields.values()) {
			if (f.isColumn()) {
				v.add(f.name());
				v.add(f.sqlType());
			}
		}
		FIELDS = v.toArray(new String[0]);
	}

	public static boolean createTable(RvDatabaseHelper db, String dbKey) {
		return RvDatabaseTableHelper.createTable(db, dbKey, SCHEMA, TABLE, FIELDS, new String[] { "ID" });
	}

	public static void createPreparedStatements(RvDatabaseHelper db, String dbKey) {
		RvDatabaseTableHelper.createPreparedStatements(db, dbKey, SCHEMA, TABLE, FIELDS, "ID");
	}

	/**
	 * Adds the columns that a table made by an older version lacks.
	 */
	public static void checkTableIntegrity(RvDatabaseHelper db, String dbKey) {
		List<String> existing = db.getColumnNames(SCHEMA + "." + TABLE);
		// i counts columns, and FIELDS[2 * i] is a column name. Only names missing from the
		// existing table are created.
		for (int i = 0; i < FIELDS.length / 2; i++) {
			if (!existing.contains(FIELDS[2 * i]))
				RvDatabaseTableHelper.createColumnIfNotExists(db, dbKey, SCHEMA, TABLE, FIELDS, FIELDS[2 * i]);
		}
	}

	private static int flag(boolean b) {
		return b ? 1 : 0;
	}

	private static Timestamp timestamp(Date date) {
		// A null date is written as the current time, so an item with no dates gets the moment it
		// was written.
		return new Timestamp((date == null ? new Date() : date).getTime());
	}

	/**
	 * The values of the asked columns for the item, typed as the columns are.
	 */
	public static Map<DEItemFields, Object> getFieldsFromItem(RvDEItem item, Set<DEItemFields> vFields) {
		// EnumMap iterates in ordinal order, so the values come out in column order whatever order
		// vFields has.
		Map<DEItemFields, Object> map = new EnumMap<>(DEItemFields.class);
		for (DEItemFields f : vFields) {
			if (f.isColumn())
				map.put(f, valueOf(item, f));
		}
		return map;
	}

	static Object valueOf(RvDEItem item, DEItemFields f) {
		switch (f) {
		// The id and group id are narrowed to int to fit the INT columns.
		case ID: return (int) item.id();
		case IDDE: {
			RvDE de = item.getRelatedDE();
			// An item with no related DE is stored with IDDE 0.
			return de == null ? 0 : de.id();
		}
		case CLASSID: return item.classId();
		// The runtime class's fully qualified name is stored, so a subclass is recorded as itself.
		case CLASSNAME: return item.getClass().getName();
		case NAME: return item.getName();
		case GROUPID: return (int) item.getItemGroupId();
		case SRCLOCATORNAME: return item.sourceLocatorName();
		case CREATORID: return item.creatorId();
		// Null texts become the empty string so these VARCHAR columns get no null from here.
		case CREATORNAME: return item.getCreatorName() == null ? "" : item.getCreatorName();
		case SITENODEPATH: return item.siteStructureNodePath() == null ? "" : item.siteStructureNodePath();
		case DATECREATIONTS: return timestamp(item.dateCreation());
		case DATELASTMODIFIEDTS: return timestamp(item.dateLastModified());
		case DISPLAYEDIN3D: return flag(item.isDrawnOn3DView());
		case DISPLAYEDINTOPVIEW: return flag(item.isDrawnOnTopView());
		case DISPLAYEDINPOVVIEW: return flag(item.isDrawnOnPovView());
		case DISPLAYEDBYDEFAULT: return flag(item.isDrawnByDefault());
		case PICKINGCONTRIBUTOR: return flag(item.isPickingContributor());
		case ALLOWCOMMENTEDITING: return flag(item.allowsCommentsEditing());
		case COMMENTS: return item.comments() == null ? "" : item.comments();
		case HYPERLINK: return item.hyperlink() == null ? "" : item.hyperlink();
		case ATTACHEDFILE: return item.attachedFileName() == null ? "" : item.attachedFileName();
		case METADATA: {
			String s = item.getMetadataSet().serialize();
			return s == null ? "" : s;
		}
		case SPECIFICDATA: return item.getMyDescription();
		// Reached only for NONE, which getFieldsFromItem already skips.
		default: return null;
		}
	}

	public static RvConfigurationManager toRecord(RvDEItem item) {
		RvConfigurationManager record = new RvConfigurationManager();
		// allOf includes NONE, which getFieldsFromItem drops, so the record has exactly the
		// table's columns.
		for (Map.Entry<DEItemFields, Object> e : getFieldsFromItem(item, java.util.EnumSet.allOf(DEItemFields.class)).entrySet())
			record.setConfigurationItem(e.getKey().name(), e.getValue());
		return record;
	}

	public static String toString(RvDEItem item, String dbFieldName) {
		// Enum valueOf throws IllegalArgumentException for a name that is not a constant; "NONE"
		// gives "".
		Object val = valueOf(item, DEItemFields.valueOf(dbFieldName));
		return val == null ? "" : val.toString();
	}

	public static boolean insertDEItem(RvDatabaseHelper db, String dbKey, RvDEItem item) {
		return RvDatabaseTableHelper.insertRecord(db, dbKey, TABLE, FIELDS, toRecord(item));
	}

	public static boolean updateDEItem(RvDatabaseHelper db, String dbKey, RvDEItem item) {
		// The full map of every column is written, keyed by ID.
		return RvDatabaseTableHelper.updateRecordItem(db, dbKey, TABLE, DEItemFields.ID,
				getFieldsFromItem(item, java.util.EnumSet.allOf(DEItemFields.class)));
	}

	/**
	 * Copies the item into another DE under the given id.
	 */
	public static boolean copyDEItem(RvDatabaseHelper db, String dbKey, RvDEItem item, int assignThisId, String DEDirectory) {
		RvConfigurationManager record = toRecord(item);
		// Only ID is replaced; every other column, IDDE included, comes from the item.
		record.setConfigurationItem("ID", assignThisId);
		return RvDatabaseTableHelper.insertRecord(db, dbKey, TABLE, FIELDS, record);
	}

	/**
	 * Copies the current row into another DE: new id, new DE, and the group id mapped through
	 * groupIdMgr (old group id to new one).
	 */
	public static boolean copyDEItem(RvDatabaseHelper db, String dbKey, ResultSet rsItem, int newId, int iddeCopy,
			RvConfigurationManager groupIdMgr, RvConfigurationManager constituantIdMgr, String DEDirectory) {
		RvConfigurationManager record = getCurrentRecord(rsItem);
		// A row that can't be read gives false with no insert.
		if (record == null)
			return false;
		record.setConfigurationItem("ID", newId);
		record.setConfigurationItem("IDDE", iddeCopy);
		// The old GROUPID value is the key into groupIdMgr. For example, if 12 maps to 40, the
		// copy is written with 40; an unmapped group keeps its old id.
		Object newGroupId = groupIdMgr == null ? null : groupIdMgr.getConfigurationItem(record.getConfigurationItem("GROUPID"));
		if (newGroupId != null)
			record.setConfigurationItem("GROUPID", newGroupId);
		return RvDatabaseTableHelper.insertRecord(db, dbKey, TABLE, FIELDS, record);
	}

	public static boolean updatePartialDEItem(RvDatabaseHelper db, String dbKey, RvDEItem item, RvConfigurationManager mgr) {
		// This uses the group table's helper, which keys on FIELDS[0], here ID, and fills in this
		// class's table name.
		return RvDatabaseDEGroup.updatePartial(db, dbKey, TABLE, FIELDS, mgr, java.util.Collections.singletonList(String.valueOf(item.id())));
	}

	/**
	 * Writes the same values (mgr: column name to value) in the rows of all these items.
	 */
	public static boolean updatePartialDEItems(RvDatabaseHelper db, String dbKey, List<RvDEItem> items, RvConfigurationManager mgr) {
		// An empty list returns false before any SQL is run.
		if (items == null || items.isEmpty())
			return false;
		List<String> ids = new ArrayList<>();
		for (RvDEItem item : items)
			ids.add(String.valueOf(item.id()));
		return RvDatabaseDEGroup.updatePartial(db, dbKey, TABLE, FIELDS, mgr, ids);
	}

	public static boolean deleteDEItems(RvDatabaseHelper db, String dbKey, List<Integer> ids) {
		// A null idde means the delete has no DE condition.
		return RvDatabaseDEGroup.deleteByIds(db, dbKey, TABLE, ids, null);
	}

	public static ResultSet getContentDEItemTable(RvDatabaseHelper db, String dbKey, String filterFieldName, Object filterValue, FieldType filterType, boolean bOrderById) {
		return RvDatabaseTableHelper.getContentTable(db, dbKey, SCHEMA, TABLE, FIELDS, filterFieldName, filterValue, filterType, bOrderById, "ID");
	}

	public static RvConfigurationManager getCurrentRecord(ResultSet rs) {
		return RvDatabaseTableHelper.getCurrentRecord(rs, FIELDS);
	}

	public static int getNbItems(RvDatabaseHelper db, String dbKey, int idde) {
		// Counts every item of the DE; -1 comes back on failure.
		return count(db, dbKey, "SELECT COUNT(*) FROM " + SCHEMA + "." + TABLE + " WHERE IDDE=?", idde);
	}

	public static int getNbItemsOfType(RvDatabaseHelper db, String dbKey, int classId, int idde) {
		return count(db, dbKey, "SELECT COUNT(*) FROM " + SCHEMA + "." + TABLE + " WHERE CLASSID=? AND IDDE=?", classId, idde);
	}

	/** -1 when the query fails. */
	private static int count(RvDatabaseHelper db, String dbKey, String sql, int... params) {
		try (PreparedStatement ps = db.getConnection(dbKey).prepareStatement(sql)) {
			// Parameters are bound in call order, so getNbItemsOfType binds classId and then idde
			// to match "CLASSID=? AND IDDE=?".
			for (int i = 0; i < params.length; i++)
				ps.setInt(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				// 0 when the query returns no row.
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (count " + TABLE + ") : " + e.getMessage());
			return -1;
		}
	}

	public static boolean dumTable(RvDatabaseHelper db, String dbKey, XSSFWorkbook wb) {
		return RvDatabaseTableHelper.dumTable(db, dbKey, SCHEMA, TABLE, FIELDS, wb);
	}
}
