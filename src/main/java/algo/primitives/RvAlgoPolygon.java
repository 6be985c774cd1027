package algo.primitives;

import java.util.ArrayList;
import java.util.List;

import settings.RvAlgoSettings;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;

import util.gen.RvArrayPoint3f;

/** Planar polygons of the space, and polylines made simpler. */
public class RvAlgoPolygon {

	/** Normal of the polygon by Newell's method (follows the winding), unit; null if degenerate. */
	public static Vector3d normaleAuPolygone(List<? extends Tuple3> poly) {
		Vector3d n = newell(poly);
		if (n == null || n.length() == 0) return null;
		n.normalize();
		return n;
	}

	/** Twice the area vector of the polygon. */
	private static Vector3d newell(List<? extends Tuple3> poly) {
		if (poly == null || poly.size() < 3) return null;
		double nx = 0, ny = 0, nz = 0;
		for (int i = 0; i < poly.size(); i++) {
			Tuple3 a = poly.get(i), b = poly.get((i + 1) % poly.size());
			nx += (a.yd() - b.yd()) * (a.zd() + b.zd());
			ny += (a.zd() - b.zd()) * (a.xd() + b.xd());
			nz += (a.xd() - b.xd()) * (a.yd() + b.yd());
		}
		return new Vector3d(nx, ny, nz);
	}

	/** Area of the planar polygon. */
	public static double getArea(List<Point3f> poly) {
		Vector3d n = newell(poly);
		return n == null ? 0 : 0.5 * n.length();
	}

	public static Point3d centreDuPolygone(List<Point3f> poly) {
		return centreDuPolygone(poly, normaleAuPolygone(poly));
	}

	/**
	 * Centroid of the surface of the planar polygon of this normal; the mean of its vertices
	 * when it has no area.
	 */
	public static Point3d centreDuPolygone(List<Point3f> poly, Vector3d normal) {
		if (poly == null || poly.isEmpty()) return null;
		Point3f O = poly.get(0);
		double sx = 0, sy = 0, sz = 0, sw = 0;
		if (normal != null) {
			for (int i = 1; i + 1 < poly.size(); i++) {
				Point3f B = poly.get(i), C = poly.get(i + 1);
				double ux = B.x - O.x, uy = B.y - O.y, uz = B.z - O.z, vx = C.x - O.x, vy = C.y - O.y, vz = C.z - O.z;
				double w = 0.5 * ((uy * vz - uz * vy) * normal.x + (uz * vx - ux * vz) * normal.y + (ux * vy - uy * vx) * normal.z);
				sx += w * (O.x + B.x + C.x) / 3;
				sy += w * (O.y + B.y + C.y) / 3;
				sz += w * (O.z + B.z + C.z) / 3;
				sw += w;
			}
		}
		if (Math.abs(sw) < 1e-15) {
			sx = sy = sz = 0;
			for (Point3f P : poly) { sx += P.x; sy += P.y; sz += P.z; }
			return new Point3d(sx / poly.size(), sy / poly.size(), sz / poly.size());
		}
		return new Point3d(sx / sw, sy / sw, sz / sw);
	}

	/** The polygon in the reverse order, starting with its vertex of index first. */
	public static List<Point3f> invertPolygon_Point3f(List<Point3f> poly, int first) {
		List<Point3f> res = new ArrayList<>();
		int n = poly.size();
		for (int k = 0; k < n; k++) res.add(new Point3f(poly.get(((first - k) % n + n) % n)));
		return res;
	}

	public static ArrayList<Point3f> translate_Point3f(List<Point3f> poly, Tuple3 t) {
		if (poly == null) return null;
		ArrayList<Point3f> res = new ArrayList<>();
		for (Point3f P : poly) res.add(new Point3f((float) (P.x + t.xd()), (float) (P.y + t.yd()), (float) (P.z + t.zd())));
		return res;
	}

