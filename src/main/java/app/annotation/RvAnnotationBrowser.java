/*
 * Shows an annotation structure as a tree table and pushes the row the user selects into the
 * shared app state as the selected annotation structure node. While it does so it raises its
 * initiator flag, and name-change notifications that arrive while the flag is up are skipped.
 * Before a filter runs, it clears the current global selection. Selection-changed events from
 * elsewhere go to the group browser's shared routine, limited to one class id.
 */
package app.annotation;

import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.group.RvGroupBrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;

import rv3D.NotNull;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;

public class RvAnnotationBrowser
		extends
		RvTreeTable
		implements
		RvAnnotationStructureListener,
		RvStructureFilterListener,
		ActionListener,
		RvSelectionListener
{

	/**
	 * Holds one filter condition as comma-separated key and value pairs: the column headed Nom
	 * matches the name field with a CONTAINS test on strings.
	 */
	public static final String defaultAnnotationBrowserFilterConditions [] =
	{ "header: Nom, \t\t\t\t\tfield: name,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING" };


	@NotNull
	private final RvAppState m_appState;

	public RvAppState appState()
	{
		return m_appState;
	}

	public RvAnnotationBrowser(@NotNull RvAppState appState, RvTreeTableModel aModel, TreeCellRenderer cellRenderer, int tableRowHeight)
	{
		super(aModel, cellRenderer, tableRowHeight);
		m_appState = appState;

	}

	@Override
	public void annotationStructureNodeModified(RvAnnotationStructureEvent e)
	{
	}

	@Override
	public void annotationStructureNodeNameModified(RvAnnotationStructureEvent e)
	{
		// Skips the repaint while this browser is itself pushing a selection into the app state.
		if (this.isActionInitiator())
			return;
		repaint();
	}

	@Override
	public void annotationStructureNodeIconModified(RvAnnotationStructureEvent e)
	{
	}


	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		// A null lead path means the selection was cleared, so both cached fields are reset and
		// nothing reaches the app state.
		m_selectedTreePath = e.getNewLeadSelectionPath();
		if (m_selectedTreePath == null)
		{
			m_selectedNode = null;
			return;
		}
		m_selectedNode = (RvTreeTableNode) m_selectedTreePath.getLastPathComponent();

		RvTreeTableUserObject userObject = m_selectedNode.getTreeTableUserObject();
		IRvTreeTableComponent data = userObject.getTreeTableComponent();

		// The cached path and node stay updated even when the row has no component, but nothing is
		// pushed.
		if (data == null)
		{
			return;
		}

		// The flag is raised only around the app-state update, so listeners called from it can
		// tell that this browser started the change.
		setActionInitiator(true);

		// Components of any other type are ignored here.
		if (data instanceof RvAnnotationStructureNode)
		{
			RvAnnotationStructureNode annNode = (RvAnnotationStructureNode) data;
			m_appState.setSelectedAnnotationStructureNode(annNode);
		}

		setActionInitiator(false);

	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		int keyCode = e.getKeyCode();
		switch (keyCode)
		{
			case KeyEvent.VK_SHIFT:
				break;
			case KeyEvent.VK_CONTROL:
				break;
			case KeyEvent.VK_DELETE:
				break;
		}

	}

	@Override
	public void keyReleased(KeyEvent e)
	{

	}

	@Override
	public void keyTyped(KeyEvent e)
	{

	}

	@Override
	public void actionPerformed(ActionEvent e)
	{

	}

	@Override
	protected Runnable updateSelectionPathFunction()
	{
		// Returns a runnable that does nothing.
		return () ->
		{
		};
	}

	@Override
	public void actionToPerformBeforeFilter()
	{
		// Does nothing when no selection manager is current.
		if (RvSelectionManager.getCurrent() != null)
			RvSelectionManager.getCurrent().deselectAllElements();
	}

	@Override
	public void onEventSelection(RvSelectionEvent event)
	{
		RvSelectionEvent.SelectionEventType type = event.type();
		switch (type)
		{
			case SELECTION_CHANGED:
				// only elements of this class id are acknowledged
				List<Integer> restrictedToTheseClassIds = new ArrayList<Integer>();
				// Only class id 3202 is passed on, and elements are matched on their "id" field.
				restrictedToTheseClassIds.add(3202);
				RvGroupBrowser.acknowledgeSelectionModification(event, this,
						restrictedToTheseClassIds, "id");
				break;
		}
	}

}
