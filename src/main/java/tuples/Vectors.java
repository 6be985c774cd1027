/*
 * Wraps each vecmath vector type in a subclass with matching constructors. The 3D vectors
 * implement Vector3, and hence Tuple3; the 2D vectors implement Point2, which gives double
 * coordinate access. The 2D double vector adds length control, and the 4D types add only
 * constructors.
 */
package tuples;

import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Tuple4d;
import org.jogamp.vecmath.Tuple4f;

/**
 * The project's vectors: Java3D vecmath vectors with the precision-independent access of
 * {@link Tuple3}.
 */
public final class Vectors
{
	private Vectors() {}

	public static class Vector3d extends org.jogamp.vecmath.Vector3d implements Vector3
	{
		private static final long serialVersionUID = 1L;

		public Vector3d() { super(); }
		public Vector3d(double x, double y, double z) { super(x, y, z); }
		public Vector3d(double[] v) { super(v); }
		/**
		 * Copies the components of t, whereas the from/to constructor subtracts: from (1,2,3) to
		 * (4,6,3) gives (3,4,0).
		 */
		public Vector3d(Tuple3d t) { super(t); }
		public Vector3d(Tuple3f t) { super(t); }
		/** The vector going from {@code from} to {@code to}. */
		public Vector3d(Tuple3d from, Tuple3d to) { super(to.x - from.x, to.y - from.y, to.z - from.z); }

		/** A new zero vector. */
		public static Vector3d zero() { return new Vector3d(); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		@Override public double zd() { return z; }
		/**
		 * A new vector of the same class, so changes to the copy never reach this one.
		 */
		@Override public Vector3d copy() { return new Vector3d(this); }
		@Override public Vector3d toVector3d() { return new Vector3d(this); }
	}

	public static class Vector3f extends org.jogamp.vecmath.Vector3f implements Vector3
	{
		private static final long serialVersionUID = 1L;

		public Vector3f() { super(); }
		public Vector3f(float x, float y, float z) { super(x, y, z); }
		/**
		 * Narrows each double to float, keeping only about seven significant digits.
		 */
		public Vector3f(double x, double y, double z) { super((float) x, (float) y, (float) z); }
		public Vector3f(float[] v) { super(v); }
		public Vector3f(Tuple3d t) { super(t); }
		public Vector3f(Tuple3f t) { super(t); }
		/** The vector going from {@code from} to {@code to}. */
		public Vector3f(Tuple3f from, Tuple3f to) { super(to.x - from.x, to.y - from.y, to.z - from.z); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		@Override public double zd() { return z; }
		/**
		 * Return the float fields as they are, skipping the round trip through double that the
		 * Tuple3 default makes.
		 */
		@Override public float xf() { return x; }
		@Override public float yf() { return y; }
		@Override public float zf() { return z; }
		@Override public Vector3f copy() { return new Vector3f(this); }
		@Override public Vector3f toVector3f() { return new Vector3f(this); }
	}

	/**
	 * Implements Point2 only for its xd and yd accessors; it is not a Vector3 and has no Tuple3
	 * access.
	 */
	public static class Vector2d extends org.jogamp.vecmath.Vector2d implements Point2
	{
		private static final long serialVersionUID = 1L;

		public Vector2d() { super(); }
		public Vector2d(double x, double y) { super(x, y); }
		public Vector2d(double[] v) { super(v); }
		public Vector2d(Tuple2d t) { super(t); }
		public Vector2d(Tuple2f t) { super(t); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
		/**
		 * Plain methods, since Point2 declares no float accessors.
		 */
		public float xf() { return (float) x; }
		public float yf() { return (float) y; }

		/** Scales the vector to the given length; false (unchanged) when it is zero. */
		public boolean setLength(double len)
		{
			// A zero vector has no direction to scale, so it is left unchanged; otherwise (3,4)
			// with len 10 has length 5, is scaled by 2 and becomes (6,8).
			double l = length();
			if (l == 0) return false;
			scale(len / l);
			return true;
		}

		/** Shortens the vector to maxLength when it is longer. */
		public void clampLength(double maxLength)
		{
			// Only a vector longer than maxLength is scaled: (6,8) with maxLength 5 is scaled by
			// 0.5 to (3,4), while (1,1) stays as it is; the l > 0 test keeps the division away
			// from a zero length.
			double l = length();
			if (l > maxLength && l > 0) scale(maxLength / l);
		}
	}

	public static class Vector2f extends org.jogamp.vecmath.Vector2f implements Point2
	{
		private static final long serialVersionUID = 1L;

		public Vector2f() { super(); }
		public Vector2f(float x, float y) { super(x, y); }
		public Vector2f(float[] v) { super(v); }
		public Vector2f(Tuple2d t) { super(t); }
		public Vector2f(Tuple2f t) { super(t); }

		@Override public double xd() { return x; }
		@Override public double yd() { return y; }
	}

	public static class Vector4d extends org.jogamp.vecmath.Vector4d
	{
		private static final long serialVersionUID = 1L;

		public Vector4d() { super(); }
		public Vector4d(double x, double y, double z, double w) { super(x, y, z, w); }
		public Vector4d(double[] v) { super(v); }
		public Vector4d(Tuple4d t) { super(t); }
		public Vector4d(Tuple4f t) { super(t); }
		/**
		 * Following vecmath, w is set to 0, so the vector stays a direction that a translation
		 * does not move.
		 */
		public Vector4d(Tuple3d t) { super(t); }
	}

	public static class Vector4f extends org.jogamp.vecmath.Vector4f
	{
		private static final long serialVersionUID = 1L;

		public Vector4f() { super(); }
		public Vector4f(float x, float y, float z, float w) { super(x, y, z, w); }
		public Vector4f(float[] v) { super(v); }
		public Vector4f(Tuple4d t) { super(t); }
		public Vector4f(Tuple4f t) { super(t); }
		/**
		 * Here too w is set to 0.
		 */
		public Vector4f(Tuple3f t) { super(t); }
	}
}
