/*
 * Shows the remote control object structure as a tree table and keeps it in step with that
 * structure's events. Full, creation, modification and deletion events rebuild the rows from
 * m_structure.toTreeTableUserObjectStructure() and then clear the selection, while light
 * modifications only repaint. Every one of these callbacks does nothing while the action-initiator
 * flag is true. A mouse press on a structure node selects its transformable item in the current
 * selection manager, and a right click also opens a popup for that element. browseToAnimatedObject
 * selects and expands the row holding a given element.
 */
package planning.my4DElement.remoteControlObject;

import app.de.RvDEElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import main.MySurveyAppState;

import planning.IHM.My4DAnimatedObjectDrivingPanel;
import planning.IHM.My4DAnimatedObjectDrivingSettingPanel;
import planning.RvMy4DModule;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * Arbre des structures de remote control object.
 */


public class RvMy4DRemoteControlObjectBrowser extends RvTreeTable
    implements RvMy4DRemoteControlObjectStructureListener, RvStructureFilterListener, ActionListener {

	/**
	 * Field name looked up among the model's field names to find which column shows task progress.
	 */
	private static final String taskProgressMethodName = "getTaskProgress";

	/**
	 * Structure mirrored by this view. It is set by both constructors, rebuilt from in the
	 * listener callbacks, and read for its app state in mousePressed.
	 */
	private RvMy4DRemoteControlObjectStructure            m_structure         = null;
	/**
	 * determine l'appui sur les actions  qui modifie l'etat du structure. Dans ce cas, une notification
	 * ne doit pas etre donne au structure.
	 */
	private boolean                m_isActionInitiator = false;
	/**
	 * While this is true, all five structure listener callbacks below return at once without
	 * rebuilding or repainting.
	 */
	public void		setActionInitiator(boolean val) { m_isActionInitiator	     = val; }
	public boolean	isActionInitiator() 			{ return m_isActionInitiator; }


	/**
	 * Stays -1 when no model field is named getTaskProgress, otherwise holds that field's index.
	 */
	private int	m_taskProgressColumnId = -1;

	public                       int   taskProgressColumnIndex() 		{ return m_taskProgressColumnId; }

	/**
	 * constructeur
	 */
	public RvMy4DRemoteControlObjectBrowser (RvMy4DRemoteControlObjectStructure structure,
			RvTreeTableModel aModel, String[] tableStructure,
			RvConfigurationManager resourceManager,
			boolean bSortable, 
			int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager,
			RvConfigurationManager columnWidthManager,
			ArrayList<RvConfigurationManager> tableTitleRenderer,
			RvConfigurationManager rendererManager)
	{ 

		// The base table is built first, then the field names are scanned. If the name occurs
		// twice the last index wins, so fields {"getName", "getTaskProgress"} give column 1.
		super(aModel, resourceManager, bSortable, tableRowHeight, 
				columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);

		// positionnement de ces differents champs indexes
		String[] fieldNames      = aModel.getFieldNames();
		for (int i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equals(RvMy4DRemoteControlObjectBrowser.taskProgressMethodName)) m_taskProgressColumnId = i;
		}
		m_structure = structure;
	}

	/**
	 * Variant built from a tree cell renderer instead of configuration managers. It finds the
	 * task-progress column the same way.
	 */
	public RvMy4DRemoteControlObjectBrowser(RvMy4DRemoteControlObjectStructure structure, RvTreeTableModel aModel, TreeCellRenderer cellRenderer,
			int tableRowHeight) {

		super(aModel, cellRenderer, tableRowHeight);
		String[] fieldNames      = aModel.getFieldNames();
		for (int i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equals(RvMy4DRemoteControlObjectBrowser.taskProgressMethodName)) m_taskProgressColumnId = i;
		}
		m_structure = structure;
	}


	/**
	 * Affiche un panel de parametrage de pilotage d'element animated
	 * @param remoteControlObject
	 */
	public void animatedObjectDrivingSetting(RvMy4DModule module, My4DynScenarioElement remoteControlObject)
	{
		// A new panel is built and shown on each call, and no reference to it is kept.
		My4DAnimatedObjectDrivingSettingPanel panel = new My4DAnimatedObjectDrivingSettingPanel(module, remoteControlObject);
	    panel.setVisible(true);
	    panel.pack();		
	}
	
	/**
	 * Affiche un panel de pilotage de l'element animated
	 * @param remoteControlObject
	 */
	public void animatedObjectDriving(RvMy4DModule module, My4DynScenarioElement remoteControlObject)
	{
		// Like animatedObjectDrivingSetting, a fresh driving panel is created, shown and then
		// packed on each call.
		My4DAnimatedObjectDrivingPanel panel = new My4DAnimatedObjectDrivingPanel(module, remoteControlObject);
	    panel.setVisible(true);
	    panel.pack();		
	}
	
	/**
	 * Supplies an empty runnable, so the selection-path update hook does nothing for this browser.
	 */
	@Override
	protected Runnable updateSelectionPathFunction() { return () -> {};	}

	/****************************************************************************************************************************
	 * Implementation de RvTreeSelectionListener
	 ***************************************************************************************************************************/
	public void valueChanged(TreeSelectionEvent e) {

		// The new lead path is null when the selection is cleared, and then the selected node is
		// reset too.
		m_selectedTreePath   = e.getNewLeadSelectionPath();
		if (m_selectedTreePath == null) {
			m_selectedNode   = null;
			return;
		}

		m_selectedNode   = (RvTreeTableNode) m_selectedTreePath.getLastPathComponent();	
	}

	/**
	 * Key events are accepted and ignored.
	 */
	public void keyPressed (KeyEvent e) {}
	public void keyReleased (KeyEvent e) {}
	public void keyTyped (KeyEvent e) {}

	/**
	 * Action events are accepted and ignored.
	 */
	public void actionPerformed (ActionEvent e) {
	}

	@Override
	protected void actionToPerformBeforeFilter() {

		// Clears the current selection manager's selected elements before filtering. Nothing is
		// done when there is no current manager.
		if (app.appstate.RvSelectionManager.getCurrent() != null) app.appstate.RvSelectionManager.getCurrent().deselectAllElements();
	}


	/**
	 * Implementation de RvMy4DRemoteControlObjectStructureListener
	 * @param e
	 */
	public void structureModified          (RvMy4DRemoteControlObjectStructureEvent e) {

		// Rebuilds the whole tree from the structure, then removes every selected path so that no
		// selection from before the rebuild remains.
		if (isActionInitiator() == true) return;
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);

		// update du selection model
		TreeSelectionModel selectionModel = getTreeSelectionModel();			
		TreePath 		   selectedPaths[]= selectionModel.getSelectionPaths();			
		selectionModel.removeSelectionPaths(selectedPaths);			
	}
	/**
	 * Implementation de RvMy4DRemoteControlObjectStructureListener
	 * @param e
	 */
	public void structureModifiedLight     (RvMy4DRemoteControlObjectStructureEvent e) {
		// A light change only repaints, so the rows and the selection are kept.
		if (isActionInitiator() == true) return;

		repaint();
	}
	/**
	 * Implementation de RvMy4DRemoteControlObjectStructureListener
	 * @param e
	 */
	public void remoteControlObjectCreated       (RvMy4DRemoteControlObjectStructureEvent e) {

		// Same rebuild-and-clear-selection sequence as structureModified, applied after an element
		// is created.
		if (isActionInitiator() == true) return;
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);

		// update du selection model
		TreeSelectionModel selectionModel = getTreeSelectionModel();			
		TreePath 		   selectedPaths[]= selectionModel.getSelectionPaths();			
		selectionModel.removeSelectionPaths(selectedPaths);			
	}
	/**
	 * Implementation de RvMy4DRemoteControlObjectStructureListener
	 * @param e
	 */
	public void remoteControlObjectModified (RvMy4DRemoteControlObjectStructureEvent e) {

		// Same rebuild-and-clear-selection sequence, applied after an element is modified.
		if (isActionInitiator() == true) return;
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);

		// update du selection model
		TreeSelectionModel selectionModel = getTreeSelectionModel();			
		TreePath 		   selectedPaths[]= selectionModel.getSelectionPaths();			
		selectionModel.removeSelectionPaths(selectedPaths);

	}
	/**
	 * Implementation de RvMy4DRemoteControlObjectStructureListener
	 * @param e
	 */
	public void remoteControlObjectDeleted (RvMy4DRemoteControlObjectStructureEvent e) {

		// Same rebuild-and-clear-selection sequence, applied after an element is deleted.
		if (isActionInitiator() == true) return;
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);

		// update du selection model
		TreeSelectionModel selectionModel = getTreeSelectionModel();			
		TreePath 		   selectedPaths[]= selectionModel.getSelectionPaths();			
		selectionModel.removeSelectionPaths(selectedPaths);

	}

	/**
	 * Permet de naviguer a un remote control object donne
	 * @param remoteControlObject
	 */
	public void browseToAnimatedObject (My4DynScenarioElement remoteControlObject) {
		
		// Scans the table's current rows in order and compares elements by identity. The first
		// match is selected and expanded, and if nothing matches the selection is left unchanged.
		for (int i = 0; i < getRowCount(); i++) {
			TreePath path = getPathForRow(i);
			RvTreeTableNode node =  (RvTreeTableNode) path.getLastPathComponent();
			RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();			
			
			// Cherche si c'est une structure de remote control object
			if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DRemoteControlObjectStructureNode) {
				
				// Recupere le remote control object
				RvMy4DRemoteControlObjectStructureNode remoteControlObjectStructNode = (RvMy4DRemoteControlObjectStructureNode) rvTreeTableUserObject.getTreeTableComponent();
				My4DynScenarioElement currentRemoteControlObject = remoteControlObjectStructNode.getRemoteControlObject();
				
				if (currentRemoteControlObject == remoteControlObject) {
					setRowSelectionInterval(i, i);
					expandPath(path);
					break;
				}				
			}
		}
	}
	
	
	@Override
	public void mousePressed (MouseEvent e) {

		MySurveyAppState appState = (MySurveyAppState) m_structure.appState();		
		// The base handler runs first. The row used below is the table's selected row after it
		// runs, not one computed from the pointer position.
		super.mousePressed(e);
		Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());		
		
		int row = getSelectedRow();	
		getSelectedColumn();
		
		// No selected row (-1) or no path for it ends the handling before any element is selected
		// or popup shown.
		if (row < 0) return;
		TreePath path = getPathForRow(row);
		if (path == null) return;
		RvTreeTableNode node =  (RvTreeTableNode) path.getLastPathComponent();
		RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
		
		// Cherche si c'est une structure de remote control object
		My4DynScenarioElement remoteControlObject = null; 
		// Only rows backed by a structure node carry an element. Its item is pushed to the
		// selection manager only when it is an RvDEElement.
		if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DRemoteControlObjectStructureNode) {
			
			// Recupere le remote control object
			RvMy4DRemoteControlObjectStructureNode remoteControlObjectNode = (RvMy4DRemoteControlObjectStructureNode) rvTreeTableUserObject.getTreeTableComponent();
			remoteControlObject = remoteControlObjectNode.getRemoteControlObject();
			if (remoteControlObject.getTransformableItem() instanceof RvDEElement)
				app.appstate.RvSelectionManager.getCurrent().selectElement((RvDEElement)remoteControlObject.getTransformableItem());
		}
		
		// Le bouton utilise
		int m_buttonUsed = e.getButton();
		// Only the right button acts, and only on a structure node row. The other buttons fall
		// through with no effect.
		switch (m_buttonUsed) {
		case java.awt.event.MouseEvent.BUTTON3: // clic droit
			// Ouverture du popup qu'il faut associe a un scenario
			if (remoteControlObject != null) { 

				RvPopupMenu popupMenu = new RvPopupMenu (remoteControlObject, this);
				// The popup is placed at the event's x and y, which are relative to the component
				// that received the press.
				popupMenu.show (e.getComponent(), (int)mousePosition.x, (int)mousePosition.y);
			}
			break;
		case java.awt.event.MouseEvent.BUTTON1: // clic gauche	
			break;
		case java.awt.event.MouseEvent.BUTTON2: // clic central
			break;
		default:
			break;

		}

	}
	

}
