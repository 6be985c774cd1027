package app.group;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import rv3D.Nullable;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;
import util.components.popup.RvContextualMenuManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;
import view.pov.IRvMenuProvider;

/**
 * A node of a group structure: it holds one group of items and the nodes of the child groups.
 * The nodes form the tree the group browser shows; the groups keep their own parent/child links.
 */
public class RvGroupStructureNode implements IRvTreeTableComponent, IRvMenuProvider
{
	private final @Nullable RvGroupStructure m_structure;
	private @Nullable RvDEItemGroup m_group;
	private @Nullable RvGroupStructureNode m_parent;
	private final List<RvGroupStructureNode> m_children = new ArrayList<>();

	public RvGroupStructureNode(@Nullable RvGroupStructure structure) { m_structure = structure; }

	public @Nullable RvGroupStructure structure() { return m_structure; }

	public @Nullable RvDEItemGroup getItemGroup() { return m_group; }

	/** The node holds the group, and the group knows its node. */
	public void setGroup(@Nullable RvDEItemGroup group)
	{
		m_group = group;
		if (group != null) group.setGroupStructureNode(this);
	}

	public long id() { return (m_group == null) ? 0 : m_group.id(); }

	public String name() { return (m_group == null) ? "" : m_group.name(); }

	@Override
	public String toString() { return name(); }

	public @Nullable RvGroupStructureNode parent() { return m_parent; }

	public List<RvGroupStructureNode> children() { return m_children; }

	public void addChild(RvGroupStructureNode child)
	{
		if (child == null || m_children.contains(child)) return;
		if (child.m_parent != null) child.m_parent.m_children.remove(child);
		m_children.add(child);
		child.m_parent = this;
	}

	public boolean removeChild(RvGroupStructureNode child)
	{
		if (!m_children.remove(child)) return false;
		child.m_parent = null;
		return true;
	}

	/** Removes the child groups (and their items) that may be removed, or all of them if forced. */
	public void removeAll(boolean bForceDeletion, boolean bAlsoForceSystemGroupDeletion)
	{
		if (m_group != null) m_group.removeAllChildren(bForceDeletion, bAlsoForceSystemGroupDeletion);
		m_children.removeIf(c -> c.m_group == null || c.m_group.getParent() != m_group);
	}

	public @Nullable RvDE relatedDE() { return (m_structure == null) ? null : m_structure.getDE(); }

	public @Nullable RvProject getRelatedProject() { return (m_structure == null) ? null : m_structure.getRelatedProject(); }

	public boolean isProjectRootNode() { return m_structure != null && m_structure.root() == this; }

	/** Is this the group new items go to? */
	public boolean isActive()
	{
		RvDE de = relatedDE();
		return de != null && m_group != null && de.getActiveGroup(false) == m_group;
	}

	/** The child (direct or not) holding the active group, if any. */
	public @Nullable RvGroupStructureNode getActiveGroupChildNode()
	{
		for (RvGroupStructureNode c : m_children) {
			if (c.isActive()) return c;
			RvGroupStructureNode a = c.getActiveGroupChildNode();
			if (a != null) return a;
		}
		return null;
	}

	public Object getMetadata(String key) { return (m_group == null) ? null : m_group.getMetadata(key); }

	public void lock() { if (m_group != null) m_group.setLocked(true, true); }

	public void unlock() { if (m_group != null) m_group.setLocked(false, true); }

