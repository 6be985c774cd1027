/*
 * Shows a deviation structure as a tree table and keeps it in step with that structure and with
 * the application-wide selection manager. Structure events rebuild the rows from `m_structure` and
 * clear the selection, or only repaint for light changes. Tree selection changes are pushed to
 * `RvSelectionManager`, and selection events coming back are handed to `RvGroupBrowser`. The
 * action-initiator flag is raised around each push so that events caused by the browser's own push
 * are dropped. A progress renderer is installed when the model exposes a `getTaskProgress` field.
 */
package deviation;

import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.group.RvGroupBrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.treetable.TreeTableNode;

import orys.view.platines.RvElementGCStructureNode;

import util.RvTranslation;
import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class RvElementDeviationBrowser extends RvTreeTable implements RvElementDeviationStructureListener, RvStructureFilterListener, ActionListener, RvSelectionListener {
	/**
	 * Field name looked for among the model's field names to find the column that gets the
	 * progress renderer.
	 */
	private static final String taskProgressMethodName = "getTaskProgress";

	private RvElementDeviationStructure m_structure = null;
	private boolean m_isActionInitiator = false;
	/**
	 * Stays -1 when the model has no such field; otherwise holds that field's column index.
	 */
	private int m_taskProgressColumnId = -1;

	// Action initiator flag: while set, structure events are ignored
	@Override
	public void setActionInitiator(boolean val) {
		m_isActionInitiator = val;
	}

	@Override
	public boolean isActionInitiator() {
		return m_isActionInitiator;
	}
	
	public int taskProgressColumnIndex() {
		return m_taskProgressColumnId;
	}
	
	public RvElementDeviationBrowser(
			RvElementDeviationStructure structure,
			RvTreeTableModel aModel,
			RvConfigurationManager resourceManager,
			boolean bSortable,
			int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager,
			RvConfigurationManager columnWidthManager,
			List<RvConfigurationManager> tableTitleRenderer,
			RvConfigurationManager rendererManager															
			) {
		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
		
		// Is there a taskProgress field in the model?
		
		String[] fieldNames = aModel.getFieldNames();
		// The loop does not break, so if the name appeared twice the last index would win, e.g.
		// matches at 2 and 5 give 5.
		for (int i=0; i<fieldNames.length; ++i) {
			if (fieldNames[i].equals(taskProgressMethodName)) m_taskProgressColumnId = i;
		}
		
		m_structure = structure;
		
		int taskProgressColInd = taskProgressColumnIndex();		
		if (taskProgressColInd != -1)
		{			
			// we must set a specific cell renderer for the treetable
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(this);
			// A failure here is only logged at debug level, and the column keeps whatever renderer
			// it already had.
			try {				
				this.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		
	}

	@Override
	public void structureModified(RvElementDeviationStructureEvent e) {
		// Dropped while this browser is pushing its own selection, so the push cannot trigger a
		// rebuild of the table.
		if (isActionInitiator()) return;
		
		// The whole structure is converted again and the table rebuilt, rather than patched row by
		// row.
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);
		
		// Clear the selection
		TreeSelectionModel selectionModel = getTreeSelectionModel();
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		// After the rebuild nothing stays selected, so the previous selection paths are removed.
		selectionModel.removeSelectionPaths(selectedPaths);
	}
	
	@Override
	public void structureModifiedLight(RvElementDeviationStructureEvent e) {
		if (isActionInitiator()) return;
		// A light change needs no rebuild; repainting lets the cells re-read their values.
		repaint();
	}
	
	@Override
	public void elementDeviationAdded(RvElementDeviationStructureEvent e) {
		if (isActionInitiator()) return;
		
		RvConfigurationManager mgr = e.dataManager();
		// The added item travels in the event's data manager under the key "ITEM"; without it the
		// table is neither rebuilt nor reselected.
		RvDEItem item = (RvDEItem)mgr.getConfigurationItem("ITEM");
		if (item == null) return;
				
		update(m_structure.toTreeTableUserObjectStructure(), true, true);		

		// After addition a selection in the tree must be done
		RvTreeTableModel model = getRvTreeTableModel();
		TreeSelectionModel selectionModel = getTreeSelectionModel();
		
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		// The old selection is dropped first, so the added item ends up as the only selected row.
		selectionModel.removeSelectionPaths(selectedPaths);

		// First, determine the RvTreeTableNode associated to this item
		RvTreeTableNode newChild = model.getTreeTableComponentNode(item, null);		
		// Then path to root
		if (newChild != null) {
			// The selection needs the full chain from the root down to the new node, not the node
			// alone.
			TreeTableNode[] pathToRoot = model.getPathToRoot(newChild);
			TreePath path = new TreePath(pathToRoot);
			selectionModel.addSelectionPath(path);
		} 		
	}
	
	@Override
	public void elementDeviationRemoved(RvElementDeviationStructureEvent e) {
		if (isActionInitiator()) return;
		
		RvConfigurationManager mgr = e.dataManager();
		RvDEItem item = (RvDEItem)mgr.getConfigurationItem("ITEM");
		// Without an item in the event, the removal is ignored and the table is left as it was.
		if (item == null) return;
		
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);		

		// first we reset all paths		
		TreeSelectionModel selectionModel = getTreeSelectionModel();		
		
		// Clear Selection
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();		
		// The removed row may have been selected, so the selection is emptied after the rebuild.
		selectionModel.removeSelectionPaths(selectedPaths);			
	}
		
	@Override
	public void elementDeviationModified(RvElementDeviationStructureEvent e)
	{
		if (isActionInitiator()) return;
		repaint();
	}
	
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// The lead path is null when the selection becomes empty; the selected node is then reset
		// and the manager is left untouched.
		m_selectedTreePath = e.getNewLeadSelectionPath();
		if (m_selectedTreePath == null) {
			m_selectedNode = null;
			return;
		}
				
		// Try to extract the last component
		// This will be the selected object
		m_selectedNode = (RvTreeTableNode)m_selectedTreePath.getLastPathComponent();
		RvTreeTableUserObject userObject = m_selectedNode.getTreeTableUserObject();
		Object data = userObject.getTreeTableComponent();
		// A node with no component changes nothing in the selection manager.
		if (data == null) return;
				
		// If data is a RvElementDeviationStructureNode, notify RvSelectionManager 
		if (data instanceof RvElementDeviationStructureNode) {
			RvElementDeviationStructureNode node = (RvElementDeviationStructureNode)data;
			RvDEItem item = node.item();
			
			// The flag is raised only for the duration of the call, so the structure handlers
			// ignore events that `selectElement` causes.
			setActionInitiator(true);
			RvSelectionManager.getCurrent().selectElement(item);
			setActionInitiator(false);			
		} else {
			// Otherwise, clear the selection manager's selection
			setActionInitiator(true);
			// Any non-deviation node, such as a grouping row, clears the application-wide
			// selection.
			RvSelectionManager.getCurrent().deselectAllElements();
			setActionInitiator(false);
		}		
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {		
	}

	@Override
	protected void actionToPerformBeforeFilter() {
		// When a filter is active, deselect from selection manager
		// All selected items
		if (RvSelectionManager.getCurrent() != null)
			RvSelectionManager.getCurrent().deselectAllElements();
	}
	
	/**
	 * 
	 * @see util.components.treeTable.RvTreeTable#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		// Saved before the base class handles the click, so the code can tell whether the click
		// landed on the row that was already selected.
		RvTreeTableNode previouslySelectedNode = m_selectedNode;
		super.mousePressed(e);
		
		// Only a left click on the already-selected row acts; a first click just selects the row.
		if ((SwingUtilities.isLeftMouseButton(e)) && (previouslySelectedNode == m_selectedNode)) {
			int column = getSelectedColumn();			
			// -1 means no column is selected; the last column is also excluded by the upper bound.
			if (column > -1 && column < getColumnCount()-1) {
				TableColumn selectedCol = getColumnModel().getColumn(column);
				String headerVal = (String)selectedCol.getHeaderValue();
				// The header is matched by its translated label, so the column is found by its
				// text in the current language.
				if (headerVal.equals(RvTranslation.getString("RvTreeTable.header.Planeitesurf"))) { //$NON-NLS-1$
					RvTreeTableUserObject selectedUserObj = (RvTreeTableUserObject)m_selectedNode.getUserObject();
					RvElementGCStructureNode concernedStructureNode = (RvElementGCStructureNode)selectedUserObj.getTreeTableComponent();
					RvDEItem elem = (concernedStructureNode != null ? concernedStructureNode.item() : null);
					if (elem != null) {
						// Stamps the item with the current time and fires its specific-data event,
						// then repaints so the cell shows the change.
						elem.setDateModified(new Date(), false);
						elem.fireEventSpecificDataModified(false);
						repaint();
					}
				}
			}
		}
		
	}

	@Override
	public void onEventSelection(RvSelectionEvent event) {
		RvSelectionEvent.SelectionEventType type = event.type();
		
		switch (type) {
		case SELECTION_CHANGED :
			// Let the group browser helper reflect the selection change in this table
			RvGroupBrowser.acknowledgeSelectionModification(event, this, null, null);
			break;
		default:
			break;
		}		
	}
	
	/**
	 * 
	 * @see util.components.treeTable.RvTreeTable#updateSelectionPathFunction()
	 */
	@Override
	protected Runnable updateSelectionPathFunction() {
		// Returns a no-op, so the base class's selection-path update does nothing for this
		// browser.
		return ()->{};
	}
}
