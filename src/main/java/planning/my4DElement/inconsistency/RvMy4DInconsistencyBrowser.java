/*
 * Shows detected inconsistencies as a tree table built from an RvMy4DInconsistencyStructure and
 * keeps it in step with planning events. Import, activity, activities, volume-modify,
 * volume-delete and structureModified events rebuild the whole tree from the structure and drop
 * the selection. structureModifiedLight only repaints, and the remaining listener callbacks do
 * nothing. Every planning handler that reacts first returns early while the action-initiator flag
 * is set. Selection handling, the right-click popup and
 * locateInconsistencyObjectInInconsistencyTab all read a row the same way: they take its TreePath,
 * then the last RvTreeTableNode, then that node's tree-table component, and they match
 * inconsistency objects by reference.
 */
package planning.my4DElement.inconsistency;

import app.appstate.RvSelectionManager;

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
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;
import planning.helper.IRvMy4DInconsistency;
import planning.my4DElement.coactivities.RvMy4DCoActivityStructureNode;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

public class RvMy4DInconsistencyBrowser extends RvTreeTable implements RvMy4DPlanningListener, RvStructureFilterListener, ActionListener {
    /**
     * Model field name whose column index the constructors record in m_taskProgressColumnId.
     */
    private static final String taskProgressMethodName = "getTaskProgress";

    private RvMy4DInconsistencyStructure m_structure = null;

    @Override
    public boolean isActionInitiator() {
        return m_isActionInitiator;
    }

    /**
     * Set through setActionInitiator; while it is true, the planning callbacks that rebuild or
     * repaint return at once, so a change the owning code starts itself does not trigger a rebuild
     * here.
     */
    private boolean m_isActionInitiator = false;

    @Override
    public void setActionInitiator(boolean val) {
        m_isActionInitiator = val;
    }

    /**
     * Column index of the getTaskProgress field, or -1 when the model has no such field; if the
     * name occurs more than once the last index wins, e.g. field names [a, getTaskProgress,
     * getTaskProgress] give 2.
     */
    private int m_taskProgressColumnId = -1;

    public int taskProgressColumnIndex() {
        return m_taskProgressColumnId;
    }

    public RvMy4DInconsistencyBrowser(RvMy4DInconsistencyStructure structure, RvTreeTableModel aModel,
                                      String[] tableStructure, RvConfigurationManager resourceManager,
                                      boolean bSortable, int tableRowHeight,
                                      RvConfigurationManager columnRendererLinkManager,
                                      RvConfigurationManager columnWidthManager,
                                      ArrayList<RvConfigurationManager> tableTitleRenderer,
                                      RvConfigurationManager rendererManager) {

        super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer,rendererManager);

