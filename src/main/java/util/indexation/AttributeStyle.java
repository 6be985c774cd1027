package util.indexation;

/**
 * How a field of a point record is stored: as an integer or as a floating-point number.
 */
public enum AttributeStyle
{
	INTEGER, FLOATING
}
