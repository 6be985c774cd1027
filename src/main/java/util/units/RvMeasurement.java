/*
 * Pairs a unit with a boxed quantity and exposes that quantity through the Number accessors.
 * Static toMeasurement factories build measurements from other measurements, numbers, strings
 * (trying each dimension's units by short name) or a TypeField. Conversion is delegated to the
 * unit's convertTo and convertFrom. Equality and ordering first convert the other measurement into
 * this measurement's unit and then compare double values. Both fields are final, and scale builds
 * a new instance rather than changing this one.
 */
package util.units;

import java.util.Locale;
import java.util.Objects;

import properties.TypeField;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

public class RvMeasurement<T extends IRvUnit> extends Number implements Comparable<RvMeasurement<T>> 
{
	private final T m_unit	;
	/**
	 * Any Number subtype is accepted, and intValue, longValue, floatValue and doubleValue all read
	 * straight from it.
	 */
	public final Number m_quantity	;
	
	public T getUnit() { return m_unit; }
	public DimensionUniverse getDimension() { return m_unit.getDimension(); }
	
	public RvMeasurement(@NotNull T unit, double fQuantity)
	{
		this(unit, new Double(fQuantity));
	}
	public RvMeasurement(@NotNull T unit, float fQuantity)
	{
		this(unit, new Float(fQuantity));
	}
	public RvMeasurement(@NotNull T unit, int iQuantity)
	{
		this(unit, new Integer(iQuantity));
	}
	public RvMeasurement(@NotNull T unit, long iQuantity)
	{
		this(unit, new Long(iQuantity));
	}
	public RvMeasurement(@NotNull T unit,	Number quantity)	{
		// Only the unit is checked here; the quantity is stored as given.
		if(unit == null) { throw new IllegalArgumentException("Measurement construction requires unit"); }
		m_unit = unit	;	m_quantity = quantity	;
	}
	public RvMeasurement(@NotNull RvMeasurement<T> source,@NotNull T conversion) {
		// The target unit converts the source quantity out of the source unit, so the new
		// measurement carries the converted value under the conversion unit.
		this(conversion, conversion.convertFrom( source.m_quantity, source.m_unit)); 
	}
	public RvMeasurement(@NotNull RvMeasurement<T> source)	{
		this(source.m_unit, source.m_quantity); 
	}
	
	@Override	public String toString() {return m_unit.prettyPrint(m_quantity)	;	}
	public String prettyPrint(int nbDecimals)	{	return m_unit.prettyPrint(m_quantity, nbDecimals) ;	}
	public String prettyPrint(int nbDecimals, int minOrder)	{	return m_unit.prettyPrint(m_quantity, nbDecimals,minOrder) ;	}
	public String prettyPrint()	{	return m_unit.prettyPrint(m_quantity) ;	}
	
	public String prettyPrintNumberOnly(int nbDecimals)	{	return m_unit.prettyPrintNumberOnly(m_quantity, nbDecimals) ;	}
	public String prettyPrintNumberOnly(int nbDecimals,int minOrder)	{	return IRvUnit.prettyPrintNumberOnly(m_quantity, nbDecimals,minOrder) ;	}
	public String prettyPrintNumberOnly(int nbDecimals,int minOrder,Locale locale)	{	return IRvUnit.prettyPrintNumberOnly(m_quantity, nbDecimals,minOrder,locale) ;	}
	public String prettyPrintNumberOnly(int nbDecimals,Locale locale)	{	return IRvUnit.prettyPrintNumberOnly(m_quantity, nbDecimals,1,locale) ;	}
	public String prettyPrintNumberOnly()	{	return m_unit.prettyPrintNumberOnly(m_quantity) ;	}
	
