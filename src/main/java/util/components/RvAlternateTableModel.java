/*
 * Gives a tree table two columns over its node tree: column 0, titled by a translated name key,
 * holds Strings, and column 1 holds Booleans, so the table draws a check box there.
 */
package util.components;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

/**
 * A tree of checkable rows (see {@link RvAlternateTableNode}): the name, then the check.
 */
public class RvAlternateTableModel extends DefaultTreeTableModel
{
	public RvAlternateTableModel(RvAlternateTableNode root)
	{ super(root); }

	/**
	 * The cast holds because the constructor only accepts this node type as root.
	 */
	public RvAlternateTableNode getRootEntry()
	{ return (RvAlternateTableNode) getRoot(); }

	@Override
	public int getColumnCount() { return 2; }

	@Override
	public String getColumnName(int column)
	{ return column == 0 ? util.RvTranslation.getString("RvAlternateTableModel.ttc.name") : util.RvTranslation.getString("RvAlternateTableModel.ttc.linked"); }

	@Override
	public Class<?> getColumnClass(int column)
	{ return column == 1 ? Boolean.class : String.class; }
}
