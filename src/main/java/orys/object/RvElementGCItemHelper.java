package orys.object;

import app.project.RvProject;

import orys.orga.RvComplianceRequestDUS;

import tuples.Vectors.Vector3d;

import util.geom.RvCartesianSystem;
import util.orga.RvConfigurationManager;

/**
 * Measures shared by two civil-works elements.
 */
public final class RvElementGCItemHelper
{
	private RvElementGCItemHelper() {}

	/**
	 * The measures of a couple of rails, from their theoretical and measured frames: OFFSET_SPACING,
	 * the measured distance between the rails' centres less the theoretical one; ANGLE_PARALLELISM,
	 * the angle between their measured U axes (radians); OFFSET_PLANEITY, the offset between the
	 * two measured centres along the first rail's theoretical normal, less the theoretical one.
	 *
	 * @return null when a frame is missing
	 */
	public static RvConfigurationManager getCoupleComplianceManagerRail(RvCartesianSystem theo1, RvCartesianSystem theo2,
			RvCartesianSystem calc1, RvCartesianSystem calc2, double lengthU1, double lengthV1, double lengthU2, double lengthV2,
			RvProject project)
	{
		if (theo1 == null || theo2 == null || calc1 == null || calc2 == null)
			return null;
		Vector3d theoC1C2 = new Vector3d();
		theoC1C2.sub(theo2.getOrigin(), theo1.getOrigin());
		Vector3d calcC1C2 = new Vector3d();
		calcC1C2.sub(calc2.getOrigin(), calc1.getOrigin());

		Vector3d n = theo1.axisZ_double();
		double spacing = calcC1C2.length() - theoC1C2.length();
		double planeity = calcC1C2.dot(n) - theoC1C2.dot(n);
		double angle = calc1.axisX_double().angle(calc2.axisX_double());
		angle = Math.min(angle, Math.PI - angle);

		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem(key("OFFSET_SPACING"), spacing);
		mgr.setConfigurationItem(key("ANGLE_PARALLELISM"), angle);
		mgr.setConfigurationItem(key("OFFSET_PLANEITY"), planeity);
		return mgr;
	}

	private static String key(String field)
	{
		return RvComplianceRequestDUS.askedKey(field, -1, -1, false, false, false, false, false);
	}
}
