/*
 * Checks the convex hull and the minimum bounding rectangle of points filling a 3 × 1 rectangle
 * turned by 30 degrees. Both hull methods must give the four corner indices. The rectangle
 * detection must recover the sides, centre and turn, and must reject a wrong expected length.
 * Aligned points, or only two points, give null.
 */
package algo.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import algo.detection.RvAlgoDetectionHelperMBR;
import algo.detection.RvAlgoRectangleDetection;
import algo.detection.RvAlgoRotatingCalipers;
import tuples.Points.Point2d;

/** Hull and minimum bounding rectangle of the points of a rectangle detection. */
class RvAlgoConvexHullTest {

	/** Points filling a 3 x 1 rectangle turned by 30 degrees around (5, 2), corners included. */
	private static List<Point2d> rotatedRectangle() {
		// A fixed seed, so the same points come each run.
		Random rnd = new Random(7);
		double a = Math.toRadians(30), c = Math.cos(a), s = Math.sin(a);
		List<Point2d> pts = new ArrayList<>();
		// The four corners come first, so indices 0 to 3 are the corners; index 4 is the middle of
		// a long side, on the boundary but not a vertex.
		double[][] uv = { { -1.5, -0.5 }, { 1.5, -0.5 }, { 1.5, 0.5 }, { -1.5, 0.5 }, { 0, -0.5 } };
		for (double[] p : uv)
			pts.add(new Point2d(5 + c * p[0] - s * p[1], 2 + s * p[0] + c * p[1]));
		for (int i = 0; i < 300; i++) {
			// u in [−1.5, 1.5) and v in [−0.5, 0.5), so no random point falls outside the corners.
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
		// Compared as sets: only which points are kept matters, not their order or starting point.
		assertEquals(new HashSet<>(hull), new HashSet<>(jarvis));

		// the rectangle detection, given the sides 1 x 3 (U the short one), within 5 %
		RvAlgoDetectionHelperMBR r = RvAlgoRectangleDetection.doDetectionMinimumBoundingRectangle(pts, true, 1, 3, 0.05, null);
		assertTrue(r.structureIsCompliant);
		assertEquals(3.0, Math.max(r.widthMBR, r.heightMBR), 1e-9);
		assertEquals(1.0, Math.min(r.widthMBR, r.heightMBR), 1e-9);
		assertEquals(5, r.resultRectangleCenter.x, 1e-9);
		assertEquals(2, r.resultRectangleCenter.y, 1e-9);
		// U along the short side, the long side turned by 30 degrees
		assertEquals(0, r.resultRectangleAxisU.x * Math.cos(Math.toRadians(30)) + r.resultRectangleAxisU.y * Math.sin(Math.toRadians(30)), 1e-9);
		assertEquals(1, Math.abs(r.resultRectangleAxisV.x * Math.cos(Math.toRadians(30)) + r.resultRectangleAxisV.y * Math.sin(Math.toRadians(30))), 1e-9);
		// Expecting 2.5 for a 3 m side is 20 % off, beyond the 5 % allowed.
		assertFalse(RvAlgoRectangleDetection.doDetectionMinimumBoundingRectangle(pts, true, 1, 2.5, 0.05, null).structureIsCompliant);
	}

	@Test
	void alignedOrTooFewPointsHaveNoHull() {
		// Four points on y = x.
		List<Point2d> line = List.of(new Point2d(0, 0), new Point2d(1, 1), new Point2d(2, 2), new Point2d(3, 3));
		assertNull(RvAlgoConvexHull.getMinimumPointsConvexHull(line));
		// Two points are too few for a hull or a rectangle.
		assertNull(RvAlgoConvexHull.getConvexHullJarvis_Point2d(line.subList(0, 2)));
		assertNull(RvAlgoRotatingCalipers.getMinimumBoundingRectangle(line.subList(0, 2)));
	}
}
