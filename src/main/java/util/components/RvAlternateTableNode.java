/*
 * Holds one row of a check tree: the wrapped object, its check flag, and whether the flag may be
 * edited. Children live in this node's own list rather than the superclass storage, and every
 * navigation override reads that list. Only add(child) on the list sets the child's parent; other
 * list operations leave parents unchanged. Column 0 shows a name for the object, and column 1 the
 * check, which only an editable row lets the table change.
 */
package util.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * A row of a {@link RvAlternateTableModel}: an object, whether it is checked, and whether the
 * check can be changed. Children are added to {@link #getChildren()}.
 */
public class RvAlternateTableNode extends AbstractMutableTreeTableNode
{
	private final Object m_objet;
	private boolean m_bCheck;
	private final boolean m_bEditable;
	private final List<RvAlternateTableNode> m_children = new ArrayList<RvAlternateTableNode>() {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(RvAlternateTableNode child)
		{
			child.setParent(RvAlternateTableNode.this);
			return super.add(child);
		}
	};

	public RvAlternateTableNode(Object objet, boolean bCheck, boolean bEditable)
	{
		super(objet, true);
		m_objet = objet;
		m_bCheck = bCheck;
		m_bEditable = bEditable;
	}

	public Object getObjet() { return m_objet; }

	public boolean isCheck() { return m_bCheck; }

	public void setCheck(boolean b) { m_bCheck = b; }

	public boolean isCheckEditable() { return m_bEditable; }

	public List<RvAlternateTableNode> getChildren() { return m_children; }

	@Override public TreeTableNode getChildAt(int i) { return m_children.get(i); }
	@Override public int getChildCount() { return m_children.size(); }
	@Override public int getIndex(javax.swing.tree.TreeNode node) { return m_children.indexOf(node); }
	@Override public Enumeration<? extends org.jdesktop.swingx.treetable.MutableTreeTableNode> children() { return Collections.enumeration(m_children); }
	@Override public boolean isLeaf() { return m_children.isEmpty(); }

	/**
	 * Column 0 shows the object, column 1 the check.
	 */
	@Override
	public Object getValueAt(int column)
	{
		if (column == 0)
		{
			// Asks RvTreeTableUserObject.invokeField for the object's getName result; when that is
			// null, String.valueOf text is shown instead, so a null object shows "null".
			final Object name = m_objet == null ? null : util.components.treeTable.RvTreeTableUserObject.invokeField(m_objet, "getName");
			return name != null ? name : String.valueOf(m_objet);
		}
		// Column 1 gives the check as a boxed Boolean; any other column gives null.
		return column == 1 ? m_bCheck : null;
	}

	@Override
	public void setValueAt(Object value, int column)
	{
		// Other columns and non-Boolean values are ignored without error.
		if (column == 1 && value instanceof Boolean)
			m_bCheck = (Boolean) value;
	}

	@Override
	public boolean isEditable(int column)
	{ return column == 1 && m_bEditable; }

	@Override
	public int getColumnCount() { return 2; }
}