	/** The menu entries of the group, from the application's contextual-menu manager (as for items). */
	@Override
	@SuppressWarnings("unchecked")
	public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent)
	{
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("ITEM", this);
		mgr.setConfigurationItem("COMPONENT", fromThisComponent);
		RvAppState as = RvAppState.getCurrent();
		RvContextualMenuManager cmm = (as != null) ? as.contextualMenuManager() : null;
		if (cmm == null) return new ArrayList<>();
		List<IRvMenuItem> res = null;
		try {
			res = (List<IRvMenuItem>) cmm.getClass().getMethod("getContextualMenuItems_RvGroupStructureNode", RvConfigurationManager.class).invoke(cmm, mgr);
		} catch (ReflectiveOperationException e) {
			util.logging.Rvlog.logger.error("no group menu: " + e);
		}
		return (res == null) ? new ArrayList<>() : res;
	}

	// ------------------------------------------------------------------ walks

	public void forAllChildren(Consumer<RvDEItemGroup> action)
	{
		for (RvGroupStructureNode c : new ArrayList<>(m_children)) if (c.m_group != null) action.accept(c.m_group);
	}

	public void forAllGroupsRecursiveIncludingMe(Consumer<RvDEItemGroup> action)
	{
		if (m_group != null) action.accept(m_group);
		for (RvGroupStructureNode c : new ArrayList<>(m_children)) c.forAllGroupsRecursiveIncludingMe(action);
	}

	public void forAllNodesRecursiveIncludingMe(Consumer<RvGroupStructureNode> action)
	{
		action.accept(this);
		for (RvGroupStructureNode c : new ArrayList<>(m_children)) c.forAllNodesRecursiveIncludingMe(action);
	}

	public void forAllItemsRecursive(Consumer<RvDEItem> action) { forAllGroupsRecursiveIncludingMe(g -> g.forAllItems(action)); }

	/** The first child of this name (depth first), or of this name and type of group when cls is given. */
	public @Nullable RvGroupStructureNode getFirstChildByName(String name, @Nullable Class<?> cls)
	{
		for (RvGroupStructureNode c : m_children) {
			if (matches(c, name, cls)) return c;
			RvGroupStructureNode r = c.getFirstChildByName(name, cls);
			if (r != null) return r;
		}
		return null;
	}

	/** The nearest child of this name, level by level. */
	public @Nullable RvGroupStructureNode getFirstChildByName_BreadthFirst(String name, @Nullable Class<?> cls)
	{
		Deque<RvGroupStructureNode> todo = new ArrayDeque<>(m_children);
		while (!todo.isEmpty()) {
			RvGroupStructureNode n = todo.poll();
			if (matches(n, name, cls)) return n;
			todo.addAll(n.m_children);
		}
		return null;
	}

	private static boolean matches(RvGroupStructureNode n, String name, @Nullable Class<?> cls)
	{
		return Objects.equals(n.name(), name) && (cls == null || cls.isInstance(n.m_group));
	}

	/**
	 * The node at the path of group names under this one. Missing levels are created when
	 * bCreate is set (added to the data environment and its database as asked).
	 */
	public @Nullable RvGroupStructureNode getChildByPath(String[] path, boolean bCreate, boolean bAddToDE, boolean bStoreInDB, boolean bInformWorld)
	{
		RvGroupStructureNode cur = this;
		for (String name : path) {
			if (name == null || name.isEmpty()) continue;
			RvGroupStructureNode next = null;
			for (RvGroupStructureNode c : cur.m_children) if (Objects.equals(c.name(), name)) { next = c; break; }
			if (next == null) {
				if (!bCreate) return null;
				next = createGroup(RvAppState.getCurrent(), name, cur, bAddToDE, bStoreInDB, new Date());
				if (bInformWorld && m_structure != null) m_structure.fireEvent(app.deitem.RvDEItemEvent.Type.GROUP_ADDED, next, false);
			}
			cur = next;
		}
		return cur;
	}

	// ------------------------------------------------------------------ paths

	/** The names of the groups from the root to this one, separated by '/'. */
	public String path() { return pathRelativeTo(null); }

	/** The names from (not including) the ancestor, or the project's node, down to this node. */
	public String pathRelativeTo(@Nullable RvGroupStructureNode ancestor)
	{
		List<String> names = new ArrayList<>();
		for (RvGroupStructureNode n = this; n != null && n != ancestor && n.m_group != null; n = n.m_parent) names.add(0, n.name());
		return String.join("/", names);
	}

	public String pathRelativeToOperationalRoot() { return pathRelativeTo(m_structure == null ? null : m_structure.root()); }

	// ------------------------------------------------------------------ creation

	/** A new empty group under the father node. */
	public static RvGroupStructureNode createGroup(RvAppState appState, String name, RvGroupStructureNode father, boolean bAddToDE, boolean bStoreInDB, Date date)
	{
		RvDEItemGroup group = new RvDEItemGroup(appState);
		group.setName(name, false);
		group.setDateCreation(date);
		return createGroupStructure(father, bAddToDE, bStoreInDB, father.getRelatedProject(), group);
	}

	/**
	 * Hangs the group under the father node: through the project's data environment (which gives
	 * it an id and stores it) when asked, else only in the structure.
	 */
	public static RvGroupStructureNode createGroupStructure(RvGroupStructureNode father, boolean bAddToDE, boolean bStoreInDB, @Nullable RvProject project, RvDEItemGroup group)
	{
		if (bAddToDE && project != null && project.getDE() != null) {
			RvGroupStructureNode node = project.getDE().processAddGroup(group, father, bStoreInDB);
			if (node != null) return node;
		}
		if (father.structure() != null) return father.structure().processAddGroup(group, father);
		if (father.getItemGroup() != null) father.getItemGroup().addChild(group, false);
		RvGroupStructureNode node = new RvGroupStructureNode(null);
		node.setGroup(group);
		father.addChild(node);
		return node;
	}

	/**
	 * The node of the group read from a file: the existing group gets the read name, metadata and
	 * colour; otherwise a group is made with them (and the file's colour) and hung under the parent.
	 */
	public static RvGroupStructureNode createOrUpdateGroup(@Nullable RvDEItemGroup existingGroup, RvConfigurationManager groupInfo, RvAppState appState,
			@Nullable String imposedName, @Nullable RvMetadataSet dataSet, @Nullable Color col, RvGroupStructureNode parent,
			boolean bAddToDE, boolean bStoreInDB, @Nullable RvMessageManager messMgr)
	{
		RvDEItemGroup group = (existingGroup != null) ? existingGroup : new RvDEItemGroup(appState);
		if (existingGroup == null && groupInfo != null && groupInfo.getConfigurationItem("COLOR") instanceof Color c) group.setColor_DUM(c);
		if (groupInfo != null && groupInfo.getConfigurationItem("METADATA") instanceof String m) group.getMetadataSet().addFromString(m);
		if (imposedName != null && !imposedName.isEmpty()) group.setName(imposedName, false);
		if (dataSet != null) group.putAll(dataSet);
		if (col != null) group.setColor_DUM(col);
		if (existingGroup != null && existingGroup.getGroupStructureNode() != null) return existingGroup.getGroupStructureNode();
		return createGroupStructure(parent, bAddToDE, bStoreInDB, parent.getRelatedProject(), group);
	}

	// ------------------------------------------------------------------ browser

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		RvTreeTableUserObjectStructure s = new RvTreeTableUserObjectStructure();
		s.setMe(new RvTreeTableUserObject(this));
		for (RvGroupStructureNode c : m_children) s.addSubTree(c.toTreeTableUserObjectStructure(false));
		if (m_group != null) m_group.forAllItems(it -> s.addSubTree(new RvTreeTableUserObjectStructure(new RvTreeTableUserObject(it))));
		if (bCalculateSize) s.calculateSize();
		return s;
	}
}
