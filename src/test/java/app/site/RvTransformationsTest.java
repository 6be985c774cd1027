package app.site;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;

class RvTransformationsTest
{
	@Test
	void motorAndRealAxesSwapYAndZAndTurnXAndTheMatricesAgree()
	{
		// the motor Y (up) is the real Z (up); the map is its own inverse
		Point3d r = RvTransformations.motorToReal(1, 2, 3);
		assertEquals(new Point3d(-1, 3, 2), r);
		assertEquals(new Point3d(1, 2, 3), RvTransformations.realToMotor(r.x, r.y, r.z));
		Point3d viaMatrix = new Point3d(1, 2, 3);
		RvTransformations.MATRIX_MOTOR2REAL.transform(viaMatrix);
		assertEquals(r, viaMatrix);
		// a translation by +1 along the motor Y moves real points by +1 along Z
		Mat4d up = Mat4d.identity();
		up.m13 = 1;
		Mat4d real = RvTransformations.motorInOutToRealInOut(up);
		assertEquals(1, up.m13, 1e-12, "the matrix given (a station's own) is kept");
		assertEquals(1, real.m23, 1e-12);
		assertEquals(0, real.m13, 1e-12);
		assertEquals(up, RvTransformations.realInOutToMotorInOut(real));
	}

	@Test
	void aRotationShownInRealAxesTurnsAboutTheRealUpAxis()
	{
		// a turn of 30 degrees about the motor up axis (Y) is one about the real up axis (Z)
		Mat4f m = Mat4f.identity();
		m.rotY((float) Math.toRadians(30));
		assertArrayEquals(new double[] { 0, 30, 0 }, angles(RvTransformations.getRotationAsString(m, true)), 1e-3);
		assertArrayEquals(new double[] { 0, 0, 30 }, angles(RvTransformations.getRotationAsString(m, false)), 1e-3);
	}

	private static double[] angles(String s)
	{
		return Arrays.stream(s.split(", ")).mapToDouble(Double::parseDouble).toArray();
	}
}
