package tag.view;

import decision.IRvFilterable;

import rv3D.Reflect;

import tag.object.RvRFItem;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;

/**
 * Row of the RF tag browser, wrapping one tag; its columns are read from the tag.
 */
@Reflect
public class RvRFStructureNode implements IRvTableDisplayable, IRvTreeTableComponent, IRvFilterable
{
	private final RvRFStructure m_structure;
	private final RvRFItem m_item;

	public RvRFStructureNode(RvRFStructure structure, RvRFItem item)
	{
		m_structure = structure;
		m_item = item;
	}

	public RvRFStructure structure() { return m_structure; }

	public RvRFItem item() { return m_item; }

	@Override
	public Object invoke(String name, String... params)
	{
		if (m_item == null)
			return "";
		return m_item.invoke(name, params);
	}

	/** A node stands for its tag: it equals the tag itself. */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof RvRFItem)
			return m_item == obj;
		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return m_item != null ? m_item.hashCode() : super.hashCode();
	}
}
