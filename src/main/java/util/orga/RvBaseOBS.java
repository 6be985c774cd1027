package util.orga;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import app.deitem.RvDEItem;
import util.model.primitives.RvPrimitive;

/**
 * A node of an organisation breakdown structure (the tree of an imported model: sites, zones,
 * equipments...): an id and a name, an owner name, text attributes, and a bag of values of its
 * own (its data manager).
 */
public class RvBaseOBS
{
	/** How the tag (RF) names of the nodes look: no name matches until the host sets its pattern (setrfregex). */
	public static Pattern RF_REGEX = Pattern.compile("(?!)");

	private String m_id = "";
	private String m_name;
	private String m_owner;
	private RvBaseOBS m_parent;
	private final List<RvBaseOBS> m_children = new ArrayList<>();
	private final RvMetadataSet m_textAttributes = new RvMetadataSet();
	private RvConfigurationManager m_dataManager = new RvConfigurationManager();
	private final List<RvDEItem> m_items = new ArrayList<>();
	private final List<RvPrimitive> m_primitives = new ArrayList<>();

	public RvBaseOBS() {}

	// ------------------------------------------------------------------ own values

	public String id() { return m_id; }

	public void setId(String id) { m_id = id == null ? "" : id; }

	/** The name (the id when none was given). */
	public String getName() { return m_name != null ? m_name : m_id; }

	public void setName(String name) { m_name = name; }

	/** The name of the node that should hold this one, or null. */
	public String getOwner() { return m_owner; }

	public void setOwner(String owner) { m_owner = owner; }

	public RvConfigurationManager dataManager() { return m_dataManager; }

	public void setDataManager(RvConfigurationManager dm) { m_dataManager = dm == null ? new RvConfigurationManager() : dm; }

	/** The text attributes read for this node (metadata of the groups made from it). */
	public RvMetadataSet getTextAttributes() { return m_textAttributes; }

	public void addTextAttribute(String key, String value) { m_textAttributes.addMetadata(key, value); }

	public void addTextAttributes(RvMetadataSet attributes)
	{
		if (attributes != null)
			m_textAttributes.addMetadata(attributes);
	}

	/** The items built for this node. */
	public List<RvDEItem> getItems() { return m_items; }

	public void addItem(RvDEItem item) { if (item != null) m_items.add(item); }

	/** The geometric primitives read for this node. */
	public List<RvPrimitive> getPrimitives() { return m_primitives; }

	// ------------------------------------------------------------------ tree

	public RvBaseOBS parent() { return m_parent; }

	public List<RvBaseOBS> children() { return Collections.unmodifiableList(m_children); }

	public boolean hasChildren() { return !m_children.isEmpty(); }

	public boolean hasUniqueChild() { return m_children.size() == 1; }

	public RvBaseOBS getChild(int i) { return m_children.get(i); }

	/** Makes child a child of this node (taking it from its former parent). */
	public void addChild(RvBaseOBS child)
	{
		if (child == null || child == this)
			return;
		child.setParent(this);
	}

	/** Detaches child from this node. */
	public void removeChild(RvBaseOBS child)
	{
		if (child != null && child.m_parent == this)
			child.setParent(null);
	}

	/** Moves this node under parent (null: detaches it). */
	public void setParent(RvBaseOBS parent)
	{
		if (m_parent == parent)
			return;
		if (m_parent != null)
			m_parent.m_children.remove(this);
		m_parent = parent;
		if (parent != null)
			parent.m_children.add(this);
	}

	/** Calls visitor with this node and all its descendants, parents before children. */
	public void walk(Consumer<RvBaseOBS> visitor)
	{
		Deque<RvBaseOBS> stack = new ArrayDeque<>();
		stack.push(this);
		while (!stack.isEmpty())
		{
			RvBaseOBS n = stack.pop();
			visitor.accept(n);
			for (int i = n.m_children.size() - 1; i >= 0; i--)
				stack.push(n.m_children.get(i));
		}
	}

	private RvBaseOBS find(java.util.function.Predicate<RvBaseOBS> p, boolean bRecursive)
	{
		for (RvBaseOBS c : m_children)
			if (p.test(c))
				return c;
		if (bRecursive)
			for (RvBaseOBS c : m_children)
			{
				RvBaseOBS r = c.find(p, true);
				if (r != null)
					return r;
			}
		return null;
	}

	/** The child with this id (searched in all descendants, level by level, when bRecursive), or null. */
	public RvBaseOBS getChildById(String id, boolean bRecursive) { return find(c -> c.id().equals(id), bRecursive); }

	/** The child with this name (searched in all descendants when bRecursive), or null. */
	public RvBaseOBS getChildByName(String name, boolean bRecursive) { return find(c -> c.getName().equals(name), bRecursive); }

	/** The ids from the root to this node, separated by '/'. */
	public String printPath()
	{
		return m_parent == null ? m_id : m_parent.printPath() + "/" + m_id;
	}

	/** Replaces the id of each child (of all descendants when bRecursive) by its full path. */
	public void fixatePath(boolean bRecursive)
	{
		String path = m_id;
		for (RvBaseOBS c : m_children)
		{
			c.m_id = path + "/" + c.m_id;
			if (bRecursive)
				c.fixatePath(true);
		}
	}

	/** The node for debugging: its path, name, owner and attributes. */
	public String printHash()
	{
		return printPath() + " [" + getName() + (m_owner != null ? ", owner " + m_owner : "") + "] " + m_textAttributes;
	}

	@Override
	public String toString() { return getName(); }
}
