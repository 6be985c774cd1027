package planning.helper;

/**
 * An object of the 4D planning (task, scenario, scenario element...) that inconsistencies can be
 * attached to: it tells the inconsistency table what kind of object it is and its name.
 */
public interface IRvMy4DInconsistency {
	String getOriginSourceType();

	String getOriginSourceName();
}
