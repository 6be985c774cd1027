/*
 * Keeps an ordered list of nodes, one per item, and tells registered listeners when an item is
 * added, removed or has its analysis changed. Item events drive it. An item that has an analysis
 * and was not deleted or removed is added, or reported as modified if it is already listed. Any
 * other item is removed, and analysis results themselves are ignored. Each notification carries
 * the item in a fresh data manager under "ITEM". The list can also be turned into a tree-table
 * structure with one subtree per node.
 */
package deviation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * The items under deviation analysis, one node each, shown by the deviation browser. It follows
 * the items: one that gets an analysis is listed, one that loses it or leaves is not.
 */
public class RvElementDeviationStructure implements RvDEItemListener {

	/**
	 * Nodes stay in insertion order, and there is at most one node per item as long as nodes are
	 * added through addItem.
	 */
	private final List<RvElementDeviationStructureNode> m_nodes = new ArrayList<>();
	/**
	 * A copy-on-write list, so a listener may add or remove listeners while fire is iterating
	 * without causing a ConcurrentModificationException.
	 */
	private final List<RvElementDeviationStructureListener> m_listeners = new CopyOnWriteArrayList<>();

	public void addListener(RvElementDeviationStructureListener l) {
		if (!m_listeners.contains(l))
			m_listeners.add(l);
	}

	public void removeListener(RvElementDeviationStructureListener l) {
		m_listeners.remove(l);
	}

	/**
	 * Returns the live list itself, so changes made through it send no listener notifications.
	 */
	public List<RvElementDeviationStructureNode> nodes() {
		return m_nodes;
	}

	/**
	 * A linear scan that compares items with ==, not equals; returns null when the item has no
	 * node.
	 */
	public RvElementDeviationStructureNode getNode(RvDEItem item) {
		for (RvElementDeviationStructureNode n : m_nodes)
			if (n.item() == item)
				return n;
		return null;
	}

	/**
	 * Adding an item that is already listed returns its existing node and fires nothing.
	 */
	public RvElementDeviationStructureNode addItem(RvDEItem item) {
		RvElementDeviationStructureNode node = getNode(item);
		if (node == null) {
			node = new RvElementDeviationStructureNode(this, item);
			m_nodes.add(node);
			fire(item, 1);
		}
		return node;
	}

	public void removeItem(RvDEItem item) {
		RvElementDeviationStructureNode node = getNode(item);
		if (node != null) {
			m_nodes.remove(node);
			fire(item, -1);
		}
	}

	@Override
	public void onEventItem(RvDEItemEvent e) {
		RvDEItem item = (e == null) ? null : e.item();
		if (item == null || item.isDeviationAnalysisResult())
			return;
		// Deleted and removed both count as gone; for any other event type the item stays only
		// while it still has an analysis.
		boolean gone = e.type() == RvDEItemEvent.Type.ITEM_DELETED || e.type() == RvDEItemEvent.Type.ITEM_REMOVED;
		if (!gone && item.hasDeviationAnalysis()) {
			if (getNode(item) == null)
				addItem(item);
			else
				acknowledgeElementDeviationModified(item);
		} else
			removeItem(item);
	}

	/** The analysis of the item has moved on (progress, status, result). */
	public void acknowledgeElementDeviationModified(RvDEItem item) {
		fire(item, 0);
	}

	/**
	 * The sign of op chooses the callback: positive means added, negative means removed, zero
	 * means modified.
	 */
	private void fire(RvDEItem item, int op) {
		RvConfigurationManager data = new RvConfigurationManager();
		data.setConfigurationItem("ITEM", item);
		RvElementDeviationStructureEvent e = new RvElementDeviationStructureEvent(this, data);
		for (RvElementDeviationStructureListener l : m_listeners) {
			if (op > 0)
				l.elementDeviationAdded(e);
			else if (op < 0)
				l.elementDeviationRemoved(e);
			else
				l.elementDeviationModified(e);
		}
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {
		RvTreeTableUserObjectStructure root = new RvTreeTableUserObjectStructure();
		for (RvElementDeviationStructureNode node : m_nodes)
			root.addSubTree(node.toTreeTableUserObjectStructure(false));
		// Sizes are calculated once, after every subtree has been added.
		root.calculateSize();
		return root;
	}
}
