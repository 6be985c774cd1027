/*
 * Callbacks for changes to the animated-object tree; every method receives an event whose values
 * the sender stores under named keys, and implementers must handle all five.
 */
package planning.my4DElement.animatedObject;

import java.util.EventListener;

/** Listener of the RvMy4DAnimatedObjectStructure events. */
public interface RvMy4DAnimatedObjectStructureListener extends EventListener {
	void animatedObjectCreated(RvMy4DAnimatedObjectStructureEvent e);
	void animatedObjectDeleted(RvMy4DAnimatedObjectStructureEvent e);
	void animatedObjectModified(RvMy4DAnimatedObjectStructureEvent e);
	void structureModified(RvMy4DAnimatedObjectStructureEvent e);
	void structureModifiedLight(RvMy4DAnimatedObjectStructureEvent e);
}
