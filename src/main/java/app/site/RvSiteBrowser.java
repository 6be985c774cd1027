/*
 * Shows the site structure (structure nodes and their povs) in a Swing tree table and keeps it in
 * step with the rest of the application. The rows come from the project manager's SITE_STRUCTURE
 * tree-table structure. Structural and project-load events rebuild the whole table with
 * synchronizeHard, while lighter changes such as metadata or names only revalidate or repaint.
 * Selection flows both ways: a row the user picks is passed to RvSelectionManager, and the
 * selection manager's state is pushed back into the tree by the task from
 * updateSelectionPathFunction. The inherited action-initiator flag is set while this browser
 * drives a change, and most handlers return early while it is set, so the browser ignores events
 * caused by its own actions.
 */
package app.site;

import app.RvEvent;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.project.RvProjectListener;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.treetable.TreeTableNode;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.sitelevel.RvSiteNodeContainer;

public class RvSiteBrowser extends RvTreeTable implements
        RvGroupStructureListener,
        RvSiteStructureListener,
        RvStructureFilterListener,
        ActionListener,
        RvProjectListener,
        RvSelectionListener {

    //region Fields
    public static final boolean SETTING_WITH_ITEMS = false;
    /**
     * Column descriptors, one string per column, each holding comma-separated "key: value" pairs
     * with tab padding between them; a '#' in a field splits it into a member and an argument,
     * e.g. a date pattern for the date columns or the metadata key SurveyName.
     */
    public static final String[] defaultSiteBrowserTableStructure = new String[]{
            "header: Nom" +
                    ", \t\t\t\t\t" +
                    "field: userName" +
                    ", \t\t\t\t\t\t\t\t\t\t\t\t\t" +
                    "width: 150" +
                    ", \t" +
                    "renderer: custom",
            "header: Modifi\u00e9 le" +
                    ", \t\t\t" +
                    "field: dateLastModifiedString#dd.MM.yyyy HH:mm" +
                    ", \t" +
                    "width: 50",
            "header: Cr\u00e9\u00e9 le" +
                    ", \t\t\t\t" +
                    "field: dateCreationString#dd.MM.yyyy HH:mm" +
                    ", \t\t" +
                    "width: 50",
            "header: SurveyName" +
                    ", \t\t\t" +
                    "field: getStringMetadata#SurveyName",
    };
    /**
     * Table-wide settings: 18-pixel rows, sorting on, and each row's type read through
     * getAttribute with the argument "type".
     */
    public static final String defaultSiteBrowserTableParameters = "rowHeight: 18, sortable: true, typeFieldName: getAttribute#type";
    /**
     * The title column takes its icon from contextDependentType; iconManager lists '#'-separated
     * type=icon pairs, most mapping a type to the same name, while the spherical point cloud type
     * reuses the Point cloud icon.
     */
    public static final String defaultSiteTableTitleRendererDescription = "iconField: contextDependentType, iconManager: " +
            "NODE=NODE#KEYPLAN=KEYPLAN#POV=POV#POV_VIEW_RED=POV_VIEW_RED#POV_VIEW_GREEN=POV_VIEW_GREEN#VPOV=VPOV#VIRTUAL_VIEW_GREEN=VIRTUAL_VIEW_GREEN#VIRTUAL_VIEW_RED=VIRTUAL_VIEW_RED#Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Point cloud sph\u00e9rique=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Trihedron=Trihedron#Extruded polygon=Extruded polygon#Rectangular torus=Rectangular torus";
    /**
     * Filter definitions in the same "key: value" form: a case of CONTAINS matching on string
     * values for the name and for the SurveyName metadata.
     */
    public static final String[] defaultSiteBrowserFilterConditions = {
            "header: Nom" +
                    ", \t\t\t\t" +
                    "field: name" +
                    "," +
                    "\t\t\t\t\t\t\t" +
                    "operator: CONTAINS" +
                    ", \t\t" +
                    "valueType: STRING",
            "header: surveyname" +
                    ", \t\t" +
                    "field: getStringMetadata#SurveyName" +
                    "," +
                    "\t" +
                    "operator: CONTAINS" +
                    ", \t\t" +
                    "valueType: STRING"
    };
    /**
     * Set once in the constructor and never null, so the accessors below can use it without
     * checks.
     */
    private
    @NotNull
    RvAppState m_appState;

    //endregion Fields

    //region Accessors
    public
    @Nullable
    RvSiteNodeContainer siteNodeContainer() {
        // Passes through whatever the app state holds, which is declared nullable, so callers must
        // handle null.
        return m_appState.siteNodeContainer();
    }

    public
    @NotNull
    RvAppState appState() {
        return m_appState;
    }
    //endregion Accessors

    //region Constructor
    public RvSiteBrowser(@NotNull RvAppState appState, RvTreeTableModel aModel, RvConfigurationManager resourceManager,
            boolean bSortable, int tableRowHeight, RvConfigurationManager columnRendererLinkManager,
            RvConfigurationManager columnWidthManager, List<RvConfigurationManager> tableTitleRenderer,
            RvConfigurationManager rendererManager) {
        // The model and every configuration manager go straight to RvTreeTable; this class adds
        // only the app state.
        super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager,
                tableTitleRenderer, rendererManager);
        // A null appState fails fast with a NullPointerException carrying this message.
        m_appState = Objects.requireNonNull(appState, "RvSiteBrowser requires AppState!");
    }
    //endregion Constructor

    //region Update API
    @Override
    protected boolean applyDrop(DropTargetDropEvent e, TreePath destinationPath, RvTreeTableNode selectedTTNode) {
        // Get source and target items
        RvTreeTableNode destTTNode = (RvTreeTableNode) destinationPath.getLastPathComponent();
        // The destination row's user object gives its component, which is then looked up again in
        // the model structure.
        RvTreeTableUserObject destTTUO = (RvTreeTableUserObject) destTTNode.getUserObject();
        RvTreeTableModel model = getRvTreeTableModel();
        RvTreeTableUserObjectStructure destTTUOStruct = model.structure().getByUserData(destTTUO.getTreeTableComponent());
        RvTreeTableUserObject selectedTTUO = (RvTreeTableUserObject) selectedTTNode.getUserObject();
        IRvTreeTableComponent selectedData = selectedTTUO.getTreeTableComponent();
        // The moved node and the target node must both be RvDENode, otherwise the casts throw
        // ClassCastException; the target comes from the structure entry's own component rather
        // than directly from the dropped-on row.
        RvDENode nodeDest = (RvDENode) destTTUOStruct.getMe().getTreeTableComponent();
        RvDENode nodeMove = (RvDENode) selectedData;

        return dropData(e, nodeMove, nodeDest);
    }

    /**
     * Returns false and changes nothing here when moveToParent refuses the move; on success it
     * clears the action-initiator flag so later structure events are handled, then asks the
     * selection manager to refresh.
     */
    protected boolean dropData(DropTargetDropEvent e, RvDENode nodeMove, RvDENode nodeDest) {

        // Update the structure
        if (!nodeMove.moveToParent(nodeDest))
            return false;

        setActionInitiator(false);
        RvSelectionManager.getCurrent().refreshPM();
        return true;
    }

    @Override
    protected void updateBrowser(DropTargetDropEvent e, TreePath destinationPath, RvTreeTableNode selectedTTNode) throws UnsupportedFlavorException, IOException {
        // After a drop the whole table is rebuilt rather than patched, so the moved node shows
        // under its new parent.
        synchronizeHard();
    }

    /**
     * Collapses every descendant first, then the node itself; when the model has no tree-table row
     * for the node, only its descendants are collapsed.
     */
    public void collapse(RvSiteStructureNode node) {
        RvTreeTableModel model = getRvTreeTableModel();
        RvTreeTableNode ttnode = model.getTreeTableComponentNode(node, null);
        collapseChildren(node);

        if (ttnode != null) {
            TreeTableNode[] pathToRoot = model.getPathToRoot(ttnode);
            TreePath path = new TreePath(pathToRoot);
            collapsePath(path);
            scrollPathToVisible(path);
            // Collapsing shifts rows, so the current selected row is scrolled back into view.
            scrollCellToVisible(getSelectedRow(), 0);
        }
    }

    /**
     * Recurses depth-first: each child's own subtree is collapsed before the child, so the deepest
     * rows close first, and the node's povs are collapsed last; a null children list skips
     * straight to the povs.
     */
    public void collapseChildren(RvSiteStructureNode gsnode) {
        if (gsnode.children() != null)
            for (RvSiteStructureNode child : gsnode.children()) {
                collapseChildren(child);
                RvTreeTableModel model = getRvTreeTableModel();
                RvTreeTableNode ttnode = model.getTreeTableComponentNode(child, null);

                if (ttnode != null) {
                    TreeTableNode[] pathToRoot = model.getPathToRoot(ttnode);
                    TreePath path = new TreePath(pathToRoot);
                    collapsePath(path);
                    scrollPathToVisible(path);
                    scrollCellToVisible(getSelectedRow(), 0);
                }
            }

        // A null pov list ends the walk for this node.
        if (!(gsnode.nodePovs() != null))
            return;
        for (RvSiteStructurePov child : gsnode.nodePovs()) {
            collapsePov(child);
        }
    }

    /**
     * Collapses one pov's row if the model has one; povs without a row are ignored.
     */
    public void collapsePov(RvSiteStructurePov child) {
        RvTreeTableModel model = getRvTreeTableModel();
        RvTreeTableNode ttnode = model.getTreeTableComponentNode(child, null);

        if (ttnode != null) {
            TreeTableNode[] pathToRoot = model.getPathToRoot(ttnode);
            TreePath path = new TreePath(pathToRoot);
            collapsePath(path);
            scrollPathToVisible(path);
            scrollCellToVisible(getSelectedRow(), 0);
        }
    }

    @Override
    public TreePath getSelectedTreePath() {
        // Returns the lead path recorded by valueChanged, which is null once the selection is
        // cleared.
        return m_selectedTreePath;
    }

    //endregion Update API

    //region RvSiteStructureListener API
    @Override
    public void DEItemAdded(RvSiteStructureEvent e) {

    }

    @Override
    public void DEItemRemoved(RvSiteStructureEvent e) {

    }

    @Override
    public void DEItemModified(RvSiteStructureEvent e) {
    }

    @Override
    public void DEItemGroupModified(RvSiteStructureEvent e) {

    }

    // useless for site structure
    @Override
    public void DEItemSourceLocatorModified(RvSiteStructureEvent e) {
    }


    /**
     * Ignored while this browser is itself driving the selection, or for a null pov; the row is
     * added to the current selection without expanding it.
     */
    public void selectPovNode(RvSiteStructurePov povnode) {
        if (isActionInitiator())
            return;
        if (povnode == null)
            return;

        //region get povNode in the structure
        RvTreeTableModel model = getRvTreeTableModel();
        RvTreeTableUserObjectStructure userObjectStructure = model.structure();
        RvTreeTableUserObjectStructure povNodeInTheStructure = userObjectStructure.getByUserData(povnode);

        // With the touch-screen feature on, the lookup is replaced by the pov's parent, so the
        // parent row is selected instead of the pov row.
        if (Feature.TOUCH_SCREEN.isAvailable())
            povNodeInTheStructure = userObjectStructure.getByUserData(povnode.getParent());
        //endregion get povNode in the structure

        if (povNodeInTheStructure != null) {
            RvTreeTableNode relatedNode = model.getTreeTableComponentNode(
                    povNodeInTheStructure.getMe().getTreeTableComponent(), null);
            // If the pov has no entry in the structure, nothing is selected.
            addNodeToSelection(relatedNode, false);
        }
    }

    /**
     * Adds rather than replaces, so earlier selected rows stay selected; a null node, model or
     * selection model makes this a no-op.
     */
    private void addNodeToSelection(RvTreeTableNode concernedTreeTableNode, boolean expand) {
        if (concernedTreeTableNode != null) {
            RvTreeTableModel model = getRvTreeTableModel();
            TreeSelectionModel selectionModel = getTreeSelectionModel();
            if (model == null || selectionModel == null)
                return;

            // selection core update
            TreeTableNode[] pathToRoot = model.getPathToRoot(concernedTreeTableNode);
            TreePath path = new TreePath(pathToRoot);
            selectionModel.addSelectionPath(path);

            if (expand)
                expandPath(path);
        }
    }

    @Override
    public void siteStructureNodeSelectionModified(RvSiteStructureEvent e) {
        // A selection change started here is skipped; any other one leads to a full rebuild
        // through structureModified.
        if (isActionInitiator())
            return;
        structureModified(e);
    }

    @Override
    public void siteStructureNodePovAdded(RvSiteStructureEvent e) {
        // Adding or removing a pov changes the row set, so the table is rebuilt.
        synchronizeHard();
    }

    @Override
    public void siteStructureNodePovRemoved(RvSiteStructureEvent e) {
        synchronizeHard();
    }

    @Override
    public void siteStructureNodeModified(RvSiteStructureEvent e) {
        if (isActionInitiator())
            return;
    }

    @Override
    public void metadataSetModified(RvSiteStructureEvent e) {
        if (isActionInitiator())
            return;
        // Metadata only feeds column values, so re-laying out and repainting is enough and the
        // rows are kept.
        this.revalidate();
        this.repaint();
    }

    @Override
    public void siteStructurePovModified(RvSiteStructureEvent e) {
        if (isActionInitiator())
            return;
        this.revalidate();
        this.repaint();
    }

    @Override
    public void siteStructureNodeUserNameModified(RvSiteStructureEvent e) {
        if (isActionInitiator())
            return;
        // A new user name only changes rendered text, so a repaint suffices.
        this.repaint();
    }

    // useless for site structure
    @Override
    public void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent e) {
        // no use case
    }

    @Override
    public void structureModified(RvSiteStructureEvent e) {
        // Every structural change rebuilds all rows; node add and remove below take the same path.
        synchronizeHard();
    }

    @Override
    public void siteStructureNodeAdded(RvSiteStructureEvent e) {
        synchronizeHard();
    }

    @Override
    public void siteStructureNodeRemoved(RvSiteStructureEvent e) {
        synchronizeHard();
    }

    // useless for site structure
    @Override
    public void pointCloudOctreeSelectionModified(RvSiteStructureEvent e) {

    }

    // useless for site structure
    @Override
    public void octreeContextSelectionModified(RvSiteStructureEvent e) {

    }

    // useless for site structure
    @Override
    public void transiantDataManagerSelectionModified(RvSiteStructureEvent e) {

    }

    @Override
    public void transiantDataSelectionModified(RvSiteStructureEvent e) {

    }
    //endregion RvSiteStructureListener API

    //region Events
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // The new lead path becomes the remembered selection; a null path means the selection was
        // cleared, so the selected node is cleared too.
        m_selectedTreePath = e.getNewLeadSelectionPath();
        if (m_selectedTreePath == null) {
            m_selectedNode = null;
            return;
        }

        m_selectedNode = (RvTreeTableNode) m_selectedTreePath.getLastPathComponent();
        RvTreeTableUserObject userObject = m_selectedNode.getTreeTableUserObject();
        IRvTreeTableComponent data = userObject.getTreeTableComponent();
        // Rows whose user object has no component are not passed to the selection manager.
        if (data == null)
            return;

        // The flag is raised around the call so that selection events the manager sends back to
        // this browser are ignored. Example: clicking a pov row forwards its pov, and the echoed
        // siteStructureNodeSelectionModified returns early instead of rebuilding.
        setActionInitiator(true);
        RvSelectionManager.getCurrent().onComponentSelected(data);
        setActionInitiator(false);
    }
    //region ActionListener API
    @Override
    public void actionPerformed(ActionEvent e) {

    }
    //endregion ActionListener API

    //region RvStructureFilterListener API
    @Override
    public void actionToPerformBeforeFilter() {
        // Before a filter runs, everything is deselected in the selection manager, when one
        // exists.
        if (RvSelectionManager.getCurrent() != null)
            RvSelectionManager.getCurrent().deselectAllElements();
    }
    //endregion RvStructureFilterListener API

    //region RvProjectListener API
    @Override
    public void projectAdded(RvEvent e) {
    }

    @Override
    public void projectRemoved(RvEvent e) {
    }

    // useless for site structure
    @Override
    public void projectUpdated(RvGenericEvent e) {
    }

    @Override
    public void projectUnloaded(RvGenericEvent e) {
        // Unloading a project changes what the SITE_STRUCTURE structure holds, so the table is
        // rebuilt.
        synchronizeHard();
    }

    @Override
    public void projectIsActiveModified(RvEvent e) {
    }

    @Override
    public void projectsLoaded(RvGenericEvent e) {
        // Once projects have loaded, the rows are rebuilt from their structure.
        synchronizeHard();
    }
    //endregion RvProjectListener API

    //endregion Events

    //region RvTreetable Abstract API
    @Override
    protected RvTreeTableUserObjectStructure getTTUOS() {
        // Returns null when there is no current project manager, so the table has no structure to
        // show.
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        if (projectManager == null)
            return null;
        return projectManager.getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE);
    }

    /**
     * @return a task that selects and expands the tree node of the selected
     * site structure node, or of the selected pov if no node is selected.
     */
    @Override
    protected Runnable updateSelectionPathFunction() {
        // Both lookups run, but a selected structure node overrides the pov: with pov P and node N
        // both selected, N's row is added to the selection and expanded. The flag is reset in
        // finally, so a failing lookup cannot leave the browser ignoring its events.
        return () -> {
            TreeSelectionModel selectionModel = getTreeSelectionModel();
            if (selectionModel == null)
                return;

            // selection core update
            setActionInitiator(true);
            try {
                RvTreeTableModel model = getRvTreeTableModel();
                RvSiteStructurePov selectedPov = RvSelectionManager.getCurrent().selectedSiteStructurePov();
                RvTreeTableNode concernedTreeTableNode = null;

                // finds the treetablenode of the selected pov
                if (selectedPov != null)
                    concernedTreeTableNode = model.getTreeTableComponentNode(selectedPov, null);

                // a selected structure node takes precedence over the pov
                RvSiteStructureNode selectedNode = RvSelectionManager.getCurrent().selectedSiteStructureNode();
                if (selectedNode != null)
                    concernedTreeTableNode = model.getTreeTableComponentNode(selectedNode, null);

                // When neither the pov nor the node has a row in the model, the node is null and
                // nothing is selected.
                addNodeToSelection(concernedTreeTableNode, true);
            } finally {
                setActionInitiator(false);
            }
        };
    }

    /**
     * Rebuilds the table; any exception is logged at debug level and swallowed.
     */
    private void addAutoloadNode(RvTransientData data)
    {
        try {
            synchronizeHard();
        } catch (Exception e1) {
            Rvlog.logger.debug(Rvlog.toString(e1));
        }
    }
    //endregion RvTreetable Abstract API

    //region RvGroupStructureListener API
    @Override
    public void onEventGroup(RvGroupStructureEvent e) {
        try {
            // Only GROUP_MODIFIED_LIGHT is acted on; every other group event type falls through
            // the switch.
            switch (e.type()) {
                case GROUP_MODIFIED_LIGHT:
                    if (isActionInitiator()) {
                        //doit-on synchroniser l'arbre a chaque modification d'un nom d'item ?
                    }
                    else {
                        // The repaint is queued on the Swing event dispatch thread, whichever
                        // thread delivered the group event.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                repaint();
                            }
                        });
                    }
                    break;
            }
        }
        catch (Exception e1) {
            // Any failure while handling a group event is logged as an error and not rethrown.
            Rvlog.logger.error("error in onEventGroup");
            Rvlog.logger.error(Rvlog.toString(e1));
        }
    }
    //endregion RvGroupStructureListener API

    //region RvSelectionListener API
    @Override
    public void onEventSelection(RvSelectionEvent event) {
        RvSelectionEvent.SelectionEventType type = event.type();
        switch (type) {
            // Only SELECTION_CHANGED is handled, with no class restriction and no field name.
            case SELECTION_CHANGED:
                acknowledgeSelectionModification(event, this, null, null);
                break;
        }
    }
    //endregion RvSelectionListener API

    public static void acknowledgeSelectionModification(RvSelectionEvent event, RvTreeTable treeTableWithItems, List<Integer> restrictedToTheseClassIds, String fieldName) {
        // Builds the list of selected components from the event and hands it to the table; a null
        // table or event does nothing.
        if (treeTableWithItems == null || event == null)
            return;

        Collection<RvDEItem> currentlySelectedItems = event.getCurrentItems();
        Collection<RvDEItemGroup> currentlySelectedGroups = event.getCurrentGroups();
        List<IRvTreeTableComponent> elemsCurrentlySelected = null;

        // The list is created as soon as groups are present, so an event with groups but no items
        // passes an empty list, and one with neither passes null.
        if (!RvUtil.isNullOrEmpty(currentlySelectedGroups)) {
            if (elemsCurrentlySelected == null)
                elemsCurrentlySelected = new ArrayList<>();
            for (RvDEItemGroup group : currentlySelectedGroups) {
            }
        }

        if (!RvUtil.isNullOrEmpty(currentlySelectedItems)) {
            if (elemsCurrentlySelected == null)
                elemsCurrentlySelected = new ArrayList<>();
            // With a non-empty restriction only items whose classId is listed are kept:
            // restriction [3] and items with classIds 3 and 5 keep only the first; a null or empty
            // restriction keeps every item.
            if (!RvUtil.isNullOrEmpty(restrictedToTheseClassIds)) {
                for (RvDEItem item : currentlySelectedItems) {
                    if (restrictedToTheseClassIds.contains(item.classId()))
                        elemsCurrentlySelected.add(item);
                }
            } else {
                elemsCurrentlySelected.addAll(currentlySelectedItems);
            }
        }

        // The table's own method receives the list (possibly null) together with the field name.
        treeTableWithItems.acknowledgeSelectionModification(elemsCurrentlySelected, fieldName);
    }
}
