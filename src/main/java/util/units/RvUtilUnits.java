package util.units;

import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import properties.IProperty;
import util.gen.ILineWriter;

/**
 * The user's units: values computed in pivot units (metres, radians...) turned into
 * measurements in the unit chosen for their measurable, reading of typed values, and the
 * "UNIT_&lt;MEASURABLE&gt;::&lt;unit&gt;" lines of the user configuration.
 */
public final class RvUtilUnits
{
	private RvUtilUnits() {}

	public static final String CONFIG_PREFIX = "UNIT_";

	private static volatile Locale s_lang = Locale.ROOT;

	private static final class Watch
	{
		final Observer observer;
		final Set<Measurable> measurables;

		Watch(Observer o, Set<Measurable> ms) { observer = o; measurables = ms; }
	}

	private static final List<Watch> s_watches = new CopyOnWriteArrayList<>();

	// ------------------------------------------------------------------ language

	/** The locale whose decimal separator numbers are printed with. */
	public static Locale getLang() { return s_lang; }

	public static void setLang(Locale locale) { s_lang = locale == null ? Locale.ROOT : locale; }

	// ------------------------------------------------------------------ observers

	/**
	 * Tells o (with the measurable as argument) each time the unit of one of measurables
	 * changes; of any measurable when none is given.
	 */
	public static void observe(Observer o, Measurable... measurables)
	{
		Set<Measurable> set = measurables == null || measurables.length == 0 ? EnumSet.allOf(Measurable.class)
				: EnumSet.noneOf(Measurable.class);
		if (measurables != null)
			for (Measurable m : measurables)
				set.add(m);
		s_watches.add(new Watch(o, set));
	}

	static void fireChanged(Measurable m)
	{
		for (Watch w : s_watches)
			if (w.measurables.contains(m))
				w.observer.update(null, m);
	}

	// ------------------------------------------------------------------ conversions

	/** value, given in the pivot unit of m, as a measurement in the current unit of m. */
	public static RvMeasurement<IRvUnit> pivotToUser(Measurable m, double value)
	{
		if (m == null)
			return new RvMeasurement<>(Unitless.SCALAR, value);
		IRvUnit cur = m.getCurrent();
		return new RvMeasurement<>(cur, cur.convertFrom(value, m.getDimension().getDefault()));
	}

	/** A length in metres, in the user's length unit. */
	public static RvMeasurement<IRvUnit> metersToUser(double meters) { return pivotToUser(Measurable.LENGTH_GENERIC, meters); }

	/** A length in metres, in the unit chosen for the measurable of prop. */
	public static RvMeasurement<IRvUnit> metersToUser(double meters, IProperty prop)
	{
		return pivotToUser(measurableOf(prop, Measurable.LENGTH_GENERIC), meters);
	}

	/** An angle in radians, in the user's angle unit. */
	public static RvMeasurement<IRvUnit> radiansToUser(double radians) { return pivotToUser(Measurable.ANGLE_GENERIC, radians); }

	/** value, in the program's unit for prop (metres, m², radians...), in the user's unit for it. */
	public static RvMeasurement<IRvUnit> motorToUser(IProperty prop, double value)
	{
		return pivotToUser(measurableOf(prop, null), value);
	}

	/** value given in unit, in the user's unit of its dimension. */
	public static RvMeasurement<IRvUnit> unitToUser(IRvUnit unit, double value)
	{
		Measurable m = unit.getGenericMeasurable();
		if (m == null)
			return new RvMeasurement<>(unit, value);
		IRvUnit cur = m.getCurrent();
		return new RvMeasurement<>(cur, cur.convertFrom(value, unit));
	}

	/** value, given in the user's unit of m, in the pivot unit. */
	public static double userToPivot(Measurable m, double value)
	{
		return m.getDimension().getDefault().convertFrom(value, m.getCurrent());
	}

	/** A length in metres, printed in the unit of prop, with or without its unit name. */
	public static String prettyPrintFromMeters(double meters, IProperty prop, boolean bWithUnit)
	{
		RvMeasurement<IRvUnit> m = metersToUser(meters, prop);
		return bWithUnit ? m.prettyPrint() : m.prettyPrintNumberOnly();
	}

	private static Measurable measurableOf(IProperty prop, Measurable dflt)
	{
		if (prop == null || prop.getTypeField() == null || prop.getTypeField().getMeasurable() == null)
			return dflt;
		return prop.getTypeField().getMeasurable();
	}

	/** Reads text ("12.5 mm", or a number in the user's unit) as a measurement of dimension dim. */
	public static RvMeasurement<IRvUnit> interpretString(String text, DimensionUniverse dim)
	{
		return dim.getGenericMeasurable().getCurrent().interpretString(text, false);
	}

	// ------------------------------------------------------------------ configuration

	/** Applies a "UNIT_&lt;MEASURABLE&gt;" line; false when the line is not one. */
	public static boolean readConfigLine(List<String> params)
	{
		if (params == null || params.size() < 2 || !params.get(0).startsWith(CONFIG_PREFIX))
			return false;
		Measurable m;
		try
		{
			m = Measurable.valueOf(params.get(0).substring(CONFIG_PREFIX.length()));
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
		String sUnit = params.get(1).trim();
		for (IRvUnit u : m.getDimension().getUnits())
			if (u.name().equals(sUnit) || u.nameId().equals(sUnit))
			{
				m.setCurrent(u);
				return true;
			}
		return true; // the line is ours, even with an unknown unit
	}

	/** Writes the current unit of each measurable. */
	public static void writeUserConfigLines(ILineWriter writer, PrintWriter p)
	{
		p.println("## User's units ##");
		for (Measurable m : Measurable.values())
			writer.writeLine(p, CONFIG_PREFIX + m.name(), m.getCurrent().name());
	}
}
