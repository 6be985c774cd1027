package lorranix;

import java.util.EventListener;

import app.RvGenericEvent;

/**
 * Listener of the region containers of a {@link RvVolListManager}: the events carry the containers
 * under "LIST" and the operation under "OP".
 */
public interface IRvLorraNixListener extends EventListener {

	void volumesAdded(RvGenericEvent e);

	void volumesModified(RvGenericEvent e);

	void volumesRemoved(RvGenericEvent e);
}
