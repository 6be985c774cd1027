/*
 * Lets plain numbers, whole counts and fractions shown as percentages pass through the generic
 * unit interface. Conversions return the value unchanged, SCALAR is the pivot and there is no
 * generic measurable. Parsing trims the text, reads a number and files it under INTEGER or SCALAR.
 */
package util.units;

import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;

/** A few miscellaneous units which don't represent anything concrete
 *  but allow plain numbers to be handled through the generic unit interface. */
public enum Unitless implements IRvUnit {

	SCALAR, // absolute scalar value
	INTEGER {
		@Override
		public int numDecimalsDefault() {
			return 0;
		}},
	PERCENTAGE("percent"),

	;

	@Override
	public String nameId() { return m_shortName; }
	final String m_shortName;

	@Override
	public String prettyPrint(Number value, int displayedDecimals, int nOrder) {

		// PERCENTAGE scales by 100 before the interface's default formatting, so 0.25 prints as
		// 25; the other constants print the number only.
		if( this == PERCENTAGE )
			return IRvUnit.super.prettyPrint(value.doubleValue()*100, displayedDecimals, nOrder);

		return prettyPrintNumberOnly(value, displayedDecimals);
	}

	Unitless(String sn) {
		m_shortName = sn;
	}

	/**
	 * SCALAR and INTEGER get an empty short name through this constructor.
	 */
	Unitless(){
		this("");
	}

	@Override
	public DimensionUniverse getDimension() {
		return DimensionUniverse.NONE;
	}

	@Override
	public String fullTranslatedName() { return "no_unit"; }

	/**
	 * The target unit is ignored; the value comes back as a plain double.
	 */
	@Override
	public <T extends IRvUnit> double convertTo(Number num, T to) {
		return num.doubleValue();
	}

	@Override
	public <T extends IRvUnit> double convertFrom(Number num, T from) {
		return num.doubleValue();
	}

	@Override
	public Measurable getGenericMeasurable() { return null; }

	@Override
	public RvMeasurement<IRvUnit> interpretString(String string, boolean lenient) {
		String st = string.trim();

		Number n = RvUtilParsing.string2Number(st, Double.NaN);
		if( Double.isNaN(n.doubleValue()) )
			n = RvUtilParsing.string2Number(st, Double.NaN);

		// A NaN parse result yields null instead of a measurement.
		if( Double.isNaN( n.doubleValue() )) return null;

		// Numbers RvUtilFrom.isIntValue accepts are stored as an int under INTEGER, others as a
		// double under SCALAR.
		if( RvUtilFrom.isIntValue( n ))
			return new RvMeasurement<>(Unitless.INTEGER, n.intValue());
		else
			return new RvMeasurement<>(Unitless.SCALAR, n.doubleValue());
	}

	@Override
	public IRvUnit getPivot() {
		return SCALAR;
	}

	// -----------------------------------------------------------------------------------------------------------------

}
