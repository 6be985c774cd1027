package util.geom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

/**
 * Static 4x4 matrix maths on homogeneous transforms (column vectors: p' = M p, translation in
 * the last column), Euler angles, spherical coordinates, and the text and binary forms of
 * matrices.
 *
 * <p>Euler angles (x, y, z) are the roll about X, pitch about Y and yaw about Z of
 * R = Rz(z) Ry(y) Rx(x). Spherical coordinates (theta, phi) are the azimuth in [0, 2pi) about Z
 * from X, and the elevation in [-pi/2, pi/2] from the XY plane.
 */
public final class RvMatrixTransformation
{
	private RvMatrixTransformation() {}

	private static final Matrices.Mat4d IDENTITY_4D = Matrices.Mat4d.identity();
	private static final Matrices.Mat4f IDENTITY_4F = Matrices.Mat4f.identity();

	// ------------------------------------------------------------------ identities

	public static Matrices.Mat4d createIdentityMatrix() { return Matrices.Mat4d.identity(); }
	public static Matrices.Mat4f createIdentityMatrix_4f() { return Matrices.Mat4f.identity(); }
	public static Matrices.Mat4d getIdentity4d() { return Matrices.Mat4d.identity(); }
	public static Matrices.Mat4f getIdentity4f() { return Matrices.Mat4f.identity(); }

	/** A shared identity: never to be changed by the caller. */
	public static Matrices.Mat4d getIdentity4dByRef() { return IDENTITY_4D; }

	/** A shared identity: never to be changed by the caller. */
	public static Matrices.Mat4f getIdentity4fByRef() { return IDENTITY_4F; }

	// ------------------------------------------------------------------ products, inverses

	/** a b: b applied first; a null factor is left out (the identity when both are). */
	public static Matrices.Mat4d prod(Matrix4d a, Matrix4d b) { return prod(new Matrix4d[] { a, b }); }

	public static Matrices.Mat4d prod(Matrix4d a, Matrix4f b) { return prod(new Matrix4d[] { a, b == null ? null : new Matrix4d(b) }); }

	public static Matrices.Mat4f prod(Matrix4f a, Matrix4f b) { return prod(new Matrix4f[] { a, b }); }

	/** a b c, c applied first; null factors are left out. */
	public static Matrices.Mat4d prod(Matrix4d a, Matrix4d b, Matrix4d c) { return prod(new Matrix4d[] { a, b, c }); }

	public static Matrices.Mat4d prod(Matrix4d a, Matrix4d b, Matrix4f c) { return prod(new Matrix4d[] { a, b, c == null ? null : new Matrix4d(c) }); }

	/** The product of the matrices in order (the last applied first); null ones are left out. */
	public static Matrices.Mat4d prod(Matrix4d... ms)
	{
		Matrices.Mat4d r = Matrices.Mat4d.identity();
		for (Matrix4d m : ms)
			if (m != null)
				r.mul(m);
		return r;
	}

	public static Matrices.Mat4f prod(Matrix4f... ms)
	{
		Matrices.Mat4f r = Matrices.Mat4f.identity();
		for (Matrix4f m : ms)
			if (m != null)
				r.mul(m);
		return r;
	}

	/** A new inverse of m; null for null. */
	public static Matrices.Mat4d invert(Matrix4d m)
	{
		if (m == null)
			return null;
		Matrices.Mat4d r = new Matrices.Mat4d(m);
		r.invert();
		return r;
	}

	public static Matrices.Mat4f invert(Matrix4f m)
	{
		if (m == null)
			return null;
		Matrices.Mat4f r = new Matrices.Mat4f(m);
		r.invert();
		return r;
	}

	/** s m: the whole transform, translation included, scaled by s. */
	public static Matrices.Mat4d scale(Matrix4d m, double s)
	{
		Matrices.Mat4d sc = Matrices.Mat4d.identity();
		sc.m00 = sc.m11 = sc.m22 = s;
		return prod(sc, m);
	}

