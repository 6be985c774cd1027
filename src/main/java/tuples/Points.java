/*
 * Wraps each vecmath point type in a subclass whose constructors mirror the parent's. The 3D
 * double and float points also implement Point3, and the 2D points Point2, so callers can read
 * coordinates as double or float without knowing the precision. The integer 3D point and the 4D
 * points add only constructors. Converting between precisions goes through the Tuple3 defaults or
 * the overriding methods here, which return a fresh object each time.
 */
package tuples;

import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Tuple3i;
import org.jogamp.vecmath.Tuple4d;
import org.jogamp.vecmath.Tuple4f;
import org.jogamp.vecmath.Tuple4i;

/**
 * The project's points: Java3D vecmath points (so they go straight to Java3D) with the
 * precision-independent access of {@link Tuple3} / {@link Point2}.
 */
public final class Points
{
	private Points() {}

	public static class Point3d extends org.jogamp.vecmath.Point3d implements Point3
	{
		private static final long serialVersionUID = 1L;

		public Point3d() { super(); }
		public Point3d(double x, double y, double z) { super(x, y, z); }
		public Point3d(double[] p) { super(p); }
		public Point3d(Tuple3d t) { super(t); }
		public Point3d(Tuple3f t) { super(t); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		@Override public double zd() { return z; }
		/**
		 * Plain setters beside the public fields x, y and z inherited from vecmath.
		 */
		public void x(double v) { x = v; }
		public void y(double v) { y = v; }
		public void z(double v) { z = v; }
		@Override public Point3d copy() { return new Point3d(this); }
		/**
		 * Overrides the Tuple3 default to copy this point's fields in one step; the result is a
		 * new object, never this.
		 */
		@Override public Point3d toPoint3d() { return new Point3d(this); }
	}

	public static class Point3f extends org.jogamp.vecmath.Point3f implements Point3
	{
		private static final long serialVersionUID = 1L;

		public Point3f() { super(); }
		public Point3f(float x, float y, float z) { super(x, y, z); }
		/**
		 * Lets double arguments be passed without casts; each is narrowed to float, so 0.1 is
		 * stored as the nearest float, not as 0.1 exactly.
		 */
		public Point3f(double x, double y, double z) { super((float) x, (float) y, (float) z); }
		public Point3f(float[] p) { super(p); }
		/**
		 * Narrows each double component of t to float.
		 */
		public Point3f(Tuple3d t) { super(t); }
		public Point3f(Tuple3f t) { super(t); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		@Override public double zd() { return z; }
		/**
		 * Return the float fields directly instead of using the Tuple3 default, which would widen
		 * to double and narrow back.
		 */
		@Override public float xf() { return x; }
		@Override public float yf() { return y; }
		@Override public float zf() { return z; }
		/**
		 * Narrow the given double to float before storing it.
		 */
		public void x(double v) { x = (float) v; }
		public void y(double v) { y = (float) v; }
		public void z(double v) { z = (float) v; }
		@Override public Point3f copy() { return new Point3f(this); }
		@Override public Point3f toPoint3f() { return new Point3f(this); }
	}

	/**
	 * Has no Point3 access, so xd() and the other Tuple3 methods are not available on it.
	 */
	public static class Point3i extends org.jogamp.vecmath.Point3i
	{
		private static final long serialVersionUID = 1L;

		public Point3i() { super(); }
		public Point3i(int x, int y, int z) { super(x, y, z); }
		public Point3i(int[] p) { super(p); }
		public Point3i(Tuple3i t) { super(t); }
	}

	public static class Point2d extends org.jogamp.vecmath.Point2d implements Point2
	{
		private static final long serialVersionUID = 1L;

		public Point2d() { super(); }
		public Point2d(double x, double y) { super(x, y); }
		public Point2d(double[] p) { super(p); }
		public Point2d(Tuple2d t) { super(t); }
		public Point2d(Tuple2f t) { super(t); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		/**
		 * Not an override: Point2 declares no copy method, so this new Point2d is reachable only
		 * through the concrete type.
		 */
		public Point2d copy() { return new Point2d(this); }
	}

	public static class Point2f extends org.jogamp.vecmath.Point2f implements Point2
	{
		private static final long serialVersionUID = 1L;

		public Point2f() { super(); }
		public Point2f(float x, float y) { super(x, y); }
		public Point2f(double x, double y) { super((float) x, (float) y); }
		public Point2f(float[] p) { super(p); }
		public Point2f(Tuple2d t) { super(t); }
		public Point2f(Tuple2f t) { super(t); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		public Point2f copy() { return new Point2f(this); }
	}

	public static class Point2i extends org.jogamp.vecmath.Point2i implements Point2
	{
		private static final long serialVersionUID = 1L;

		public Point2i() { super(); }
		public Point2i(int x, int y) { super(x, y); }
		public Point2i(int[] p) { super(p); }
		public Point2i(org.jogamp.vecmath.Tuple2i t) { super(t); }

		/**
		 * The int coordinates widen exactly to double.
		 */
		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		public Point2i copy() { return new Point2i(this); }
	}

	public static class Point4d extends org.jogamp.vecmath.Point4d
	{
		private static final long serialVersionUID = 1L;

		public Point4d() { super(); }
		public Point4d(double x, double y, double z, double w) { super(x, y, z, w); }
		public Point4d(double[] p) { super(p); }
		public Point4d(Tuple4d t) { super(t); }
		public Point4d(Tuple4f t) { super(t); }
		/**
		 * Following vecmath, x, y and z come from t and w is set to 1, making the point a
		 * homogeneous position.
		 */
		public Point4d(Tuple3d t) { super(t); }
	}

	public static class Point4f extends org.jogamp.vecmath.Point4f
	{
		private static final long serialVersionUID = 1L;

		public Point4f() { super(); }
		public Point4f(float x, float y, float z, float w) { super(x, y, z, w); }
		public Point4f(float[] p) { super(p); }
		public Point4f(Tuple4d t) { super(t); }
		public Point4f(Tuple4f t) { super(t); }
		/**
		 * Here too w is set to 1.
		 */
		public Point4f(Tuple3f t) { super(t); }
	}

	public static class Point4i extends org.jogamp.vecmath.Point4i
	{
		private static final long serialVersionUID = 1L;

		public Point4i() { super(); }
		public Point4i(int x, int y, int z, int w) { super(x, y, z, w); }
		public Point4i(int[] p) { super(p); }
		public Point4i(Tuple4i t) { super(t); }
	}
}
