package app.group;

import algo.octree.RvModel3DOctree;
import app.de.RvDE;
import app.de.RvDEEvent;
import app.de.RvDEListener;
import app.deitem.RvDEItemListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import rv3D.Nullable;
import util.RvSystemDef.SystemGroup;
import util.orga.RvConfigurationManager;

/**
 * The groups of items of a data environment, as a tree of {@link RvGroupStructureNode}s under
 * one root (the project's "my objects" group). A structure made for an import (no data
 * environment) sends no events.
 */
public class RvGroupStructure implements RvDEListener, RvDEItemListener
{
	/** The transparency given to the items of a group made transparent. */
	public static final float TRANSPARENCY = 0.5f;

	private final boolean m_bWithEvents;
	private final @Nullable RvDE m_de;
	private @Nullable RvGroupStructureNode m_root;
	private @Nullable RvModel3DOctree m_modelOctree;

	public RvGroupStructure(boolean bWithEvents, @Nullable RvDE de)
	{
		m_bWithEvents = bWithEvents;
		m_de = de;
	}

	public @Nullable RvDE getDE() { return m_de; }

	public @Nullable RvProject getRelatedProject() { return (m_de == null) ? null : m_de.getRelatedProject(); }

	/** The root node; a structure made for an import (no data environment) gets an empty one, under which the file's groups are read. */
	public @Nullable RvGroupStructureNode root()
	{
		if (m_root == null && m_de == null) m_root = new RvGroupStructureNode(this);
		return m_root;
	}

	/**
	 * The node of the group, made the root (the group is the root group of the structure). It
	 * hangs under a node holding no group, the project's, as the group menus expect a parent.
	 */
	public RvGroupStructureNode setRoot(RvDEItemGroup group)
	{
		m_root = new RvGroupStructureNode(this);
		m_root.setGroup(group);
		new RvGroupStructureNode(this).addChild(m_root);
		return m_root;
	}

	public void emptyMe()
	{
		m_root = null;
		m_modelOctree = null;
	}

	// ------------------------------------------------------------------ building

	/**
	 * Builds the tree from the groups read from the database (records holding "GROUP" and
	 * "IDFATHER") and puts the items in their groups. Returns, in a manager, the highest item and
	 * group ids ("currMaxId_deitem", "currMaxId_degroup") and the nodes ("allTheGsNodes").
	 */
	public RvConfigurationManager load(List<RvConfigurationManager> groupRecords, List<RvDEItem> items, RvDEItemGroup rootGroup,
			SystemGroup[] systemGroups, int activeGroupId)
	{
		Map<Long, RvGroupStructureNode> byId = new HashMap<>();
		List<RvGroupStructureNode> all = new ArrayList<>();
		RvGroupStructureNode rootNode = setRoot(rootGroup);
		byId.put(rootGroup.id(), rootNode);
		all.add(rootNode);
		int maxGroup = (int) rootGroup.id();
		Map<RvGroupStructureNode, Long> fathers = new LinkedHashMap<>();
		for (RvConfigurationManager rec : (groupRecords == null) ? List.<RvConfigurationManager>of() : groupRecords) {
			RvDEItemGroup g = (RvDEItemGroup) rec.getConfigurationItem("GROUP");
			if (g == null && rec.getConfigurationItem("ID") != null) g = RvDEItemGroup.fromRecord(rec);
			if (g == null || g.id() == rootGroup.id()) continue;
			RvGroupStructureNode n = new RvGroupStructureNode(this);
			n.setGroup(g);
			byId.put(g.id(), n);
			all.add(n);
			Object f = rec.getConfigurationItem("IDFATHER");
			fathers.put(n, (f instanceof Number num) ? num.longValue() : 0L);
			maxGroup = Math.max(maxGroup, (int) g.id());
		}
		for (Map.Entry<RvGroupStructureNode, Long> e : fathers.entrySet()) {
			RvGroupStructureNode father = byId.getOrDefault(e.getValue(), rootNode);
			if (father == e.getKey()) father = rootNode;
			father.addChild(e.getKey());
			father.getItemGroup().addChild(e.getKey().getItemGroup(), false);
		}
		int maxItem = 0;
		for (RvDEItem item : (items == null) ? List.<RvDEItem>of() : items) {
			RvGroupStructureNode n = byId.getOrDefault(item.getItemGroupId_DUM(), rootNode);
			n.getItemGroup().linkItemToGroup_DUM(item);
			maxItem = Math.max(maxItem, (int) item.id());
		}
		RvConfigurationManager res = new RvConfigurationManager();
		res.setConfigurationItem("currMaxId_deitem", Integer.valueOf(maxItem));
		res.setConfigurationItem("currMaxId_degroup", Integer.valueOf(maxGroup));
		res.setConfigurationItem("allTheGsNodes", new ArrayList<>(all));
		return res;
	}