	@SuppressWarnings("unchecked")
	@Nullable public <M extends IRvUnit> RvMeasurement<M> convertTo(M to) {
		// Returns null when the target unit's dimension is not compatible with this measurement's
		// unit.
		if(is(to.getDimension())) {
			M compatibleTo	= to	;
			
			return new RvMeasurement<M>( compatibleTo, m_unit.convertTo(m_quantity, compatibleTo)) ;
		}
		return null;
	}
	@SuppressWarnings("unchecked")
	@Nullable public static RvMeasurement<IRvUnit> toMeasurement(@Nullable Object o)
	{
		if ( o instanceof RvMeasurement) {
			return (RvMeasurement<IRvUnit>)o;
		} 
		if (o instanceof String) {
			return toMeasurement((String)o);
		}
		else if (o instanceof Number) {
			// Numbers first pass through RvUtilParsing.doubleToInt, and the type of its result
			// decides which unitless unit toMeasurement(Number) picks.
			Number num = RvUtilParsing.doubleToInt((Number)o);
			return toMeasurement(num);
		}
		return null;
	}
	public static RvMeasurement<IRvUnit> toMeasurement(@Nullable Number num)
	{
		// RvUtilFrom.isIntegerType selects between Unitless.INTEGER and Unitless.SCALAR, and the
		// quantity is kept as given.
		Unitless unit = RvUtilFrom.isIntegerType(num) ?  
				Unitless.INTEGER : Unitless.SCALAR ;
		return new RvMeasurement<>(unit, num);
	}
	@Nullable public static RvMeasurement<IRvUnit> toMeasurement(@NotNull Number num, TypeField type)
	{
		DimensionUniverse dim = type.getDimension();
		// The INTEGER, SCALE and PERCENTAGE types get fixed unitless units and a double quantity.
		// Every other type, including other dimensionless ones, takes the current unit of the
		// type's measurable and keeps num unchanged.
		if(dim == DimensionUniverse.NONE) {
			switch(type) {
			case INTEGER	: return new RvMeasurement<>(Unitless.INTEGER, num.doubleValue() );
			case SCALE			: return new RvMeasurement<>(Unitless.SCALAR, num.doubleValue() );
			case PERCENTAGE	: return new RvMeasurement<>(Unitless.PERCENTAGE, num.doubleValue() );
			default				: break;
			}
		}
		
		return new RvMeasurement<>(type.getMeasurable().getCurrent(), num) ;
	}
	
	@SuppressWarnings("unchecked")
	@Nullable public static <T extends IRvUnit> RvMeasurement<T> toMeasurement(@Nullable Object o, @Nullable  T unit)
	{
		RvMeasurement<IRvUnit> m = toMeasurement(o);
		// Checks run in order: an equal unit returns m unchanged, the same dimension converts, and
		// a NONE-dimension value is relabelled with the given unit without conversion, so 3 with
		// unit metre becomes 3 metres. Any other case returns null.
		if ( m != null && unit != null) {
			if ( Objects.equals(m.getUnit(), unit    ) ) {
				return (RvMeasurement<T>) m;
			} 
			else if (m.getDimension() == unit.getDimension()) {
				return m.convertTo(unit);
			}  else if (m.getDimension() == DimensionUniverse.NONE) {
				return new RvMeasurement<>(unit, m.getQuantity());
			}
		}
		return null;
	}
	
