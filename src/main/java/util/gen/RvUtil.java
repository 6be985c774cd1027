package util.gen;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import tuples.Points;
import tuples.Tuple3;
import util.HyperPath;
import util.RvTranslation;
import util.units.Measurable;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

/** General static helpers: emptiness, defaults, bit flags, lists, formatting, user-unit texts. */
public final class RvUtil
{
	private RvUtil() {}

	/** The outcome of an operation that may also have nothing to do. */
	public enum Result
	{
		SUCCESS, SKIP, FAIL;

		public boolean isSuccess() { return this == SUCCESS; }
		public boolean isFail() { return this == FAIL; }
	}

	/** A supplier that may throw an IOException. */
	@FunctionalInterface
	public interface IOThrowingSupplier<T>
	{
		T call() throws IOException;
	}

	// ------------------------------------------------------------------ emptiness

	public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }
	public static boolean isNullOrEmpty(Collection<?> c) { return c == null || c.isEmpty(); }
	public static boolean isNullOrEmpty(Map<?, ?> m) { return m == null || m.isEmpty(); }
	public static boolean isNullOrEmpty(Object[] a) { return a == null || a.length == 0; }
	public static boolean isNullOrEmpty(float[] a) { return a == null || a.length == 0; }
	public static boolean isNullOrEmpty(double[] a) { return a == null || a.length == 0; }
	public static boolean isNullOrEmpty(int[] a) { return a == null || a.length == 0; }
	public static boolean isNullOrEmpty(byte[] a) { return a == null || a.length == 0; }
	public static boolean isNullOrEmpty(Iterable<?> it) { return it == null || !it.iterator().hasNext(); }
	/** A file is empty when it has no path. */
	public static boolean isNullOrEmpty(File f) { return f == null || f.getPath().isEmpty(); }
	/** A path is empty when it has no name at all (Paths.get("")). */
	public static boolean isNullOrEmpty(Path p) { return p == null || p.toString().isEmpty(); }
	public static boolean isNullOrEmpty(HyperPath h) { return h == null || h.isEmpty(); }
	public static boolean isNullOrEmpty(util.images.IRvFileExt e) { return e == null || e.isEmpty(); }
	public static boolean isNullOrEmpty(RvTranslation t) { return isNullOrEmpty(t, true); }
	/** A resource is empty when its data does not exist (no file, no image...). */
	public static boolean isNullOrEmpty(resource.Resource<?> r) { return r == null || !r.exists(); }
	/** Both null and the zero vector are empty. */
	public static boolean isNullOrEmpty(Tuple3d v) { return v == null || (v.x == 0 && v.y == 0 && v.z == 0); }

	/**
	 * @param bTranslated true: empty when the shown text is empty; false: when the key is empty
	 */
	public static boolean isNullOrEmpty(RvTranslation t, boolean bTranslated)
	{
		if (t == null)
			return true;
		return bTranslated ? t.toString().isEmpty() : isNullOrEmpty(t.getKey()) && t.toString().isEmpty();
	}

	/** Null, or any empty string, collection, map or array. */
	public static boolean isNullOrEmpty(Object o)
	{
		if (o == null) return true;
		if (o instanceof String) return ((String) o).isEmpty();
		if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
		if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
		if (o.getClass().isArray()) return Array.getLength(o) == 0;
		if (o instanceof Iterable) return !((Iterable<?>) o).iterator().hasNext();
		return false;
	}

	// ------------------------------------------------------------------ defaults, casts

	public static <T> T defaultIfNull(T value, T defaultValue) { return value != null ? value : defaultValue; }

	/** getter applied to value, or defaultValue when value is null. */
	public static <T, R> R defaultIfNull(T value, Function<? super T, ? extends R> getter, R defaultValue)
	{
		return value != null ? getter.apply(value) : defaultValue;
	}

	@SafeVarargs
	public static <T> T firstNotNull(T... values)
	{
		if (values != null)
			for (T v : values)
				if (v != null)
					return v;
		return null;
	}

	public static <T> T getFirst(Collection<T> c)
	{
		if (c == null || c.isEmpty()) return null;
		return c.iterator().next();
	}

	public static <T> T safeCastOrNull(Object o, Class<T> cls)
	{
		return cls.isInstance(o) ? cls.cast(o) : null;
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> uncheckedCastList(Object o, Class<T> cls)
	{
		return (ArrayList<T>) o;
	}

	public static boolean unBox(Boolean b) { return b != null && b; }

	public static boolean equalityCheck(Object a, Object b) { return Objects.equals(a, b); }
	public static boolean equalityCheck(boolean a, boolean b) { return a == b; }
	public static boolean equalityCheck(int a, int b) { return a == b; }

	/** The constant of cls named name, or defaultValue when there is none. */
	public static <E extends Enum<E>> E valueOf(Class<E> cls, String name, E defaultValue)
	{
		if (name == null) return defaultValue;
		try
		{
			return Enum.valueOf(cls, name.trim());
		}
		catch (IllegalArgumentException e)
		{
			for (E c : cls.getEnumConstants())
				if (c.name().equalsIgnoreCase(name.trim()))
					return c;
			return defaultValue;
		}
	}

	/** The constant of cls named name, or null. */
	public static <E extends Enum<E>> E valueOf(Class<E> cls, String name) { return valueOf(cls, name, null); }

	public static boolean stringEqual(String a, String b, boolean bCaseSensitive)
	{
		if (a == null || b == null) return a == b;
		return bCaseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
	}

	// ------------------------------------------------------------------ bits

	/** True when flags has any of the bits of mask. */
	public static boolean isAnyFieldTrue(long mask, long flags) { return (mask & flags) != 0; }

	/** flags with its bit number index set or cleared. */
	public static long setField(byte index, boolean value, long flags)
	{
		long bit = 1L << index;
		return value ? flags | bit : flags & ~bit;
	}

	/** flags with its bit number index (0..7) set or cleared. */
	public static byte setBit8(byte flags, byte index, boolean value)
	{
		int bit = 1 << index;
		return (byte) (value ? flags | bit : flags & ~bit);
	}

	public static boolean fitsInto32(long v) { return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE; }

	// ------------------------------------------------------------------ arrays, lists

	@SafeVarargs
	public static <T> List<T> listOf(T... values) { return new ArrayList<>(Arrays.asList(values)); }

	/** first followed by the others. */
	@SafeVarargs
	public static <T> T[] concat(T[] first, T... others)
	{
		T[] r = Arrays.copyOf(first, first.length + others.length);
		System.arraycopy(others, 0, r, first.length, others.length);
		return r;
	}

	@SafeVarargs
	public static <T> T[] concatAll(T[] first, T[]... rest)
	{
		int n = first.length;
		for (T[] a : rest) n += a.length;
		T[] r = Arrays.copyOf(first, n);
		int off = first.length;
		for (T[] a : rest)
		{
			System.arraycopy(a, 0, r, off, a.length);
			off += a.length;
		}
		return r;
	}

	/** A future completed when all of futures are. */
	public static CompletableFuture<Void> all(List<? extends CompletableFuture<?>> futures)
	{
		return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]));
	}

	/** The x, y, z of each point one after the other. */
	public static double[] toTabCoord3(List<?> points)
	{
		double[] r = new double[points.size() * 3];
		double[] p = new double[3];
		BiPredicate<Object, double[]> parser = getPointParser(points);
		for (int i = 0; i < points.size(); i++)
		{
			if (parser != null && parser.test(points.get(i), p))
				System.arraycopy(p, 0, r, 3 * i, 3);
		}
		return r;
	}

	// ------------------------------------------------------------------ points of any kind

	/**
	 * A reader of the coordinates of the elements of points (vecmath tuples, {@link Tuple3},
	 * double/float arrays, or objects with float/double getX/getY/getZ): it fills its double[3]
	 * and answers whether it could. Null when the first element is of no such kind.
	 */
	public static BiPredicate<Object, double[]> getPointParser(Iterable<?> points)
	{
		if (points == null) return null;
		Iterator<?> it = points.iterator();
		Object first = null;
		while (it.hasNext() && first == null)
			first = it.next();
		if (first == null) return null;
		if (first instanceof Tuple3d || first instanceof Tuple3f || first instanceof Tuple3 || first instanceof double[]
				|| first instanceof float[])
			return RvUtil::readPoint;
		Method[] getters = xyzGetters(first.getClass());
		if (getters == null) return null;
		return (o, p) -> {
			if (o == null || !getters[0].getDeclaringClass().isInstance(o)) return false;
			try
			{
				for (int i = 0; i < 3; i++)
					p[i] = ((Number) getters[i].invoke(o)).doubleValue();
				return true;
			}
			catch (ReflectiveOperationException e)
			{
				return false;
			}
		};
	}

	private static Method[] xyzGetters(Class<?> cls)
	{
		try
		{
			Method[] m = { cls.getMethod("getX"), cls.getMethod("getY"), cls.getMethod("getZ") };
			for (Method x : m)
			{
				Class<?> r = x.getReturnType();
				if (r != float.class && r != double.class) return null;
				x.setAccessible(true);
			}
			return m;
		}
		catch (NoSuchMethodException | RuntimeException e)
		{
			return null;
		}
	}

	private static boolean readPoint(Object o, double[] p)
	{
		if (o instanceof Tuple3d) { Tuple3d t = (Tuple3d) o; p[0] = t.x; p[1] = t.y; p[2] = t.z; return true; }
		if (o instanceof Tuple3f) { Tuple3f t = (Tuple3f) o; p[0] = t.x; p[1] = t.y; p[2] = t.z; return true; }
		if (o instanceof Tuple3) { Tuple3 t = (Tuple3) o; p[0] = t.xd(); p[1] = t.yd(); p[2] = t.zd(); return true; }
		if (o instanceof double[] && ((double[]) o).length >= 3) { System.arraycopy(o, 0, p, 0, 3); return true; }
		if (o instanceof float[] && ((float[]) o).length >= 3)
		{
			float[] f = (float[]) o;
			p[0] = f[0]; p[1] = f[1]; p[2] = f[2];
			return true;
		}
		return false;
	}

	/** The point read by parser, or null when it cannot read it. */
	public static Points.Point3d getCoordinates(Object o, BiPredicate<Object, double[]> parser)
	{
		double[] p = new double[3];
		return parser != null && parser.test(o, p) ? new Points.Point3d(p) : null;
	}

	/** o as a 3-tuple: itself when it is one, else a point made of its coordinates, else null. */
	public static Tuple3 getTuple3d(Object o)
	{
		if (o instanceof Tuple3) return (Tuple3) o;
		double[] p = new double[3];
		if (readPoint(o, p)) return new Points.Point3d(p);
		return null;
	}

	// ------------------------------------------------------------------ numbers

	public static double clamp(double v, double min, double max) { return v < min ? min : (v > max ? max : v); }
	public static float clamp(float v, float min, float max) { return v < min ? min : (v > max ? max : v); }
	public static int clamp(int v, int min, int max) { return v < min ? min : (v > max ? max : v); }

	/** a + (b - a) * t. */
	public static double lerp(double a, double b, double t) { return a + (b - a) * t; }

	/** The value at x of the line through (x0, y0) and (x1, y1), held to [y0, y1] outside [x0, x1]. */
	public static double lerp2d(double x, double x0, double x1, double y0, double y1)
	{
		if (x1 == x0) return y0;
		double t = clamp((x - x0) / (x1 - x0), 0.0, 1.0);
		return y0 + (y1 - y0) * t;
	}

	public static double round(double v, int nbDecimals)
	{
		double f = Math.pow(10, nbDecimals);
		return Math.round(v * f) / f;
	}

	/** v rounded to the thousandth. */
	public static float roundMilli(float v) { return Math.round(v * 1000f) / 1000f; }

	/** A number written with a point or a comma as decimal separator. */
	public static double parseDouble(String s) throws java.text.ParseException
	{
		if (s == null) throw new java.text.ParseException("no number", 0);
		try
		{
			return Double.parseDouble(s.trim().replace(',', '.'));
		}
		catch (NumberFormatException e)
		{
			throw new java.text.ParseException("not a number: " + s, 0);
		}
	}

	/** A size such as "512 B", "1.5 KB", "3.2 MB". */
	public static String readableByteSize(long bytes)
	{
		if (bytes < 1024) return bytes + " B";
		String[] units = { "KB", "MB", "GB", "TB", "PB", "EB" };
		double v = bytes;
		int u = -1;
		while (v >= 1024 && u < units.length - 1)
		{
			v /= 1024;
			u++;
		}
		return String.format(Locale.ROOT, "%.1f %s", v, units[u]);
	}

	/**
	 * Appends v with nbDecimals decimals at most (trailing zeros dropped) without the cost of a
	 * formatter; with bForceDecimalIfZero an integral value keeps ".0".
	 */
	public static void fastDoubleInStringBuilder(double v, int nbDecimals, StringBuilder sb, boolean bForceDecimalIfZero)
	{
		if (Double.isNaN(v) || Double.isInfinite(v))
		{
			sb.append(v);
			return;
		}
		long f = 1;
		for (int i = 0; i < nbDecimals; i++) f *= 10;
		long scaled = Math.round(Math.abs(v) * f);
		if (v < 0 && scaled != 0) sb.append('-');
		long ip = scaled / f, dp = scaled % f;
		sb.append(ip);
		if (dp == 0)
		{
			if (bForceDecimalIfZero) sb.append(".0");
			return;
		}
		char[] digits = new char[nbDecimals];
		for (int i = nbDecimals - 1; i >= 0; i--)
		{
			digits[i] = (char) ('0' + dp % 10);
			dp /= 10;
		}
		int len = nbDecimals;
		while (len > 0 && digits[len - 1] == '0') len--;
		sb.append('.').append(digits, 0, len);
	}

	public static void fastDoubleInStringBuilder(float v, int nbDecimals, StringBuilder sb, boolean bForceDecimalIfZero)
	{
		fastDoubleInStringBuilder((double) v, nbDecimals, sb, bForceDecimalIfZero);
	}

	// ------------------------------------------------------------------ texts

	/** String.format in the root locale. */
	public static String sprintf(String format, Object... args) { return String.format(Locale.ROOT, format, args); }

	/** MessageFormat: {0}, {1}... replaced by args. */
	public static String fmt(String pattern, Object... args) { return MessageFormat.format(pattern.replace("'", "''"), args); }

	/** s without diacritics ("é" becomes "e"). */
	public static String withoutAccent(String s)
	{
		if (s == null) return null;
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/**
	 * s reduced to its letters and digits (accents dropped), cut or right-padded with '0' to
	 * exactly width characters, so it can stand in a fixed-width identifier.
	 */
	public static String cleanAndFormat(String s, int width)
	{
		String c = s == null ? "" : withoutAccent(s).replaceAll("[^A-Za-z0-9]", "");
		if (c.length() > width) return c.substring(0, width);
		StringBuilder sb = new StringBuilder(c);
		while (sb.length() < width) sb.append('0');
		return sb.toString();
	}

	/** path ending with the file separator. */
	public static String addPathSeparator(String path)
	{
		if (path == null) return File.separator;
		return path.endsWith("/") || path.endsWith("\\") ? path : path + File.separator;
	}

	// ------------------------------------------------------------------ user units

	/** A distance given in metres, in the user's length unit, with its unit. */
	public static String getStringDistance(double meters)
	{
		return Measurable.LENGTH_GENERIC.getCurrent().prettyPrint(UnitOfLength.METRE.convertTo(meters, Measurable.LENGTH_GENERIC.getCurrent()));
	}

	public static String getStringDistance(float meters) { return getStringDistance((double) meters); }

	/** A distance given in metres, in the given unit with its name. */
	public static String getStringDistance(double meters, UnitOfLength unit)
	{
		return unit.prettyPrint(UnitOfLength.METRE.convertTo(meters, unit));
	}

	public static String getStringDistance(Double meters) { return meters == null ? "" : getStringDistance(meters.doubleValue()); }

	/**
	 * A distance given in metres, with nbDecimals decimals, in the metric system (0, metres) or
	 * the imperial one (any other value, feet).
	 */
	public static String getStringDistance(double meters, int nbDecimals, int metricSystem)
	{
		UnitOfLength u = metricSystem == 0 ? UnitOfLength.METRE : UnitOfLength.FOOT;
		return u.prettyPrint(UnitOfLength.METRE.convertTo(meters, u), nbDecimals);
	}

	/** A distance given in metres, in the user's length unit, without the unit. */
	public static String getStringDistanceNumberOnly(double meters)
	{
		return Measurable.LENGTH_GENERIC.getCurrent().prettyPrintNumberOnly(UnitOfLength.METRE.convertTo(meters, Measurable.LENGTH_GENERIC.getCurrent()));
	}

	/** An angle given in radians, in the user's angle unit, with nbDecimals decimals. */
	public static String getStringAngle(double radians, int nbDecimals)
	{
		return Measurable.ANGLE_GENERIC.getCurrent().prettyPrint(UnitOfAngle.RADIAN.convertTo(radians, Measurable.ANGLE_GENERIC.getCurrent()), nbDecimals);
	}

	/** An angle given in unit, printed with the unit's name. */
	public static String getStringAngle(double angle, UnitOfAngle unit)
	{
		return unit.prettyPrint(angle);
	}

	/** "x<delim>y<delim>z" of a point given in metres, in the user's length unit with units. */
	public static String getStringCoordinates(double x, double y, double z, String delim)
	{
		return getStringDistance(x) + delim + getStringDistance(y) + delim + getStringDistance(z);
	}

	public static String getStringCoordinatesNoUnit(double x, double y, double z, String delim)
	{
		return getStringDistanceNumberOnly(x) + delim + getStringDistanceNumberOnly(y) + delim + getStringDistanceNumberOnly(z);
	}

	// ------------------------------------------------------------------ files

	/** Deletes a file, or a directory with all it holds; IOException when something is left. */
	public static void delete(File f) throws IOException
	{
		if (f == null || !f.exists()) return;
		File[] children = f.isDirectory() ? f.listFiles() : null;
		if (children != null)
			for (File c : children)
				delete(c);
		if (!f.delete())
			throw new IOException("cannot delete " + f);
	}

	/**
	 * Deletes the files of directory whose name starts with prefix (and, with bRecursive, those of
	 * its sub-directories).
	 */
	public static void deletePrefixedFiles(String directory, String prefix, boolean bRecursive)
	{
		File[] files = new File(directory).listFiles();
		if (files == null) return;
		for (File f : files)
		{
			if (f.isDirectory())
			{
				if (bRecursive) deletePrefixedFiles(f.getPath(), prefix, true);
			}
			else if (f.getName().startsWith(prefix))
				f.delete();
		}
	}

	/** A new modifiable list holding the elements of the array (empty for null). */
	public static <T> List<T> listCloneOf(T[] values) { return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values)); }

	/** "dX: ..&lt;delim&gt;dY: ..&lt;delim&gt;dZ: .." of a displacement given in pivot units, in the unit of m. */
	public static String getStringDeltas(double dx, double dy, double dz, String delim, Measurable m)
	{
		util.units.IRvUnit u = m.getCurrent(), pivot = m.getDimension().getDefault();
		return "dX: " + u.prettyPrint(u.convertFrom(dx, pivot)) + delim + "dY: " + u.prettyPrint(u.convertFrom(dy, pivot)) + delim + "dZ: "
				+ u.prettyPrint(u.convertFrom(dz, pivot));
	}

	/**
	 * Starts the external program exe (a host program, not part of this one) with the argument
	 * "key=value", without waiting for it; false when it cannot be started.
	 */
	public static boolean launchExternalApp(String exe, String key, String value)
	{
		try
		{
			new ProcessBuilder(exe, key + "=" + value).inheritIO().start();
			return true;
		}
		catch (IOException | RuntimeException e)
		{
			if (util.logging.Rvlog.logger != null)
				util.logging.Rvlog.logger.error("cannot launch " + exe + " : " + e);
			return false;
		}
	}
}