	/** Puts the group under the father node (the root if none) and returns its node. */
	public RvGroupStructureNode processAddGroup(RvDEItemGroup group, @Nullable RvGroupStructureNode father)
	{
		if (m_root == null) return setRoot(group);
		RvGroupStructureNode parent = (father != null) ? father : m_root;
		if (parent.getItemGroup() != null) parent.getItemGroup().addChild(group, false);
		RvGroupStructureNode node = (group.getGroupStructureNode() != null) ? group.getGroupStructureNode() : new RvGroupStructureNode(this);
		node.setGroup(group);
		parent.addChild(node);
		return node;
	}

	/** The item joins the group as it is (no id, no database). */
	public void processAddItemAsIs_inDEItemGroup_DUM(RvDEItem item, RvDEItemGroup group)
	{
		group.linkItemToGroup_DUM(item);
		m_modelOctree = null;
	}

	/** A new group of this name under the group of id fatherId (the root for 0), through the data environment. */
	public @Nullable RvGroupStructureNode createGroupStructureNode(String name, int systemGroupId, long fatherId, @Nullable RvConfigurationManager capabilities)
	{
		RvGroupStructureNode father = (fatherId == 0) ? m_root : getGroupNodeById(fatherId);
		if (father == null) father = m_root;
		RvDEItemGroup group = RvDE.createGroup(name);
		if (systemGroupId != 0) group.setSystemGroupId_DUM(systemGroupId);
		if (capabilities != null) group.setMyCapability(capabilities, false);
		RvGroupStructureNode node = (m_de != null) ? m_de.processAddGroup(group, father, true) : processAddGroup(group, father);
		if (node != null) fireEvent(RvDEItemEvent.Type.GROUP_ADDED, node, false);
		return node;
	}

