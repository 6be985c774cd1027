package app.site;

import properties.TypeField;
import io.project.IRvProject;
import properties.IProperty;
import rv3D.Nullable;
import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import org.jogamp.vecmath.Matrix3d;

/**
 * Conversions between the "motor" axes (the 3D engine's: Y up) and the "real" axes of the
 * surveys (Z up): X changes sign and Y and Z swap, real = (-xm, zm, ym) and motor = (-xr, zr, yr),
 * the same map both ways (the stations' files and depth buffers are written that way).
 */
public final class RvTransformations
{
	private RvTransformations() {}

	public static final Mat4d MATRIX_MOTOR2REAL = new Mat4d(
			-1, 0, 0, 0,
			0, 0, 1, 0,
			0, 1, 0, 0,
			0, 0, 0, 1);
	public static final Mat4d MATRIX_REAL2MOTOR = new Mat4d(MATRIX_MOTOR2REAL);
	public static final Mat4f MATRIX_MOTOR2REAL_F = new Mat4f(MATRIX_MOTOR2REAL);

	public static Point3d motorToReal(double x, double y, double z) { return new Point3d(-x, z, y); }
	public static Point3d realToMotor(double x, double y, double z) { return new Point3d(-x, z, y); }
	public static Vector3d motorToRealVector(double x, double y, double z) { return new Vector3d(-x, z, y); }
	public static Vector3d realToMotorVector(double x, double y, double z) { return new Vector3d(-x, z, y); }

	/** Converts the point in place and returns it. */
	public static Point3d motorToReal(Point3d p) { p.set(-p.x, p.z, p.y); return p; }
	public static Point3f motorToReal(Point3f p) { p.set(-p.x, p.z, p.y); return p; }
	public static Vector3d motorToReal(Vector3d v) { v.set(-v.x, v.z, v.y); return v; }
	public static Point3d realToMotor(Point3d p) { p.set(-p.x, p.z, p.y); return p; }
	public static Vector3d realToMotor(Vector3d v) { v.set(-v.x, v.z, v.y); return v; }

	/** A value the user typed (common system, real axes) back in the data system of the project, motor axes. */
	public static Tuple3 realToMotor(Tuple3 ptReal, @Nullable IRvProject project, @Nullable TypeField type)
	{
		if (ptReal == null) return null;
		// Euler angles are shown as a vector (providerToGUI) and taken back as one
		if (ptReal instanceof Vector3 || type == TypeField.DIRECTION3 || type == TypeField.DISPLACEMENT3 || type == TypeField.ANGLE3) {
			Vector3d v = realToMotorVector(ptReal.xd(), ptReal.yd(), ptReal.zd());
			return IRvProject.common2Data(v, project);
		}
		Point3d p = realToMotor(ptReal.xd(), ptReal.yd(), ptReal.zd());
		return IRvProject.common2Data(p, project);
	}

	/** A converted copy of the vector. */
	public static Vector3d getMotorToReal(Vector3d v) { return motorToRealVector(v.x, v.y, v.z); }

	/** The matrix of a transformation between motor spaces, seen between real spaces (a copy). */
	public static Mat4d getMotorToReal(Mat4d m) { return motorInOutToRealInOut(m); }

	/**
	 * A transformation between motor spaces, as one between real spaces (a new matrix: the callers
	 * pass a station's own matrix and keep it).
	 */
	public static Mat4d motorInOutToRealInOut(Mat4d m)
	{
		Mat4d res = new Mat4d(MATRIX_MOTOR2REAL);
		res.mul(m);
		res.mul(MATRIX_REAL2MOTOR);
		return res;
	}

	/** Turns, in place, a transformation between real spaces into one between motor spaces. */
	public static Mat4d realInOutToMotorInOut(Mat4d m)
	{
		Mat4d res = new Mat4d(MATRIX_REAL2MOTOR);
		res.mul(m);
		res.mul(MATRIX_MOTOR2REAL);
		m.set(res);
		return m;
	}

