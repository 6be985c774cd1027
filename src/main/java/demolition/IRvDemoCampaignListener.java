package demolition;

import app.RvGenericEvent;
import lorranix.IRvLorraNixListener;

/**
 * Listener of the demolition campaigns: the events carry the campaigns under "LIST", the active
 * campaign change carries its index under "CAMP ID".
 */
public interface IRvDemoCampaignListener extends IRvLorraNixListener {

	void campaignsAdded(RvGenericEvent e);

	void campaignsModified(RvGenericEvent e);

	void campaignsRemoved(RvGenericEvent e);

	void changedActiveCampaign(RvGenericEvent e);
}
