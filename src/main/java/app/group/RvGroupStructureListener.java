/*
 * Listeners get each event a structure fires, through the current project's list.
 */
package app.group;

import java.util.EventListener;

public interface RvGroupStructureListener extends EventListener
{
	/**
	 * Never called by a structure built without events.
	 */
	void onEventGroup(RvGroupStructureEvent event);
}