	// ------------------------------------------------------------------ applying (a null matrix: the identity)

	public static double getTransformedX(double x, double y, double z, double w, Matrix4d m) { return m == null ? x : m.m00 * x + m.m01 * y + m.m02 * z + m.m03 * w; }
	public static double getTransformedY(double x, double y, double z, double w, Matrix4d m) { return m == null ? y : m.m10 * x + m.m11 * y + m.m12 * z + m.m13 * w; }
	public static double getTransformedZ(double x, double y, double z, double w, Matrix4d m) { return m == null ? z : m.m20 * x + m.m21 * y + m.m22 * z + m.m23 * w; }
	public static double getTransformedX(double x, double y, double z, double w, Matrix4f m) { return m == null ? x : m.m00 * x + m.m01 * y + m.m02 * z + m.m03 * w; }
	public static double getTransformedY(double x, double y, double z, double w, Matrix4f m) { return m == null ? y : m.m10 * x + m.m11 * y + m.m12 * z + m.m13 * w; }
	public static double getTransformedZ(double x, double y, double z, double w, Matrix4f m) { return m == null ? z : m.m20 * x + m.m21 * y + m.m22 * z + m.m23 * w; }

	/** m applied to the point p (a new point). */
	public static Points.Point3d getTransformed(Points.Point3d p, Matrix4d m)
	{
		return new Points.Point3d(getTransformedX(p.x, p.y, p.z, 1, m), getTransformedY(p.x, p.y, p.z, 1, m), getTransformedZ(p.x, p.y, p.z, 1, m));
	}

	public static Points.Point3d getTransformed(Points.Point3d p, Matrix4f m)
	{
		return new Points.Point3d(getTransformedX(p.x, p.y, p.z, 1, m), getTransformedY(p.x, p.y, p.z, 1, m), getTransformedZ(p.x, p.y, p.z, 1, m));
	}

	/** m applied to the vector v, translation left out (a new vector). */
	public static Vectors.Vector3d getTransformed(Vectors.Vector3d v, Matrix4d m)
	{
		return new Vectors.Vector3d(getTransformedX(v.x, v.y, v.z, 0, m), getTransformedY(v.x, v.y, v.z, 0, m), getTransformedZ(v.x, v.y, v.z, 0, m));
	}

	public static Vectors.Vector3d getTransformed(Vectors.Vector3d v, Matrix4f m)
	{
		return new Vectors.Vector3d(getTransformedX(v.x, v.y, v.z, 0, m), getTransformedY(v.x, v.y, v.z, 0, m), getTransformedZ(v.x, v.y, v.z, 0, m));
	}

	// ------------------------------------------------------------------ parts

	public static Points.Point3d getTranslation(Matrix4d m) { return new Points.Point3d(m.m03, m.m13, m.m23); }
	public static Points.Point3f getTranslation(Matrix4f m) { return new Points.Point3f(m.m03, m.m13, m.m23); }

	public static void setTranslation(Matrix4d m, Tuple3d t) { m.m03 = t.x; m.m13 = t.y; m.m23 = t.z; }
	public static void setTranslation(Matrix4d m, double x, double y, double z) { m.m03 = x; m.m13 = y; m.m23 = z; }
	public static void setTranslation(Matrix4f m, float x, float y, float z) { m.m03 = x; m.m13 = y; m.m23 = z; }
	public static void setTranslation(Matrix4f m, Tuple3d t) { setTranslation(m, (float) t.x, (float) t.y, (float) t.z); }

	public static Vectors.Vector3d getAxisX(Matrix4d m) { return new Vectors.Vector3d(m.m00, m.m10, m.m20); }
	public static Vectors.Vector3d getAxisY(Matrix4d m) { return new Vectors.Vector3d(m.m01, m.m11, m.m21); }
	public static Vectors.Vector3d getAxisZ(Matrix4d m) { return new Vectors.Vector3d(m.m02, m.m12, m.m22); }
	public static void getAxisX(Matrix4f m, Tuple3f out) { out.set(m.m00, m.m10, m.m20); }
	public static void getAxisY(Matrix4f m, Tuple3f out) { out.set(m.m01, m.m11, m.m21); }
	public static void getAxisZ(Matrix4f m, Tuple3f out) { out.set(m.m02, m.m12, m.m22); }

