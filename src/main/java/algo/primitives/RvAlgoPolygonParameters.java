package algo.primitives;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.indexation.IRvMutableSpatialIndexingRecord;

/**
 * A planar polygon in the frame of its plane (origin at its barycentre, Z its normal by the
 * winding, X along its first edge or a generic axis of the plane), with the distances,
 * containment and ray casts the items need.
 */
public class RvAlgoPolygonParameters implements IRvPolygonCalculator {

	protected final List<Point3d> m_vertices = new ArrayList<>();
	protected RvCartesianSystem m_cartesian;
	protected float[] m_u, m_v;
	protected float m_minU, m_minV, m_maxU, m_maxV;
	protected RvBoundingBox m_bb;

	/**
	 * @param polygon the vertices, in order
	 * @param bFirstEdgeAsX whether U follows the first edge; a generic axis of the plane if not
	 */
	public RvAlgoPolygonParameters(List<? extends Tuple3> polygon, boolean bFirstEdgeAsX) {
		List<Point3f> polyF = new ArrayList<>();
		m_bb = new RvBoundingBox();
		if (polygon != null) {
			for (Tuple3 P : polygon) {
				m_vertices.add(new Point3d(P.xd(), P.yd(), P.zd()));
				polyF.add(new Point3f(P.xf(), P.yf(), P.zf()));
				m_bb.add(P.xd(), P.yd(), P.zd());
			}
		}
		m_cartesian = RvCartesianSystem.getCartesianSystem(polyF, bFirstEdgeAsX);
		int n = m_vertices.size();
		m_u = new float[n];
		m_v = new float[n];
		m_minU = m_minV = Float.POSITIVE_INFINITY;
		m_maxU = m_maxV = Float.NEGATIVE_INFINITY;
		if (m_cartesian == null) {
			return;
		}
		for (int i = 0; i < n; i++) {
			m_u[i] = (float) m_cartesian.getLocalX(m_vertices.get(i));
			m_v[i] = (float) m_cartesian.getLocalY(m_vertices.get(i));
			m_minU = Math.min(m_minU, m_u[i]);
			m_minV = Math.min(m_minV, m_v[i]);
			m_maxU = Math.max(m_maxU, m_u[i]);
			m_maxV = Math.max(m_maxV, m_v[i]);
		}
	}

	@Override public boolean isValid() { return m_cartesian != null && m_vertices.size() >= 3; }
	@Override public RvCartesianSystem getCartesian() { return m_cartesian; }
	@Override public int nbVertices() { return m_vertices.size(); }
	@Override public float getVertexU(int i) { return m_u[i]; }
	@Override public float getVertexV(int i) { return m_v[i]; }
	@Override public float getEdgeU(int i) { return m_u[(i + 1) % m_u.length] - m_u[i]; }
	@Override public float getEdgeV(int i) { return m_v[(i + 1) % m_v.length] - m_v[i]; }
	@Override public float getLength(int i) { return (float) Math.hypot(getEdgeU(i), getEdgeV(i)); }
	public float getLength(Integer i) { return getLength(i.intValue()); }
	@Override public float getMinU() { return m_minU; }
	@Override public float getMinV() { return m_minV; }
	@Override public float getMaxU() { return m_maxU; }
	@Override public float getMaxV() { return m_maxV; }
	@Override public RvBoundingBox getBoundingBox() { return m_bb; }

