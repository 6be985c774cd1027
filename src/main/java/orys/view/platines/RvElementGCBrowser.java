package orys.view.platines;

import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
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

import orys.object.RvElementGCItem;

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

/**
 * Tree table displaying the elements of a <code>RvElementGCStructure</code>.
 */
public class RvElementGCBrowser extends RvTreeTable implements RvElementGCStructureListener, RvStructureFilterListener, ActionListener, RvSelectionListener {

	/**
	 * Must equal the model field name of the progress column, or no progress renderer is
	 * installed.
	 */
	private final static String taskProgressMethodName = "getTaskProgress";

	private RvElementGCStructure m_structure = null;

	private boolean m_isActionInitiator = false;


	/**
	 * Stays -1 when no field name matches.
	 */
	private int m_taskProgressColumnId= -1;

	/**
	 * Say if the structure is updated for internal change (true) or not (false).
	 * This flag is set in order to customize what is done in an
	 * <code>RvElementGCStructureListener</code>)
	 *
	 * @param val
	 */
	@Override
	public void setActionInitiator(boolean val) {
		m_isActionInitiator = val;
	}

	/**
	 * @return true if the structure is updated for internal change (true) or not
	 *         (false).This flag is set in order to customize what is done in an
	 *         <code>RvElementGCStructureListener</code>)
	 */
	@Override
	public boolean isActionInitiator() {
		return m_isActionInitiator;
	}

	/**
	 *	Return column 'TaskProgress' index
	 */
	public int taskProgressColumnIndex() {
		return m_taskProgressColumnId;
	}

	/**
	 * Constructor
	 *
	 */
	public RvElementGCBrowser(RvElementGCStructure structure, RvTreeTableModel aModel, RvConfigurationManager resourceManager, boolean bSortable, int tableRowHeight, RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager, List<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager) {

		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);

		// find column id of progress task (doesn't change, do it once)
		String[] fieldNames = aModel.getFieldNames();
		// There is no break, so if the name appears twice the last index wins.
		for(int i=0; i<fieldNames.length; ++i) {
			if(fieldNames[i].equals(taskProgressMethodName)) {
				m_taskProgressColumnId = i;
			}
		}

		m_structure = structure;

		// init renderer
		int taskProgressColInd = taskProgressColumnIndex();
		if(taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(this);
			try {
				// A failure here is logged only at debug level, and the column keeps its default
				// renderer.
				getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch(Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}				
	}

	// ///////////////////////////////////////////////////////////
	// RvElementGCStructureListener implantation
	// ///////////////////////////////////////////////////////////
	@Override
	public void structureModified(RvElementGCStructureEvent e) {
		// Events caused by this browser's own selection notification are ignored. Without this,
		// the tree would be rebuilt and the selection cleared while the user is selecting.
		if (isActionInitiator()) {
			return;
		}
		
		// get the data structure to update the treeTable
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();

		// and update it
		// Update with the re-sort
		update(treeTableObjectStructure, true, true);

		TreeSelectionModel selectionModel= getTreeSelectionModel();
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		// The rebuilt tree starts with no selection.
		selectionModel.removeSelectionPaths(selectedPaths);
	}

	@Override
	public void structureModifiedLight(RvElementGCStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}		

		repaint();
	}
	
	@Override
	public void elementGCAdded(RvElementGCStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
		
		RvConfigurationManager mgr = e.dataManager();
		// The event must carry the item under "ITEM". Without it the tree is not refreshed at all.
		RvElementGCItem item = (RvElementGCItem) mgr.getConfigurationItem("ITEM");
		if(item==null) {
			return;
		}

		// get the data structure to update the treeTable
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();

		// and update it
		// Update with the re-sort
		update(treeTableObjectStructure, true, true);

		RvTreeTableModel model= getRvTreeTableModel();			
		TreeSelectionModel selectionModel= getTreeSelectionModel();	
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		selectionModel.removeSelectionPaths(selectedPaths);

		// Selects the row of the added item after the rebuild. When the item has no node, the
		// selection stays empty.
		RvTreeTableNode newChild = model.getTreeTableComponentNode(item, null);
		if(newChild != null) {
			TreeTableNode[] pathToRoot = model.getPathToRoot(newChild);
			TreePath path = new TreePath(pathToRoot);
			selectionModel.addSelectionPath(path);
		}
	}
	
	@Override
	public void elementGCRemoved(RvElementGCStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}

		RvConfigurationManager mgr = e.dataManager();
		// The removed item must be present under "ITEM", otherwise the tree is left unchanged.
		RvElementGCItem item = (RvElementGCItem) mgr.getConfigurationItem("ITEM");
		if(item==null) {
			return;
		}
		
		// get the data structure to update the treeTable
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();

		// and update it
		// Update with the re-sort
		update(treeTableObjectStructure, true, true);
		
