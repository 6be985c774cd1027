/*
 * Holds process-wide static settings for the deviation analysis: integer outcome codes, numeric
 * thresholds, a 3D-view flag and a browser-table sub-configuration. set copies each recognised key
 * from a configuration manager into these fields. The browser-table keys are repacked under fixed
 * upper-case keys in a shared browserTableManager, which is created the first time any of them is
 * present. The browserTable* accessors read those keys back and return null or defaults while that
 * manager does not exist.
 */
package deviation;

import java.util.ArrayList;

import util.components.treeTable.RvTreeTableHelper;
import util.orga.RvConfigurationManager;

/**
 * Static settings of the deviation analysis, read from a configuration manager by
 * {@link #set(RvConfigurationManager)}.
 */
public class RvDeviationAnalysisConfig
{
	public static final int ANALYSIS_UNKNOWN = 0;
	public static final int ANALYSIS_OUTSIDE_POINT_CLOUD = 1;
	public static final int ANALYSIS_TOO_MANY_DEVIANTS = 2;
	public static final int ANALYSIS_TOO_MANY_OUTER_LIMITS = 3;
	public static final int ANALYSIS_ACCEPTABLE = 4;

	public static final int browserTableRowHeightDefault = 18;

	/**
	 * Defaults kept until set finds the matching key; a missing key leaves the current value, so
	 * repeated calls to set accumulate rather than reset.
	 */
	public static float precision = 0.02f;
	public static double deviationTolerance = 0.01;
	public static double deviationLimit = 0.1;
	public static double ratioDeviant = 0.2;
	public static double ratioOuterLimit = 0.5;

	public static boolean with3DView = true;

	public static String[] exportTableStructure;
	public static RvConfigurationManager browserTableManager;

	public static RvConfigurationManager paramManager = new RvConfigurationManager();

	/** Reads the deviation analysis settings from the given configuration manager */
	public static void set(RvConfigurationManager paramMgr)
	{
		// browserTableManager is not cleared here, so items stored by an earlier call survive
		// unless the new source overwrites the same key.
		paramManager = paramMgr;

		if (paramManager.containsConfigurationItem("browserTableStructure"))
		{
			// Each of the five browser-table branches creates the manager on first need, so it
			// stays null only while no call has seen any of those keys.
			if (browserTableManager == null)
				browserTableManager = new RvConfigurationManager();
			// The semicolon-separated field list becomes an array, e.g. "id;name;type" gives
			// {"id","name","type"}, and browserTableStructure returns it.
			browserTableManager.setConfigurationItem("STRUCTURE",
					(((String) paramManager.getConfigurationItem("browserTableStructure")).split(";")));
		}
		if (paramManager.containsConfigurationItem("browserTableParam"))
		{
			if (browserTableManager == null)
				browserTableManager = new RvConfigurationManager();
			// The items parsed from this string go into the same manager, which is where
			// browserTableRowHeight, browserTableIsSortable and browserTableTypeFieldName look up
			// rowHeight, sortable and typeFieldName.
			browserTableManager.setConfigurationItems(
					(String) paramManager.getConfigurationItem("browserTableParam"));
		}
		if (paramManager.containsConfigurationItem("browserTableTitleRenderer"))
		{
			if (browserTableManager == null)
				browserTableManager = new RvConfigurationManager();
			String str = (String) paramManager.getConfigurationItem("browserTableTitleRenderer");
			// The key can be present with a null value; the earlier TITLE RENDERER item is then
			// left unchanged.
			if (str != null)
			{
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer(str);
				browserTableManager.setConfigurationItem("TITLE RENDERER", iconFieldMgrs);
			}
		}
		if (paramManager.containsConfigurationItem("browserTableRenderers"))
		{
			if (browserTableManager == null)
				browserTableManager = new RvConfigurationManager();
			RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager(
					(String) paramManager.getConfigurationItem("browserTableRenderers"));
			browserTableManager.setConfigurationItem("RENDERER MANAGER", rendererManager);
		}
		if (paramManager.containsConfigurationItem("browserTableFilterConditions"))
		{
			if (browserTableManager == null)
				browserTableManager = new RvConfigurationManager();
			browserTableManager.setConfigurationItem("FILTER CONDITIONS",
					(String) paramManager.getConfigurationItem("browserTableFilterConditions"));
		}

		if (paramManager.containsConfigurationItem("exportTableStructure"))
			exportTableStructure = ((String) paramManager.getConfigurationItem("exportTableStructure")).split(";");
		if (paramManager.containsConfigurationItem("precision"))
			precision = (float) ((Double) paramManager.getConfigurationItem("precision")).doubleValue();

		if (paramManager.containsConfigurationItem("deviationTolerance"))
			deviationTolerance = (Double) paramManager.getConfigurationItem("deviationTolerance");
		if (paramManager.containsConfigurationItem("deviationLimit"))
			deviationLimit = (Double) paramManager.getConfigurationItem("deviationLimit");
		if (paramManager.containsConfigurationItem("ratioDeviant"))
			ratioDeviant = (Double) paramManager.getConfigurationItem("ratioDeviant");
		if (paramManager.containsConfigurationItem("ratioOuterLimit"))
			ratioOuterLimit = (Double) paramManager.getConfigurationItem("ratioOuterLimit");

		// Unlike the numeric settings, this is read on every call, so a source without the key
		// resets the flag to true.
		with3DView = paramManager.getBoolean("WITH 3D VIEW", true);
	}

	/** Fields of the browser table
	 * @return Field names, or null if not configured */
	public static String[] browserTableStructure()
	{
		if (browserTableManager == null)
			return null;
		return (String[]) browserTableManager.getConfigurationItem("STRUCTURE");
	}

	public static int browserTableRowHeight()
	{
		if (browserTableManager == null)
			return browserTableRowHeightDefault;

		if (browserTableManager.containsConfigurationItem("rowHeight"))
		{
			// rowHeight is kept as text and parsed here, e.g. "24" gives 24; a non-numeric value
			// throws NumberFormatException.
			return Integer.parseInt((String) browserTableManager.getConfigurationItem("rowHeight"));
		}
		return browserTableRowHeightDefault;
	}

	public static boolean browserTableIsSortable()
	{
		if (browserTableManager == null)
			return true;

		if (browserTableManager.containsConfigurationItem("sortable"))
		{
			String val = (String) browserTableManager.getConfigurationItem("sortable");
			// Only "false", in any letter case, disables sorting; any other text such as "no"
			// keeps the table sortable.
			if (val.equalsIgnoreCase("false"))
				return false;
		}

		return true;
	}

	public static String browserTableTypeFieldName()
	{
		if (browserTableManager == null)
			return null;
		return (String) browserTableManager.getConfigurationItem("typeFieldName");
	}

	public static String browserTableFilterConditions()
	{
		if (browserTableManager == null)
			return null;
		return (String) browserTableManager.getConfigurationItem("FILTER CONDITIONS");
	}

	public static ArrayList<RvConfigurationManager> browserTableTitleRenderer()
	{
		if (browserTableManager == null)
			return null;
		// Unchecked cast of the list that set stores under TITLE RENDERER.
		return (ArrayList<RvConfigurationManager>) browserTableManager.getConfigurationItem("TITLE RENDERER");
	}

	public static RvConfigurationManager browserTableRendererManager()
	{
		if (browserTableManager == null)
			return null;
		return (RvConfigurationManager) browserTableManager.getConfigurationItem("RENDERER MANAGER");
	}
}
