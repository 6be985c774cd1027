/*
 * Logs each kind of tree model change, meaning changed, inserted or removed nodes or a changed
 * structure, at debug level together with the event's tree path; it changes nothing in the model.
 */
package util.components.treeTable;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import util.logging.Rvlog;

/**
 * Traces the changes of a tree-table model in the debug log.
 */
public class RvTreeTableModelListener implements TreeModelListener
{
	@Override
	public void treeNodesChanged(TreeModelEvent e)
	{ Rvlog.logger.debug("tree table nodes changed: " + e.getTreePath()); }

	@Override
	public void treeNodesInserted(TreeModelEvent e)
	{ Rvlog.logger.debug("tree table nodes inserted: " + e.getTreePath()); }

	@Override
	public void treeNodesRemoved(TreeModelEvent e)
	{ Rvlog.logger.debug("tree table nodes removed: " + e.getTreePath()); }

	@Override
	public void treeStructureChanged(TreeModelEvent e)
	{ Rvlog.logger.debug("tree table structure changed: " + e.getTreePath()); }
}