		TreeSelectionModel selectionModel= getTreeSelectionModel();			
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		selectionModel.removeSelectionPaths(selectedPaths);
	}

	@Override
	public void elementGCModified(RvElementGCStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}		
		
		repaint();
	}
	
	// ///////////////////////////////////////////////////////////
	// TreeSelectionListener implantation
	// ///////////////////////////////////////////////////////////

	/**
	 * Called when the user choice an element in the tree table
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Get the selected path (the last one)
		m_selectedTreePath = e.getNewLeadSelectionPath();
		// A null lead path means the selection was emptied. The node is reset and the selection
		// manager is not notified.
		if (m_selectedTreePath == null) {
			m_selectedNode = null;
			return;
		}
		m_selectedNode = (RvTreeTableNode) m_selectedTreePath
				.getLastPathComponent();
		// Get the user object associated to this node
		RvTreeTableUserObject userObject = m_selectedNode
				.getTreeTableUserObject();

		// Get the component associated to this user object
		Object data=userObject.getTreeTableComponent();

		// for a blank, do nothing
		if(data==null) {
			return;
		}

		// else, update the selected node
		if (data instanceof orys.view.platines.RvElementGCStructureNode) {
			RvElementGCItem item = ((RvElementGCStructureNode)data).item();

			// Notify selection to the application state manager
			setActionInitiator(true);
			RvSelectionManager.getCurrent().selectElement(item);
			setActionInitiator(false);
		}
		else {
			// Notify deselection to the application state manger
			setActionInitiator(true);
			RvSelectionManager.getCurrent().deselectAllElements();
			setActionInitiator(false);
		}


	}


	/**
	 * Needless KeyListener implantation
	 */
	@Override
	public void keyPressed(KeyEvent e) { }

	/**
	 * Needless KeyListener implantation
	 */
	@Override
	public void keyReleased(KeyEvent e) { }

	/**
	 * Needless KeyListener implantation
	 */	
	@Override
	public void keyTyped(KeyEvent e) { }

	// ///////////////////////////////////////////////////////////
	// ActionListener implantation
	// ///////////////////////////////////////////////////////////

	// Nothing to do
	@Override
	public void actionPerformed(ActionEvent e) {

	}

	// ///////////////////////////////////////////////////////////
	// RvTreeTable methods
	// ///////////////////////////////////////////////////////////

	@Override
	protected void actionToPerformBeforeFilter() {

		// The current selection manager may be null, for example before one exists, so it is
		// checked first.
		if (RvSelectionManager.getCurrent() != null) {
			RvSelectionManager.getCurrent().deselectAllElements();
		}
	}

	/**
	 * No selection path update is needed
	 */
	@Override
	protected Runnable updateSelectionPathFunction() {
		// An empty task: after an update, no earlier selection path is restored.
		return new Runnable() {

			@Override
			public void run() {
			}
		};
	}


	@Override
	public void mousePressed(MouseEvent e) {
		
		// Captured before super.mousePressed, which may change m_selectedNode.
		RvTreeTableNode previouslySelectedNode = m_selectedNode;
		
		super.mousePressed(e);
		if(SwingUtilities.isLeftMouseButton(e)) {
			// The status changes only when the click lands on the row that was already selected,
			// so the first click on a row just selects it.
			if(previouslySelectedNode==m_selectedNode) { // in the case of no selection, first click is only to select treetable node						
					int column = getSelectedColumn();
					
					// getSelectedColumn gives -1 when nothing is selected. The last column is
					// excluded.
					if((column>-1) && (column < getColumnCount() - 1)) {				
						
						TableColumn selectedCol = getColumnModel().getColumn(column);
						String headerVal = (String) selectedCol.getHeaderValue();
						// The header is matched against translated text, so this depends on the
						// active language's string for that key.
						if(headerVal.equals(RvTranslation.getString("RvTreeTable.header.Planeitesurf"))) {
							
					          RvTreeTableUserObject selectedUserObj = (RvTreeTableUserObject)m_selectedNode.getUserObject();					          
					          // Rows whose component is not an element node yield null here and
					          // are left unchanged.
					          Object component = selectedUserObj.getTreeTableComponent();
					          RvElementGCStructureNode concernedStructureNode = component instanceof RvElementGCStructureNode ? (RvElementGCStructureNode)component : null;
					          RvElementGCItem elem = concernedStructureNode!=null ? concernedStructureNode.item():null;
					        								
								if(elem!=null) {							
									// Each qualifying click advances the planeity status index by
									// one, for example from 2 to 3.
									elem.setSurfacePlaneityStatusIndex_DUM(elem.surfacePlaneityStatusIndex()+1);
									elem.setDateModified(new Date(), false);
									elem.fireEventSpecificDataModified(false);										
									repaint();
								}						
						}
					}							
			}
		}
	}

	
	
	
	// ///////////////////////////////////////////////////////////
	// RvSelectionListener implementation
	// ///////////////////////////////////////////////////////////
	@Override
	public void onEventSelection(RvSelectionEvent event) {
		RvSelectionEvent.SelectionEventType type = event.type();
		switch (type) {
		case SELECTION_CHANGED:

			// Only SELECTION_CHANGED is handled, and every other selection event type is ignored.
			RvGroupBrowser.acknowledgeSelectionModification(event, this, null, null);
			break;

		default:
			break;
		}
	}

}
