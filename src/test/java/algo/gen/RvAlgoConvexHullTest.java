package algo.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import algo.detection.RvAlgoRotatingCalipers;
import tuples.Points.Point2d;

/** Hull and minimum bounding rectangle of the points of a rectangle detection. */
class RvAlgoConvexHullTest {

	/** Points filling a 3 x 1 rectangle turned by 30 degrees around (5, 2), corners included. */
	private static List<Point2d> rotatedRectangle() {
		Random rnd = new Random(7);
		double a = Math.toRadians(30), c = Math.cos(a), s = Math.sin(a);
		List<Point2d> pts = new ArrayList<>();
		double[][] uv = { { -1.5, -0.5 }, { 1.5, -0.5 }, { 1.5, 0.5 }, { -1.5, 0.5 }, { 0, -0.5 } };
		for (double[] p : uv)
			pts.add(new Point2d(5 + c * p[0] - s * p[1], 2 + s * p[0] + c * p[1]));
		for (int i = 0; i < 300; i++) {
			double u = (rnd.nextDouble() - 0.5) * 3, v = (rnd.nextDouble() - 0.5);
			pts.add(new Point2d(5 + c * u - s * v, 2 + s * u + c * v));
		}
		return pts;
	}

	@Test
	void hullKeepsOnlyTheCornersAndTheRectangleAroundItHasTheSidesAndTurn() {
		List<Point2d> pts = rotatedRectangle();
		List<Integer> hull = RvAlgoConvexHull.getMinimumPointsConvexHull(pts);
		assertEquals(new HashSet<>(List.of(0, 1, 2, 3)), new HashSet<>(hull), "the point on an edge is not a corner");
		List<Integer> jarvis = RvAlgoConvexHull.getConvexHullJarvis_Point2d(pts);
		assertEquals(new HashSet<>(hull), new HashSet<>(jarvis));

		List<Point2d> corners = RvAlgoConvexHull.getConvexHull(pts);
		Point2D.Double[] mbr = RvAlgoRotatingCalipers.getMinimumBoundingRectangle(corners);
		double w = mbr[0].distance(mbr[1]), h = mbr[1].distance(mbr[2]);
		assertEquals(3.0, Math.max(w, h), 1e-9);
		assertEquals(1.0, Math.min(w, h), 1e-9);
		Point2D.Double longSide = w > h ? new Point2D.Double(mbr[1].x - mbr[0].x, mbr[1].y - mbr[0].y)
				: new Point2D.Double(mbr[2].x - mbr[1].x, mbr[2].y - mbr[1].y);
		double angle = Math.toDegrees(Math.atan2(longSide.y, longSide.x));
		assertEquals(30.0, ((angle % 180) + 180) % 180, 1e-6);
	}

	@Test
	void alignedOrTooFewPointsHaveNoHull() {
		List<Point2d> line = List.of(new Point2d(0, 0), new Point2d(1, 1), new Point2d(2, 2), new Point2d(3, 3));
		assertNull(RvAlgoConvexHull.getMinimumPointsConvexHull(line));
		assertNull(RvAlgoConvexHull.getConvexHullJarvis_Point2d(line.subList(0, 2)));
		assertNull(RvAlgoRotatingCalipers.getMinimumBoundingRectangle(line.subList(0, 2)));
	}
}
