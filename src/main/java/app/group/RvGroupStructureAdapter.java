/*
 * Abstract listener whose onEventGroup does nothing, for subclasses to override.
 */
package app.group;

@Deprecated
public abstract class RvGroupStructureAdapter implements RvGroupStructureListener {

	@Override
	public void onEventGroup(RvGroupStructureEvent event) {}
}
