/*
 * Shows coactivities as rows of a tree table and keeps that view in step with planning events. The
 * browser holds a coactivity structure; import, activity, volume and data events rebuild the tree
 * from that structure's toTreeTableUserObjectStructure and then clear the selection, while a light
 * structure event only repaints. Each of these handlers returns at once while the browser is
 * flagged as the action initiator. Selecting a row records the selected path and node, and a right
 * click on columns 1 to 4 opens a popup menu for the first or second activity or volume of the
 * clicked coactivity. Scenario, kinematic, animated-object, remote-control, key and action
 * callbacks do nothing.
 */
package planning.my4DElement.coactivities;

import app.appstate.RvSelectionManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.volumes.RvMy4DVolume;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

public class RvMy4DCoActivityBrowser extends RvTreeTable implements RvMy4DPlanningListener,RvStructureFilterListener,ActionListener {

	/**
	 * The model field name whose column index is stored as the task-progress column.
	 */
	private final static String taskProgressMethodName = "getTaskProgress";

	private RvMy4DCoActivityStructure m_structure = null;

	/**
	 * While true, every planning event handler that reacts here returns without touching the view.
	 */
	private boolean m_isActionInitiator = false;
	@Override
	public void setActionInitiator(boolean val) {m_isActionInitiator = val;}
	@Override
	public boolean isActionInitiator() {return m_isActionInitiator;}

	/**
	 * Stays -1 when no model field name equals taskProgressMethodName; the loop does not break, so
	 * with duplicate names the last matching index wins.
	 */
	private int m_taskProgressColumnId = -1;
	public int taskProgressColumnIndex() {return m_taskProgressColumnId;}

	/**
	 * Passes the model and the configuration managers to the superclass, then looks up the
	 * task-progress column in the model's field names.
	 */
	public RvMy4DCoActivityBrowser(
			RvMy4DCoActivityStructure structure,
			RvTreeTableModel aModel,
			String[] tableStructure,
			RvConfigurationManager resourceManager,
			boolean bSortable,
			int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager,
			RvConfigurationManager columnWidthManager,
			ArrayList<RvConfigurationManager> tableTitleRenderer,
			RvConfigurationManager rendererManager
			) {
		super(aModel,resourceManager,bSortable, tableRowHeight,columnRendererLinkManager,columnWidthManager,tableTitleRenderer,rendererManager);
		String[] fieldNames = aModel.getFieldNames();
		// For example, field names {"getName", "getTaskProgress"} set the column index to 1.
		for(int i=0; i<fieldNames.length; i++)
		{
			if(fieldNames[i].equals(taskProgressMethodName)) m_taskProgressColumnId = i;
		}
		m_structure = structure;
	}




	/**
	 * Same setup as the other constructor, but builds the superclass with a given tree cell
	 * renderer and row height instead of configuration managers.
	 */
	public RvMy4DCoActivityBrowser(
			RvMy4DCoActivityStructure structure,
			RvTreeTableModel aModel,
			TreeCellRenderer cellRenderer,
			int tableRowHeight) {
		super(aModel,cellRenderer,tableRowHeight);
		String[] fieldNames = aModel.getFieldNames();
		for(int i=0; i<fieldNames.length; i++)
		{
			if(fieldNames[i].equals(taskProgressMethodName)) m_taskProgressColumnId = i;
		}
		m_structure = structure;
	}



	/**
	 * Called whenever the planning structure is modified.
	 */
	@Override
	public void structureModified(RvMy4DPlanningEvent e) {
		// Does the same work as performFullUpdate: rebuild from the structure, then clear the
		// selection.
		if(isActionInitiator()) return;

		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);

