package util.gen;

import java.util.List;

import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import algo.IRvRegion;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;
import util.geom.RvCartesianSystem;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * A box, axis-aligned in its own frame: the parent frame, or the {@link RvCartesianSystem} given
 * at construction (an oriented box). Points given to it ({@link #add}, {@code *_raw} queries)
 * are in the parent frame; {@link #min()}, {@link #max()}, {@link #center()} and the lengths are
 * in the box's frame. A new box is empty (invalid) until a point is added. As a region, its
 * transformation is the local-to-parent matrix of its frame.
 */
public class RvBoundingBox implements IRvRegion
{
	/**
	 * The smallest storage that holds the coordinates of the box at the millimetre: shorts of
	 * millimetres, floats, or doubles.
	 */
	public enum RangeComplianceType { NONE, RANGE_SHORT, RANGE_FLOAT, RANGE_DOUBLE }

	/** Up to this absolute coordinate (metres), millimetres fit in a short. */
	public static final double SHORT_RANGE_LIMIT = Short.MAX_VALUE / 1000.0;
	/** Beyond this absolute coordinate (metres), floats no longer keep sub-millimetre precision. */
	public static final double FLOAT_RANGE_LIMIT = 1e4;

	private RvCartesianSystem m_cartesian;
	private double m_minX = Double.POSITIVE_INFINITY, m_minY = Double.POSITIVE_INFINITY, m_minZ = Double.POSITIVE_INFINITY;
	private double m_maxX = Double.NEGATIVE_INFINITY, m_maxY = Double.NEGATIVE_INFINITY, m_maxZ = Double.NEGATIVE_INFINITY;

	public RvBoundingBox()
	{
		m_cartesian = null;
	}

	/** An empty box oriented along cartesian (null: the parent frame). */
	public RvBoundingBox(RvCartesianSystem cartesian)
	{
		m_cartesian = cartesian == null ? null : new RvCartesianSystem(cartesian);
	}

	public RvBoundingBox(RvBoundingBox src)
	{
		m_cartesian = src.m_cartesian == null ? null : new RvCartesianSystem(src.m_cartesian);
		copyBounds(src);
	}

	/** The cube of the given side centred on center. */
	public RvBoundingBox(Tuple3d center, double side)
	{
		this();
		double h = side / 2;
		m_minX = center.x - h; m_minY = center.y - h; m_minZ = center.z - h;
		m_maxX = center.x + h; m_maxY = center.y + h; m_maxZ = center.z + h;
	}

	private void copyBounds(RvBoundingBox src)
	{
		m_minX = src.m_minX; m_minY = src.m_minY; m_minZ = src.m_minZ;
		m_maxX = src.m_maxX; m_maxY = src.m_maxY; m_maxZ = src.m_maxZ;
	}

	/** The frame of the box (null: the parent frame). */
	public RvCartesianSystem getCartesian() { return m_cartesian; }

	// ------------------------------------------------------------------ adding

	/** Adds a point given in the parent frame. */
	public void add(double x, double y, double z)
	{
		if (m_cartesian != null)
		{
			double u = m_cartesian.getLocalX(x, y, z), v = m_cartesian.getLocalY(x, y, z), w = m_cartesian.getLocalZ(x, y, z);
			x = u; y = v; z = w;
		}
		addLocal(x, y, z);
	}

	private void addLocal(double x, double y, double z)
	{
		if (x < m_minX) m_minX = x;
		if (y < m_minY) m_minY = y;
		if (z < m_minZ) m_minZ = z;
		if (x > m_maxX) m_maxX = x;
		if (y > m_maxY) m_maxY = y;
		if (z > m_maxZ) m_maxZ = z;
	}

	public void add(Tuple3d p) { if (p != null) add(p.x, p.y, p.z); }
	public void add(Tuple3f p) { if (p != null) add(p.x, p.y, p.z); }
	public void add(Tuple3 p) { if (p != null) add(p.xd(), p.yd(), p.zd()); }
	public void add(Points.Point3d p) { add((Tuple3d) p); }
	public void add(Points.Point3f p) { add((Tuple3f) p); }
	public void add(IRvSpatialIndexingRecord r) { if (r != null) add(r.getX(), r.getY(), r.getZ()); }

	public void add(Tuple3[] points)
	{
		if (points != null)
			for (Tuple3 t : points)
				add(t);
	}

	/** Adds each element: points of any kind, records, boxes. */
	public void add(List<?> l)
	{
		if (l == null) return;
		for (Object o : l)
		{
			if (o instanceof Tuple3d) add((Tuple3d) o);
			else if (o instanceof Tuple3f) add((Tuple3f) o);
			else if (o instanceof Tuple3) add((Tuple3) o);
			else if (o instanceof IRvSpatialIndexingRecord) add((IRvSpatialIndexingRecord) o);
			else if (o instanceof RvBoundingBox) add((RvBoundingBox) o);
		}
	}

	/** Adds the corners of another box (given in the same parent frame). */
	public void add(RvBoundingBox bb)
	{
		if (!isValid(bb)) return;
		if (sameFrame(bb))
		{
			addLocal(bb.m_minX, bb.m_minY, bb.m_minZ);
			addLocal(bb.m_maxX, bb.m_maxY, bb.m_maxZ);
			return;
		}
		for (Points.Point3f c : bb.getCorners(true))
			add(c);
	}

	private boolean sameFrame(RvBoundingBox bb)
	{
		return m_cartesian == bb.m_cartesian || (m_cartesian == null && bb.m_cartesian == null)
				|| (m_cartesian != null && bb.m_cartesian != null && m_cartesian.getAsString().equals(bb.m_cartesian.getAsString()));
	}

	// ------------------------------------------------------------------ validity and sizes

	public boolean isValid() { return m_minX <= m_maxX && m_minY <= m_maxY && m_minZ <= m_maxZ; }

	public static boolean isValid(RvBoundingBox bb) { return bb != null && bb.isValid(); }

	public double lengthX() { return m_maxX - m_minX; }
	public double lengthY() { return m_maxY - m_minY; }
	public double lengthZ() { return m_maxZ - m_minZ; }
	public double lengthMax() { return Math.max(lengthX(), Math.max(lengthY(), lengthZ())); }

	/** Half of the diagonal: the radius of the sphere around the box. */
	public double getBoundingRadius()
	{
		return 0.5 * Math.sqrt(lengthX() * lengthX() + lengthY() * lengthY() + lengthZ() * lengthZ());
	}

	public Points.Point3d min() { return new Points.Point3d(m_minX, m_minY, m_minZ); }
	public Points.Point3d max() { return new Points.Point3d(m_maxX, m_maxY, m_maxZ); }
	public Points.Point3f minF() { return new Points.Point3f(m_minX, m_minY, m_minZ); }
	/** min() as a vector. */
	public Vectors.Vector3d minv() { return new Vectors.Vector3d(m_minX, m_minY, m_minZ); }
	/** max() as a vector. */
	public Vectors.Vector3d maxv() { return new Vectors.Vector3d(m_maxX, m_maxY, m_maxZ); }
	public Points.Point3f maxF() { return new Points.Point3f(m_maxX, m_maxY, m_maxZ); }

	/** The centre in the box's frame. */
	public Points.Point3d center() { return new Points.Point3d(0.5 * (m_minX + m_maxX), 0.5 * (m_minY + m_maxY), 0.5 * (m_minZ + m_maxZ)); }

	/** The centre in the parent frame, in floats. */
	@Override
	public Points.Point3f getCenter() { return new Points.Point3f(getAbsoluteCenter()); }

	/** The centre in the parent frame. */
	public Points.Point3d getAbsoluteCenter() { return toParent(center()); }

	/** The centre of the bottom face (lowest Y, the vertical), in the parent frame or the box's. */
	public Points.Point3f getBottomCenter(boolean bInParent)
	{
		Points.Point3d c = new Points.Point3d(0.5 * (m_minX + m_maxX), m_minY, 0.5 * (m_minZ + m_maxZ));
		return new Points.Point3f(bInParent ? toParent(c) : c);
	}

	public Vectors.Vector3d axisX() { return m_cartesian == null ? new Vectors.Vector3d(1, 0, 0) : m_cartesian.axisX_double(); }
	public Vectors.Vector3d axisY() { return m_cartesian == null ? new Vectors.Vector3d(0, 1, 0) : m_cartesian.axisY_double(); }
	public Vectors.Vector3d axisZ() { return m_cartesian == null ? new Vectors.Vector3d(0, 0, 1) : m_cartesian.axisZ_double(); }

	private Points.Point3d toParent(Tuple3d p)
	{
		return m_cartesian == null ? new Points.Point3d(p) : m_cartesian.localToGlobal(p);
	}

	private Points.Point3d toLocal(double x, double y, double z)
	{
		return m_cartesian == null ? new Points.Point3d(x, y, z) : m_cartesian.globalToLocal(x, y, z);
	}

	/**
	 * Corner i (0..7; bit 0: max X, bit 1: max Y, bit 2: max Z), in the parent frame
	 * (bInParent) or the box's.
	 */
	public Points.Point3d corner(int i, boolean bInParent)
	{
		Points.Point3d c = new Points.Point3d((i & 1) == 0 ? m_minX : m_maxX, (i & 2) == 0 ? m_minY : m_maxY, (i & 4) == 0 ? m_minZ : m_maxZ);
		return bInParent ? toParent(c) : c;
	}

	public Points.Point3f[] getCorners(boolean bInParent)
	{
		Points.Point3f[] r = new Points.Point3f[8];
		for (int i = 0; i < 8; i++)
			r[i] = new Points.Point3f(corner(i, bInParent));
		return r;
	}

	/**
	 * The 8 corners, each written in turn into scratch (which the caller may change while
	 * iterating).
	 */
	public <T extends Tuple3d> Iterable<T> corners(T scratch, boolean bInParent)
	{
		return () -> new java.util.Iterator<T>()
		{
			private int m_i = 0;

			@Override
			public boolean hasNext() { return m_i < 8; }

			@Override
			public T next()
			{
				if (m_i >= 8) throw new java.util.NoSuchElementException();
				scratch.set(corner(m_i++, bInParent));
				return scratch;
			}
		};
	}

	/** Whether the coordinates fit floats; NONE for an empty box. */
	public RangeComplianceType getRangeComplianceType()
	{
		if (!isValid()) return RangeComplianceType.NONE;
		double m = 0;
		for (double d : new double[] { m_minX, m_minY, m_minZ, m_maxX, m_maxY, m_maxZ })
			m = Math.max(m, Math.abs(d));
		if (m_cartesian != null)
			m += m_cartesian.getOrigin().distance(new org.jogamp.vecmath.Point3d());
		if (m <= SHORT_RANGE_LIMIT)
			return RangeComplianceType.RANGE_SHORT;
		return m <= FLOAT_RANGE_LIMIT ? RangeComplianceType.RANGE_FLOAT : RangeComplianceType.RANGE_DOUBLE;
	}

	// ------------------------------------------------------------------ changes

	/** Grows the box by d on every side. */
	public void enhance(double d) { enhance(d, d, d); }

	public void enhance(double dx, double dy, double dz)
	{
		if (!isValid()) return;
		m_minX -= dx; m_minY -= dy; m_minZ -= dz;
		m_maxX += dx; m_maxY += dy; m_maxZ += dz;
	}

	public RvBoundingBox getEnhanced(double d)
	{
		RvBoundingBox bb = new RvBoundingBox(this);
		bb.enhance(d);
		return bb;
	}

	/** The axis-aligned box, in the frame that mtx leads to (no change for null), of the corners of this one. */
	public RvBoundingBox getTransformedBoundingBox(Matrix4d mtx)
	{
		RvBoundingBox bb = new RvBoundingBox();
		if (!isValid()) return bb;
		for (int i = 0; i < 8; i++)
		{
			Points.Point3d c = corner(i, true);
			if (mtx != null)
				mtx.transform(c);
			bb.add(c);
		}
		return bb;
	}

	/** This box moved by (dx, dy, dz) in the parent frame. */
	public RvBoundingBox getTranslatedBoundingBox(double dx, double dy, double dz)
	{
		RvBoundingBox bb;
		if (m_cartesian == null)
		{
			bb = new RvBoundingBox(this);
			bb.m_minX += dx; bb.m_minY += dy; bb.m_minZ += dz;
			bb.m_maxX += dx; bb.m_maxY += dy; bb.m_maxZ += dz;
		}
		else
		{
			RvCartesianSystem c = new RvCartesianSystem(m_cartesian);
			Points.Point3d o = c.getOrigin();
			c.setOrigin(o.x + dx, o.y + dy, o.z + dz);
			bb = new RvBoundingBox(c);
			bb.copyBounds(this);
		}
		return bb;
	}

	/**
	 * The box, in the frame cartesianTarget, of the rectangle lengthU x lengthV centred on the
	 * origin of the plane of cartesianRect.
	 */
	public static RvBoundingBox getRectangleBoundingBox(RvCartesianSystem cartesianRect, RvCartesianSystem cartesianTarget, double lengthU,
			double lengthV)
	{
		if (cartesianRect == null) return null;
		RvBoundingBox bb = new RvBoundingBox(cartesianTarget);
		for (Points.Point3f p : cartesianRect.getRectangle(0, 0, 0, lengthU, lengthV))
			bb.add(p);
		return bb;
	}

	// ------------------------------------------------------------------ containment

	/** Whether the point of the parent frame lies in the box (on its faces too, unless bStrict). */
	public boolean contains_raw(double x, double y, double z, boolean bStrict)
	{
		if (!isValid()) return false;
		Points.Point3d p = toLocal(x, y, z);
		if (bStrict)
			return p.x > m_minX && p.x < m_maxX && p.y > m_minY && p.y < m_maxY && p.z > m_minZ && p.z < m_maxZ;
		return p.x >= m_minX && p.x <= m_maxX && p.y >= m_minY && p.y <= m_maxY && p.z >= m_minZ && p.z <= m_maxZ;
	}

	public boolean contains_raw(double x, double y, double z) { return contains_raw(x, y, z, false); }

	/** Whether p, taken through mtxToParent when one is given, lies in the box. */
	public boolean contains(Tuple3d p, Matrix4d mtxToParent)
	{
		if (p == null) return false;
		if (mtxToParent == null) return contains_raw(p.x, p.y, p.z, false);
		Points.Point3d q = new Points.Point3d(p);
		mtxToParent.transform(q);
		return contains_raw(q.x, q.y, q.z, false);
	}

	/** How bb (same parent frame) lies with respect to this box. */
	public IRvRegion.IntersectState contains3_raw(RvBoundingBox bb)
	{
		if (!isValid() || !isValid(bb)) return IRvRegion.IntersectState.EXCLUDED;
		if (!intersects_raw(bb)) return IRvRegion.IntersectState.EXCLUDED;
		for (int i = 0; i < 8; i++)
		{
			Points.Point3d c = bb.corner(i, true);
			if (!contains_raw(c.x, c.y, c.z, false)) return IRvRegion.IntersectState.PARTIALLY;
		}
		return IRvRegion.IntersectState.INCLUDED;
	}

	// ------------------------------------------------------------------ distances

	/** The point of the box nearest to the point of the box's frame (the point itself inside, unless bOnSurface). */
	private double[] closestLocal(double x, double y, double z, boolean bOnSurface)
	{
		double cx = RvUtil.clamp(x, m_minX, m_maxX), cy = RvUtil.clamp(y, m_minY, m_maxY), cz = RvUtil.clamp(z, m_minZ, m_maxZ);
		boolean inside = cx == x && cy == y && cz == z;
		if (inside && bOnSurface)
		{
			double[] d = { x - m_minX, m_maxX - x, y - m_minY, m_maxY - y, z - m_minZ, m_maxZ - z };
			int k = 0;
			for (int i = 1; i < 6; i++)
				if (d[i] < d[k]) k = i;
			switch (k)
			{
			case 0: cx = m_minX; break;
			case 1: cx = m_maxX; break;
			case 2: cy = m_minY; break;
			case 3: cy = m_maxY; break;
			case 4: cz = m_minZ; break;
			default: cz = m_maxZ; break;
			}
		}
		return new double[] { cx, cy, cz };
	}

	/** The point of the box nearest to (x, y, z), both in the parent frame. */
	public Points.Point3d getClosestPoint_raw(double x, double y, double z, boolean bOnSurface)
	{
		Points.Point3d p = toLocal(x, y, z);
		double[] c = closestLocal(p.x, p.y, p.z, bOnSurface);
		return toParent(new Points.Point3d(c));
	}

	/** Distance to the box: positive outside, negative inside (to the nearest face). */
	public double distanceToSigned_raw(double x, double y, double z)
	{
		if (!isValid()) return Double.POSITIVE_INFINITY;
		Points.Point3d p = toLocal(x, y, z);
		double dx = Math.max(m_minX - p.x, p.x - m_maxX);
		double dy = Math.max(m_minY - p.y, p.y - m_maxY);
		double dz = Math.max(m_minZ - p.z, p.z - m_maxZ);
		if (dx <= 0 && dy <= 0 && dz <= 0)
			return Math.max(dx, Math.max(dy, dz));
		double ox = Math.max(dx, 0), oy = Math.max(dy, 0), oz = Math.max(dz, 0);
		return Math.sqrt(ox * ox + oy * oy + oz * oz);
	}

	/** Distance to the box, 0 inside. */
	public double distanceTo_raw(double x, double y, double z) { return Math.max(0, distanceToSigned_raw(x, y, z)); }

	public double distanceTo_raw(Tuple3d p) { return distanceTo_raw(p.x, p.y, p.z); }

	/** Distance between the boxes, 0 when they meet. */
	public double distanceTo_raw(RvBoundingBox bb)
	{
		if (!isValid() || !isValid(bb)) return Double.POSITIVE_INFINITY;
		if (intersects_raw(bb)) return 0;
		RvBoundingBox a = toParentAABB(), b = bb.toParentAABB();
		double dx = Math.max(0, Math.max(a.m_minX - b.m_maxX, b.m_minX - a.m_maxX));
		double dy = Math.max(0, Math.max(a.m_minY - b.m_maxY, b.m_minY - a.m_maxY));
		double dz = Math.max(0, Math.max(a.m_minZ - b.m_maxZ, b.m_minZ - a.m_maxZ));
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Distance to the box measured across the axis iAxis (0 X, 1 Y, 2 Z of the box's frame),
	 * that coordinate left out; signed (negative inside) when bSigned.
	 */
	public double planarDistanceTo_raw(double x, double y, double z, boolean bSigned, int iAxis)
	{
		if (!isValid()) return Double.MAX_VALUE;
		Points.Point3d p = toLocal(x, y, z);
		double[] pc = { p.x, p.y, p.z }, mn = { m_minX, m_minY, m_minZ }, mx = { m_maxX, m_maxY, m_maxZ };
		double out2 = 0, in = Double.NEGATIVE_INFINITY;
		boolean inside = true;
		for (int i = 0; i < 3; i++)
		{
			if (i == iAxis) continue;
			double d = Math.max(mn[i] - pc[i], pc[i] - mx[i]);
			if (d > 0)
			{
				inside = false;
				out2 += d * d;
			}
			in = Math.max(in, d);
		}
		if (!inside) return Math.sqrt(out2);
		return bSigned ? in : 0;
	}

	// ------------------------------------------------------------------ intersections

	private RvBoundingBox toParentAABB()
	{
		if (m_cartesian == null) return this;
		RvBoundingBox bb = new RvBoundingBox();
		for (int i = 0; i < 8; i++)
			bb.add(corner(i, true));
		return bb;
	}

	/** Whether the boxes (same parent frame) meet, by their parent-frame axis-aligned hulls. */
	public boolean intersectsApprox_raw(RvBoundingBox bb)
	{
		if (!isValid() || !isValid(bb)) return false;
		RvBoundingBox a = toParentAABB(), b = bb.toParentAABB();
		return a.m_minX <= b.m_maxX && b.m_minX <= a.m_maxX && a.m_minY <= b.m_maxY && b.m_minY <= a.m_maxY && a.m_minZ <= b.m_maxZ
				&& b.m_minZ <= a.m_maxZ;
	}

	/** Whether the boxes (same parent frame) meet; exact for oriented boxes too (separating axes). */
	public boolean intersects_raw(RvBoundingBox bb)
	{
		if (!isValid() || !isValid(bb)) return false;
		if (sameFrame(bb))
			return m_minX <= bb.m_maxX && bb.m_minX <= m_maxX && m_minY <= bb.m_maxY && bb.m_minY <= m_maxY && m_minZ <= bb.m_maxZ
					&& bb.m_minZ <= m_maxZ;
		Vectors.Vector3d[] a = { axisX(), axisY(), axisZ() }, b = { bb.axisX(), bb.axisY(), bb.axisZ() };
		Points.Point3d[] ca = new Points.Point3d[8], cb = new Points.Point3d[8];
		for (int i = 0; i < 8; i++)
		{
			ca[i] = corner(i, true);
			cb[i] = bb.corner(i, true);
		}
		Vectors.Vector3d[] axes = new Vectors.Vector3d[15];
		int n = 0;
		for (int i = 0; i < 3; i++)
		{
			axes[n++] = a[i];
			axes[n++] = b[i];
			for (int j = 0; j < 3; j++)
			{
				Vectors.Vector3d c = new Vectors.Vector3d();
				c.cross(a[i], b[j]);
				axes[n++] = c;
			}
		}
		for (Vectors.Vector3d ax : axes)
		{
			if (ax.lengthSquared() < 1e-18) continue;
			double minA = Double.POSITIVE_INFINITY, maxA = Double.NEGATIVE_INFINITY, minB = minA, maxB = maxA;
			for (int i = 0; i < 8; i++)
			{
				double pa = ax.x * ca[i].x + ax.y * ca[i].y + ax.z * ca[i].z;
				double pb = ax.x * cb[i].x + ax.y * cb[i].y + ax.z * cb[i].z;
				minA = Math.min(minA, pa); maxA = Math.max(maxA, pa);
				minB = Math.min(minB, pb); maxB = Math.max(maxB, pb);
			}
			if (maxA < minB || maxB < minA) return false;
		}
		return true;
	}

	/** The entry parameter of the ray (eye + t dir, t >= 0) in the box, or NaN when it misses. */
	private double rayEntry(Points.Point3d eye, Vectors.Vector3d dir)
	{
		double t0 = 0, t1 = Double.POSITIVE_INFINITY;
		double[] o = { eye.x, eye.y, eye.z }, d = { dir.x, dir.y, dir.z }, mn = { m_minX, m_minY, m_minZ }, mx = { m_maxX, m_maxY, m_maxZ };
		for (int i = 0; i < 3; i++)
		{
			if (d[i] == 0)
			{
				if (o[i] < mn[i] || o[i] > mx[i]) return Double.NaN;
				continue;
			}
			double ta = (mn[i] - o[i]) / d[i], tb = (mx[i] - o[i]) / d[i];
			if (ta > tb) { double t = ta; ta = tb; tb = t; }
			t0 = Math.max(t0, ta);
			t1 = Math.min(t1, tb);
			if (t0 > t1) return Double.NaN;
		}
		return t0;
	}

	/** The exit parameter of the ray from an eye inside the box, or 0 when dir is null. */
	private double rayExit(Points.Point3d eye, Vectors.Vector3d dir)
	{
		double t1 = Double.POSITIVE_INFINITY;
		double[] o = { eye.x, eye.y, eye.z }, d = { dir.x, dir.y, dir.z }, mn = { m_minX, m_minY, m_minZ }, mx = { m_maxX, m_maxY, m_maxZ };
		for (int i = 0; i < 3; i++)
			if (d[i] != 0)
				t1 = Math.min(t1, ((d[i] > 0 ? mx[i] : mn[i]) - o[i]) / d[i]);
		return Double.isInfinite(t1) ? 0 : t1;
	}

	/** Whether the half-line from eye along dir (parent frame) meets the box; dirInv = 1/dir per axis. */
	public boolean intersects(Tuple3d eye, Tuple3d dir, Tuple3d dirInv)
	{
		if (!isValid()) return false;
		if (m_cartesian == null)
		{
			double tx1 = (m_minX - eye.x) * dirInv.x, tx2 = (m_maxX - eye.x) * dirInv.x;
			double ty1 = (m_minY - eye.y) * dirInv.y, ty2 = (m_maxY - eye.y) * dirInv.y;
			double tz1 = (m_minZ - eye.z) * dirInv.z, tz2 = (m_maxZ - eye.z) * dirInv.z;
			double tmin = Math.max(Math.max(minNaN(tx1, tx2), minNaN(ty1, ty2)), minNaN(tz1, tz2));
			double tmax = Math.min(Math.min(maxNaN(tx1, tx2), maxNaN(ty1, ty2)), maxNaN(tz1, tz2));
			return tmax >= Math.max(tmin, 0);
		}
		Points.Point3d e = m_cartesian.globalToLocal(eye);
		Vectors.Vector3d d = m_cartesian.globalToLocal_Vector(dir.x, dir.y, dir.z);
		return !Double.isNaN(rayEntry(e, d));
	}

	// 0 * infinity (ray parallel to a face, eye on it) counts as unbounded
	private static double minNaN(double a, double b) { return Double.isNaN(a) || Double.isNaN(b) ? Double.NEGATIVE_INFINITY : Math.min(a, b); }
	private static double maxNaN(double a, double b) { return Double.isNaN(a) || Double.isNaN(b) ? Double.POSITIVE_INFINITY : Math.max(a, b); }

	/** Where the half-line from eye along dir (parent frame) first meets the box surface, or null. */
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Tuple3d eye, Tuple3d dir)
	{
		if (!isValid()) return null;
		Points.Point3d e = toLocal(eye.x, eye.y, eye.z);
		Vectors.Vector3d d = m_cartesian == null ? new Vectors.Vector3d(dir) : m_cartesian.globalToLocal_Vector(dir.x, dir.y, dir.z);
		double t = rayEntry(e, d);
		if (Double.isNaN(t)) return null;
		if (t == 0 && contains_raw(eye.x, eye.y, eye.z, true))
			t = rayExit(e, d);
		IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Coord3D();
		rec.setCoord((float) (eye.x + t * dir.x), (float) (eye.y + t * dir.y), (float) (eye.z + t * dir.z));
		return rec;
	}

	/**
	 * Whether the polyline (closed when bClosed) of the parent frame meets the box: a vertex in
	 * it, or a segment crossing it.
	 */
	public boolean intersects_raw(List<? extends Tuple3f> polyline, boolean bClosed)
	{
		if (!isValid() || polyline == null || polyline.isEmpty()) return false;
		int n = polyline.size();
		for (Tuple3f p : polyline)
			if (contains_raw(p.x, p.y, p.z, false)) return true;
		int nSeg = bClosed ? n : n - 1;
		for (int i = 0; i < nSeg; i++)
		{
			Tuple3f a = polyline.get(i), b = polyline.get((i + 1) % n);
			Points.Point3d e = toLocal(a.x, a.y, a.z), f = toLocal(b.x, b.y, b.z);
			Vectors.Vector3d d = new Vectors.Vector3d(f.x - e.x, f.y - e.y, f.z - e.z);
			double t = rayEntry(e, d);
			if (!Double.isNaN(t) && t <= 1) return true;
		}
		return false;
	}

	// ------------------------------------------------------------------ as a region

	@Override
	public double distanceToApprox_raw(double x, double y, double z) { return distanceTo_raw(x, y, z); }

	/** The local-to-parent matrix of the box's frame (identity for an axis-aligned box). */
	@Override
	public tuples.Matrices.Mat4f getTransformationMatrix()
	{
		return m_cartesian == null ? tuples.Matrices.Mat4f.identity() : m_cartesian.getTransformationMatrix();
	}

	/** Puts the box's frame where mtx (local to parent) says, its bounds kept in that frame. */
	@Override
	public void setTransformationMatrix_DUM(tuples.Matrices.Mat4f mtx)
	{
		if (mtx == null) { m_cartesian = null; return; }
		m_cartesian = new RvCartesianSystem(mtx);
	}

	/** Moves the box so that its centre is (x, y, z) of the parent frame. */
	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld)
	{
		if (!isValid()) return false;
		Points.Point3d c = getAbsoluteCenter();
		RvBoundingBox moved = getTranslatedBoundingBox(x - c.x, y - c.y, z - c.z);
		m_cartesian = moved.m_cartesian;
		copyBounds(moved);
		return true;
	}

	/**
	 * Applies mtx to the box's frame: in the parent frame, or (bInnerSystem) in its own; a
	 * relative transform is composed with the current one, another replaces it. Returns the new
	 * matrix.
	 */
	@Override
	public tuples.Matrices.Mat4f applyTransform(tuples.Matrices.Mat4d mtx, Object reference, boolean bRelative, boolean bInnerSystem,
			boolean bWithAnimation, boolean bUpdate)
	{
		tuples.Matrices.Mat4d cur = new tuples.Matrices.Mat4d(getTransformationMatrix());
		tuples.Matrices.Mat4d m = !bRelative ? new tuples.Matrices.Mat4d(mtx)
				: bInnerSystem ? util.geom.RvMatrixTransformation.prod(cur, mtx) : util.geom.RvMatrixTransformation.prod(mtx, cur);
		setTransformationMatrix_DUM(new tuples.Matrices.Mat4f(m));
		return getTransformationMatrix();
	}

	@Override
	public String toString()
	{
		return "RvBoundingBox[" + min() + " - " + max() + (m_cartesian != null ? " in " + m_cartesian : "") + "]";
	}
}
