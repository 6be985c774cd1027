package util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.gen.VersionNumber;
import util.orga.RvConfigurationManager;

/**
 * System definitions: file format versions, file names, encoding, and the system groups that
 * the program creates in each project (imported files, subscriptions...).
 */
public final class RvSystemDef
{
	private RvSystemDef() {}

	/** Encoding (its name) of the text files the program reads and writes. */
	public static final String defaultFileEncoding = "UTF-8";

	/** The charset of {@link #defaultFileEncoding}. */
	public static final Charset defaultFileCharset = StandardCharsets.UTF_8;

	/** PDMS export: spheres are placed relative to a STRUCT (true) or an EQUI (false). */
	public static boolean usePDMS_STRUCT = false;

	/** The binary item format written now, and the newest one this program reads. */
	public static final String VERSION_FILE_MSB = "v1.2";
	public static final String VERSION_FILE_MSZ = "1.1"; // a number: subscriptions compare it
	public static final String VERSION_DATABASE = "1.0";
	public static final String VERSION_TRANSIANT_DATA_CONF = "1.1";

	public static String get_Version_File_MSB() { return VERSION_FILE_MSB; }
	public static String get_Version_File_MSZ() { return VERSION_FILE_MSZ; }
	public static String get_Version_Database() { return VERSION_DATABASE; }
	public static String get_Version_File_TransiantDataConfFile() { return VERSION_TRANSIANT_DATA_CONF; }

	public static String get_TransiantData_ConfFileName() { return "transiantdata.conf"; }
	public static String get_UserDefinedCoordinateSystem_ConfFileName() { return "userdefinedcoordinatesystem.conf"; }

	private static final Pattern VERSION = Pattern.compile("^\\s*[vV]?(\\d+)\\.(\\d+)\\s*$");

	/** The version of a format id such as "v1.1" (case and spaces ignored); null when it is not one. */
	public static VersionNumber getVersionNumber(String formatVersion)
	{
		if (formatVersion == null)
			return null;
		Matcher m = VERSION.matcher(formatVersion);
		if (!m.matches())
			return null;
		return new VersionNumber(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
	}

	/** The newest binary format this program reads. */
	public static VersionNumber getHighestAcceptedVersionNumber() { return getVersionNumber(VERSION_FILE_MSB); }

	private static volatile boolean s_processKeyForApplication = true;

	/** Whether the application's own key bindings handle key events. */
	public static void setProcessKeyForApplication(boolean b) { s_processKeyForApplication = b; }

	public static boolean isProcessKeyForApplication() { return s_processKeyForApplication; }

	/** Operations of the group capabilities (numbers as in RvDEItemGroup.OPERATION_*). */
	private static final int MOVE_ME = 1, MODIFY_ME = 2, DELETE_ME = 3, INSERT_CHILD = 4, MOVE_CHILD = 6, INSERT_ITEM = 8, SHARE_ME = 12,
			APPROPRIATE_ME = 14;

	/** The groups the program creates itself: name, fixed id, and what the user may do with them. */
	public enum SystemGroup
	{
		NULL("", 0),
		Subscriptions("Subscriptions", -2),
		ImportedFiles("Imported files", -3),
		AutoloadFiles("Autoload files", -4),
		DacElements("DacElements", -5),
		TagElements("Tag elements", -6),
		ValidationProcess("Validation process", -7),
		PlanningImports("Planning imports", -8),
		;

		private final String m_groupName;
		private final int m_id;

		SystemGroup(String name, int id)
		{
			m_groupName = name;
			m_id = id;
		}

		public String groupName() { return m_groupName; }

		public int id() { return m_id; }

		public RvConfigurationManager capabilities() { return getSystemGroupCapabilities(this); }
	}

	/**
	 * The capabilities of a system group (operation number to allowed): a system group cannot be
	 * moved, renamed, deleted, shared or appropriated; NULL allows everything (empty).
	 */
	public static RvConfigurationManager getSystemGroupCapabilities(SystemGroup group)
	{
		RvConfigurationManager cm = new RvConfigurationManager();
		if (group == null || group == SystemGroup.NULL)
			return cm;
		for (int op : new int[] { MOVE_ME, MODIFY_ME, DELETE_ME, SHARE_ME, APPROPRIATE_ME })
			cm.setConfigurationItem(op, Boolean.FALSE);
		boolean bUserFilled = group == SystemGroup.PlanningImports || group == SystemGroup.DacElements || group == SystemGroup.TagElements;
		cm.setConfigurationItem(INSERT_CHILD, bUserFilled);
		cm.setConfigurationItem(MOVE_CHILD, bUserFilled);
		cm.setConfigurationItem(INSERT_ITEM, bUserFilled);
		return cm;
	}
}
