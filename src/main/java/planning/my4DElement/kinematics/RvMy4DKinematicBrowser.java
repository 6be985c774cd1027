/*
 * Shows a kinematic structure in a tree table and keeps it in step with the structure's change
 * events. Creation, modification and deletion events rebuild the whole table from the structure
 * and clear the selection, while the light event only repaints. The action-initiator flag, set
 * through setActionInitiator, makes each of those five handlers return at once, so events from a
 * change this browser started itself are skipped. A right click on a row holding a kinematic node
 * opens a popup menu for that kinematic.
 */
package planning.my4DElement.kinematics;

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

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

public class RvMy4DKinematicBrowser extends RvTreeTable
   implements RvMy4DKinematicStructureListener, RvStructureFilterListener, ActionListener
{
  private RvMy4DKinematicStructure m_structure = null;

  private boolean m_isActionInitiator = false;
  @Override
  public  void    setActionInitiator(boolean val){ m_isActionInitiator = val;  }
  @Override
  public  boolean isActionInitiator(){ return m_isActionInitiator; }

  /**
   * Field name of the column whose index the constructors record in m_taskProgressColumnId.
   */
  private final static String taskProgressMethodName="getTaskProgress";
  /**
   * Stays -1 when no column uses that field; if several do, the last match is kept.
   */
  private int m_taskProgressColumnId = -1;
  public int taskProgressColumnIndex(){ return m_taskProgressColumnId;}

  public RvMy4DKinematicBrowser(RvMy4DKinematicStructure kinematicStructure
      , RvTreeTableModel aModel, String[] tableStructure, RvConfigurationManager resourceManager
      , boolean bSortable
      , int tableRowHeight, RvConfigurationManager columnRendererLinkManager
      , RvConfigurationManager columnWidthManager
      , ArrayList<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager)
  {
    super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager
        , columnWidthManager, tableTitleRenderer, rendererManager);


    // Searches the model's field names for the task-progress method name; both constructors run
    // the same search.
    String[] fieldNames = aModel.getFieldNames();
    for (int i=0;i<fieldNames.length;i++)
    {
      if (fieldNames[i].equals(taskProgressMethodName))
      {
        m_taskProgressColumnId=i;
      }

    }
    // Kept so structure events can rebuild the table from it.
    m_structure = kinematicStructure;
  }

  public RvMy4DKinematicBrowser(RvMy4DKinematicStructure kinematicStructure
         , RvTreeTableModel aModel, TreeCellRenderer cellRenderer, int tableRowHeight)
  {
    super(aModel, cellRenderer, tableRowHeight);


    String[] fieldNames = aModel.getFieldNames();
    for (int i=0;i<fieldNames.length;i++)
    {
      if (fieldNames[i].equals(taskProgressMethodName))
      {
        m_taskProgressColumnId=i;
      }

    }
    m_structure = kinematicStructure;
  }

  @Override
  public void valueChanged(TreeSelectionEvent e)
  {
    // Only the lead path of the new selection is kept; a null lead clears the selected node too.
    m_selectedTreePath = e.getNewLeadSelectionPath();
    if (m_selectedTreePath == null)
    {
      m_selectedNode = null;
      return;
    }
    m_selectedNode = (RvTreeTableNode)m_selectedTreePath.getLastPathComponent();
  }

  @Override
  public void keyPressed(KeyEvent e)
  {
  }

  @Override
  public void keyReleased(KeyEvent e)
  {
  }

  @Override
  public void keyTyped(KeyEvent e)
  { }

  @Override
  public void actionPerformed(ActionEvent e)
  {
  }

  @Override
  protected void actionToPerformBeforeFilter()
  {
    // Before filtering, every element of the current selection manager is deselected, when a
    // current manager exists.
    if (RvSelectionManager.getCurrent() != null)
      RvSelectionManager.getCurrent().deselectAllElements(); 
  }

  @Override
  public void structureModified(RvMy4DKinematicStructureEvent e)
  {
    // Skipped when this browser started the change.
    if (isActionInitiator())
    return;

    // The table is rebuilt from a fresh conversion of the whole structure, whatever the event
    // carries.
    RvTreeTableUserObjectStructure dxfObjectStructure = m_structure.toTreeTableUserObjectStructure();

    update(dxfObjectStructure, true, true);


    TreeSelectionModel       selectionModel = getTreeSelectionModel();
    javax.swing.tree.TreePath[]               selectedPaths  = selectionModel.getSelectionPaths();
    // Every selected path is then removed, so nothing stays selected after the rebuild.
    selectionModel.removeSelectionPaths(selectedPaths);
  }

  @Override
  public void structureModifiedLight(RvMy4DKinematicStructureEvent e)
  {
    if (isActionInitiator())
      return;

    // A light change only repaints; the rows and the selection stay as they are.
    repaint(); 
  }

  /**
   * kinematicCreated, kinematicModified and kinematicDeleted repeat the rebuild and selection
   * clearing of structureModified.
   */
  @Override
  public void kinematicCreated(RvMy4DKinematicStructureEvent e)
  {
    if (isActionInitiator())
      return;

    RvTreeTableUserObjectStructure dxfObjectStructure = m_structure.toTreeTableUserObjectStructure();
    update(dxfObjectStructure,true ,true );

    TreeSelectionModel       selectionModel = getTreeSelectionModel();
    javax.swing.tree.TreePath[]               selectedPaths  = selectionModel.getSelectionPaths();
    selectionModel.removeSelectionPaths(selectedPaths);
  }

  @Override
  public void kinematicModified(RvMy4DKinematicStructureEvent e)
  {
    if (isActionInitiator())
      return;

    RvTreeTableUserObjectStructure dxfObjectStructure = m_structure.toTreeTableUserObjectStructure();

    update(dxfObjectStructure,true ,true );

    TreeSelectionModel       selectionModel = getTreeSelectionModel();
    javax.swing.tree.TreePath[]               selectedPaths  = selectionModel.getSelectionPaths();
    selectionModel.removeSelectionPaths(selectedPaths);
  }

  @Override
  public void kinematicDeleted(RvMy4DKinematicStructureEvent e)
  {
    if (isActionInitiator())
      return;

    RvTreeTableUserObjectStructure dxfObjectStructure = m_structure.toTreeTableUserObjectStructure();
    update(dxfObjectStructure,true ,true );

    TreeSelectionModel       selectionModel = getTreeSelectionModel();
    javax.swing.tree.TreePath[]               selectedPaths  = selectionModel.getSelectionPaths();
    selectionModel.removeSelectionPaths(selectedPaths);
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
    // The row used below is the table's selected row after the superclass has handled the press,
    // not a row computed from the click position.
    super.mousePressed(e);

    final Points.Point2f mousePosition = new Points.Point2f(e.getX(),e.getY());

    int row    = getSelectedRow();
    int column = getSelectedColumn();

    switch (e.getButton()) 
    {
    case MouseEvent.BUTTON3:
    { 

      final TreePath path = getPathForRow(row);
      // Without a tree path for that row the click does nothing.
      if (path == null)
        break;

      RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();            
      RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
      // Only rows whose component is a kinematic structure node holding a non-null kinematic get
      // the popup; other rows are ignored.
      if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DKinematicStructureNode)
      {
        RvMy4DKinematicStructureNode kinematicNode = (RvMy4DKinematicStructureNode)rvTreeTableUserObject.getTreeTableComponent();
        My4DynKinematic kinematic     = kinematicNode.getKinematic();

        if (kinematic!= null)
        {
          RvPopupMenu popupMenu = new RvPopupMenu(kinematic,this);
          // The menu opens at the click coordinates, relative to the component that received the
          // event.
          popupMenu.show(e.getComponent(), (int)mousePosition.x, (int)mousePosition.y); 
        }
      }
      break;
    }

    default:                break;
    }

  }


  @Override
  protected Runnable updateSelectionPathFunction()
  {
    // The selection-path update step is a Runnable that does nothing.
    return () -> {};
  }

}
