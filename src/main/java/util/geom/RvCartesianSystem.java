package util.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.indexation.IRvMutableSpatialIndexingRecord;

/**
 * A local frame: an origin and three axes X (U), Y (V), Z (W) given in the parent frame.
 * The axes are kept orthonormal and right-handed (Z = X x Y). Local coordinates (u, v, w) stand
 * for the parent point origin + u X + v Y + w Z.
 */
public class RvCartesianSystem
{
	/** The axes of a frame; T is the translation (origin) column of its matrix. */
	public enum AxisIndex { U, V, W, T }

	/** Which axis wins when an axis is edited: the tertiary one is computed from the two others. */
	public enum AxisPrecedence { PRIMARY, SECONDARY, TERTIARY }

	/** The parent frame itself: origin 0, axes X, Y, Z. Not to be changed. */
	public static final RvCartesianSystem defaultCartesian = new RvCartesianSystem();

	private final Points.Point3d m_origin = new Points.Point3d();
	private final Vectors.Vector3d m_x = new Vectors.Vector3d(1, 0, 0);
	private final Vectors.Vector3d m_y = new Vectors.Vector3d(0, 1, 0);
	private final Vectors.Vector3d m_z = new Vectors.Vector3d(0, 0, 1);

	public RvCartesianSystem() {}

	public RvCartesianSystem(RvCartesianSystem src)
	{
		set(src);
	}

	/** The frame whose local-to-parent matrix is m (its rotation part is orthonormalised). */
	public RvCartesianSystem(Matrix4d m)
	{
		setMatInnerToParentCS(m);
	}

	public RvCartesianSystem(Matrix4f m)
	{
		setMatInnerToParentCS(new Matrix4d(m));
	}

	public RvCartesianSystem(Tuple3d origin, Tuple3d axisX, Tuple3d axisY)
	{
		setOrigin(origin);
		setAxis(new Vectors.Vector3d(axisX), new Vectors.Vector3d(axisY), false, false);
	}

	public void set(RvCartesianSystem src)
	{
		if (src == null)
			src = defaultCartesian;
		m_origin.set(src.m_origin);
		m_x.set(src.m_x);
		m_y.set(src.m_y);
		m_z.set(src.m_z);
	}

	// ------------------------------------------------------------------ origin and axes

	/** A copy of the origin. */
	public Points.Point3d getOrigin() { return new Points.Point3d(m_origin); }

	/** A float copy of the origin. */
	public Points.Point3f origin() { return new Points.Point3f(m_origin); }

	public void setOrigin(Tuple3d o) { m_origin.set(o); }
	public void setOrigin(Tuple3f o) { m_origin.set(o); }
	public void setOrigin(double x, double y, double z) { m_origin.set(x, y, z); }

	public Vectors.Vector3f axisX() { return new Vectors.Vector3f(m_x); }
	public Vectors.Vector3f axisY() { return new Vectors.Vector3f(m_y); }
	public Vectors.Vector3f axisZ() { return new Vectors.Vector3f(m_z); }
	public Vectors.Vector3d axisX_double() { return new Vectors.Vector3d(m_x); }
	public Vectors.Vector3d axisY_double() { return new Vectors.Vector3d(m_y); }
	public Vectors.Vector3d axisZ_double() { return new Vectors.Vector3d(m_z); }

	/**
	 * X along axisX, Y along the part of axisY orthogonal to it, Z = X x Y. The flags tell
	 * whether the caller wants observers told; a frame has none, so they change nothing here.
	 */
	public void setAxis(Tuple3d axisX, Tuple3d axisY, boolean bInform, boolean bForce)
	{
		Vectors.Vector3d x = new Vectors.Vector3d(axisX);
		Vectors.Vector3d y = new Vectors.Vector3d(axisY);
		if (x.lengthSquared() == 0)
			return;
		x.normalize();
		y.scaleAdd(-y.dot(x), x, y);
		if (y.lengthSquared() < 1e-24)
		{
			Vectors.Vector3d[] g = getGenericPlaneAxis(x, false);
			y.set(g[0]);
		}
		y.normalize();
		m_x.set(x);
		m_y.set(y);
		m_z.cross(x, y);
		m_z.normalize();
	}