	public static RvMeasurement<IRvUnit> toMeasurement(@Nullable String string,@NotNull Measurable eMable)
	{
		if(RvUtil.isNullOrEmpty(string))	{	return null;	}
		IRvUnit unit = eMable.findUnitByShortName(string); 
		// The unit is looked up from the string itself and then parses that same string.
		return unit.interpretString(string, true);
	}
	@Nullable public static RvMeasurement<IRvUnit> toMeasurement(@Nullable String string)
	{
		if(RvUtil.isNullOrEmpty(string))	{	return null;	}
		// Dimensions are tried in enum declaration order and the first non-null result wins, so
		// that order settles strings that several dimensions could read.
		for(DimensionUniverse dim : DimensionUniverse.values()) {
			RvMeasurement<IRvUnit> m = toMeasurement(string,dim);
			if(m != null) { return m; }
		}
		return null;
	}
	@NotNull public static RvMeasurement<IRvUnit> toMeasurement(@Nullable String string,@NotNull DimensionUniverse dim)
	{
		// Returns null for an empty string, a null dimension, or when no unit of the dimension
		// matches.
		if(RvUtil.isNullOrEmpty(string) || dim == null ) return null;
		IRvUnit unit = dim.findUnitByShortName(string); 
		return unit != null ? unit.interpretString(string, true) : null;
	}
	
	
	/**
	 * Hashes on the dimension only, since equal measurements may differ in unit and in the
	 * boxed quantity's type.
	 */
	@Override public int hashCode() { return getDimension().hashCode();  }
	public boolean equals(RvMeasurement<?> other, double epsilon)
	{
		if ( other != null && other.is(getDimension() )) {
			// Units are compared by reference; when they differ, other is converted into this
			// unit. With epsilon 0, as equals(Object) uses, 1 km equals 1000 m only if the
			// conversion yields exactly 1000.
			if(other.m_unit != m_unit) {  other = other.convertTo(m_unit);  }
			if( Math.abs(m_quantity.doubleValue()-other.doubleValue()) <= epsilon) {
				return true;
			}
		}
		return false;
	}
	@Override public boolean equals(Object obj) {
		if(obj instanceof RvMeasurement) {
			return equals((RvMeasurement<?>)obj, 0);
		}
		return false;
	}
	@Override public int compareTo(RvMeasurement<T> o)
	{
		// Incompatible measurements are logged and reported as equal, so they share a position in
		// any sort.
		if (! isCompatible(o)) {
			Rvlog.logger.debug("!!! trying to compare two incompatible measurements : " + o.m_unit + " and " + m_unit) ;
			return 0;
		}
		// The argument is converted into this unit so that both doubles are on the same scale.
		RvMeasurement<T> inter = o.convertTo(m_unit);
		
		return Double.compare(doubleValue(), inter.doubleValue());
	}
	
	public <R extends IRvUnit> boolean isCompatible(RvMeasurement<R> other)	{
		return other.is(m_unit.getDimension());
	}
	public boolean is(DimensionUniverse type)	{
		return type.isCompatibleType(m_unit);
	}
	public RvMeasurement<?> toCurrent()
	{
		// Converts to the current unit of this unit's generic measurable and returns null if that
		// unit is incompatible.
		return convertTo(m_unit.getGenericMeasurable().getCurrent());
	}
	
	@Override public int intValue()		{ return m_quantity.intValue(); }
	@Override public long longValue()		{ return m_quantity.longValue(); }
	@Override public float floatValue()		{ return m_quantity.floatValue(); }
	@Override public double doubleValue()	{ return m_quantity.doubleValue(); }
	public Number getQuantity()				{ return m_quantity;}
	
	public static Double toDouble(Object value,IRvUnit unit)
	{
		Double dResult = null;
		// A measurement is converted into unit only when the dimensions match, and otherwise gives
		// null. A plain Number is returned as its double with no conversion, and any other input
		// gives null.
		if (value instanceof RvMeasurement) 
		{
			RvMeasurement<?> measurement = (RvMeasurement<?>) value;
			if (measurement.is(unit.getDimension())) {
				dResult = measurement.convertTo(unit).doubleValue();
			}
		}
		else if (value instanceof Number)	{
			dResult = ((Number) value).doubleValue();
		}
		return dResult;
	}
	
	public static String getMeasurementAsString(Object o)
	{
		if (o instanceof RvMeasurement) 
		{
			// The output is always expressed in the current generic length unit, whatever the
			// measurement's own unit.
			IRvUnit unit = Measurable.LENGTH_GENERIC.getCurrent();
			UnitOfLength meter = UnitOfLength.METRE;  
			@SuppressWarnings("unchecked")
			RvMeasurement<UnitOfLength> m = (RvMeasurement<UnitOfLength>)o;
			// The quantity is converted from the measurement's own unit to the current generic
			// length unit.
			String sValue = unit.printNumberOnly( unit.convertFrom(m.getQuantity(), m.getUnit()) );
			return sValue;
		}
		// Any input that is not a measurement prints as "N/A".
		return "N/A";
	}
	
	@NoDiscard @NotNull
	public RvMeasurement<T> scale(double ratio) 
	{
		// A ratio of exactly 1.0 returns this instance. Any other ratio produces a Double
		// quantity, so an Integer 4 scaled by 0.5 becomes 2.0 in the same unit.
		return ratio == 1.0 ? this : new RvMeasurement<>(getUnit(), ratio * m_quantity.doubleValue());
	}
	
}