	public static void setAxisX(Matrix4d m, Tuple3d v) { m.m00 = v.x; m.m10 = v.y; m.m20 = v.z; }
	public static void setAxisY(Matrix4d m, Tuple3d v) { m.m01 = v.x; m.m11 = v.y; m.m21 = v.z; }
	public static void setAxisZ(Matrix4d m, Tuple3d v) { m.m02 = v.x; m.m12 = v.y; m.m22 = v.z; }

	/** Sets the column of m that iAxis names (T: the translation). */
	public static void setAxis(Matrix4d m, Tuple3d v, RvCartesianSystem.AxisIndex iAxis)
	{
		switch (iAxis)
		{
		case U: setAxisX(m, v); break;
		case V: setAxisY(m, v); break;
		case W: setAxisZ(m, v); break;
		default: setTranslation(m, v); break;
		}
	}

	/** Column i of the 3x3 matrix. */
	public static Vectors.Vector3d getColumn(int i, Matrix3f m)
	{
		float[] c = new float[3];
		m.getColumn(i, c);
		return new Vectors.Vector3d(c[0], c[1], c[2]);
	}

	/** Copies the rotation part of src into dst (its translation kept); returns dst. */
	public static Matrix4f copyRotation(Matrix4f dst, Matrix3f src)
	{
		dst.m00 = src.m00; dst.m01 = src.m01; dst.m02 = src.m02;
		dst.m10 = src.m10; dst.m11 = src.m11; dst.m12 = src.m12;
		dst.m20 = src.m20; dst.m21 = src.m21; dst.m22 = src.m22;
		return dst;
	}

	/** Copies the rotation part of src into dst; returns dst. */
	public static <M extends Matrix3f> M copyRotation(M dst, Matrix4f src)
	{
		dst.m00 = src.m00; dst.m01 = src.m01; dst.m02 = src.m02;
		dst.m10 = src.m10; dst.m11 = src.m11; dst.m12 = src.m12;
		dst.m20 = src.m20; dst.m21 = src.m21; dst.m22 = src.m22;
		return dst;
	}

	/** Copies the rotation part of src into dst (dst's translation kept); returns dst. */
	public static <M extends Matrix4d> M copyRotation(M dst, Matrix4d src)
	{
		dst.m00 = src.m00; dst.m01 = src.m01; dst.m02 = src.m02;
		dst.m10 = src.m10; dst.m11 = src.m11; dst.m12 = src.m12;
		dst.m20 = src.m20; dst.m21 = src.m21; dst.m22 = src.m22;
		return dst;
	}

	/** m with its translation removed (a new matrix). */
	public static Matrices.Mat4d getRotationMatrix4(Matrix4d m)
	{
		Matrices.Mat4d r = new Matrices.Mat4d(m);
		r.m03 = r.m13 = r.m23 = 0;
		return r;
	}

	/** Whether the 3x3 part of m (not scaled) differs from the identity. */
	public static boolean unscaledMatrixHasRotation(Matrix4d m)
	{
		final double eps = 1e-12;
		return Math.abs(m.m01) > eps || Math.abs(m.m02) > eps || Math.abs(m.m10) > eps || Math.abs(m.m12) > eps || Math.abs(m.m20) > eps
				|| Math.abs(m.m21) > eps || Math.abs(m.m00 - 1) > eps || Math.abs(m.m11 - 1) > eps || Math.abs(m.m22 - 1) > eps;
	}

