/*
 * Builds a view from the origin looking along +x with z up, at near distance 0.1 and far distance
 * 100. It checks whether unit boxes fall inside, outside or across it, and the width of one pixel
 * at 1 m.
 */
package algo.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;

import algo.IRvRegion.IntersectState;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;

/** Which octree boxes a view sees. */
class RvFrustumTest {

	@Test
	void boxesAgainstAViewAlongX() {
		RvFrustum f = new RvFrustum(new Point3d(0, 0, 0), new Vector3d(1, 0, 0), new Vector3d(0, 0, 1), Math.toRadians(30), Math.toRadians(30), 0.1, 100);
		assertEquals(IntersectState.INCLUDED, f.contains3_raw(new RvBoundingBox(new Point3d(10, 0, 0), 1)));
		assertEquals(IntersectState.EXCLUDED, f.contains3_raw(new RvBoundingBox(new Point3d(-10, 0, 0), 1)));
		// At x = 10, an edge of 30 degrees lies at y = 10·tan 30° ≈ 5.77, so a box centred at 5.8
		// straddles it.
		assertEquals(IntersectState.PARTIALLY, f.contains3_raw(new RvBoundingBox(new Point3d(10, 5.8, 0), 1)));
		// x = 200 lies beyond the far distance of 100.
		assertEquals(IntersectState.EXCLUDED, f.contains3_raw(new RvBoundingBox(new Point3d(200, 0, 0), 1)));
		// A 60-degree field over 1000 pixels: 2·tan 30° / 1000 ≈ 1.15 mm per pixel at 1 m.
		assertEquals(2 * Math.tan(Math.toRadians(30)) / 1000, RvFrustum.computePixelDimensionAt1meterDistance(Math.toRadians(60), 1000), 1e-12);
	}
}