	/**
	 * The axes of a rotation given as the columns (or, with bColumns false, the rows) of the
	 * matrix, each turned from motor to real axes.
	 */
	public static Mat3f motorToRealMajor(Mat3f m, boolean bColumns)
	{
		Mat3f res = new Mat3f();
		for (int i = 0; i < 3; i++) {
			float x = bColumns ? m.getElement(0, i) : m.getElement(i, 0);
			float y = bColumns ? m.getElement(1, i) : m.getElement(i, 1);
			float z = bColumns ? m.getElement(2, i) : m.getElement(i, 2);
			float[] r = { -x, z, y };
			for (int j = 0; j < 3; j++) {
				if (bColumns) res.setElement(j, i, r[j]);
				else res.setElement(i, j, r[j]);
			}
		}
		return res;
	}

	public static @Nullable Mat4d getInverse(@Nullable Mat4d m)
	{
		if (m == null) return null;
		Mat4d inv = new Mat4d(m);
		inv.invert();
		return inv;
	}

	public static Point3d getTransformedPoint(Point3d p, @Nullable Mat4d m)
	{
		Point3d res = new Point3d(p);
		if (m != null) m.transform(res);
		return res;
	}

	public static Point3d getTransformedPoint(Point3f p, @Nullable Mat4d m) { return getTransformedPoint(new Point3d(p), m); }

	/**
	 * The matrix taking coordinates of a source system (scaled by scaleFactor, then through its
	 * own matrix to its project or to the common system) into the data system of the
	 * destination project. Missing matrices count as identity.
	 */
	public static Mat4d getMatrixFromSourceSystemToDestProject(double scaleFactor, @Nullable Mat4d mtxToSrcProj,
			@Nullable Mat4d mtxSrcToCommon, @Nullable Mat4d mtxCommonToDestProj)
	{
		Mat4d res = Mat4d.identity();
		if (mtxCommonToDestProj != null) res.mul(mtxCommonToDestProj);
		if (mtxSrcToCommon != null) res.mul(mtxSrcToCommon);
		if (mtxToSrcProj != null) res.mul(mtxToSrcProj);
		Mat4d scale = Mat4d.identity();
		scale.setScale(scaleFactor);
		res.mul(scale);
		return res;
	}

	/** The rotation of the matrix as three angles in degrees (about X, Y, Z), motor or real. */
	public static String getRotationAsString(Mat4f m, boolean bInMotorAxes)
	{
		Mat4d md = new Mat4d(m);
		if (!bInMotorAxes) md = motorInOutToRealInOut(md);
		Matrix3d r = new Matrix3d();
		md.getRotationScale(r);
		double ry = Math.asin(Math.max(-1, Math.min(1, -r.m20)));
		double rx, rz;
		if (Math.abs(Math.cos(ry)) > 1e-9) {
			rx = Math.atan2(r.m21, r.m22);
			rz = Math.atan2(r.m10, r.m00);
		} else {
			rx = Math.atan2(-r.m12, r.m11);
			rz = 0;
		}
		return String.format(java.util.Locale.ROOT, "%.3f, %.3f, %.3f", Math.toDegrees(rx), Math.toDegrees(ry), Math.toDegrees(rz));
	}

	/**
	 * A value held by an item (data system, motor axes) as the user sees it: in the common
	 * system, real axes. Points are moved, vectors only turned.
	 */
	public static Tuple3 providerToGUI(IProperty prop, @Nullable Tuple3 value, @Nullable IRvProject project, @Nullable Object context)
	{
		if (value == null) return null;
		if (value instanceof Vector3) {
			Vector3d v = IRvProject.data2Common(value.toVector3d(), project);
			return motorToReal(v);
		}
		return motorToReal(IRvProject.data2Common(value.xd(), value.yd(), value.zd(), project));
	}
}