	public void setAxis(Tuple3f axisX, Tuple3f axisY, boolean bInform, boolean bForce)
	{
		setAxis(new Vectors.Vector3d(axisX), new Vectors.Vector3d(axisY), bInform, bForce);
	}

	/**
	 * Z along w; X is the current X made orthogonal to w when it can be, else a generic axis of
	 * the plane; Y = Z x X. The flag tells whether observers are to be told (a frame has none).
	 */
	public void setVerticalAxis(Tuple3d w, boolean bInform)
	{
		Vectors.Vector3d z = new Vectors.Vector3d(w);
		if (z.lengthSquared() == 0)
			return;
		z.normalize();
		Vectors.Vector3d x = new Vectors.Vector3d(m_x);
		x.scaleAdd(-x.dot(z), z, x);
		if (x.lengthSquared() < 1e-6)
			x.set(getGenericPlaneAxis(z, false)[0]);
		x.normalize();
		m_z.set(z);
		m_x.set(x);
		m_y.cross(z, x);
		m_y.normalize();
	}

	public void setVerticalAxis(Tuple3f w, boolean bInform)
	{
		setVerticalAxis(new Vectors.Vector3d(w), bInform);
	}

	/** Turns X and Y about Z by angle radians. */
	public void rotate(double angle)
	{
		double c = Math.cos(angle), s = Math.sin(angle);
		Vectors.Vector3d x = new Vectors.Vector3d();
		x.scale(c, m_x);
		x.scaleAdd(s, m_y, x);
		m_x.set(x);
		m_y.cross(m_z, m_x);
		m_y.normalize();
	}

	/** Turns the frame over (half-turn about X): Y and Z reversed. */
	public void negate()
	{
		m_y.negate();
		m_z.negate();
	}

	/** Half-turn about Y: X and Z reversed. */
	public void negateXZ()
	{
		m_x.negate();
		m_z.negate();
	}

	/**
	 * Two unit vectors u, v making with n a right-handed frame (u, v, n), chosen from n alone
	 * (the same n always gives the same pair). With bNormalized false n need not be of unit length.
	 */
	public static Vectors.Vector3d[] getGenericPlaneAxis(Tuple3d n, boolean bNormalized)
	{
		Vectors.Vector3d nn = new Vectors.Vector3d(n);
		nn.normalize();
		// the world axis least aligned with n
		Vectors.Vector3d ref;
		double ax = Math.abs(nn.x), ay = Math.abs(nn.y), az = Math.abs(nn.z);
		if (ax <= ay && ax <= az)
			ref = new Vectors.Vector3d(1, 0, 0);
		else if (ay <= az)
			ref = new Vectors.Vector3d(0, 1, 0);
		else
			ref = new Vectors.Vector3d(0, 0, 1);
		Vectors.Vector3d v = new Vectors.Vector3d();
		v.cross(nn, ref);
		v.normalize();
		Vectors.Vector3d u = new Vectors.Vector3d();
		u.cross(v, nn);
		u.normalize();
		return new Vectors.Vector3d[] { u, v };
	}

	// ------------------------------------------------------------------ matrices

	/** Local to parent: columns X, Y, Z and the origin. */
	public Matrices.Mat4d getTransformInnerToParent()
	{
		return new Matrices.Mat4d(m_x.x, m_y.x, m_z.x, m_origin.x, m_x.y, m_y.y, m_z.y, m_origin.y, m_x.z, m_y.z, m_z.z,
				m_origin.z, 0, 0, 0, 1);
	}

	/** Parent to local. */
	public Matrices.Mat4d getTransformParentToInner()
	{
		Matrices.Mat4d m = getTransformInnerToParent();
		m.invert();
		return m;
	}

	/** Local to parent, in floats. */
	public Matrices.Mat4f getTransformationMatrix()
	{
		return new Matrices.Mat4f(getTransformInnerToParent());
	}

	/** Takes origin and axes from a local-to-parent matrix (scale dropped, axes orthonormalised). */
	public void setMatInnerToParentCS(Matrix4d m)
	{
		m_origin.set(m.m03, m.m13, m.m23);
		setAxis(new Vectors.Vector3d(m.m00, m.m10, m.m20), new Vectors.Vector3d(m.m01, m.m11, m.m21), false, false);
		// keep Z on the side the matrix gives it
		if (m_z.x * m.m02 + m_z.y * m.m12 + m_z.z * m.m22 < 0)
			m_z.negate();
	}

