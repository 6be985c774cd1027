/*
 * Checks RvCartesianSystem: conversion between local and global coordinates and its matrix, the
 * string round trip, setting the vertical axis, axis precedence, plane fitting from a polygon and
 * ray casts onto a rectangle. Most tests use frame(), a quarter turn about Z with origin (1,2,3).
 */
package util.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.jogamp.vecmath.Tuple3d;
import org.junit.jupiter.api.Test;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

class RvCartesianSystemTest
{
	/**
	 * Compares each component within 1e-9.
	 */
	private static void assertTuple(double x, double y, double z, Tuple3d t)
	{
		assertEquals(x, t.x, 1e-9);
		assertEquals(y, t.y, 1e-9);
		assertEquals(z, t.z, 1e-9);
	}

	private static RvCartesianSystem frame()
	{
		// origin (1,2,3), X along parent Y, Y along parent -X: a quarter turn about Z
		RvCartesianSystem c = new RvCartesianSystem();
		c.setOrigin(1, 2, 3);
		// The given axes are neither unit nor orthogonal. (0,2,0) becomes parent Y and (-1,0.3,0)
		// becomes -X, giving Z = (0,0,1).
		c.setAxis(new Vectors.Vector3d(0, 2, 0), new Vectors.Vector3d(-1, 0.3, 0), false, false);
		return c;
	}

	@Test
	void localAndGlobalCoordinatesAreInverseAndMatchTheMatrix()
	{
		RvCartesianSystem c = frame();
		assertTuple(0, 0, 1, c.axisZ_double());
		Points.Point3d g = c.localToGlobal(1, 0, 0);
		// Local (1,0,0) is one unit along parent Y from the origin: (1,3,3).
		assertTuple(1, 3, 3, g);
		assertTuple(1, 0, 0, c.globalToLocal(g));
		Points.Point3d p = new Points.Point3d(0.5, -2, 7);
		Matrices.Mat4d m = c.getTransformInnerToParent();
		m.transform(p);
		// The inner-to-parent matrix agrees with getGlobalX, getGlobalY and getGlobalZ, and
		// globalToLocal undoes it.
		assertTuple(c.getGlobalX(0.5, -2, 7), c.getGlobalY(0.5, -2, 7), c.getGlobalZ(0.5, -2, 7), p);
		assertTuple(0.5, -2, 7, c.globalToLocal(p));
		RvCartesianSystem back = new RvCartesianSystem();
		// A system rebuilt from getAsString converts the point exactly like the original.
		assertTrue(back.setFromString(c.getAsString()));
		assertTuple(0.5, -2, 7, back.globalToLocal(p));
	}

	@Test
	void verticalAxisKeepsAnOrthonormalRightHandedFrame()
	{
		RvCartesianSystem c = frame();
		c.setVerticalAxis(new Vectors.Vector3d(1, 1, 1), false);
		Vectors.Vector3d x = c.axisX_double(), y = c.axisY_double(), z = c.axisZ_double();
		Vectors.Vector3d xy = new Vectors.Vector3d();
		xy.cross(x, y);
		// Z becomes (1,1,1) normalised, 1/√3 per component. X is made orthogonal to it, and X × Y
		// equals Z, so the frame stays right-handed.
		assertEquals(1 / Math.sqrt(3), z.x, 1e-9);
		assertEquals(0, x.dot(z), 1e-9);
		assertTuple(z.x, z.y, z.z, xy);
	}

	@Test
	void precedenceKeepsThePrimaryAxisWhenTheSecondaryIsEdited()
	{
		Matrices.Mat4f m = Matrices.Mat4f.identity();
		RvCartesianSystem.PrecedenceManager pm = new RvCartesianSystem.PrecedenceManager();
		// V (secondary) asked to lean towards X: U (primary) is kept, V is made orthogonal to it
		RvCartesianSystem.setAxis(new Vectors.Vector3f(1, 1, 0), RvCartesianSystem.AxisIndex.V, pm.getPrecedences(), m);
		// m00 and m11 stay 1 and m01 stays 0: U is kept as (1,0,0) and V becomes (0,1,0).
		assertEquals(1f, m.m00, 1e-6f);
		assertEquals(1f, m.m11, 1e-6f);
		assertEquals(0f, m.m01, 1e-6f);
		// swapping gives back the index of the axis that held the precedence
		assertEquals(0, pm.setAxisPrecedence(RvCartesianSystem.AxisIndex.W, RvCartesianSystem.AxisPrecedence.PRIMARY));
		// When W takes PRIMARY, U gives it up and ends as TERTIARY.
		assertEquals(RvCartesianSystem.AxisPrecedence.TERTIARY, pm.getPrecedence(RvCartesianSystem.AxisIndex.U));
	}

	@Test
	void planeOfAPolygonFollowsItsWindingAndHoldsItsPoints()
	{
		List<Points.Point3f> square = Arrays.asList(new Points.Point3f(0, 0, 5), new Points.Point3f(2, 0, 5), new Points.Point3f(2, 2, 5),
				new Points.Point3f(0, 2, 5));
		RvCartesianSystem c = RvCartesianSystem.getCartesianSystem(square, true);
		assertNotNull(c);
		// The square at z = 5 gives the normal +Z, and X comes out as (1,0,0), the direction of
		// the first edge.
		assertTuple(0, 0, 1, c.axisZ_double());
		assertTuple(1, 0, 0, c.axisX_double());
		for (Points.Point3f p : square)
			assertEquals(0, c.getLocalZ(p), 1e-6);
		// Two points do not define a plane, so the result is null.
		assertEquals(null, RvCartesianSystem.getCartesianSystem(square.subList(0, 2), true));
	}

	@Test
	void rayHitsTheCentredRectangleOnlyWithinItsSizes()
	{
		RvCartesianSystem c = frame();
		// plane z = 3 in the parent; rectangle 2 (along parent Y) x 1 (along parent X) around (1,2)
		assertNotNull(c.getRayCastedSurfaceElementOnRectangle_raw(1, 2.9, 10, 0, 0, -1, true, 2, 1));
		// The rectangle is 2 along parent Y, so its half-size there is 1. y = 2.9 is 0.9 from the
		// centre and inside, while y = 3.1 is 1.1 away and outside.
		assertEquals(null, c.getRayCastedSurfaceElementOnRectangle_raw(1, 3.1, 10, 0, 0, -1, true, 2, 1));
		assertEquals(null, c.getRayCastedSurfaceElementOnRectangle_raw(1, 2, 10, 0, 0, 1, true, 2, 1));
		// From z = 10 going +Z, the plane lies behind the origin. With true there is no hit. With
		// false the hit is found at z = 3.
		assertEquals(3f, c.getRayCastedSurfaceElementOnRectangle_raw(1, 2, 10, 0, 0, 1, false, 2, 1).getZ(), 1e-6f);
	}
}
