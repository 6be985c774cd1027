package util.units;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.RvTranslation;

/**
 * A unit of some dimension. Each unit knows its size relative to the pivot unit of its
 * dimension ({@link #relativeToDefault()}), converts numbers, prints and reads them.
 */
public interface IRvUnit
{
	/** The short name used in texts, settings and parsing (e.g. "m", "deg"). */
	String nameId();

	/** Enum constant name. */
	String name();

	DimensionUniverse getDimension();

	/** The measurable whose current unit is of this dimension (null when there is none). */
	Measurable getGenericMeasurable();

	/** The pivot unit of the dimension. */
	IRvUnit getPivot();

	/** How many pivot units one of this unit is. */
	default double relativeToDefault() { return 1.0; }

	/** Number of decimals shown by default. */
	default int numDecimalsDefault() { return 3; }

	/** num given in this unit, converted into unit to. */
	default <T extends IRvUnit> double convertTo(Number num, T to)
	{
		return num.doubleValue() * relativeToDefault() / to.relativeToDefault();
	}

	/** num given in unit from, converted into this unit. */
	default <T extends IRvUnit> double convertFrom(Number num, T from)
	{
		return num.doubleValue() * from.relativeToDefault() / relativeToDefault();
	}

	/** The translated short name ("m", "°"...); the name id when there is no translation. */
	default String shortTranslatedName()
	{
		String key = "Units." + name() + ".short";
		String s = RvTranslation.getString(key);
		return s.equals(key) ? nameId() : s;
	}

	/** The translated full name ("metre"...). */
	default String fullTranslatedName()
	{
		String key = "Units." + name() + ".name";
		String s = RvTranslation.getString(key);
		return s.equals(key) ? name().toLowerCase() : s;
	}

	// ------------------------------------------------------------------ printing

	default String prettyPrint(Number value) { return prettyPrint(value, numDecimalsDefault()); }

	default String prettyPrint(Number value, int displayedDecimals) { return prettyPrint(value, displayedDecimals, 1); }

	/** value with displayedDecimals decimals at most, at least nOrder integer digits, and the unit. */
	default String prettyPrint(Number value, int displayedDecimals, int nOrder)
	{
		String sUnit = shortTranslatedName();
		String sNum = prettyPrintNumberOnly(value, displayedDecimals, nOrder);
		return sUnit.isEmpty() ? sNum : sNum + " " + sUnit;
	}

	default String prettyPrintNumberOnly(Number value) { return prettyPrintNumberOnly(value, numDecimalsDefault()); }

	default String prettyPrintNumberOnly(Number value, int displayedDecimals)
	{
		return prettyPrintNumberOnly(value, displayedDecimals, 1);
	}

	/** Same as {@link #prettyPrintNumberOnly(Number)}. */
	default String printNumberOnly(Number value) { return prettyPrintNumberOnly(value); }

	static String prettyPrintNumberOnly(Number value, int displayedDecimals, int nOrder)
	{
		return prettyPrintNumberOnly(value, displayedDecimals, nOrder, RvUtilUnits.getLang());
	}

	/**
	 * value with displayedDecimals decimals at most (trailing zeros dropped) and at least nOrder
	 * integer digits, the decimal separator of locale, no grouping.
	 */
	static String prettyPrintNumberOnly(Number value, int displayedDecimals, int nOrder, Locale locale)
	{
		if (value == null)
			return "";
		double d = value.doubleValue();
		if (Double.isNaN(d) || Double.isInfinite(d))
			return String.valueOf(d);
		DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(locale == null ? Locale.ROOT : locale));
		df.setGroupingUsed(false);
		df.setRoundingMode(RoundingMode.HALF_UP);
		df.setMaximumFractionDigits(Math.max(0, displayedDecimals));
		df.setMinimumIntegerDigits(Math.max(1, nOrder));
		String s = df.format(d);
		// no "-0"
		return s.matches("-0([.,]0*)?") ? s.substring(1) : s;
	}

	// ------------------------------------------------------------------ reading

	/** The pattern of a number followed by an optional unit name. */
	Pattern NUMBER_AND_UNIT = Pattern.compile("^\\s*([-+]?(?:\\d+(?:[.,]\\d*)?|[.,]\\d+)(?:[eE][-+]?\\d+)?)\\s*(\\S*)\\s*$");

	/**
	 * Reads a number followed by an optional unit short name ("12.5", "12,5 mm"). A number alone
	 * is taken in this unit; a unit of another dimension, or an unknown one, gives null (with
	 * lenient, an unknown unit name is ignored and the number taken in this unit).
	 */
	default RvMeasurement<IRvUnit> interpretString(String string, boolean lenient)
	{
		if (string == null)
			return null;
		Matcher m = NUMBER_AND_UNIT.matcher(string);
		if (!m.matches())
			return null;
		double v;
		try
		{
			v = Double.parseDouble(m.group(1).replace(',', '.'));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		String sUnit = m.group(2);
		IRvUnit unit = this;
		if (!sUnit.isEmpty())
		{
			IRvUnit found = getDimension().findUnitByShortName(sUnit);
			if (found != null)
				unit = found;
			else if (!lenient)
				return null;
		}
		return new RvMeasurement<>(unit, v);
	}

	/** True when s names this unit (by short name, translated short name or constant name). */
	default boolean isNamed(String s)
	{
		if (s == null)
			return false;
		String t = s.trim();
		return t.equalsIgnoreCase(nameId()) || t.equalsIgnoreCase(shortTranslatedName()) || t.equalsIgnoreCase(name());
	}
}
