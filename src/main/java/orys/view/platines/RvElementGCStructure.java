package orys.view.platines;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import util.RvSystemDef;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import orys.object.RvElementGCItem;
import orys.orga.RvDUS;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * The civil-works elements of one family (anchor plates, rails, sleeves) of the active data model,
 * one node each, shown by a browser of the element frame. It follows the elements added to,
 * removed from and changed in the model, and tells its listeners.
 */
public class RvElementGCStructure implements RvDEItemListener, RvGroupStructureListener
{
	private final RvAppState m_appState;
	private final RvElementGCFrame m_masterFrame;
	private final String m_family;
	private final List<RvElementGCStructureNode> m_nodes = new CopyOnWriteArrayList<>();
	private final List<RvElementGCStructureListener> m_listeners = new CopyOnWriteArrayList<>();

	private enum Change { ADDED, REMOVED, MODIFIED }

	public RvElementGCStructure(RvAppState appState, RvElementGCFrame masterFrame, String family)
	{
		m_appState = appState;
		m_masterFrame = masterFrame;
		m_family = family;
	}

	public RvAppState appState() { return m_appState; }

	public RvElementGCFrame masterFrame() { return m_masterFrame; }

	public String family() { return m_family; }

	public void addListener(RvElementGCStructureListener l)
	{
		if (l != null && !m_listeners.contains(l))
			m_listeners.add(l);
	}

	public void removeListener(RvElementGCStructureListener l)
	{
		m_listeners.remove(l);
	}

	/**
	 * @return true for an element of this structure's family under the DacElements group, where the
	 *         elements are imported (the 4D module's copies of them stand under its own groups)
	 */
	public boolean accepts(RvDEItem item)
	{
		if (!(item instanceof RvElementGCItem) || m_family == null || !m_family.equals(((RvElementGCItem) item).detailedFamily()))
			return false;
		for (RvDEItemGroup g = item.getGroup(); g != null; g = g.getParent())
			if (g.getDE() != null && g == g.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.DacElements))
				return true;
		return false;
	}

	/** Takes the elements of the family found under the DacElements group of the data model. */
	public void load(RvDE de)
	{
		m_nodes.clear();
		RvDEItemGroup group = de == null ? null : de.getExistingItemGroup(RvSystemDef.SystemGroup.DacElements);
		if (group != null)
			group.itemStreamRecursive().filter(this::accepts)
					.forEach(item -> m_nodes.add(new RvElementGCStructureNode(this, (RvElementGCItem) item)));
		RvDUS.setMapCouplesElemsIsDirty();
		fireStructure(false);
	}

	public List<RvElementGCItem> getItemsFlatList()
	{
		List<RvElementGCItem> items = new ArrayList<>();
		for (RvElementGCStructureNode node : m_nodes)
			items.add(node.item());
		return items;
	}

	public RvElementGCStructureNode getNode(RvElementGCItem item)
	{
		for (RvElementGCStructureNode n : m_nodes)
			if (n.item() == item)
				return n;
		return null;
	}

	public RvElementGCStructureNode addItem(RvElementGCItem item)
	{
		RvElementGCStructureNode node = getNode(item);
		if (node == null)
		{
			node = new RvElementGCStructureNode(this, item);
			m_nodes.add(node);
			RvDUS.setMapCouplesElemsIsDirty();
			fire(item, Change.ADDED);
		}
		return node;
	}

	public void removeItem(RvElementGCItem item)
	{
		RvElementGCStructureNode node = getNode(item);
		if (node != null)
		{
			m_nodes.remove(node);
			RvDUS.setMapCouplesElemsIsDirty();
			fire(item, Change.REMOVED);
		}
	}

	/** The element changed (status, detection, comments...). */
	public void acknowledgeElementGCModified(RvElementGCItem item)
	{
		fire(item, Change.MODIFIED);
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		RvTreeTableUserObjectStructure root = new RvTreeTableUserObjectStructure();
		for (RvElementGCStructureNode node : m_nodes)
			root.addSubTree(node.toTreeTableUserObjectStructure(false));
		root.calculateSize();
		return root;
	}

	private void onItem(RvDEItem item, RvDEItemEvent.Type type)
	{
		// an element already listed is followed wherever it goes (a deleted one may have left its group)
		if (!accepts(item) && !(item instanceof RvElementGCItem && getNode((RvElementGCItem) item) != null))
			return;
		RvElementGCItem elem = (RvElementGCItem) item;
		switch (type)
		{
			case ITEM_ADDED:
				addItem(elem);
				break;
			case ITEM_REMOVED:
			case ITEM_DELETED:
				removeItem(elem);
				break;
			default:
				if (getNode(elem) != null)
					acknowledgeElementGCModified(elem);
				break;
		}
	}

	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		if (e != null)
			onItem(e.item(), e.type());
	}

	@Override
	public void onEventGroup(RvGroupStructureEvent event)
	{
		if (event == null)
			return;
		if (event.item() != null)
			onItem(event.item(), event.type());
		if (event.getConcernedItems() != null)
			for (RvDEItem item : event.getConcernedItems())
				if (item != event.item())
					onItem(item, event.type());
	}

	private void fire(RvElementGCItem item, Change change)
	{
		RvConfigurationManager data = new RvConfigurationManager();
		data.setConfigurationItem("ITEM", item);
		RvElementGCStructureEvent e = new RvElementGCStructureEvent(this, data);
		for (RvElementGCStructureListener l : m_listeners)
		{
			switch (change)
			{
				case ADDED: l.elementGCAdded(e); break;
				case REMOVED: l.elementGCRemoved(e); break;
				default: l.elementGCModified(e); break;
			}
		}
	}

	private void fireStructure(boolean bLight)
	{
		RvElementGCStructureEvent e = new RvElementGCStructureEvent(this, new RvConfigurationManager());
		for (RvElementGCStructureListener l : m_listeners)
			if (bLight)
				l.structureModifiedLight(e);
			else
				l.structureModified(e);
	}
}
