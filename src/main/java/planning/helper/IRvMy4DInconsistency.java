package planning.helper;

import view.pov.IRvMenuProvider;

/**
 * An object of the 4D planning (task, scenario, scenario element...) that inconsistencies can be
 * attached to, with its contextual menu: it tells the inconsistency table what kind of object it is and its name.
 */
public interface IRvMy4DInconsistency extends IRvMenuProvider {
	String getOriginSourceType();

	String getOriginSourceName();
}
