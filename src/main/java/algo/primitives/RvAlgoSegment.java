package algo.primitives;

import tuples.Points.Point2d;
import tuples.Tuple3;

/** Distances and positions of points against segments and lines. */
public class RvAlgoSegment {

	/**
	 * Where the point's projection on the line (P1, P2) falls: -1 before P1, 1 beyond P2, 0
	 * between them (ends included).
	 */
	public static int positionParRapportAuSegment(double px, double py, double pz, double x1, double y1, double z1, double x2, double y2, double z2) {
		double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
		double t = (px - x1) * dx + (py - y1) * dy + (pz - z1) * dz;
		if (t < 0) return -1;
		if (t > dx * dx + dy * dy + dz * dz) return 1;
		return 0;
	}

	public static int positionParRapportAuSegment(Tuple3 P, Tuple3 P1, Tuple3 P2) {
		return positionParRapportAuSegment(P.xd(), P.yd(), P.zd(), P1.xd(), P1.yd(), P1.zd(), P2.xd(), P2.yd(), P2.zd());
	}

	/** Squared distance from P to the segment P1-P2 of the plane. */
	public static double distanceCarreeAuSegment(double px, double py, double x1, double y1, double x2, double y2) {
		double dx = x2 - x1, dy = y2 - y1;
		double l2 = dx * dx + dy * dy;
		double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / l2));
		double ex = x1 + t * dx - px, ey = y1 + t * dy - py;
		return ex * ex + ey * ey;
	}

	/** Squared distance from P to the line through P1 and P2 of the plane (to P1 if they meet). */
	public static double distanceCarreeALaDroite(double px, double py, double x1, double y1, double x2, double y2) {
		double dx = x2 - x1, dy = y2 - y1;
		double l2 = dx * dx + dy * dy;
		if (l2 == 0) return (px - x1) * (px - x1) + (py - y1) * (py - y1);
		double cross = (px - x1) * dy - (py - y1) * dx;
		return cross * cross / l2;
	}

	/** Distance from the pixel (x, y) to the segment P1-P2 of the screen. */
	public static double distanceAuSegment(int x, int y, Point2d P1, Point2d P2) {
		return Math.sqrt(distanceCarreeAuSegment(x, y, P1.x, P1.y, P2.x, P2.y));
	}
}
