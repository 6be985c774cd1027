package util.components.treeTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.orga.RvConfigurationManager;

/**
 * Reads the browser descriptions of the configuration. A column is written
 * "header: Name, field: name, width: 50, renderer: custom"; a title renderer
 * "iconField: type, iconManager: value=icon#value=icon".
 */
public class RvTreeTableHelper
{
	public static final String KEY_HEADER = "header";
	public static final String KEY_FIELD = "field";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_RENDERER = "renderer";
	public static final String KEY_ICON_FIELD = "iconField";
	public static final String KEY_ICON_MANAGER = "iconManager";

	/**
	 * The "key: value" pairs of one description, separated by commas, in their order. Keys and
	 * values are trimmed; a part without ':' is skipped.
	 */
	public static Map<String, String> parsePairs(String description)
	{
		final Map<String, String> map = new LinkedHashMap<>();
		if (description == null)
			return map;
		for (String part : description.split(","))
		{
			final int i = part.indexOf(':');
			if (i < 0)
				continue;
			map.put(part.substring(0, i).trim(), part.substring(i + 1).trim());
		}
		return map;
	}

	public static String[] getHeadingsArray(String[] tableStructure)
	{ return column(tableStructure, KEY_HEADER); }

	public static String[] getFieldNamesArray(String[] tableStructure)
	{ return column(tableStructure, KEY_FIELD); }

	private static String[] column(String[] tableStructure, String key)
	{
		if (tableStructure == null)
			return new String[0];
		final String[] res = new String[tableStructure.length];
		for (int i = 0; i < tableStructure.length; i++)
		{
			final Map<String, String> pairs = parsePairs(tableStructure[i]);
			String v = pairs.get(key);
			// A column without header shows its field name.
			if (v == null && KEY_HEADER.equals(key))
				v = pairs.get(KEY_FIELD);
			res[i] = v == null ? "" : v;
		}
		return res;
	}

	/**
	 * Field name to renderer name, for the columns that name one.
	 */
	public static RvConfigurationManager getColumnRendererLinkManager(String[] tableStructure)
	{ return byField(tableStructure, KEY_RENDERER); }

	/**
	 * Field name to column width (as an Integer), for the columns that give one.
	 */
	public static RvConfigurationManager getColumnWidthManager(String[] tableStructure)
	{
		final RvConfigurationManager mgr = new RvConfigurationManager();
		if (tableStructure == null)
			return mgr;
		for (String col : tableStructure)
		{
			final Map<String, String> pairs = parsePairs(col);
			final String field = pairs.get(KEY_FIELD), width = pairs.get(KEY_WIDTH);
			if (field == null || width == null)
				continue;
			try
			{ mgr.setConfigurationItem(field, Integer.valueOf(width)); }
			catch (NumberFormatException e)
			{ /* a width that is not a number is ignored */ }
		}
		return mgr;
	}

	private static RvConfigurationManager byField(String[] tableStructure, String key)
	{
		final RvConfigurationManager mgr = new RvConfigurationManager();
		if (tableStructure == null)
			return mgr;
		for (String col : tableStructure)
		{
			final Map<String, String> pairs = parsePairs(col);
			if (pairs.get(KEY_FIELD) != null && pairs.get(key) != null)
				mgr.setConfigurationItem(pairs.get(KEY_FIELD), pairs.get(key));
		}
		return mgr;
	}

	/**
	 * The cell renderers by field, "field: renderer, field: renderer"; empty for null.
	 */
	public static RvConfigurationManager getTableRendererManager(String description)
	{
		final RvConfigurationManager mgr = new RvConfigurationManager();
		parsePairs(description).forEach(mgr::setConfigurationItem);
		return mgr;
	}

	/**
	 * One manager per title renderer (descriptions separated by ';'), with the icon field under
	 * "iconField" and, under "iconManager", a manager from field value to icon name.
	 */
	public static ArrayList<RvConfigurationManager> getTableTitleRenderer(String description)
	{
		final ArrayList<RvConfigurationManager> list = new ArrayList<>();
		if (description == null)
			return list;
		for (String one : description.split(";"))
		{
			final Map<String, String> pairs = parsePairs(one);
			if (pairs.get(KEY_ICON_FIELD) == null)
				continue;
			final RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem(KEY_ICON_FIELD, pairs.get(KEY_ICON_FIELD));
			final RvConfigurationManager icons = new RvConfigurationManager();
			final String sIcons = pairs.get(KEY_ICON_MANAGER);
			if (sIcons != null)
				for (String pair : sIcons.split("#"))
				{
					final int i = pair.indexOf('=');
					if (i > 0)
						icons.setConfigurationItem(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
				}
			mgr.setConfigurationItem(KEY_ICON_MANAGER, icons);
			list.add(mgr);
		}
		return list;
	}

	public static List<String> list(String[] a)
	{
		final List<String> l = new ArrayList<>();
		if (a != null)
			for (String s : a)
				l.add(s);
		return l;
	}
}
