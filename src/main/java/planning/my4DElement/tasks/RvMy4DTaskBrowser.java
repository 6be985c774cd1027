/*
 * Tree table of businesses and activities built from an RvMy4DTaskStructure, which calls
 * structureModified to rebuild the rows unless this table started the change. The tree selection
 * handler keeps m_selectedNode, and getSelectedActivity resolves it to an activity or null. The
 * date commands edit that activity's Calendar objects in place and then notify the module's
 * planning so that listeners refresh; key events are ignored here.
 */
package planning.my4DElement.tasks;

import app.appstate.RvSelectionManager;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JFrame;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeSelectionModel;

import planning.RvMy4DModule;
import planning.IHM.RvDateTimePicker;

import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.orga.RvConfigurationManager;

/**
 * Tree table of the task tab: businesses and their activities. The start and end dates of the
 * selected activity can be edited, or reset to the imported ones.
 */
public class RvMy4DTaskBrowser extends RvTreeTable {
	private final RvMy4DTaskStructure m_structure;

	/**
	 * While true, structureModified skips the rebuild, so a change this table started does not
	 * reset its own rows.
	 */
	private boolean m_isActionInitiator = false;
	@Override
	public void setActionInitiator(boolean val) {m_isActionInitiator = val;}
	@Override
	public boolean isActionInitiator() {return m_isActionInitiator;}

	private final static String taskProgressMethodName = "getTaskProgress";
	private int m_taskProgressColumnId = -1;
	/** Index of the column showing getTaskProgress, -1 when there is none. */
	public int taskProgressColumnIndex() {return m_taskProgressColumnId;}

	public RvMy4DTaskBrowser(RvMy4DTaskStructure taskStructure, RvTreeTableModel aModel, String[] tableStructure,
			RvConfigurationManager resourceManager, boolean bSortable, int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager,
			ArrayList<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager) {
		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager,
				tableTitleRenderer, rendererManager);
		String[] fieldNames = aModel.getFieldNames();
		// Scans the model's field names; if the name occurs more than once the last index wins,
		// and with no match the index stays -1.
		for (int i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equals(taskProgressMethodName)) {
				m_taskProgressColumnId = i;
			}
		}
		m_structure = taskStructure;
	}

	/** Rebuilds the table from the structure and clears the selection. */
	public void structureModified() {
		if (isActionInitiator()) {
			return;
		}
		update(m_structure.toTreeTableUserObjectStructure(), true, true);
		TreeSelectionModel selectionModel = getTreeSelectionModel();
		// Removes every selected path after the rebuild, so no row from the old tree stays
		// selected.
		selectionModel.removeSelectionPaths(selectionModel.getSelectionPaths());
	}

	/** The activity of the selected row, or null. */
	public RvMy4DActivityNode getSelectedActivity() {
		// Null when no row is selected or the row has no user object; the root (which wraps null)
		// and business rows also give null through the instanceof test.
		if (m_selectedNode == null || m_selectedNode.getTreeTableUserObject() == null) {
			return null;
		}
		Object component = m_selectedNode.getTreeTableUserObject().getTreeTableComponent();
		return component instanceof RvMy4DActivityNode ? (RvMy4DActivityNode) component : null;
	}

	private void editDate(RvMy4DModule module, boolean start) {
		RvMy4DActivityNode activity = getSelectedActivity();
		if (activity == null) {
			return;
		}
		Calendar current = start ? activity.getStartDate() : activity.getEndDate();
		Calendar picked = new RvDateTimePicker(JFrame.DISPOSE_ON_CLOSE, current.getTime()).getDate();
		// The picked time is copied into the activity's own Calendar rather than replacing it, so
		// anything holding that Calendar sees the new time.
		current.setTimeInMillis(picked.getTimeInMillis());
		// Tells the planning the activity changed, which lets its listeners, such as the task
		// structure, refresh.
		module.getMy4DPlanning().acknowledgeActivityModified(activity);
	}

	public void EditStartDate(RvMy4DModule module) {
		editDate(module, true);
	}

	public void EditEndDate(RvMy4DModule module) {
		editDate(module, false);
	}

	/** Puts back the imported dates of the selected activity. */
	public void ResetDate(RvMy4DModule module) {
		RvMy4DActivityNode activity = getSelectedActivity();
		if (activity == null) {
			return;
		}
		// Copies only the milliseconds, so the original calendars stay untouched and the reset can
		// be repeated.
		activity.getStartDate().setTimeInMillis(activity.getOriginalStartDate().getTimeInMillis());
		activity.getEndDate().setTimeInMillis(activity.getOriginalEndDate().getTimeInMillis());
		module.getMy4DPlanning().acknowledgeActivityModified(activity);
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		m_selectedTreePath = e.getNewLeadSelectionPath();
		// A cleared selection gives a null lead path, so m_selectedNode becomes null and the date
		// commands then do nothing.
		m_selectedNode = m_selectedTreePath == null ? null : (RvTreeTableNode) m_selectedTreePath.getLastPathComponent();
	}

	@Override
	public void keyPressed(KeyEvent e) {}

	@Override
	public void keyReleased(KeyEvent e) {}

	@Override
	public void keyTyped(KeyEvent e) {}

	@Override
	protected void actionToPerformBeforeFilter() {
		// Before filtering, drops whatever the current selection manager holds, when one exists.
		if (RvSelectionManager.getCurrent() != null) {
			RvSelectionManager.getCurrent().deselectAllElements();
		}
	}
}
