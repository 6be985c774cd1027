/*
 * Shows a volume structure as a tree table and keeps it in step with that structure through the
 * structure-listener callbacks. Each callback except the light one rebuilds the rows from the
 * stored structure and clears the selection, unless the initiator flag is set. Pressing a volume
 * row selects its item in the current selection manager, and a right press opens a popup for it.
 * The browser can also find and select a given volume, then switch the module to its "Volumes"
 * tab. It can also open a dialog whose check column links or unlinks an item to activities and
 * then reports the changed activities to the planning.
 */
package planning.my4DElement.volumes;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.JXTreeTable;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DBusinessNode;

import tuples.Points;

import util.components.RvAlternateTableModel;
import util.components.RvAlternateTableNode;
import util.components.RvLinkagePanel;
import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * One tree table serves as the structure listener, the filter listener and the action listener for
 * the same volume structure.
 */
public class RvMy4DVolumeBrowser extends RvTreeTable implements RvMy4DVolumeStructureListener, RvStructureFilterListener, ActionListener {

    // Une méthode qui porte le nom
    private static final String taskProgressMethodName = "getTaskProgress";

    // -----------------------------------------------------------------------
    // Structure
    // -----------------------------------------------------------------------

    private RvMy4DVolumeStructure m_structure = null;

    // -----------------------------------------------------------------------
    // Evènements.
    // -----------------------------------------------------------------------

    private boolean m_isActionInitiator = false;

    /**
     * While this flag is true, every structure callback below returns at once, so a change this
     * browser makes itself does not trigger a rebuild here.
     */
    @Override
    public void setActionInitiator(boolean val)
    {
        m_isActionInitiator = val;
    }

    @Override
    public boolean isActionInitiator()
    {
        return m_isActionInitiator;
    }

    /**
     * Stays at -1 when no model field is named after the progress method.
     */
    private int m_taskProgressColumnId = -1;

    /**
     * Callers get -1 when the model has no progress field, so they must check before using the
     * value as an index.
     */
    public int taskProgressColumnIndex() { return m_taskProgressColumnId; }

    public RvMy4DVolumeBrowser(
            RvMy4DVolumeStructure structure,
            RvTreeTableModel aModel,
            String[] tableStructure,
            RvConfigurationManager resourceManager,
            boolean bSortable,
            int tableRowHeight,
            RvConfigurationManager columnRendererLinkManager,    // le rendu des colonnes
            RvConfigurationManager columnWidthManager,           // la taille des colonnes
            ArrayList<RvConfigurationManager> tableTitleRenderer,// le rendu des en-têtes
            RvConfigurationManager rendererManager)              // le rendu des arbres
    {
        super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);

        // The index is a position in the model's field-name array. The loop does not stop at a
        // match, so if the name occurs twice the last position is kept: for fields {"a",
        // "getTaskProgress", "getTaskProgress"} the result is 2.
        String[] fieldNames = aModel.getFieldNames();
        for (int i = 0; i < fieldNames.length; i++)
        {
            if (fieldNames[i].equals(taskProgressMethodName))
                m_taskProgressColumnId = i;
        }

