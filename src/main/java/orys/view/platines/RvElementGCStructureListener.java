/*
 * Callbacks of RvElementGCStructure: structureModified after a full load, and one call per element
 * added, removed or modified.
 */
package orys.view.platines;

import java.util.EventListener;

/** Receives the changes of a {@link RvElementGCStructure}. */
public interface RvElementGCStructureListener extends EventListener
{
	void structureModified(RvElementGCStructureEvent e);

	void structureModifiedLight(RvElementGCStructureEvent e);

	void elementGCAdded(RvElementGCStructureEvent e);

	void elementGCRemoved(RvElementGCStructureEvent e);

	void elementGCModified(RvElementGCStructureEvent e);
}
