/*
 * Drives one shared RvCanvas3D of 800 by 600 pixels through its camera API. It sets look-at poses,
 * projects points to pixels and pixels back to points in perspective and orthographic modes, and
 * checks the static pose operations used to pan and orbit. The canvas is created once before all
 * tests and closed after them. Each test therefore first sets the projection mode and pose it
 * needs, and the orthographic test switches back to perspective at its end.
 */
package view.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

/**
 * The camera of the canvas: look-at pose, projection of points to pixels and back, and the moves
 * the manipulators make (pan, orbit). Needs a display (run under Xvfb).
 */
class RvCanvas3DCameraTest {

	private static RvCanvas3D canvas;

	@BeforeAll
	static void makeCanvas() {
		canvas = new RvCanvas3D(null, false, null, null);
		// This size puts the centre pixel at (400,300), the reference for the pixel asserts below.
		canvas.setSize(800, 600);
	}

	@AfterAll
	static void close() {
		canvas.closeMe();
	}

	@Test
	void lookedAtPointIsSeenAtTheCentreAndAxesKeepTheirSides() {
		canvas.setProjectionMode(RvCanvas3D.ProjectionMode.PERSPECTIVE);
		canvas.setFieldOfView(Math.PI / 2);
		// The eye is at z = 10 and looks at the origin, so the origin projects to the centre and
		// the sighting distance is 10.
		canvas.setLookAt(new Point3d(0, 0, 10), null, new Point3d(0, 0, 0), null, true, false);
		Point2d c = canvas.get3DTo2DPoint(0, 0, 0);
		assertEquals(400, c.x, 1e-6);
		assertEquals(300, c.y, 1e-6);
		assertEquals(10, canvas.distVisee(), 1e-6);
		// +X is to the right, +Y is up (pixel y goes down); a 90 degree fov puts x = depth at the edge
		assertEquals(800, canvas.get3DTo2DPoint(10, 0, 0).x, 1e-6);
		// +Y up means a smaller pixel y, above the centre row 300.
		assertTrue(canvas.get3DTo2DPoint(0, 1, 0).y < 300);
		// a point behind the eye has no pixel
		assertNull(canvas.get3DTo2DPoint(0, 0, 20));
		// The direction from the eye (0,0,10) to the target (0,0,0) is -z.
		Vector3d dir = canvas.getTowards();
		assertEquals(-1, dir.z, 1e-9);
	}

	@Test
	void pixelAndPointGoBothWaysAtTheSightingDistance() {
		canvas.setProjectionMode(RvCanvas3D.ProjectionMode.PERSPECTIVE);
		canvas.setFieldOfView(1.0);
		canvas.setLookAt(new Point3d(3, 2, 1), null, new Point3d(-4, 0, -6), null, true, false);
		// A pixel turned into a point and projected back must give the same pixel.
		Point3d p = canvas.get2DTo3DPoint(123, 456);
		Point2d back = canvas.get3DTo2DPoint(p);
		assertEquals(123, back.x, 1e-6);
		assertEquals(456, back.y, 1e-6);
		// The centre pixel unprojects to a point at exactly the sighting distance from the camera.
		assertEquals(canvas.distVisee(), canvas.getCameraCoordinates(null).distance(canvas.get2DTo3DPoint(400, 300)), 1e-6);
	}

	@Test
	void orthographicScaleGivesPixelsPerMetreAndKeepsThePointUnderTheMouse() {
		canvas.setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
		// A top-down view, with the eye 50 above the origin on y. The asserts below expect +x to
		// lie right of the centre.
		canvas.setLookAt(new Point3d(0, 50, 0), null, new Point3d(0, 0, 0), null, new Vector3d(0, 0, -1), null, true, false);
		double ppm = canvas.getNbPixelsPerMeter();
		// In orthographic mode, x = 2 lands 2 × ppm pixels right of the centre column 400.
		assertEquals(400 + 2 * ppm, canvas.get3DTo2DPoint(2, 0, 0).x, 1e-6);
		// depth does not change the size in orthographic
		assertEquals(canvas.get3DTo2DPoint(2, 0, 0).x, canvas.get3DTo2DPoint(2, -30, 0).x, 1e-6);
		// The world point under pixel (600,100) before the zoom. Doubling the screen scale about
		// that pixel must double the pixels per metre and leave this point under the same pixel.
		Point3d before = canvas.get2DTo3DPoint(600, 100);
		canvas.setScreenScale(new tuples.Points.Point2i(600, 100), canvas.getParallelProjectionScreenScale() * 2, false);
		assertEquals(2 * ppm, canvas.getNbPixelsPerMeter(), 1e-6);
		Point3d after = canvas.get2DTo3DPoint(600, 100);
		assertEquals(0, before.distance(after), 1e-6);
		// The canvas is shared, so perspective is put back for the other tests.
		canvas.setProjectionMode(RvCanvas3D.ProjectionMode.PERSPECTIVE);
	}

	@Test
	void panMovesTheEyeAgainstTheDragAndOrbitKeepsThePivot() {
		// The eye's position is held in the translation entries m03, m13 and m23 of the pose.
		Mat4d pose = RvCanvas3D.lookAtPose(new Point3d(0, 0, 10), new Point3d(0, 0, 0), new Vector3d(0, 1, 0));
		assertNotNull(pose);
		// A pan by (2,1) moves the eye to x = -2 and y = 1, against the horizontal drag, and keeps
		// z at 10.
		Mat4d panned = RvCanvas3D.translateLookAt(pose, 2, 1, false);
		assertEquals(-2, panned.m03, 1e-9);
		assertEquals(1, panned.m13, 1e-9);
		assertEquals(10, panned.m23, 1e-9);

		Point3d pivot = new Point3d(1, 0, 0);
		// An orbit by (0.7,0.3) about the pivot must keep the eye's distance to the pivot.
		Mat4d orbited = RvCanvas3D.rotateLookatAround(pose, new Vector2d(0.7, 0.3), pivot);
		Point3d eyeBefore = new Point3d(pose.m03, pose.m13, pose.m23);
		Point3d eyeAfter = new Point3d(orbited.m03, orbited.m13, orbited.m23);
		assertEquals(eyeBefore.distance(pivot), eyeAfter.distance(pivot), 1e-9);
		// the pivot stays where it was seen
		canvas.setProjectionMode(RvCanvas3D.ProjectionMode.PERSPECTIVE);
		// Both poses are applied to the canvas in turn, to check that the pivot projects to the
		// same pixel before and after the orbit.
		canvas.setLookAt(pose, null, false);
		Point2d seenBefore = canvas.get3DTo2DPoint(pivot);
		canvas.setLookAt(orbited, null, false);
		Point2d seenAfter = canvas.get3DTo2DPoint(pivot);
		assertEquals(seenBefore.x, seenAfter.x, 1e-6);
		assertEquals(seenBefore.y, seenAfter.y, 1e-6);
		// a look-at without direction has no pose
		assertNull(RvCanvas3D.lookAtPose(new Point3d(1, 1, 1), new Point3d(1, 1, 1), new Vector3d(0, 1, 0)));
	}
}