	/** Moves the node (and its group, in the database too) under the destination; false if that would put it under itself. */
	public boolean moveGroupNode(RvGroupStructureNode node, RvGroupStructureNode dest, boolean bInformWorld)
	{
		for (RvGroupStructureNode n = dest; n != null; n = n.parent()) if (n == node) return false;
		RvGroupStructureNode oldParent = node.parent();
		if (oldParent != null) {
			oldParent.removeChild(node);
			if (oldParent.getItemGroup() != null) oldParent.getItemGroup().removeChild(node.getItemGroup());
		}
		dest.addChild(node);
		if (dest.getItemGroup() != null) dest.getItemGroup().addChild(node.getItemGroup(), bInformWorld);
		if (m_de != null) m_de.updateGroupInDatabase(node.getItemGroup()); // its new father
		if (bInformWorld) fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, getCommonAncestor(List.of(dest, node)), false);
		return true;
	}

	// ------------------------------------------------------------------ lookups

	public void forAllGroups(Consumer<RvDEItemGroup> action) { if (m_root != null) m_root.forAllGroupsRecursiveIncludingMe(action); }

	public void forAllItems(Consumer<RvDEItem> action) { if (m_root != null) m_root.forAllItemsRecursive(action); }

	private @Nullable RvGroupStructureNode findNode(java.util.function.Predicate<RvGroupStructureNode> test)
	{
		RvGroupStructureNode[] found = { null };
		if (m_root != null) m_root.forAllNodesRecursiveIncludingMe(n -> { if (found[0] == null && test.test(n)) found[0] = n; });
		return found[0];
	}

	public @Nullable RvGroupStructureNode getGroupNodeById(long id) { return findNode(n -> n.id() == id); }

	public @Nullable RvGroupStructureNode getGroupNodeById(int id) { return getGroupNodeById((long) id); }

	public @Nullable RvDEItemGroup getItemGroupById(long id)
	{
		RvGroupStructureNode n = getGroupNodeById(id);
		return (n == null) ? null : n.getItemGroup();
	}

	public @Nullable RvDEItemGroup getItemGroupById(int id) { return getItemGroupById((long) id); }

	/** The first group node of this name (the root included unless bExcludeRoot). */
	public @Nullable RvGroupStructureNode getFirstGroupNodeByName(String name, boolean bExcludeRoot)
	{
		return findNode(n -> (!bExcludeRoot || n != m_root) && Objects.equals(n.name(), name));
	}

	public @Nullable RvGroupStructureNode getFirstGroupNodeBySystemId(SystemGroup group) { return getFirstGroupNodeBySystemId(group.id()); }

	public @Nullable RvGroupStructureNode getFirstGroupNodeBySystemId(int systemId)
	{
		return findNode(n -> n.getItemGroup() != null && n.getItemGroup().getSystemGroupId() == systemId);
	}

	public @Nullable RvDEItem getItem(int id)
	{
		RvDEItem[] found = { null };
		forAllItems(it -> { if (found[0] == null && it.id() == id) found[0] = it; });
		return found[0];
	}

	public List<RvDEItem> getItemsOfType(int classId)
	{
		List<RvDEItem> res = new ArrayList<>();
		forAllItems(it -> { if (it.classId() == classId) res.add(it); });
		return res;
	}

	public int nbGroups()
	{
		int[] n = { 0 };
		forAllGroups(g -> n[0]++);
		return n[0];
	}

	public int nbItems()
	{
		int[] n = { 0 };
		forAllItems(it -> n[0]++);
		return n[0];
	}

	/** The deepest node that is an ancestor of (or is) every node of the list. */
	public @Nullable RvGroupStructureNode getCommonAncestor(List<RvGroupStructureNode> nodes)
	{
		if (nodes == null || nodes.isEmpty()) return m_root;
		List<RvGroupStructureNode> chain = new ArrayList<>();
		for (RvGroupStructureNode n = nodes.get(0); n != null; n = n.parent()) chain.add(0, n);
		int depth = chain.size();
		for (RvGroupStructureNode other : nodes) {
			List<RvGroupStructureNode> c = new ArrayList<>();
			for (RvGroupStructureNode n = other; n != null; n = n.parent()) c.add(0, n);
			int i = 0;
			while (i < Math.min(depth, c.size()) && chain.get(i) == c.get(i)) i++;
			depth = i;
		}
		return (depth == 0) ? m_root : chain.get(depth - 1);
	}

	/** The id of the item or group changed: nothing is indexed by id, so nothing to update. */
	public void onIdChanged(RvDEItem item, int previousId) { m_modelOctree = null; }

	public void onIdChanged(RvDEItemGroup group, int previousId) {}

	public void recalculateInnerFields() { forAllGroups(RvDEItemGroup::calculateInnerFields); }

	// ------------------------------------------------------------------ model octree

	/** The octree of the items of the structure, built (with every item) when first asked for. */
	public synchronized @Nullable RvModel3DOctree getModel3DOctree()
	{
		if (m_modelOctree == null && getRelatedProject() != null) {
			m_modelOctree = new RvModel3DOctree(getRelatedProject());
			forAllItems(RvDEItem::updateModelOctreeLink);
		}
		return m_modelOctree;
	}

	public synchronized void resetHardModelOctree() { m_modelOctree = null; }

	// ------------------------------------------------------------------ colour, transparency

	/** The group (and its child groups) take the colour. */
	public static void setGroupColor(RvDEItemGroup group, Color color, boolean bFireEvent)
	{
		group.forAllGroupsRecursiveIncludingMe(g -> g.setColor_DUM(color));
		if (bFireEvent) group.fireEvent(RvDEItemEvent.Type.GROUP_COLOR_MODIFIED, false, null);
	}

	/** The items of the group (and of its child groups if asked) become transparent or opaque. */
	public static void setGroupTransparency(RvDEItemGroup group, boolean bTransparent, boolean bPropagateToChildren)
	{
		Consumer<RvDEItemGroup> apply = g -> {
			g.setOpaque(!bTransparent);
			g.forAllItems(it -> it.setTransparency(bTransparent ? TRANSPARENCY : 0f, false));
		};
		if (bPropagateToChildren) group.forAllGroupsRecursiveIncludingMe(apply);
		else apply.accept(group);
		group.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false, null);
	}

	// ------------------------------------------------------------------ events

	/** The active group changed: the browsers show it (a light modification of the structure). */
	@Override
	public void activeGroupModified(RvDEEvent e) { fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, m_root, true, null); }

	/**
	 * An item was added, removed or moved: the octree of the items is to be built again. An item
	 * of this structure put in a group (moved, or made by hand) is shown there by the browsers.
	 */
	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		m_modelOctree = null;
		RvGroupStructureNode node = e.item() == null || e.item().getGroup() == null ? null : e.item().getGroup().getGroupStructureNode();
		if (e.type() == RvDEItemEvent.Type.ITEM_GROUP_MODIFIED && node != null && node.structure() == this) fireEvent(RvDEItemEvent.Type.ITEM_MOVED, node, false, e.item());
	}

	public void fireEvent(RvGroupStructureEvent e)
	{
		if (!m_bWithEvents) return;
		for (RvGroupStructureListener l : RvProjectManager.getCurrent().getGroupStructureListeners()) l.onEventGroup(e);
	}

	public void fireEvent(RvDEItemEvent.Type type, @Nullable RvGroupStructureNode node, boolean bLightOperation)
	{
		fireEvent(type, node, bLightOperation, null);
	}

	/**
	 * userData: the item concerned (an item), or the detail of the modification. A structure
	 * modified with no node given (files loaded in it) is modified from its root.
	 */
	public void fireEvent(RvDEItemEvent.Type type, @Nullable RvGroupStructureNode node, boolean bLightOperation, @Nullable Object userData)
	{
		RvGroupStructureEvent e = new RvGroupStructureEvent(type, bLightOperation).setNode(node == null && type == RvDEItemEvent.Type.STRUCTURE_MODIFIED ? m_root : node);
		if (userData instanceof RvDEItem item) e.setItem(item);
		else if (userData instanceof RvDEItemGroup.GroupModificationDetail d) e.setModifDetail(d);
		fireEvent(e);
	}
}
