package util.units;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/** The physical dimensions the program measures, each with its units and its measurables. */
public enum DimensionUniverse
{
	NONE, LENGTH, SURFACE, VOLUME, ANGLE, TIME;

	/** The units of this dimension. */
	public IRvUnit[] getUnits()
	{
		switch (this)
		{
		case LENGTH: return UnitOfLength.values();
		case SURFACE: return UnitOfSurface.values();
		case VOLUME: return UnitOfVolume.values();
		case ANGLE: return UnitOfAngle.values();
		case TIME: return UnitOfTime.values();
		default: return Unitless.values();
		}
	}

	/** The pivot unit, in which the program computes (metre, radian, millisecond...). */
	public IRvUnit getDefault()
	{
		switch (this)
		{
		case LENGTH: return UnitOfLength.PIVOT;
		case SURFACE: return UnitOfSurface.PIVOT;
		case VOLUME: return UnitOfVolume.PIVOT;
		case ANGLE: return UnitOfAngle.PIVOT;
		case TIME: return UnitOfTime.PIVOT;
		default: return Unitless.SCALAR;
		}
	}

	/** The measurables of this dimension. */
	public Measurable[] getMeasurables()
	{
		List<Measurable> l = new ArrayList<>();
		for (Measurable m : Measurable.values())
			if (m.getDimension() == this)
				l.add(m);
		return l.toArray(new Measurable[0]);
	}

	/** The general measurable of this dimension. */
	public Measurable getGenericMeasurable()
	{
		switch (this)
		{
		case LENGTH: return Measurable.LENGTH_GENERIC;
		case SURFACE: return Measurable.SURFACE_GENERIC;
		case VOLUME: return Measurable.VOLUME_GENERIC;
		case ANGLE: return Measurable.ANGLE_GENERIC;
		case TIME: return Measurable.TIME_GENERIC;
		default: return Measurable.SCALAR_GENERIC;
		}
	}

	public <T extends IRvUnit> boolean isCompatibleType(T unit)
	{
		return unit != null && unit.getDimension() == this;
	}

	/**
	 * The unit of this dimension named at the end of s ("12 mm" or "mm"), or null. A number
	 * without unit gives null, except for the dimensionless, where it is a plain scalar.
	 */
	public IRvUnit findUnitByShortName(String s)
	{
		if (s == null)
			return null;
		String name = unitPart(s);
		if (name == null)
			return null;
		if (name.isEmpty())
			return this == NONE ? Unitless.SCALAR : null;
		for (IRvUnit u : getUnits())
			if (!u.nameId().isEmpty() && u.isNamed(name))
				return u;
		return null;
	}

	/** The unit text of s: what follows its number, or all of it when it holds no number. */
	static String unitPart(String s)
	{
		Matcher m = IRvUnit.NUMBER_AND_UNIT.matcher(s);
		if (m.matches())
			return m.group(2);
		return s.trim();
	}
}