	/**
	 * Sets the axis iAxis of the rotation part of mat to v (normalised); the other axes follow the
	 * precedences: the primary one is kept (made orthogonal if it is not the one set), the
	 * tertiary one is the cross product of the two others.
	 */
	public static void setAxis(Tuple3f v, AxisIndex iAxis, AxisPrecedence[] precedences, Matrix4f mat)
	{
		if (iAxis == AxisIndex.T)
		{
			mat.m03 = v.x;
			mat.m13 = v.y;
			mat.m23 = v.z;
			return;
		}
		Vectors.Vector3d[] axes = new Vectors.Vector3d[3];
		for (int i = 0; i < 3; i++)
		{
			float[] col = new float[4];
			mat.getColumn(i, col);
			axes[i] = new Vectors.Vector3d(col[0], col[1], col[2]);
		}
		int a = iAxis.ordinal();
		Vectors.Vector3d va = new Vectors.Vector3d(v);
		if (va.lengthSquared() == 0)
			return;
		va.normalize();
		int p = -1, t = -1; // the other axes: the one kept, the one computed
		for (int i = 0; i < 3; i++)
		{
			if (i == a)
				continue;
			if (p < 0 || precedences[i].ordinal() < precedences[p].ordinal())
			{
				if (p >= 0)
					t = p;
				p = i;
			}
			else
				t = i;
		}
		Vectors.Vector3d vp = axes[p];
		if (precedences[a].ordinal() < precedences[p].ordinal())
		{
			// the edited axis wins: the other one is made orthogonal to it
			vp.scaleAdd(-vp.dot(va), va, vp);
			if (vp.lengthSquared() < 1e-12)
				vp.set(getGenericPlaneAxis(va, true)[0]);
			vp.normalize();
		}
		else
		{
			// the kept axis wins: the edited one is made orthogonal to it
			vp.normalize();
			va.scaleAdd(-va.dot(vp), vp, va);
			if (va.lengthSquared() < 1e-12)
				return;
			va.normalize();
		}
		axes[a] = va;
		axes[p] = vp;
		// right-handed: axes[(i+1)%3] x axes[(i+2)%3] = axes[i]
		Vectors.Vector3d vt = new Vectors.Vector3d();
		vt.cross(axes[(t + 1) % 3], axes[(t + 2) % 3]);
		axes[t] = vt;
		for (int i = 0; i < 3; i++)
			mat.setColumn(i, (float) axes[i].x, (float) axes[i].y, (float) axes[i].z, 0f);
	}

	/** The precedence of each axis (U, V, W), kept a permutation of PRIMARY, SECONDARY, TERTIARY. */
	public static class PrecedenceManager
	{
		private final AxisPrecedence[] m_precedences = { AxisPrecedence.PRIMARY, AxisPrecedence.SECONDARY, AxisPrecedence.TERTIARY };

		public AxisPrecedence getPrecedence(int iAxis) { return m_precedences[iAxis]; }
		public AxisPrecedence getPrecedence(AxisIndex iAxis) { return m_precedences[iAxis.ordinal()]; }
		public AxisPrecedence[] getPrecedences() { return m_precedences.clone(); }

		/**
		 * Gives iAxis the precedence value; the axis that had it takes the old precedence of
		 * iAxis. Returns the index of that other axis (iAxis itself when nothing changed).
		 */
		public int setAxisPrecedence(AxisIndex iAxis, AxisPrecedence value)
		{
			int a = iAxis.ordinal();
			for (int i = 0; i < 3; i++)
			{
				if (i != a && m_precedences[i] == value)
				{
					m_precedences[i] = m_precedences[a];
					m_precedences[a] = value;
					return i;
				}
			}
			m_precedences[a] = value;
			return a;
		}
	}

	// ------------------------------------------------------------------ local to global

	public double getGlobalX(double u, double v, double w) { return m_origin.x + u * m_x.x + v * m_y.x + w * m_z.x; }
	public double getGlobalY(double u, double v, double w) { return m_origin.y + u * m_x.y + v * m_y.y + w * m_z.y; }
	public double getGlobalZ(double u, double v, double w) { return m_origin.z + u * m_x.z + v * m_y.z + w * m_z.z; }

