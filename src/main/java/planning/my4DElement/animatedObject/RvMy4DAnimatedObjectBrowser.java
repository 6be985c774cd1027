/*
 * Shows the animated objects of a 4D planning as a tree table and keeps that view in step with an
 * RvMy4DAnimatedObjectStructure. The structure calls the listener methods here. Unless the
 * action-initiator flag is set, each one rebuilds the rows from the structure's tree-table form
 * and then clears the tree selection; the light variant only repaints. Mouse presses push the
 * clicked animated object into the application selection and, on the right button, open a popup
 * menu for it. locateAnimatedObjectInAnimatedObjectTab selects a given object's row and brings the
 * module's animated-objects tab to the front.
 */
package planning.my4DElement.animatedObject;

import algo.IRvElement4D;

import app.appstate.RvSelectionManager;
import app.de.RvDEElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import planning.RvMy4DModule;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

public class RvMy4DAnimatedObjectBrowser extends RvTreeTable implements
		RvMy4DAnimatedObjectStructureListener, RvStructureFilterListener,
		ActionListener {
	/**
	 * Field name whose column index is cached in m_taskProgressColumnId; it is matched by exact
	 * string equality against the model's field names.
	 */
	private static final String taskProgressMethodName = "getTaskProgress";
	private RvMy4DAnimatedObjectStructure m_structure = null;
	/**
	 * While true, every structure callback in this class returns at once, so the tree is neither
	 * rebuilt nor repainted for that event.
	 */
	private boolean m_isActionInitiator = false;

	@Override
	public void setActionInitiator(boolean val) {
		m_isActionInitiator = val;
	}

	@Override
	public boolean isActionInitiator() {
		return m_isActionInitiator;
	}

	/**
	 * Column of the task-progress field, or -1 when the model has no such field; it is set only by
	 * the constructors.
	 */
	private int m_taskProgressColumnId = -1;


	/**
	 * @return the m_taskProgressColumnId
	 */
	public int taskProgressColumnIndex() {
		return m_taskProgressColumnId;
	}
	 
	public RvMy4DAnimatedObjectBrowser(RvMy4DAnimatedObjectStructure structure, RvTreeTableModel aModel, String[] tableStructure,
			RvConfigurationManager resourceManager, boolean bSortable,
			int tableRowHeight,RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager, ArrayList<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager) {

		super(aModel, resourceManager, bSortable,  tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
		
		// Scans every field name without breaking, so if the name appears more than once the last
		// index wins; for {"getName", "getTaskProgress"} the id becomes 1.
		String[] fieldNames = aModel.getFieldNames();
		for (int i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equals(taskProgressMethodName)) {
				m_taskProgressColumnId = i;
			}
		}
		
		
		m_structure = structure;
	}

	public RvMy4DAnimatedObjectBrowser(RvMy4DAnimatedObjectStructure structure, RvTreeTableModel aModel,
			TreeCellRenderer cellRenderer, int tableRowHeight) {

		super(aModel, cellRenderer, tableRowHeight);
		
		// Same column lookup as the other constructor; this one hands a tree cell renderer to the
		// superclass instead of the configuration managers.
		String[] fieldNames = aModel.getFieldNames();
		for (int i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equals(taskProgressMethodName)) {
				m_taskProgressColumnId = i;
			}
		}
		
		m_structure = structure;
	}

	@Override
	protected Runnable updateSelectionPathFunction() {
		// The returned Runnable has an empty body, so running it changes nothing.
		return () -> {
		};
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {

		// Returns the last path element of the selection.
		// This method is useful only when the selection model allows a single
		// selection.

		m_selectedTreePath = e.getNewLeadSelectionPath();

		// A cleared selection has no lead path; the node is reset too, so it never keeps pointing
		// at a row that is no longer selected.
		if (m_selectedTreePath == null) {
			m_selectedNode = null;
			return;
		}

		m_selectedNode = (RvTreeTableNode) m_selectedTreePath
				.getLastPathComponent();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	protected void actionToPerformBeforeFilter() {
		// Empties the application-wide selection before each filter run; nothing happens when no
		// selection manager is current.
		if (RvSelectionManager.getCurrent() != null) {
			RvSelectionManager.getCurrent().deselectAllElements();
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
	public void structureModified(RvMy4DAnimatedObjectStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
		// The whole tree is regenerated from the structure's current state, and the selection is
		// then removed because its paths were taken from the rows that existed before the rebuild.
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);
		TreeSelectionModel selectionModel = getTreeSelectionModel();
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		selectionModel.removeSelectionPaths(selectedPaths);
	}
	
	@Override
	public void structureModifiedLight(RvMy4DAnimatedObjectStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
		// A light change only redraws the existing rows, with no rebuild and no change to the
		// selection.
		repaint();
	}

	@Override
	public void animatedObjectCreated(RvMy4DAnimatedObjectStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
		// Rebuilds and clears the selection exactly as structureModified does; the event's object
		// is not read, because the new row comes from the structure itself.
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);
		TreeSelectionModel selectionModel = getTreeSelectionModel();
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		selectionModel.removeSelectionPaths(selectedPaths);	
	}

	@Override
	public void animatedObjectModified(RvMy4DAnimatedObjectStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
		// Object modifications also cause a full rebuild here, not just a repaint.
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);
		TreeSelectionModel selectionModel = getTreeSelectionModel();
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		selectionModel.removeSelectionPaths(selectedPaths);
	}

	@Override
	public void animatedObjectDeleted(RvMy4DAnimatedObjectStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
		// Deletion likewise rebuilds from the structure, which removes the object's node before
		// calling this method.
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);
		TreeSelectionModel selectionModel = getTreeSelectionModel();
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();
		selectionModel.removeSelectionPaths(selectedPaths);
	}

	public void locateAnimatedObjectInAnimatedObjectTab(RvMy4DModule module, IRvElement4D animatedObject) {
		// When either argument is null, nothing happens, not even the tab switch.
		if (animatedObject == null || module == null) {
			return;
		}
		// Walks the rows currently in the table from the top and matches objects by reference;
		// only the first matching row is selected and expanded.
		for (int i = 0 ; i < this.getRowCount() ; i++) {
			TreePath path = getPathForRow(i);
			RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
			RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
			if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DAnimatedObjectStructureNode) {
				RvMy4DAnimatedObjectStructureNode animatedObjectStructNode = (RvMy4DAnimatedObjectStructureNode) rvTreeTableUserObject.getTreeTableComponent();
				IRvElement4D currentAnimatedObject = animatedObjectStructNode.getAnimatedObject();
				if (currentAnimatedObject == animatedObject) {
					setRowSelectionInterval(i,i);
					this.expandPath(path);
					break;
				}
			}
		}
		
		// The tab switch happens whether or not a row matched; the map must hold an id under this
		// tab title, because the Integer is unboxed.
		HashMap<String, Integer> tabbedPaneIdHashMap = module.getTabbedPaneIdHashMap();
		JTabbedPane tabPane = module.getTabPane();
		tabPane.setSelectedIndex(tabbedPaneIdHashMap.get("Objets Animés"));
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		// Called first so the superclass's handling of the press is done before the selected row
		// is read below.
		super.mousePressed(e);

		// The event coordinates are relative to e.getComponent(), which is why the popup is later
		// shown on that component at these values cast back to ints.
		Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());

		int row = this.getSelectedRow();
		this.getSelectedColumn();
		
		TreePath path = getPathForRow(row);
		// No row selected (e.g. click below the last row)
		if (path == null) {
			return;
		}
		RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();	
		RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();

		IRvElement4D animatedObject = null;
		
		// Only rows backed by an animated-object node yield an object, and only RvDEElement
		// objects are also sent to the current selection manager.
		if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DAnimatedObjectStructureNode) {
			RvMy4DAnimatedObjectStructureNode animatedObjectNode = (RvMy4DAnimatedObjectStructureNode) rvTreeTableUserObject.getTreeTableComponent();
			animatedObject = animatedObjectNode.getAnimatedObject();
			if (animatedObject instanceof RvDEElement) {
				RvDEElement element = (RvDEElement) animatedObject;
				app.appstate.RvSelectionManager.getCurrent().selectElement(element);
			}
		}
		

		
		// Only the right button (BUTTON3) acts. It opens a popup for any animated object found
		// above, whether or not it is an RvDEElement; other buttons do nothing here.
		switch (e.getButton()) {
		case MouseEvent.BUTTON3:

			if (animatedObject != null) {
				RvPopupMenu popupMenu = new RvPopupMenu(animatedObject, this);
				popupMenu.show(e.getComponent(), (int) mousePosition.x, (int) mousePosition.y);
			}
			
			break;
		}

	}

}
