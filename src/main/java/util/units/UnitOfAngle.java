/*
 * Defines the angle units for IRvUnit, with the radian as the pivot. Each constant carries a short
 * name and its size in radians, which relativeToDefault reports. current reads the unit chosen on
 * the generic angle measurable.
 */
package util.units;

/** Units of angle, the radian being the pivot. */
public enum UnitOfAngle implements IRvUnit
{
	RADIAN("rad", 1.0),
	/**
	 * One degree is pi/180, about 0.01745 rad, so 90 in this unit is pi/2 radians.
	 */
	DEGREE("deg", Math.PI / 180.0),
	GRADIAN("grad", Math.PI / 200.0),
	;

	/** The pivot unit */
	public static final UnitOfAngle PIVOT = RADIAN;

	final String m_shortName;
	public final double m_scaleToDefault;

	UnitOfAngle(String sn, double valueInRadians)
	{
		m_shortName = sn;
		m_scaleToDefault = valueInRadians;
	}

	@Override public String nameId() { return m_shortName; }
	@Override public DimensionUniverse getDimension() { return DimensionUniverse.ANGLE; }
	@Override public Measurable getGenericMeasurable() { return Measurable.ANGLE_GENERIC; }
	@Override public IRvUnit getPivot() { return PIVOT; }
	@Override public double relativeToDefault() { return m_scaleToDefault; }
	/**
	 * Radians show 4 decimals and the other units show 2, for example 0.7854 rad beside 45.00 deg.
	 */
	@Override public int numDecimalsDefault() { return this == RADIAN ? 4 : 2; }

	@Override
	public boolean isNamed(String s)
	{
		// On top of the interface's default matching, the degree also answers to the degree sign
		// after trimming. A null s becomes null here, and null never equals the sign.
		return IRvUnit.super.isNamed(s) || (this == DEGREE && "°".equals(s == null ? null : s.trim()));
	}

	public static UnitOfAngle current() { return (UnitOfAngle) Measurable.ANGLE_GENERIC.getCurrent(); }
}
