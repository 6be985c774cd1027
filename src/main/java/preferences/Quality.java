package preferences;

/** Quality of the point-cloud octrees that may be shown, from none to the best. */
public enum Quality
{
	NONE, VERY_LOW, LOW, MEDIUM, HIGH, VERY_HIGH;

	public boolean isBetterThan(Quality other) { return compareTo(other) > 0; }

	public boolean isEqualOrBetterThan(Quality other) { return compareTo(other) >= 0; }
}