	/** Whether (u, v) of the plane lies inside the polygon (even-odd rule, edges included). */
	public boolean containsUV(double u, double v) {
		if (!isValid()) return false;
		int n = m_u.length;
		boolean inside = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			if (distanceToSegment2(u, v, m_u[j], m_v[j], m_u[i], m_v[i]) < 1e-18) return true;
			if ((m_v[i] > v) != (m_v[j] > v) && u < (m_u[j] - m_u[i]) * (v - m_v[i]) / (m_v[j] - m_v[i]) + m_u[i]) {
				inside = !inside;
			}
		}
		return inside;
	}

	/** Whether the point's orthogonal projection on the plane lies inside the polygon. */
	public boolean containsOrtho(double x, double y, double z) {
		return isValid() && containsUV(m_cartesian.getLocalX(x, y, z), m_cartesian.getLocalY(x, y, z));
	}

	/** Whether the point projects inside the polygon and lies within halfThickness of its plane. */
	public boolean contains(double x, double y, double z, double halfThickness) {
		return containsOrtho(x, y, z) && Math.abs(m_cartesian.getLocalZ(x, y, z)) <= halfThickness;
	}

	/** Squared distance from (u, v) to the segment A-B of the plane. */
	private static double distanceToSegment2(double u, double v, double au, double av, double bu, double bv) {
		double[] q = closestOnSegment(u, v, au, av, bu, bv);
		return (u - q[0]) * (u - q[0]) + (v - q[1]) * (v - q[1]);
	}

	private static double[] closestOnSegment(double u, double v, double au, double av, double bu, double bv) {
		double du = bu - au, dv = bv - av;
		double l2 = du * du + dv * dv;
		double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((u - au) * du + (v - av) * dv) / l2));
		return new double[] { au + t * du, av + t * dv };
	}

	/** The (u, v) of the polygon nearest to (u, v): itself inside, else on the nearest edge. */
	private double[] closestUV(double u, double v) {
		if (containsUV(u, v)) return new double[] { u, v };
		double best = Double.POSITIVE_INFINITY;
		double[] res = null;
		int n = m_u.length;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			double[] q = closestOnSegment(u, v, m_u[i], m_v[i], m_u[j], m_v[j]);
			double d = (u - q[0]) * (u - q[0]) + (v - q[1]) * (v - q[1]);
			if (d < best) {
				best = d;
				res = q;
			}
		}
		return res;
	}

	/** Distance in the plane from the point's projection to the polygon (0 inside). */
	public double distancePlanarTo(double x, double y, double z) {
		if (!isValid()) return Double.POSITIVE_INFINITY;
		double u = m_cartesian.getLocalX(x, y, z), v = m_cartesian.getLocalY(x, y, z);
		double[] q = closestUV(u, v);
		return Math.hypot(u - q[0], v - q[1]);
	}

	@Override
	public double distanceTo(double x, double y, double z) {
		if (!isValid()) return Double.POSITIVE_INFINITY;
		double w = m_cartesian.getLocalZ(x, y, z);
		double dPlanar = distancePlanarTo(x, y, z);
		return Math.sqrt(w * w + dPlanar * dPlanar);
	}

	@Override
	public boolean isInPositiveHalfSpace(double x, double y, double z) {
		return isValid() && m_cartesian.getLocalZ(x, y, z) >= 0;
	}

	/** Whether a vertex or an edge of the polygon meets the box (its own frame included). */
	@Override
	public boolean intersectsBoundingBox(RvBoundingBox bb) {
		if (bb == null || !bb.isValid() || m_vertices.isEmpty()) return false;
		List<Point3f> poly = new ArrayList<>();
		for (Point3d P : m_vertices) poly.add(new Point3f(P));
		if (bb.intersects_raw(poly, true)) return true;
		// The box may lie inside the polygon without touching its edges: test the box's
		// diagonals against the polygon's surface.
		Point3d[] corners = new Point3d[8];
		for (int i = 0; i < 8; i++) corners[i] = bb.corner(i, true);
		for (int i = 0; i < 4; i++) {
			Point3d A = corners[i], B = corners[7 - i];
			Vector3d d = new Vector3d(B.x - A.x, B.y - A.y, B.z - A.z);
			double L = d.length();
			if (L == 0) continue;
			d.scale(1 / L);
			if (getRayCastedSurfaceElement_raw(A, d, true, L) != null) return true;
		}
		return false;
	}

	private IRvMutableSpatialIndexingRecord record(double x, double y, double z) {
		IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Coord3D();
		rec.setCoord((float) x, (float) y, (float) z);
		return rec;
	}

	@Override
	public IRvMutableSpatialIndexingRecord getClosestSurfaceElement(Point3d P) {
		if (!isValid()) return null;
		double[] q = closestUV(m_cartesian.getLocalX(P), m_cartesian.getLocalY(P));
		Point3d Q = m_cartesian.localToGlobal(q[0], q[1], 0);
		return record(Q.x, Q.y, Q.z);
	}

	@Override
	public IRvMutableSpatialIndexingRecord getClosestSurfaceElementUV(double u, double v) {
		if (!isValid()) return null;
		double[] q = closestUV(u, v);
		return record(q[0], q[1], 0);
	}

	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir, boolean bKeepOnlyIfTowards, double distanceMaxThreshold) {
		if (!isValid()) return null;
		double e3 = m_cartesian.getLocalZ(eye);
		double d3 = m_cartesian.getLocalZ_Vector(dir.x, dir.y, dir.z);
		if (Math.abs(d3) < 1e-15) return null;
		double t = -e3 / d3;
		if (bKeepOnlyIfTowards && t < 0) return null;
		if (Math.abs(t) * dir.length() > distanceMaxThreshold) return null;
		double x = eye.x + t * dir.x, y = eye.y + t * dir.y, z = eye.z + t * dir.z;
		if (!containsUV(m_cartesian.getLocalX(x, y, z), m_cartesian.getLocalY(x, y, z))) return null;
		return record(x, y, z);
	}

	/**
	 * Writes the polygon for the GPU kernels, 17 + 7n floats: the vertex count, the plane
	 * frame (origin, X, Y, Z), min U, min V, max U, max V, then per vertex x, y, z, u, v and its
	 * edge (u, v). Nothing is written for an invalid polygon.
	 */
	public static void serializeToPolygonOCLBuffer(ByteBuffer buff, List<Point3f> polygon) {
		RvAlgoPolygonParameters p = new RvAlgoPolygonParameters(polygon, false);
		if (!p.isValid()) return;
		RvCartesianSystem c = p.getCartesian();
		Point3f O = c.origin();
		Vector3f X = c.axisX(), Y = c.axisY(), Z = c.axisZ();
		buff.putFloat(p.nbVertices());
		buff.putFloat(O.x).putFloat(O.y).putFloat(O.z);
		buff.putFloat(X.x).putFloat(X.y).putFloat(X.z);
		buff.putFloat(Y.x).putFloat(Y.y).putFloat(Y.z);
		buff.putFloat(Z.x).putFloat(Z.y).putFloat(Z.z);
		buff.putFloat(p.getMinU()).putFloat(p.getMinV()).putFloat(p.getMaxU()).putFloat(p.getMaxV());
		for (int i = 0; i < p.nbVertices(); i++) {
			Point3d P = p.m_vertices.get(i);
			buff.putFloat((float) P.x).putFloat((float) P.y).putFloat((float) P.z);
			buff.putFloat(p.getVertexU(i)).putFloat(p.getVertexV(i));
			buff.putFloat(p.getEdgeU(i)).putFloat(p.getEdgeV(i));
		}
	}
}
