package algo.primitives;

import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.gen.RvTriplet;
import util.geom.RvCartesianSystem;
import util.indexation.IRvMutableSpatialIndexingRecord;

/** Polylines of the space (open unless said otherwise). */
public class RvAlgoPolyline {

	/**
	 * Whether the points (x, y, z packed) lie on one line: every point is within
	 * toleranceRatio times the length from the first point to the last of that line.
	 */
	public static boolean testPointsColineaires(double[] coords, double toleranceRatio) {
		int n = coords.length / 3;
		if (n < 3) return true;
		double ax = coords[0], ay = coords[1], az = coords[2];
		double dx = coords[3 * (n - 1)] - ax, dy = coords[3 * (n - 1) + 1] - ay, dz = coords[3 * (n - 1) + 2] - az;
		double L = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (L == 0) return false;
		for (int i = 1; i < n - 1; i++) {
			double px = coords[3 * i] - ax, py = coords[3 * i + 1] - ay, pz = coords[3 * i + 2] - az;
			double cx = py * dz - pz * dy, cy = pz * dx - px * dz, cz = px * dy - py * dx;
			if (Math.sqrt(cx * cx + cy * cy + cz * cz) / L > toleranceRatio * L) return false;
		}
		return true;
	}

	public static RvBoundingBox getBoundingBox(List<Point3f> pts) {
		RvBoundingBox bb = new RvBoundingBox();
		if (pts != null) for (Point3f P : pts) bb.add(P);
		return bb;
	}

	/** The box of the points in the frame given (points given in its parent frame). */
	public static RvBoundingBox getCartesianBoundingBox(List<Point3f> pts, RvCartesianSystem cartesian) {
		RvBoundingBox bb = new RvBoundingBox(cartesian);
		if (pts != null) for (Point3f P : pts) bb.add(P);
		return bb;
	}

	public static double getTotalLength(List<Point3f> pts, boolean bClosed) {
		if (pts == null || pts.size() < 2) return 0;
		double L = 0;
		int nbSeg = bClosed ? pts.size() : pts.size() - 1;
		for (int i = 0; i < nbSeg; i++) L += pts.get(i).distance(pts.get((i + 1) % pts.size()));
		return L;
	}

	/**
	 * The segment holding the point at this curvilinear abscissa, and the distance from that
	 * segment's start; null outside [0, length].
	 */
	public static Pair<Integer, Double> getSegmentIndexAndPositionOnSegment(List<Point3f> pts, double absCurv) {
		if (pts == null || pts.size() < 2 || absCurv < 0) return null;
		double start = 0;
		for (int i = 0; i < pts.size() - 1; i++) {
			double L = pts.get(i).distance(pts.get(i + 1));
			if (absCurv <= start + L) return new Pair<>(i, absCurv - start);
			start += L;
		}
		return null;
	}

	/**
	 * Segment index, distance and position (from the segment's start) of the point of the
	 * polyline nearest to (x, y, z); null for fewer than two vertices.
	 */
	public static RvTriplet<Integer, Double, Double> getDistanceInfo(double x, double y, double z, List<Point3f> pts) {
		if (pts == null || pts.size() < 2) return null;
		int bestSeg = -1;
		double bestD = Double.POSITIVE_INFINITY, bestPos = 0;
		for (int i = 0; i < pts.size() - 1; i++) {
			Point3f A = pts.get(i), B = pts.get(i + 1);
			double dx = B.x - A.x, dy = B.y - A.y, dz = B.z - A.z;
			double l2 = dx * dx + dy * dy + dz * dz;
			double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - A.x) * dx + (y - A.y) * dy + (z - A.z) * dz) / l2));
			double ex = A.x + t * dx - x, ey = A.y + t * dy - y, ez = A.z + t * dz - z;
			double d = Math.sqrt(ex * ex + ey * ey + ez * ez);
			if (d < bestD) {
				bestD = d;
				bestSeg = i;
				bestPos = t * Math.sqrt(l2);
			}
		}
		return new RvTriplet<>(bestSeg, bestD, bestPos);
	}

	/** Whether the point is within distance of the polyline. */
	public static boolean estProcheDeLaPolyligne(double x, double y, double z, List<Point3f> pts, float distance) {
		RvTriplet<Integer, Double, Double> info = getDistanceInfo(x, y, z, pts);
		return info != null && info.getSecond() <= distance;
	}

	/** Where the polyline (closed or not) crosses the plane of this point and normal. */
	public static List<Point3d> getIntersectionsPolylinePlane(List<Point3f> pts, boolean bClosed, Point3d P, Vector3d n) {
		List<Point3d> res = new ArrayList<>();
		if (pts == null || pts.size() < 2) return res;
		int nbSeg = bClosed ? pts.size() : pts.size() - 1;
		for (int i = 0; i < nbSeg; i++) {
			Point3f A = pts.get(i), B = pts.get((i + 1) % pts.size());
			double da = (A.x - P.x) * n.x + (A.y - P.y) * n.y + (A.z - P.z) * n.z;
			double db = (B.x - P.x) * n.x + (B.y - P.y) * n.y + (B.z - P.z) * n.z;
			// A vertex on the plane counts once, as the start of its segment.
			if (da == 0) {
				res.add(new Point3d(A));
			} else if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
				double t = da / (da - db);
				res.add(new Point3d(A.x + t * (B.x - A.x), A.y + t * (B.y - A.y), A.z + t * (B.z - A.z)));
			}
		}
		if (!bClosed) {
			Point3f L = pts.get(pts.size() - 1);
			if ((L.x - P.x) * n.x + (L.y - P.y) * n.y + (L.z - P.z) * n.z == 0) res.add(new Point3d(L));
		}
		return res;
	}

	/**
	 * The point of the polyline hit by the ray from eye along dir: of the segments passing within
	 * tolerance of the ray ahead of the eye, the one met first. Null if none.
	 */
	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(List<Point3f> pts, Point3d eye, Vector3d dir, double tolerance) {
		if (pts == null || pts.size() < 2) return null;
		Vector3d D = new Vector3d(dir);
		if (D.length() == 0) return null;
		D.normalize();
		double bestT = Double.POSITIVE_INFINITY;
		Point3d best = null;
		for (int i = 0; i < pts.size() - 1; i++) {
			Point3f A = pts.get(i), B = pts.get(i + 1);
			Vector3d u = new Vector3d(B.x - A.x, B.y - A.y, B.z - A.z);
			Vector3d w = new Vector3d(A.x - eye.x, A.y - eye.y, A.z - eye.z);
			double a = u.dot(u), b = u.dot(D), d = u.dot(w), e = D.dot(w);
			double den = a - b * b;
			double s = (a == 0 || den < 1e-15) ? 0 : Math.max(0, Math.min(1, (b * e - d) / den));
			Point3d Q = new Point3d(A.x + s * u.x, A.y + s * u.y, A.z + s * u.z);
			double t = (Q.x - eye.x) * D.x + (Q.y - eye.y) * D.y + (Q.z - eye.z) * D.z;
			if (t < 0) continue;
			double ex = eye.x + t * D.x - Q.x, ey = eye.y + t * D.y - Q.y, ez = eye.z + t * D.z - Q.z;
			if (Math.sqrt(ex * ex + ey * ey + ez * ez) <= tolerance && t < bestT) {
				bestT = t;
				best = Q;
			}
		}
		if (best == null) return null;
		IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Coord3D();
		rec.setCoord(best);
		return rec;
	}
}
