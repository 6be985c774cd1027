package util.units;

/** Units of length, the metre being the pivot. */
public enum UnitOfLength implements IRvUnit
{
	METRE("m", 1.0),
	KILOMETER("km", 1e3),
	CENTIMETER("cm", 1e-2),
	MILLIMETER("mm", 1e-3),
	FOOT("ft", 0.3048),
	INCH("in", 0.0254),
	YARD("yd", 0.9144),
	;

	/** The pivot unit */
	public static final UnitOfLength PIVOT = METRE;

	final String m_shortName;
	/** how many metres one unit is */
	public final double m_scaleToDefault;

	UnitOfLength(String sn, double valueInMetres)
	{
		m_shortName = sn;
		m_scaleToDefault = valueInMetres;
	}

	@Override public String nameId() { return m_shortName; }
	@Override public DimensionUniverse getDimension() { return DimensionUniverse.LENGTH; }
	@Override public Measurable getGenericMeasurable() { return Measurable.LENGTH_GENERIC; }
	@Override public IRvUnit getPivot() { return PIVOT; }
	@Override public double relativeToDefault() { return m_scaleToDefault; }
	@Override public int numDecimalsDefault() { return this == MILLIMETER ? 1 : 3; }

	/** The unit the user chose for lengths. */
	public static UnitOfLength current() { return (UnitOfLength) Measurable.LENGTH_GENERIC.getCurrent(); }

	/** The length, in metres, written "12.5 mm" (or a number alone, in the user's unit); null when s is not one. */
	public static Double InterpretString(String s)
	{
		RvMeasurement<IRvUnit> m = current().interpretString(s, false);
		return m == null ? null : m.getUnit().convertTo(m.getQuantity(), PIVOT);
	}

	/** value converted from unit from into unit to. */
	public static double Convert(Number value, UnitOfLength to, UnitOfLength from)
	{
		return value.doubleValue() * from.m_scaleToDefault / to.m_scaleToDefault;
	}
}
