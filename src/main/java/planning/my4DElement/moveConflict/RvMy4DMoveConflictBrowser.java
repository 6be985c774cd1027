/*
 * Shows move conflicts as a tree table, one row under an empty root for each node of a shared
 * RvMy4DMoveConflictStructure. Most planning events that the browser reacts to call
 * performFullUpdate, which regenerates the tree from the structure and clears the selection;
 * structureModifiedLight only repaints. Every listener method that does work returns at once while
 * the action-initiator flag is true. A right-click on a move-conflict row opens a popup menu for
 * the scenario or scenario element shown in the clicked column. Tree selection stores the selected
 * path and node, and for co-activity nodes reads their co-activity.
 */
package planning.my4DElement.moveConflict;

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
import planning.my4DElement.coactivities.RvMy4DCoActivityStructureNode;
import planning.my4DElement.scenario.My4DynElement;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

public class RvMy4DMoveConflictBrowser 
					extends RvTreeTable
					implements RvMy4DPlanningListener,
										RvStructureFilterListener,
										ActionListener {
	/**
	 * Exact field name, compared with equals against the model's field names, whose position
	 * becomes the task-progress column index.
	 */
	private static final String taskProgressMethodName = "getTaskProgress";
	private RvMy4DMoveConflictStructure m_structure = null;
	/**
	 * While true, the planning listener methods below skip rebuilding and repainting, so callers
	 * set it around changes they make themselves and reset it afterwards.
	 */
	private boolean m_isActionInitiator = false; 
	public void setActionInitiator(boolean val) { m_isActionInitiator = val;}
	public boolean isActionInitiator() { return m_isActionInitiator;}
	//Column number of the task progress
	private int m_taskProgressColumnId = -1;
	/**
	 * Stays -1 when the model has no field named getTaskProgress; if the name appears more than
	 * once, the last match wins because the scan never stops early.
	 */
	public int taskProgressColumnIndex() { return m_taskProgressColumnId;}
	
	/**
	 * Passes every display setting to RvTreeTable, then finds the task-progress column;
	 * m_structure is assigned only after super returns, so it is still null while the superclass
	 * constructor runs.
	 */
	public RvMy4DMoveConflictBrowser(	RvMy4DMoveConflictStructure structure, 
										RvTreeTableModel aModel, 
										String[] tableStructure,
										RvConfigurationManager resourceManager,
										boolean bSortable,
										int tableRowHeight,
										RvConfigurationManager columnRendererLinkManager,
										RvConfigurationManager columnWidthManager,
										ArrayList<RvConfigurationManager> tableTitleRenderer,
										RvConfigurationManager rendererManager) {
	  super(aModel, 
		    	resourceManager, 
		    	bSortable, 
		    	tableRowHeight,
		    	columnRendererLinkManager,
		    	columnWidthManager,
		    	tableTitleRenderer,
		    	rendererManager);

		// Example: field names {name, getTaskProgress, start} give index 1. equals is called on
		// each entry, so a null field name would throw a NullPointerException.
		String[] fieldNames = aModel.getFieldNames();
		  for (int i=0;i<fieldNames.length;i++) {
				  if (fieldNames[i].equals(taskProgressMethodName))
				  {
					  m_taskProgressColumnId = i;
				  }
		  }
		  
		  m_structure = structure;
	  }

	  /**
	   * Creates a new RvMy4DMoveConflictBrowser object. 
	   * @param aModel RvTreeTableModel : model for the tree
	   */ 
	  public RvMy4DMoveConflictBrowser(	RvMy4DMoveConflictStructure structure, 
			  							RvTreeTableModel aModel, 
			  							TreeCellRenderer cellRenderer,
	  									int tableRowHeight) {
		  
	    // Same task-progress lookup and structure binding as the other constructor, with a
	    // caller-supplied cell renderer instead of configuration managers.
	    super(aModel, cellRenderer, tableRowHeight);
	    
	    String[] fieldNames = aModel.getFieldNames();
	    for (int i=0;i<fieldNames.length;i++) {
	    	if (fieldNames[i].equals(taskProgressMethodName))
	    	{
	    		m_taskProgressColumnId = i;
	    	}
	    }
	    m_structure = structure;
	  }

	  /*
	   * (non-Javadoc)
	   * @see planning.RvMy4DPlanningListener#structureModified(planning.RvMy4DPlanningEvent)
	   */
	  public void structureModified(RvMy4DPlanningEvent e) {
		  // Ignores the event while this browser is the initiator, so its own changes do not
		  // trigger a rebuild.
		  if (isActionInitiator())
			  return;

				// Rebuilds the whole tree from the structure's current node list rather than
				// patching rows; the steps match performFullUpdate.
				RvTreeTableUserObjectStructure treeTableObjectStructure =	m_structure.toTreeTableUserObjectStructure();
				// Updates tree
				update(treeTableObjectStructure,true,true);
				// Cleans selection
	    	TreeSelectionModel selectionModel = getTreeSelectionModel();
	    	// Every selected path is removed after the rebuild, so no selection carries over to
	    	// the new tree.
	    	TreePath[] selectedPaths = selectionModel.getSelectionPaths();
	    	selectionModel.removeSelectionPaths(selectedPaths);
	  }

	  /*
	   * (non-Javadoc)
	   * @see planning.RvMy4DPlanningListener#structureModifiedLight(planning.RvMy4DPlanningEvent)
	   */
	  public void structureModifiedLight(RvMy4DPlanningEvent e) {
		  // The light variant keeps the existing rows and only repaints, so cell values are read
		  // again without rebuilding nodes.
		  if (isActionInitiator())
			  return;
		  
		  repaint();
	  }
	  
	  /**
	   * Implements TreeSelectionListener interface
	   * @param e TreeSelectionEvent
	   */
	  public void valueChanged(TreeSelectionEvent e) {
	    // Tree node selected
	    m_selectedTreePath = e.getNewLeadSelectionPath();
	    
	    // A null lead path means the selection was cleared; the node is reset too so it never
	    // refers to an old row.
	    if (m_selectedTreePath == null) {
	      // nothing there
	      m_selectedNode = null;
	      return;
	    }
	    // Casts assume every tree path component is an RvTreeTableNode.
	    m_selectedNode =  (RvTreeTableNode) m_selectedTreePath.getLastPathComponent();
	    
	    m_structure.appState();

	    
	    RvTreeTableUserObject userObject =
	    		m_selectedNode.getTreeTableUserObject();
	    // The root user object is built with null data, so selecting the root stops at the
	    // following check.
	    Object data = userObject.getTreeTableComponent();

	    if (data == null) {
	      return;
	    }
	    
	    //Only the coactivities selection is handled here
	    if (data instanceof RvMy4DCoActivityStructureNode) {
	    	RvMy4DCoActivityStructureNode node = (RvMy4DCoActivityStructureNode)data;
	    	node.coactivity();
	    }

	  }

	  /* (non-Javadoc)
	   * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	   */
	  public void keyPressed(KeyEvent e) {
	  }
	
	  /* (non-Javadoc)
	   * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	   */
	  public void keyReleased(KeyEvent e) {
	  }
	
	  /* (non-Javadoc)
	   * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	   */
	  public void keyTyped(KeyEvent e) {
	  }

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Runs before a filter is applied and clears all planning selections, but only when a current
	 * selection manager exists.
	 */
	@Override
	protected void actionToPerformBeforeFilter() {
	    // Cleans all selections from planning
		if (RvSelectionManager.getCurrent() != null)
		{
			RvSelectionManager.getCurrent().deselectAllElements();
		}
	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#planningImported(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void planningImported(RvMy4DPlanningEvent e) {
		if (isActionInitiator())
			return;
		
		performFullUpdate();
	}
	
	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#activityModified(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void activityModified(RvMy4DPlanningEvent e) {
		if (isActionInitiator())
			return;

		performFullUpdate();
	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#volumeCreated(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {
		//No effect on the browser
	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#volumeModified(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {
		if (isActionInitiator())
			return;
		
		performFullUpdate();
	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#volumeDeleted(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {
		if (isActionInitiator())
			return;

		performFullUpdate();
	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#activitiesModified(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {
		if (isActionInitiator())
			return;

		performFullUpdate();
	}

	/**
	 * Regenerates the tree from m_structure, updates the table, then removes every selected path
	 * so nothing stays selected after a rebuild.
	 */
	private void performFullUpdate() {
		RvTreeTableUserObjectStructure treeTableObjectStructure =	m_structure.toTreeTableUserObjectStructure();
		// Updates tree
		update(treeTableObjectStructure,true,true);
		
		// Cleans selection
    	TreeSelectionModel selectionModel = getTreeSelectionModel();
    	TreePath[] selectedPaths = selectionModel.getSelectionPaths();
    	selectionModel.removeSelectionPaths(selectedPaths);
	}
	//
	//Handling of mouse press on the table
	//
	public void mousePressed(MouseEvent e) 
	{
		// Base table handling runs first; the row and column used below come from the table's
		// current selection, not from the click coordinates.
		super.mousePressed(e);
		
		
		Points.Point2f mousePosition =
			new Points.Point2f(e.getX(),e.getY());

		int row = getSelectedRow();
		int column = getSelectedColumn();
		
		switch (e.getButton())
		{
		// Only the right mouse button opens a popup; other buttons need nothing beyond the base
		// handling.
		case MouseEvent.BUTTON3:
			//Here is displayed the popup-menu
			
			//Get the node of the selected row
			TreePath path = getPathForRow(row);
			// No tree path for the selected row, for example when nothing is selected, means no
			// menu.
			if (path == null)
				break;
	    RvTreeTableNode node = (RvTreeTableNode)path.getLastPathComponent();
	    RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
	    // Only move-conflict rows get a popup; other row types are ignored.
	    if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DMoveConflictStructureNode)
	    {
	    	RvMy4DMoveConflictStructureNode moveConflictNode = (RvMy4DMoveConflictStructureNode)rvTreeTableUserObject.getTreeTableComponent();

	    	//Get the object associated with the selected column
		    	RvMy4DMoveConflictElement moveConflict = moveConflictNode.moveConflict();
		    	// Column mapping: 1 is the parent scenario of element 0, 2 is element 0, 3 is the
		    	// parent of element 1, 4 is element 1; any other column shows nothing. Columns 1
		    	// and 2 need at least one element in the list, columns 3 and 4 need two.
		    	if (column == 1)
		    	{
		    		//Scenario 1
			    	My4DynElement scenario = moveConflict.getScenarioElementList().get(0).getParent();
			    	if (scenario != null)
			    	{
			    		// This browser is passed as the popup's action listener, and
			    		// actionPerformed here has an empty body.
			    		RvPopupMenu popupMenu =
		    					new RvPopupMenu(scenario, this);
			    		// Placed at the click point, in the coordinates of the component that
			    		// received the mouse event.
			    		popupMenu.show(
				    			e.getComponent(),
				    			(int)mousePosition.x,
				    			(int)mousePosition.y);
			    	}
		    	}
		    	else if (column == 2)
		    	{
		    		//Scenario element 1
		    		My4DynElement scenarioElt = moveConflict.getScenarioElementList().get(0);
			    	if (scenarioElt != null)
			    	{
			    		RvPopupMenu popupMenu =
		    					new RvPopupMenu(scenarioElt, this);
			    		popupMenu.show(
				    			e.getComponent(),
				    			(int)mousePosition.x,
				    			(int)mousePosition.y);
			    	}
		    	}
		    	else if (column == 3)
		    	{
		    		//Scenario 2
			    	My4DynElement scenario = moveConflict.getScenarioElementList().get(1).getParent();
			    	if (scenario != null)
			    	{
			    		RvPopupMenu popupMenu =
		    					new RvPopupMenu(scenario, this);
			    		popupMenu.show(
				    			e.getComponent(),
				    			(int)mousePosition.x,
				    			(int)mousePosition.y);
			    	}
		    	}
		    	else if (column == 4)
		    	{
		    		//Scenario element 2
		    		My4DynElement scenarioElt = moveConflict.getScenarioElementList().get(1);
			    	if (scenarioElt != null)
			    	{
			    		RvPopupMenu popupMenu =
		    					new RvPopupMenu(scenarioElt, this);
			    		popupMenu.show(
				    			e.getComponent(),
				    			(int)mousePosition.x,
				    			(int)mousePosition.y);
			    	}
		    	}
	    }
			
			break;
		default:
			//Do nothing
		}
	}

	/**
	 * No selection path update is needed for this browser
	 */
	protected Runnable updateSelectionPathFunction()
	{
		// Returns a no-op, so the base class's selection-path refresh does nothing in this
		// browser.
		return () -> {};
	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#my4DDataImported(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {
		if (isActionInitiator())
			return;
		
		performFullUpdate();
	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#scenarioCreated(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {
		if (isActionInitiator())
			return;
		
		performFullUpdate();
	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#scenarioModified(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {
		if (isActionInitiator())
			return;
		
		// Like every scenario event handled here, a modification rebuilds the whole tree unless
		// this browser initiated it.
		performFullUpdate();
	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#scenariosModified(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) {
		if (isActionInitiator())
			return;
		
		performFullUpdate();
	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#scenarioDeleted(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {
		if (isActionInitiator())
			return;
		
		performFullUpdate();
	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#itemModified(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void itemModified(RvMy4DPlanningEvent e) {
		
	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#kinematicCreated(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {

	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#kinematicModified(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {

	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#kinematicDeleted(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {

	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#animatedObjectCreated(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) {

	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#animatedObjectModified(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) {

	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#animatedObjectDeleted(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) {

	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#remoteControlObjectCreated(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {

	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#remoteControlObjectModified(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) {

	}

	/* (non-Javadoc)
	 * @see planning.RvMy4DPlanningListener#remoteControlObjectDeleted(planning.RvMy4DPlanningEvent)
	 */
	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {

	}


}
