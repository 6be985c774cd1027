/*
 * Exercises RvBoundingBox both as an axis-aligned box and as an oriented box measured in its own
 * cartesian frame. It covers validity, containment, signed distance, intersection with other
 * boxes, ray and polyline tests and range classes, plus the overlap of 2D boxes. The diamond
 * helper supplies the shared oriented case.
 */
package util.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import algo.IRvRegion.IntersectState;
import tuples.Points;
import tuples.Vectors;
import util.geom.RvCartesianSystem;

class RvBoundingBoxTest
{
	/**
	 * Builds an axis-aligned box by adding two opposite corners.
	 */
	private static RvBoundingBox box(double x0, double y0, double z0, double x1, double y1, double z1)
	{
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(x0, y0, z0);
		bb.add(x1, y1, z1);
		return bb;
	}

	/** A unit cube turned 45 degrees about Z, centred on the origin. */
	private static RvBoundingBox diamond()
	{
		RvCartesianSystem c = new RvCartesianSystem();
		// The axes (1,1,0) and (-1,1,0) are each 45 degrees from parent X and parent Y.
		c.setAxis(new Vectors.Vector3d(1, 1, 0), new Vectors.Vector3d(-1, 1, 0), false, false);
		RvBoundingBox bb = new RvBoundingBox(c);
		double h = Math.sqrt(0.5);
		// its corners (h, 0), (0, h), (-h, 0), (0, -h) in the parent
		bb.add(h, 0, -0.5);
		bb.add(-h, 0, 0.5);
		bb.add(0, h, 0);
		bb.add(0, -h, 0);
		return bb;
	}

	@Test
	void emptyBoxIsInvalidUntilAPointIsAdded()
	{
		RvBoundingBox bb = new RvBoundingBox();
		assertFalse(RvBoundingBox.isValid(bb));
		assertFalse(bb.contains_raw(0, 0, 0, false));
		bb.add(new Points.Point3f(1, 2, 3));
		assertTrue(bb.isValid());
		// A single point makes the box valid, with every length zero.
		assertEquals(0, bb.lengthMax(), 0);
	}

	@Test
	void orientedBoxMeasuresInItsOwnFrameAndTestsInTheParent()
	{
		RvBoundingBox bb = diamond();
		assertEquals(1, bb.lengthX(), 1e-9);
		assertEquals(1, bb.lengthY(), 1e-9);
		// (0.6,0,0) lies inside, short of the corner at x = h ≈ 0.707. (0.5,0.5,0) lies on local X
		// at 1/√2 ≈ 0.707, which is beyond the 0.5 face.
		assertTrue(bb.contains_raw(0.6, 0, 0, false));
		assertFalse(bb.contains_raw(0.5, 0.5, 0, false));
		// The centre is 0.5 inside every face, and inside points give a negative distance.
		assertEquals(-0.5, bb.distanceToSigned_raw(0, 0, 0), 1e-9);
		// The top face is at z = 0.5, so a point at z = 1 + h is 0.5 + h away. Subtracting 0.5
		// leaves h.
		assertEquals(Math.sqrt(0.5), bb.distanceToSigned_raw(0, 0, 1.0 + Math.sqrt(0.5)) - 0.5, 1e-9);
		Points.Point3d far = bb.corner(7, true);
		assertEquals(0.5, far.z, 1e-9);
	}

	@Test
	void separatingAxesTellOrientedBoxesApart()
	{
		RvBoundingBox d = diamond();
		// axis-aligned box near the corner (h, 0): its hull overlaps but the boxes do not meet
		RvBoundingBox nearCorner = box(0.45, 0.45, -0.1, 0.6, 0.6, 0.1);
		assertTrue(d.intersectsApprox_raw(nearCorner));
		// The nearest box corner (0.45,0.45) projects onto local X at 0.9/√2 ≈ 0.636, past the
		// face at 0.5. The exact test therefore separates the boxes.
		assertFalse(d.intersects_raw(nearCorner));
		assertEquals(IntersectState.EXCLUDED, d.contains3_raw(nearCorner));
		// A box spanning x from 0.6 to 1 straddles the corner at 0.707, so it is partly inside. A
		// small box at the origin is wholly inside.
		assertEquals(IntersectState.PARTIALLY, d.contains3_raw(box(0.6, -0.1, -0.1, 1, 0.1, 0.1)));
		assertEquals(IntersectState.INCLUDED, d.contains3_raw(box(-0.1, -0.1, -0.1, 0.1, 0.1, 0.1)));
	}

	@Test
	void raysAndPolylinesMeetTheBoxOnlyAhead()
	{
		RvBoundingBox bb = box(0, 0, 0, 1, 1, 1);
		Vectors.Vector3d dir = new Vectors.Vector3d(1, 0, 0);
		// The inverse of each direction component, with infinity where the component is 0.
		Vectors.Vector3d inv = new Vectors.Vector3d(1, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
		assertTrue(bb.intersects(new Points.Point3d(-5, 0.5, 0.5), dir, inv));
		// From x = 5 the ray points away from the box, so there is no hit behind it.
		assertFalse(bb.intersects(new Points.Point3d(5, 0.5, 0.5), dir, inv));
		// Coming from outside, the ray meets the entry face at x = 0.
		assertEquals(0f, bb.getRayCastedSurfaceElement_raw(new Points.Point3d(-5, 0.5, 0.5), dir).getX(), 1e-6f);
		// from inside, the ray meets the surface where it leaves the box
		assertEquals(1f, bb.getRayCastedSurfaceElement_raw(new Points.Point3d(0.5, 0.5, 0.5), dir).getX(), 1e-6f);
		// The polyline at y = 0.5 crosses the box, while the one at y = 2 passes outside it.
		assertTrue(bb.intersects_raw(Arrays.asList(new Points.Point3f(-1, 0.5, 0.5), new Points.Point3f(2, 0.5, 0.5)), false));
		assertFalse(bb.intersects_raw(Arrays.asList(new Points.Point3f(-1, 2, 0.5), new Points.Point3f(2, 2, 0.5)), false));
	}

	@Test
	void rangeComplianceFollowsTheLargestCoordinate()
	{
		// The class follows the largest coordinate: 30 gives short, 5000 gives float and 2e6 gives
		// double. An empty box gives NONE.
		assertEquals(RvBoundingBox.RangeComplianceType.RANGE_SHORT, box(-30, 0, 0, 30, 1, 1).getRangeComplianceType());
		assertEquals(RvBoundingBox.RangeComplianceType.RANGE_FLOAT, box(0, 0, 0, 5000, 1, 1).getRangeComplianceType());
		assertEquals(RvBoundingBox.RangeComplianceType.RANGE_DOUBLE, box(0, 0, 0, 2e6, 1, 1).getRangeComplianceType());
		assertEquals(RvBoundingBox.RangeComplianceType.NONE, new RvBoundingBox().getRangeComplianceType());
	}

	@Test
	void overlapOf2DBoxesIsTheirCommonPart()
	{
		RvBoundingBox2D a = new RvBoundingBox2D(0, 0, 2, 2), b = new RvBoundingBox2D(1, 1, 3, 4);
		// The common part runs from (1,1) to (2,2), area 1. Disjoint boxes give 0.
		assertEquals(1, RvBoundingBox2D.calculateOverlapArea(a, b), 0);
		assertEquals(1, RvBoundingBox2D.overlap(a, b).area(), 0);
		assertEquals(0, RvBoundingBox2D.calculateOverlapArea(a, new RvBoundingBox2D(5, 5, 6, 6)), 0);
	}
}
