/*
 * Callbacks a listener gets when a model-structure node's selection, content or name changes, each
 * receiving the event.
 */
package app.model;

import java.util.EventListener;

public interface RvModelStructureListener extends EventListener
{
	void modelStructureNodeSelectionModified(RvModelStructureEvent e);
	void modelStructureNodeModified(RvModelStructureEvent e);
	void modelStructureNodeNameModified(RvModelStructureEvent e);
}
