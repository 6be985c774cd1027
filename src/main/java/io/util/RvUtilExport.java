package io.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import properties.IProperty;
import properties.TypeField;

/**
 * CSV lines built from the exported properties of items.
 */
public class RvUtilExport {

	/** Separator of the CSV files written by the application. */
	public static final String CSV_SEPARATOR = ";";

	/**
	 * Removes the properties that hold no single value for a cell: lists, pivots, buttons and
	 * empty fields.
	 */
	public static void removeNonCSV(Map<IProperty, String> mHeader) {
		Iterator<IProperty> it = mHeader.keySet().iterator();
		while (it.hasNext()) {
			TypeField type = it.next().getTypeField();
			switch (type) {
			case VERTEX_LIST:
			case PROVIDER_LIST:
			case GENERIC_LIST:
			case SCALAR_LIST:
			case PIVOT:
			case BUTTON:
			case EMPTY:
			case NONE:
				it.remove();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * One CSV line: the values in the order of the headers, empty for the missing ones.
	 */
	public static String toLineForCSV(Map<IProperty, String> mHeaders, Map<IProperty, String> mValues) {
		List<String> vCells = new ArrayList<>();
		for (IProperty prop : mHeaders.keySet())
			vCells.add(toCell(mValues.get(prop)));
		return String.join(CSV_SEPARATOR, vCells);
	}

	/**
	 * The header line matching toLineForCSV.
	 */
	public static String toHeaderForCSV(Map<IProperty, String> mHeaders) {
		List<String> vCells = new ArrayList<>();
		for (String s : mHeaders.values())
			vCells.add(toCell(s));
		return String.join(CSV_SEPARATOR, vCells);
	}

	/**
	 * A cell holding the separator, a quote or a line break is quoted, its quotes doubled.
	 */
	public static String toCell(String s) {
		if (s == null)
			return "";
		if (s.contains(CSV_SEPARATOR) || s.contains("\"") || s.contains("\n") || s.contains("\r"))
			return "\"" + s.replace("\"", "\"\"") + "\"";
		return s;
	}
}
