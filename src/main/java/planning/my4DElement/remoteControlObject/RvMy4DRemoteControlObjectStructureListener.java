/*
 * Declares the callbacks a listener receives for the remote control object structure; each one
 * gets an event whose values are read by key, and an absent key gives null.
 */
package planning.my4DElement.remoteControlObject;

import java.util.EventListener;

/** Listener of the RvMy4DRemoteControlObjectStructure events. */
public interface RvMy4DRemoteControlObjectStructureListener extends EventListener {
	void remoteControlObjectCreated(RvMy4DRemoteControlObjectStructureEvent e);
	void remoteControlObjectDeleted(RvMy4DRemoteControlObjectStructureEvent e);
	void remoteControlObjectModified(RvMy4DRemoteControlObjectStructureEvent e);
	void structureModified(RvMy4DRemoteControlObjectStructureEvent e);
	void structureModifiedLight(RvMy4DRemoteControlObjectStructureEvent e);
}
