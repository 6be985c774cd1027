package algo.detection;

import java.awt.geom.Point2D;
import java.util.List;

import tuples.Points.Point2d;

/**
 * Minimum-area rectangle enclosing a convex polygon (rotating calipers: the best rectangle has a
 * side along one of the polygon's edges).
 */
public class RvAlgoRotatingCalipers {

	private RvAlgoRotatingCalipers() {
	}

	/**
	 * @param convexHull corners of a convex polygon, in order
	 * @return the four corners of the smallest enclosing rectangle, in order, or null for fewer
	 * than 3 corners
	 */
	public static Point2D.Double[] getMinimumBoundingRectangle(List<Point2d> convexHull) {
		if (convexHull == null || convexHull.size() < 3)
			return null;
		int n = convexHull.size();
		double bestArea = Double.POSITIVE_INFINITY;
		Point2D.Double[] best = null;
		for (int i = 0; i < n; i++) {
			Point2d a = convexHull.get(i), b = convexHull.get((i + 1) % n);
			double ex = b.x - a.x, ey = b.y - a.y;
			double len = Math.hypot(ex, ey);
			if (len == 0)
				continue;
			double ux = ex / len, uy = ey / len; // along the edge
			double vx = -uy, vy = ux; // across it
			double minU = Double.POSITIVE_INFINITY, maxU = Double.NEGATIVE_INFINITY;
			double minV = Double.POSITIVE_INFINITY, maxV = Double.NEGATIVE_INFINITY;
			for (Point2d p : convexHull) {
				double pu = p.x * ux + p.y * uy, pv = p.x * vx + p.y * vy;
				minU = Math.min(minU, pu);
				maxU = Math.max(maxU, pu);
				minV = Math.min(minV, pv);
				maxV = Math.max(maxV, pv);
			}
			double area = (maxU - minU) * (maxV - minV);
			if (area < bestArea) {
				bestArea = area;
				best = new Point2D.Double[] { corner(minU, minV, ux, uy, vx, vy), corner(maxU, minV, ux, uy, vx, vy),
						corner(maxU, maxV, ux, uy, vx, vy), corner(minU, maxV, ux, uy, vx, vy) };
			}
		}
		return best;
	}

	private static Point2D.Double corner(double u, double v, double ux, double uy, double vx, double vy) {
		return new Point2D.Double(u * ux + v * vx, u * uy + v * vy);
	}
}
