/*
 * Thin subclasses of the vecmath Matrix3f, Matrix3d, Matrix4f and Matrix4d types that add only
 * constructors, an identity factory on the 4x4 types and copy methods. All arithmetic is
 * inherited, so these types mix freely with plain vecmath matrices and Java3D.
 */
package tuples;

import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Quat4d;

/** The project's matrices: Java3D vecmath matrices, named by size and precision. */
public final class Matrices
{
	private Matrices() {}

	/** 4x4 double matrix (homogeneous transform). */
	public static class Mat4d extends Matrix4d
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Like the vecmath parent, this builds an all-zero matrix, not the identity; use
		 * identity() when a neutral transform is needed.
		 */
		public Mat4d() { super(); }
		public Mat4d(double[] v) { super(v); }
		public Mat4d(Matrix4d m) { super(m); }
		public Mat4d(Matrix4f m) { super(m); }
		/**
		 * The upper 3x3 becomes rot times scale, the last column becomes t, and the bottom row
		 * becomes 0 0 0 1; e.g. an identity rot, t (1,2,3) and scale 2 give a matrix that maps
		 * (1,0,0) to (3,2,3).
		 */
		public Mat4d(Matrix3d rot, org.jogamp.vecmath.Vector3d t, double scale) { super(rot, t, scale); }
		public Mat4d(Quat4d q, org.jogamp.vecmath.Vector3d t, double scale) { super(q, t, scale); }
		/**
		 * Arguments are row-major, so m03, m13 and m23 hold the translation of a homogeneous
		 * transform.
		 */
		public Mat4d(double m00, double m01, double m02, double m03, double m10, double m11, double m12, double m13,
				double m20, double m21, double m22, double m23, double m30, double m31, double m32, double m33)
		{
			super(m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33);
		}

		public static Mat4d identity() { Mat4d m = new Mat4d(); m.setIdentity(); return m; }

		/**
		 * Returns a new independent matrix, so changing the copy leaves this one as it was.
		 */
		public Mat4d copy() { return new Mat4d(this); }
	}

	/** 4x4 float matrix (homogeneous transform). */
	public static class Mat4f extends Matrix4f
	{
		private static final long serialVersionUID = 1L;

		public Mat4f() { super(); }
		public Mat4f(float[] v) { super(v); }
		/**
		 * Narrows each double element of m to float.
		 */
		public Mat4f(Matrix4d m) { super(m); }
		public Mat4f(Matrix4f m) { super(m); }
		public Mat4f(Matrix3f rot, org.jogamp.vecmath.Vector3f t, float scale) { super(rot, t, scale); }
		public Mat4f(float m00, float m01, float m02, float m03, float m10, float m11, float m12, float m13,
				float m20, float m21, float m22, float m23, float m30, float m31, float m32, float m33)
		{
			super(m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33);
		}

		public static Mat4f identity() { Mat4f m = new Mat4f(); m.setIdentity(); return m; }

		public Mat4f copy() { return new Mat4f(this); }
	}

	/** 3x3 float matrix (rotation / scale). */
	public static class Mat3f extends Matrix3f
	{
		private static final long serialVersionUID = 1L;

		public Mat3f() { super(); }
		public Mat3f(float[] v) { super(v); }
		public Mat3f(Matrix3d m) { super(m); }
		public Mat3f(Matrix3f m) { super(m); }
		public Mat3f(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22)
		{
			super(m00, m01, m02, m10, m11, m12, m20, m21, m22);
		}
	}

	/** 3x3 double matrix (rotation / scale). */
	public static class Matd extends Matrix3d
	{
		private static final long serialVersionUID = 1L;

		public Matd() { super(); }
		public Matd(double[] v) { super(v); }
		public Matd(Matrix3d m) { super(m); }
		public Matd(Matrix3f m) { super(m); }
		/**
		 * Starts from a zero matrix, then sets the rotation of the axis-angle; an axis (0,0,1)
		 * with angle pi/2 maps (1,0,0) to (0,1,0).
		 */
		public Matd(AxisAngle4d a) { super(); set(a); }
		public Matd(double m00, double m01, double m02, double m10, double m11, double m12, double m20, double m21, double m22)
		{
			super(m00, m01, m02, m10, m11, m12, m20, m21, m22);
		}
	}
}
