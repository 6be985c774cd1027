/*
 * Callback for selection events, given each RvSelectionEvent as it arrives.
 */
package app.appstate;

import java.util.EventListener;

public interface RvSelectionListener extends EventListener
{
	void onEventSelection(RvSelectionEvent event);
}
