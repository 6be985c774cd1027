package algo.gen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * Convex hulls of planar point sets, given as indices into the list or as points, counter-clockwise.
 */
public class RvAlgoConvexHull {

	private RvAlgoConvexHull() {
	}

	private static double cross(Point2d o, Point2d a, Point2d b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}

	/** Whether b turns left of o->a by more than rounding (aligned points are not a turn). */
	private static boolean turnsLeft(Point2d o, Point2d a, Point2d b) {
		double scale = Math.hypot(a.x - o.x, a.y - o.y) * Math.hypot(b.x - o.x, b.y - o.y);
		return cross(o, a, b) > 1e-12 * scale;
	}

	/**
	 * Indices of the hull's corners, counter-clockwise from the lowest-leftmost point, without
	 * points lying on its edges (monotone chain).
	 * @return null for fewer than 3 points
	 */
	public static List<Integer> getMinimumPointsConvexHull(List<Point2d> pts) {
		if (pts == null || pts.size() < 3)
			return null;
		List<Integer> idx = new ArrayList<>(pts.size());
		for (int i = 0; i < pts.size(); i++)
			idx.add(i);
		idx.sort(Comparator.<Integer>comparingDouble(i -> pts.get(i).x).thenComparingDouble(i -> pts.get(i).y));
		int n = idx.size();
		int[] hull = new int[2 * n];
		int k = 0;
		for (int i = 0; i < n; i++) {
			while (k >= 2 && !turnsLeft(pts.get(hull[k - 2]), pts.get(hull[k - 1]), pts.get(idx.get(i))))
				k--;
			hull[k++] = idx.get(i);
		}
		for (int i = n - 2, t = k + 1; i >= 0; i--) {
			while (k >= t && !turnsLeft(pts.get(hull[k - 2]), pts.get(hull[k - 1]), pts.get(idx.get(i))))
				k--;
			hull[k++] = idx.get(i);
		}
		List<Integer> result = new ArrayList<>(k - 1);
		for (int i = 0; i < k - 1; i++)
			result.add(hull[i]);
		return result.size() >= 3 ? result : null;
	}

	/**
	 * Indices of the hull's corners by the gift-wrapping (Jarvis) march, counter-clockwise from the
	 * leftmost point; of collinear points on an edge only the farthest is kept.
	 * @return null for fewer than 3 points or when all points are aligned
	 */
	public static List<Integer> getConvexHullJarvis_Point2d(List<Point2d> pts) {
		if (pts == null || pts.size() < 3)
			return null;
		int n = pts.size();
		int start = 0;
		for (int i = 1; i < n; i++) {
			Point2d p = pts.get(i), s = pts.get(start);
			if (p.x < s.x || (p.x == s.x && p.y < s.y))
				start = i;
		}
		List<Integer> hull = new ArrayList<>();
		int current = start;
		do {
			hull.add(current);
			int next = (current + 1) % n;
			for (int i = 0; i < n; i++) {
				if (i == current)
					continue;
				Point2d o = pts.get(current), a = pts.get(next), b = pts.get(i);
				double c = cross(o, a, b);
				double eps = 1e-12 * Math.sqrt(dist2(o, a) * dist2(o, b));
				if (c < -eps || (Math.abs(c) <= eps && dist2(o, b) > dist2(o, a)))
					next = i;
			}
			current = next;
		} while (current != start && hull.size() <= n);
		return hull.size() >= 3 ? hull : null;
	}

	private static double dist2(Point2d a, Point2d b) {
		return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
	}

	/** The hull's corners, counter-clockwise (empty for fewer than 3 points). */
	public static List<Point2d> getConvexHull(List<Point2d> pts) {
		List<Point2d> result = new ArrayList<>();
		List<Integer> idx = getMinimumPointsConvexHull(pts);
		if (idx != null)
			for (int i : idx)
				result.add(pts.get(i));
		return result;
	}

	/**
	 * The outline of the points as seen from the eye: the points are projected on the plane facing
	 * the eye through their centre, and the 3D points at the corners of the projected hull are
	 * given, in order.
	 */
	public static List<Point3d> getDirectionalConvexHull(List<Point3d> pts, Point3d eye) {
		if (pts == null || pts.size() < 3 || eye == null)
			return null;
		Point3d c = new Point3d();
		for (Point3d p : pts)
			c.add(p);
		c.scale(1.0 / pts.size());
		Vector3d w = new Vector3d(c.x - eye.x, c.y - eye.y, c.z - eye.z);
		if (w.lengthSquared() == 0)
			return null;
		w.normalize();
		Vector3d any = Math.abs(w.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(1, 0, 0);
		Vector3d u = new Vector3d();
		u.cross(any, w);
		u.normalize();
		Vector3d v = new Vector3d();
		v.cross(w, u);
		List<Point2d> proj = new ArrayList<>(pts.size());
		for (Point3d p : pts) {
			double dx = p.x - c.x, dy = p.y - c.y, dz = p.z - c.z;
			proj.add(new Point2d(dx * u.x + dy * u.y + dz * u.z, dx * v.x + dy * v.y + dz * v.z));
		}
		List<Integer> idx = getMinimumPointsConvexHull(proj);
		if (idx == null)
			return null;
		List<Point3d> result = new ArrayList<>(idx.size());
		for (int i : idx)
			result.add(pts.get(i));
		return result;
	}
}
