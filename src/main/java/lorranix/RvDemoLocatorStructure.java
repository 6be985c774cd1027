/*
 * Lists, as children of the root, the stations that the volume list manager reports as affected.
 * The list is set at construction and replaced only through setLocators, since startListening
 * subscribes to nothing.
 */
package lorranix;

import java.util.Collection;

import pov.RvLocator;
import util.browser.IRvStructureListener;

/**
 * Structure listing the stations that the demolition regions touch.
 */
public class RvDemoLocatorStructure extends RvStructure {

	private final RvVolListManager m_volListMan;

	public RvDemoLocatorStructure(RvVolListManager volListMan) {
		m_volListMan = volListMan;
		m_root = createNode();
		setLocators(volListMan.getAffectedLocators());
	}

	/** Replaces the listed stations. */
	public void setLocators(Collection<RvLocator> locators) {
		// Clearing first makes each call a full replacement: with {A, B} shown and {B, C} given,
		// the root ends up with B and C, and a null collection leaves it empty.
		if (m_root.children() != null)
			m_root.children().clear();
		if (locators != null)
			for (RvLocator loc : locators)
				m_root.addChild(loc);
		// the browsers rebuild their rows
		entriesModified(new java.util.ArrayList<>(m_root.children() == null ? java.util.List.of() : m_root.children()),
				RvVolListManager.CONTAINER_OP.ADD);
	}

	@Override
	RvStructureNode createNode(Object data) {
		// Data other than a station gives a node that holds null.
		return new RvDemoLocatorStructureNode(this, data instanceof RvLocator ? (RvLocator) data : null);
	}

	@Override
	protected void startListening() {
	}

	@Override
	public IRvStructureListener[] getListeners() {
		return RvDemoRegionStructure.allStructureListeners(m_listeners);
	}

	@Override
	public String getBrowserType() {
		return "DEMO_LOCATORS";
	}

	@Override
	public String getBrowserName() {
		return m_volListMan.getBrowserName();
	}

	@Override
	public String getBrowserTip() {
		return m_volListMan.getBrowserTip();
	}
}
