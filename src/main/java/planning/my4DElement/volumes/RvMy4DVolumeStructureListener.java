/*
 * Callback interface for changes to the volume structure; each method receives an
 * RvMy4DVolumeStructureEvent whose values are read by key.
 */
package planning.my4DElement.volumes;

import java.util.EventListener;

/** Listener of the RvMy4DVolumeStructure events. */
public interface RvMy4DVolumeStructureListener extends EventListener {
	void structureModified(RvMy4DVolumeStructureEvent e);
	void structureModifiedLight(RvMy4DVolumeStructureEvent e);
	void volumeCreated(RvMy4DVolumeStructureEvent e);
	void volumeDeleted(RvMy4DVolumeStructureEvent e);
	void volumeModified(RvMy4DVolumeStructureEvent e);
}
