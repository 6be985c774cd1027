package util.browser;

import java.util.EventListener;

import app.RvEvent;
import app.RvGenericEvent;

/**
 * Listens to the changes of an {@link IRvStructure}.
 */
public interface IRvStructureListener extends EventListener
{
	void entryModified(RvGenericEvent e);

	void structureModified(RvEvent e);

	void needsRepaint(RvGenericEvent e);

	/**
	 * The class this listener is filed under in a listener list.
	 */
	default Class<IRvStructureListener> getClassType()
	{ return IRvStructureListener.class; }
}
