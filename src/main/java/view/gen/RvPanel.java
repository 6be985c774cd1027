package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.deitem.RvDEItemListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import pov.LocImageType;
import pov.PovRepresentation;
import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;
import tuples.Points;
import tuples.Vectors;
import ui.immediate.ImmediateModeComponent;
import ui.immediate.InteractionContext;
import util.components.RvComponentPopupMenu;
import util.components.RvPopupContent;
import util.components.treeTable.RvTreeTableUserObject;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

import view.keyplan.RvPanelKeyPlan;
import view.pov.IRvMenuProvider;

public class RvPanel extends JLayeredPane
        implements MouseListener, MouseMotionListener, MouseWheelListener,
        KeyListener, ComponentListener,
        Transferable,
        DragGestureListener, DropTargetListener, DragSourceListener,
        RvDEItemListener,
        RvAppStateListener,
        IRvActionnablePanel,
        IRvMenuProvider,
        IRvCanvasProvider,
        IRvElement4D,
        IEventConsumer, InteractionContext {

    /**
     * Stationlogics: Data structure for processing the loading of a site station
     *
     */
    public static class RvStationLoadManager {
        /**
         * These three flags are set back to false each time startLoading runs.
         */
        public boolean destinationDepthBufferProcessed = false;
        public boolean destinationDepthBufferZProcessed = false;
        public boolean povBranchGroupReady = false;

        /**
         * live mode of the pov associated to the station currently on loading process,
         * taken from its representation when loading starts
         */
        public boolean wasLiveEPC = PovRepresentation.DEFAULT_LIVE_EPC;
        public boolean bIsBusyLoadingStation = false;

        /**
         * This resets the progress flags for a new station load. When povBG is null, wasLiveEPC
         * keeps the value from the previous load.
         */
        public void startLoading(PovRepresentation povBG, String srcDepthBufferKey, RvLocator srcLocator,
                                 RvLocator destLocator) {
            this.destinationDepthBufferProcessed = false;
            this.destinationDepthBufferZProcessed = false;
            povBranchGroupReady = false;
            if (povBG != null) {
                wasLiveEPC = povBG.isWithLiveEPC();
            }
            bIsBusyLoadingStation = true;
        }
    }

    /**
     * This defines what will do a mouse wheel move
     *
     */
    public enum MouseWheelMove {
        CHANGE_CAMERA_FIELD_OF_VIEW, CHANGE_CAMERA_POSITION, CHANGE_SCREEN_SCALE
    }

    /**
     * This enumeration gives the levels criteria of display.
     */
    public static enum DisplayCriteria {
        DISPLAY_ALL,
        DISPLAY_WITH_DISTANCE_THRESHOLD,
        DISPLAY_NEAREST_LEVELS_WITH_PLANAR_DISTANCE_THRESHOLD,
        DISPLAY_ATTACHED_SITE_LOCAL_AREAS,
        DISPLAY_NEAREST_SITE_LOCAL_AREAS;

        public static final String KEY = "ITEM DISPLAY DETAILED CRITERIA";
        public static final DisplayCriteria DEFAULT = DISPLAY_WITH_DISTANCE_THRESHOLD;

        /**
         * The index is the declaration position, so reordering or inserting constants changes the
         * index of every constant after that point.
         */
        public int getIndex() {
            return ordinal();
        }
    }

    /********************************************************************************************
     *
     * logics
     * ******************************************************************************************/
    private static final boolean ALWAYS_PICK_IN_HOVER = true;
    private static boolean SETTING_AUTOROTATE_CENTER = false;

    /********************************************************************************************
     * CONSTs
     * ******************************************************************************************/
    protected static final boolean DEFAULT_ALLOW_TRANSLATE = true;
    public static boolean mousedebug = false;
    private static final double DRAG_THRESHOLD_PIXEL_RATIO = 0.001;

    /**
     * These follow the default locale at class load time. The symbols are read once, so later
     * locale changes are not seen. NumberFormat.getInstance is cast to DecimalFormat.
     */
    private static final DecimalFormat numberFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
    private static final DecimalFormatSymbols numberSymbols = numberFormatter.getDecimalFormatSymbols();

    public static boolean optimizeMouseActions = true;

    /********************************************************************************************
     * UI
     * ******************************************************************************************/
    private static RvComponentPopupMenu s_tipPopUp;

    /**
     * IMAGETYPE: current image type of the panel
     */
    protected LocImageType m_imageType = LocImageType.HIGH_RES_BW;

    protected RvStationLoadManager m_stationLoadMgr = new RvStationLoadManager();
    private ExecutorService m_executor;

    private Thread m_executorThread;

    private static final long serialVersionUID = -6697030559014200093L;

    /********************************************************************************************
     * navigation
     * ******************************************************************************************/
    public DisplayCriteria displayDetailedCriteria = DisplayCriteria.DISPLAY_WITH_DISTANCE_THRESHOLD;
    /**
     * One popup is shared by all panels through a static field. It is created once and then
     * refilled with new content. Showing is posted to the Swing event thread, so it happens after
     * the current event has been handled.
     */
    public static void showTipPopUp(RvPopupContent popupContent, Component panel, int x, int y) {
        if (s_tipPopUp == null) {
            s_tipPopUp = new RvComponentPopupMenu(popupContent);
        } else {
            s_tipPopUp.init(popupContent, -1);
        }
        SwingUtilities.invokeLater(() -> s_tipPopUp.show(panel, x, y));
    }

    /**
     * This does nothing when no popup has been shown yet.
     */
    public static void updateTipPopUp(RvPopupContent popupContent) {
        if (s_tipPopUp != null) {
            s_tipPopUp.init(popupContent, -1);
        }
    }

    /**
     * This is null until the first popup has been shown.
     */
    public static RvPopupContent currentContent() {
        if (s_tipPopUp == null) return null;
        return s_tipPopUp.currentContent();

    }

    public static final Points.Point2i backbuttonAnchor = new Points.Point2i(10, 20);
    public static final int backbuttonSize = 32;
    public static final Points.Point2i keyplanAnchor = new Points.Point2i(5, 5);
    public static final int keyplanDefaultSize = 200;
    public static final int keyplanIconSize = 32;
    public static final int keyplanVisibilityThreshold = 500;
    public static final double distViseeMin = 2.0;
    public static final double distViseeRatioPerScrollUnit = 0.05;
    protected JButton m_backButton;
    protected RvCursorManager m_cursorMgr = null;
    /********************************************************************************************
     * Identification : name, key, id, parent
     * ******************************************************************************************/
    private RvSiteStructureNode m_hookedNode = null;
    protected int m_id = 0;
    private String m_customKey = "";

    private boolean oneClickIsActive = false;

    // double click thresholds
    private static final int DOUBLE_CLICK_THRESHOLD_MILLISEC = 350;
    /**
     * In touch screen mode, a second click counts as a double click for up to one second instead
     * of 350 ms.
     */
    private static final int DOUBLE_CLICK_THRESHOLD_MILLISEC_TOUCH_SCREEN_MODE = 1000;
    @Deprecated
    protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();
    /**
     * The flavor's representation class is RvTreeTableUserObject. It is the only flavor listed in
     * flavors for this Transferable.
     */
    public static final DataFlavor INFO_FLAVOR = new DataFlavor(RvTreeTableUserObject.class, "Personal Information");

    static DataFlavor[] flavors = {INFO_FLAVOR};

    private DragSource dragSource = null;
    private DragSourceContext dragSourceContext = null;

    public int nbPointsMaxAllowed = 1000000;
    /**
     * Integer division gives 33 ms, about 30 redraws per second.
     */
    private static final int REDRAW_TIME_MIN = 1000 / 30;
    public int m_mouseDirectionSpeedZoom = 5;
    private boolean m_bChildPanelHasFocus = false;
    // ############ EVENT HANDLERS
    private final EventListenerList m_listeners = new EventListenerList();

    /********************************************************************************************
     * Miscellaneous
     * ******************************************************************************************/
    boolean m_keyplanIsIconified = false;
    private JPanel m_keyplanIconPanel = null;
    @Nullable
    private RvPanelKeyPlan m_keyplan = null;
    private boolean m_bWithKeyPlan = false;
    private RvPanelLoadInfo m_loadInfoPane = null;
    @Deprecated
    protected RvActionPanel m_actionPane = null;
    private boolean m_displayActionPanel = false;
    private double m_fovIncrementScaleFactor = 0.9;
    private double m_moveIncrement = 0.01;
    private double m_moveIncrementFromRotationPoint = 0.5;
    private double m_mouseDraggedSensitivityManual = 850000;
    private double m_mouseDraggedSensitivityAuto = 5000000;
    // RESTRICTIONS
    private boolean m_bAllowPopup = true;
    protected RvAppState.PanelContentMode m_contentMode = RvAppState.PanelContentMode.AUTOMATIC;
    @Deprecated
    protected MouseWheelMove m_mouseWheelMoveMode = MouseWheelMove.CHANGE_CAMERA_FIELD_OF_VIEW;

    // ------------------------------------------ ACTION PERFORM BIT FLAG
    public static final byte FIELD_INDEX_ACTION_UPDATE_ITEM = 0;
    public static final byte FIELD_INDEX_ACTION_UPDATE_CURSOR_3D = 1;
    public static final byte FIELD_INDEX_ACTION_MANAGE_HOVER_BEHAVIOR = 2;
    public static final byte FIELD_INDEX_ACTION_MOVE_CAMEMBERT = 3;
    public static final byte FIELD_INDEX_ACTION_MOVE_CAMERA_MANUAL = 4;
    public static final byte FIELD_INDEX_ACTION_MOVE_CAMERA_AUTO = 5;
    // ------- CONVERTS FIELD INDEX TO ACTION BIT FLAGS
    public static final int ACTION_DO_NOTHING = 0; // should never be flagged
    /**
     * Each action flag is 1 shifted by its field index, so index 0 gives 0x1 and index 5 gives
     * 0x20. A new index must not repeat an existing one. The shift is done on int, so an index of
     * 31 gives a negative value and 32 wraps back to 0x1, even though the flags are stored in a
     * long.
     */
    public static final int ACTION_UPDATE_ITEM = 1 << FIELD_INDEX_ACTION_UPDATE_ITEM;
    public static final int ACTION_UPDATE_CURSOR_3D = 1 << FIELD_INDEX_ACTION_UPDATE_CURSOR_3D; // 0x2
    public static final int ACTION_MANAGE_HOVER_BEHAVIOR = 1 << FIELD_INDEX_ACTION_MANAGE_HOVER_BEHAVIOR; // 0x4
    public static final int ACTION_MOVE_CAMEMBERT = 1 << FIELD_INDEX_ACTION_MOVE_CAMEMBERT; // 0x8
    public static final int ACTION_MOVE_CAMERA_MANUAL = 1 << FIELD_INDEX_ACTION_MOVE_CAMERA_MANUAL; // 0x10
    public static final int ACTION_MOVE_CAMERA_AUTO = 1 << FIELD_INDEX_ACTION_MOVE_CAMERA_AUTO; // 0x20

    private long m_actionsToPerformFlag = 0;
    private Point m_mousePosition = new Point();
    private boolean m_isValidMousePosition = false;
    private CameraManipulator.NavAction m_mouseDraggedMoveMode = null;
    protected RvAppState m_appState = null;
    private RvAppState.FrameType m_frameType = RvAppState.FrameType.UNKNOWN;
    @NotNull
    protected RvCanvas3D m_canvas;
    private Color customColor;
    private String m_customName = "?";
    private boolean m_bIsBusy = false;
    private boolean m_bAllowScannedPointPicking = true;
    private boolean m_bEnableDisplayPointsOfView = true;
    private boolean m_bIsShown = false;
    private boolean m_bAllowUserControls = true; // by default, the user can control it
    private String m_sceneResolution = "HIGH_RESO";
    private boolean m_bAllowItemSelection = true;
    private boolean m_bAllowItemSelectionChange = true;
    private boolean m_bAllowItemEdition = true;
    protected boolean m_bEnableDisplayPointCloudOctree = false;
    private boolean m_bShowPointsOfView = true;
    private boolean m_bShowStations = true;
    private boolean m_bShowStationsSCAN = true;
    private boolean m_bShowStationsUHD = true;
    private boolean m_showCursor3D = true;
    private boolean m_bShowKeyPlan = true;
    private boolean m_bAdjustCursorOnMouseMove = false;
    private boolean m_bShowNavigationPoint = false;
    private boolean m_mouseZoomIsInvert = false;
    private RvMetadataSet m_metadataSet = new RvMetadataSet();
    private ArrayList<String> m_loadingTaskInfoList = new ArrayList<String>();

    private int m_margin = 50;

    @NotNull
    private CameraManipulator m_currentManipulator;
    private final AtomicBoolean m_redrawScheduled = new AtomicBoolean(false);
    private long m_nextRedraw = 0;
    private boolean m_mouseIsDownInsideMe;

    /**
     * This redraws this panel with the BOTH redraw method.
     */
    Runnable m_forcePanelCallable = () -> RvGraphicalSettings.RedrawMethod.BOTH.accept(this);
    protected boolean m_bHasMouse;
    private boolean m_bAutoManageCursor = true;
    protected ImmediateModeComponent m_toolbar;

    public RvStationLoadManager getStationLoadManager() {
        return m_stationLoadMgr;
    }

    /**
     * This is the panel's own image type, replaced by the locator's choice when a locator is
     * present.
     */
    public LocImageType getRealImageType() {
        return getOverridingImageType(imageType());
    }

    // the locator, when present, may override the requested image type
    public LocImageType getOverridingImageType(LocImageType type) {
        if (locator() == null) {
            return type;
        }
        return locator().getOverridingImageType(type);
    }

    public LocImageType imageType() {
        return m_imageType;
    }

    /**
     * This refresh is always forced and never light.
     */
    public void refreshImageType() {
        setImageType(getRealImageType(), true, false);
    }

    public void refreshImageType(boolean bForce, boolean bLight) {
        setImageType(getRealImageType(), bForce, bLight);
    }

    public void setImageType(LocImageType photoType) {
        setImageType(photoType, false, false);
    }

    public void setImageType(LocImageType photoType, boolean bForce, boolean bLight) {}

    // single thread executor, created on first use, whose thread is named after the panel
    public ExecutorService getOptimizingExecutor() {
        if (m_executor == null) {
            m_executor = Executors.newSingleThreadExecutor(r -> {
                m_executorThread = new Thread(r);
                m_executorThread.setName("OPTIMIZER for view :: " + customName());
                return m_executorThread;
            });
        }
        return m_executor;
    }

    /**
     * This is empty until a task has actually been submitted, because the executor starts its
     * thread on the first task, not when it is created.
     */
    public String getOptimizingExecutorThreadName() {
        return m_executorThread != null ? m_executorThread.getName() : "";
    }

    /**
     * This returns false only when no popup was ever created. The popup is hidden only if it is
     * visible and the point lies outside its tolerance. The current content is forgotten in every
     * other case.
     */
    public static boolean hideTipPopUp(float screenX, float screenY) {
        if (s_tipPopUp == null) {
            return false;
        }
        if (s_tipPopUp.isVisible() && s_tipPopUp.isOutsideTolerance(screenX, screenY)) {
            SwingUtilities.invokeLater(() -> s_tipPopUp.setVisible(false));
        }
        s_tipPopUp.forgetCurrentContent();
        return true;
    }

    /**
     * Any unknown name falls back to DISPLAY_WITH_DISTANCE_THRESHOLD, the same value as DEFAULT.
     * The name must not be null, since Enum.valueOf throws NullPointerException for null and that
     * is not caught here.
     */
    public static DisplayCriteria getDisplayCriteria(String str) {
        try {
            return DisplayCriteria.valueOf(str);
        } catch (IllegalArgumentException e) {
            Rvlog.logger.debug("Cannot get unknown display criteria: " + str);
            return DisplayCriteria.DISPLAY_WITH_DISTANCE_THRESHOLD;
        }
    }

    public RvCursorManager getCursorMgr() {
        return m_cursorMgr;
    }

    public RvSiteStructureNode getHookedNode() {
        return m_hookedNode;
    }

    public void hookToNode_DUM(RvSiteStructureNode ssnode) {
        m_hookedNode = ssnode;
    }

    public void setCustomId(int val) {
        m_id = val;
    }

    public int customId() {
        return m_id;
    }

    public void setCustomKey(String val) {
        m_customKey = val;
    }

    public String customKey() {
        return m_customKey;
    }

    private void unsetActionAsDoubleClick() {
        oneClickIsActive = false;
    }

    @Deprecated
    public RvPanelStateManager getStateManager() {
        return m_stateManager;
    }

    public boolean isChildPanelFocused() {
        return m_bChildPanelHasFocus;
    }

    public void setChildPanelFocused(boolean b) {
        m_bChildPanelHasFocus = b;
    }

    public long getActionsToPerformFlag() {
        return m_actionsToPerformFlag;
    }

    /**
     * The previous point is cloned before the in-place update because m_mousePosition is mutated,
     * not replaced. Listeners receive copies, so changing them does not move the panel's own
     * point.
     */
    private void setMousePosition(int x, int y) {
        Object prev = m_mousePosition.clone();
        m_mousePosition.setLocation(x, y);
        m_isValidMousePosition = true;
        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSEPOS_CHANGE, prev, m_mousePosition.clone());
    }

    /**
     * Only the validity and mouse-down flags are cleared. The coordinates stay at their last
     * value.
     */
    private void unsetMousePosition() {
        m_isValidMousePosition = false;
        m_mouseIsDownInsideMe = false;
    }

    public boolean isValidMousePosition() {
        return m_isValidMousePosition;
    }

    /**
     * This returns the panel's own mutable point, not the position Swing computes for the
     * component. It keeps the last recorded coordinates even after the mouse leaves, so check
     * isValidMousePosition first.
     */
    @Override
    public Point getMousePosition() {
        return m_mousePosition;
    }

    public CameraManipulator.NavAction getMouseDraggedMoveMode() {
        return m_mouseDraggedMoveMode;
    }

    /**
     * Both display queries synchronize on the panel, the same lock as the display changes below.
     */
    public synchronized boolean isSomeMainCampaignPointCloudsDisplayed() {
        return m_canvas.isSomeMainCampaignPointCloudsDisplayed();
    }

    public synchronized boolean isMainCampaignPointCloudDisplayedIfExists(IRvProject project) {
        return m_canvas.isMainCampaignPointCloudDisplayedIfExists(project);
    }

    public void setOctreeLimitDepth(int limit) {
        canvas().setOctreeLimitDepth(limit);
    }

    /**
     * This does nothing until the canvas has a scene graph manager.
     */
    public void onOctreeContextsChanged() {
        if (m_canvas.getSceneGraphManager() == null) {
            return;
        }
        m_canvas.getSceneGraphManager().onOctreeContextsChanged();
    }

    public synchronized void doDisplayMainCampaignPointClouds(boolean bDisplay) {
        doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(), bDisplay);
    }

    /**
     * Hiding always proceeds, but showing is refused while octree display is disabled. Only loaded
     * projects that have a main octree context are changed. With a null or empty list, the
     * look-at, button and application state steps still run.
     */
    public synchronized void doDisplayMainCampaignPointClouds(List<IRvProject> projects, boolean bDisplay) {
        if (bDisplay && !m_bEnableDisplayPointCloudOctree) {
            return;
        }
        if (!RvUtil.isNullOrEmpty(projects)) {
            for (IRvProject project : projects) {
                RvOctreeContext context = project.getMainOctreeContext();
                if (context != null && project.isLoaded()) {
                    canvas().doDisplayMainCampaignPointCloud(project, bDisplay);
                }
            }
        }
        // The suggested look-at is applied only when no look-at has been set, so a user-chosen
        // target is kept.
        if (!isLookatUserDefined()) {
            canvas().useSuggestedLookAtIfAllowed(true);
        }
        if (m_actionPane != null) {
            m_actionPane.UpdateButtonStates();
        }
        // notify the application state of the display change
        if (m_appState != null) {
            // Receivers of this change read the values under the keys "projects", "bDisplay" and
            // "panel", so those names must stay in step with them.
            RvConfigurationManager concernedData = new RvConfigurationManager();
            concernedData.setConfigurationItem("projects", projects);
            concernedData.setConfigurationItem("bDisplay", Boolean.valueOf(bDisplay));
            concernedData.setConfigurationItem("panel", this);
            m_appState.processChangeInApplication(RvAppState.OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED,
                    concernedData);
        }
    }

    // the look-at is user defined when it is not null or empty
    protected boolean isLookatUserDefined() {
        Vectors.Vector3d pt = new Vectors.Vector3d();
        canvas().getLookAt().get(pt);
        return !RvUtil.isNullOrEmpty(pt);
    }

    public boolean updateOctreeItemAndPointCloudDisplayed(boolean bAdjustLookAt) {
        return canvas().updateOctreeItemAndPointCloudDisplayed(bAdjustLookAt);
    }

    public boolean isBusy() {
        return m_bIsBusy;
    }

    public void setAllowScannedPointPicking(boolean val) {
        m_bAllowScannedPointPicking = val;
    }

    public boolean allowScannedPointPicking() {
        return m_bAllowScannedPointPicking;
    }

    public void setEnableDisplayPointCloudOctree(boolean val) {
        m_bEnableDisplayPointCloudOctree = val;
    }

    public boolean enableDisplayPointCloudOctree() {
        return m_bEnableDisplayPointCloudOctree;
    }

    public void setDrawOrientationHelper(boolean val) {
        m_canvas.setDrawOrientationHelper(val);
    }

    /**
     * Octree plugging is ignored while octree display is disabled.
     */
    public void plugToPointCloudOctree(RvPointCloudOctree octree) {
        if (!m_bEnableDisplayPointCloudOctree) {
            return;
        }
        m_canvas.getSceneGraphManager().plugToPointCloudOctree(octree);
    }

    /********************************************************************************************
     * Metadata
     * ******************************************************************************************/
    public RvMetadataSet getMetadataSet() {
        return m_metadataSet;
    }

    @Override
    public Object getMetadata(String key) {
        return m_metadataSet.getMetadata(key);
    }

    public String getStringMetadata(String key) {
        return m_metadataSet.getStringMetadata(key);
    }

    @Override
    public void addMetadata(String key, Object val, boolean bFireEvent) {
        m_metadataSet.addMetadata(key, val);
    }

    // merges the given set through its string form
    public void addMetadata(RvMetadataSet metadataSet, boolean bFireEvent) {
        if (metadataSet == null) {
            return;
        }
        String str = metadataSet.toString();
        if (str != null && !str.equals("")) {
            m_metadataSet.addFromString(str);
            return;
        }
    }

    @Override
    public void removeMetadata(String key, boolean bFireEvent) {
        m_metadataSet.removeMetadata(key);
    }

    public void setWithDisplayedItemsInfo(boolean val) {
        if (m_canvas != null) {
            m_canvas.setWithDisplayedItemsInfo(val);
        }
    }

    public void setVisibleLoadInfoPane(boolean val) {
        if (m_loadInfoPane != null) {
            m_loadInfoPane.setVisible(val);
        }
    }

    // a listener already registered is not added twice
    public void addListener(RvPanelListener listener) {
        RvPanelListener[] listeners = m_listeners.getListeners(RvPanelListener.class);
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] == listener) {
                return;
            }
        }
        m_listeners.add(RvPanelListener.class, listener);
    }

    public void removeListener(RvPanelListener listener) {
        m_listeners.remove(RvPanelListener.class, listener);
    }

    public RvPanelListener[] getListeners() {
        return m_listeners.getListeners(RvPanelListener.class);
    }

    public boolean drawMouseDistanceInfo() {
        // Distance info is off when no application state is attached.
        return m_appState == null ? false : m_appState.getDistanceEnabled();
    }

    public void setEnableDisplayPointsOfView(boolean val) {
        m_bEnableDisplayPointsOfView = val;
    }

    public boolean displayPointsOfViewIsEnabled() {
        return m_bEnableDisplayPointsOfView;
    }

    protected boolean canPickRightNow() {
        return m_bAllowScannedPointPicking;
    }

    /**
     * Nothing happens when the state does not change, so OPEN and CLOSE events fire only on a real
     * transition. The canvas is updated before listeners are told.
     */
    public void setShown(boolean val) {
        if (m_bIsShown == val) {
            return;
        }
        m_bIsShown = val;
        m_canvas.setShown(val);
        dispatchEventWith(val ? RvPanelEvent.EventType.EVT_TYPE_OPEN : RvPanelEvent.EventType.EVT_TYPE_CLOSE);
    }

    public boolean isShown() {
        return m_bIsShown;
    }

    /**
     * This is an empty string when the canvas has no point of view.
     */
    public String acquisitionKey() {
        String acquisitionKey = "";
        RvPov pov1 = canvas().getPointOfView();
        if (pov1 != null) {
            acquisitionKey = pov1.acquisitionKey();
        }
        return acquisitionKey;
    }
}