	public Points.Point3d localToGlobal(double u, double v, double w)
	{
		return new Points.Point3d(getGlobalX(u, v, w), getGlobalY(u, v, w), getGlobalZ(u, v, w));
	}

	/** Writes the point into out and returns it. */
	public <T extends Tuple3d> T localToGlobal(double u, double v, double w, T out)
	{
		out.set(getGlobalX(u, v, w), getGlobalY(u, v, w), getGlobalZ(u, v, w));
		return out;
	}

	public Points.Point3f localToGlobal(float u, float v, float w)
	{
		return new Points.Point3f(getGlobalX(u, v, w), getGlobalY(u, v, w), getGlobalZ(u, v, w));
	}

	/** Integer coordinates are taken as doubles. */
	public Points.Point3d localToGlobal(int u, int v, int w) { return localToGlobal((double) u, (double) v, (double) w); }

	public Points.Point3d localToGlobal(Tuple3d p) { return localToGlobal(p.x, p.y, p.z); }
	public Points.Point3f localToGlobal(Tuple3f p) { return localToGlobal(p.x, p.y, p.z); }

	public Vectors.Vector3d localToGlobal_Vector(double u, double v, double w)
	{
		return new Vectors.Vector3d(u * m_x.x + v * m_y.x + w * m_z.x, u * m_x.y + v * m_y.y + w * m_z.y, u * m_x.z + v * m_y.z + w * m_z.z);
	}

	public Vectors.Vector3f localToGlobal_Vector(float u, float v, float w)
	{
		return new Vectors.Vector3f(localToGlobal_Vector((double) u, (double) v, (double) w));
	}

	// ------------------------------------------------------------------ global to local

	public double getLocalX(double x, double y, double z) { return (x - m_origin.x) * m_x.x + (y - m_origin.y) * m_x.y + (z - m_origin.z) * m_x.z; }
	public double getLocalY(double x, double y, double z) { return (x - m_origin.x) * m_y.x + (y - m_origin.y) * m_y.y + (z - m_origin.z) * m_y.z; }
	public double getLocalZ(double x, double y, double z) { return (x - m_origin.x) * m_z.x + (y - m_origin.y) * m_z.y + (z - m_origin.z) * m_z.z; }

	public double getLocalX(Tuple3d p) { return getLocalX(p.x, p.y, p.z); }
	public double getLocalY(Tuple3d p) { return getLocalY(p.x, p.y, p.z); }
	public double getLocalZ(Tuple3d p) { return getLocalZ(p.x, p.y, p.z); }
	public double getLocalX(Tuple3f p) { return getLocalX(p.x, p.y, p.z); }
	public double getLocalY(Tuple3f p) { return getLocalY(p.x, p.y, p.z); }
	public double getLocalZ(Tuple3f p) { return getLocalZ(p.x, p.y, p.z); }
	public double getLocalX(double[] p) { return getLocalX(p[0], p[1], p[2]); }
	public double getLocalY(double[] p) { return getLocalY(p[0], p[1], p[2]); }
	public double getLocalZ(double[] p) { return getLocalZ(p[0], p[1], p[2]); }

	public double getLocalX_Vector(double x, double y, double z) { return x * m_x.x + y * m_x.y + z * m_x.z; }
	public double getLocalY_Vector(double x, double y, double z) { return x * m_y.x + y * m_y.y + z * m_y.z; }
	public double getLocalZ_Vector(double x, double y, double z) { return x * m_z.x + y * m_z.y + z * m_z.z; }

	public Points.Point3d globalToLocal(double x, double y, double z)
	{
		return new Points.Point3d(getLocalX(x, y, z), getLocalY(x, y, z), getLocalZ(x, y, z));
	}

	/** Writes the local point into out and returns it. */
	public <T extends Tuple3d> T globalToLocal(double x, double y, double z, T out)
	{
		out.set(getLocalX(x, y, z), getLocalY(x, y, z), getLocalZ(x, y, z));
		return out;
	}

	public Points.Point3d globalToLocal(Tuple3d p) { return globalToLocal(p.x, p.y, p.z); }