	/**
	 * The polygon turned in its plane around its vertex invariantInd, by the angle that brings
	 * the vertex selectedInd towards where the translation moves it. Null when that angle is not
	 * defined.
	 */
	public static ArrayList<Point3f> applyRotation_Point3f(List<Point3f> poly, int selectedInd, int invariantInd, Vector3d translation) {
		Vector3d n = normaleAuPolygone(poly);
		if (n == null) return null;
		Point3f C = poly.get(invariantInd), S = poly.get(selectedInd);
		Vector3d u = new Vector3d(S.x - C.x, S.y - C.y, S.z - C.z);
		Vector3d v = new Vector3d(u.x + translation.x, u.y + translation.y, u.z + translation.z);
		v.scaleAdd(-v.dot(n), n, v);
		if (u.length() == 0 || v.length() == 0) return null;
		Vector3d c = new Vector3d();
		c.cross(u, v);
		double angle = Math.atan2(c.dot(n), u.dot(v));
		double cos = Math.cos(angle), sin = Math.sin(angle);
		ArrayList<Point3f> res = new ArrayList<>();
		for (Point3f P : poly) {
			Vector3d p = new Vector3d(P.x - C.x, P.y - C.y, P.z - C.z);
			Vector3d nxp = new Vector3d();
			nxp.cross(n, p);
			double ndp = n.dot(p);
			// Rodrigues' rotation about n.
			res.add(new Point3f((float) (C.x + p.x * cos + nxp.x * sin + n.x * ndp * (1 - cos)),
					(float) (C.y + p.y * cos + nxp.y * sin + n.y * ndp * (1 - cos)),
					(float) (C.z + p.z * cos + nxp.z * sin + n.z * ndp * (1 - cos))));
		}
		return res;
	}

	/**
	 * Simplifies the polyline in place (Douglas-Peucker): the ends stay, and an inner vertex
	 * goes when it is within tolerance of the simplified line.
	 */
	public static void simplifyLine3d(List<Point3d> line, float tolerance) {
		if (line == null || line.size() < 3) return;
		boolean[] keep = new boolean[line.size()];
		douglasPeucker(line, 0, line.size() - 1, tolerance, keep);
		List<Point3d> res = new ArrayList<>();
		for (int i = 0; i < line.size(); i++) if (keep[i]) res.add(line.get(i));
		line.clear();
		line.addAll(res);
	}

	public static void simplifyLine3f(List<Point3f> line, float tolerance) {
		if (line == null || line.size() < 3) return;
		boolean[] keep = new boolean[line.size()];
		douglasPeucker(line, 0, line.size() - 1, tolerance, keep);
		List<Point3f> res = new ArrayList<>();
		for (int i = 0; i < line.size(); i++) if (keep[i]) res.add(line.get(i));
		line.clear();
		line.addAll(res);
	}

	private static void douglasPeucker(List<? extends Tuple3> pts, int i0, int i1, double tol, boolean[] keep) {
		keep[i0] = keep[i1] = true;
		double worst = -1;
		int iWorst = -1;
		for (int i = i0 + 1; i < i1; i++) {
			double d = distanceToSegment(pts.get(i), pts.get(i0), pts.get(i1));
			if (d > worst) { worst = d; iWorst = i; }
		}
		if (iWorst >= 0 && worst > tol) {
			douglasPeucker(pts, i0, iWorst, tol, keep);
			douglasPeucker(pts, iWorst, i1, tol, keep);
		}
	}

	private static double distanceToSegment(Tuple3 P, Tuple3 A, Tuple3 B) {
		double dx = B.xd() - A.xd(), dy = B.yd() - A.yd(), dz = B.zd() - A.zd();
		double l2 = dx * dx + dy * dy + dz * dz;
		double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((P.xd() - A.xd()) * dx + (P.yd() - A.yd()) * dy + (P.zd() - A.zd()) * dz) / l2));
		double ex = A.xd() + t * dx - P.xd(), ey = A.yd() + t * dy - P.yd(), ez = A.zd() + t * dz - P.zd();
		return Math.sqrt(ex * ex + ey * ey + ez * ez);
	}

	/**
	 * The closed polygon without its vertices that lie on the line of their two neighbours:
	 * within the geometry epsilon when bOnlyAlignedVertices, within the geometry tolerance
	 * otherwise.
	 */
	public static RvArrayPoint3f getSimplifiedPolygon(RvArrayPoint3f poly, boolean bOnlyAlignedVertices) {
		if (poly == null || poly.size() <= 3) return poly;
		double tol = bOnlyAlignedVertices ? RvAlgoSettings.geometryEpsilon : RvAlgoSettings.geometryTolerance;
		List<Point3f> cur = new ArrayList<>(poly);
		boolean removed = true;
		while (removed && cur.size() > 3) {
			removed = false;
			for (int i = 0; i < cur.size() && cur.size() > 3; i++) {
				Point3f prev = cur.get((i - 1 + cur.size()) % cur.size()), next = cur.get((i + 1) % cur.size());
				if (distanceToSegment(cur.get(i), prev, next) <= tol) {
					cur.remove(i);
					removed = true;
					break;
				}
			}
		}
		RvArrayPoint3f res = new RvArrayPoint3f();
		res.addAll(cur);
		return res;
	}
}
