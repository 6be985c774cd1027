package algo.primitives;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.indexation.IRvMutableSpatialIndexingRecord;
import util.picking.RvNormalTool;

/**
 * Finite cylinders: distances and ray intersections. The ends are full disks with sections;
 * without sections they are rings of width thicknessRatio times the radius (none for 0).
 */
public class RvAlgoCylinder {

	/** Signed distance to the cylinder of local axis Y centered on the origin (negative inside). */
	public static double distanceToSigned(double x, double y, double z, float radius, float height) {
		double dr = Math.sqrt(x * x + z * z) - radius;
		double dh = Math.abs(y) - 0.5 * height;
		if (dr <= 0 && dh <= 0) return Math.max(dr, dh);
		double a = Math.max(dr, 0), b = Math.max(dh, 0);
		return Math.sqrt(a * a + b * b);
	}

	/**
	 * First hit (t >= 0) of the ray E + t*D on the cylinder of local axis Y centered on the origin,
	 * as {t, nx, ny, nz}; null if none.
	 */
	private static double[] firstHitLocal(double ex, double ey, double ez, double dx, double dy, double dz, double r, double h, boolean bWithSections, double thicknessRatio) {
		double best = Double.POSITIVE_INFINITY;
		double[] res = null;
		// Side: (ex + t dx)^2 + (ez + t dz)^2 = r^2, |y| <= h/2
		double a = dx * dx + dz * dz, b = 2 * (ex * dx + ez * dz), c = ex * ex + ez * ez - r * r;
		if (a > 1e-15) {
			double disc = b * b - 4 * a * c;
			if (disc >= 0) {
				double sq = Math.sqrt(disc);
				for (double t : new double[] { (-b - sq) / (2 * a), (-b + sq) / (2 * a) }) {
					double y = ey + t * dy;
					if (t >= 0 && t < best && Math.abs(y) <= 0.5 * h) {
						best = t;
						double x = ex + t * dx, z = ez + t * dz;
						res = new double[] { t, x / r, 0, z / r };
					}
				}
			}
		}
		// Ends
		double inner = bWithSections ? 0 : r * (1 - thicknessRatio);
		if ((bWithSections || thicknessRatio > 0) && Math.abs(dy) > 1e-15) {
			for (int s = -1; s <= 1; s += 2) {
				double t = (s * 0.5 * h - ey) / dy;
				double x = ex + t * dx, z = ez + t * dz;
				double rho = Math.sqrt(x * x + z * z);
				if (t >= 0 && t < best && rho <= r && rho >= inner) {
					best = t;
					res = new double[] { t, 0, s, 0 };
				}
			}
		}
		return res;
	}

	/**
	 * The surface point of the cylinder of local axis Y centered on the origin first hit by the
	 * ray (eye, direction), with its outward normal; null when missed or farther than
	 * distanceMax.
	 */
	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(double ex, double ey, double ez, double dx, double dy, double dz, float radius, float height, boolean bWithSections, double thicknessRatioWhenNoSection, double distanceMax) {
		double[] hit = firstHitLocal(ex, ey, ez, dx, dy, dz, radius, height, bWithSections, thicknessRatioWhenNoSection);
		if (hit == null || hit[0] * Math.sqrt(dx * dx + dy * dy + dz * dz) > distanceMax) return null;
		IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Coord3D();
		rec.setCoord((float) (ex + hit[0] * dx), (float) (ey + hit[0] * dy), (float) (ez + hit[0] * dz));
		rec.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(hit[1], hit[2], hit[3], 10));
		return rec;
	}

	/**
	 * First point where the half-line from eye through pointInSight meets the cylinder of this
	 * center, axis, radius and height; null if none.
	 */
	public static Point3d getIntersectionWithCylinder(Point3d center, Vector3d axis, double radius, double height, Point3d eye, Point3d pointInSight, boolean bWithSections, double thicknessRatioWhenNoSection) {
		Vector3d Y = new Vector3d(axis);
		if (Y.length() == 0) return null;
		Y.normalize();
		Vector3d X = Math.abs(Y.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		X.scaleAdd(-X.dot(Y), Y, X);
		X.normalize();
		Vector3d Z = new Vector3d();
		Z.cross(X, Y);
		Vector3d e = new Vector3d(eye.x - center.x, eye.y - center.y, eye.z - center.z);
		Vector3d d = new Vector3d(pointInSight.x - eye.x, pointInSight.y - eye.y, pointInSight.z - eye.z);
		double[] hit = firstHitLocal(e.dot(X), e.dot(Y), e.dot(Z), d.dot(X), d.dot(Y), d.dot(Z), radius, height, bWithSections, thicknessRatioWhenNoSection);
		if (hit == null) return null;
		return new Point3d(eye.x + hit[0] * d.x, eye.y + hit[0] * d.y, eye.z + hit[0] * d.z);
	}
}
