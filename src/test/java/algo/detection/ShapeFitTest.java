/*
 * Builds points on known shapes from a seeded random generator and checks that the least-squares
 * fits recover the shapes' parameters. It covers a cylinder fitted from a tilted start on part of
 * its surface, and a plane fitted both by the detection and by the principal axes. It also checks
 * a sphere, a half circle, and that flat points give no sphere.
 */
package algo.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import algo.gen.RvAlgo;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;

/** Least-squares shapes fitted to generated points, as the detections do. */
class ShapeFitTest {

	final Random rnd = new Random(3);

	/**
	 * Uniform noise in [-amplitude/2, amplitude/2): noise(0.002) moves a value by at most 1 mm
	 * either way.
	 */
	double noise(double amplitude) {
		return (rnd.nextDouble() - 0.5) * amplitude;
	}

	@Test
	void cylinderIsFoundFromATiltedStartOnAPartialNoisySurface() {
		// Unit axis, since 0.3² + 0.4² + 0.75 = 1, tilted away from every coordinate axis.
		Vector3d axis = new Vector3d(0.3, 0.4, Math.sqrt(0.75));
		Vector3d v = new Vector3d();
		// axis × (1, 0, 0) is perpendicular to the axis; w = axis × v then completes a unit frame
		// (v, w) across the axis.
		v.cross(axis, new Vector3d(1, 0, 0));
		v.normalize();
		Vector3d w = new Vector3d();
		w.cross(axis, v);
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (int i = 0; i < 800; i++) {
			// t runs 2 m along the axis and th covers 1.2π, about 216 degrees, so only part of the
			// surface is scanned; the radius is 0.25 ± 1 mm.
			double t = 2 * rnd.nextDouble(), th = 1.2 * Math.PI * rnd.nextDouble(), r = 0.25 + noise(0.002);
			pts.add(new SimpleCoord3D(1 + axis.x * t + r * (Math.cos(th) * v.x + Math.sin(th) * w.x),
					2 + axis.y * t + r * (Math.cos(th) * v.y + Math.sin(th) * w.y),
					3 + axis.z * t + r * (Math.cos(th) * v.z + Math.sin(th) * w.z)));
		}
		RvAlgoCylinderLevenbergMarquardt fit = new RvAlgoCylinderLevenbergMarquardt();
		// The start is off: a point 5 cm from (1, 2, 3), a direction (0.35, 0.35, 0.8) unlike the
		// true axis, and a radius of 0.2 against 0.25.
		fit.setParameters(RvAlgoCylinderLevenbergMarquardt.axisAndRadiusToStandardParameters(1.05, 2, 3, 1.4, 2.35, 3.8, 0.2));
		fit.methodeLevenbergMarquardt(pts, null, new double[pts.size()]);
		double[] p = fit.getParameters();
		assertEquals(0.25, p[RvAlgoCylinderLevenbergMarquardt.index_r], 1e-3);
		// The sign of the axis is free, hence the absolute value; 1e-5 on the cosine allows an
		// angle of about sqrt(2e-5) ≈ 0.26 degrees.
		assertEquals(1.0, Math.abs(RvAlgoCylinderLevenbergMarquardt.getAxis(p).dot(axis)), 1e-5);
		// The noise is at most 1 mm, so the RMS must stay below it, with no point rejected.
		assertTrue(fit.getRMS() < 0.001 && fit.getNbOutliers() == 0, "rms " + fit.getRMS());
	}

	@Test
	void planeIsFittedByTheDetectionAndByThePrincipalAxes() {
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (int i = 0; i < 400; i++) {
			double x = 4 * rnd.nextDouble(), y = 3 * rnd.nextDouble();
			// Points on z = 0.3x − 0.2y + 5, whose normal is (−0.3, 0.2, 1) as built below.
			pts.add(new SimpleCoord3D(x, y, 0.3 * x - 0.2 * y + 5 + noise(0.002)));
		}
		Vector3d n = new Vector3d(-0.3, 0.2, 1);
		n.normalize();
		// Starts from a point 10 cm below the plane and a normal tilted differently.
		RvMeanSquareFitParameters fit = RvAlgoPlaneDetection.doLevenbergMarquardt(new Point3d(0, 0, 4.9),
				new Vector3d(0, 0.1, 1), pts, null);
		// Noise uniform over 2 mm has a variance of 0.002²/12 ≈ 3.3e-7, under this bound.
		assertTrue(fit.getScore() < 1e-6, "score " + fit.getScore());
		double[] normal = new double[3], bary = new double[4];
		RvAlgo.getNormalBestFit(pts, null, new double[pts.size()], normal, bary);
		// Either sign of the normal is accepted.
		assertEquals(1.0, Math.abs(normal[0] * n.x + normal[1] * n.y + normal[2] * n.z), 1e-4);
		// The barycentre must lie on the plane z = 0.3x − 0.2y + 5.
		assertEquals(0.3 * bary[0] - 0.2 * bary[1] + 5, bary[2], 1e-3);
	}

	@Test
	void sphereAndCircleAreFoundAndAPlaneIsNoSphere() {
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (int i = 0; i < 500; i++) {
			// th over half a turn and ph from 0 to 90 degrees: a quarter of a sphere of radius 0.4
			// around (1, −2, 0.5).
			double th = Math.PI * rnd.nextDouble(), ph = Math.PI / 2 * rnd.nextDouble(), r = 0.4 + noise(0.001);
			pts.add(new SimpleCoord3D(1 + r * Math.cos(ph) * Math.cos(th), -2 + r * Math.cos(ph) * Math.sin(th), 0.5 + r * Math.sin(ph)));
		}
		double[] s = RvAlgoSphere.fit(pts).getParameters();
		assertEquals(0.4, s[RvAlgoSphere.index_r], 1e-3);
		assertEquals(1.0, s[RvAlgoSphere.index_x], 1e-3);
		assertEquals(0.5, s[RvAlgoSphere.index_z], 1e-3);
		List<IRvSpatialIndexingRecord> flat = new ArrayList<>();
		for (int i = 0; i < 50; i++)
			flat.add(new SimpleCoord3D(rnd.nextDouble(), rnd.nextDouble(), 0));
		// All the points lie in z = 0, so the fit gives null instead of a sphere.
		assertNull(RvAlgoSphere.fit(flat));

		List<IRvSpatialIndexingRecord> arc = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			double th = Math.PI * rnd.nextDouble();
			// A half circle of radius 0.7 around (3, −1) without noise, hence the 1e-9 tolerance.
			arc.add(new SimpleCoord3D(3 + 0.7 * Math.cos(th), -1 + 0.7 * Math.sin(th), 0));
		}
		double[] c = RvAlgoCircleLevenbergMarquardt.doLevenbergMarquardt(arc).getParameters();
		assertEquals(0.7, c[RvAlgoCircleLevenbergMarquardt.index_r], 1e-9);
		assertEquals(-1, c[RvAlgoCircleLevenbergMarquardt.index_y], 1e-9);
	}
}
