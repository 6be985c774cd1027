package util.units;

/**
 * A kind of quantity shown to the user (a general length, a pipe diameter...), with the unit the
 * user chose for it. Values are held in the pivot unit of the dimension; the current unit is the
 * one shown.
 */
public enum Measurable
{
	LENGTH_GENERIC(DimensionUniverse.LENGTH, UnitOfLength.METRE),
	LENGTH_SMALL(DimensionUniverse.LENGTH, UnitOfLength.MILLIMETER),
	PIPE_DIAM(DimensionUniverse.LENGTH, UnitOfLength.MILLIMETER),
	SURFACE_GENERIC(DimensionUniverse.SURFACE, UnitOfSurface.METRE2),
	VOLUME_GENERIC(DimensionUniverse.VOLUME, UnitOfVolume.METRE3),
	ANGLE_GENERIC(DimensionUniverse.ANGLE, UnitOfAngle.DEGREE),
	TIME_GENERIC(DimensionUniverse.TIME, UnitOfTime.SECONDS),
	SCALAR_GENERIC(DimensionUniverse.NONE, Unitless.SCALAR),
	SCALAR_FRACTION(DimensionUniverse.NONE, Unitless.PERCENTAGE),
	;

	private final DimensionUniverse m_dimension;
	private final IRvUnit m_default;
	private volatile IRvUnit m_current;

	Measurable(DimensionUniverse dim, IRvUnit defaultUnit)
	{
		m_dimension = dim;
		m_default = defaultUnit;
		m_current = defaultUnit;
	}

	public DimensionUniverse getDimension() { return m_dimension; }

	/** The unit shown when the user chose none. */
	public IRvUnit getDefaultUnit() { return m_default; }

	/** The unit the user chose. */
	public IRvUnit getCurrent() { return m_current; }

	/** Selects the unit to show; a unit of another dimension is refused. Observers are told. */
	public boolean setCurrent(IRvUnit unit)
	{
		if (unit == null || unit.getDimension() != m_dimension)
			return false;
		if (unit != m_current)
		{
			m_current = unit;
			RvUtilUnits.fireChanged(this);
		}
		return true;
	}

	/** The unit named at the end of s ("12 mm"); the current unit when s names none of this dimension. */
	public IRvUnit findUnitByShortName(String s)
	{
		if (s == null)
			return null;
		String name = DimensionUniverse.unitPart(s);
		IRvUnit u = name == null || name.isEmpty() ? null : m_dimension.findUnitByShortName(name);
		return u != null ? u : m_current;
	}
}
