package util.units;

import util.logging.Rvlog;

/** Units of duration, with milliseconds as the pivot unit. */
public enum UnitOfTime implements IRvUnit {

	/**
	 * Each scale is how many milliseconds one unit holds. For example, HOURS is 60*60e3 = 3.6e6.
	 */
	NANOSECONDS("ns",1e-6),
	MICROSECONDS("µs",1e-3),
	MILLISECONDS("ms",1d),
	SECONDS("s",1e3),
	MINUTES("min",60e3),
	HOURS("h",60*60e3),
	DAY("jours",24*60*60e3) {
		@Override
		public String prettyPrint(Number value, int displayedDecimals) {
			return super.prettyPrint(value, displayedDecimals);
		}
	},
	;

	@Override
	public String nameId() { return m_shortName; }
	final String m_shortName;

	public final double m_scaleToDefault; // relative scale to MILLISECONDS

	/** The pivot unit */
	public static final UnitOfTime PIVOT = MILLISECONDS;

	UnitOfTime(String sn, double valueInMilliSeconds){
		m_shortName = sn;
		m_scaleToDefault = valueInMilliSeconds;
	}

	/** Shorthand for accessing the current config value without boilerplate
	 * @return the current selected unit in user config
	 * @apiNote cost an extra method call*/
	public static UnitOfTime current() { return current(Measurable.TIME_GENERIC); }

	/** Current unit for the given measurable
	 * @param m the measurable to consider
	 * @return the current selected unit in user config*/
	public static UnitOfTime current(Measurable m) {
		// This throws ClassCastException if the measurable's current unit is not a UnitOfTime.
		return (UnitOfTime)m.getCurrent();
	}

	// --------------------------------------- Generic types suff      ---------------------------------------------------------------------------

	@Override
	public Measurable getGenericMeasurable() { return Measurable.TIME_GENERIC; }

	@Override
	public DimensionUniverse getDimension() {
		return DimensionUniverse.TIME;
	}

	// --------------------------------------- Conversions     ---------------------------------------------------------------------------

	@Override
	public double convertTo(Number num, IRvUnit to) {
		if( to instanceof UnitOfTime )
			return Convert(num, (UnitOfTime) to, this);

		// A non-duration target does not throw. It logs a warning and returns the value converted
		// into milliseconds.
		Rvlog.logger.warn(to.toString()
				+ " is not a duration unit! defaulting to "
				+ PIVOT.toString());
		return ConvertToDefault(num, this);
	}

	@Override
	public double convertFrom(Number num, IRvUnit from) {
		if( from instanceof UnitOfTime )
			return Convert(num, this, (UnitOfTime) from);

		// A non-duration source does not throw. The number is treated as milliseconds and
		// converted into this unit.
		Rvlog.logger.warn(from.toString()
				+ " is not a duration unit! defaulting to "
				+ PIVOT.toString());
		return ConvertFromDefault(num, this);
	}

	public static double ConvertFromDefault(Number value, UnitOfTime to) { return Convert(value, to, PIVOT); }
	public static double ConvertToDefault(Number value, UnitOfTime from) { return Convert(value, PIVOT, from); }

	/** Conversion from fromUnit to the current user unit */
	public static double ConvertFrom(Number dist, UnitOfTime fromUnit) {
		// This depends on the user config, so the same input can give different results when the
		// config changes.
		return Convert(dist, current(), fromUnit);
	}

	/** Conversion from the current user unit to PIVOT */
	public static double Convert(Number value) {
		return Convert(value, PIVOT, current());
	}

	/** Conversions */
	public static double Convert(Number value, UnitOfTime to, UnitOfTime from) {
		// Rate is the source unit's size over the target's, both in milliseconds. For example,
		// minutes to seconds gives 60e3 / 1e3 = 60, so 2 becomes 120.
		double rate = from.relativeToDefault() / to.relativeToDefault();
		return value.doubleValue() * rate;
	}

	@Override
	public IRvUnit getPivot() { return PIVOT; }

	@Override
	public double relativeToDefault() { return m_scaleToDefault; }

	// -----------------------------------------------------------------------------------------------------------------

}