	/**
	 * Replaces the rotation part of m by the nearest orthonormal one (Gram-Schmidt from X then
	 * Y), the identity when it is degenerate; the translation is kept.
	 */
	public static void restoreRotation(Matrix4f m)
	{
		Vectors.Vector3d x = new Vectors.Vector3d(m.m00, m.m10, m.m20);
		Vectors.Vector3d y = new Vectors.Vector3d(m.m01, m.m11, m.m21);
		Vectors.Vector3d z = new Vectors.Vector3d();
		boolean ok = x.length() > 1e-9;
		if (ok)
		{
			x.normalize();
			y.scaleAdd(-y.dot(x), x, y);
			ok = y.length() > 1e-9;
		}
		if (ok)
		{
			y.normalize();
			z.cross(x, y);
		}
		else
		{
			x.set(1, 0, 0);
			y.set(0, 1, 0);
			z.set(0, 0, 1);
		}
		m.m00 = (float) x.x; m.m10 = (float) x.y; m.m20 = (float) x.z;
		m.m01 = (float) y.x; m.m11 = (float) y.y; m.m21 = (float) y.z;
		m.m02 = (float) z.x; m.m12 = (float) z.y; m.m22 = (float) z.z;
	}

	/**
	 * The frame of m stood upright in the engine frame (Y up): Y becomes the vertical, Z the
	 * horizontal part of its Z (or of X when Z is vertical), X = Y x Z; the translation is kept.
	 */
	public static Matrices.Mat4d standVerticalInMotor(Matrix4d m)
	{
		Vectors.Vector3d y = new Vectors.Vector3d(0, 1, 0);
		Vectors.Vector3d z = new Vectors.Vector3d(m.m02, 0, m.m22);
		Vectors.Vector3d x = new Vectors.Vector3d();
		if (z.length() < 1e-9)
		{
			x.set(m.m00, 0, m.m20);
			if (x.length() < 1e-9)
				x.set(1, 0, 0);
			x.normalize();
			z.cross(x, y);
		}
		else
		{
			z.normalize();
			x.cross(y, z);
		}
		Matrices.Mat4d r = new Matrices.Mat4d(m);
		setAxisX(r, x);
		setAxisY(r, y);
		setAxisZ(r, z);
		return r;
	}

	/** Turns the frame of m about its own Y axis by angle (m = m Ry(angle)). */
	public static void rotY(Matrix4d m, double angle)
	{
		Matrix4d r = new Matrix4d();
		r.rotY(angle);
		m.mul(r);
	}

	// ------------------------------------------------------------------ building

	/** The transform whose columns are the axes and the centre. */
	public static Matrices.Mat4f getTransformationMatrix(Tuple3f center, Tuple3f axisX, Tuple3f axisY, Tuple3f axisZ)
	{
		return new Matrices.Mat4f(axisX.x, axisY.x, axisZ.x, center.x, axisX.y, axisY.y, axisZ.y, center.y, axisX.z, axisY.z, axisZ.z, center.z, 0, 0, 0, 1);
	}

	/** Same as {@link #getTransformationMatrix_4d(Tuple3d, Tuple3d, Tuple3d, Tuple3d)}. */
	public static Matrices.Mat4d getTransformationMatrix(Tuple3d center, Tuple3d axisX, Tuple3d axisY, Tuple3d axisZ)
	{
		return getTransformationMatrix_4d(center, axisX, axisY, axisZ);
	}

	public static Matrices.Mat4d getTransformationMatrix_4d(Tuple3d center, Tuple3d axisX, Tuple3d axisY, Tuple3d axisZ)
	{
		return new Matrices.Mat4d(axisX.x, axisY.x, axisZ.x, center.x, axisX.y, axisY.y, axisZ.y, center.y, axisX.z, axisY.z, axisZ.z, center.z, 0, 0, 0, 1);
	}

	/** The rotation of angle radians about the axis through pivot. */
	public static Matrices.Mat4d getTransformationMatrix(Tuple3d axis, double angle, Tuple3d pivot)
	{
		return getTransformationMatrix(0, 0, 0, angle, axis.x, axis.y, axis.z, pivot.x, pivot.y, pivot.z, 1, 1, 1);
	}

