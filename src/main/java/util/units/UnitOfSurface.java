/*
 * Defines the area units for IRvUnit, with the square metre as the pivot. Each constant carries a
 * short name and the square metres one unit covers. current reads the unit chosen on the generic
 * surface measurable.
 */
package util.units;

/** Units of area, the square metre being the pivot. */
public enum UnitOfSurface implements IRvUnit
{
	METRE2("m2", 1.0),
	KM2("km2", 1e6),
	CM2("cm2", 1e-4),
	MM2("mm2", 1e-6),
	/**
	 * 0.09290304 is 0.3048 squared, the square of the foot, and 0.00064516 below is 0.0254
	 * squared.
	 */
	FOOT2("ft2", 0.09290304),
	INCH2("in2", 0.00064516),
	;

	/** The pivot unit */
	public static final UnitOfSurface PIVOT = METRE2;

	final String m_shortName;
	public final double m_scaleToDefault;

	UnitOfSurface(String sn, double valueInM2)
	{
		m_shortName = sn;
		m_scaleToDefault = valueInM2;
	}

	@Override public String nameId() { return m_shortName; }
	@Override public DimensionUniverse getDimension() { return DimensionUniverse.SURFACE; }
	@Override public Measurable getGenericMeasurable() { return Measurable.SURFACE_GENERIC; }
	@Override public IRvUnit getPivot() { return PIVOT; }
	@Override public double relativeToDefault() { return m_scaleToDefault; }

	public static UnitOfSurface current() { return (UnitOfSurface) Measurable.SURFACE_GENERIC.getCurrent(); }
}
