package algo.detection;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point2f;
import tuples.Points.Point3f;
import tuples.Vectors.Vector2f;

/**
 * Circle geometry: circle through three points, signed distance, samples of the unit circle.
 */
public class RvAlgoCircle {

	private RvAlgoCircle() {
	}

	/**
	 * Centre of the circle through three points in space.
	 * @return null when the points are aligned
	 */
	public static Point3f circumcenter(Point3f a, Point3f b, Point3f c) {
		double abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
		double acx = c.x - a.x, acy = c.y - a.y, acz = c.z - a.z;
		// n = ab x ac
		double nx = aby * acz - abz * acy, ny = abz * acx - abx * acz, nz = abx * acy - aby * acx;
		double n2 = nx * nx + ny * ny + nz * nz;
		if (n2 == 0)
			return null;
		double ab2 = abx * abx + aby * aby + abz * abz, ac2 = acx * acx + acy * acy + acz * acz;
		// centre - a = (|ab|² (ac x n) + |ac|² (n x ab)) / (2 |n|²)
		double acxn_x = acy * nz - acz * ny, acxn_y = acz * nx - acx * nz, acxn_z = acx * ny - acy * nx;
		double nxab_x = ny * abz - nz * aby, nxab_y = nz * abx - nx * abz, nxab_z = nx * aby - ny * abx;
		double k = 1 / (2 * n2);
		return new Point3f((float) (a.x + k * (ab2 * acxn_x + ac2 * nxab_x)),
				(float) (a.y + k * (ab2 * acxn_y + ac2 * nxab_y)), (float) (a.z + k * (ab2 * acxn_z + ac2 * nxab_z)));
	}

	/** Signed distance of (x, y) to the circle: positive outside, negative inside. */
	public static double distanceSignedToCircle(double x, double y, double cx, double cy, double r) {
		return Math.hypot(x - cx, y - cy) - r;
	}

	/** n points evenly spread on the unit circle, from (1, 0) counter-clockwise. */
	public static List<Point2f> getUnitCircle(int n) {
		List<Point2f> pts = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			double a = 2 * Math.PI * i / n;
			pts.add(new Point2f((float) Math.cos(a), (float) Math.sin(a)));
		}
		return pts;
	}

	/** The outward unit normals of the unit circle at n evenly spread points, from (1, 0). */
	public static Vector2f[] getUnitCircleNormals(int n) {
		Vector2f[] normals = new Vector2f[n];
		for (int i = 0; i < n; i++) {
			double a = 2 * Math.PI * i / n;
			normals[i] = new Vector2f((float) Math.cos(a), (float) Math.sin(a));
		}
		return normals;
	}
}