        // Scans the model's field names to set m_taskProgressColumnId; the other constructor runs
        // the same scan.
        String[] fieldNames = aModel.getFieldNames();
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(taskProgressMethodName)) {
                m_taskProgressColumnId = i;
            }
        }
        m_structure = structure;
    }

    public RvMy4DInconsistencyBrowser(RvMy4DInconsistencyStructure structure, RvTreeTableModel aModel,
                                      TreeCellRenderer cellRenderer, int tableRowHeight) {
        super(aModel, cellRenderer, tableRowHeight);

        String[] fieldNames = aModel.getFieldNames();
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(taskProgressMethodName)) {
                m_taskProgressColumnId = i;
            }
        }

        m_structure = structure;
    }

    @Override
    public void structureModified(RvMy4DPlanningEvent e) {
        if (isActionInitiator()) {
            return;
        }

        // Same rebuild as performFullUpdate: the tree is regenerated from m_structure, then the
        // remaining selection is cleared.
        final RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
        update(treeTableObjectStructure, true, true);

        TreeSelectionModel selectionModel = getTreeSelectionModel();
        TreePath[] selectedPaths = selectionModel.getSelectionPaths();
        selectionModel.removeSelectionPaths(selectedPaths);
    }


    @Override
    public void structureModifiedLight(RvMy4DPlanningEvent e) {
        if (isActionInitiator()) {
            return;
        }

        // Light changes only redraw the existing rows; the tree is not rebuilt and the selection
        // is kept.
        repaint();
    }


    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // Tracks the lead path of the new selection; a null lead, as when the selection is
        // cleared, resets m_selectedNode and stops here.
        m_selectedTreePath = e.getNewLeadSelectionPath();
        if (m_selectedTreePath == null) {
            m_selectedNode = null;
            return;
        }

        m_selectedNode = (RvTreeTableNode) m_selectedTreePath.getLastPathComponent();

        m_structure.appState();
        RvTreeTableUserObject userObject = m_selectedNode.getTreeTableUserObject();

        final Object data = userObject.getTreeTableComponent();
        // The root built by toTreeTableUserObjectStructure wraps a null component, so selecting
        // the root ends here.
        if (data == null) {
            return;
        }

        // Only co-activity nodes get further handling; inconsistency nodes fall through with
        // nothing more done.
        if (data instanceof RvMy4DCoActivityStructureNode node) {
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
    public void actionPerformed(ActionEvent actionEvent) {

    }

    @Override
    protected void actionToPerformBeforeFilter() {
        // Before a filter is applied, clears the global element selection, but only when a current
        // selection manager exists.
        if (RvSelectionManager.getCurrent() != null) {
            RvSelectionManager.getCurrent().deselectAllElements();
        }
    }

    @Override
    public void planningImported(RvMy4DPlanningEvent e) {
        if (isActionInitiator()) {
            return;
        }

        performFullUpdate();
    }

    @Override
    public void activityModified(RvMy4DPlanningEvent e) {
        if (isActionInitiator()) {
            return;
        }

        performFullUpdate();
    }

    @Override
    public void volumeCreated(RvMy4DPlanningEvent e) {

    }

    @Override
    public void volumeModified(RvMy4DPlanningEvent e) {
        if (isActionInitiator()) {
            return;
        }

        performFullUpdate();
    }

    @Override
    public void volumeDeleted(RvMy4DPlanningEvent e) {
        if (isActionInitiator()) {
            return;
        }

        performFullUpdate();
    }

    @Override
    public void activitiesModified(RvMy4DPlanningEvent e) {
        if (isActionInitiator()) {
            return;
        }

        performFullUpdate();
    }

    /**
     * Regenerates the whole tree from m_structure; the import, activity, activities and volume
     * handlers share it.
     */
    private void performFullUpdate() {
        final RvTreeTableUserObjectStructure treeTableObjectStructure = m_structure.toTreeTableUserObjectStructure();
        update(treeTableObjectStructure, true, true);

        // Removes every path still selected after update, so no row stays selected across a
        // rebuild.
        TreeSelectionModel selectionModel = getTreeSelectionModel();
        TreePath[] selectedPaths = selectionModel.getSelectionPaths();
        selectionModel.removeSelectionPaths(selectedPaths);
    }

    @Override
    protected Runnable updateSelectionPathFunction() {
        // The hook hands back a runnable that does nothing.
        return () -> {

        };
    }

    /**
     * Selects and expands the row holding the given inconsistency object, then switches the
     * module's tab pane to the tab whose index is stored under the "Incohérences" key; it does
     * nothing if either argument is null.
     */
    public void locateInconsistencyObjectInInconsistencyTab(RvMy4DModule module, IRvMy4DInconsistency inconsistencyObj) {
        if (inconsistencyObj == null || module == null) return;

        // go through all rows and find the inconsistency element
        for (int i = 0; i < this.getRowCount(); i++) {
            // Only rows the table currently reports are visited, so entries under collapsed
            // parents are not searched.
            TreePath path = this.getPathForRow(i);

            RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
            RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();

            if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DInconsistencyStructureNode) {
                RvMy4DInconsistencyStructureNode inconsistencyNode = (RvMy4DInconsistencyStructureNode)
                        rvTreeTableUserObject.getTreeTableComponent();

                IRvMy4DInconsistency currentInconsistencyObject =
                        inconsistencyNode.inconsistency().getInconsistencyObject();

                // Reference comparison: only the very same object matches; the first matching row
                // is selected and expanded, and the scan stops there.
                if (currentInconsistencyObject == inconsistencyObj) {
                    this.setRowSelectionInterval(i, i);
                    this.expandPath(path);
                    break;
                }
            }
        }

        // The tab switch runs whether or not a row matched.
        HashMap<String, Integer> tabbedPaneIdHashMap = module.getTabbedPaneIdHashMap();
        JTabbedPane tabPane = module.getTabPane();
        tabPane.setSelectedIndex(tabbedPaneIdHashMap.get("Incohérences"));

    }

    @Override
    public void mousePressed(MouseEvent e) {
        // The base class handles the press first; the selected row and column are read only
        // afterwards.
        super.mousePressed(e);

        Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());
        int row = this.getSelectedRow();
        int column = this.getSelectedColumn();

        switch (e.getButton()) {
            case MouseEvent.BUTTON1:
                break;
            case MouseEvent.BUTTON2:
                break;
            case MouseEvent.BUTTON3:
                // Right button: resolves the path of the selected row; without a path no menu is
                // shown.
                TreePath path = this.getPathForRow(row);
                if (path == null) {
                    break;
                }
                RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
                RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();

                if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DInconsistencyStructureNode) {
                    RvMy4DInconsistencyStructureNode inconsistencyNode = (RvMy4DInconsistencyStructureNode)
                            rvTreeTableUserObject.getTreeTableComponent();

                    // The popup is offered only when the selected column index is 2 and the node
                    // holds a non-null inconsistency object.
                    if (column == 2) {
                        IRvMy4DInconsistency inconsistencyObj =
                                inconsistencyNode.inconsistency().getInconsistencyObject();

                        if (inconsistencyObj == null) {
                            return;
                        }

                        RvPopupMenu popupMenu = new RvPopupMenu(inconsistencyObj, this);
                        // The menu appears at the click point, in the coordinates of the component
                        // that received the event.
                        popupMenu.show(e.getComponent(), (int) mousePosition.x, (int) mousePosition.y);
                    }
                }
                break;
        }
    }

    @Override
    public void my4DDataImported(RvMy4DPlanningEvent e) {
        if (isActionInitiator()) {
            return;
        }

        performFullUpdate();
    }

    /**
     * Scenario, kinematic, item, animated-object and remote-control events, and volume creation,
     * leave this browser unchanged.
     */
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
