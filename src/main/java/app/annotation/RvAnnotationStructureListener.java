/*
 * Callbacks for changes to an annotation structure node: its icon, its name, or the node in
 * general.
 */
package app.annotation;

import java.util.EventListener;

public interface RvAnnotationStructureListener extends EventListener
{
	void annotationStructureNodeIconModified(RvAnnotationStructureEvent e);
	void annotationStructureNodeModified(RvAnnotationStructureEvent e);
	void annotationStructureNodeNameModified(RvAnnotationStructureEvent e);
}
