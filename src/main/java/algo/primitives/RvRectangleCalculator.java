package algo.primitives;

import java.util.List;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;

/**
 * The polygon calculator of a rectangle given by three consecutive corners P1, P2, P3 (the
 * fourth is P1 + P3 - P2), U along P1-P2.
 */
public class RvRectangleCalculator extends RvAlgoPolygonParameters {

	public RvRectangleCalculator(Point3d P1, Point3d P2, Point3d P3) {
		super(List.of(P1, P2, P3, new Point3d(P1.x + P3.x - P2.x, P1.y + P3.y - P2.y, P1.z + P3.z - P2.z)), true);
	}

	public RvRectangleCalculator(double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3) {
		this(new Point3d(x1, y1, z1), new Point3d(x2, y2, z2), new Point3d(x3, y3, z3));
	}

	/**
	 * Whether the four corners, in order, make a rectangle: the fourth corner is where the
	 * first three put it, and the angle at P2 is right, within the tolerance (a length).
	 */
	public static boolean isRectangle(Tuple3 P1, Tuple3 P2, Tuple3 P3, Tuple3 P4, double tolerance) {
		double ux = P1.xd() - P2.xd(), uy = P1.yd() - P2.yd(), uz = P1.zd() - P2.zd();
		double vx = P3.xd() - P2.xd(), vy = P3.yd() - P2.yd(), vz = P3.zd() - P2.zd();
		double lu = Math.sqrt(ux * ux + uy * uy + uz * uz), lv = Math.sqrt(vx * vx + vy * vy + vz * vz);
		if (lu <= tolerance || lv <= tolerance) return false;
		// The dot product over a side's length is how far the other side leans along it.
		double lean = Math.abs(ux * vx + uy * vy + uz * vz) / Math.min(lu, lv);
		double dx = P1.xd() + P3.xd() - P2.xd() - P4.xd(), dy = P1.yd() + P3.yd() - P2.yd() - P4.yd(), dz = P1.zd() + P3.zd() - P2.zd() - P4.zd();
		return lean <= tolerance && Math.sqrt(dx * dx + dy * dy + dz * dz) <= tolerance;
	}

	/** Whether the closed contour is a rectangle (four corners, or five with the first repeated). */
	public static boolean isRectangle(List<Point3f> contour, double tolerance) {
		if (contour == null) return false;
		int n = contour.size();
		if (n == 5 && contour.get(0).distance(contour.get(4)) <= tolerance) n = 4;
		return n == 4 && isRectangle(contour.get(0), contour.get(1), contour.get(2), contour.get(3), tolerance);
	}
}
