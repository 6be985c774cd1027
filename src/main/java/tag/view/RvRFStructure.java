/*
 * Keeps one node per RF tag in a copy-on-write list, filled by addItem and removeItem and by item
 * and group events routed through onItem, which drops items that are not tags and tags of another
 * project. Each change becomes an RvRFStructureEvent holding the tag under "ITEM" and goes to each
 * listener's method for that kind of change. The copy-on-write lists let event loops run while
 * nodes or listeners change, and the tree-table view is rebuilt from the nodes on every call.
 */
package tag.view;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEEvent;
import app.de.RvDEListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tag.object.RvRFItem;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * The RF tags of a data model (DE), one node each, shown by the RF browser. It follows the items
 * added to, removed from and changed in the DE, and tells its listeners.
 */
public class RvRFStructure implements RvGroupStructureListener, RvDEListener, RvDEItemListener
{
	private final RvAppState m_appState;
	private final RvDE m_de;
	private final List<RvRFStructureNode> m_nodes = new CopyOnWriteArrayList<>();
	private final List<RvRFStructureListener> m_listeners = new CopyOnWriteArrayList<>();

	/**
	 * GROUP_ID is used for group-modified and moved items, and MODIFIED for every other event type
	 * that keeps the tag.
	 */
	private enum Change { ADDED, REMOVED, MODIFIED, GROUP_ID }

	public RvRFStructure(RvAppState appState, RvDE de)
	{
		m_appState = appState;
		m_de = de;
	}

	public RvAppState appState() { return m_appState; }

	public RvDE getDE() { return m_de; }

	public void addListener(RvRFStructureListener l)
	{
		// Null and already registered listeners are ignored, so none is told twice.
		if (l != null && !m_listeners.contains(l))
			m_listeners.add(l);
	}

	public void removeListener(RvRFStructureListener l)
	{
		m_listeners.remove(l);
	}

	/**
	 * A copy, so callers cannot change the structure's own list.
	 */
	public List<RvRFStructureNode> nodes() { return new ArrayList<>(m_nodes); }

	public RvRFStructureNode getNode(RvRFItem item)
	{
		// Linear search by identity of the tag, not by equals.
		for (RvRFStructureNode n : m_nodes)
			if (n.item() == item)
				return n;
		return null;
	}

	/** Adds a tag (once) and tells the listeners. */
	public RvRFStructureNode addItem(RvRFItem item)
	{
		RvRFStructureNode node = getNode(item);
		if (node == null)
		{
			node = new RvRFStructureNode(this, item);
			m_nodes.add(node);
			// Fires only when a node is created; a second add returns the existing node silently.
			fire(item, Change.ADDED);
		}
		return node;
	}

	/** Removes a tag and tells the listeners. */
	public void removeItem(RvRFItem item)
	{
		RvRFStructureNode node = getNode(item);
		if (node != null)
		{
			m_nodes.remove(node);
			// Removing an unknown tag changes nothing and fires nothing.
			fire(item, Change.REMOVED);
		}
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		RvTreeTableUserObjectStructure root = new RvTreeTableUserObjectStructure();
		for (RvRFStructureNode node : m_nodes)
			root.addSubTree(node.toTreeTableUserObjectStructure(false));
		// Sizes are computed once all subtrees are attached.
		root.calculateSize();
		return root;
	}

	/** @return true for a tag of this structure's DE (or any tag when the DE has no project). */
	private boolean concerns(RvDEItem item)
	{
		if (!(item instanceof RvRFItem))
			return false;
		// A tag of project A seen by a DE of project B is ignored; a missing project on either
		// side lets the tag through.
		return m_de == null || m_de.getRelatedProject() == null || item.getRelatedProject() == null
				|| item.getRelatedProject() == m_de.getRelatedProject();
	}

	private void onItem(RvDEItem item, RvDEItemEvent.Type type, boolean bLight)
	{
		if (!concerns(item))
			return;
		RvRFItem tag = (RvRFItem) item;
		switch (type)
		{
			case ITEM_ADDED:
				addItem(tag);
				break;
			case ITEM_REMOVED:
			// Removal and deletion both drop the node.
			case ITEM_DELETED:
				removeItem(tag);
				break;
			case ITEM_GROUP_MODIFIED:
			case ITEM_MOVED:
				// Only tags already in the structure produce an event here and in the default
				// case, so changes to unknown tags are silent.
				if (getNode(tag) != null)
					fire(tag, Change.GROUP_ID);
				break;
			default:
				if (getNode(tag) != null)
					fire(tag, Change.MODIFIED);
				break;
		}
	}

	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		if (e != null)
			onItem(e.item(), e.type(), e.isLightOperation());
	}

	@Override
	public void onEventGroup(RvGroupStructureEvent event)
	{
		if (event == null)
			return;
		if (event.item() != null)
			onItem(event.item(), event.type(), event.isLightOperation());
		// The main item is skipped in this loop, so it is handled only once.
		if (event.getConcernedItems() != null)
			for (RvDEItem item : event.getConcernedItems())
				if (item != event.item())
					onItem(item, event.type(), event.isLightOperation());
	}

	@Override
	public void activeGroupModified(RvDEEvent e)
	{
		// The data stays empty, with no "ITEM", because the change concerns the whole structure.
		RvRFStructureEvent event = new RvRFStructureEvent(this, new RvConfigurationManager());
		for (RvRFStructureListener l : m_listeners)
			l.structureModifiedLight(event);
	}

	private void fire(RvRFItem item, Change change)
	{
		// One event is built and shared by every listener.
		RvConfigurationManager data = new RvConfigurationManager();
		data.setConfigurationItem("ITEM", item);
		RvRFStructureEvent e = new RvRFStructureEvent(this, data);
		for (RvRFStructureListener l : m_listeners)
		{
			switch (change)
			{
				case ADDED: l.RFItemAdded(e); break;
				case REMOVED: l.RFItemRemoved(e); break;
				case GROUP_ID: l.RFItemGroupIdModified(e); break;
				default: l.RFItemModified(e); break;
			}
		}
	}
}
