/*
 * Holds a palette of named colors and a table mapping integer indexes to color names, read from a
 * key/value file or set to a single default pair. Index lookups wrap the index modulo the table
 * size and resolve the name case-insensitively against the palette; any name lookup that fails
 * falls back to DEFAULTCOLOR.
 */
package settings;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

import javafx.util.Pair;

import util.Rv_DefaultColors;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

public class RvColorSettings
{
	/**
	 * Public and mutable; every failed lookup returns it, and isDefaultColor compares against it.
	 */
	public static Color DEFAULTCOLOR = Rv_DefaultColors.Orange;
	private static ColorPair DEFAULT_COLOR_PAIR = new ColorPair("DEFAULT",DEFAULTCOLOR);
	private static ColorPair[] DEFAULT_COLOR_ARRAY = new ColorPair[] {DEFAULT_COLOR_PAIR};
	
	/** Version
	 * 		1 : Normal
	 * 
	 */
	private int m_version;
	/**
	 * Counts of palette entries and of index keys, derived from the SEPARATOR value in the file.
	 */
	private int m_nbColors;
	private int m_nbIndexes;
	private ColorPair[] m_colorsReference;
	private ArrayList<String> m_colorIndexArraylist;

	/**
	 * Index 0 maps to DEFAULT, so getColor of any index returns DEFAULTCOLOR.
	 */
	public RvColorSettings()
	{
		m_nbColors = 1;
		m_nbIndexes = 1;
		m_colorsReference = DEFAULT_COLOR_ARRAY;
		
		m_colorIndexArraylist = new ArrayList<>();
		m_colorIndexArraylist.add(DEFAULT_COLOR_PAIR.getName());
	}
	public RvColorSettings(String pathToFile)
	{
		try
		{
			Map<String, String> parseResult = RvUtilParsing.parseFile(pathToFile);

			// SEPARATOR must be present and numeric; otherwise parseInt throws
			// NumberFormatException, which the catch below does not handle.
			final int separatorIndex = Integer.parseInt(parseResult.get("SEPARATOR"));

			parseResult.remove("SEPARATOR");

			m_version = 1;
			if(parseResult.containsKey("VERSION")) // Without a VERSION key the version stays 1
			{
				// Parsed as a float and truncated, e.g. "1.9" gives version 1.
				m_version = (int) Float.parseFloat(parseResult.get("VERSION"));
				parseResult.remove("VERSION");
			}

			// E.g. SEPARATOR=3 with keys 0, 1, RED, BLUE: nbItems = 4 + 1 = 5, colors = 5 - 3 = 2,
			// indexes = 5 - 2 = 3, so the index count always equals the separator.
			int nbItems = parseResult.size() + 1; // Nb of items : nb entry in the config file + the SEPARATOR key
			m_nbColors = nbItems - separatorIndex;
			m_nbIndexes = nbItems - m_nbColors;
			// On negative counts only an error is logged; the table stays null, so getColor(int)
			// gives DEFAULTCOLOR and getColor(String) gives null.
			if(m_nbIndexes < 0 || m_nbColors < 0)
			{
				Rvlog.logger.error("Color.conf file is in a wrong format");
			}
			else
			{
				assert m_nbColors + m_nbIndexes == nbItems: "Wrong scheme derived from parseResult in RvColorSettings constructor";

				m_colorsReference = new ColorPair[m_nbColors];
				m_colorIndexArraylist = new ArrayList<>();

				int i = 0;
				for(Map.Entry<String, String> e : parseResult.entrySet())
				{
					// Numeric keys fill the index table; every other key is a color name.
					if(RvUtilFrom.isInteger(e.getKey()))
					{
						int index = Integer.parseInt(e.getKey());
						// Entries 0 then 3 give [a, null, null, null] before the name is set at 3.
						// set() replaces, so an index below the current size keeps later names in place.
						if(index >= m_colorIndexArraylist.size())
						{
							// If the value is greater than the size of the arraylist,
							// then we fill it with null until the size is equal to the index + 1
							for(int filler = m_colorIndexArraylist.size(); filler <= index; filler++)
								m_colorIndexArraylist.add(null);
						}
						m_colorIndexArraylist.set(index, e.getValue());
					}
					else
					{
						// i is incremented first, so the first color goes to slot 1 and the
						// m_nbColors-th wraps to slot 0; with 2 colors the slots are 1, then 0.
						i++;
						String name = e.getKey().toString();
						Color color = RvUtilParsing.parseColor(e.getValue().toString());
						m_colorsReference[i%m_nbColors] = new ColorPair(name, color);
					}
				}
			}
		}
		catch(FileNotFoundException e)
		{
			// Only a missing file is caught, and the logger may not exist yet at this point.
			if(Rvlog.logger != null)
				Rvlog.logger.error(e.toString());
		}
	}

	public int getVersion()
	{
		return m_version;
	}
	public String getColorName(int i)
	{
		// An unset table or null entry gives the name "DEFAULTCOLOR"; an index past the table size
		// makes get throw.
		return m_colorIndexArraylist != null && m_colorIndexArraylist.get(i) != null ? m_colorIndexArraylist.get(i) : "DEFAULTCOLOR";
	}
	public Color getColor(int i)
	{
		if(m_colorIndexArraylist == null)
			return DEFAULTCOLOR;
		// The index wraps, e.g. a size of 3 with i = 7 reads entry 1.
		int index = i % m_colorIndexArraylist.size();
		// A null entry becomes "DEFAULTCOLOR", which matches only a palette color of that name, in
		// any case.
		String colorName = m_colorIndexArraylist.get(index) != null ? m_colorIndexArraylist.get(index).toUpperCase(): "DEFAULTCOLOR";
		for(int j = 0 ; j < m_colorsReference.length ; j++)
		{
			if(colorName.equals(m_colorsReference[j].getName().toUpperCase()))
				return m_colorsReference[j].getColor();
		}

		return DEFAULTCOLOR;
	}
	public Color getColor(String name)
	{
		// Returns null when no palette was built; otherwise names are matched in any case, and an
		// unknown name is logged and gives DEFAULTCOLOR.
		if(m_colorsReference == null)
			return null;

		for(int i = 0 ; i < m_colorsReference.length ; i++)
		{
			if(m_colorsReference[i].getName().toUpperCase().equals(name.toUpperCase()))
				return m_colorsReference[i].getValue();
		}

		Rvlog.logger.error("La couleur " + name + " n'existe pas.");
		return DEFAULTCOLOR;
	}

	public static boolean isDefaultColor(int r, int g, int b,int a)
	{
		// True only for an exact match of all four channels.
		if(r == DEFAULTCOLOR.getRed() && g == DEFAULTCOLOR.getGreen() && b == DEFAULTCOLOR.getBlue() && a == DEFAULTCOLOR.getAlpha())
		{
			return true;
		}
		return false;
	}

	public static boolean isDefaultColor(Color col)
	{
		// A null color counts as the default.
		if(col == null)
			return true;

		return isDefaultColor(col.getRed(), col.getGreen(), col.getBlue(),col.getAlpha());
	}

	public int getNumberOfColors()
	{
		return m_nbColors;
	}

	public int getNumberOfDefinedIndexes()
	{
		return m_nbIndexes;
	}

	/**
	 * A name and color pair whose getName and getColor alias the pair's key and value.
	 */
	public static class ColorPair extends Pair<String, Color>
	{
		public ColorPair(String name, Color color)
		{
			super(name, color);
		}

		public String getName()
		{
			return this.getKey();
		}

		public Color getColor()
		{
			return this.getValue();
		}
	}

}
