package util.units;

import util.logging.Rvlog;

public enum UnitOfVolume implements IRvUnit {
    
    /**
     * Each scale is the number of cubic metres in one unit. For example, CM3 is 1e-6 because 100³
     * cm³ make one m³.
     */
    METRE3("METRE3", 1d),
    KM3("KM3", 1e9),
    CM3("CM3", 1e-6),
    MM3("MM3", 1e-9),
    /**
     * The imperial scales are rounded to six significant figures, so round trips through them are
     * approximate.
     */
    FOOT3("FT3", 0.0283168),
    INCH3("IN3", 1.63871e-05),
	;
    
    final String m_shortName;

	@Override
	public String nameId() { return m_shortName; }
    
    // relative scale to M3
    public final double m_scaleToDefault;

    /** The pivot unit */
	public static final UnitOfVolume PIVOT = UnitOfVolume.METRE3;

    UnitOfVolume(String sn, double valueInM3){
        m_shortName = sn;
        
        m_scaleToDefault = valueInM3;
    }
    
	// --------------------------------------------------------------------------------------------------------------------

	/** Shorthand for accessing the current config value without boilerplate
	 * @return the current selected unit in user config
	 * @apiNote cost an extra method call*/
	public static UnitOfVolume current(){ return current(Measurable.VOLUME_GENERIC); }

	/** Current unit for the given measurable
	 * @param m the measurable to consider
	 * @return the current selected unit in user config*/
	public static UnitOfVolume current(Measurable m) {
		// This throws ClassCastException if the measurable's current unit is not a UnitOfVolume.
		return (UnitOfVolume)m.getCurrent();
	}
	
	@Override
	public Measurable getGenericMeasurable() { return Measurable.VOLUME_GENERIC; }

	@Override
	public DimensionUniverse getDimension() { return DimensionUniverse.VOLUME; }

	// --------------------------------------- Conversions     ---------------------------------------------------------------------------

	@Override
	public double convertTo(Number num, IRvUnit to) {
		if( to instanceof UnitOfVolume) {
			return Convert(num, this, (UnitOfVolume)to);
		}

		// A non-volume target does not throw. It logs a warning and falls back to the pivot
		// conversion.
		Rvlog.logger.warn(to.toString()
				+ " is not a length unit! defaulting to "
				+ PIVOT.toString());
		return ConvertToDefault(num, this);
	}

	@Override
	public double convertFrom(Number num, IRvUnit from) {
		if( from instanceof UnitOfVolume) {
			return Convert(num, (UnitOfVolume)from, this);
		}

		// A non-volume source does not throw. It logs a warning and falls back to the pivot
		// conversion.
		Rvlog.logger.warn(from.toString()
				+ " is not a length unit! defaulting to "
				+ PIVOT.toString());
		return ConvertFromDefault(num, this);
	}
	
    /**
     * The number is formatted with whichever volume unit the user config currently selects.
     */
    public static String PrettyPrint(Number v4){ return current().prettyPrint(v4); }
    public static String PrettyPrint(Number v4,int nbDecimals){ return current().prettyPrint(v4, nbDecimals); }

    public static double ConvertFromDefault(Number value, UnitOfVolume to) { return Convert(value, to, PIVOT); }
    public static double ConvertToDefault(Number value, UnitOfVolume from) { return Convert(value, PIVOT, from); }

    /** Conversion between fromUnit and the current user unit */
    public static double ConvertFrom(Number dist, UnitOfVolume fromUnit) {
        
        // The result follows the user config, so it changes when the selected unit changes.
        return Convert(dist, fromUnit, current());
    }

	/** Conversions from PIVOT to preferredUserUnits */
	public static double Convert(Number value) {
		return Convert(value, PIVOT, current());
	}

    /** Scales value by the ratio of the two units' scales (to / from) */
    public static double Convert(Number value, UnitOfVolume to, UnitOfVolume from) {
        
        double rate = to.relativeToDefault() / from.relativeToDefault();
        
        return value.doubleValue() * rate;
    }
    
    @Override
    public double relativeToDefault(){
		return m_scaleToDefault;
    }
    
	@Override
	public IRvUnit getPivot() { return PIVOT; }


}
