package app.appstate;

import app.RvEvent;
import app.RvGenericEvent;
import app.RvNode;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.de.RvTransiantDataManager;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvCampaignLevelNode;
import app.project.RvMultiCampaign;
import app.project.RvMultiCampaignLevelNode;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureEvent;
import app.site.RvSiteStructureListener;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javafx.util.Pair;

import javax.swing.SwingUtilities;

import notifications.RvNotificationsManager;

import object.misc.RvPovItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import pov.RvLocator;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.view.RvRFStructure;

import tuples.Matrices;
import tuples.Points;

import util.components.properties.RvPropertyComponent;
import util.components.treeTable.IRvTreeTableComponent;
import util.cursor.RvCursor3D;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.RvPickPointInfo;
import util.sequential.RvAngleSelector;
import util.sequential.RvGroupCenterSelector;
import util.sequential.RvSequentialSelector;

import view.gen.RvPanel;
import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteLevelMessage;

/**
 * Usage: 
 * RvSelectionManager.getSelectedItem
 */
public class RvSelectionManager implements
        RvDEItemListener,
        RvGroupStructureListener, RvSiteStructureListener,
        RvProjectListener,
        RvPanelListener {
    private RvPropertyComponent m_propertyComponent;
    /**
     * Copy-on-write, so dispatch loops iterate over a snapshot and a listener may add or remove
     * listeners while being called.
     */
    private List<RvSelectionListener> m_listeners = new CopyOnWriteArrayList<>();
    // selection item
    private Set<RvDEItem> m_selectedItemsFlatList;
    private RvDEItem m_hoveredItem;
    private RvDEItemGroup m_hoveredAssembly;
    private Set<RvDEItemGroup> m_selectedGroupsFlatList;
    private Set<RvDEItemGroup> m_selectedAssembliesFlatList;
    private RvSequentialSelector m_sequentialSelector = null;

    // selected site structures
    private RvSiteStructureNode m_selectedSiteStructureNode;
    private RvSiteStructurePov m_selectedSiteStructurePov;
    private RvProject m_selectedProject;
    private RvMultiCampaign m_selectedMultiCampaign;
    private RvMultiCampaignLevelNode m_selectedMultiCampaignLevelNode;
    private RvCampaignLevelNode m_selectedMultiCampaignLevelCampNode;
    private RvPointCloudOctree m_selectedPointCloudOctree;
    private RvOctreeContext m_selectedOctreeContext;
    private RvTransientData m_selectedTransiantData;
    private RvTransiantDataManager m_selectedTransiantDataManager;
    private final RvCoordinateSystem m_selectedItemLocalCoordinateSystemContainer = new RvCoordinateSystem(null, IRvCoordinateSystem.CoordinateSystemType.LOCAL);
    /**
     * Must stay declared above m_csMemorized. Field initializers run in declaration order, and
     * m_csMemorized is initialized through getCopyCurrentCoordinateSystem. It therefore starts out
     * as this very container object, not a separate one, until memorizeActiveCS replaces it.
     */
    @NotNull
    private final RvCoordinateSystem m_currentCoordinateSystemContainer = new RvCoordinateSystem(null, IRvCoordinateSystem.CoordinateSystemType.LOCAL);
    /** Memorization of a coordinate system for a temporary use.*/
    @NotNull
    private IRvCoordinateSystem m_csMemorized = getCopyCurrentCoordinateSystem();
    /**Pick records under mouse. There are optional in case no datafile authorized for picking is on the current level. */
    @Nullable
    private RvPickPointInfo m_lastClickedRecord = null, m_lastHoveredRecord = null;
    /**
     * Active project can be <code>null</code>.<br>
     * This implies that the site structure mode is not active: No project is loaded.<br>
     * It can be in group mode, site mode, site mode without files but with multicampaign/campaign...
     */
    private RvProject m_activeProject;
    /** indexes for picking events */
    private static final int INDEX_HOVER=0, INDEX_CLICK=1;
    /**
     * Index 0 dispatches hover and index 1 click, matching INDEX_HOVER and INDEX_CLICK. Observable
     * ignores an observer it already holds, so registering one twice is harmless.
     */
    private final ObservableExtension pickingDispatchers[] = new ObservableExtension[] {new ObservableExtension(), new ObservableExtension()};

    /**
     * Only RvSelectionManagerHolder can build an instance, since the constructor needs one of its
     * objects. The holder's static initializer runs once, the first time getCurrent reads the
     * holder's field. The JVM's class initialization makes that single construction thread safe.
     */
    private RvSelectionManager(RvSelectionManagerHolder privateLock) {
        m_selectedItemsFlatList = Collections.synchronizedSet(new HashSet<>());
        m_hoveredItem = null;
        m_selectedGroupsFlatList = Collections.synchronizedSet(new HashSet<>());
        m_activeProject = null;
        m_selectedAssembliesFlatList = new HashSet<>();
        m_hoveredAssembly = null;
    }

    /* ***************************************************************
     * ************************* ACCESS **************************
     ****************************************************************/
    @NotNull
    public static RvSelectionManager getCurrent(){
        return RvSelectionManagerHolder.instance;
    }
    /** Initialize once, when the properties component is instantiated. */
    public void setPropertyComponent(RvPropertyComponent comp) {
        m_propertyComponent=comp;
    }
    public RvSequentialSelector getSequentialSelector() {
        return m_sequentialSelector;
    }
    public synchronized RvProject selectedProject() {
        return m_selectedProject;
    }
    public synchronized RvMultiCampaign selectedMultiCampaign() {
        return m_selectedMultiCampaign;
    }
    public synchronized RvMultiCampaignLevelNode selectedMultiCampaignLevelNode() {
        return m_selectedMultiCampaignLevelNode;
    }
    public synchronized RvCampaignLevelNode selectedMultiCampaignLevelCampNode() {
        return m_selectedMultiCampaignLevelCampNode;
    }
    public synchronized RvSiteStructurePov selectedSiteStructurePov() {
        return m_selectedSiteStructurePov;
    }
    public synchronized RvSiteStructureNode selectedSiteStructureNode() {
        return m_selectedSiteStructureNode;
    }
    /**
     * Add a listener to the application. <br>
     * Prevents to add a same instance of a listener if it already exists.
     *
     * @param listener Listener
     */
    public void addSelectionListener(RvSelectionListener listener) {
        // Duplicates, by equals, are skipped, so a listener added twice is still called once per
        // event.
        if (!m_listeners.contains(listener))
            m_listeners.add(listener);
    }
    public void removeSelectionListener(RvSelectionListener listener) {
        if (!m_listeners.contains(listener))
            return;

        m_listeners.remove(listener);
    }
    /* ***************************************************************
     * ************************* SITE STRUCTURE SELECTION ****************
     * *****************************************************************/
    /**
     * Change the active component of the property component.
     *
     * @param prov New property provider
     * @return true if the provider exists, false otherwise
     */
    private boolean setProvider(@Nullable IRvPropertyProvider prov) {
        // No null check here: setPropertyComponent must have run before any setter that calls
        // this.
        m_propertyComponent.setProvider(prov);
        m_propertyComponent.updateFields();
        if(prov!=null)
            return true;

        return false;
    }
    public synchronized void setSelectedSiteStructureNode(RvSiteStructureNode ssNode) {
        // deselectAll clears every non-DE selection field but leaves selected items and groups
        // untouched.
        deselectAll();
        m_selectedSiteStructureNode = ssNode;
        setProvider(m_selectedSiteStructureNode);
    }
    public synchronized void setSelectedPointCloudOctree(RvPointCloudOctree octree) {
        deselectAll();
        m_selectedPointCloudOctree = octree;
        setProvider(m_selectedPointCloudOctree);
    }
    public synchronized void setSelectedOctreeContext(RvOctreeContext octreeContext) {
    	deselectAll();
    	m_selectedOctreeContext = octreeContext;
    	setProvider(m_selectedOctreeContext);
    }
    /** Public so that all property managers can be reset with a single event. */
    public void deselectAll() {
        m_selectedPointCloudOctree=null;
        m_selectedOctreeContext=null;
        m_selectedSiteStructureNode = null;
        m_selectedSiteStructurePov = null;
        
        m_selectedTransiantData=null;
        m_selectedTransiantDataManager=null;

        m_selectedProject=null;
        m_selectedMultiCampaign = null;
        m_selectedMultiCampaignLevelNode = null;
        m_selectedMultiCampaignLevelCampNode = null;
    }
    public synchronized void setSelectedTransiantData(RvTransientData transiantData) {
        // Unlike the setters that call deselectAll, this and the following setters leave the
        // octree and octree-context fields as they are.
        m_selectedTransiantData=transiantData;
        m_selectedTransiantDataManager = null;
        m_selectedSiteStructureNode = null;
        m_selectedSiteStructurePov = null;
        m_selectedProject = null;
        m_selectedMultiCampaign = null;
        m_selectedMultiCampaignLevelNode = null;
        m_selectedMultiCampaignLevelCampNode = null;
        setProvider(m_selectedTransiantData);
    }
    public synchronized void setSelectedTransiantDataManager(RvTransiantDataManager transiantDataMgr) {
        m_selectedTransiantDataManager = transiantDataMgr;
        m_selectedTransiantData = null;
        m_selectedSiteStructureNode = null;
        m_selectedSiteStructurePov = null;
        m_selectedProject = null;
        m_selectedMultiCampaign = null;
        m_selectedMultiCampaignLevelNode = null;
        m_selectedMultiCampaignLevelCampNode = null;
        setProvider(m_selectedTransiantDataManager);
    }

    public synchronized void setSelectedMultiCampaign(RvMultiCampaign multicampaign) {
        m_selectedMultiCampaign = multicampaign;
        m_selectedMultiCampaignLevelNode = null;
        m_selectedMultiCampaignLevelCampNode = null;
        m_selectedTransiantDataManager = null;
        m_selectedTransiantData = null;
        m_selectedSiteStructureNode = null;
        m_selectedSiteStructurePov = null;
        m_selectedProject = null;

        setProvider(m_selectedMultiCampaign);
    }
    public synchronized void setSelectedMultiCampaignLevelNode(RvMultiCampaignLevelNode multicampaignLevelNode) {
        m_selectedMultiCampaign = null;
        m_selectedMultiCampaignLevelNode = multicampaignLevelNode;
        m_selectedMultiCampaignLevelCampNode = null;
        m_selectedTransiantDataManager = null;
        m_selectedTransiantData = null;
        m_selectedSiteStructureNode = null;
        m_selectedSiteStructurePov = null;
        m_selectedProject = null;

        setProvider(m_selectedMultiCampaignLevelNode);
    }
    public synchronized void setSelectedMultiCampaignLevelCampNode(RvCampaignLevelNode multicampaignLevelCampNode) {
        m_selectedMultiCampaign = null;
        m_selectedMultiCampaignLevelNode = null;
        m_selectedMultiCampaignLevelCampNode = multicampaignLevelCampNode;
        m_selectedTransiantDataManager = null;
        m_selectedTransiantData = null;
        m_selectedSiteStructureNode = null;
        m_selectedSiteStructurePov = null;
        m_selectedProject = null;

        setProvider(m_selectedMultiCampaignLevelCampNode);
    }
    public synchronized void setSelectedProject(RvProject project) {
        m_selectedMultiCampaign = null;
        m_selectedMultiCampaignLevelNode = null;
        m_selectedMultiCampaignLevelCampNode = null;
        m_selectedTransiantDataManager = null;
        m_selectedTransiantData = null;
        m_selectedSiteStructureNode = null;
        m_selectedSiteStructurePov = null;
        m_selectedProject = project;

        setProvider(m_selectedProject);
    }
    /**
     * Update pov field in property component. Also update scanned point record.
     * If you want to pass a <code>null</code> value to avoid the update of the
     * provider please use {@link #deselectSiteStructurePov(RvSiteStructurePov)}
     */
    public synchronized boolean setSelectedSiteStructurePov(@Nullable RvSiteStructurePov ssPov) {
        // Only the pov, node, project and campaign fields are cleared here; transient data and
        // octree fields are left as they are. The property provider is not set directly. It
        // changes only through the item selection below, and only when that selection actually
        // changes the DE selection.
        m_selectedSiteStructurePov = ssPov;
        // Runs before the other fields are cleared, and also for null. A running sequence
        // therefore sees every station change, including a deselection.
        informSeqSel(ssPov);
        m_selectedSiteStructureNode = null;
        m_selectedProject = null;
        m_selectedMultiCampaign = null;
        m_selectedMultiCampaignLevelNode = null;
        m_selectedMultiCampaignLevelCampNode = null;
        // If getPovItem() returns null, selectElement takes its nothing-to-select path. That path
        // calls this method again with null, which clears the pov just stored.
        if(ssPov != null){
            // select the item which correspond to the scanpos
            RvSelectionManager.getCurrent().selectElement(ssPov.getPovItem());
        }

        return true;
    }
    /**
     * Inform sequential selector with an element that just got selected.
     * This is to get sequence conditions complete.
     * @see RvSequentialSelector
     * @return true when a sequence was validated
     */
    public boolean informSeqSel(ISelectable selectable) {
        // Exceptions from the selector are logged and reported as false, so a failing sequence
        // never breaks the selection code that calls this.
        if(getSequentialSelector()==null)
            return false;
        try {
            // True means a sequence condition was met; finalizeSeqSel then drops the selector if
            // it is at its end.
            boolean bRes=getSequentialSelector().addSelectedItem(selectable);
            if (bRes) {
                finalizeSeqSel();
            }
            return bRes;
        }catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    /**
     * Deselects the corresponding station if and only if it is selected.
     * @param ssPov
     * @return <code>true</code> if update of object <code>m_selectedSiteStructurePov</code> was done, <code>false</code> otherwise.
     */
    public synchronized boolean deselectSiteStructurePov(RvSiteStructurePov ssPov) {
        // Objects.equals also matches two nulls. With no pov selected, a null argument still goes
        // through setSelectedSiteStructurePov(null), which clears node, project and campaign
        // fields.
        if(!Objects.equals(m_selectedSiteStructurePov, ssPov)) //this is necessary to verify if corresponding ssPov is selected.
            return false;
        // setSelectedSiteStructurePov always returns true, so true here means the given pov was
        // the selected one.
        return setSelectedSiteStructurePov(null);
    }
    /* ***************************************************************
     * ************************* COORDINATE SYSTEM ***************
     ****************************************************************/
    /** @return Direct object for selected item coordinate system. */
    public RvCoordinateSystem getCopySelectedItemCoordinateSystem() {
        // Returns the container field itself, not a copy; changing it changes what
        // getAllCoordinateSystems lists.
        return m_selectedItemLocalCoordinateSystemContainer;
    }
    /** @see #setCurrentCoordinateSystem(IRvCoordinateSystem) */
    @NotNull
    public RvCoordinateSystem getCopyCurrentCoordinateSystem() {
        // Returns the container field itself; callers that keep it see every later change.
        return m_currentCoordinateSystemContainer;
    }
    /** Call this before a transformation in which the new coordinate system must be temporary. */
    @NotNull
    public void memorizeActiveCS() {
        // m_csMemorized now refers to a new RvCoordinateSystem built from the container, no longer
        // to the container itself.
        m_csMemorized = new RvCoordinateSystem(m_currentCoordinateSystemContainer);
    }
    /** Call this when a temporary system must be swapped back to the original system. */
    public void restoreMemorizedCS() {
        // Goes through setCurrentCoordinateSystem, so the selected item and the app state are
        // refreshed as for any change. Before any memorizeActiveCS, m_csMemorized is the container
        // itself.
        setCurrentCoordinateSystem(m_csMemorized);
    }
    public void addCoordinatSystemObserver(Observer o) {
        m_currentCoordinateSystemContainer.addObserver(o);
    }
    public void deleteCoordinatSystemObserver(Observer o) {
        m_currentCoordinateSystemContainer.deleteObserver(o);
    }
    /**
     * Change the active coordinate system.<br>
     * <b>ALL VECTOR CALCULATIONS WILL BE BASED ON THESE SETTINGS.</b>
     * The coordinate system can be null: the main project's native-to-common system is then used.
     */
    public void setCurrentCoordinateSystem(@Nullable IRvCoordinateSystem csActive) {
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        IRvCoordinateSystem csToConsider = csActive;
        // Null falls back to the main project's native-to-common system. If that is null too, the
        // call returns without changing or notifying anything.
        if (csToConsider == null) {
            csToConsider = projectManager.getMainProject().getNativeToCommonCS();
        }
        if(csToConsider == null) {
            return;
        }
        // The container is updated in place, not replaced. Observers added through
        // addCoordinatSystemObserver, and references already returned by
        // getCopyCurrentCoordinateSystem, stay attached to it.
        m_currentCoordinateSystemContainer.set(csToConsider);

        RvDEItem selectedItem = getMySelectedItem();
        //if a new coordinate has been set then calculate inner field of the object
        // no need to regenerate the object if we use a new coordinate system
        // as user input is still in old coordinate system until they change it by hand
        // but inner fields are always in base coordinate system
        if (selectedItem != null) {
            // Inner fields are recomputed unless the selected item is the very object passed as
            // the new system. The shape is invalidated and an appearance event fired in both
            // cases.
            if(selectedItem != csActive)
                selectedItem.calculateInnerFields();
            selectedItem.makeShapeObsolete();
            selectedItem.fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
        }
         // Reached whether or not an item is selected, always after the item has been updated.
         RvAppState.getCurrent().onCurrentCoordinateSystemChanged();
    }
    /**
     * Get the complete matrix that transforms the coordinated given by the "current coordinate  system" into data coordinates
     * @return The matrix to be send to OpenGl.
     */
    public static RvCartesianSystem getCartesianFromCurrentSystemToData(IRvProject projectTheseDataBelongTo) {
        // Reads the singleton's current system at call time, so the matrix reflects that system
        // only as of this call.
        IRvCoordinateSystem csCurr = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
        // matrix from current CS to data
        Matrices.Mat4d matCurrCSToInputData = IRvProject.getMatSystemToData(csCurr, projectTheseDataBelongTo, false);

        return new RvCartesianSystem(matCurrCSToInputData);
    }
    public void setActiveProject(IRvProject project) {
        // A null project is neither logged nor stored, so the previous active project stays. Any
        // other non-RvProject is only logged.
        if (project instanceof RvProject)
            m_activeProject = (RvProject) project;
        else {
            if (project != null) {
                Rvlog.logger.warn("MODE SITE : active project needs to be a RvProject for now, but we got a "+project.getClass().getSimpleName());
            }
        }
    }
    public static RvProject getActiveProject() {
        return RvSelectionManager.getCurrent().m_activeProject;
    }
    public static RvSiteStructure getActiveSiteStructure() {
        return getActiveProject() != null ? getActiveProject().getSiteStructure() : null;
    }
    public static RvGroupStructure getActiveGroupStructure() {
        return getActiveProject() != null ? getActiveProject().getGroupStructure() : null;
    }
    public static RvRFStructure getActiveRFStructure() {
        // The instanceof test also serves as the null check here.
        return (getActiveProject() instanceof RvProject) ? getActiveProject().getRFStructure() : null;
    }
    public static RvDE getActiveDE() {
        return getActiveProject() != null ? getActiveProject().getDE() : null;
    }
    /** @return Active group, or <code>null</code> is there is none. */
    public static RvDEItemGroup getActiveGroup() {
        return getActiveDE() != null ? getActiveDE().getActiveGroup(false) : null;
    }
    public static RvDEItemGroup getDefaultGroup() {
        return getActiveDE() != null ? getActiveDE().getDefaultGroup() : null;
    }

    /** @return Hovered assembly if any, <code>null</code> otherwise. */
    public synchronized RvDEItemGroup getMyHoveredAssembly() {
        return m_hoveredAssembly;
    }
    /**
     * @return Assemblies that have at least one element selected.<br>
     * An assembly can be composed of only subgroups (nonNULL) ... and there is no point in retrieving subassemblies
     * as all element belonging to a subassembly will also belong to the assembly. */
    public synchronized Set<RvDEItemGroup> getMySelectedAssemblies() {
        return m_selectedAssembliesFlatList;
    }
    public static RvDEItem getHoveredItem() {
        return getCurrent().getMyHoveredItem();
    }
    public static RvDEItemGroup getSelectedGroup() {
        return getCurrent().getMySelectedGroup();
    }
    /**
     * @param bReturnDefaultGroupIfNothingActive as name indicates
     * @return see {@link #getActiveGroup()} / {@link #getDefaultGroup()}
     */
    public static RvDEItemGroup getActiveGroup(boolean bReturnDefaultGroupIfNothingActive) {
        final RvDEItemGroup grp = getActiveGroup();
        if (grp != null) {
            return grp;
        }
        return bReturnDefaultGroupIfNothingActive ? getDefaultGroup() : null;
    }
    public void onCoordinateSystemListUpdated() {
        boolean bFound = false;
        // Test if the coordinate system is still in the list
        for (IRvCoordinateSystem cs : getAllCoordinateSystems(true)) {
            // Compared with equals, not identity, so an equivalent system in the list keeps the
            // current one.
            if (m_currentCoordinateSystemContainer.equals(cs)) {
                bFound = true;
                break;
            }
        }

        if (!bFound) {
            // Falls back to the main project's native-to-common system.
            setCurrentCoordinateSystem(null);
        }
    }
    /** Collect the common system, the selected item's temporary system if any, then all project systems.
     * @param bAvoidDuplicates Compute equivalence ?
     * @return List of coordinate systems
     */
    public static IRvCoordinateSystem[] getAllCoordinateSystems(boolean bAvoidDuplicates) {
        // Layout: index 0 holds the common system, index 1 the selected item's system when its
        // user data is set, then the project systems. With three project systems that gives
        // [common, item, p0, p1, p2] of length 5, or [common, p0, p1, p2] of length 4 without the
        // item system.
        List<IRvCoordinateSystem> list = RvProjectManager.getCurrent().getAllProjectCoordinateSystems(bAvoidDuplicates);
        int size = list.size();

        RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
        RvCoordinateSystem tmpSys = selectionManager.getCopySelectedItemCoordinateSystem();
        boolean bHasTempSystem = (tmpSys.getUserData() != null);

        int nbToAdd = 1;
        if (bHasTempSystem)
            nbToAdd++;
        IRvCoordinateSystem[] listData = new IRvCoordinateSystem[size + nbToAdd];

        listData[0] = RvProjectManager.getCurrent().getCommonSystem();
        if (bHasTempSystem) {
            listData[1] = selectionManager.getCopySelectedItemCoordinateSystem();
        }
        for (int i = 0; i < list.size(); ++i) {
            listData[i + nbToAdd] = list.get(i);
        }
        return listData;
    }
    /* ***************************************************************
     * ************************* ITEM SELECTION **********************
     ****************************************************************/
    /** @return Item that is currently selected or <code>null</code> */
    public RvDEItem getMySelectedItem() {
        // RvUtil.getFirst over a HashSet: with several items selected, the one returned follows
        // hash iteration order, not the order of selection.
        RvDEItem selectedItem = null;
        synchronized (m_selectedItemsFlatList) {
            selectedItem = RvUtil.getFirst(m_selectedItemsFlatList);
        }
        return selectedItem;
    }
    /** Get the currently selected item */
    public static RvDEItem getSelectedItem() {
        return getCurrent().getMySelectedItem();
    }
    /** Get the currently selected element, which by priority is an item, or else a group. */
    public static RvDEElement getSelectedElement() {
        final RvDEItem selectedItem = getSelectedItem();
        if (selectedItem != null)
            return selectedItem;

        return getSelectedGroup();
    }
    /** Hide item currently selected. */
    public static void hideSelectedItem() {
        final RvDEItem selected = getSelectedItem();
        if (selected != null)
            selected.setDrawnAll(false, true);
    }
    /**
     * Test if a DE element is selected or not
     * @param elem The element whose selection we want to test
     * @return true if the element is selected, false otherwise
     */
    private synchronized boolean isMyElementSelected(RvDEElement elem) {
        if (elem instanceof RvDEItem) {
            if (m_selectedItemsFlatList != null) {
                if (m_selectedItemsFlatList.contains(elem)) {
                    return true;
                }
            }
        } else if (elem instanceof RvDEItemGroup) {
            if (m_selectedGroupsFlatList != null) {
                if (m_selectedGroupsFlatList.contains(elem)) {
                    return true;
                }
            }
        }

        return false;
    }
    public static boolean isElementSelected(RvDEElement elem) {
        RvSelectionManager selMan = RvSelectionManager.getCurrent();
        if (selMan != null) {
            return selMan.isMyElementSelected(elem);
        }
        return false;
    }
    /** @return true if we're hovering a DE element (item or group), false otherwise */
    private synchronized boolean isMyElementHovered(RvDEElement elem) {
        if (elem instanceof RvDEItem) {
            if (m_hoveredItem == elem) {
                return true;
            }
        } else if (elem instanceof RvDEItemGroup) {
            if (m_hoveredAssembly == elem) {
                return true;
            }
        }

        return false;
    }
    /** @return true if we're hovering a DE element (item or group), false otherwise */
    public static boolean isElementHovered(RvDEElement elem) {
        RvSelectionManager selMan = getCurrent();
        if (selMan != null) {
            return selMan.isMyElementHovered(elem);
        }
        return false;
    }
    /** @return Item that is currently hovered or <code>null</code> */
    public RvDEItem getMyHoveredItem() {
        // The early return skips the lock when nothing is hovered.
        if (m_hoveredItem == null) {
            return null;
        }

        RvDEItem hoveredItem;
        synchronized (this) {
            hoveredItem = m_hoveredItem;
        }
        return hoveredItem;
    }
    /** @return Scanned point under last click if there is one. See {@link #getHoveredRecord()}. */
    public RvPickPointInfo getRecordUnderLastClick() {
        return m_lastClickedRecord;
    }
    /**
     * Scanned point under mouse cursor if there is one.<br>
     * Do not call this in a hurry. Hovered events happen many times per second.
     * You should register to hover event by calling {@link #observePicking(RvPickPointInfo.PickTypes, Observer)}<br>
     * Will be notified as soon as this selection manager receives data on picked point. */
    public Optional<RvPickPointInfo> getHoveredRecord() {
        return Optional.ofNullable(m_lastHoveredRecord);
    }
    /** Register for picking events.<br>
     * Observers are only notified for the event types they registered for.
     * @param type Type of pick event.
     * @param obs Will get called on hover/click event. Args are {@link RvPickPointInfo} or <code>null</code>.
     */
    public void observePicking(RvPickPointInfo.PickTypes type, Observer obs){
        switch (type){
            case MOUSE_HOVER:
            case MOUSE_CLICK:{
                final int index = (type == RvPickPointInfo.PickTypes.MOUSE_HOVER) ? INDEX_HOVER : INDEX_CLICK;
                pickingDispatchers[index].addObserver(obs);
                break;
            }
            case MOUSE_ANY:{
                // MOUSE_ANY registers on both dispatchers. Stopping with MOUSE_HOVER or
                // MOUSE_CLICK alone leaves the other registration in place.
                pickingDispatchers[0].addObserver(obs);
                pickingDispatchers[1].addObserver(obs);
                break;
            }
            default:{}
        }
    }
    /**Unregister from picking events.
     * @param type Type of pick event.
     * @param obs the observers
     */
    public void stopObservingPicking(RvPickPointInfo.PickTypes type, Observer obs){
        switch (type){
            case MOUSE_HOVER:{
                pickingDispatchers[0].deleteObserver(obs);
                break;
            }
            case MOUSE_CLICK:{
                pickingDispatchers[1].deleteObserver(obs);
                break;
            }
            case MOUSE_ANY:{
                pickingDispatchers[0].deleteObserver(obs);
                pickingDispatchers[1].deleteObserver(obs);
                break;
            }
            default:{}
        }
    }

    /** You may have to ensure particular synchronization, as the content of the list could be modified. */
    public RvDEItemGroup getMySelectedGroup() {
        RvDEItemGroup selectedGroup = null;
        synchronized (m_selectedGroupsFlatList) {
            if (!RvUtil.isNullOrEmpty(m_selectedGroupsFlatList)) {
                // As in getMySelectedItem, the first group is whichever one the HashSet iterates
                // first, not the one selected first.
                Object array[] = m_selectedGroupsFlatList.toArray();
                if (!RvUtil.isNullOrEmpty(array)) {
                    selectedGroup = (RvDEItemGroup) array[0];
                }
            }
        }
        return selectedGroup;
    }
    /** You may have to ensure particular synchronization. This returns a copy of the set.
     * So you can process it safely.*/
    public List<RvDEItemGroup> getMySelectedGroups() {
        List<RvDEItemGroup> selectedGroups = null;
        synchronized (m_selectedGroupsFlatList) {
            selectedGroups=new ArrayList<>(m_selectedGroupsFlatList);
        }
        return selectedGroups;
    }
    /** Fill selected/hovered assembly information from selected/hovered items and their respective groups. */
    private synchronized void updateAssemblySelections() {
        // Rebuilt from scratch on each change. An element whose assembly root is not an
        // RvDEItemGroup contributes nothing, and several elements of one assembly add it only
        // once.
        m_selectedAssembliesFlatList.clear();
        for (RvDEItem item : m_selectedItemsFlatList) {
            RvDENode assembly = item.getAssemblyRoot();
            if (assembly instanceof RvDEItemGroup) {
                m_selectedAssembliesFlatList.add((RvDEItemGroup) assembly);
            }
        }
        for (RvDEItemGroup group : m_selectedGroupsFlatList) {
            RvDENode assembly = group.getAssemblyRoot();
            if (assembly instanceof RvDEItemGroup) {
                m_selectedAssembliesFlatList.add((RvDEItemGroup) assembly);
            }
        }
        // The hovered assembly is recomputed here from m_hoveredItem as well, not only in
        // hoverItem.
        RvDENode assembly = (m_hoveredItem != null) ? m_hoveredItem.getAssemblyRoot() : null;
        m_hoveredAssembly = (assembly instanceof RvDEItemGroup) ? (RvDEItemGroup) assembly : null;
    }
    /** Performed in order to eliminate selection container of deleted items.<br>
     * Details: Once an item has been deleted we must also remove it from the
     * {@link #m_selectedItemsFlatList}, in particular so that if the item is selected later, it is selected as new.*/
    public synchronized void acknowledgeItemRemoved(RvDEItem item) {
        // The hover is cleared without a hover event, and the removal fires no selection event
        // either. onUnselected still runs on the item.
        if (m_hoveredItem == item) {
            m_hoveredItem = null;
        }
        List<RvDEItem> itemsToUnselect = new ArrayList<>();
        itemsToUnselect.add(item);
        applyChangeOnSelection(itemsToUnselect, null, null, null, false);
    }
    public synchronized void acknowledgeCoordinateSystemModified(IRvCoordinateSystem system) {
        // Matched by equals; the container then takes over the modified system's state in place.
        if (m_currentCoordinateSystemContainer.equals(system)) {
            m_currentCoordinateSystemContainer.set(system);
        }
    }

    @NotNull
    private static Pair<List<RvDEItem>, List<RvDEItemGroup>> getElementsToUnselect(
            Collection<RvDEItem> itemsCurrentlySelected,
            Collection<RvDEItemGroup> groupsCurrentlySelected,
            Collection<RvDEItem> itemsToKeepSelected,
            Collection<RvDEItemGroup> groupsToKeepSelected
    ) {
        // A list stays null when nothing of that kind is selected, and applyChangeOnSelection
        // treats null as nothing to do. Elements both selected and to be kept are left out, so
        // they are not unselected and reselected.
        List<RvDEItem> itemsToUnselect = null;
        if (!RvUtil.isNullOrEmpty(itemsCurrentlySelected)) {
            itemsToUnselect = new ArrayList<>();
            if (!RvUtil.isNullOrEmpty(itemsToKeepSelected)) {
                for (RvDEItem item : itemsCurrentlySelected) {
                    if (!itemsToKeepSelected.contains(item)) {
                        itemsToUnselect.add(item);
                    }
                }
            } else {
                itemsToUnselect.addAll(itemsCurrentlySelected);
            }
        }

        List<RvDEItemGroup> groupsToUnselect = null;
        if (!RvUtil.isNullOrEmpty(groupsCurrentlySelected)) {
            groupsToUnselect = new ArrayList<>();
            if (!RvUtil.isNullOrEmpty(groupsToKeepSelected)) {
                for (RvDEItemGroup group : groupsCurrentlySelected) {
                    if (!groupsToKeepSelected.contains(group)) {
                        groupsToUnselect.add(group);
                    }
                }
            } else {
                groupsToUnselect.addAll(groupsCurrentlySelected);
            }
        }

        return new Pair<>(itemsToUnselect, groupsToUnselect);
    }
    /** Calls selectElements where selection is extended to encompass the past selection,
     * but where the items or groups list given are considered part of the new selection.
     *
     * Synchronized to avoid changes to the list of selected items/group during the operation. */
    public synchronized void selectElements(
            List<RvDEItem> itemsToSelect,
            List<RvDEItemGroup> groupsToSelect,
            boolean bClearPreviousSelection,
            boolean bFireEvent) {
        List<RvDEItem> itemsToUnselect = null;
        List<RvDEItemGroup> groupsToUnselect = null;

        // Without clearing, selection is purely additive and nothing is unselected.
        if (bClearPreviousSelection) {
            Pair<List<RvDEItem>, List<RvDEItemGroup>> elementsToUnselect = getElementsToUnselect(
                    m_selectedItemsFlatList,
                    m_selectedGroupsFlatList,
                    itemsToSelect,
                    groupsToSelect
            );
            itemsToUnselect = elementsToUnselect.getKey();
            groupsToUnselect = elementsToUnselect.getValue();
        }

        applyChangeOnSelection(itemsToUnselect, itemsToSelect, groupsToUnselect, groupsToSelect, bFireEvent);
    }

    public synchronized void selectElements(
            List<RvDEItem> itemsToSelect,
            List<RvDEItemGroup> groupsToSelect) {
        selectElements(itemsToSelect, groupsToSelect, true, true);
    }
    /** Select an element that can either be a group or an item. */
    public synchronized void selectElement(RvDEElement elem) {
        RvDEItem itemToSelect = (elem instanceof RvDEItem) ? (RvDEItem) elem : null;
        RvDEItemGroup groupToSelect = (elem instanceof RvDEItemGroup) ? (RvDEItemGroup) elem : null;
        // For null or any other element type, this clears the station and then the whole DE
        // selection. Execution continues below with two null lists, which changes nothing and so
        // fires no second event.
        if ((itemToSelect == null) && (groupToSelect == null)) {
        	//we need to deselect label and etc, even when no item or group is found to select
        	setSelectedSiteStructurePov(null);
        	selectElements(null, null, true, true);
        }

        List<RvDEItem> itemsToSelect = null;
        if (itemToSelect != null) {
            itemsToSelect = new ArrayList<>();
            itemsToSelect.add(itemToSelect);
        }
        List<RvDEItemGroup> vGroupsToSelect = null;
        if (groupToSelect != null) {
            vGroupsToSelect = new ArrayList<>();
            vGroupsToSelect.add(groupToSelect);
        }

        selectElements(itemsToSelect, vGroupsToSelect);
    }
    /**
     * Provide object is unselected. Selection state is updated. Also this update selected fields
     * of the property manager iff the provider was the last selected object (item or group)<br>
     * Keep "synchronized" for now, to avoid problems like declared selected on the event... to be unselected just after....
     */
    public synchronized void deselectElement(Object elem) {
        RvDEItem itemToUnSelect = (elem instanceof RvDEItem) ? (RvDEItem) elem : null;
        RvDEItemGroup groupToUnSelect = (elem instanceof RvDEItemGroup) ? (RvDEItemGroup) elem : null;

        // Null and non-DE objects are ignored, as for a removed group whose node was null.
        if ((itemToUnSelect == null) && (groupToUnSelect == null))
            return; // possible!

        List<RvDEItem> itemsToUnSelect = null;
        if(itemToUnSelect != null) {
            itemsToUnSelect = new ArrayList<>();
            itemsToUnSelect.add(itemToUnSelect);
        }
        List<RvDEItemGroup> groupsToUnSelect = null;
        if(groupToUnSelect != null) {
            groupsToUnSelect = new ArrayList<>();
            groupsToUnSelect.add(groupToUnSelect);
        }

        deselectElements(itemsToUnSelect, groupsToUnSelect, true);
    }
    /**
     * Deselect the items (and groups) in the list.<br>
     * Keep "synchronized" for now, to avoid problems like declared selected on the event... to be unselected just after....
     * @param itemsToUnSelect Items to deselect
     * @param geroupsToUnSelect Groups to deselect
     * @param bFireEvent Should we fire a selection modified event so that everyone can keep up?
     */
    private synchronized void deselectElements(
            List<RvDEItem> itemsToUnSelect,
            List<RvDEItemGroup> geroupsToUnSelect,
            boolean bFireEvent) {
        applyChangeOnSelection(itemsToUnSelect, null, geroupsToUnSelect, null, bFireEvent);
    }
    /**
     * Deselect all items in the scene.
     * Method should not be removed in case we want to programmaticaly deselect items
     * not corresponding to a particular assembly or project...  (e.g. upon closing doc, etc.)
     * Keep "synchronized" for now, to avoid problems like declared selected on the event... to be unselected just after....
     */
    public synchronized void deselectAllItems() {
        List<RvDEItem> itemsToUnselect = null;
        if(!RvUtil.isNullOrEmpty(m_selectedItemsFlatList)) {
            itemsToUnselect = new ArrayList<>();
            itemsToUnselect.addAll(m_selectedItemsFlatList);
        }
        applyChangeOnSelection(itemsToUnselect, null, null, null, true);
    }
    /**
     * Deselect all groups in the structure.<br>
     * Keep "synchronized",  see {@link #deselectAllItems()} for detailed explanation.
     */
    public synchronized void deselectAllGroups() {
        List<RvDEItemGroup> groupsToUnselect = null;
        if(m_selectedGroupsFlatList.size()>0) {
            groupsToUnselect = new ArrayList<>();
            groupsToUnselect.addAll(m_selectedGroupsFlatList);
        }
        applyChangeOnSelection(null, null, groupsToUnselect, null, true);
    }
    /**
     * Deselect everything: items + groups + assemblies.
     * Keep "synchronized",  see {@link #deselectAllItems()} for detailed explanation.
     */
    public synchronized void deselectAllElements() {
        deselectAllElements(null);
    }

    /** Deselect all elements belonging to a given project<br>
     * Keep "synchronized",  see {@link #deselectAllItems()} for detailed explanation.
     * @param project Project to scan.
     */
    public synchronized void deselectAllElements(RvProject project) {
        List<RvDEItem> itemsToUnselect = null;
        // A null project means everything; otherwise elements are matched by identity with their
        // related project.
        if (!m_selectedItemsFlatList.isEmpty()) {
            itemsToUnselect = new ArrayList<>();
            if (project != null) {
                for (RvDEItem item : m_selectedItemsFlatList) {
                    if (item.getRelatedProject() == project) {
                        itemsToUnselect.add(item);
                    }
                }
            } else {
                itemsToUnselect.addAll(m_selectedItemsFlatList);
            }
        }
        List<RvDEItemGroup> groupsToUnselect = null;
        if (!m_selectedGroupsFlatList.isEmpty()) {
            groupsToUnselect = new ArrayList<>();
            if (project != null) {
                for (RvDEItemGroup group : m_selectedGroupsFlatList) {
                    if (group.getRelatedProject() == project) {
                        groupsToUnselect.add(group);
                    }
                }
            } else {
                groupsToUnselect.addAll(m_selectedGroupsFlatList);
            }
        }

        // The selected project is cleared only when it is the given one, so deselectAllElements()
        // with null leaves a selected project in place.
        if (m_selectedProject == project) {
            m_selectedProject = null;
        }
        applyChangeOnSelection(itemsToUnselect, null, groupsToUnselect, null, true);
    }
    /**
     * Apply the change on selection in a synchronized way.
     *
     * The order the items are processed is the order of the list.
     * Eg: "itemsToUnselect" items are first processed as "un-selected".
     *
     * Sends the selection event if "bFireEvent" is true,
     * this way we can batch several single modification,
     * ex: (deselect item1 and select item2 for instance) into one event.
     *
     * @param itemsToUnselect Items that must be un-selected
     * @param groupsToUnselect Groups that must be un-selected
     * @param newItemsToSelect Items to select
     * @param newGroupsToSelect Groups to select
     * @param bFireEvent Should we fire a selection modified event so that everyone can keep up?
     */
    private synchronized void applyChangeOnSelection(
            List<RvDEItem> itemsToUnselect,
            List<RvDEItem> newItemsToSelect,
            List<RvDEItemGroup> groupsToUnselect,
            List<RvDEItemGroup> newGroupsToSelect,
            boolean bFireEvent
    ) {
        // Unselection is applied before selection, so an element present in both an unselect and a
        // select list ends up selected. Every requested element is reported as unselected, even
        // one that was not selected, so the event's removed list may name items that never were.
        boolean bSomethingChanged = false;

        List<RvDEItem> itemsUnselected = new ArrayList<>();
        List<RvDEItem> itemsSelected = new ArrayList<>();

        ////////////////////////////////////////////////////////////////////////
        // ITEMS
        ////////////////////////////////////////////////////////////////////////
        if (itemsToUnselect != null) {
            // Unselect elements in the list
            itemsUnselected.addAll(itemsToUnselect);
            for (RvDEItem item : itemsToUnselect) {
                // Called for every listed item, whether or not it is in the set; only an actual
                // removal from the set counts as a change.
                item.onUnselected();
                if (m_selectedItemsFlatList.remove(item)) {
                    bSomethingChanged = true;
                }
            }
        }
        List<RvDEItemGroup> groupsUnselected = new ArrayList<>();
        List<RvDEItemGroup> groupsSelected = new ArrayList<>();

        ////////////////////////////////////////////////////////////////////////
        // GROUPS
        ////////////////////////////////////////////////////////////////////////
        if (groupsToUnselect != null) {
            // Unselect groups in the list
            groupsUnselected.addAll(groupsToUnselect);
            for (RvDEItemGroup group : groupsToUnselect) {
                if (m_selectedGroupsFlatList.remove(group)) {
                    bSomethingChanged = true;
                }
            }
        }

        ////////////////////////////////////////////////////////////////////////
        // NEW ITEMS
        ////////////////////////////////////////////////////////////////////////
        if (newItemsToSelect != null) {
            for (RvDEItem item : newItemsToSelect) {
                // onSelected runs only for items not already flagged as selected, and only those
                // go into the event's added list. The set add runs either way.
                if (!item.isSelected()) {
                    item.onSelected();
                    itemsSelected.add(item);
                }
                if (m_selectedItemsFlatList.add(item)) {
                    bSomethingChanged = true;
                }
            }
        }

        ////////////////////////////////////////////////////////////////////////
        // NEW GROUPS
        ////////////////////////////////////////////////////////////////////////
        if (newGroupsToSelect != null) {
            groupsSelected.addAll(newGroupsToSelect);
            for (RvDEItemGroup group : newGroupsToSelect) {
                if (m_selectedGroupsFlatList.add(group)) {
                    bSomethingChanged = true;
                }
            }
        }

        // Without a membership change nothing more happens, even when bFireEvent is true: no
        // assembly update, no event, no provider update. The onSelected and onUnselected calls
        // above have already run by then.
        if (!bSomethingChanged) {
            return;
        }

        updateAssemblySelections(); // <- Must see if this can be called only if changed

        if (bFireEvent) {
            // Listeners receive null rather than an empty set when nothing of that kind is
            // selected. The current groups merge the selected groups with the assemblies of the
            // selected items and groups.
            Set<RvDEItem> currentlySelectedItems = null;
            if (!RvUtil.isNullOrEmpty(m_selectedItemsFlatList)) {
                if (currentlySelectedItems == null) {
                    currentlySelectedItems = new HashSet<>();
                }
                currentlySelectedItems.addAll(m_selectedItemsFlatList);
            }

            Set<RvDEItemGroup> currentlySelectedGroups = null;
            if (!RvUtil.isNullOrEmpty(m_selectedGroupsFlatList)) {
                if (currentlySelectedGroups == null) {
                    currentlySelectedGroups = new HashSet<>();
                }
                currentlySelectedGroups.addAll(m_selectedGroupsFlatList);
            }
            if (!RvUtil.isNullOrEmpty(m_selectedAssembliesFlatList)) {
                if (currentlySelectedGroups == null) {
                    currentlySelectedGroups = new HashSet<>();
                }
                currentlySelectedGroups.addAll(m_selectedAssembliesFlatList); /// <- Must see if this can be called only if changed
            }

            // Fire selection modified event
            fireEventSelectionModified(
                    itemsUnselected,
                    itemsSelected,
                    currentlySelectedItems,
                    groupsUnselected,
                    groupsSelected,
                    currentlySelectedGroups
            );

            // Runs after the listeners. Only the last newly selected item is passed; a pov item is
            // left out, since setSelectedSiteStructurePov already passes its station.
            RvDEItem selectedItem = itemsSelected.isEmpty() ? null : itemsSelected.get(itemsSelected.size() - 1);
            if (selectedItem != null && !(selectedItem instanceof RvPovItem)) {
                informSeqSel(selectedItem);
            }

            // This path tolerates a property component that was never set; setProvider itself does
            // not.
            if (m_propertyComponent != null) {
                // Deferred to the Swing event thread. getFinestSelection is evaluated when the
                // task runs, after this lock is released, so it reflects the selection at that
                // moment rather than now.
                SwingUtilities.invokeLater(() -> setProvider(getFinestSelection()));
            }
            RvAppState.getCurrent().processChangeInApplication(
                    RvAppState.OperationType.PROPAGATE_ITEM_SELECTION_CHANGE, null);
        }
    }

    /**
     * Hover item.<br>
     * Keep "synchronized" for now, to avoid problems like declared selected on the event... to be unselected just after....
     * @param hoveredItem Item to hover
     * @param bFireEvent Should we fire a hover modified event so that everyone can keep up?
     */
    private synchronized void hoverItem(RvDEItem hoveredItem, boolean bFireEvent) {

        // Identity check: hovering the same item again, including null over null, fires nothing.
        if(m_hoveredItem == hoveredItem) {
            return;
        }
        RvDEItem previousHoveredItem = m_hoveredItem;

        m_hoveredItem = hoveredItem;
        RvDENode assembly = (m_hoveredItem != null) ? m_hoveredItem.getAssemblyRoot() : null;
        m_hoveredAssembly = (assembly instanceof RvDEItemGroup) ? (RvDEItemGroup)assembly : null;
        // Fire selection modified event
        if(bFireEvent) {
            fireEventHoveredModified(previousHoveredItem, m_hoveredItem);
        }
    }
    /**
     * Hover a DE element, from object.<br>
     * Keep "synchronized" for now, to avoid problems like declared selected on the event... to be unselected just after....
     * @param element Object provided may be null, or an item.
     */
    public synchronized void hoverElement(Object element) {
        // Null passes through and clears the hover; groups and other objects are ignored.
        if (element != null && !(element instanceof RvDEItem))
            return;
		//TODO: groups?
		//TODO: need to handle distance and other measures of this kind (in 3D view, they don't count as selectable)
		//TODO: make sure it correctly detect doors and other rich objects (which do have a scanpos.)

        hoverItem((RvDEItem) element, true);
    }
	/**
	 * The "current picking changed" actually means the new picking has just been placed, and must be either confirmed or aborted by the user.
	 * Updates the mouse coordinate shown by the application, in the current coordinate system.
	 */
	public void onCurrentPickingChanged() {
		final RvAppState appState = RvAppState.getCurrent();
		if(appState==null)
			return;
		final RvCursor3D cursor = appState.cursor3D();
		if(cursor==null)
			return;
		final Points.Point3d ptCommonMotor = cursor.target();
		if(ptCommonMotor==null)
			return;

		// Converts the cursor target from common coordinates into the current system. When the app
		// state, the cursor or the target is null, the displayed mouse coordinate is left
		// unchanged.
		Points.Point3d realCoords = IRvProject.fromCommonToSystemReal(
				ptCommonMotor.x, ptCommonMotor.y, ptCommonMotor.z,
				RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem());
		appState.setMouseCoordinate(realCoords);

	}
	/**
	 * @param from RvPanelOrtho.
	 * @param ptCommon Already in common coordinate system except if it returns it null. Can be null.
	 * @param type Type of interaction with 3D point. {@link RvPickPointInfo.PickTypes#MOUSE_CLICK}, {@link RvPickPointInfo.PickTypes#MOUSE_HOVER}
	 */
	@Deprecated
	public void pickedCloudRecord(RvPanel from, RvPickPointInfo ptCommon, RvPickPointInfo.PickTypes type) {
		final RvPickPointInfo newInfo;
		// A null pick still notifies observers, with null.
		if (ptCommon != null) {
			// The new info carries the event type and source panel. User data is copied over only
			// for PIXEL_SELECT picks coming from an ortho panel.
			newInfo = new RvPickPointInfo(ptCommon,type);
			newInfo.source = from;
			// exceptional rule to propagate pixel position for ortho panels
			if(from instanceof RvPanelOrtho && ptCommon.getUserDataType() == RvPickPointInfo.UserDataType.PIXEL_SELECT)
				newInfo.setUserData(ptCommon.getUserData(), ptCommon.getUserDataType());
		}else
			newInfo = null;
		//Now notify this event to interested clients.
		switch (type) {
			case MOUSE_HOVER:{
				m_lastHoveredRecord=newInfo;
				pickingDispatchers[INDEX_HOVER].change(m_lastHoveredRecord);
				break;
			}
			case MOUSE_CLICK:
				pickedPoint(newInfo);
				break;
			// MOUSE_ANY and other types store nothing and notify no one.
			default:
				break;
		}
	}

	private void pickedPoint(RvPickPointInfo newInfo) {
		// Click observers are notified first. The hover record is then cleared and hover observers
		// receive null, so a click also ends the current hover.
		m_lastClickedRecord=newInfo;
		pickingDispatchers[INDEX_CLICK].change(m_lastClickedRecord);

		m_lastHoveredRecord=null;
		pickingDispatchers[INDEX_HOVER].change(null);
	}

	/** @return <code>true</code> if there is any observer interested by 3D hovering or clicking.*/
	public boolean hasListeners(RvPickPointInfo.PickTypes type) {
		switch (type) {
			case MOUSE_HOVER:
				return pickingDispatchers[INDEX_HOVER].hasObservers();
			case MOUSE_CLICK:
				return pickingDispatchers[INDEX_CLICK].hasObservers();
			case MOUSE_ANY:
				return pickingDispatchers[INDEX_CLICK].hasObservers() || pickingDispatchers[INDEX_HOVER].hasObservers();
			default:
				return false;
		}
	}

	/**
     * Fire selection modified event to dispatch this event to objects that implements RvSelectionListener
     * @param itemsUnselected
     * @param itemsSelected
     * @param currentlySelectedItems
     * @param groupsUnselected
     * @param groupsSelected
     * @param currentlySelectedGroups
     */
    private void fireEventSelectionModified(
            List<RvDEItem> itemsUnselected,
            List<RvDEItem> itemsSelected,
            Set<RvDEItem> currentlySelectedItems,
            List<RvDEItemGroup> groupsUnselected,
            List<RvDEItemGroup> groupsSelected,
            Set<RvDEItemGroup> currentlySelectedGroups) {
        // If no listener just return
        if (RvUtil.isNullOrEmpty(m_listeners)) {
            return;
        }

        // Dispatch selection modified event
        RvSelectionEvent event = new RvSelectionEvent(RvSelectionEvent.SelectionEventType.SELECTION_CHANGED);
        event.setItemsToRemove(itemsUnselected);
        event.setItemsToAdd(itemsSelected);
        event.setCurrentItems(currentlySelectedItems);
        event.setCurrentGroups(currentlySelectedGroups);

        // Listeners run while the caller holds this manager's lock. Calling back into synchronized
        // methods from the same thread works because the lock is reentrant.
        for (RvSelectionListener listener : m_listeners) {
            listener.onEventSelection(event);
        }
    }
    /** Dispatch HOVER host changed event to each registered object. */
    private void fireEventHoveredModified(RvDEItem previousHoveredItem, RvDEItem newHoveredItem) {
        if(RvUtil.isNullOrEmpty(m_listeners)) {
            return;
        }

        RvSelectionEvent event = new RvSelectionEvent(RvSelectionEvent.SelectionEventType.HOVER_CHANGED);
        event.setItemToRemove(previousHoveredItem);
        event.setItemToAdd(newHoveredItem);

        for (RvSelectionListener listener : m_listeners) {
            listener.onEventSelection(event);
        }
    }
    /* ***************************************************************
     * ************************* LISTENERS ***************************
     ****************************************************************/
    @Override
    public void onEventItem(RvDEItemEvent e) {
        // Event types not listed here are ignored.
        switch (e.type()) {
            case VERTEX_INSERTED:
            case VERTEX_REMOVED:
            case DRAWN_ON_TOP_VIEW_MODIFIED:
            case SRC_LOCATOR_NAME_MODIFIED:
            case SITE_STRUCTURE_NODE_PATH_MODIFIED:
            case DATE_LAST_MODIFIED:
            case NAME_MODIFIED:
            case ITEM_GROUP_MODIFIED:
            case COMMENTS_MODIFIED:
            case HYPERLINK_MODIFIED:
            case STRUCTURE_MODIFIED:
            case TRANSPARENCY_MODIFIED:
            case ATTACHED_FILE_MODIFIED:
            case DRAWN_ON_POV_MODIFIED:
            case DRAWN_ON_3D_MODIFIED:
            case DISPLAY_DISTANCE_THRESHOLD_MODIFIED:
            case DISPLAY_OVERLAY_NAME_MODIFIED:
            case DISPLAY_OVERLAY_COMMENTS_MODIFIED:
            case MATRIX_MODIFIED:
            case METADATA_SET_MODIFIED:
            case SPECIFIC_DATA_MODIFIED: {
                if(m_propertyComponent!=null)
                    m_propertyComponent.updateFieldsItem(e);
                break;
            }
            case SELECTED_VERTEX_INDEX_MODIFIED: {
                if (m_propertyComponent != null)
                    m_propertyComponent.refresh();
                break;
            }
            case ITEM_DELETED:{
                // Unlike acknowledgeItemRemoved, this path fires a selection event.
                deselectElement(e.item());
                break;
            }
            case CREATE_MODE_TERMINATED: { // Called when object is created or discarded
                // userData must be a non-null Boolean, since unboxing null throws
                // NullPointerException; true means creation was aborted.
                Boolean bAbortCreation = (Boolean) e.userData();
                if (!bAbortCreation) {
                    //TODO: REALLY? probably already handled elsewhere... check
                    selectElement(e.item());
                } else {
                    deselectElement(e.item());
                }
                break;
            }
        }
    }
    @Override
    public void onEventGroup(RvGroupStructureEvent e) {
        try{
            switch(e.type()){
                case GROUP_ADDED:
                case GROUP_MODIFIED:
                case GROUP_DRAWN_MODIFIED:
                case GROUP_COLOR_MODIFIED:
                case GROUP_ACTIVE_MODIFIED:
                case GROUP_MODIFIED_LIGHT:
                case STRUCTURE_MODIFIED:{
                    if(m_propertyComponent!=null)
                        m_propertyComponent.updateFieldsItemGroup(e);
                    break;
                }
                case GROUP_REMOVED:{
                    // A null node yields null, which deselectElement ignores.
                    RvDEItemGroup deadProvider = e.getGroupStructureNode() != null
                            ? e.getGroupStructureNode().getItemGroup() : null;
                    deselectElement(deadProvider);
                    break;
                }
                case GROUPS_REMOVED:{
                    deselectElements(null, e.getConcernedGroups(), true);
                    break;
                }
            }
        } catch(Exception ex) {
            // Any failure while handling a group event is logged here and does not propagate to
            // the code that fired the event.
            Rvlog.logger.error("error in onEventGroup");
            Rvlog.logger.error(Rvlog.toString(ex));
        }
    }
    /**
     * Deferred to the Swing event thread.
     */
    public void refreshPM() {
        if(m_propertyComponent != null)
            SwingUtilities.invokeLater(()->m_propertyComponent.refresh());
    }

    @Override
    public void projectAdded(RvEvent e) {
    }
    @Override
    public void projectRemoved(RvEvent e) {

    }
    @Override
    public void projectUpdated(RvGenericEvent e) {
    }
    @Override
    public void projectUnloaded(RvGenericEvent e) {
        RvConfigurationManager mgr = e.dataManager();
        // The configuration item stored under "PROJECT" must be an RvProject or null; null means
        // there is nothing to deselect.
        RvProject project = (RvProject)mgr.getConfigurationItem("PROJECT");
        if(project==null)
            return;

        //deselect everything related to unloaded project.
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        // Used both as the new active project and as the source of the site root below.
        RvProject mainProject = projectManager.getMainProject(RvProject.class);
        // Removes only this project's items and groups, and clears m_selectedProject if it is this
        // project.
        deselectAllElements(project);

        //active project is switched to main project when the project is unloaded
        if(m_activeProject == project)
            m_activeProject = mainProject;

        //if site structure object is related to the unloaded project, we select root of main project
        boolean bSelectSSRootOfMain = ( m_selectedSiteStructureNode != null
                && RvProjectManager.getRelatedProject(m_selectedSiteStructureNode) == project ) ||
                ( m_selectedSiteStructurePov != null
                && RvProjectManager.getRelatedProject(m_selectedSiteStructurePov) == project );

        // The selected node becomes the main project's root and the pov is cleared. The tree moves
        // only if a site node container exists, and the selection event fires only when that move
        // succeeds.
        if(bSelectSSRootOfMain){
            //if selection is not any longer valid, we select next best site structure object which is root of main project
            m_selectedSiteStructureNode = mainProject.getSiteStructure().getRoot();
            m_selectedSiteStructurePov = null;

            RvAppState appState = RvAppState.getCurrent();
            boolean bDisplaySiteTree = (appState.siteNodeContainer() != null)
                                        && (m_selectedSiteStructureNode == null || RvProjectManager.belongToTheSameProject(mainProject, m_selectedSiteStructureNode));
            if(bDisplaySiteTree) {
                boolean bSuccess = appState.siteNodeContainer().goToSiteLevel(m_selectedSiteStructureNode, null, null, true);
                if(bSuccess) {
                    //force the display to be the main project
                    mainProject.getSiteStructure().fireEventSiteStructureNodeSelectionModified(m_selectedSiteStructureNode);
                }
            }
        }
    }
    @Override
    public void projectIsActiveModified(RvEvent e) {
    }
    @Override
    public void projectsLoaded(RvGenericEvent e) {

    }
    /* ***************************************************************
     * ************************* PROPERTY MANAGER ********************
     ****************************************************************/
    /**
     * Get finest selection.<br>
     * Keep this method synchronized, i.e. equivalent to what is done in selectElements
     * (otherwise there could be problem on getting a modifiable selection like {@link #m_selectedGroupsFlatList} ).
     */
    public synchronized IRvPropertyProvider getFinestSelection() {
        // Priority runs from finest to coarsest: item, group, site node, pov, point cloud octree,
        // octree context, transient data, its manager, campaign level node, multi-campaign level
        // node, multi-campaign, then project. The project may be null, so the result may be null.
        RvDEItem selectedItem = getMySelectedItem();
        // A pov item is skipped so that the station itself, m_selectedSiteStructurePov, reaches
        // the property component. setSelectedSiteStructurePov selects both the station and its pov
        // item.
        if (selectedItem != null && !(selectedItem instanceof RvPovItem))
            return selectedItem;

        RvDEItemGroup selectedGroup = getMySelectedGroup();
        if (selectedGroup != null)
            return selectedGroup;
        if (m_selectedSiteStructureNode != null)
            return m_selectedSiteStructureNode;
        if (m_selectedSiteStructurePov != null)
            return m_selectedSiteStructurePov;
        if(m_selectedPointCloudOctree!=null)
        	return m_selectedPointCloudOctree;
        if(m_selectedOctreeContext != null)
        	return m_selectedOctreeContext;
        if(m_selectedTransiantData!=null)
            return m_selectedTransiantData;
        if(m_selectedTransiantDataManager!=null)
            return m_selectedTransiantDataManager;
        if (m_selectedMultiCampaignLevelCampNode!=null)
            return m_selectedMultiCampaignLevelCampNode;
        if (m_selectedMultiCampaignLevelNode != null)
            return m_selectedMultiCampaignLevelNode;
        if (m_selectedMultiCampaign != null)
            return m_selectedMultiCampaign;
        return m_selectedProject;
    }

    /** Could be useful if a document was created programmatically */
    @Override
    public void DEItemAdded(RvSiteStructureEvent e) {}
    @Override
    public void DEItemRemoved(RvSiteStructureEvent e) {}
    @Override
    public void DEItemModified(RvSiteStructureEvent e) {}
    @Override
    public void DEItemGroupModified(RvSiteStructureEvent e) {}
    @Override
    public void DEItemSourceLocatorModified(RvSiteStructureEvent e) {}
    @Override
    public void siteStructureNodeAdded(RvSiteStructureEvent e) {}
    @Override
    public void siteStructureNodeRemoved(RvSiteStructureEvent e) {}
    @Override
    public void metadataSetModified(RvSiteStructureEvent e) {}

    @Override
    public void siteStructureNodeSelectionModified(RvSiteStructureEvent e) {
        // Passes the event's own node to the property component, whichever node is currently
        // selected.
        if(m_propertyComponent!=null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }
    @Override
    public void siteStructureNodeModified(RvSiteStructureEvent e) {
        if(m_propertyComponent!=null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }
    @Override
    public void siteStructurePovModified(RvSiteStructureEvent e) {
        if(m_propertyComponent!=null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }
    @Override
    public void siteStructureNodeUserNameModified(RvSiteStructureEvent e) {
        if(m_propertyComponent!=null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }
    @Override
    public void siteStructureNodePovAdded(RvSiteStructureEvent e) {
        if(m_propertyComponent!=null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }
    @Override
    public void siteStructureNodePovRemoved(RvSiteStructureEvent e) {
        if(m_propertyComponent!=null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }
    @Override
    public void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent e) {
        if(m_propertyComponent!=null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }
    @Override
    public void structureModified(RvSiteStructureEvent e) {
        if(m_propertyComponent!=null && (e.node() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields(e.node());
    }
    @Override
	public void pointCloudOctreeSelectionModified(RvSiteStructureEvent e) {
    	// These selection events carry their object in userData rather than in node().
    	if(m_propertyComponent!=null && (e.userData() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields((IRvPropertyProvider)e.userData());
	}
	@Override
	public void octreeContextSelectionModified(RvSiteStructureEvent e) {
		if(m_propertyComponent!=null && (e.userData() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields((IRvPropertyProvider)e.userData());

	}

    @Override
    public void transiantDataManagerSelectionModified(RvSiteStructureEvent e) {
        if(m_propertyComponent!=null && (e.userData() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields((IRvPropertyProvider)e.userData());

    }

    @Override
    public void transiantDataSelectionModified(RvSiteStructureEvent e) {
        if(m_propertyComponent!=null && (e.userData() instanceof IRvPropertyProvider))
            m_propertyComponent.updateFields((IRvPropertyProvider)e.userData());

    }

    /* ***************************************************************
     * ************************* MOUSE PICK **************************
     ****************************************************************/
    /** MODE SEQUENCE <br>
     * Usage:<br>
     * 1) Create and instantiate sequential selector object. It will ask for successive inputs on selection,
     * for a certain number which make a sequential conditions.<br>
     * 2) Call start.<br>
     * 3) run((this sequence of actions) for m_sequentialSelector
     *
     * @param itemFirst may be <code>null</code> for Selectors with no rollBack and no completion throw.
     * @see RvSequentialSelector
     */
    public boolean startSequence(@NotNull RvSequentialSelector seqSel,  @NotNull Object itemFirst,
                                 @Nullable Function<Object, RvSequentialSelector.SequenceResult> callback) {
        // abortSequence always returns true, so an active previous sequence is always dropped and
        // replaced.
        if (getSequentialSelector() != null && getSequentialSelector().isActive()) {
            Rvlog.logger.warn("Previous sequence hasn't completed yet and will be aborted: "+getSequentialSelector().getClass().getSimpleName());
            //previous vertices could be invalid now.
            if(!abortSequence(true))
                return false;
        }

        // If start throws, the new selector is aborted and dropped too, leaving no sequence.
        m_sequentialSelector=seqSel;
        try {
            getSequentialSelector().start(itemFirst, callback);
            return true;
        } catch (Exception e) {
            Rvlog.logger.error(e.toString());
            abortSequence(true);
            return false;
        }
    }
    /** Start a sequence without callback. */
    public void startSequence(RvSequentialSelector seqSel, ISelectable itemFirst) {
         startSequence(seqSel, itemFirst, null);
    }

    /** Called in {@link #informSeqSel(ISelectable)} */
    protected void finalizeSeqSel() {
        // The selector stays in place after a validated step unless it reports that it has reached
        // its end.
        if (getSequentialSelector() != null && getSequentialSelector().isEnd())
            m_sequentialSelector = null;
    }

    /**
     * This to kill execution thread if it was too long due to wrong input.
     * @return <code>true</code>
     */
    public boolean abortSequence(boolean bVerbose){
        if (getSequentialSelector() != null) {
            // False from abort means the result is still being computed. The reference is dropped
            // anyway, and the work continues without this manager tracking it.
            if( !getSequentialSelector().abort(bVerbose) && bVerbose)
                RvNotificationsManager.createNotif("The current sequential selection is still compiling the result and will continue to run in the background.",
                                                   "Interrupt sequence", null);
            getSequentialSelector().setNotifyUser(bVerbose);
            m_sequentialSelector = null;
        }
        return true;
    }

    /* ***************************************************************
     * ************************* ROTATE VIEW *************************
     ****************************************************************/
    @Override
	public void panelEventHappened(RvPanelEvent e) {
	}
    /** A sequential selection mode for rotating view 360<br>
     * where you select a point to define the north angle of the selected station.
     */
    public boolean startAngleSelect(){
        RvAppState as = RvAppState.getCurrent();
        // Requires the UHD feature, editor mode and a selected station; otherwise the user is told
        // the station is not open in the 360 view.
        if(Feature.UHDMode.isAvailable() && as.getEditorMode() && m_selectedSiteStructurePov != null){
            RvLocator loc = m_selectedSiteStructurePov.locator();
            if(loc != null && !loc.isIncomplete()){//possible corresponding HR if modified while incomplete?
                // Works on the high-resolution version of the locator unless the locator is
                // already UHD. No such version means no sequence and no notification.
                RvLocator locPM = loc.isUHD()?loc:loc.getHighResoVersion();
                if(locPM == null)
                    return false;
                final List<RvPanel> vPanelPOVs = as.getPanelsForType(RvAppState.FrameType.POV);
                // The station must currently be shown in a POV panel with an equivalent locator.
                RvPanel panelPov = vPanelPOVs.stream()
                                             .filter(panel -> panel != null && locPM.equivalentID(panel.locator()) && locPM.isUHD())
                                             .findFirst()
                                             .orElse(null);
                if(panelPov != null){
                    // itemFirst is null here. The callback answers SUCCESS or FAILED according to
                    // whether setNorthAngle accepted the picked info.
                    startSequence(new RvAngleSelector(),null,
                                  pickInfo -> locPM.setNorthAngle(pickInfo)?
                                              RvSequentialSelector.SequenceResult.SUCCESS:
                                              RvSequentialSelector.SequenceResult.FAILED );
                    return true;
                }
                RvNotificationsManager.createNotif("","Station NOT open in 360 view",null);
                return false;
            }
            return false;
        }
        RvNotificationsManager.createNotif("","Station NOT open in 360 view",null);
        return false;

    }

    /** This is called when a Component has been selected in RvTreeTableView.<br>
     *
     * To resume this method:<br>
     * We get associated RvNode and process according to type of associated object.<br>
     * That node can be an item or group, or the root of a group.
     *
     * @param node from project tree
     */
    public void onComponentSelected(@NotNull IRvTreeTableComponent node) {
        RvAppState ap = RvAppState.getCurrent();
        // Tree nodes are unwrapped to their user data; any other component is examined as is.
        final Object relatedComponent = (node instanceof RvNode)? ((RvNode)node).getUserData(): node;
        // Get the associated RvDEItem in case of a feature panel and redirect
        if(relatedComponent instanceof RvDEItem){
            selectElement((RvDEItem)relatedComponent);
        }
        else if (relatedComponent instanceof RvGroupStructureNode) {
            final RvGroupStructureNode grpNode = (RvGroupStructureNode)relatedComponent;
            final RvDEItemGroup grp = grpNode.getItemGroup();
            // A group node without an item group selects its project instead.
            if(grp!=null)
                selectElement(((RvGroupStructureNode)relatedComponent).getItemGroup());
            else
                setSelectedProject(grpNode.getRelatedProject());
        }

        else if (relatedComponent instanceof RvSiteStructureNode) {
			displayNodeInOrthoView((RvSiteStructureNode)relatedComponent, true, false);
        }
        else if (relatedComponent instanceof RvSiteStructurePov) {
            final RvSiteStructurePov sspov = (RvSiteStructurePov)relatedComponent;
            setSelectedSiteStructurePov(sspov);
            sspov.structure().fireEventSiteStructureNodeSelectionModified(sspov);
        }
        else if (relatedComponent instanceof RvPointCloudOctree) {
        	final RvPointCloudOctree octree = (RvPointCloudOctree)relatedComponent;
            setSelectedPointCloudOctree(octree);
            octree.getProject().getSiteStructure().fireEventPointCloudOctreeSelectionModified(octree);
        }
        else if (relatedComponent instanceof RvOctreeContext) {
        	final RvOctreeContext octreeContext = (RvOctreeContext)relatedComponent;
        	setSelectedOctreeContext(octreeContext);
        	octreeContext.getProject().getSiteStructure().fireEventOctreeContextSelectionModified(octreeContext);
        }else if (relatedComponent instanceof RvTransiantDataManager) {
            final RvTransiantDataManager transiantDataMgr = (RvTransiantDataManager)relatedComponent;
            setSelectedTransiantDataManager(transiantDataMgr);
            transiantDataMgr.getProject().getSiteStructure().fireEventTransiantDataManagerSelectionModified(transiantDataMgr);
        }else if (relatedComponent instanceof RvTransientData) {
            final RvTransientData transiantData = (RvTransientData)relatedComponent;
            setSelectedTransiantData(transiantData);
            final RvSiteStructure siteStructure = (transiantData.getProject() != null)
            		? transiantData.getProject().getSiteStructure(): null;
        	if(siteStructure!=null)
        		siteStructure.fireEventTransiantDataSelectionModified(transiantData);
        }
        else if (relatedComponent instanceof RvMultiCampaign) {
            final RvMultiCampaign multiCampaign = (RvMultiCampaign)relatedComponent;
            setSelectedMultiCampaign(multiCampaign);
            // we need also to update also the html panel
            if (ap != null && ap.siteNodeContainer() != null) {
                RvSiteLevelMessage mess = new RvSiteLevelMessage(ap.siteNodeContainer(),null,null,false, null, null);
                mess.pathExternalHTML = multiCampaign.getPathHTML();
                ap.processChangeInApplication(RvAppState.OperationType.APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL, mess);
            }
        }
        else if (relatedComponent instanceof RvMultiCampaignLevelNode) {
            final RvMultiCampaignLevelNode levelNode = (RvMultiCampaignLevelNode)relatedComponent;
            setSelectedMultiCampaignLevelNode(levelNode);

            // selecting
			final RvSiteStructureNode ssNodePreferred = levelNode.getSiteStructureNode(0);
        	// The first site node of the level is shown but not selected, with foreign stations
        	// forced on.
        	displayNodeInOrthoView(ssNodePreferred, false, true);
        }
        else if (relatedComponent instanceof RvCampaignLevelNode) {
            final RvCampaignLevelNode levelCampNode = (RvCampaignLevelNode)relatedComponent;

            final RvSiteStructureNode ssNode = levelCampNode.getSiteStructureNode();
			displayNodeInOrthoView(ssNode, true, false);
        }
        else if (relatedComponent instanceof RvGroupStructure) {
            RvGroupStructure grpStructure = (RvGroupStructure) relatedComponent;
            setSelectedProject(grpStructure.getRelatedProject());
        }
        else if (relatedComponent instanceof RvProject) {
            setSelectedProject((RvProject) relatedComponent);
        }
        else {
            // Unrecognized components clear only the DE selection; site-structure and campaign
            // fields stay as they are.
            deselectAllElements();
        }
    }

	private void displayNodeInOrthoView(RvSiteStructureNode ssNode, boolean bAlsoSelectNode, boolean bForceForeignStationsDisplayed) {
		RvAppState ap = RvAppState.getCurrent();
		if(bAlsoSelectNode) {
    		setSelectedSiteStructureNode(ssNode);
    	}

    	// if the custom panel exist
    	if(ap != null && ap.siteNodeContainer() != null) {
    		// The previous flag is read only to decide whether stations need resynchronizing; the
    		// new value stays in effect after this call.
    		final boolean oldStatus = ap.forceForeignStationsDisplay();
    		ap.setForceForeignStationsDisplay(bForceForeignStationsDisplayed, false);
    		boolean bSuccess = ap.siteNodeContainer().goToSiteLevel(ssNode, null, null, false);
    		// an additional check, because previous reset of "selectedSiteStructureNodes" if succeeded
			if(bSuccess && bAlsoSelectNode && ssNode != null) {
	    		ssNode.structure().fireEventSiteStructureNodeSelectionModified(ssNode);
	    	}

    		if((oldStatus != bForceForeignStationsDisplayed) && (ap.siteNodeContainer().panelOrtho() != null)) {
    			ap.siteNodeContainer().panelOrtho().synchronizeStations();
    		}
    	}
	}

	/** Start a sequence to translate the selected group. */
    public void startTranslateGroup(){
        RvGroupCenterSelector seq=new RvGroupCenterSelector();
        // Passes the first selected group, which is null when no group is selected.
        startSequence(seq, getMySelectedGroup());
    }
    /* ***************************************************************
     * ************************* HOLDER ******************************
     ****************************************************************/
    private static class RvSelectionManagerHolder {
        @NotNull
        private static final RvSelectionManager instance;
        static {
            // Runs once, when the holder class is first initialized; every caller of getCurrent
            // then gets this same object.
            instance = new RvSelectionManager(new RvSelectionManagerHolder());
        }
    }
    /**
     * An observable class where {@link #change(RvPickPointInfo)} is accessible. */
    private final class ObservableExtension extends Observable{
        void change(RvPickPointInfo value){
            // Observable.notifyObservers does nothing unless setChanged was called first, and it
            // clears the flag again, so every change() call notifies.
            setChanged();
            notifyObservers(value);
        }

        @SuppressWarnings("Deprecated")
        public boolean hasObservers(){
            return super.countObservers() > 0;
        }
    }
}