	public Points.Point3f globalToLocal(Tuple3f p)
	{
		return new Points.Point3f(getLocalX(p), getLocalY(p), getLocalZ(p));
	}

	public Vectors.Vector3d globalToLocal_Vector(double x, double y, double z)
	{
		return new Vectors.Vector3d(getLocalX_Vector(x, y, z), getLocalY_Vector(x, y, z), getLocalZ_Vector(x, y, z));
	}

	// ------------------------------------------------------------------ shapes in the frame

	/**
	 * The 4 corners, in the parent frame, of the rectangle of the plane w of sizes lengthU x
	 * lengthV centred on local (u, v): (-,-), (+,-), (+,+), (-,+).
	 */
	public List<Points.Point3f> getRectangle(double u, double v, double w, double lengthU, double lengthV)
	{
		double hu = 0.5 * lengthU, hv = 0.5 * lengthV;
		List<Points.Point3f> l = new ArrayList<>(4);
		l.add(new Points.Point3f(localToGlobal(u - hu, v - hv, w)));
		l.add(new Points.Point3f(localToGlobal(u + hu, v - hv, w)));
		l.add(new Points.Point3f(localToGlobal(u + hu, v + hv, w)));
		l.add(new Points.Point3f(localToGlobal(u - hu, v + hv, w)));
		return l;
	}

	/**
	 * Where the ray from eye along dir (both in the parent frame) meets the rectangle of the plane
	 * w = 0 of sizes lengthU x lengthV centred on the origin; null when it misses, or when the hit
	 * is behind the eye and bKeepOnlyIfTowards.
	 */
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElementOnRectangle_raw(double ex, double ey, double ez, double dx, double dy,
			double dz, boolean bKeepOnlyIfTowards, double lengthU, double lengthV)
	{
		double e3 = getLocalZ(ex, ey, ez);
		double d3 = getLocalZ_Vector(dx, dy, dz);
		if (Math.abs(d3) < 1e-15)
			return null;
		double t = -e3 / d3;
		if (bKeepOnlyIfTowards && t < 0)
			return null;
		double u = getLocalX(ex, ey, ez) + t * getLocalX_Vector(dx, dy, dz);
		double v = getLocalY(ex, ey, ez) + t * getLocalY_Vector(dx, dy, dz);
		if (Math.abs(u) > 0.5 * lengthU || Math.abs(v) > 0.5 * lengthV)
			return null;
		IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Coord3D();
		rec.setCoord((float) (ex + t * dx), (float) (ey + t * dy), (float) (ez + t * dz));
		return rec;
	}

	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElementOnRectangle_raw(Tuple3d eye, Tuple3d dir, boolean bKeepOnlyIfTowards,
			double lengthU, double lengthV)
	{
		return getRayCastedSurfaceElementOnRectangle_raw(eye.x, eye.y, eye.z, dir.x, dir.y, dir.z, bKeepOnlyIfTowards, lengthU, lengthV);
	}

	/**
	 * The frame of the plane of polygon: origin at its barycentre, Z its normal (by Newell's
	 * method, so it follows the winding), X along its first edge (with bFirstEdgeAsX) or a
	 * generic axis of the plane. Null for fewer than 3 points or a flat-line polygon.
	 */
	public static RvCartesianSystem getCartesianSystem(List<? extends Tuple3f> polygon, boolean bFirstEdgeAsX)
	{
		if (polygon == null || polygon.size() < 3)
			return null;
		int n = polygon.size();
		double nx = 0, ny = 0, nz = 0, cx = 0, cy = 0, cz = 0;
		for (int i = 0; i < n; i++)
		{
			Tuple3f a = polygon.get(i), b = polygon.get((i + 1) % n);
			nx += (a.y - b.y) * (a.z + b.z);
			ny += (a.z - b.z) * (a.x + b.x);
			nz += (a.x - b.x) * (a.y + b.y);
			cx += a.x;
			cy += a.y;
			cz += a.z;
		}
		Vectors.Vector3d normal = new Vectors.Vector3d(nx, ny, nz);
		if (normal.length() < 1e-12)
			return null;
		normal.normalize();
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.setOrigin(cx / n, cy / n, cz / n);
		Vectors.Vector3d x = null;
		if (bFirstEdgeAsX)
		{
			for (int i = 0; i < n && x == null; i++)
			{
				Tuple3f a = polygon.get(i), b = polygon.get((i + 1) % n);
				Vectors.Vector3d e = new Vectors.Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
				e.scaleAdd(-e.dot(normal), normal, e);
				if (e.length() > 1e-9)
					x = e;
			}
		}
		if (x == null)
			x = getGenericPlaneAxis(normal, true)[0];
		Vectors.Vector3d y = new Vectors.Vector3d();
		y.cross(normal, x);
		cart.setAxis(x, y, false, false);
		return cart;
	}