	public static Matrices.Mat4d getTransformationMatrix_4d(Tuple3f axis, double angle, Tuple3f pivot)
	{
		return getTransformationMatrix(0, 0, 0, angle, axis.x, axis.y, axis.z, pivot.x, pivot.y, pivot.z, 1, 1, 1);
	}

	/**
	 * T(t) T(pivot) R(axis, angle) S(scale) T(-pivot): scaling and rotation about the pivot, then
	 * the translation t.
	 */
	public static Matrices.Mat4d getTransformationMatrix(double tx, double ty, double tz, double angle, double ax, double ay, double az,
			double px, double py, double pz, double sx, double sy, double sz)
	{
		Matrices.Mat4d rs = Matrices.Mat4d.identity();
		Vectors.Vector3d axis = new Vectors.Vector3d(ax, ay, az);
		if (axis.lengthSquared() > 0 && angle != 0)
		{
			axis.normalize();
			rs.set(new AxisAngle4d(axis, angle));
		}
		Matrix4d s = new Matrix4d();
		s.setIdentity();
		s.m00 = sx; s.m11 = sy; s.m22 = sz;
		rs.mul(s);
		// translation part: t + pivot - RS pivot
		double qx = getTransformedX(px, py, pz, 1, rs), qy = getTransformedY(px, py, pz, 1, rs), qz = getTransformedZ(px, py, pz, 1, rs);
		rs.m03 = tx + px - qx;
		rs.m13 = ty + py - qy;
		rs.m23 = tz + pz - qz;
		return rs;
	}

	/** The rotation of angle radians about axis applied to the frame (x, y, z), as a matrix of columns x', y', z'. */
	public static Matrices.Mat4d rotate(Tuple3d axis, double angle, Tuple3d x, Tuple3d y, Tuple3d z)
	{
		Matrices.Mat4d r = getTransformationMatrix(axis, angle, new Points.Point3d());
		Matrices.Mat4d frame = getTransformationMatrix_4d(new Points.Point3d(), x, y, z);
		return prod(r, frame);
	}

	/** m followed by... m R(rollPitchYaw): the rotation applied in the frame of m. */
	public static Matrices.Mat4d applyRotation(Matrix4d m, Tuple3d rollPitchYaw)
	{
		Matrix4d r = new Matrix4d();
		r.setIdentity();
		r.setRotation(getRotationMatrix(rollPitchYaw));
		return prod(m, r);
	}

	/** v turned by angle radians about axis (unit), by Rodrigues' formula. */
	public static Vectors.Vector3d rotateVectorFast(Tuple3d v, Tuple3d axis, double angle)
	{
		double c = Math.cos(angle), s = Math.sin(angle);
		double kv = axis.x * v.x + axis.y * v.y + axis.z * v.z;
		double cx = axis.y * v.z - axis.z * v.y, cy = axis.z * v.x - axis.x * v.z, cz = axis.x * v.y - axis.y * v.x;
		return new Vectors.Vector3d(v.x * c + cx * s + axis.x * kv * (1 - c), v.y * c + cy * s + axis.y * kv * (1 - c),
				v.z * c + cz * s + axis.z * kv * (1 - c));
	}

	/** A TransformGroup holding m, which may be changed afterwards. */
	public static TransformGroup createInstanceFullMatrixTransformGroup(Matrix4f m)
	{
		TransformGroup tg = new TransformGroup(new Transform3D(m));
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		return tg;
	}

	// ------------------------------------------------------------------ angles

	/** R = Rz(z) Ry(y) Rx(x) of the Euler angles (x, y, z). */
	public static Matrices.Matd getRotationMatrix(Tuple3d rollPitchYaw)
	{
		Matrix3d rx = new Matrix3d(), ry = new Matrix3d(), rz = new Matrix3d();
		rx.rotX(rollPitchYaw.x);
		ry.rotY(rollPitchYaw.y);
		rz.rotZ(rollPitchYaw.z);
		Matrices.Matd r = new Matrices.Matd(rz);
		r.mul(ry);
		r.mul(rx);
		return r;
	}

