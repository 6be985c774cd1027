/*
 * Turns the volume list manager's region containers and the campaign events into root children,
 * one per region. Containers arriving through addVolumesToStructure add their regions. Any
 * campaign being added, modified or removed makes the children match the manager's region list
 * again, while a change of active campaign only repaints.
 */
package lorranix;

import java.util.ArrayList;
import java.util.List;

import algo.IRvRegion;
import app.RvGenericEvent;
import demolition.IRvDemoCampaignListener;
import demolition.RvDemoManager;
import util.browser.IRvStructureListener;

/**
 * Structure of the demolition browser: one node for each region of the campaigns.
 */
public class RvDemoRegionStructure extends RvRegionStructure implements IRvDemoCampaignListener {

	public RvDemoRegionStructure(RvDemoManager demoManager) {
		super(demoManager);
	}

	@Override
	RvStructureNode createNode(Object data) {
		return new RvDemoRegionStructureNode(this, data instanceof IRvRegion ? (IRvRegion) data : null);
	}

	@Override
	void addVolumesToStructure(List<? extends RegionContainer> conts) {
		// A null list adds nothing and sends no notification.
		if (conts == null)
			return;
		for (RegionContainer cont : conts)
			if (!contains(cont.getRegion()))
				m_root.addChild(cont.getRegion());
		entriesModified(conts, RvVolListManager.CONTAINER_OP.ADD);
	}

	@Override
	protected void startListening() {
		m_volListMan.addListener(RvDemoRegionStructure.class, this);
	}

	@Override
	public IRvStructureListener[] getListeners() {
		return allStructureListeners(m_listeners);
	}

	/** Every structure listener in the list, whatever class it was filed under. */
	static IRvStructureListener[] allStructureListeners(javax.swing.event.EventListenerList listeners) {
		List<IRvStructureListener> list = new ArrayList<>();
		Object[] pairs = listeners.getListenerList();
		// getListenerList returns class and listener pairs, so the listeners sit at odd indexes:
		// for [A.class, l1, B.class, l2] the loop reads l1 and l2.
		for (int i = 1; i < pairs.length; i += 2)
			if (pairs[i] instanceof IRvStructureListener)
				list.add((IRvStructureListener) pairs[i]);
		return list.toArray(new IRvStructureListener[0]);
	}

	/** The campaign regions, present in every campaign. */
	private void rebuild(RvGenericEvent e) {
		List<IRvRegion> regions = m_volListMan.getRegionList();
		// Stale nodes are gathered first and removed afterwards, so the children are not changed
		// while they are being iterated: nodes {r1, r2} with regions {r2, r3} lose r1 and gain r3.
		List<Object> gone = new ArrayList<>();
		if (m_root.children() != null)
			for (RvStructureNode n : m_root.children())
				if (!regions.contains(n.getData()))
					gone.add(n.getData());
		for (Object o : gone)
			m_root.removeChild(o);
		for (IRvRegion r : regions)
			if (!contains(r))
				m_root.addChild(r);
		repaintStructure(e);
	}

	@Override
	public void campaignsAdded(RvGenericEvent e) {
		rebuild(e);
	}

	@Override
	public void campaignsModified(RvGenericEvent e) {
		rebuild(e);
	}

	@Override
	public void campaignsRemoved(RvGenericEvent e) {
		rebuild(e);
	}

	@Override
	public void changedActiveCampaign(RvGenericEvent e) {
		repaintStructure(e);
	}
}
