package algo.detection;

/**
 * Limits on the radius of the circles (and cylinders) a detection accepts.
 */
public class RvAlgoCircleSearchParameters {

	private boolean m_bUseRadiusConstraint;
	private double m_radiusAllowedMin;
	private double m_radiusAllowedMax;

	public RvAlgoCircleSearchParameters(boolean bUseRadiusConstraint, double radiusAllowedMin, double radiusAllowedMax) {
		set(bUseRadiusConstraint, radiusAllowedMin, radiusAllowedMax);
	}

	public void set(boolean bUseRadiusConstraint, double radiusAllowedMin, double radiusAllowedMax) {
		m_bUseRadiusConstraint = bUseRadiusConstraint;
		m_radiusAllowedMin = radiusAllowedMin;
		m_radiusAllowedMax = radiusAllowedMax;
	}

	/** Smallest radius accepted (0 without constraint). */
	public double getRadiusAllowedMin() {
		return m_bUseRadiusConstraint ? m_radiusAllowedMin : 0;
	}

	/** Largest radius accepted (infinite without constraint). */
	public double getRadiusAllowedMax() {
		return m_bUseRadiusConstraint ? m_radiusAllowedMax : Double.POSITIVE_INFINITY;
	}

	/** A radius is valid when it is a positive number within the limits, if any. */
	public boolean isValidCircle(double radius) {
		if (!(radius > 0) || Double.isInfinite(radius))
			return false;
		return !m_bUseRadiusConstraint || (radius >= m_radiusAllowedMin && radius <= m_radiusAllowedMax);
	}
}
