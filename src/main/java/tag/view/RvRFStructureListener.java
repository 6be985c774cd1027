/*
 * Callbacks of RvRFStructure: each RFItem method gets an event holding the tag under "ITEM", and
 * structureModifiedLight gets one with empty data.
 */
package tag.view;

import java.util.EventListener;

/** Receives the changes of a {@link RvRFStructure}. */
public interface RvRFStructureListener extends EventListener
{
	void structureModified(RvRFStructureEvent e);

	void structureModifiedLight(RvRFStructureEvent e);

	void RFItemAdded(RvRFStructureEvent e);

	void RFItemRemoved(RvRFStructureEvent e);

	void RFItemModified(RvRFStructureEvent e);

	void RFItemGroupIdModified(RvRFStructureEvent e);
}