        // The structure is stored only after the base constructor has run; every rebuilding
        // callback reads it, so it must not be null when events arrive.
        m_structure = structure;
    }

    /**
     * Lighter constructor that takes a single tree cell renderer; it does the same progress-field
     * scan and stores the structure in the same way.
     */
    public RvMy4DVolumeBrowser(RvMy4DVolumeStructure structure, RvTreeTableModel aModel, TreeCellRenderer cellRenderer, int tableRowHeight)
    {
        super(aModel, cellRenderer, tableRowHeight);

        String[] fieldNames = aModel.getFieldNames();
        for (int i = 0; i < fieldNames.length; i++)
        {
            if (fieldNames[i].equals(taskProgressMethodName))
                m_taskProgressColumnId = i;
        }

        m_structure = structure;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e)
    {
        // Only the lead path of the new selection is tracked, so with several rows selected the
        // node field holds just that one row.
        m_selectedTreePath = e.getNewLeadSelectionPath();

        // A cleared selection gives a null lead path, and the cached node is reset to match it.
        if (m_selectedTreePath == null)
        {
            m_selectedNode = null;
            return;
        }

        // The cast assumes every tree node in this model is an RvTreeTableNode.
        m_selectedNode = (RvTreeTableNode) m_selectedTreePath.getLastPathComponent();
    }

    // KEY EVENTS

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Clears the application-wide selection before filtering, but only when a selection manager
     * exists, so items chosen through this browser do not stay selected after their rows are
     * filtered out.
     */
    @Override
    protected void actionToPerformBeforeFilter() {
        if (RvSelectionManager.getCurrent() != null)
            RvSelectionManager.getCurrent().deselectAllElements();
    }

    /**
     * Returns a Runnable with an empty body, so this browser gives no step for restoring a
     * selection path.
     */
    @Override
    protected Runnable updateSelectionPathFunction() {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // Rien
            }
        };
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
    }

    // Callback methods

    @Override
    public void structureModified(RvMy4DVolumeStructureEvent e)
    {
        // Changes started by this browser are skipped; otherwise the whole tree is rebuilt from
        // the current structure.
        if (isActionInitiator())
            return;

        RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
        this.update(treeTableObjectStructure, true, true);

        // Whatever selection remains after the rebuild is removed, so no row stays selected once
        // the rows have been replaced.
        TreeSelectionModel selectionModel = getTreeSelectionModel();
        javax.swing.tree.TreePath[] selectedPaths = selectionModel.getSelectionPaths();
        selectionModel.removeSelectionPaths(selectedPaths);
    }

    @Override
    public void structureModifiedLight(RvMy4DVolumeStructureEvent e)
    {
        if (isActionInitiator())
            return;

        // A light change only repaints, keeping the existing rows, expansion and selection; no
        // rebuild takes place.
        repaint();
    }

    /**
     * Rebuilds and clears the selection in the same way as structureModified.
     */
    @Override
    public void volumeCreated(RvMy4DVolumeStructureEvent e)
    {
        if (isActionInitiator())
            return;

        RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
        this.update(treeTableObjectStructure, true, true);

        TreeSelectionModel selectionModel = getTreeSelectionModel();
        javax.swing.tree.TreePath[] selectedPaths = selectionModel.getSelectionPaths();
        selectionModel.removeSelectionPaths(selectedPaths);
    }

    /**
     * Rebuilds and clears the selection in the same way as structureModified.
     */
    @Override
    public void volumeModified(RvMy4DVolumeStructureEvent e)
    {
        if (isActionInitiator())
            return;

        RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
        this.update(treeTableObjectStructure, true, true);

        TreeSelectionModel selectionModel = getTreeSelectionModel();
        javax.swing.tree.TreePath[] selectedPaths = selectionModel.getSelectionPaths();
        selectionModel.removeSelectionPaths(selectedPaths);
    }

    /**
     * Rebuilds and clears the selection in the same way as structureModified.
     */
    @Override
    public void volumeDeleted(RvMy4DVolumeStructureEvent e)
    {
        if (isActionInitiator())
            return;

        RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
        this.update(treeTableObjectStructure, true, true);

        TreeSelectionModel selectionModel = getTreeSelectionModel();
        javax.swing.tree.TreePath[] selectedPaths = selectionModel.getSelectionPaths();
        selectionModel.removeSelectionPaths(selectedPaths);
    }

    /**
     * Maps the item to its volume through the planning and hands it to the volume overload. If no
     * volume is found, that overload returns at once and the tab does not change.
     */
    public void locateVolumeInVolumeTab(RvMy4DModule module, RvDEItem item)
    {
        if ((item == null) || (module == null))
            return;

        RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
        RvMy4DVolume volume = my4dPlanning.getVolume(item);

        locateVolumeInVolumeTab(module, volume);
    }

    public void locateVolumeInVolumeTab(RvMy4DModule module, RvMy4DVolume volume)
    {
        if ((volume == null) || (module == null))
            return;

        RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();

        // Only rows currently laid out are scanned, so a volume under a collapsed parent is not
        // found. Matching uses object identity, not equals.
        for (int i = 0; i < this.getRowCount(); i++)
        {
            javax.swing.tree.TreePath path = this.getPathForRow(i);
            RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
            RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();

            if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DVolumeStructureNode)
            {
                RvMy4DVolumeStructureNode volumeStructNode = (RvMy4DVolumeStructureNode) rvTreeTableUserObject.getTreeTableComponent();
                RvMy4DVolume currentVolume = volumeStructNode.getVolume();
                if (currentVolume == volume) {
                    // Selects just the first matching row and expands it; the loop stops there.
                    this.setRowSelectionInterval(i, i);
                    this.expandPath(path);
                    break;
                }
            }
        }

        // The tab switch happens even when no row matched, so the Volumes tab is shown with the
        // previous selection.
        HashMap<String, Integer> tabbedPaneIdHashMap = module.getTabbedPaneIdHashMap();
        JTabbedPane tabPane = module.getTabPane();

        tabPane.setSelectedIndex(tabbedPaneIdHashMap.get("Volumes"));
    }

    /**
     * Builds a two-level checklist: businesses flagged as My4 data, each holding only its child
     * activities flagged the same way. Each node starts checked when that business or activity
     * already contains the item.
     */
    public void linkVolumnToActivity(RvMy4DPlanning my4DPlanning, RvDEItem item)
    {
        // The root wraps an empty My4DTask, so it acts only as a container for the business
        // entries.
        RvAlternateTableModel model = new RvAlternateTableModel(new RvAlternateTableNode(new My4DTask(), false, false));
        RvAlternateTableNode rootEntry = model.getRootEntry();

        for (int i = 0; i < my4DPlanning.getBusinessList().size(); i++) {

            RvMy4DBusinessNode business = my4DPlanning.getBusinessList().get(i);
            if (business.getIsMy4Data() == false)
                continue;

            RvAlternateTableNode subEntry = new RvAlternateTableNode(business, business.containsVolume(item), false);

            for (int j = 0; j < business.getChildren().size(); j++)
            {
                RvMy4DActivityNode activity = (RvMy4DActivityNode) business.getChildren().get(j);
                if (activity.getIsMy4Data() == false)
                    continue;

                subEntry.getChildren().add(new RvAlternateTableNode(activity, activity.containsVolume(item), true));
            }

            rootEntry.getChildren().add(subEntry);
        }

        String title = "Fenêtre d'affectation des tâches à un volume";
        // With no current application state the dialog opens without a parent window.
        Window parentWindow = RvAppState.getCurrent() != null ? RvAppState.getCurrent().getApplicationFrame() : null;
        RvLinkagePanel activityLinkagePanel = new RvLinkagePanel(parentWindow, model, title);
        JXTreeTable treeTable = activityLinkagePanel.getTreeTable();

        treeTable.addMouseListener(new MouseListener() {
            @Override
            public void mouseReleased(MouseEvent e) {

            }

            @Override
            public void mousePressed(MouseEvent e) {

                Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());
                // Row and column come from the tree table's current selection, not from the press
                // position; a row with no path ends the handler.
                int row = treeTable.getSelectedRow();
                int column = treeTable.getSelectedColumn();
                javax.swing.tree.TreePath path = treeTable.getPathForRow(row);
                if (path == null)
                    return;
                RvAlternateTableNode node = (RvAlternateTableNode) path.getLastPathComponent();
                My4DTask task = (My4DTask) node.getObjet();

                switch(e.getButton())
                {
                    case MouseEvent.BUTTON1:
                    {
                        ArrayList<RvMy4DActivityNode> concernedActivities = new ArrayList<>();
                        RvMy4DVolume concernedVolume = null;
                        RvMy4DActivityNode activity;
                        RvMy4DVolume volumeCreated = null;
                        boolean bVolumeCreated = false;

                        // Only column 1, the check column, changes links. Presses on other columns
                        // in this branch do nothing.
                        if (column == 1)
                        {
                            // bValue is the state before the toggle: false means the press links
                            // the item, true means it unlinks it.
                            boolean bValue = (boolean) treeTable.getValueAt(row, column);
                            treeTable.setValueAt(!bValue, row, column);
                            node.setCheck(!bValue);

                            if (bValue == false) {

                                // For an activity row, the volume returned by addVolume becomes
                                // the concerned volume and the activity is queued for
                                // notification.
                                if (task.getTaskType() == My4DTask.TaskType.ACTIVITY) {
                                    activity = (RvMy4DActivityNode) task;
                                    concernedVolume = my4DPlanning.getVolume(item);
                                    concernedVolume = activity.addVolume(item, false);
                                    concernedActivities.add(activity);
                                    volumeCreated = concernedVolume;
                                }
                                else if (task.getTaskType() == My4DTask.TaskType.BUSINESS) {
                                    concernedVolume = my4DPlanning.getVolume(item);
                                    for (int j = 0; j < node.getChildren().size(); j++) {
                                        activity = (RvMy4DActivityNode) node.getChildren().get(j).getObjet();
                                        concernedVolume = activity.addVolume(item, false);
                                        concernedActivities.add(activity);
                                        volumeCreated = concernedVolume;

                                        RvAlternateTableNode chidNode = node.getChildren().get(j);
                                        chidNode.setCheck(!bValue);
                                    }
                                }

                            }
                            else {
                                // Unlinking mirrors linking: removeVolume is called on the
                                // activity, or on each listed child of a business, and the child
                                // checks are cleared.
                                if (task.getTaskType() == My4DTask.TaskType.ACTIVITY) {
                                    activity = (RvMy4DActivityNode) task;
                                    concernedVolume = activity.removeVolume(item, false);
                                    concernedActivities.add(activity);
                                } else if (task.getTaskType() == My4DTask.TaskType.BUSINESS) {
                                    for (int j = 0; j < node.getChildren().size(); j++) {
                                        activity = (RvMy4DActivityNode) node.getChildren().get(j).getObjet();
                                        concernedVolume = activity.removeVolume(item, false);
                                        concernedActivities.add(activity);

                                        RvAlternateTableNode chidNode = node.getChildren().get(j);
                                        chidNode.setCheck(!bValue);
                                    }
                                }
                            }

                            // The planning is told once about all changed activities, and only
                            // when at least one was queued.
                            if (concernedActivities.size() > 0) {
                                my4DPlanning.acknowledgeActivitiesModified(concernedActivities);
                            }
                        }

                        break;
                    }
                    case MouseEvent.BUTTON2: // mouse center button was pressed
                        break;

                    // A right press opens a popup for the task behind the pressed row; the middle
                    // button is ignored.
                    case MouseEvent.BUTTON3: // mouse right button is pressed
                    {
                        RvPopupMenu popupMenu = new RvPopupMenu(task, this);
                        popupMenu.show(e.getComponent(), (int)mousePosition.x, (int)mousePosition.y);
                    }
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {

            }

            @Override
            public void mouseEntered(MouseEvent e) {

            }

            @Override
            public void mouseClicked(MouseEvent e) {

            }
        });

        // The dialog is kept above other windows and shown only after the listener is attached, so
        // the first press is already handled.
        activityLinkagePanel.setAlwaysOnTop(true);
        activityLinkagePanel.setVisible(true);
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        // The base class handles the press first, so the selected row and column read below
        // already reflect it.
        super.mousePressed(e);

        Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());

        int row = this.getSelectedRow();
        int column = this.getSelectedColumn();
        javax.swing.tree.TreePath path = this.getPathForRow(row);
        if (path == null)
            return;
        RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
        RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
        RvMy4DVolumeStructureNode volumeStructNode = null;
        // Only rows backed by a volume structure node take part; for others nothing is selected
        // and no popup opens.
        if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DVolumeStructureNode)
        {
            volumeStructNode = (RvMy4DVolumeStructureNode) rvTreeTableUserObject.getTreeTableComponent();
            RvDEItem item = volumeStructNode.getVolume().getItem();
            // A volume without an item leaves the global selection unchanged.
            if (item == null) {
            } else {
                RvSelectionManager.getCurrent().selectElement(item);
            }
        }

        switch(e.getButton())
        {
            case MouseEvent.BUTTON3: // mouse right button is pressed
            {
                // The right-button popup is offered only for volume rows and is built from that
                // volume's item.
                if (volumeStructNode != null)
                {
                    RvPopupMenu popupMenu = new RvPopupMenu(volumeStructNode.getVolume().getItem(), this);
                    popupMenu.show(e.getComponent(), (int)mousePosition.x, (int)mousePosition.y);
                }
            }
            break;
        }
    }
}