	/**
	 * One frame per point of the polyline curve: origin at the point, Z along the curve (the
	 * bisector of the two segments at inner points), X carried from frame to frame with the
	 * least turn. Null for fewer than 2 points.
	 */
	public static List<RvCartesianSystem> getCartesians(List<? extends Tuple3f> curve)
	{
		if (curve == null || curve.size() < 2)
			return null;
		int n = curve.size();
		List<RvCartesianSystem> l = new ArrayList<>(n);
		Vectors.Vector3d prevX = null;
		for (int i = 0; i < n; i++)
		{
			Vectors.Vector3d tIn = i > 0 ? dir(curve.get(i - 1), curve.get(i)) : null;
			Vectors.Vector3d tOut = i < n - 1 ? dir(curve.get(i), curve.get(i + 1)) : null;
			Vectors.Vector3d z = new Vectors.Vector3d();
			if (tIn != null)
				z.add(tIn);
			if (tOut != null)
				z.add(tOut);
			if (z.lengthSquared() < 1e-18)
				z.set(tOut != null ? tOut : (tIn != null ? tIn : new Vectors.Vector3d(0, 0, 1)));
			RvCartesianSystem c = new RvCartesianSystem();
			c.setOrigin(curve.get(i));
			if (prevX != null)
				c.m_x.set(prevX);
			else
				c.m_x.set(getGenericPlaneAxis(z, false)[0]);
			c.setVerticalAxis(z, false);
			prevX = c.axisX_double();
			l.add(c);
		}
		return l;
	}

	private static Vectors.Vector3d dir(Tuple3f a, Tuple3f b)
	{
		Vectors.Vector3d d = new Vectors.Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
		if (d.lengthSquared() > 0)
			d.normalize();
		return d;
	}

	/**
	 * Whether other lies in about the same plane as this frame (the plane of X and Y): their Z
	 * axes parallel (|cos| of their angle at least cosAngleMin) and the origin of other within
	 * distMax of this plane.
	 */
	public boolean isAlmostSimilarPlane(RvCartesianSystem other, double cosAngleMin, double distMax)
	{
		if (other == null)
			return false;
		return Math.abs(m_z.dot(other.m_z)) >= cosAngleMin && Math.abs(getLocalZ(other.m_origin)) <= distMax;
	}

	// ------------------------------------------------------------------ text form

	/** "ox;oy;oz;xx;xy;xz;yx;yy;yz;zx;zy;zz", read back by {@link #setFromString(String)}. */
	public String getAsString()
	{
		StringBuilder sb = new StringBuilder();
		for (Tuple3d t : new Tuple3d[] { m_origin, m_x, m_y, m_z })
			sb.append(String.format(Locale.ROOT, "%s;%s;%s;", t.x, t.y, t.z));
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/** Reads {@link #getAsString()}; false (and no change) when s is not such a text. */
	public boolean setFromString(String s)
	{
		if (s == null)
			return false;
		String[] p = s.trim().split("[;\\s]+");
		if (p.length < 12)
			return false;
		double[] d = new double[12];
		try
		{
			for (int i = 0; i < 12; i++)
				d[i] = Double.parseDouble(p[i]);
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		m_origin.set(d[0], d[1], d[2]);
		Vectors.Vector3d z = new Vectors.Vector3d(d[9], d[10], d[11]);
		setAxis(new Vectors.Vector3d(d[3], d[4], d[5]), new Vectors.Vector3d(d[6], d[7], d[8]), false, false);
		if (m_z.dot(z) < 0)
			m_z.negate();
		return true;
	}

	@Override
	public String toString()
	{
		return "RvCartesianSystem[" + getAsString() + "]";
	}
}
