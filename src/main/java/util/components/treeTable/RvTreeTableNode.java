/*
 * Holds one row object as the node's user object and always allows children. A column's value is
 * found by asking the model for that column's field name and reading that field from the row
 * object; no column can be edited.
 */
package util.components.treeTable;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

/**
 * One node of a tree-table model; its user object is the row object.
 */
public class RvTreeTableNode extends AbstractMutableTreeTableNode
{
	private final RvTreeTableModel m_model;

	public RvTreeTableNode(RvTreeTableModel model, RvTreeTableUserObject userObject)
	{ super(userObject, true); m_model = model; }

	public RvTreeTableUserObject getTreeTableUserObject()
	{ return (RvTreeTableUserObject) getUserObject(); }

	@Override
	public Object getValueAt(int column)
	{
		final RvTreeTableUserObject obj = getTreeTableUserObject();
		final String[] fields = m_model.getFieldNames();
		// A node without a row object, or a column outside the model's field list, gives null
		// instead of throwing.
		if (obj == null || column < 0 || column >= fields.length)
			return null;
		return obj.getFieldValue(fields[column]);
	}

	@Override
	public int getColumnCount()
	{ return m_model.getColumnCount(); }

	@Override
	public boolean isEditable(int column)
	{ return false; }

	@Override
	public String toString()
	{
		// The node's text is its first column's value, or an empty string when that value is null.
		final Object val = getValueAt(0);
		return val == null ? "" : val.toString();
	}
}
