package util.indexation;

/**
 * What a field of a point record holds.
 */
public enum AttributePoint
{
	X, Y, Z, INTENSITY, RGB, NORMAL, QUALITY, ID, FLAGS, FLAG_DIST
}
