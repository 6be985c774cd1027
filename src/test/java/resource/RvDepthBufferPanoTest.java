package resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBuffer.DepthBufferVersion;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;

class RvDepthBufferPanoTest
{
	/** A point written in a station's depth buffer is read back at its pixel, wherever it lies around the station. */
	@Test
	void pointsAreReadBackWhereTheyWereWritten()
	{
		RvDepthBufferPano db = new RvDepthBufferPano.Writable(new BufferedImage(4000, 2000, BufferedImage.TYPE_INT_ARGB),
				DepthBufferVersion.FORMAT_V2);
		double[][] points = { { 3, 1, 4 }, { -2, 0.5, 1 }, { -1, -2, -3 }, { 5, 0.2, -0.01 }, { -6, 3, 0.001 } };
		for (double[] p : points)
		{
			assertTrue(db.writeMotorLocalCoordinates(p[0], p[1], p[2], DepthBufferPointQuality.STANDARD));
			double d = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
			Point2d pix = db.getDepthBufferCoordinatesDouble(p[0] / d, p[1] / d, p[2] / d);
			int i = Math.floorMod((int) Math.floor(pix.x), db.getWidth());
			Point3d read = new Point3d();
			assertTrue(db.getCoordinates(null, i, (int) pix.y, DepthBufferPointQuality.STANDARD, read));
			assertEquals(p[0], read.x, 0.01 * d, "x of " + p[0] + "," + p[1] + "," + p[2]);
			assertEquals(p[1], read.y, 0.01 * d, "y of " + p[0] + "," + p[1] + "," + p[2]);
			assertEquals(p[2], read.z, 0.01 * d, "z of " + p[0] + "," + p[1] + "," + p[2]);
		}
	}

	/** A point of the floor straight below the station is picked among its neighbours, though the search window reaches past the last row. */
	@Test
	void theFloorBelowTheStationIsPicked()
	{
		RvDepthBufferPano db = new RvDepthBufferPano.Writable(new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB),
				DepthBufferVersion.FORMAT_V2);
		assertTrue(db.writeMotorLocalCoordinates(0.01, -1.5, 0.01, DepthBufferPointQuality.STANDARD));
		List<Point3d> points = db.getNeighborPoints(Mat4d.identity(), Mat4d.identity(), new Point3d(0.01, -1.5, 0.01),
				DepthBufferPointQuality.STANDARD);
		assertEquals(1, points.size());
		assertEquals(-1.5, points.get(0).y, 0.05);
	}
}
