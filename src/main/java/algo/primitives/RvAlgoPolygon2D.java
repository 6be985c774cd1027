/*
 * Decides whether two planar polygons overlap: each edge pair is tested for contact, and if none
 * touch, one vertex of each is tested for containment in the other.
 */
package algo.primitives;

import java.util.List;

import tuples.Points.Point2d;

/** Polygons of the plane. */
public class RvAlgoPolygon2D {

	/**
	 * Whether the two polygons meet: two edges cross, or one polygon holds a vertex of the
	 * other. Empty or null polygons meet nothing.
	 */
	public static boolean intersectsPolygons(List<Point2d> poly1, List<Point2d> poly2) {
		if (poly1 == null || poly2 == null || poly1.isEmpty() || poly2.isEmpty()) return false;
		int n1 = poly1.size(), n2 = poly2.size();
		for (int i = 0; i < n1; i++) {
			Point2d a = poly1.get(i), b = poly1.get((i + 1) % n1);
			for (int j = 0; j < n2; j++) {
				if (segmentsIntersect(a, b, poly2.get(j), poly2.get((j + 1) % n2))) return true;
			}
		}
		// With no edges meeting, the polygons are disjoint or nested, so one vertex of each
		// settles it.
		return contains(poly1, poly2.get(0)) || contains(poly2, poly1.get(0));
	}

	private static double cross(Point2d o, Point2d a, Point2d b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}

	private static boolean onSegment(Point2d a, Point2d b, Point2d p) {
		return Math.min(a.x, b.x) <= p.x && p.x <= Math.max(a.x, b.x) && Math.min(a.y, b.y) <= p.y && p.y <= Math.max(a.y, b.y);
	}

	private static boolean segmentsIntersect(Point2d a, Point2d b, Point2d c, Point2d d) {
		double d1 = cross(c, d, a), d2 = cross(c, d, b), d3 = cross(a, b, c), d4 = cross(a, b, d);
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) return true;
		// A zero cross product means collinear, so onSegment's box test then places the point on
		// the segment.
		return (d1 == 0 && onSegment(c, d, a)) || (d2 == 0 && onSegment(c, d, b)) || (d3 == 0 && onSegment(a, b, c)) || (d4 == 0 && onSegment(a, b, d));
	}

	/** Even-odd rule. */
	private static boolean contains(List<Point2d> poly, Point2d p) {
		boolean inside = false;
		for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
			Point2d a = poly.get(i), b = poly.get(j);
			// Only edges straddling p's horizontal line count, so horizontal edges never divide by
			// zero; a crossing right of p flips the state.
			if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) inside = !inside;
		}
		return inside;
	}
}