	private static Vectors.Vector3d eulerOf(double m00, double m10, double m20, double m21, double m22, double m01, double m11)
	{
		double sy = -m20;
		if (sy > 1) sy = 1;
		if (sy < -1) sy = -1;
		double y = Math.asin(sy);
		if (Math.abs(sy) > 1 - 1e-12)
		{
			// gimbal lock: roll and yaw turn about the same axis; all of it goes to yaw
			return new Vectors.Vector3d(0, y, Math.atan2(-m01, m11));
		}
		return new Vectors.Vector3d(Math.atan2(m21, m22), y, Math.atan2(m10, m00));
	}

	/** The Euler angles (x, y, z) of the rotation part of m (unit axes assumed). */
	public static Vectors.Vector3d getRollPitchYaw(Matrix4f m) { return eulerOf(m.m00, m.m10, m.m20, m.m21, m.m22, m.m01, m.m11); }

	public static Vectors.Vector3d getRollPitchYaw(Matrix4d m) { return eulerOf(m.m00, m.m10, m.m20, m.m21, m.m22, m.m01, m.m11); }

	/** The Euler angles of m, with x and z in (-pi, pi] and y in [-pi/2, pi/2]. */
	public static Vectors.Vector3d getRollPitchYawConstrained(Matrix4d m) { return getRollPitchYaw(m); }

	/** The Euler angles {x, y, z} of m, in radians. */
	public static double[] getAngles(Matrix4d m)
	{
		Vectors.Vector3d a = getRollPitchYaw(m);
		return new double[] { a.x, a.y, a.z };
	}

	/** The axis and angle of the rotation part of m. */
	public static AxisAngle4d getAxisAngle(Matrix4d m)
	{
		Matrix3d r = new Matrix3d();
		m.getRotationScale(r);
		r.normalize();
		AxisAngle4d a = new AxisAngle4d();
		a.set(r);
		return a;
	}

	/** The angle in [0, pi] between u and v. */
	public static double getRotationAngle(Tuple3d u, Tuple3d v)
	{
		return new Vectors.Vector3d(u).angle(new Vectors.Vector3d(v));
	}

	/** (axis, angle) turning from onto to: unit axis u x v in x, y, z, the angle in w; null when one is zero. */
	public static Vectors.Vector4d getAxisAngle_Vector4(Tuple3d from, Tuple3d to)
	{
		Vectors.Vector3d u = new Vectors.Vector3d(from), v = new Vectors.Vector3d(to);
		if (u.length() == 0 || v.length() == 0)
			return null;
		double angle = u.angle(v);
		Vectors.Vector3d axis = new Vectors.Vector3d();
		axis.cross(u, v);
		if (axis.length() < 1e-12)
		{
			if (angle < 1e-9)
				return new Vectors.Vector4d(0, 0, 1, 0);
			axis = RvCartesianSystem.getGenericPlaneAxis(u, false)[0];
		}
		axis.normalize();
		return new Vectors.Vector4d(axis.x, axis.y, axis.z, angle);
	}

	// ------------------------------------------------------------------ spherical

	/** (theta, phi) of the direction p. */
	public static Points.Point2d getSphericalCoordinates(Tuple3d p)
	{
		Points.Point2d r = new Points.Point2d();
		getSphericalCoordinatesFast(p.x, p.y, p.z, r);
		return r;
	}

	public static void getSphericalCoordinatesFast(double x, double y, double z, Tuple2d out)
	{
		double theta = Math.atan2(y, x);
		if (theta < 0)
			theta += 2 * Math.PI;
		double phi = Math.atan2(z, Math.sqrt(x * x + y * y));
		out.set(theta, phi);
	}

	public static Points.Point3d sphericalCoordinatesToCartesianCordinatesOnUnitSphere(Tuple2d thetaPhi)
	{
		return sphericalCoordinatesToCartesianCordinatesOnUnitSphere(thetaPhi.x, thetaPhi.y, new Points.Point3d());
	}

