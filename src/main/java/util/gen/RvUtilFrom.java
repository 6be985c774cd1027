package util.gen;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;
import util.HyperPath;
import util.units.IRvUnit;
import util.units.Measurable;

/** Conversions of loosely typed values (settings, properties, clipboard) into given types. */
public final class RvUtilFrom
{
	private RvUtilFrom() {}

	// ------------------------------------------------------------------ numbers

	private static Number number(Object o)
	{
		if (o instanceof Number) return (Number) o;
		if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
		if (o instanceof String) return RvUtilParsing.string2Number((String) o, (Number) null);
		return null;
	}

	public static int toInt(Object o, int defaultValue) { Number n = number(o); return n == null ? defaultValue : n.intValue(); }
	public static long toLong(Object o, long defaultValue) { Number n = number(o); return n == null ? defaultValue : n.longValue(); }
	public static short toShort(Object o, short defaultValue) { Number n = number(o); return n == null ? defaultValue : n.shortValue(); }
	public static byte toByte(Object o, byte defaultValue) { Number n = number(o); return n == null ? defaultValue : n.byteValue(); }
	public static double toDouble(Object o, double defaultValue) { Number n = number(o); return n == null ? defaultValue : n.doubleValue(); }

	/** Whether the number's type holds whole numbers only (Integer, Long, Short, Byte). */
	public static boolean isIntegerType(Number n)
	{
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	/** Whether the number is whole (of an integer type, or a floating value with no fraction). */
	public static boolean isIntValue(Number n)
	{
		if (n == null) return false;
		if (isIntegerType(n)) return true;
		double d = n.doubleValue();
		return !Double.isInfinite(d) && d == Math.rint(d);
	}

	/** Whether s is written as a whole number. */
	public static boolean isInteger(String s)
	{
		if (s == null) return false;
		try
		{
			Long.parseLong(s.trim());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	// ------------------------------------------------------------------ other types

	/** Booleans, "true"/"false"/"1"/"0" texts and numbers (non-zero: true); null otherwise. */
	public static Boolean toBoolean(Object o)
	{
		if (o instanceof Boolean) return (Boolean) o;
		if (o instanceof Number) return ((Number) o).doubleValue() != 0;
		if (o instanceof String)
		{
			String s = ((String) o).trim();
			if (s.equalsIgnoreCase("true") || s.equals("1")) return Boolean.TRUE;
			if (s.equalsIgnoreCase("false") || s.equals("0")) return Boolean.FALSE;
		}
		return null;
	}

	/** The date text of a station (RvLocator.getDateModifiedAsString). */
	private static final String FORMAT_STATION = "dd.MM.yy  HH:mm";

	/**
	 * Dates, numbers as milliseconds since 1970, and texts of a number or of a whole date in one of
	 * the program's formats (a station's, then RvUtilDate.FORMATS); null otherwise.
	 */
	public static Date toDate(Object o)
	{
		if (o instanceof Date) return (Date) o;
		if (o instanceof Number) return new Date(((Number) o).longValue());
		if (o instanceof String)
		{
			String s = ((String) o).trim();
			Number n = RvUtilParsing.string2Number(s, (Number) null);
			if (n != null) return new Date(n.longValue());
			for (String sFormat : ArrayUtils.addFirst(RvUtilDate.FORMATS, FORMAT_STATION))
			{
				SimpleDateFormat f = RvUtilDate.getFormat(sFormat);
				f.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				Date d = f.parse(s, pos);
				if (d != null && pos.getIndex() == s.length()) return d;
			}
		}
		return null;
	}

	/** Paths, files, hyper-paths to a file, and path texts; null otherwise. */
	public static Path toPath(Object o)
	{
		if (o instanceof Path) return (Path) o;
		if (o instanceof File) return ((File) o).toPath();
		if (o instanceof HyperPath) return ((HyperPath) o).getPath();
		if (o instanceof String)
		{
			try
			{
				return Paths.get(((String) o).trim());
			}
			catch (RuntimeException e)
			{
				return null;
			}
		}
		return null;
	}

	public static HyperPath toHyperPath(Path p) { return p == null ? null : new HyperPath(p); }

	/** Hyper-paths, paths, files and texts (a URL or a file path); null otherwise. */
	public static HyperPath toHyperPath(Object o)
	{
		if (o instanceof HyperPath) return (HyperPath) o;
		if (o instanceof Path) return new HyperPath((Path) o);
		if (o instanceof File) return new HyperPath((File) o);
		if (o instanceof String) return new HyperPath((String) o);
		return null;
	}

	/** A point of the coordinates of any 3-tuple or "x y z" text; null otherwise. */
	public static Points.Point3d toPoint3d(Object o)
	{
		Tuple3 t = toTuple3(o);
		return t == null ? null : new Points.Point3d(t.xd(), t.yd(), t.zd());
	}

	/** A vector of the coordinates of any 3-tuple or "x y z" text; null otherwise. */
	public static Vectors.Vector3d toVector3d(Object o)
	{
		Tuple3 t = toTuple3(o);
		return t == null ? null : new Vectors.Vector3d(t.xd(), t.yd(), t.zd());
	}

	/** o as a 3-tuple (the tuple itself, a point of a vecmath tuple, or read from "x y z"). */
	public static Tuple3 toTuple3(Object o)
	{
		if (o instanceof Tuple3) return (Tuple3) o;
		if (o instanceof Tuple3d) return new Points.Point3d((Tuple3d) o);
		if (o instanceof Tuple3f) return new Points.Point3d((Tuple3f) o);
		if (o instanceof String)
		{
			Vectors.Vector3d v = RvUtilParsing.parseVector3((String) o);
			return v == null ? null : new Points.Point3d(v);
		}
		return null;
	}

	/** The text of a value: "" for null, "x; y; z" for 3-tuples. */
	public static String toString(Object o)
	{
		if (o == null) return "";
		Tuple3 t = o instanceof String ? null : toTuple3(o);
		if (t != null) return t.xd() + "; " + t.yd() + "; " + t.zd();
		return o.toString();
	}

	/**
	 * The coordinates of p, given in the pivot unit of m, in the current unit of m, separated by
	 * delim, with the unit name after each when bShowUnits.
	 */
	public static String toStringTupleUnits(Tuple3 p, Measurable m, String delim, boolean bShowUnits)
	{
		IRvUnit u = m.getCurrent(), pivot = m.getDimension().getDefault();
		StringBuilder sb = new StringBuilder();
		double[] c = { p.xd(), p.yd(), p.zd() };
		for (int i = 0; i < 3; i++)
		{
			if (i > 0) sb.append(delim);
			double v = u.convertFrom(c[i], pivot);
			sb.append(bShowUnits ? u.prettyPrint(v) : u.prettyPrintNumberOnly(v));
		}
		return sb.toString();
	}
}
