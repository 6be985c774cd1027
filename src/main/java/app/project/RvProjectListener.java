/*
 * Listener callbacks for project events: additions, removals, updates, unloads, active-state
 * changes and bulk loads.
 */
package app.project;

import app.RvEvent;
import app.RvGenericEvent;

import java.util.EventListener;

public interface RvProjectListener extends EventListener {
	void projectAdded(RvEvent ev);

	void projectRemoved(RvEvent ev);

	void projectUpdated(RvGenericEvent ev);
	
	void projectUnloaded(RvGenericEvent ev);

	void projectIsActiveModified(RvEvent ev);

	void projectsLoaded(RvGenericEvent ev);
}
