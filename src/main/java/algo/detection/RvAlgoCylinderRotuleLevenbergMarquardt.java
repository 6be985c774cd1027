package algo.detection;

import tuples.Vectors.Vector3d;

/**
 * Least-squares cylinder of known radius whose axis goes through the origin (a joint of a snake):
 * only the direction of the axis is fitted, as the angles theta (from z) and phi (from x, in the
 * xy plane).
 */
public class RvAlgoCylinderRotuleLevenbergMarquardt extends RvMeanSquareFitParameters {

	public static final int classId = 100005;
	public static final int searchDim = 2;
	public static final int index_theta = 0;
	public static final int index_phi = 1;

	private final double m_radius;

	public RvAlgoCylinderRotuleLevenbergMarquardt(double radius) {
		super();
		m_radius = radius;
		initialize(searchDim);
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPointsMinRequired() {
		return 3;
	}

	/** Unit direction of the axis for these angles. */
	public static Vector3d getAxis(double[] parameters) {
		double t = parameters[index_theta], p = parameters[index_phi];
		return new Vector3d(Math.cos(p) * Math.sin(t), Math.sin(p) * Math.sin(t), Math.cos(t));
	}

	/** Distance of the point to the axis. */
	@Override
	public double distanceToCenter(double x, double y, double z, double[] parameters, double[] supportParams) {
		Vector3d u = getAxis(parameters);
		double s = x * u.x + y * u.y + z * u.z;
		return Math.sqrt(Math.max(0, x * x + y * y + z * z - s * s));
	}

	@Override
	public double distanceSigneeFast(double x, double y, double z, double[] parameters, double[] supportParams, double D) {
		return D - m_radius;
	}

	@Override
	public double deriveePartielleFast(int i, double x, double y, double z, double[] parameters, double[] supportParams, double D) {
		if (D == 0)
			return 0;
		double t = parameters[index_theta], p = parameters[index_phi];
		Vector3d u = getAxis(parameters);
		double s = x * u.x + y * u.y + z * u.z;
		double ds;
		switch (i) {
		case index_theta:
			ds = x * Math.cos(p) * Math.cos(t) + y * Math.sin(p) * Math.cos(t) - z * Math.sin(t);
			break;
		case index_phi:
			ds = -x * Math.sin(p) * Math.sin(t) + y * Math.cos(p) * Math.sin(t);
			break;
		default:
			return 0;
		}
		// D² = |P|² - s², so dD = -s ds / D
		return -s * ds / D;
	}
}
