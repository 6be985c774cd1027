/*
 * Callbacks through which RvMy4DKinematicStructure relays kinematic creation, deletion, change and
 * structure refreshes, each with an event holding named values.
 */
package planning.my4DElement.kinematics;

import java.util.EventListener;

/** Listener of the RvMy4DKinematicStructure events. */
public interface RvMy4DKinematicStructureListener extends EventListener {
	void kinematicCreated(RvMy4DKinematicStructureEvent e);
	void kinematicDeleted(RvMy4DKinematicStructureEvent e);
	void kinematicModified(RvMy4DKinematicStructureEvent e);
	void structureModified(RvMy4DKinematicStructureEvent e);
	void structureModifiedLight(RvMy4DKinematicStructureEvent e);
}
