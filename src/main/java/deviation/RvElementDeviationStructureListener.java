/*
 * Callbacks for changes of the deviation structure; the structure class shown here calls only the
 * added, removed and modified ones.
 */
package deviation;

import java.util.EventListener;

public interface RvElementDeviationStructureListener extends EventListener {

	void structureModified(RvElementDeviationStructureEvent e);

	void structureModifiedLight(RvElementDeviationStructureEvent e);

	void elementDeviationAdded(RvElementDeviationStructureEvent e);

	void elementDeviationRemoved(RvElementDeviationStructureEvent e);

	void elementDeviationModified(RvElementDeviationStructureEvent e);
}
