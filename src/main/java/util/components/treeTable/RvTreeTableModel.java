package util.components.treeTable;

import java.util.List;
import java.util.function.Predicate;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * The model of a tree table: the nodes are built from a {@link RvTreeTableUserObjectStructure},
 * and each column shows one field of the row objects.
 */
public class RvTreeTableModel extends DefaultTreeTableModel
{
	private final String[] m_headings;
	private final String[] m_fieldNames;
	private RvTreeTableUserObjectStructure m_structure;

	public RvTreeTableModel(RvTreeTableUserObjectStructure structure, String[] tableStructure)
	{ this(structure, RvTreeTableHelper.getHeadingsArray(tableStructure), RvTreeTableHelper.getFieldNamesArray(tableStructure)); }

	public RvTreeTableModel(RvTreeTableUserObjectStructure structure, List<String> headings, List<String> fieldNames)
	{ this(structure, headings.toArray(new String[0]), fieldNames.toArray(new String[0])); }

	private RvTreeTableModel(RvTreeTableUserObjectStructure structure, String[] headings, String[] fieldNames)
	{
		m_headings = headings;
		m_fieldNames = fieldNames;
		setStructure(structure, null);
	}

	public RvTreeTableUserObjectStructure structure() { return m_structure; }

	/**
	 * Rebuilds every node from the structure, keeping only the rows that pass the filter or have
	 * a descendant that does (all rows for a null filter).
	 */
	public void setStructure(RvTreeTableUserObjectStructure structure, Predicate<RvTreeTableUserObject> filter)
	{
		m_structure = structure;
		final RvTreeTableNode root = structure == null ? new RvTreeTableNode(this, null) : build(structure, filter, true);
		setRoot(root != null ? root : new RvTreeTableNode(this, structure.getMe()));
	}

	private RvTreeTableNode build(RvTreeTableUserObjectStructure s, Predicate<RvTreeTableUserObject> filter, boolean isRoot)
	{
		final RvTreeTableNode node = new RvTreeTableNode(this, s.getMe());
		for (RvTreeTableUserObjectStructure child : s.getChildren())
		{
			final RvTreeTableNode childNode = build(child, filter, false);
			if (childNode != null)
				node.add(childNode);
		}
		if (isRoot || filter == null || node.getChildCount() > 0 || (s.getMe() != null && filter.test(s.getMe())))
			return node;
		return null;
	}

	public String[] getFieldNames() { return m_fieldNames; }

	public String[] getHeadings() { return m_headings; }

	@Override
	public int getColumnCount() { return m_fieldNames.length; }

	@Override
	public String getColumnName(int column)
	{ return column >= 0 && column < m_headings.length ? m_headings[column] : super.getColumnName(column); }

	@Override
	public boolean isCellEditable(Object node, int column) { return false; }

	/**
	 * The node that shows this component, searched from the given node (the root for null).
	 */
	public RvTreeTableNode getTreeTableComponentNode(IRvTreeTableComponent component, RvTreeTableNode from)
	{
		if (component == null)
			return null;
		final TreeTableNode start = from != null ? from : getRoot();
		if (!(start instanceof RvTreeTableNode))
			return null;
		final RvTreeTableNode node = (RvTreeTableNode) start;
		final RvTreeTableUserObject obj = node.getTreeTableUserObject();
		if (obj != null && obj.getTreeTableComponent() == component)
			return node;
		for (int i = 0; i < node.getChildCount(); i++)
		{
			final RvTreeTableNode found = getTreeTableComponentNode(component, (RvTreeTableNode) node.getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
