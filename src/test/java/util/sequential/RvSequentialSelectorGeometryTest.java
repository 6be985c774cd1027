/*
 * Checks three geometric constructions of RvSequentialSelector against inputs with known answers,
 * each test pairing a solvable case with a degenerate one that must give null.
 */
package util.sequential;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.junit.jupiter.api.Test;

/** The constructions behind the point selectors (sphere by 4 points, three planes, two lines). */
class RvSequentialSelectorGeometryTest
{
	private static void assertPoint(double x, double y, double z, Point3d p)
	{
		assertEquals(x, p.x, 1e-9);
		assertEquals(y, p.y, 1e-9);
		assertEquals(z, p.z, 1e-9);
	}

	@Test
	void sphereThroughFourPointsHasTheirCommonCentre()
	{
		// Each of the four points lies 2 from (1,2,3): three along the x, y and z axes, and the
		// fourth diagonally, since √2² + √2² = 4.
		assertPoint(1, 2, 3, RvSequentialSelector.sphereCenter(new Point3d(3, 2, 3), new Point3d(1, 4, 3), new Point3d(1, 2, 1),
				new Point3d(1 + Math.sqrt(2), 2 + Math.sqrt(2), 3)));
		// All four points have z = 0, so no single sphere passes through them.
		assertNull(RvSequentialSelector.sphereCenter(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0), new Point3d(1, 1, 0)));
	}

	@Test
	void threePlanesMeetInOnePointWhateverTheNormalsLength()
	{
		// The planes are x = 1, y = 2 and x + y + 5z = 18 (from (3,0,3): 3 + 0 + 15). The normals
		// have lengths 2, 3 and √27, so the result must not depend on unit normals.
		assertPoint(1, 2, 3, RvSequentialSelector.intersectThreePlanes(new Point3d(1, 0, 0), new Vector3d(2, 0, 0), new Point3d(0, 2, 5),
				new Vector3d(0, 3, 0), new Point3d(3, 0, 3), new Vector3d(1, 1, 5)));
		// The first two normals are both along z, so those planes are parallel and have no single
		// common point.
		assertNull(RvSequentialSelector.intersectThreePlanes(new Point3d(), new Vector3d(0, 0, 1), new Point3d(), new Vector3d(0, 0, 2),
				new Point3d(), new Vector3d(1, 0, 0)));
	}

	@Test
	void skewLinesGiveTheMiddleOfTheirCommonPerpendicular()
	{
		// The first line is the x axis and the second runs along y at z = 2. Their common
		// perpendicular goes from (0,0,0) to (0,0,2), with its middle at (0,0,1).
		assertPoint(0, 0, 1, RvSequentialSelector.closestMidpoint(new Point3d(-1, 0, 0), new Point3d(1, 0, 0), new Point3d(0, -1, 2),
				new Point3d(0, 1, 2)));
		// Both lines run along x, so they are parallel and have no single common perpendicular.
		assertNull(RvSequentialSelector.closestMidpoint(new Point3d(), new Point3d(1, 0, 0), new Point3d(0, 1, 0), new Point3d(2, 1, 0)));
	}
}
