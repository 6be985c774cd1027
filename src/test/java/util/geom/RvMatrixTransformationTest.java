/*
 * Checks the static helpers of RvMatrixTransformation on 4x4 double matrices. It covers Euler
 * angles read back from a rotation, rotation about a pivot and products of matrices, text and
 * binary round trips of a matrix, and z-up spherical coordinates.
 */
package util.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

class RvMatrixTransformationTest
{
	@Test
	void eulerAnglesComeBackFromTheirRotation()
	{
		// A pitch of -0.7 stays clear of ±π/2, where roll and yaw could not be told apart.
		Vectors.Vector3d rpy = new Vectors.Vector3d(0.3, -0.7, 2.1);
		Matrices.Mat4d m = Matrices.Mat4d.identity();
		// Only the rotation part of the identity is replaced, so the translation stays zero.
		m.setRotation(RvMatrixTransformation.getRotationMatrix(rpy));
		Vectors.Vector3d back = RvMatrixTransformation.getRollPitchYaw(m);
		assertTrue(back.epsilonEquals(rpy, 1e-9), back.toString());
		// getAngles is checked only on its third entry, which must match the yaw of 2.1.
		assertEquals(2.1, RvMatrixTransformation.getAngles(m)[2], 1e-9);
	}

	@Test
	void rotationAboutAPivotKeepsThePivotAndTurnsTheRest()
	{
		Points.Point3d pivot = new Points.Point3d(1, 1, 0);
		// This is a quarter turn about +z through the pivot (1, 1, 0), so the pivot maps to
		// itself.
		Matrices.Mat4d m = RvMatrixTransformation.getTransformationMatrix(new Vectors.Vector3d(0, 0, 1), Math.PI / 2, pivot);
		assertTrue(RvMatrixTransformation.getTransformed(pivot, m).epsilonEquals(pivot, 1e-12));
		// (2, 1, 0) lies (1, 0, 0) from the pivot. The quarter turn makes that (0, 1, 0), and
		// adding the pivot back gives (1, 2, 0).
		Points.Point3d p = RvMatrixTransformation.getTransformed(new Points.Point3d(2, 1, 0), m);
		assertTrue(p.epsilonEquals(new Points.Point3d(1, 2, 0), 1e-12), p.toString());
		// products apply their last factor first, and leave out null ones
		Matrices.Mat4d t = Matrices.Mat4d.identity();
		RvMatrixTransformation.setTranslation(t, 0, 0, 5);
		// m first turns the point to (1, 2, 0), and t then lifts it 5 along z, giving (1, 2, 5).
		Points.Point3d q = RvMatrixTransformation.getTransformed(new Points.Point3d(2, 1, 0), RvMatrixTransformation.prod(t, m, (Matrices.Mat4d) null));
		assertTrue(q.epsilonEquals(new Points.Point3d(1, 2, 5), 1e-12), q.toString());
	}

	@Test
	void textAndBinaryFormsReadBack() throws Exception
	{
		Matrices.Mat4d m = RvMatrixTransformation.getTransformationMatrix(1, 2, 3, 0.5, 0, 1, 0, 0, 0, 0, 2, 2, 2);
		// The text form must read back to within 1e-15, so it keeps double precision. Three
		// numbers are too few for a matrix and parse to null.
		assertTrue(RvMatrixTransformation.parseMatrix(RvMatrixTransformation.getStringMatrix(m)).epsilonEquals(m, 1e-15));
		assertNull(RvMatrixTransformation.parseMatrix("1 2 3"));
		Matrices.Mat4f f = new Matrices.Mat4f(m);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		RvMatrixTransformation.writeBinary(f, new DataOutputStream(bos), "v1.1", "");
		// The float copy reads back exactly, since the tolerance is 0.
		Matrices.Mat4f r = RvMatrixTransformation.readBinary(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())), false);
		assertTrue(r.epsilonEquals(f, 0f));
		Matrices.Mat4f d = Matrices.Mat4f.identity();
		// Each description line splits on "::" into the pieces feedMatrix writes into d, starting
		// from the identity. Together the lines rebuild f to within 1e-6.
		for (String line : RvMatrixTransformation.getMatrixDescriptionAsList(f))
			RvMatrixTransformation.feedMatrix(line.split("::"), d);
		assertTrue(d.epsilonEquals(f, 1e-6f));
	}

	@Test
	void sphericalCoordinatesAreZUp()
	{
		// Point2d holds (azimuth, elevation) here. An elevation of π/2 gives the pole (0, 0, 1),
		// with z up.
		Points.Point3d p = RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(new Points.Point2d(0, Math.PI / 2));
		assertTrue(p.epsilonEquals(new Points.Point3d(0, 0, 1), 1e-12));
		// For (0, -2, 2), the azimuth atan2(-2, 0) comes back as 1.5π rather than -π/2. The
		// elevation is asin(2 / √8) = π/4, and the radius √8 is dropped.
		Points.Point2d s = RvMatrixTransformation.getSphericalCoordinates(new Points.Point3d(0, -2, 2));
		assertEquals(1.5 * Math.PI, s.x, 1e-12);
		assertEquals(Math.PI / 4, s.y, 1e-12);
	}
}
