package util.components.treeTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of row objects, built by the structures before being shown in a tree table.
 */
public class RvTreeTableUserObjectStructure
{
	private RvTreeTableUserObject m_me;
	private final List<RvTreeTableUserObjectStructure> m_children = new ArrayList<>();
	private int m_size = 1;

	public RvTreeTableUserObjectStructure() {}

	public RvTreeTableUserObjectStructure(RvTreeTableUserObject me)
	{ m_me = me; }

	public RvTreeTableUserObject getMe() { return m_me; }

	public void setMe(RvTreeTableUserObject me) { m_me = me; }

	public List<RvTreeTableUserObjectStructure> getChildren() { return m_children; }

	public void addSubTree(RvTreeTableUserObjectStructure subTree)
	{
		if (subTree != null)
			m_children.add(subTree);
	}

	/**
	 * Counts the rows of this tree, this one included, and stores the count in every subtree.
	 */
	public int calculateSize()
	{
		int size = 1;
		for (RvTreeTableUserObjectStructure child : m_children)
			size += child.calculateSize();
		m_size = size;
		return size;
	}

	public int size() { return m_size; }

	/**
	 * The subtree whose row shows this component, searched depth first; null if none.
	 */
	public RvTreeTableUserObjectStructure getByUserData(Object component)
	{
		if (m_me != null && m_me.getTreeTableComponent() == component && component != null)
			return this;
		for (RvTreeTableUserObjectStructure child : m_children)
		{
			final RvTreeTableUserObjectStructure found = child.getByUserData(component);
			if (found != null)
				return found;
		}
		return null;
	}
}
