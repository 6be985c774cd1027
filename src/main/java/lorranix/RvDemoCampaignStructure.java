/*
 * Keeps one child of the root for each demolition campaign of the manager and tells the browsers
 * when that set changes. The constructor fills the root from the manager's campaigns before it
 * subscribes, so campaigns already there are added directly and later ones arrive through
 * campaignsAdded. Removals go through removeFromStructure, while modifications, a change of active
 * campaign and volume events only repaint.
 */
package lorranix;

import java.util.List;

import app.RvGenericEvent;
import demolition.IRvDemoCampaignListener;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;
import util.browser.IRvStructureListener;

/**
 * Structure of the campaign browser: one node for each demolition campaign.
 */
public class RvDemoCampaignStructure extends RvStructure implements IRvDemoCampaignListener {

	private final RvDemoManager m_demoManager;

	public RvDemoCampaignStructure(RvDemoManager demoManager) {
		m_demoManager = demoManager;
		m_root = createNode();
		for (RvDemoCampaign camp : demoManager.getCampaigns())
			m_root.addChild(camp);
		startListening();
	}

	@Override
	RvStructureNode createNode(Object data) {
		// Data that is not a campaign fails the cast with a ClassCastException.
		return new RvDemoCampaignStructureNode(this, (RvDemoCampaign) data);
	}

	@Override
	protected void startListening() {
		m_demoManager.addListener(RvDemoCampaignStructure.class, this);
	}

	@Override
	public IRvStructureListener[] getListeners() {
		return RvDemoRegionStructure.allStructureListeners(m_listeners);
	}

	@Override
	public String getBrowserType() {
		return "DEMO_CAMPAIGNS";
	}

	@Override
	public String getBrowserName() {
		return m_demoManager.getBrowserName();
	}

	@Override
	public String getBrowserTip() {
		return m_demoManager.getBrowserTip();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void campaignsAdded(RvGenericEvent e) {
		// A campaign that is already present is not added twice, yet the listeners are still told
		// about the whole list, duplicates included.
		List<RvDemoCampaign> list = (List<RvDemoCampaign>) e.getEventData("LIST");
		for (RvDemoCampaign camp : list)
			if (!contains(camp))
				m_root.addChild(camp);
		entriesModified(list, RvVolListManager.CONTAINER_OP.ADD);
	}

	@Override
	public void campaignsModified(RvGenericEvent e) {
		repaintStructure(e);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void campaignsRemoved(RvGenericEvent e) {
		removeFromStructure((List<RvDemoCampaign>) e.getEventData("LIST"));
	}

	@Override
	public void changedActiveCampaign(RvGenericEvent e) {
		repaintStructure(e);
	}

	@Override
	public void volumesAdded(RvGenericEvent e) {
		repaintStructure(e);
	}

	@Override
	public void volumesModified(RvGenericEvent e) {
		repaintStructure(e);
	}

	@Override
	public void volumesRemoved(RvGenericEvent e) {
		repaintStructure(e);
	}
}