		TreeSelectionModel selectionModel = getTreeSelectionModel();
		TreePath []selectedPaths = selectionModel.getSelectionPaths();
        selectionModel.removeSelectionPaths(selectedPaths);
	}

	/**
	 * Called whenever the planning structure is modified.
	 */
	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e) {
		if(isActionInitiator()) return;
		// A light change only repaints; the tree is not rebuilt and the selection is kept.
		repaint();
	}

	@Override
	protected Runnable updateSelectionPathFunction() {
		// Hands the superclass a runnable that does nothing for its selection-path update step.
		return () -> {};
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Takes the lead path of the new selection; it is null when the selection is cleared, and
		// then the stored node is cleared too.
		m_selectedTreePath = e.getNewLeadSelectionPath();
		if (m_selectedTreePath  == null) {
			m_selectedNode = null; return;
		}

		m_selectedNode = ((RvTreeTableNode)m_selectedTreePath.getLastPathComponent());
		m_structure.appState();
		RvTreeTableUserObject userObject = m_selectedNode.getTreeTableUserObject();
		Object data = userObject.getTreeTableComponent();
		// Rows whose user object has no component stop here; the root built by the structure is
		// created with a null component.
		if(data==null) return;
		// we have received a click on a specific row
		if(data instanceof RvMy4DCoActivityStructureNode) {
			RvMy4DCoActivityStructureNode node = (RvMy4DCoActivityStructureNode)data;
			node.coactivity();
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
		// Before filtering, clears the application-wide element selection, but only if a current
		// selection manager exists.
		if(RvSelectionManager.getCurrent()!=null) RvSelectionManager.getCurrent().deselectAllElements();
	}

	/**
	 * Called whenever a new planning has been imported.
	 */
	@Override
	public void planningImported(RvMy4DPlanningEvent e) {
		if(isActionInitiator()) return;
		performFullUpdate();
	}

	/**
	 * Called whenever an activity has been modified.
	 */
	@Override
	public void activityModified(RvMy4DPlanningEvent e) {
		if(isActionInitiator()) return;
		performFullUpdate();
	}


	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {

	}

	/**
	 * Called whenever a volume has been modified.
	 */
	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {
		if(isActionInitiator()) return;
		performFullUpdate();
	}

	/**
	 * Called whenever a volume has been deleted.
	 */
	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {
		if(isActionInitiator()) return;
		performFullUpdate();
	}

	/**
	 * Called whenever activities have been modified.
	 */
	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {
		if(isActionInitiator()) return;
		performFullUpdate();
	}


	/**
	 * Builds a fresh tree-table structure from the current coactivity list, hands it to update,
	 * and then removes every selected path so no row stays selected after the rebuild.
	 */
	private void performFullUpdate()
	{
		RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
		update(treeTableObjectStructure, true, true);

		TreeSelectionModel selectionModel = getTreeSelectionModel();
		TreePath []selectedPaths = selectionModel.getSelectionPaths();
        selectionModel.removeSelectionPaths(selectedPaths);
	}

	/**
	 * On a right click, shows a popup menu for the activity or volume of the clicked column.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());
		// Row and column come from the table's current selection after the superclass has handled
		// the press, not from the mouse coordinates.
		int row = getSelectedRow();
		int column = getSelectedColumn();
		// Only the right button (BUTTON3) leads to a popup; other buttons do nothing more here.
		switch (e.getButton()) {
		case MouseEvent.BUTTON3:
			TreePath path = getPathForRow(row);
			// Rows with no tree path, such as a selected row of -1, get no menu.
			if(path==null) break;
			RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
			RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
			if(rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DCoActivityStructureNode) {
				RvMy4DCoActivityStructureNode coactivityNode = (RvMy4DCoActivityStructureNode) rvTreeTableUserObject.getTreeTableComponent();
				RvMy4DCoActivityElement coactivity = coactivityNode.coactivity();

				// Columns map as 1 first activity, 2 first volume, 3 second activity, 4 second
				// volume; the size checks prevent index errors, e.g. a coactivity with one
				// activity shows nothing for a right click on column 3.
				if(column==1 && coactivity.getActivityList().size()>0) { // activity 1
					RvMy4DActivityNode activity1 = coactivity.getActivityList().get(0);
					if(activity1!=null) {
						RvPopupMenu popupMenu = new RvPopupMenu(activity1,this);
						popupMenu.show(e.getComponent(), (int)mousePosition.x,(int)mousePosition.y);
					}
				}
				else if(column==2 && coactivity.getVolumeList().size()>0) { // volume 1
					RvMy4DVolume volume1 = coactivity.getVolumeList().get(0);
					if(volume1!=null) {
						// For volumes, the volume's item, not the volume itself, is given to the
						// menu.
						RvPopupMenu popupMenu = new RvPopupMenu(volume1.getItem(),this);
						popupMenu.show(e.getComponent(), (int)mousePosition.x,(int)mousePosition.y);
					}
				}
				else if(column==3 && coactivity.getActivityList().size()>1) { // activity 2
					RvMy4DActivityNode activity2 = coactivity.getActivityList().get(1);
					if(activity2!=null) {
						RvPopupMenu popupMenu = new RvPopupMenu(activity2,this);
						popupMenu.show(e.getComponent(), (int)mousePosition.x,(int)mousePosition.y);
					}
				}
				else if(column==4 && coactivity.getVolumeList().size()>1) { // volume 2
					RvMy4DVolume volume2 = coactivity.getVolumeList().get(1);
					if(volume2!=null) {
						RvPopupMenu popupMenu = new RvPopupMenu(volume2.getItem(),this);
						popupMenu.show(e.getComponent(), (int)mousePosition.x,(int)mousePosition.y);
					}
				}

			}
		}

	}


	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {
		// Data import is treated like a planning import: a full rebuild unless this browser
		// started the action.
		if(isActionInitiator()) return;
		performFullUpdate();
	}


	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {

	}


	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {

	}


	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {

	}

	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {

	}


	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {

	}


	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {

	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void itemModified(RvMy4DPlanningEvent e) {

	}


	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) {

	}


	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) {

	}


	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) {

	}


	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {

	}


	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) {

	}


	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {

	}

}
