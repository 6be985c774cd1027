/*
 * Checks RvUtilOpenCV's RANSAC pose from 3D points and unit directions, and its mapping of
 * equirectangular pixels to directions. It also checks RvPathline's reading of camera centres from
 * a JSON scene of views and poses. The pose test builds its data from a known matrix with fixed
 * random seeds, so the counts it asserts are the same on every run.
 */
package util.opencv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3f;

class RvUtilOpenCVPoseTest
{
	/** Scan points seen as directions from a moved camera, a fifth of them wrong: the pose comes back. */
	@Test
	void ransacPoseRecoversScanToImageTransformDespiteOutliers()
	{
		final double a = Math.toRadians(30);
		// This is a row-major 3 x 4 pose: a 30° turn about z, then a shift of (1.5, -0.5, 2).
		final double[] pose = { Math.cos(a), -Math.sin(a), 0, 1.5, Math.sin(a), Math.cos(a), 0, -0.5, 0, 0, 1, 2 };
		final Random rnd = new Random(3);
		final List<double[]> pts = new ArrayList<>(), dirs = new ArrayList<>();
		// 100 points in the cube from -10 to 10 on each axis are sent through the pose and
		// normalized to directions.
		for (int k = 0; k < 100; k++)
		{
			final double[] p = { rnd.nextDouble() * 20 - 10, rnd.nextDouble() * 20 - 10, rnd.nextDouble() * 20 - 10 };
			double[] d = new double[3];
			for (int r = 0; r < 3; r++)
				d[r] = pose[4 * r] * p[0] + pose[4 * r + 1] * p[1] + pose[4 * r + 2] * p[2] + pose[4 * r + 3];
			// Every fifth point (k = 0, 5, ..., 95) gets a random direction instead, giving 20
			// outliers and 80 inliers.
			if (k % 5 == 0)
				d = new double[] { rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian() };
			final double n = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
			pts.add(p);
			dirs.add(new double[] { d[0] / n, d[1] / n, d[2] / n });
		}
		final TransformationMatrixImg1ToImg2 t = RvUtilOpenCV.ransacPose(pts, dirs, 1e-3, new Random(0));
		assertEquals(80, t.getInlierCnt());
		// 80 inliers out of 100 give a ratio of 0.8, above 0.75 and below 0.9, so only the first
		// check passes.
		assertTrue(t.isValid(10, 0.75) && !t.isValid(10, 0.9));
		final Mat4d m = t.getTuplesMat4d();
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 4; c++)
				assertEquals(pose[4 * r + c], m.getElement(r, c), 1e-6);
		// This is the rotation part of the pose as a 4 x 4 matrix with zero translation, and its
		// difference from the result must vanish.
		assertEquals(0, RvUtilOpenCV.getRotationDifference(m, new Mat4d(new double[] { pose[0], pose[1], pose[2], 0, pose[4], pose[5], pose[6], 0,
				pose[8], pose[9], pose[10], 0, 0, 0, 0, 1 })), 1e-6);
	}

	/** Equirectangular pixels map back to the directions the depth buffer layout puts there. */
	@Test
	void sphericalDirectionInvertsPanoramicLayout()
	{
		// In a 1000 x 500 image, column 749 and row 249 lie 250 pixels in from the far edges.
		final double[] d = RvUtilOpenCV.sphericalDirection(1000 - 1 - 250, 500 - 1 - 250, 1000, 500); // theta = pi/2, phi = 0
		assertEquals(0, d[0], 1e-9);
		assertEquals(0, d[1], 1e-9);
		assertEquals(1, d[2], 1e-9);
	}

	@Test
	void cameraCentresFollowImageNumbers()
	{
		final String sfm = "{ \"views\": [\n"
				+ " { \"viewId\": \"11\", \"poseId\": \"7\", \"intrinsicId\": \"1\", \"path\": \"/data/img_0012.jpg\", \"metadata\": { \"a\": \"b\" } },\n"
				+ " { \"viewId\": \"12\", \"poseId\": \"9\", \"intrinsicId\": \"1\", \"path\": \"/data/img_0003.jpg\" },\n"
				+ " { \"viewId\": \"13\", \"poseId\": \"5\", \"intrinsicId\": \"1\", \"path\": \"/data/img_0020.jpg\" }\n"
				+ "], \"poses\": [\n"
				+ " { \"poseId\": \"7\", \"pose\": { \"transform\": { \"rotation\": [ \"1\", \"0\", \"0\", \"0\", \"1\", \"0\", \"0\", \"0\", \"1\" ], \"center\": [ \"1\", \"2\", \"3\" ] } } },\n"
				+ " { \"poseId\": \"9\", \"pose\": { \"transform\": { \"rotation\": [ \"1\", \"0\", \"0\", \"0\", \"1\", \"0\", \"0\", \"0\", \"1\" ], \"center\": [ \"-1.5\", \"0\", \"0.25\" ] } } }\n"
				+ "] }";
		// The centres come ordered by the image number in the path, 3 before 12, not by view id.
		final List<Point3f> c = RvPathline.readCameraCentres(sfm);
		assertEquals(List.of(new Point3f(-1.5f, 0, 0.25f), new Point3f(1, 2, 3)), c); // pose 5 of image 20 is unsolved
	}
}