	/** Writes into out (and returns) the unit direction of (theta, phi). */
	public static <T extends Tuple3d> T sphericalCoordinatesToCartesianCordinatesOnUnitSphere(double theta, double phi, T out)
	{
		double c = Math.cos(phi);
		out.set(c * Math.cos(theta), c * Math.sin(theta), Math.sin(phi));
		return out;
	}

	// ------------------------------------------------------------------ text

	/** The 16 coefficients, row by row, separated by spaces: read back by {@link #parseMatrix(String)}. */
	public static String getStringMatrix(Matrix4d m)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				sb.append(i + j == 0 ? "" : " ").append(m.getElement(i, j));
		return sb.toString();
	}

	public static String toString(Matrix4d m) { return m == null ? "null" : getStringMatrix(m); }

	public static String toString(Matrix4f m) { return m == null ? "null" : getStringMatrix(new Matrix4d(m)); }

	/** Reads 16 (or 12, the last row then 0 0 0 1) numbers row by row; null when s holds fewer. */
	public static Matrices.Mat4d parseMatrix(String s)
	{
		if (s == null)
			return null;
		String[] p = s.trim().split("[\\s,;]+");
		if (p.length < 12)
			return null;
		Matrices.Mat4d m = Matrices.Mat4d.identity();
		try
		{
			int n = p.length >= 16 ? 16 : 12;
			for (int k = 0; k < n; k++)
				m.setElement(k / 4, k % 4, Double.parseDouble(p[k]));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return m;
	}

	/** "TRANSLATION::x y z", "AXIS X::x y z", "AXIS Y::...", "AXIS Z::...": read back by {@link #feedMatrix}. */
	public static List<String> getMatrixDescriptionAsList(Matrix4f m)
	{
		List<String> l = new ArrayList<>();
		l.add(String.format(Locale.ROOT, "TRANSLATION::%s %s %s", m.m03, m.m13, m.m23));
		l.add(String.format(Locale.ROOT, "AXIS X::%s %s %s", m.m00, m.m10, m.m20));
		l.add(String.format(Locale.ROOT, "AXIS Y::%s %s %s", m.m01, m.m11, m.m21));
		l.add(String.format(Locale.ROOT, "AXIS Z::%s %s %s", m.m02, m.m12, m.m22));
		return l;
	}

	/** Applies one line of {@link #getMatrixDescriptionAsList}, split on "::", to m. */
	public static void feedMatrix(String[] tagAndValue, Matrix4f m)
	{
		if (tagAndValue == null || tagAndValue.length < 2)
			return;
		String[] p = tagAndValue[1].trim().split("[\\s,;]+");
		if (p.length < 3)
			return;
		float x = Float.parseFloat(p[0]), y = Float.parseFloat(p[1]), z = Float.parseFloat(p[2]);
		switch (tagAndValue[0].trim())
		{
		case "TRANSLATION": m.m03 = x; m.m13 = y; m.m23 = z; break;
		case "AXIS X": m.m00 = x; m.m10 = y; m.m20 = z; break;
		case "AXIS Y": m.m01 = x; m.m11 = y; m.m21 = z; break;
		case "AXIS Z": m.m02 = x; m.m12 = y; m.m22 = z; break;
		default: break;
		}
	}

	// ------------------------------------------------------------------ binary

	/** Writes the 12 first coefficients of m, row by row, as floats (the last row is 0 0 0 1). */
	public static void writeBinary(Matrix4f m, DataOutputStream out, String versionId, String format)
	{
		try
		{
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 4; j++)
					out.writeFloat(m.getElement(i, j));
		}
		catch (IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** Reads what {@link #writeBinary} wrote (as doubles when bDouble). */
	public static Matrices.Mat4f readBinary(DataInputStream in, boolean bDouble) throws IOException
	{
		Matrices.Mat4f m = Matrices.Mat4f.identity();
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++)
				m.setElement(i, j, bDouble ? (float) in.readDouble() : in.readFloat());
		return m;
	}
}
