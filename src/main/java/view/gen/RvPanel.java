/*
 * Base Swing panel that hosts one RvCanvas3D and turns mouse, wheel, key, drag-and-drop and resize
 * events into camera moves, item picking and editing, station navigation and overlay updates. The
 * constructor builds the canvas, an off-screen canvas sharing its View, the optional action pane,
 * back button and key plan, and registers the panel as listener of the canvas input and of the
 * application state. Raw AWT mouse events are wrapped in RvPanelMouseEvent and queued through
 * RvPanelActionHelper, and handleRvMouseEvent later routes them to the press, drag, move, wheel,
 * click and release handlers. Those handlers share per-gesture state in RvEditContextManager and
 * the panel's RvPanelStateManager: a press records the look-at, pick and selection, drags read
 * them back, and resumeMouseReleased clears them when the gesture ends. Many hooks (history, image
 * type, drops, locator, busy state) are empty defaults here, left for subclasses.
 */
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
import algo.IRvTransformable;
import app.RvEvent;
import app.RvPovChangedEvent;
import app.appstate.RvEditContextManager;
import app.appstate.RvFocusManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemUpdater;
import app.project.RvProject;
import app.site.RvSiteStructure;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import notifications.IRvNotification;
import notifications.RvNotificationsManager;
import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;
import octree.OctreeTask;
import org.apache.commons.math3.exception.ZeroException;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Screen3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.AxisAngle4d;
import pov.StationType;
import properties.IProperty;
import resource.RvDepthBuffer;
import rv3D.Reflect;
import static view.gen.CameraManipulator.MoveActionType.MOVE_DOWN;
import static view.gen.CameraManipulator.MoveActionType.MOVE_FORWARD;
import static view.gen.CameraManipulator.MoveActionType.MOVE_LEFT;
import static view.gen.CameraManipulator.MoveActionType.MOVE_RIGHT;
import static view.gen.CameraManipulator.MoveActionType.MOVE_UP;
import tasks.RvPanelFade;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Matrices;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import ui.edition.RvEditMode;
import ui.immediate.BasicToolbar;
import util.HyperPath;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvIconHelper;
import util.components.popup.IRvMenuItem;
import util.cursor.RvCursor3D;
import util.gen.RvBoundingBox;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvOverlayCommentHandler;
import util.graphics.RvUtilJava2D;
import util.orga.Feature;
import util.orga.RvMethodHandler;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickElem;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;
import util.picking.RvUtilPicking;
import view.gen.CameraManipulator.MoveActionType;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.pov.RvPovHistoryPoint;
import view.threed.RvCanvas3DRenderListener;
import view.threed.RvPanel3D;

/**
 * Main class defining a RiVIERA panel and thoroughly orchestrating various aspects of the scene manager and renderer.
 * <br>
 * In addition to the rendering aspects, it is also in charge of managing any interactions (mouse and keyboard events).
 * <br>
 * Each panel thus necessarily has its specific 3D canvas
 * (either via inheritance from an RvCanvas3D or from an RvCanvas3D encapsulation via the IRvCanvasProvider interface.
 * <p>
 * RvPanel is the generic component that allows RiVIERA to be easily multi-window.
 *
 */
@SuppressWarnings("serial")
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
         * The three readiness flags start false, and startLoading puts them back to false at each
         * new station load, so a flag left true by a previous load is not read as done for the new
         * one.
         */
        public boolean destinationDepthBufferProcessed = false;
        public boolean destinationDepthBufferZProcessed = false;
        public boolean povBranchGroupReady = false;

        /**
         * live mode of the pov associated to the station currently on loading process,
         * taken from its representation when loading starts
         */
        public boolean wasLiveEPC = PovRepresentation.DEFAULT_LIVE_EPC;
        /**
         * Raised by startLoading; no code in this class lowers it again.
         */
        public boolean bIsBusyLoadingStation = false;

        /**
         * Resets the readiness flags and marks the manager busy. When povBG is null, wasLiveEPC
         * keeps the value of the previous load, or the default, instead of being refreshed.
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
        /**
         * Chooses the branch taken in handleRvMouseEvent_mouseWheelMoved: field of view scaling,
         * moving the eye along the view direction, or screen scale, which is the FOV in
         * perspective and the parallel screen scale otherwise.
         */
        CHANGE_CAMERA_FIELD_OF_VIEW, CHANGE_CAMERA_POSITION, CHANGE_SCREEN_SCALE
    }

    /**
     * This enumeration gives the levels criteria of display.
     */
    public static enum DisplayCriteria {
        /**
         * Order matters here: getIndex returns the ordinal, so inserting or reordering constants
         * changes every index stored from it.
         */
        DISPLAY_ALL,
        DISPLAY_WITH_DISTANCE_THRESHOLD,
        DISPLAY_NEAREST_LEVELS_WITH_PLANAR_DISTANCE_THRESHOLD,
        DISPLAY_ATTACHED_SITE_LOCAL_AREAS,
        DISPLAY_NEAREST_SITE_LOCAL_AREAS;

        /**
         * KEY is the name of the configuration entry for this setting; DEFAULT equals the fallback
         * returned by getDisplayCriteria and the initial value of displayDetailedCriteria.
         */
        public static final String KEY = "ITEM DISPLAY DETAILED CRITERIA";
        public static final DisplayCriteria DEFAULT = DISPLAY_WITH_DISTANCE_THRESHOLD;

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
    /**
     * Fraction of the screen diagonal a drag in a POV frame must reach before it counts as a drag;
     * isThresholdedForDrag shows a worked value.
     */
    private static final double DRAG_THRESHOLD_PIXEL_RATIO = 0.001;

    /**
     * Shared by every panel: the constructor gives it a space as grouping separator at each
     * construction, so getOverlayInfo prints large counts with spaces between digit groups
     * whatever separator the default locale uses.
     */
    private static final DecimalFormat numberFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
    private static final DecimalFormatSymbols numberSymbols = numberFormatter.getDecimalFormatSymbols();

    /**
     * When true, the AWT listener methods only queue RvPanelMouseEvents through
     * RvPanelActionHelper. When false, press, drag, move and wheel events are queued and also
     * handled at once, while clicks and releases are handled directly instead of queued.
     */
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
    /**
     * Created lazily by getOptimizingExecutor; m_executorThread keeps its single worker thread so
     * that setCustomName can rename it.
     */
    private ExecutorService m_executor;

    private Thread m_executorThread;

    private static final long serialVersionUID = -6697030559014200093L;

    /********************************************************************************************
     * navigation
     * ******************************************************************************************/
    public DisplayCriteria displayDetailedCriteria = DisplayCriteria.DISPLAY_WITH_DISTANCE_THRESHOLD;
    /**
     * Creates the shared popup on first use, otherwise reloads its content, then shows it at (x,
     * y) relative to panel; the show call is deferred to the event dispatch thread through
     * invokeLater.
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
     * Replaces the content of the shared popup without showing it; does nothing before the first
     * showTipPopUp.
     */
    public static void updateTipPopUp(RvPopupContent popupContent) {
        if (s_tipPopUp != null) {
            s_tipPopUp.init(popupContent, -1);
        }
    }

    /**
     * Null until showTipPopUp has created the popup.
     */
    public static RvPopupContent currentContent() {
        if (s_tipPopUp == null) return null;
        return s_tipPopUp.currentContent();

    }

    /**
     * Layout constants in pixels: the back button is 32 px, the key plan sits at (5, 5) with a
     * default 200×200 size or a 32 px icon, and both key plan parts hide while the panel is under
     * 500 px in width or height.
     */
    public static final Points.Point2i backbuttonAnchor = new Points.Point2i(10, 20);
    public static final int backbuttonSize = 32;
    public static final Points.Point2i keyplanAnchor = new Points.Point2i(5, 5);
    public static final int keyplanDefaultSize = 200;
    public static final int keyplanIconSize = 32;
    public static final int keyplanVisibilityThreshold = 500;
    /**
     * Sighting distance floor and the share of it that one wheel unit moves the eye, both used by
     * applyForwardOrRotateMoveAction, where the floor appears as the literal 2.
     */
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

    /**
     * True during the double-click delay after a first left click; mouseClicked then types the
     * next click as MOUSE_DOUBLE_CLICKED, and handleRvMouseEvent skips releases while it holds.
     */
    private boolean oneClickIsActive = false;

    // double click thresholds
    private static final int DOUBLE_CLICK_THRESHOLD_MILLISEC = 350;
    private static final int DOUBLE_CLICK_THRESHOLD_MILLISEC_TOUCH_SCREEN_MODE = 1000;
    @Deprecated
    protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();
    /**
     * Flavor under which the panel offers itself as Transferable; getTransferData returns the
     * panel itself for it.
     */
    public static final DataFlavor INFO_FLAVOR = new DataFlavor(RvTreeTableUserObject.class, "Personal Information");

    static DataFlavor[] flavors = {INFO_FLAVOR};

    private DragSource dragSource = null;
    private DragSourceContext dragSourceContext = null;

    /**
     * Point budget handed to the canvas octrees through setNbPointsMaxAllowed, which the
     * constructor calls with a value taken from the application state.
     */
    public int nbPointsMaxAllowed = 1000000;
    /**
     * 1000 / 30 in integer division, 33 ms, the same pause forcePanelToRedraw_ keeps between
     * redraws with the literal 33.
     */
    private static final int REDRAW_TIME_MIN = 1000 / 30;
    /**
     * Wheel speed: units scrolled are multiplied by this value divided by 5, so the default 5
     * leaves them unchanged and 10 doubles them.
     */
    public int m_mouseDirectionSpeedZoom = 5;
    /**
     * Set while the mouse is over the back button, the key plan, its icon panel or its icon
     * button, by their mouse listeners.
     */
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
    /**
     * Default tuning values, replaced in the constructor by the matching RICH FRAME entries of the
     * configuration when present. The FOV factor 0.9 narrows the view by 10% per step and its
     * inverse, about 1.111, widens it.
     */
    private double m_fovIncrementScaleFactor = 0.9;
    private double m_moveIncrement = 0.01;
    private double m_moveIncrementFromRotationPoint = 0.5;
    /**
     * move divides the panel size in pixels by the manual value to turn its 2 px step into a view
     * change; larger values give slower moves.
     */
    private double m_mouseDraggedSensitivityManual = 850000;
    private double m_mouseDraggedSensitivityAuto = 5000000;
    // RESTRICTIONS
    private boolean m_bAllowPopup = true;
    /**
     * setItemsToDisplayManual only acts when this is MANUAL.
     */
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
    public static final int ACTION_UPDATE_ITEM = 1 << FIELD_INDEX_ACTION_UPDATE_ITEM;
    public static final int ACTION_UPDATE_CURSOR_3D = 1 << FIELD_INDEX_ACTION_UPDATE_CURSOR_3D; // 0x2
    public static final int ACTION_MANAGE_HOVER_BEHAVIOR = 1 << FIELD_INDEX_ACTION_MANAGE_HOVER_BEHAVIOR; // 0x4
    public static final int ACTION_MOVE_CAMEMBERT = 1 << FIELD_INDEX_ACTION_MOVE_CAMEMBERT; // 0x8
    public static final int ACTION_MOVE_CAMERA_MANUAL = 1 << FIELD_INDEX_ACTION_MOVE_CAMERA_MANUAL; // 0x10
    public static final int ACTION_MOVE_CAMERA_AUTO = 1 << FIELD_INDEX_ACTION_MOVE_CAMERA_AUTO; // 0x20

    /**
     * Bit set of the actions chosen for the current mouse event: the move and drag handlers reset
     * it to 0 and set bits by index, and resumeMouseReleased clears it at the end of the gesture.
     */
    private long m_actionsToPerformFlag = 0;
    /**
     * Last mouse position over the canvas, updated in place; m_isValidMousePosition tells whether
     * it is still current, which it stops being once the mouse leaves.
     */
    private Point m_mousePosition = new Point();
    private boolean m_isValidMousePosition = false;
    /**
     * Navigation action chosen for the latest drag event by getMouseDraggedMoveMode.
     */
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
    /**
     * Keeps at most one redraw pending in forcePanelToRedraw; m_nextRedraw is the earliest time,
     * in milliseconds, at which the next redraw may start.
     */
    private final AtomicBoolean m_redrawScheduled = new AtomicBoolean(false);
    private long m_nextRedraw = 0;
    /**
     * True while the left button is held after a press inside this panel; cleared on release and
     * on exit, read by allowStealFocus and isMouseDown.
     */
    private boolean m_mouseIsDownInsideMe;

    /**
     * Full redraw with RedrawMethod.BOTH, handed to throttleCall on each wheel move in a
     * point-of-view panel.
     */
    Runnable m_forcePanelCallable = () -> RvGraphicalSettings.RedrawMethod.BOTH.accept(this);
    /**
     * True between mouseEntered and mouseExited.
     */
    protected boolean m_bHasMouse;
    /**
     * When false, handleRvMouseEvent_mouseReleased leaves the canvas cursor as it is instead of
     * resetting it.
     */
    private boolean m_bAutoManageCursor = true;
    protected ImmediateModeComponent m_toolbar;

    public RvStationLoadManager getStationLoadManager() {
        return m_stationLoadMgr;
    }

    /**
     * The image type actually used: the requested type, possibly replaced by the locator.
     * locator() returns null at this level, so the requested type comes back unchanged unless a
     * subclass provides a locator.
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
     * Re-applies the effective image type; setImageType has an empty body at this level, so this
     * only acts where it is overridden.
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

    /**
     * All the overloads above end here; the body is empty at this level.
     */
    public void setImageType(LocImageType photoType, boolean bForce, boolean bLight) {}

    // single thread executor, created on first use, whose thread is named after the panel
    public ExecutorService getOptimizingExecutor() {
        if (m_executor == null) {
            // The factory keeps a reference to the thread it creates, named after the panel at
            // that moment, so that setCustomName can rename it and getOptimizingExecutorThreadName
            // can report it.
            m_executor = Executors.newSingleThreadExecutor(r -> {
                m_executorThread = new Thread(r);
                m_executorThread.setName("OPTIMIZER for view :: " + customName());
                return m_executorThread;
            });
        }
        return m_executor;
    }

    /**
     * Empty string until the executor has created its thread, which a single thread executor does
     * when the first task is submitted.
     */
    public String getOptimizingExecutorThreadName() {
        return m_executorThread != null ? m_executorThread.getName() : "";
    }

    /**
     * Hides the shared popup only when it is visible and (screenX, screenY) lies outside its
     * tolerance, but always forgets its current content. Returns false only when no popup was ever
     * created.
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
     * Maps a stored name to a constant; an unknown name is logged at debug level and gives
     * DISPLAY_WITH_DISTANCE_THRESHOLD. A null name makes valueOf throw NullPointerException, which
     * the catch does not cover.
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
     * The old position is cloned before the shared Point moves, so listeners of
     * EVT_TYPE_MOUSEPOS_CHANGE receive two separate Points, previous and new.
     */
    private void setMousePosition(int x, int y) {
        Object prev = m_mousePosition.clone();
        m_mousePosition.setLocation(x, y);
        m_isValidMousePosition = true;
        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSEPOS_CHANGE, prev, m_mousePosition.clone());
    }

    /**
     * Leaving also cancels the inside-press flag, so allowStealFocus and isMouseDown stop
     * reporting a held button.
     */
    private void unsetMousePosition() {
        m_isValidMousePosition = false;
        m_mouseIsDownInsideMe = false;
    }

    public boolean isValidMousePosition() {
        return m_isValidMousePosition;
    }

    /**
     * Returns the tracked Point itself, which later mouse events overwrite, and never null;
     * getMousePositionBasic gives the Swing value instead.
     */
    @Override
    public Point getMousePosition() {
        return m_mousePosition;
    }

    public CameraManipulator.NavAction getMouseDraggedMoveMode() {
        return m_mouseDraggedMoveMode;
    }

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
     * Does nothing while the canvas has no scene graph manager.
     */
    public void onOctreeContextsChanged() {
        if (m_canvas.getSceneGraphManager() == null) {
            return;
        }
        m_canvas.getSceneGraphManager().onOctreeContextsChanged();
    }

    /**
     * Applies the switch to every project of the current project manager.
     */
    public synchronized void doDisplayMainCampaignPointClouds(boolean bDisplay) {
        doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(), bDisplay);
    }

    /**
     * Turning clouds on is refused while octree display is disabled for this panel; turning them
     * off always proceeds. Only loaded projects that have a main octree context are changed.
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
        // A look-at the user has not defined lets the canvas apply its suggested look-at, with
        // true as argument; a user defined look-at is kept.
        if (!isLookatUserDefined()) {
            canvas().useSuggestedLookAtIfAllowed(true);
        }
        if (m_actionPane != null) {
            m_actionPane.UpdateButtonStates();
        }
        // notify the application state of the display change
        if (m_appState != null) {
            // The change is described to the application state by the project list, the flag and
            // this panel, under the keys projects, bDisplay and panel.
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
        // Transform3D.get with a vector copies the translation part of the look-at, which
        // RvUtil.isNullOrEmpty then tests.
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
     * Does nothing unless octree display is enabled; the canvas must already have its scene graph
     * manager here.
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
        // The set is copied through its string form; an empty string means there is nothing to
        // merge and the panel's metadata stay as they are.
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

    /**
     * Follows the application-wide distance setting; a panel without application state never draws
     * the mouse distance.
     */
    public boolean drawMouseDistanceInfo() {
        return m_appState == null ? false : m_appState.getDistanceEnabled();
    }

    public void setEnableDisplayPointsOfView(boolean val) {
        m_bEnableDisplayPointsOfView = val;
    }

    public boolean displayPointsOfViewIsEnabled() {
        return m_bEnableDisplayPointsOfView;
    }

    /**
     * At this level equal to allowScannedPointPicking().
     */
    protected boolean canPickRightNow() {
        return m_bAllowScannedPointPicking;
    }

    /**
     * A repeated value does nothing, so listeners get exactly one EVT_TYPE_OPEN or EVT_TYPE_CLOSE
     * per real change, after the canvas has been told.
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
     * Empty string when the canvas has no point of view.
     */
    public String acquisitionKey() {
        String acquisitionKey = "";
        RvPov pov1 = canvas().getPointOfView();
        if (pov1 != null) {
            acquisitionKey = pov1.acquisitionKey();
        }
        return acquisitionKey;
    }
	
	/**
	 * Only changes the key of an existing point of view whose current key is non-null and differs.
	 * A null key clears a non-empty current key, a non-null key replaces a different one, and a
	 * null current key blocks any change; for example current "A" with key "B" sets "B", while
	 * current "" with key null does nothing.
	 */
	public void setAcquisitionKey(String key, boolean bFireEvent)		
	{
		RvPov pov = this.canvas().getPointOfView();
		if(pov == null)
			return;
		if(key == null)
		{
			if(this.acquisitionKey() == null)
				return;
			else if(this.acquisitionKey().equals(""))
				return;
		}
		else if(this.acquisitionKey() == null)
			return;
		else if(key.equals(this.acquisitionKey()))
			return;
		pov.setAcquisitionKey(key, bFireEvent);
	}

	public double mouseDraggedSensitivityManual() {
		return m_mouseDraggedSensitivityManual;
	}
	
	public double fovIncrementScaleFactor()
	{
		return m_fovIncrementScaleFactor;
	}
	
	@Override
	public Color customColor()
	{
		return customColor;
	}
	
	/**
	 * The same color frames the key plan, its icon panel and the action pane expander with a 4 px
	 * matte border, then the canvas re-applies its name display.
	 */
	public void setCustomColor(Color col)
	{
		customColor = col;
		if(m_keyplan != null)
			m_keyplan.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, customColor));
		if(m_keyplanIconPanel != null)
			m_keyplanIconPanel.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, customColor));
		if(m_actionPane != null && m_actionPane.getActionPanelToExpand() != null)
			m_actionPane.getActionPanelToExpand().setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, customColor));
		m_canvas.applyCustomName();
	}
	
	/**
	 * Applies the size rule also used by componentResized: under 500 px in width or height both
	 * key plan parts hide, otherwise the icon or the full plan shows. Both components are used
	 * without a null check, so the panel must have been built with a key plan.
	 */
	public void setKeyPlanIconified(boolean val)
	{
		m_keyplanIsIconified = val;
		// See note on setShowKeyPlan
		if(this.getWidth() < keyplanVisibilityThreshold || this.getHeight() < keyplanVisibilityThreshold)
		{
			m_keyplanIconPanel.setVisible(false);
			m_keyplan.setVisible(false);
		}
		else if(m_keyplanIsIconified)
		{
			m_keyplanIconPanel.setVisible(true);
			m_keyplan.setVisible(false);
		}
		else
		{
			m_keyplan.setVisible(true);
			m_keyplanIconPanel.setVisible(false);
		}
	}
	
	
	/**
	 * Resolves and calls a method of this panel from its name, with an optional string argument,
	 * through RvMethodHandler.
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		Object attrib = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		return attrib;
	}
	
	@Reflect
	public String getAttributeString(String methodNameWithPossibleStringArgument) {
		// A null result becomes an empty string.
		Object attrib = getAttribute(methodNameWithPossibleStringArgument);
		if(attrib == null)
			return "";
		return attrib.toString();
	}
	
	@Override
	@Reflect
	public String type() {
		return "View";
	}

	@Reflect
	@Override
	public String name() {
		return this.customName();
	}
	public String customName()
	{
		return m_customName;
	}
	
	/**
	 * Also renames the optimizer thread when it already exists, keeping it named after the panel.
	 */
	public void setCustomName(String name)
	{
		m_customName = name;
		if(m_executorThread != null)
			m_executorThread.setName("OPTIMIZER for view :: " + this.customName());
	}
	
	public void setAllowUserControls(boolean val)
	{
		m_bAllowUserControls = val;
	}
	public boolean getAllowUserControls()
	{
		return m_bAllowUserControls;
	}
	
	/**
	 * Only resizes; the key plan stays anchored at keyplanAnchor (5, 5).
	 */
	public void setKeyPlanDimension(int w, int h)
	{
		if(m_keyplan != null)
			m_keyplan.setBounds(keyplanAnchor.x, keyplanAnchor.y, w, h);
	}

	public RvPanelKeyPlan keyplan()
	{
		return m_keyplan;
	}
	
	@Override
	public RvAppState.FrameType frameType() {
		return m_frameType;
	}
	
	public void setFrameType(RvAppState.FrameType fType)
	{
		m_frameType = fType;
	}


	public void setHighlightedPovItem(RvPovItem item)
	{
		m_stateManager.highlightedPovItem = item;
	}
	private Object popupConcernedObject() {
		return m_stateManager.popupConcernedObject;
	}
	private void setPopupConcernedObject(Object obj) {
		m_stateManager.popupConcernedObject = obj;
	}
	public boolean showNavigationPoint() {
		return m_bShowNavigationPoint;
	}
	public void setShowNavigationPoint(boolean val) {
		m_bShowNavigationPoint = val;
	}
	public boolean isEnabledShowPointsOfView()
	{
		return m_bShowPointsOfView;
	}

	/**
	 * A repeated value does nothing; otherwise the switch is stored and, with bFireEvent, stations
	 * are reloaded with a null project.
	 */
	public void setShowPointsOfViewEnabled(boolean val, boolean bFireEvent)
	{
		if(m_bShowPointsOfView == val)
			return;
		m_bShowPointsOfView = val;
		if(bFireEvent)
			loadStations(null);
	}
	
	public boolean showKeyPlan()
	{
		return m_bShowKeyPlan;
	}
	
	/**
	 * m_bShowKeyPlan keeps the wish, and the two visibilities below are derived from it, the panel
	 * size and the iconified state; for example a 600×400 panel hides both parts even when the
	 * wish is true.
	 */
	public void setShowKeyPlan(boolean val)
	{
		m_bShowKeyPlan = val;
		
		boolean bReallyshowKP = val;
		boolean bReallyshowKPIcon = val;
		
		if(m_bShowKeyPlan) // if the user WANTS the keyplan to be visible, then we
		{
			if(this.getWidth() < keyplanVisibilityThreshold || this.getHeight() < keyplanVisibilityThreshold) // we cannot show it if panel is too small
			{
				bReallyshowKPIcon = false;
				bReallyshowKP = false;
			}
			else if(m_keyplanIsIconified) // if the user has iconified the keyplan we display him iconified
			{
				bReallyshowKPIcon = true;
				bReallyshowKP = false;
			}
			else
			{
				bReallyshowKP = true;
				bReallyshowKPIcon = false;
			}
		}
		else // otherwise, inconditionnaly hide
		{
			bReallyshowKPIcon = false;
			bReallyshowKP = false;
		}
		
		if(m_keyplan != null) 		m_keyplan.setVisible(bReallyshowKP);
		if(m_keyplanIconPanel != null) 		m_keyplanIconPanel.setVisible(bReallyshowKPIcon);
	}
	
	public boolean allowPopup()
	{
		return m_bAllowPopup;
	}
	
	public void setAllowPopup(boolean val)
	{
		m_bAllowPopup = val;
	}
	
	/**
	 * Delegates to the application state, which must be non-null here.
	 */
	public boolean isHookPOVs()
	{
		return m_appState.isHookPOVs();
	}
	
	public void enableHookPOVs(boolean val)
	{
		m_appState.enableHookPOVs(val);
	}
	
	public boolean showCursor3D()
	{
		return m_showCursor3D;
	}
	
	public void setShowCursor3D(boolean val)
	{
		m_showCursor3D = val;
	}

	public boolean allowItemSelection()
	{
		return m_bAllowItemSelection;
	}
	public boolean allowItemSelectionChange()
	{
		return m_bAllowItemSelectionChange;
	}
	
	public void setAllowItemSelection(boolean val)
	{
		m_bAllowItemSelection = val;
	}
	
	public void setAllowItemSelectionChange(boolean val)
	{
		m_bAllowItemSelectionChange = val;
	}
	
	
	public boolean allowItemEdition()
	{
		return m_bAllowItemEdition;
	}
	
	public void setAllowItemEdition(boolean val)
	{
		m_bAllowItemEdition = val;
		m_stateManager.allowItemEdition = val;
	}
	

	public RvAppState getAppState()
	{
		return m_appState;
	}
	
	@Override 
	@NotNull
	public final RvCanvas3D canvas() {
		return m_canvas;
	}
	
	public boolean adjustCursorOnMouseMove()
	{
		return m_bAdjustCursorOnMouseMove;
	}

	public void setAdjustCursorOnMouseMove(boolean val)
	{
		m_bAdjustCursorOnMouseMove = val;
	}
	
	public MouseWheelMove mouseWheelMoveMode()
	{
		return m_mouseWheelMoveMode;
	}
	
	public void setMouseWheelMoveMode(MouseWheelMove val)
	{
		m_mouseWheelMoveMode = val;
	}
	
	public RvAppState.PanelContentMode contentMode()
	{
		return m_contentMode;
	}
	

	/**
	 * Only SCAN and UHD change a switch, and a repeated value returns at once; any other type goes
	 * straight to the reload step. With an application state, stations of the active project are
	 * then loaded when either type is shown and station display is enabled, otherwise the
	 * highlighted station is cleared and they are unloaded.
	 */
	public void setShowPointsOfView(StationType concernedStationType, boolean val, boolean bUpdatePanel)
	{
		final RvProject activeProject = RvSelectionManager.getActiveProject();
		if(concernedStationType == StationType.UHD)
		{
			if(m_bShowStationsUHD == val)
				return;
			m_bShowStationsUHD = val;
		}
		if(concernedStationType == StationType.SCAN)
		{
			if(m_bShowStationsSCAN == val)
				return;
			m_bShowStationsSCAN = val;
		}
		
		if(m_appState != null) // during init, appState may not be already assigned
		{
			if(m_bShowStationsSCAN && m_bEnableDisplayPointsOfView) 
				loadStations(activeProject);
			else
			{
				if(m_bShowStationsUHD && m_bEnableDisplayPointsOfView)		
					loadStations(activeProject);
				else
				{
					m_stateManager.highlightedPovItem = null;
					unloadStations(activeProject);
				}
			}
		}
	}
	
	public void actuallySwitchLocators(RvPovHistoryPoint newHistoryPoint, LocImageType imageType,
			PovRepresentation theRepresentation, RvPanelFade optionalFadeOut) {
	}
	
	/**
	 * Builds an opaque 140×140 label at origin, with text at the top center, black text and a
	 * black line border.
	 */
	public JLabel createColoredLabel(String text, Color color, Point origin) {
		JLabel label = new JLabel(text);
		label.setVerticalAlignment(SwingConstants.TOP);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setOpaque(true);
		label.setBackground(color);
		label.setForeground(Color.black);
		label.setBorder(BorderFactory.createLineBorder(Color.black));
		label.setBounds(origin.x, origin.y, 140, 140);

		return label;
	}

	/**
	 * Focus may move away only while no press started inside this panel and the current
	 * manipulator reports no button down.
	 */
	@Override
	public boolean allowStealFocus() {
		if(!m_mouseIsDownInsideMe && !m_currentManipulator.mouseIsDown())
			return true;
		else
			return false;
	}
	
	/**
	 * Replaces the canvas reference only; the input listeners and the off-screen canvas the
	 * constructor attached stay on the previous canvas.
	 */
	public void setCanvas_DUM(@NotNull RvCanvas3D canvas)
	{
		m_canvas = canvas;
	}

    /**
     * Construction order: application state wiring and tuning values, cursor manager, canvas and
     * its input listeners, off-screen canvas, optional overlays, drag and drop, then the point
     * budget and the NONE manipulator. appState may be null, but the back button and key plan read
     * its configuration, so bWithKeyPlan needs a non-null appState.
     */
    public RvPanel(RvAppState appState,
                   boolean bWithKeyPlan,
                   boolean bPlugToApplication,
                   RvAppState.FrameType frametype
    ) {
        // Définition de l'état général d'application
        m_appState = appState;

        m_bWithKeyPlan = bWithKeyPlan;
        m_frameType = frametype;

        // Formatage habituel des nombres

        numberSymbols.setGroupingSeparator(' ');
        // Together with the line above, gives the shared formatter a space as grouping separator;
        // both fields are static, so this changes the formatting of every panel and is repeated at
        // each construction.
        numberFormatter.setDecimalFormatSymbols(numberSymbols);

        RvConfigurationManager paramMgr = null;

        // Gestion d'événements
        if (m_appState != null) {
            // Listening goes both ways: the application state receives this panel's RvPanelEvents
            // and this panel receives application state changes.
            paramMgr = m_appState.configurationManager();
            addListener(m_appState);
            m_appState.addListener(this);

            // Each tuning value is read only when its key exists; the casts need a Double, or a
            // Boolean for the invert flag, otherwise ClassCastException ends the construction.
            if (paramMgr.containsConfigurationItem("RICH FRAME FOV INCREMENT SCALE FACTOR")) {
                m_fovIncrementScaleFactor = (Double) paramMgr.getConfigurationItem("RICH FRAME FOV INCREMENT SCALE FACTOR");
            }
            if (paramMgr.containsConfigurationItem("RICH FRAME MOVE INCREMENT")) {
                m_moveIncrement = (Double) paramMgr.getConfigurationItem("RICH FRAME MOVE INCREMENT");
            }
            if (paramMgr.containsConfigurationItem("RICH FRAME MOVE INCREMENT FROM ROTATION POINT")) {
                m_moveIncrementFromRotationPoint = (Double) paramMgr.getConfigurationItem("RICH FRAME MOVE INCREMENT FROM ROTATION POINT");
            }
            if (paramMgr.containsConfigurationItem("RICH FRAME MOUSE DRAGGED SENSITIVITY MANUAL")) {
                m_mouseDraggedSensitivityManual = (Double) paramMgr.getConfigurationItem("RICH FRAME MOUSE DRAGGED SENSITIVITY MANUAL");
            }
            if (paramMgr.containsConfigurationItem("RICH FRAME MOUSE DRAGGED SENSITIVITY AUTO")) {
                m_mouseDraggedSensitivityAuto = (Double) paramMgr.getConfigurationItem("RICH FRAME MOUSE DRAGGED SENSITIVITY AUTO");
            }
            if (paramMgr.containsConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL")) {
                m_mouseZoomIsInvert = (Boolean) paramMgr.getConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL");
            }
        }

        // The selection manager receives panel events even when there is no application state.
        addListener(RvSelectionManager.getCurrent());

        m_cursorMgr = new RvCursorManager(m_appState);

        // Configuration graphique du canvas 3D
        GraphicsConfiguration config = null;
        // The graphics configuration comes from the application state, or from SimpleUniverse when
        // there is none. A failure is only logged and leaves config null for both canvases below,
        // and the success message is logged in every case.
        try {
            if (appState != null) {
                Rvlog.logger.info("RvPanel : création de l'univers 3D pour les vues panoramiques...");
                config = appState.getUniverseConfig();

            } else {
                config = SimpleUniverse.getPreferredConfiguration();
            }
        } catch (Exception e1) {
            Rvlog.logger.error(Rvlog.toString(e1));
            Rvlog.logger.error("erreur de création de RvPanel SimpleUniverse : " + e1.getMessage());
        }

        Rvlog.logger.info("Création de RvPanel SimpleUniverse OK.");

        // The canvas gets this panel as owner; with bPlugToApplication its scene graph manager
        // also follows project and selection changes.
        m_canvas = new RvCanvas3D(config, false, paramMgr, this);
        if (bPlugToApplication) {
            RvProjectManager.getCurrent().addProjectListener(m_canvas.getSceneGraphManager());
            RvSelectionManager.getCurrent().addSelectionListener(m_canvas.getSceneGraphManager());
        }

        // Input listeners go on the canvas rather than on this pane, since the Canvas3D is the
        // component that receives the mouse and key events over the view.
        m_canvas.addMouseListener(this);
        m_canvas.addMouseMotionListener(this);
        m_canvas.addMouseWheelListener(this);
        m_canvas.addKeyListener(this);

        // ***** Curseur initial
        m_canvas.setCursor(this.m_cursorMgr.getRvCursorById(RvCursorManager.defaultCursorKey).cursor());



        // Création du Canvas offscreen
        Canvas3D offsetCanvas = new Canvas3D(config, true);

        // An off-screen Canvas3D renders only once its Screen3D has a size and physical
        // dimensions, copied here from the on-screen screen; adding it to the same View makes it
        // render the same scene from the same viewpoint.
        Screen3D sOn = m_canvas.getScreen3D();
        Screen3D sOff = offsetCanvas.getScreen3D();

        sOff.setSize(sOn.getSize());
        sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth());
        sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight());

        View v = m_canvas.getView();
        v.addCanvas3D(offsetCanvas);

        m_canvas.setOffScreenCanvas(offsetCanvas);

        // Affichage... ou pas
        if (m_frameType == RvAppState.FrameType.POV && RvGraphicalSettings.SETTING_NAVIGATION_PANEL_PANO){
            m_actionPane = new RvActionPanel(0, m_appState, this);

            // Ajout des composant dans le bon Z ordering
            add(m_actionPane.getActionPanelToExpand());
            add(m_actionPane);
        }
        if (m_frameType == RvAppState.FrameType.VIEW3D && RvGraphicalSettings.SETTING_NAVIGATION_PANEL_3D) {
            m_actionPane = new RvActionPanel(0, m_appState, this);
            m_actionPane.setActionToolBarIconified(false);

            // Ajout des composant dans le bon Z ordering
            add(m_actionPane.getActionPanelToExpand());
            add(m_actionPane);
        }

        // Bouton de retour en arrière
        if (m_bWithKeyPlan) {

            String iconPath = "";
            String actionCmd = null;
            RvTranslation tooltip = new RvTranslation("Retourner à la station précédente");
            Action action = new AbstractAction("") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    backInHistory();
                }
            };
            // Reads its icon states from the BACK_BUTTON_ICON_UNSELECTED entry, so the application
            // state must be non-null here.
            List<String> m_backButtonIcons = ButtonFeatures.createIconStates((String) m_appState.configurationManager().getConfigurationItem("BACK_BUTTON_ICON_UNSELECTED"));

            // Construction du bouton de retour arrière
            m_backButton = ButtonFeatures.createButton(new RvTranslation("Retour en arrière"), m_backButtonIcons, iconPath,
                    actionCmd, action, tooltip, backbuttonSize);

            // While the mouse is over a child component the panel marks child focus and shows a
            // hand cursor; leaving restores the CROSS cursor. The key plan, its icon panel and the
            // icon button repeat the same listener.
            m_backButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    m_bChildPanelHasFocus = true;
                    m_canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    m_bChildPanelHasFocus = false;
                    m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());

                }
            });


            add(m_backButton);
        }

        // Construction des keyplans...
        if (m_bWithKeyPlan) {
            // Construction du panel de la keyplan
            m_keyplan = new RvPanelKeyPlan(m_appState, null, this);
            m_keyplan.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    m_bChildPanelHasFocus = true;
                    m_canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    m_bChildPanelHasFocus = false;
                    m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());

                }
            });
            m_keyplan.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, Color.ORANGE));
            m_keyplan.setBounds(keyplanAnchor.x, keyplanAnchor.y, keyplanDefaultSize, keyplanDefaultSize);
            m_keyplan.setWithBackButton(false);

            // Pré-réglages de la keyplan
            m_keyplan.setAllowTranslate(true);
            m_keyplan.setParentPanel(this);
            add(m_keyplan);

            // Construction du panel de l'icone keyplan
            m_keyplanIconPanel = new JPanel();
            m_keyplanIconPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    m_bChildPanelHasFocus = true;
                    m_canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    m_bChildPanelHasFocus = false;
                    m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());
                }
            });
            m_keyplanIconPanel.setLayout(new BorderLayout());
            m_keyplanIconPanel.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, Color.ORANGE));
            JButton button = new JButton();
            button.setIcon(RvIconHelper.setImageIcon("", m_appState.configurationManager().getString("COLLAPSED", "APPICONS/collapse_icon"), keyplanIconSize));
            m_keyplanIconPanel.add(button);
            m_keyplanIconPanel.setBounds(keyplanAnchor.x, keyplanAnchor.y, keyplanIconSize, keyplanIconSize);
            // The icon panel starts hidden; setShowKeyPlan, setKeyPlanIconified and
            // componentResized decide later which part shows.
            m_keyplanIconPanel.setVisible(false);
            // Clicking the icon shows the full key plan and clears the iconified state, so later
            // resizes show the full plan too.
            button.addActionListener((ActionEvent evt) -> {
                m_keyplanIconPanel.setVisible(false);
                m_keyplan.setVisible(true);
                m_keyplanIsIconified = false;
            }
            );
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    m_bChildPanelHasFocus = true;
                    m_canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    m_bChildPanelHasFocus = false;
                    m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());
                }
            });
            add(m_keyplanIconPanel);
        }

        // Champs de l'info tooltip : position et distance
        ArrayList<RvConfigurationManager> fieldMgr = new ArrayList<RvConfigurationManager>();
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("LABEL PREFIX", "Position :");
        mgr.setConfigurationItem("METHOD TO CALL", "getStringEyeCoordinates");
        mgr.setConfigurationItem("OBJECT TO CALL", this);
        fieldMgr.add(mgr);

        mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("LABEL PREFIX", "Distance :");
        mgr.setConfigurationItem("METHOD TO CALL", "getStringDistanceFromCursor3DToEye");
        mgr.setConfigurationItem("OBJECT TO CALL", this);
        fieldMgr.add(mgr);


        addComponentListener(this);
        // The panel is both drag source and drop target: the default gesture recognizer reports to
        // dragGestureRecognized, and the DropTarget sends drop events to dragEnter, drop and the
        // other DropTargetListener methods of this panel.
        dragSource = DragSource.getDefaultDragSource();
        DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(
                this,
                DnDConstants.ACTION_COPY_OR_MOVE,
                this);
        dgr.setSourceActions(dgr.getSourceActions() & ~4);
        @SuppressWarnings("unused")
        DropTarget dropTarget = new DropTarget(this, this);

        // Any rendering changes we need to make go here.
        canvas().addRenderListener(this::onRenderPhase);


        // Set point cloud buffer size
        final int nb = appState == null ? 5000000 : 1000000 * appState.getPointCloudMaxDisplayedMillions();
        // Budget of 5,000,000 points without application state, otherwise the configured number of
        // millions times 1,000,000; a setting of 3 gives 3,000,000.
        setNbPointsMaxAllowed(nb);

        // Set the default/bootstrap Manipulator
        m_currentManipulator = CameraManipulator.initialize(this, CameraManipulator.ManipTypes.NONE);
    }

    /**
     * Replaces the current {@link CameraManipulator} with a new one of the type specified.
     * The current one is stopped first.
     *
     * @param type Type of manipulator to use
     */
    protected final void setMovementType(CameraManipulator.ManipTypes type) {
        // The old manipulator is stopped before one of the given type replaces it.
        m_currentManipulator.stop();
        m_currentManipulator = CameraManipulator.initialize(this, type);
    }

    /**
     * Render listener registered by the constructor; does nothing and returns false at this level.
     */
    protected boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
        return false;
    }

    /**
     * Navigation dans l'historique du panel
     *
     * @param howMany déplacement dans l'historique, peut être aussi bien négatif que positif.
     */
    public void moveInHistory(int howMany) {
    }

    /**
     * Retour en arrière dans l'historique du panel, c'est juste une méthode de commodité pour utilisation dans
     * le type de menu ACTION
     */
    public void backInHistory() {
        moveInHistory(-1);
    }

    /**
     * Purement et simplement en avant...
     */
    public void forwardInHistory() {
        moveInHistory(1);
    }

    /**
     * Détermine l'axe vertical par défaut dans le cas d'une vue clinomètre plate
     *
     * @return un vecteur déterminant l'axe vertical par défaut (0,1,0 par défaut ; Y canonique)
     */
    public Vectors.Vector3d defaultVerticalAxis() {
        return new Vectors.Vector3d(0, 1, 0);
    }

    // Méthodes concrètes communes à la gestion des items


    // ******************* MÉTHODES D'INTERFACE

    /**
     * Définit les items qui seront affichés à la demande dans
     * le panel. Cette méthode n'agit pas si le panel est en
     * mode d'affichage automatique.
     *
     * @param itemsToDisplayProjectSameProject Liste des items à afficher.
     * @param project                          L'origine des items
     * @param bAddToCurrentlyDisplayedItems    si vrai alors l'ensemble des items à afficher s'ajoute à ceux
     *                                         qui sont actuellement affichés. Sinon c'est une nouvelle liste
     *                                         d'items à afficher.
     */
    public void setItemsToDisplayManual(Set<RvDEItem> itemsToDisplayProjectSameProject, RvProject project, boolean bAddToCurrentlyDisplayedItems) {
        if (m_contentMode != RvAppState.PanelContentMode.MANUAL) return;

        m_canvas.setItemsToDisplayManual(itemsToDisplayProjectSameProject, project, bAddToCurrentlyDisplayedItems);
    }

    /**
     * Fin du mode d'édition : remet le curseur CROSS s'il n'est pas déjà actif.
     */
    public void acknowledgeEditModeTerminated() {
        // Cursors are compared by id, so the cursor is replaced only when it is not already CROSS.
        if (!m_cursorMgr.getRvCursorId(m_canvas.getCursor()).equals(m_cursorMgr.getRvCursorById("CROSS").id()))
            m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());
    }

    //******** Interface RvDEItemListener
    public void acknowledgeItemSelectionChange() {
    }

    /**
     * Marque le panel comme allant être détruit et ferme son canvas.
     */
    public void processClosureOperations() {
        // The shown flag is set directly instead of through setShown, so no close event is
        // dispatched, and the canvas is then closed.
        Rvlog.logger.debug("Closing panel" + customName());
        m_bIsShown = false;
        m_canvas.closeMe();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // The scroll type and units are copied into the wrapper because
        // handleRvMouseEvent_mouseWheelMoved reads them from the RvPanelMouseEvent, not from the
        // AWT event.
        RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_WHEEL_MOVED);
        me.mouseWheelScrollType = e.getScrollType();
        me.mouseWheelUnitsToScroll = e.getUnitsToScroll();
        RvPanelActionHelper.pushEvent(me, e);
        if (!optimizeMouseActions) handleRvMouseEvent_mouseWheelMoved(me);
    }

    /** After a camera move or a click the items and point cloud nodes seen are chosen again (the station view's too). */
    public void optimizeRendering() {
        // Asks the canvas to recompute the displayed items and octree nodes; called after wheel
        // zooms, camera moves, layouts and releases.
        m_canvas.updateItemsAndOctreeNodesDisplayed(false);
    }

    // MouseMotionListener

    @Override
    public void mouseDragged(MouseEvent e) {
        // The tracked position is updated at once, even when the drag itself is handled later from
        // the queue.
        setMousePosition(e.getX(), e.getY());
        RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_DRAGGED);
        RvPanelActionHelper.pushEvent(me, e);
        if (!optimizeMouseActions) handleRvMouseEvent_mouseDragged(me);
    }

    public void pauseRenderingOptimization() {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        setMousePosition(e.getX(), e.getY());
        RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_MOVED);
        RvPanelActionHelper.pushEvent(me, e);
        if (!optimizeMouseActions) handleRvMouseEvent_mouseMoved(me);
    }

    /**
     * Schedules a redraw of the panel if it is shown and no redraw is already scheduled.
     */
    public void forcePanelToRedraw() {
        // Hidden panels never redraw. The first caller wins the compareAndSet and schedules
        // forcePanelToRedraw_; later callers find the flag set and schedule nothing until that
        // redraw clears it.
        if (!isShown())
            return;

        if (m_redrawScheduled.compareAndSet(false, true)) {
            // The delay is the time left until m_nextRedraw, in milliseconds times 1E06, i.e.
            // nanoseconds, the unit callLater also receives from mouseClicked. A call 10 ms after
            // a redraw ended waits 23 ms, passed as 23,000,000.
            final long now = System.currentTimeMillis();
            long delay = 0;
            if (now < this.m_nextRedraw)
                delay = (long) (1E06 * (m_nextRedraw - now));
            RvPanelActionHelper.callLater(this::forcePanelToRedraw_, delay, 100000);
        }

        if (m_redrawScheduled.get())
            return;
    }

    /**
     * The finally block frees the scheduling flag and puts the next earliest redraw 33 ms ahead
     * even when the redraw method throws.
     */
    private synchronized void forcePanelToRedraw_() {
        try {
            RvGraphicalSettings.SETTING_REDRAW_METHOD.accept(this);
        } finally {
            m_redrawScheduled.set(false);
            m_nextRedraw = System.currentTimeMillis() + 33; // Delay 1-2 frames
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The type is decided when AWT delivers the click: while the delay started by a previous
        // left click still runs, this click becomes a double click.
        RvPanelMouseEvent.Type type = oneClickIsActive ? RvPanelMouseEvent.Type.MOUSE_DOUBLE_CLICKED : RvPanelMouseEvent.Type.MOUSE_CLICKED;
        RvPanelMouseEvent me = makeMouseEvent(e, type);
        if (optimizeMouseActions)
            RvPanelActionHelper.pushEvent(me, e);
        else
            handleRvMouseEvent_mouseClicked(me);
    }


    /**
     * Each wrapper carries this panel and its state manager, so a queued event is handled against
     * the panel it came from.
     */
    private RvPanelMouseEvent makeMouseEvent(@Nullable MouseEvent e, RvPanelMouseEvent.Type type) {
        RvPanelMouseEvent me = new RvPanelMouseEvent(e);
        me.eventType = type;
        me.sourcePanel = this;
        me.state = m_stateManager;
        return me;
    }

    /**
     * Déplace la "caméra" vers la station survolée, ou affiche le snapshot survolé.
     *
     * @param allowUserToChoosePovPanel <code>vrai</code> si l'utilisateur a encore son mot à dire sur le type de station choisi.
     * @return <code>vrai</code> si un déplacement ou un affichage a eu lieu.
     */
    protected boolean moveToHighlightedLocator(boolean allowUserToChoosePovPanel) {
        // A highlighted station takes priority over a hovered snapshot.
        if (m_stateManager.highlightedPovItem != null) {
            RvPovItem hoveredStationItem = m_stateManager.highlightedPovItem;
            // Sur le camembert, seul un autre item POV survolé permet de changer de vue
            Object pickDetail = m_stateManager.pickManager.pickedDetailStation;
            // While the pick lies on a station panel's camembert, only hovering a station item
            // other than the highlighted one leads to a move; hovering the highlighted item or
            // anything else returns false.
            if (pickDetail instanceof RvPanelPointOfView) {
                Rvlog.logger.debug("On est sur le camembert : on n'autorise pas le changement de vue");
                if (!(m_stateManager.hoveredItem instanceof RvPovItem) || m_stateManager.hoveredItem == hoveredStationItem) {
                    return false;
                } else {
                    hoveredStationItem = (RvPovItem) m_stateManager.hoveredItem;
                }
            }

            return moveToLocator(hoveredStationItem.locator(), allowUserToChoosePovPanel);
        } else if (m_stateManager.hoveredItem instanceof RvSnapshotItem) {
            RvSnapshotItem snapshotItem = (RvSnapshotItem) m_stateManager.hoveredItem;
            // The application state shows the snapshot with this panel as origin and no further
            // parameters.
            m_appState.showSnapshot(snapshotItem, null, null, this);
            return true;
        }
        return false;
    }

    /**
     * Déplace "la caméra" dans un locator passé en paramètre
     *
     * @return <code>vrai</code> si <code>loc</code> a bien été passé.
     */
    private boolean moveToLocator(@Nullable RvLocator loc, boolean allowUserToChoosePovPanel) {
        if (loc == null) {
            Rvlog.logger.error("Cannot navigate to null locator");
            return false;
        }

        // A point of interest is reached through the 3D panoramic setting, anything else through
        // the point-of-view logic; true is returned for any non-null locator.
        if (loc.isPOI()) {
            moveToPOI(loc);
        } else {
            moveToPOV(loc, allowUserToChoosePovPanel);
        }
        return true;
    }



	private void moveToPOI(@NotNull RvLocator locPOI)
	{
		Points.Point3d pointAt = null;
		// In a 3D view the current viewing direction is kept: the eye goes to the POI center and
		// looks at center plus direction. Other frame types pass a null target.
		switch (frameType())
		{
			case VIEW3D:
				Vectors.Vector3d direction = new Vectors.Vector3d();
				Vectors.Vector3d upToIgnore = new Vectors.Vector3d();
				Points.Point3d pt = new Points.Point3d();
				canvas().getLookAtParameters(direction, pt, upToIgnore, locPOI.getRelatedProject());
				pointAt = RvUtilGeom.additionne(locPOI.getCenter(), direction);
				break;
			default:
				pointAt = null;
				break;
		}
		m_appState.setPanoramicSettingIn3D(locPOI.getCenter(), pointAt, locPOI.getRelatedProject());
	}

	/**
	 * Update point of view of an RvPanelPointOfView based on a locator specified in
	 * argument. If the current panel is a RvPanelPointOfView, the canvas shown will
	 * be considered as the current one, otherwise a new RvPanelPointOfView may be
	 * opened or an existing one may be taken as the target based on
	 * allowUserToChoosePovPanel.
	 *
	 * @param locPOV                     New location and loc properties of interest.
	 * @param allowUserToChoosePovPanel  If set to true, it allows you, through a panel, to select the RvPanelPointOfView on which to go (or create).
	 * @return true if location could be updated, false otherwise
	 */
	private boolean moveToPOV(@NotNull RvLocator locPOV, boolean allowUserToChoosePovPanel)
	{
		// Incomplete locators are refused with a debug log only; locators without an image warn
		// the user through RvPanelPointOfView.
		if (locPOV.isIncomplete())
		{
			Rvlog.logger.debug("Cannot navigate to incomplete locator: " + locPOV.name());
			return false;
		}
		else if (!locPOV.hasImage())
		{
			RvPanelPointOfView.warnInvalidLoc(locPOV);
			return false;
		}
		final boolean bSmoothMode = true;
		RvConfigurationManager mgr = null;
		switch (frameType())
		{
			// In a POV panel the high resolution version replaces the locator when the panel
			// prefers it and one exists, and this panel is named as target unless the user may
			// choose.
			case POV:
				mgr = new RvConfigurationManager();
				// Precondition: any panel whose frameType() is POV must be an
				// RvPanelPointOfView, otherwise this cast throws ClassCastException.
				boolean isHighResoLocatorPreferred = ((RvPanelPointOfView) this).isHighResoLocatorPreferred();
				locPOV = isHighResoLocatorPreferred && locPOV.getHighResoVersion() != null ? locPOV.getHighResoVersion() : locPOV;
				mgr.setConfigurationItem("LOCATOR", locPOV);
				mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
				mgr.setConfigurationItem("LET USER CHOOSE", allowUserToChoosePovPanel);
				if (allowUserToChoosePovPanel == false)
					mgr.setConfigurationItem("COMPONENT", this);

				m_appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, mgr);

				break;
			// Other frame types send the locator as given and never name a target component.
			default:
				mgr = new RvConfigurationManager();
				mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
				mgr.setConfigurationItem("LOCATOR", locPOV);
				mgr.setConfigurationItem("LET USER CHOOSE", allowUserToChoosePovPanel);
				// act now:
				m_appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, mgr);
				break;
		}

		return true;
	}

	public void showLocator(RvLocator loc)
	{
		showLocator(loc, null, null, null, false);
	}

	/**
	 * Builds a CHANGE_LOCATOR_IN_CURRENT_WINDOW request aimed at this panel; the target point, its
	 * project and the FOV are added only when non-null. Needs a non-null application state.
	 */
	public void showLocator(RvLocator loc, Points.Point3d pointAt, IRvProject pointAtRefProject, Double fov, boolean bSmoothMode)
	{
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("COMPONENT", this);
		params.setConfigurationItem("LOCATOR", loc);
		params.setConfigurationItem("SMOOTH MODE", bSmoothMode);
		if (fov != null)
			params.setConfigurationItem("SET FOV", fov);
		if (pointAt != null)
			params.setConfigurationItem("POINT AT", pointAt);
		if (pointAtRefProject != null)
			params.setConfigurationItem("POINT AT REF PROJECT", pointAtRefProject);
		getAppState().processChangeInApplication(RvAppState.OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, params);
	}

	@Override
	public void mouseEntered(java.awt.event.MouseEvent e)
	{
		m_bHasMouse = true;
		setMousePosition(e.getX(), e.getY());
		// Entering with BUTTON1 reported counts as a press already in progress inside this panel.
		m_mouseIsDownInsideMe = e.getButton() == java.awt.event.MouseEvent.BUTTON1;
		RvFocusManager.getCurrent().setHoveredComponent(this);
		if (m_appState != null)
		{
			// The 3D cursor pivots on the panel under the mouse.
			RvCursor3D cursor = m_appState.cursor3D();
			if (cursor != null)
				cursor.setPivotPanel(this);
		}
		// Focus is requested when stealing is allowed or there is no application state; the
		// requestFocusInWindow override checks again.
		if (m_appState == null || m_appState.allowStealFocus())
			this.requestFocusInWindow();
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_ENTER);
	}

	@Override
	public void mouseExited(java.awt.event.MouseEvent e)
	{
		m_bHasMouse = false;
		unsetMousePosition();
		// Java picks Component.dispatchEvent(AWTEvent) here, not the private RvPanelEvent
		// overload, so the exit event is dispatched to this pane as a component.
		dispatchEvent(e);
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_LEAVE);
		RvFocusManager.getCurrent().leaveHoveredComponent(this);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		RvPanelActionHelper.RvPanelMouseEvent me = makeMouseEvent(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_PRESSED);
		RvPanelActionHelper.pushEvent(me, e);
		// Focus is requested after the press has been queued or handled.
		m_mouseIsDownInsideMe = e.getButton() == MouseEvent.BUTTON1;
		if (!optimizeMouseActions)
			handleRvMouseEvent_mousePressed(me);
		requestFocusInWindow();
	}

	@Override
	public boolean requestFocusInWindow()
	{
		// Focus is refused only when another component is hovered and the application state
		// forbids stealing; otherwise the normal Swing request runs.
		if (RvFocusManager.getCurrent().getHoveredComponent() != this && m_appState != null && !m_appState.allowStealFocus())
			return false;
		return super.requestFocusInWindow();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		m_mouseIsDownInsideMe = false;
		RvPanelActionHelper.RvPanelMouseEvent me = makeMouseEvent(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_RELEASED);
		if (!optimizeMouseActions)
			handleRvMouseEvent_mouseReleased(me);
		else
			RvPanelActionHelper.pushEvent(me, e);
		requestFocusInWindow();
	}

	@Override
	public Point2D mousePosition()
	{
		// Null unless the mouse is inside and the tracked position is current.
		return m_bHasMouse && m_isValidMousePosition ? getMousePosition() : null;
	}

	@Override
	public boolean isMouseDown()
	{
		return m_bHasMouse && m_isValidMousePosition && m_mouseIsDownInsideMe;
	}

	public Point2D getMousePositionBasic()
	{
		return super.getMousePosition();
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		// Each key runs the method the application state binds to its key code and this frame
		// type; nothing happens without user controls or without application state.
		if (!m_bAllowUserControls)
			return;

		int keyCode = e.getKeyCode();
		if (m_appState != null)
		{
			RvMethodHandler methodHandler = m_appState.getKeyEventHookedMethodHandler(keyCode, this.frameType());
			if (methodHandler != null)
				methodHandler.invokeMethodWithParameter(this);
		}
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	/**
	 * Straight-line distance from the eye to the 3D cursor target, formatted with 3 decimals and
	 * system argument 0; with the eye at (0, 0, 0) and the target at (3, 4, 0) the length is 5.
	 * Without application state a fixed placeholder is returned.
	 */
	public String getStringDistanceFromCursor3DToEye()
	{
		if (m_appState != null)
		{
			RvCursor3D cursor = m_appState.cursor3D();
			Points.Point3d target = cursor.target();
			Points.Point3d eye = canvas().getCameraCoordinates(null);
			Vectors.Vector3d V = new Vectors.Vector3d(target.x - eye.x, target.y - eye.y, target.z - eye.z);
			int nbDecimals = 3;
			int metricSystem = 0;
			return RvUtil.getStringDistance(V.length(), nbDecimals, metricSystem);
		}
		else return "??.???m";
	}

	public String getStringEyeCoordinates(RvSiteStructure siteStructure)
	{
		// The eye is formatted in a copy of the selection manager's current coordinate system.
		Points.Point3d eye = canvas().getCameraCoordinates(null);
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		String strCoords = RvUtilJava2D.getStringCoordinatesInfo(eye, null, selectionManager.getCopyCurrentCoordinateSystem());
		return strCoords;
	}

	@Override
	public void componentResized(ComponentEvent e)
	{
		// Check if the new panel size is too small to display the key plan and if so hide the key plan.
		if (m_keyplan != null)
		{
			// Same size rule as setKeyPlanIconified, with no look at the showKeyPlan wish;
			// resizing to 480×900 hides both parts.
			if (getWidth() < keyplanVisibilityThreshold || getHeight() < keyplanVisibilityThreshold)
			{
				m_keyplanIconPanel.setVisible(false);
				m_keyplan.setVisible(false);
			}
			else
			{
				if (m_keyplanIsIconified)
				{
					m_keyplanIconPanel.setVisible(true);
					m_keyplan.setVisible(false);
				}
				else
				{
					m_keyplan.setVisible(true);
					m_keyplanIconPanel.setVisible(false);
				}
			}
		}
		// The load info pane keeps 10 px from the right and bottom: in a 1000×700 panel it spans x
		// 600 to 990 and y 650 to 690.
		if (m_loadInfoPane != null)
			m_loadInfoPane.setBounds(getWidth() - 400, getHeight() - 50, 390, 40);

		doLayout();
	}

	@Override
	public void doLayout()
	{
		super.doLayout();

		// Placed only when the action pane exists and display is enabled. Unfolded, it hides the
		// expander and, when horizontal, lies 10 px from the left and bottom with one icon size
		// per button, so 6 buttons of 32 px give 192×32 at y = height − 42; folded, only the
		// square expander shows there.
		if (m_actionPane != null && displayActionPanel())
		{
			int sizeActionIcon = m_actionPane.getIconSize();
			if (!m_actionPane.getActionPanelIsIconified()) // Panel should be unfolded
			{
				if (m_actionPane.getActionPanelToExpand() != null)
					m_actionPane.getActionPanelToExpand().setVisible(false);
				if (m_actionPane.getOrientation() == SwingConstants.HORIZONTAL)
				{
					int sizeActionPane = m_actionPane.getNumberButton() * m_actionPane.getIconSize();
					int currentHeight = getHeight();
					m_actionPane.setBounds(10, currentHeight - 10 - sizeActionIcon, sizeActionPane, sizeActionIcon);
				}
				m_actionPane.setVisible(true);
			}
			else
			{
				m_actionPane.setVisible(false);
				if (m_actionPane.getActionPanelToExpand() != null)
				{
					m_actionPane.getActionPanelToExpand().setBounds(10, getHeight() - 10 - sizeActionIcon, sizeActionIcon, sizeActionIcon);
					m_actionPane.getActionPanelToExpand().setVisible(true);
				}
			}
		}
		// Every layout also recomputes the displayed items and octree nodes.
		optimizeRendering();
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{}
	@Override
	public void componentShown(ComponentEvent e)
	{}
	@Override
	public void componentHidden(ComponentEvent e)
	{}

	public int nbPoints3D()
	{
		return canvas().nbPoints3D();
	}

	public int nbTriangles3D()
	{
		return canvas().nbTriangles3D();
	}

	public int nbItems()
	{
		return canvas().nbItems();
	}



	/**
	 * Every appearance attribute is allowed at this level.
	 */
	public boolean allowAppearanceAttribute(String attribName)
	{
		return true;
	}

	// drag and drop:
	@Override
	public void dragDropEnd(DragSourceDropEvent arg0)
	{
	}

	@Override
	public void dragEnter(DragSourceDragEvent arg0)
	{
	}

	@Override
	public void dragExit(DragSourceEvent arg0)
	{
	}

	@Override
	public void dragOver(DragSourceDragEvent arg0)
	{
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent arg0)
	{
	}

	@Override
	public void dragEnter(DropTargetDragEvent e)
	{
		// A file list passes when at least one file has an image extension (bmp, jpg, jpeg, png,
		// gif), an internal INFO_FLAVOR transfer passes, and anything else, or a file list that
		// cannot be read, is rejected.
		Transferable tr = e.getTransferable();
		FileNameExtensionFilter imagesFilter = new FileNameExtensionFilter("Image", "bmp", "jpg", "jpeg", "png", "gif");
		if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
		{
			boolean isImage = false;
			try
			{
				List<File> filesList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				for (final File file : filesList)
				{
					if (imagesFilter.accept(file))
					{
						isImage = true;
						break;
					}
				}
				if (!isImage)
					e.rejectDrag();
			}
			catch (UnsupportedFlavorException | IOException e1)
			{
				Rvlog.logger.debug(Rvlog.toString(e1));
				e.rejectDrag();
			}
			System.out.println("drag authorize");
		}
		else if (!tr.isDataFlavorSupported(RvTreeTableUserObject.INFO_FLAVOR))
			e.rejectDrag();
	}

	@Override
	public void dragExit(DropTargetEvent arg0)
	{
	}

	@Override
	public void dragOver(DropTargetDragEvent arg0)
	{}

	@Override
	public final void drop(DropTargetDropEvent e)
	{
		// Subclasses change behaviour through processDrop and its helpers, since this method is
		// final; a false result rejects the drop.
		boolean accepted = this.processDrop(e);
		if (!accepted)
			e.rejectDrop();
	}

	public boolean processDrop(DropTargetDropEvent e)
	{
		// Without application state every drop is refused; internal INFO_FLAVOR transfers and
		// external data then take separate paths.
		if (getAppState() == null)
			return false;

		RvCanvas3D canvas = canvas();
		if (canvas != null)
		{
			// Check whether the transferable corresponds to the internal info flavor used in the RDE:
			if (e.getTransferable().isDataFlavorSupported(RvTreeTableUserObject.INFO_FLAVOR))
				return processDropInternal(e);
			// If not, it must be another external thing: file, text, etc.
			return processDropExternal(e);
		}
		return false;
	}

	protected boolean processDropInternal(DropTargetDropEvent e)
	{
		// by default, do nothing; to be overridden
		return false;
	}

	public RvDEItemGroup cloneAndTranslateAtMousePosition(RvDEItemGroup group,
														boolean bInvertYZ,
														double scaleToMeters,
														long idPivot,
														boolean bAllowTexture,
														boolean bAssemble)
	{
		// Clones the group into the active group at the point picked under the mouse, in the
		// common system; null when no point lies under the mouse.
		Points.Point3d ptFoundInCommonSystem = getHoveredCoordinates(); // in common system
		if (ptFoundInCommonSystem == null)
			return null;
		return group.cloneAndTranslateAtPosition(bInvertYZ, scaleToMeters, idPivot, ptFoundInCommonSystem, RvSelectionManager.getActiveGroup(true), bAllowTexture, bAssemble);
	}

	private Points.Point3d getHoveredCoordinates()
	{
		// Uses the Swing mouse position rather than the tracked one; Component.getMousePosition
		// gives null when the mouse is not over the panel.
		Point2D mousePos = getMousePositionBasic();
		if (mousePos == null)
			return null;
		int mouseX = (int) mousePos.getX();
		int mouseY = (int) mousePos.getY();
		Vectors.Vector3d lookAtDirection = new Vectors.Vector3d();
		Points.Point3d c = new Points.Point3d();
		Vectors.Vector3d up = new Vectors.Vector3d();
		canvas().getLookAtParameters(lookAtDirection, c, up, null);
		RvPickingManager pickingMgr = RvUtilPicking.getHoveredStructure(mouseX, mouseY, canvas(),
				RvSelectionManager.getSelectedItem(), allowScannedPointPicking(), false, false,
				0.0,
				canvas().pickTolerance(), m_appState.getCurrentRequestedPointQuality(), true);
		Points.Point3d ptCommon = pickingMgr.pickedPointInCommonSystem;
		// A pick at exactly (0, 0, 0) counts as no point found.
		boolean bFoundPoint = ptCommon != null && (ptCommon.x != 0 || ptCommon.y != 0 || ptCommon.z != 0);
		return bFoundPoint ? ptCommon : null;
	}

	protected boolean processDropExternal(DropTargetDropEvent e)
	{
		Transferable tr = e.getTransferable();
		if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
		{
			// The drop is accepted before the files are read; the notification is finished and
			// true returned even when reading or processing fails, which is only logged.
			e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			final IRvNotification notif = RvNotificationsManager.createNotif("", "Drag-and-Drop", 0.0F);
			try
			{
				List<File> filesList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				processDroppedFiles(e, filesList, notif);
			}
			catch (Exception e1)
			{
				Rvlog.logger.error(Rvlog.toString(e1));
			}

			notif.finish();
			return true;
		}
		return false;
	}

	/**
	 * Function to be overridden (by default no action).
	 */
	protected boolean processDroppedFiles(DropTargetDropEvent e, List<File> vFiles, @NotNull IRvNotification notif)
	{
		// Default hook: logs an error and reports failure, a result processDropExternal does not
		// read.
		Rvlog.logger.error("Cannot process dropped files");
		return false;
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent arg0)
	{
		Rvlog.logger.debug("dropActionChanged");
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent arg0)
	{
		Rvlog.logger.debug("dragGestureRecognized");

	}

	// transferable:
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		// Only INFO_FLAVOR is offered, and under it the panel transfers itself.
		return flavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return flavor.equals(INFO_FLAVOR);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		if (flavor.equals(INFO_FLAVOR))
			return this;
		else
			throw new UnsupportedFlavorException(flavor);
	}


	// DE ITEM LISTENER
	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		// Only vertex selection changes matter: while the mouse is pressed, the new vertex index,
		// or -1 without item, is written into the snapshot taken before the press, which drags and
		// the release compare against.
		RvDEItemEvent.Type type = e.type();
		switch (type)
		{
		case SELECTED_VERTEX_INDEX_MODIFIED:
			RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
			if (editContextManager.mouseIsPressed)
				m_stateManager.getSelectedItemElementsBeforeMousePressed().setVertexIndex(e.item() != null ? e.item().selectedVertexIndex() : -1);
			break;
		default:
			break;

		}
	}

	public void loadGroupStructure(RvProject project)
	{
		canvas().loadGroupStructure(project);
	}

	public void loadStations(RvProject project)
	{
		canvas().loadStations(project, getStationTypesToDisplay());
	}

	public void updateStationDisplay() {
		canvas().updateStationDisplay(getStationTypesToDisplay());
	}

	public List<StationType> getStationTypesToDisplay() {
		// Empty when station display is disabled for this panel, otherwise derived from the three
		// switches.
		if (!m_bEnableDisplayPointsOfView)
			return new ArrayList<StationType>();
		else
			return getStationTypesToDisplay(m_bShowPointsOfView, m_bShowStationsSCAN, m_bShowStationsUHD);
	}

	/**
	 * SCANUHD is added whenever SCAN or UHD is shown: (true, true, false) gives [SCAN, SCANUHD],
	 * and showPointsOfView false gives an empty list whatever the other two say.
	 */
	public static List<StationType> getStationTypesToDisplay(boolean showPointsOfView, boolean showSCAN, boolean showUHD) {
		ArrayList<StationType> concernedStationTypes = new ArrayList<StationType>();
		if (!showPointsOfView)
			return concernedStationTypes;
		if (showSCAN)
			concernedStationTypes.add(StationType.SCAN);
		if (showUHD)
			concernedStationTypes.add(StationType.UHD);
		if (showSCAN || showUHD)
			concernedStationTypes.add(StationType.SCANUHD); // needed also for the SCAN/UHD if user doesn't want to display the SCAN and/or the UHD
		return concernedStationTypes;
	}

	public void unloadGroupStructure(RvProject project) {
		canvas().unloadGroupStructure(project);
	}

	public void unloadStations(RvProject project) {
		// The types are computed from the switches as they stand at the call, after any change
		// setShowPointsOfView made.
		canvas().unloadStations(project, getStationTypesToDisplay());
	}

	// =====================================================================================================
	// ==               PANEL EVENT
	// =====================================================================================================
	public void dispatchEventWith(RvPanelEvent.EventType type)
	{
		// No event object is built when nobody listens.
		if (RvUtil.isNullOrEmpty(this.getListeners()))
			return ;
		this.dispatchEvent(new RvPanelEvent(this, type));
	}
	protected void dispatchEventWith(RvPanelEvent.EventType type, Object oldV, Object newV)
	{
		if (RvUtil.isNullOrEmpty(this.getListeners()))
			return ;
		this.dispatchEvent(new RvPanelEvent(this, type, oldV, newV));
	}

	/**
	 * Dispatches a panel event to all listeners.
	 *
	 * @param event the event to dispatch
	 */
	private void dispatchEvent(RvPanelEvent event)
	{
		// Listeners are called synchronously on the caller's thread, in registration order.
		for (RvPanelListener listener : this.getListeners())
			listener.panelEventHappened(event);
	}

	@Override
	public void resetCameraPosition() {
		// Only 3D panels reset; the suggested look-at is applied with false as argument, where
		// doDisplayMainCampaignPointClouds passes true.
		if (!(this instanceof RvPanel3D))
			return;
		final RvPanel3D win3D = (RvPanel3D) this;
		win3D.canvas().useSuggestedLookAtIfAllowed(false);
	}

	@Override
	public void setCursor(final String rvCursorId) {
		canvas().setCursor(rvCursorId, m_cursorMgr);
	}

	@Override
	public void setCursor(final Cursor cur) {
		m_canvas.setCursor(cur);
	}
	
	@Override
	public void setProjectionMode(RvCanvas3D.ProjectionMode projMode) {
		m_canvas.setProjectionMode(projMode);
	}
	
	/**
	 * Sets the projection mode of the screen observers
	 * and update the corresponding menu button.
	 * 
	 * @param projMode the projection mode.
	 */
	public void setProjectionModeAndUpdateGUI(RvCanvas3D.ProjectionMode projMode) {
		// Keeps the action pane's projection button in step with the canvas.
		setProjectionMode(projMode);
		if (m_actionPane != null)
			m_actionPane.onProjectionModeChanged(projMode);
	}
	
	/**
	 * Gets the current projection mode of the screen observers
	 * 
	 * @return the current projection mode of the screen observers
	 */
	@Override
	public RvCanvas3D.ProjectionMode projectionMode() {
		return m_canvas.projectionMode();
	}

	public String[] getForwardHistory()
	{
		return new String[] {};
	}
	public String[] getBackHistory()
	{
		return new String[] {};
	}

	public void acknowledgeSettingsChange(boolean andReload) 
	{
		
	}
	
	@Override
	public void handleRvMouseEvent(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		// Application states may consume the event first; the wheel, move, click and release
		// handlers then return early on a consumed event, while press, drag and double click run
		// anyway.
		RvAppState.ifCurrent(appstates -> appstates.consumeMouseEvent(me),false) ;
		switch(me.eventType)
		{
		case MOUSE_PRESSED :
			this.handleRvMouseEvent_mousePressed(me);
			break;
		case MOUSE_CLICKED :
			this.handleRvMouseEvent_mouseClicked(me);
			break;
		case MOUSE_DOUBLE_CLICKED :
			this.handleRvMouseEventDoubleClicked(me);
			break;
		case MOUSE_DRAGGED :
			this.handleRvMouseEvent_mouseDragged(me);
			break;
		case MOUSE_MOVED :
			this.handleRvMouseEvent_mouseMoved(me);
			break;
		case MOUSE_WHEEL_MOVED :
			this.handleRvMouseEvent_mouseWheelMoved(me);
			break;
		case MOUSE_RELEASED :
			// Releases are skipped while the double-click delay runs: press, release and click of
			// a first click set the flag, so the second click's release is ignored and its click
			// arrives as MOUSE_DOUBLE_CLICKED.
			if (!oneClickIsActive)
				this.handleRvMouseEvent_mouseReleased(me);
			break;
		}
	}
	
	public void setAutoManageCursor(boolean bAuto) {
		m_bAutoManageCursor = bAuto;
	}

	/**
	 * handle the wheel of mouse  event : mouse wheel moved
	 * @param me the mouse event
	 */
	private void handleRvMouseEvent_mouseWheelMoved(RvPanelActionHelper.RvPanelMouseEvent me) 
	{
		if (me.isConsumed())
			return ;
		//if m_bUserControlsEnabled = false, user has no control on what's displayed on the canvas
		if (m_bAllowUserControls == false) {return ;}

		// Point-of-view panels ask for a throttled full redraw on every wheel event.
		if ( this instanceof RvPanelPointOfView) 
		{
			long time = 25000000L ;
			RvPanelActionHelper.throttleCall(m_forcePanelCallable,time,1000L);
		}
		
		RvPov pov1 = m_canvas.getPointOfView() ;
		RvLocator locator = null ;
		if (pov1 != null) 
			locator = pov1.usedLocator() ;

		int unitsToScroll = 0;
		
		Vectors.Vector3d viewerDirection = new Vectors.Vector3d();
		Points.Point3d viewerPosition = new Points.Point3d();
		Vectors.Vector3d viewerUp = new Vectors.Vector3d();
		m_canvas.getLookAtParameters(viewerDirection, viewerPosition, viewerUp, null);
		
		RvEditContextManager em = RvEditContextManager.getCurrent();
		
		int scrollAmount = 0;
		
		// Only unit scrolling is handled; block scrolling does nothing. Units are scaled by speed
		// / 5 and truncated, so 3 units at speed 7 give (int) 4.2 = 4, and a result of 0 takes the
		// non-positive branch in FOV mode and the non-negative branch in the other two modes.
		if(me.mouseWheelScrollType ==  MouseWheelEvent.WHEEL_UNIT_SCROLL )
		{
			unitsToScroll = (int) (me.mouseWheelUnitsToScroll*(m_mouseDirectionSpeedZoom/5.0f));
			if (m_mouseZoomIsInvert) 
				unitsToScroll = unitsToScroll * -1 ;
			//------------------------------------------------------------
			// the zoom can be done in 3 different ways, depending on the wheel move mode
			//------------------------------------------------------------
			switch(mouseWheelMoveMode())
			{
			// Positive units widen the FOV by 1/0.9 with the default factor, others narrow it by
			// 0.9, about the mouse position.
			case CHANGE_CAMERA_FIELD_OF_VIEW : //change camera field of view
				changeCameraFOV(new Points.Point2i(me.mouseX,me.mouseY),
						unitsToScroll>0 ? (1.0/m_fovIncrementScaleFactor) : m_fovIncrementScaleFactor 
					);
				break ;
			case CHANGE_CAMERA_POSITION : //move view point
				// Negative units move forward, others backward, by the absolute number of units as
				// steps, and the application state hears of the move.
				CameraManipulator.MoveActionType actionType = unitsToScroll<0 ? CameraManipulator.MoveActionType.MOVE_FORWARD : CameraManipulator.MoveActionType.MOVE_BACKWARD;
				applyForwardOrRotateMoveAction(actionType, Math.abs(unitsToScroll),false);
				if (m_appState != null) m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
				break ;
			case CHANGE_SCREEN_SCALE : //scale the field of view, or the screen scale in parallel projection
				
				//scale factor for one wheel step
				double scale;
				
				// The direction is the reverse of FOV mode: negative units scale by 1/0.9, others
				// by 0.9. In perspective the FOV changes only when the result stays strictly
				// inside the canvas limits; in parallel projection the screen scale changes,
				// anchored at (0, 0), before the displayed content is updated.
				if (unitsToScroll < 0)
					scale = 1.0/m_fovIncrementScaleFactor;
				else
					scale = m_fovIncrementScaleFactor;
				
				if (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE)
				{
					double newFov = scale * canvas().fieldOfView();
					if (newFov < m_canvas.fieldOfViewMax() && newFov > canvas().fieldOfViewMin()) {
						m_canvas.setFieldOfView(scale * canvas().fieldOfView());
						optimizeRendering();
						if (m_appState != null) m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
					}
				} else {
					double currScale = m_canvas.getParallelProjectionScreenScale();
				    setScreenScale(scale*currScale);
					updateOctreeItemAndPointCloudDisplayed(false);
				}
				dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FOV_CHANGE);
				break;
			}
		}
	}
	
	/**
	 * In perspective the eye moves along the view direction by 0.5 × steps × 5% of the sighting
	 * distance: 3 forward steps at distance 20 move 1.5 and leave a distance of max(20 − 1.5, 2) =
	 * 18.5, while backward moves lengthen it. In parallel projection only the screen scale
	 * changes, 1/0.9 forward and 0.9 backward, whatever nbSteps is.
	 */
	private void applyForwardOrRotateMoveAction(CameraManipulator.MoveActionType actionType, int nbSteps,boolean bAdjustRotationPivot)
	{
		//------------------------------------------------------------
		// zoom in 3D perspective projection mode : simply move forward looking direction
		//------------------------------------------------------------
		if (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE)
		{
		    // definition of how much to move
			double dmove = m_moveIncrementFromRotationPoint*nbSteps*(actionType == CameraManipulator.MoveActionType.MOVE_FORWARD ? 1 : -1);
	    	float distVisee = m_canvas.distVisee();
	    	double dRealMove = dmove * distViseeRatioPerScrollUnit * distVisee;
        	//------------------------------------------------
        	// do translate
        	Vectors.Vector3d direction = new Vectors.Vector3d();
	    	Points.Point3d eye = new Points.Point3d();
	    	Vectors.Vector3d up = new Vectors.Vector3d();
	    	m_canvas.getLookAtParameters(direction, eye, up, null);
        	// The sighting distance never drops below 2, the value of distViseeMin, while the eye
        	// still moves by the full amount.
        	distVisee = Math.max(distVisee - (float)dRealMove, 2);
			m_canvas.setDistVisee(distVisee);
	    	eye.x += dRealMove * direction.x;
	    	eye.y += dRealMove * direction.y;
	    	eye.z += dRealMove * direction.z;
	    	
	    	m_canvas.moveTo(eye,null, true);
        	//------------------------------------------------
	    	//update rotation pivots/points if we are currently out of the FOV
	    	Points.Point3d rotationPivot = m_canvas.getRotationPivot(null);
	    	// The pivot follows the eye when asked, or when it lies nearly sideways or behind,
	    	// i.e. the cosine between eye-to-pivot and the view direction is below 0.1, an angle
	    	// over about 84°.
	    	if (rotationPivot != null)
	    	{
	    		Vectors.Vector3d V = RvUtilGeom.vecteurUnitaire(eye, rotationPivot);
	    		if (V != null && RvUtilGeom.produitScalaire(V,direction) < 0.1)
	    			bAdjustRotationPivot = true;
	    		if (bAdjustRotationPivot)
	    			m_canvas.setRotationPivot(RvUtilGeom.additionne(rotationPivot,direction,dRealMove),null);
	    	}
		} 
		else 
		{
			double scale;
			
			if (actionType == CameraManipulator.MoveActionType.MOVE_FORWARD )
				scale = 1.0/m_fovIncrementScaleFactor;
			else
				scale = m_fovIncrementScaleFactor;
			
			double currScale = m_canvas.getParallelProjectionScreenScale();
			m_canvas.setParallelProjectionScreenScale(scale*currScale);
		}
		
		// Both display updates follow every move, then the application state hears of the viewer
		// move.
		m_canvas.updateItemsAndOctreeNodesDisplayed(false);
		optimizeRendering();
		
		if (m_appState != null) m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
	}

	/**
	 * changes camera field of view according to a given factor
	 * @param mousePosition the mouse cursor position in pixel's coordinate system
	 * @param scale the factor to apply to current FOV
	 */
	public void changeCameraFOV(Points.Point2i mousePosition, double scale)
	{
		// Perspective changes apply only strictly inside the FOV limits: at FOV 1.0 with a maximum
		// of 1.1, a 1/0.9 step would give about 1.11 and is ignored. Parallel projection scales
		// the screen about the mouse position, with no such limit check here.
		if (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE)
		{
			double newFov = scale * canvas().fieldOfView();
			if (newFov < m_canvas.fieldOfViewMax() && 
				newFov > canvas().fieldOfViewMin()) {
				m_canvas.setFieldOfView(scale * canvas().fieldOfView());
				optimizeRendering();
				if (m_appState != null) m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
			}
		} else {
			double currScale = m_canvas.getParallelProjectionScreenScale();
			m_canvas.setScreenScale(mousePosition,scale*currScale,false);
		}
		
		// The display update and the FOV event follow even when the perspective change was
		// refused.
		m_canvas.updateItemsAndOctreeNodesDisplayed(false);
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FOV_CHANGE);
	}
	
	public void setScreenScale(int mouseX, int mouseY,double scale)
	{
		// Anchored at the given pixel; the overload below anchors at (0, 0).
		m_canvas.setScreenScale(new Points.Point2i(mouseX,mouseY),scale,true);
	}
	
	public void setScreenScale(double scale)
	{
		m_canvas.setScreenScale(new Points.Point2i(0,0),scale,true);
	}

	/**
	 * get the camera rotation/translation motion when user drag the mouse.
	 * in the 3D view, dragging with the middle button translates, otherwise it rotates;
	 * in the top view, it always translates.
	 * @param me the mouse event
	 * @return the translation/rotation type.
	 */
	protected CameraManipulator.NavAction getMouseDraggedMoveMode(RvPanelActionHelper.RvPanelMouseEvent me) 
	{
		if (me == null)
			return null ;
		
		// In VIEW3D a middle-button drag translates and any other rotates, and once the drag
		// passes its threshold octree quality is switched off until the release switches it back
		// on. TOP_VIEW always translates; other frame types rotate.
		CameraManipulator.NavAction mouseDraggedMoveMode = CameraManipulator.NavAction.ROTATE ;
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		int mousePressedX = editContextManager.mousePressedX ;
		int mousePressedY = editContextManager.mousePressedY ;		
		
		boolean isdragThresholded = isThresholdedForDrag(me,mousePressedX,mousePressedY) ;
		
		if (frameType() == RvAppState.FrameType.VIEW3D)
		{
			if (isdragThresholded) 
				OctreeTask.setApplyQuality(false);
				
			if (me.isMMBInvolved) 
				mouseDraggedMoveMode = CameraManipulator.NavAction.TRANSLATE ;
			else
				mouseDraggedMoveMode = CameraManipulator.NavAction.ROTATE ;
		} 
		else if ( frameType() == RvAppState.FrameType.TOP_VIEW)
		{
			mouseDraggedMoveMode = CameraManipulator.NavAction.TRANSLATE ;
		} 
		
		return mouseDraggedMoveMode ;
	}
	
	public boolean isThresholdedForDrag(RvPanelActionHelper.RvPanelMouseEvent me,double mousePressedX,double mousePressedY) 
	{
		// Only POV frames use a threshold; any other frame counts as dragged at once. The distance
		// is compared with 0.1% of the diagonal of the panel's screen bounds: on 1920×1080 the
		// diagonal is about 2203 px, so the mouse must move about 2.2 px.
		boolean isdragThresholded = true ;
		if (frameType() == RvAppState.FrameType.POV)
		{
			Rectangle bounds = getGraphicsConfiguration().getBounds();
		    double distX = me.mouseX - mousePressedX ;
		    double distY = me.mouseY - mousePressedY ;
		    double dist = Math.sqrt(distX*distX+distY*distY);
		    double diagonal = Math.sqrt(bounds.width*bounds.width + bounds.height*bounds.height);
			isdragThresholded = dist >= diagonal*DRAG_THRESHOLD_PIXEL_RATIO ; 
		}
		
		return isdragThresholded ;
	}
	
	/**
	 * initialize all parameters when mouse is dragged
	 * @param mouseX mouse x position in pixels
	 * @param mouseY mouse y position in pixels
	 */
	private void initializeMouseDrag(int mouseX, int mouseY)
	{
		if (mousedebug) Rvlog.logger.error("************C'EST L'INITIALISATION DU MOUSE DRAGGED*************");
		// Edition starts allowed as the panel setting says and may be withdrawn below.
		m_stateManager.allowItemEdition = m_bAllowItemEdition ;
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		RvEditMode.ActionType actionType = editContextManager != null ? editContextManager.actionType : RvEditMode.ActionType.DEFAULT ;
		
		RvPickingItemElements selectedElementsAtStart = m_stateManager.getSelectedItemElementsBeforeMousePressed();
		RvPickElem selectedElemAtStart = selectedElementsAtStart != null ? selectedElementsAtStart.getBestPickElem() : null ;
		RvDEElement previouslySelectedNode = m_stateManager.selectedItemBeforeMousePressed;
		
		// A drag counts as a camembert drag when a station item is highlighted and the pick landed
		// on a station panel.
		editContextManager.camembertIsDragged = m_stateManager.highlightedPovItem != null && (m_stateManager.pickManager.pickedDetailStation instanceof RvPanelPointOfView);
		
		// For a plain drag on the previously selected element (default action, outside creation),
		// the node is re-picked at the drag start, with a 20 px tolerance when an element was
		// picked at press time. Edition stays allowed only when the element picked at press time
		// is still among the picked ones, so a drag that starts off that element cannot edit it.
		if ( !editContextManager.camembertIsDragged &&
			  previouslySelectedNode != null &&
			  actionType == RvEditMode.ActionType.DEFAULT && 
			  ! editContextManager.createModeIsOn() )
		{
			double pickTolerance = selectedElementsAtStart.isSomeElementPicked() ? 20 : m_canvas.pickTolerance();
			RvPickingManager pickRes = RvPanelActionHelper.getPickedStructurePoint(
							mouseX,
							mouseY,
							previouslySelectedNode, 
							m_appState,
							m_canvas, 
							m_bAllowScannedPointPicking,
							false, //alwaysAboveSelectedItem,
							pickTolerance,
							false //prioritizeSelectedItem
							);
			
			RvPickingItemElements pickedElems = pickRes.pickedElementsConcernedItem;
			previouslySelectedNode.setSelectedElements(pickedElems);
			pickedElems = previouslySelectedNode.getSelectedElements();
						
			m_stateManager.allowItemEdition = false ;
			//edition is allowed only if the element picked at start is still picked
			if (pickedElems != null)
			{
				if (pickedElems.containsElement(selectedElemAtStart))
					m_stateManager.allowItemEdition = true ;
			}
		}
		
		// Marks the drag as started, so initMouseDrag runs this only once per gesture until
		// resumeMouseReleased clears it.
		editContextManager.mouseIsDragged = true;
		
		// The node's selection, replaced by the test pick above, goes back to its press-time
		// value.
		if (previouslySelectedNode != null)
			previouslySelectedNode.setSelectedElements(selectedElementsAtStart);
	}

	
	/**
	 * this method is called when user is dragging the mouse over the canvas  
	 * @param me the mouse event
	 */
	private void handleRvMouseEvent_mouseDragged(final RvPanelActionHelper.RvPanelMouseEvent me)
	{
		//if m_bUserControlsEnabled = false, user has no control on what's displayed on the canvas
		if (m_bAllowUserControls == false) {return ;}
		
		// Initialisation runs before the drag action on every event and returns at once after the
		// first drag of the gesture.
		initMouseDrag(me);

		dragMouse(me);
	}

	private void initMouseDrag(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		if (editContextManager.mouseIsDragged)
			return ;
		// Below the threshold the drag does not start and edition is withheld for this event, so a
		// tiny movement neither edits nor runs the drag actions.
		boolean isdragThresholded = isThresholdedForDrag(me,editContextManager.mousePressedX,editContextManager.mousePressedY) ;
		if (isdragThresholded)
		{
			//initialize some stuff on the first drag !
			initializeMouseDrag(me.mouseX, me.mouseY);
		} else 
			m_stateManager.allowItemEdition = false ;
	}
	
	private void dragMouse(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		if (editContextManager.mouseIsDragged == false) 
			return;

		// Empty hook at this level.
		pauseRenderingOptimization();

		//define boolean variables.
		boolean bSomethingWasDoneOnSelectedItem = false;

		// get mouse dragged move mode
		m_mouseDraggedMoveMode = getMouseDraggedMoveMode(me);
		// The action bits are rebuilt for every drag event.
		m_actionsToPerformFlag = 0;
		//---------------------------------------------------------------
		// determine what does user is doing.
		//---------------------------------------------------------------
		if (editContextManager.camembertIsDragged)
		{
			dragCamembert(me);
		}
		else
		{
			dragAction(me, editContextManager, bSomethingWasDoneOnSelectedItem);
		}
	}

	private void dragCamembert(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		// Index 3 is FIELD_INDEX_ACTION_MOVE_CAMEMBERT.
		m_actionsToPerformFlag = RvUtil.setField((byte) 3,true,m_actionsToPerformFlag);
		//start dragging position of camembert
		if (m_stateManager.mousePositionWhenDragBegan == null)
		{
			// The start mouse position and the station panel's look-at are captured on the first
			// camembert drag event only; later events rotate from these fixed references, not from
			// the previous event, until resumeMouseReleased clears them.
			m_stateManager.mousePositionWhenDragBegan = new int[2];
			m_stateManager.mousePositionWhenDragBegan[0] = me.mouseX;
			m_stateManager.mousePositionWhenDragBegan[1] = me.mouseY;
		}
		if (m_stateManager.additionalDataWhenDragBegan == null)
		{
			Transform3D lookAtAtStart = ((RvPanel)m_stateManager.pickManager.pickedDetailStation).canvas().getLookAt();
			Matrices.Mat4d mtxPivot = new Matrices.Mat4d();
			lookAtAtStart.get(mtxPivot);
			m_stateManager.additionalDataWhenDragBegan = mtxPivot;
			
		}
		
		moveCamembert(
				(RvPanelPointOfView)m_stateManager.pickManager.pickedDetailStation,
				new Points.Point2d(me.mouseX, me.mouseY),
				new Points.Point2d(m_stateManager.mousePositionWhenDragBegan[0], m_stateManager.mousePositionWhenDragBegan[1]),
				(Matrices.Mat4d)m_stateManager.additionalDataWhenDragBegan
				);
	}
	
	/*
	 * main action is met when cursor is dragged (mouse pressed)
	 */
	private boolean dragAction(final RvPanelActionHelper.RvPanelMouseEvent me, RvEditContextManager editContextManager, boolean bSomethingWasDoneOnSelectedItem)
	{
		RvEditMode.ActionType actionType = RvUtil.defaultIfNull(editContextManager, m -> m.actionType, RvEditMode.ActionType.DEFAULT);
		
		RvDEElement concernedItem = m_stateManager.selectedItemBeforeMousePressed;
		boolean bConstraintModeIsOn = editContextManager.constraintModeIsOn();
		boolean bAnActionIsOn = isAnActionOn(bConstraintModeIsOn, actionType, concernedItem);
		
		// Nothing is done, and false returned, unless isAnActionOn accepts the gesture.
		if (!bAnActionIsOn)
			return false;
		
		// Index 0 is FIELD_INDEX_ACTION_UPDATE_ITEM, which doUpdateItem tests through the mask 1L.
		m_actionsToPerformFlag = RvUtil.setField((byte) 0,true,m_actionsToPerformFlag);
			
		boolean bSetGhostMode = false;
			
		boolean bManageCursor = true;
		boolean bUpdateCursor3D = true;		
				
		// An element selected on the overlay plane is moved through the item's overlay comment
		// handler first; when that changes something, the panel redraws and the cursor is hidden
		// (NONE) for the drag.
		if (concernedItem.isSomeElementSelectedOnTheOverlayPlane()) //if an element is selected on the overlay plane
		{
			RvOverlayCommentHandler commentHandler = 
				concernedItem instanceof RvDEItem ? 
						((RvDEItem)concernedItem).overlayCommentHandler() :
						null;
			if (commentHandler != null)
			{
				bSomethingWasDoneOnSelectedItem = commentHandler.updateStructureOverlayAndFireEventStructureModified(
						m_canvas,
						me.mouseX,
						me.mouseY,
						bSetGhostMode 
				);
				if (bSomethingWasDoneOnSelectedItem)
				{
					forcePanelToRedraw();
					if (bManageCursor && !m_cursorMgr.getRvCursorId(m_canvas.getCursor()).equals("NONE"))
						m_canvas.setCursor(m_cursorMgr.getRvCursorById("NONE").cursor());
				}
			}
		}
		
		//if nothing was done on the overlay, update the item itself
		if ( !bSomethingWasDoneOnSelectedItem &&
				checkMustBeDoneOnItem(actionType, concernedItem, bConstraintModeIsOn))
		{
			// The item itself is updated only when the overlay did nothing and
			// checkMustBeDoneOnItem accepts.
			bSomethingWasDoneOnSelectedItem = doUpdateItem(concernedItem,me,bSetGhostMode,bManageCursor,bUpdateCursor3D);
		}
		
		if (bSomethingWasDoneOnSelectedItem) {
			// The flag lasts until resumeMouseReleased, so the release can acknowledge the change.
			m_stateManager.selectedItemWasModifiedDuringMouseAction = true ;
		}
		
		return true;
	}
	//tells whether the drag must be applied to the concerned item
	private boolean checkMustBeDoneOnItem(RvEditMode.ActionType actionType,RvDEElement concernedItem,boolean bConstraintModeIsOn)
	{
		// Constraint mode, an element selected in the scene, or a non-default action each make the
		// drag act on the item.
		if (bConstraintModeIsOn)
			return true ;

		if (concernedItem.isSomeElementSelectedInTheScene())
			return true ;
		
		if (actionType != RvEditMode.ActionType.DEFAULT)
			return true ;
		return false ;

	}

	private boolean isAnActionOn(boolean bConstraintModeIsOn, RvEditMode.ActionType actionType,
			RvDEElement concernedItem) {
		// The flag records that the press landed on the selected item, not merely that a button
		// was pressed.
		final boolean mouseWasPressed = m_stateManager.mouseWasOnSelectedItemWhenMouseWasPressed;

		// No action is on unless an item exists, the press was on it, edition is allowed and the
		// item is displayed and editable here. Then point-like items qualify at once, and other
		// items need a selected element, a non-default action or constraint mode.
		final boolean bCurrentItemEditable = concernedItem != null && mouseWasPressed
				&& m_stateManager.allowItemEdition && concernedItem.isCurrentlyDisplayedAndEditable(this);

		if (bCurrentItemEditable) {
			boolean itemIsEditable = true;
			if (concernedItem instanceof RvDEItem && ((RvDEItem) concernedItem).isPointLike()) {
				if (actionType == RvEditMode.ActionType.DEFAULT && mouseWasPressed) {
					itemIsEditable = true;
				}
			} else if (!concernedItem.isSomeElementSelected()) {
				itemIsEditable = false;
			}

			if (itemIsEditable) {
				return true;
			} else if (actionType != RvEditMode.ActionType.DEFAULT && mouseWasPressed) {
				return true;
			} else if (bConstraintModeIsOn) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return true if update was relevant
	 */
	private boolean doUpdateItem(RvDEElement concernedItem, RvPanelActionHelper.RvPanelMouseEvent me,
			boolean bSetGhostMode, boolean bManageCursor, boolean bUpdateCursor3D) {
		boolean bSomethingWasDoneOnSelectedItem = false;

		// updater init
		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		final RvEditMode.ActionType actionType = editContextManager != null ? editContextManager.actionType
				: RvEditMode.ActionType.DEFAULT;

		RvDEItemUpdater itemUpdater = new RvDEItemUpdater();
		itemUpdater.item = concernedItem;
		itemUpdater.me = me;
		itemUpdater.isGhostMode = bSetGhostMode;
		itemUpdater.indicateNoMatchIfNecessary = true;
		itemUpdater.manageCursor = bManageCursor;
		itemUpdater.updateCursor3D = bUpdateCursor3D;
		itemUpdater.clicked = false;
		itemUpdater.constraintModeIsOn = editContextManager != null ? editContextManager.constraintModeIsOn()
				: false;

		// The first drag event fixes the pivot mouse position that every later update of the same
		// gesture uses.
		if (m_stateManager.mousePositionWhenDragBegan == null) {
			m_stateManager.mousePositionWhenDragBegan = new int[2];
			m_stateManager.mousePositionWhenDragBegan[0] = me.mouseX;
			m_stateManager.mousePositionWhenDragBegan[1] = me.mouseY;
		}
		itemUpdater.mousePositionPivot = m_stateManager.mousePositionWhenDragBegan;

		// A cloud point is requested only when the update-item bit (mask 1L) is set, constraint
		// mode is off, the item's state needs one, and the action is neither TRANSLATE nor ROTATE.
		boolean bReallyNeedAPointOfTheCloudIfExists = RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag)
				&& !itemUpdater.constraintModeIsOn;
		if (RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag) && itemUpdater.item != null
				&& !itemUpdater.item.currentStateRequiresAPointOfTheCloud(editContextManager, m_canvas)) {
			bReallyNeedAPointOfTheCloudIfExists = false;
		}
		if ((actionType == RvEditMode.ActionType.TRANSLATE) || (actionType == RvEditMode.ActionType.ROTATE)) {
			bReallyNeedAPointOfTheCloudIfExists = false;
		}

		RvPickingManager pickRes = RvPanelActionHelper.getPickedStructurePoint(me.mouseX, me.mouseY, concernedItem,
				m_appState, m_canvas, m_bAllowScannedPointPicking, false, m_canvas.pickTolerance(),
				bReallyNeedAPointOfTheCloudIfExists);

		// The pick replaces the shared one, so hover and release logic see the latest pick.
		m_stateManager.pickManager = pickRes;

		// Any non-null pick counts as an update, found point or not; magnet and contributor data
		// go both to the state manager and to the updater.
		if (pickRes != null) {
			final boolean bFoundPoint = pickRes.foundPoint;
			final Points.Point3d aPointInCommonSystem = pickRes.pickedPointInCommonSystem;

			itemUpdater.pickedPoint = aPointInCommonSystem;
			itemUpdater.foundPoint = bFoundPoint;
			itemUpdater.pickedPointIsReliable = pickRes.pickedPointIsReliable;

			if (mousedebug) {
				Rvlog.logger.debug("updateItemWRTtheSituation : pickRes = " + pickRes.toString());
			}

			Object contributor = pickRes.contributor;
			boolean bIsMagnetized = pickRes.isMagnetized;
			String magnetType = pickRes.magnetType;

			m_stateManager.currentMagnetizedPoint = null;
			if (bIsMagnetized) {
				m_stateManager.currentMagnetizedPoint = aPointInCommonSystem;
			}
			m_stateManager.currentMagnetType = magnetType;
			m_stateManager.currentContributor = contributor;

			itemUpdater.contributor = contributor;
			itemUpdater.isMagnetized = bIsMagnetized;
			itemUpdater.magnetType = magnetType;

			RvPanelActionHelper.updateItemNormalized(itemUpdater, m_stateManager, m_appState, m_canvas);
			bSomethingWasDoneOnSelectedItem = true;

			m_canvas.updateCursorWRTtheSituation(false, true, bFoundPoint, concernedItem, null, null, m_cursorMgr);
		}

		return bSomethingWasDoneOnSelectedItem;
	}

	/**
	 * Rotates the viewer around the up axis of the locator, following the mouse
	 * 
	 * @param concernedPanel the panel whose viewer is moved
	 * @param mousePosition the actual position of the mouse
	 * @param mousePositionPivot the position of the mouse when the move began
	 * @param lookatPivot the look at when the move began
	 */
	public void moveCamembert(RvPanelPointOfView concernedPanel, Points.Point2d mousePosition,
			Points.Point2d mousePositionPivot, Matrices.Mat4d lookatPivot) {

		// Returns without change when there is no start look-at, point of view or locator, or when
		// a projection is degenerate.
		if (lookatPivot == null) {
			return;
		}

		RvPov pov1 = concernedPanel.canvas().getPointOfView();
		if (pov1 == null) {
			return;
		}

		final RvLocator locator = pov1.usedLocator();
		if (locator == null) {
			return;
		}

		final Vectors.Vector3d locatorUp = locator.axisY();
		final Points.Point3d locatorPosition = locator.position();
		final IRvProject locatorRefProject = locator.getRelatedProject();

		// The locator's up axis and position go from its project's data system to the common
		// system, where the pick rays live.
		final Vectors.Vector3d locatorUpInCommonSyst = IRvProject.data2Common(locatorUp, locatorRefProject);
		final Points.Point3d locatorPositionInCommonSyst = IRvProject.data2Common(locatorPosition, locatorRefProject);

		// Pick rays of the start and current mouse positions.
		final RvPickRayParam pickRayParam = new RvPickRayParam(m_canvas, mousePositionPivot, mousePosition, null);

		// Each ray is intersected with the plane through the locator position normal to its up
		// axis; uPivot points from the locator to the start hit, and vPivot = up × uPivot
		// completes a frame in that plane.
		final Points.Point3d mousePositionPivotProj = RvUtilGeom.intersectionDroitePlan(locatorPositionInCommonSyst,
				locatorUpInCommonSyst, pickRayParam.eyePivot, pickRayParam.clickedDirectionPivot);
		final Vectors.Vector3d uPivot = RvUtilGeom.vecteurUnitaire(locatorPositionInCommonSyst, mousePositionPivotProj);
		if (uPivot == null) {
			return;
		}
		final Vectors.Vector3d vPivot = RvUtilGeom.produitVectoriel(locatorUpInCommonSyst, uPivot);
		if (vPivot == null) {
			return;
		}

		final Points.Point3d mousePosition_proj = RvUtilGeom.intersectionDroitePlan(locatorPositionInCommonSyst,
				locatorUpInCommonSyst, pickRayParam.eye, pickRayParam.clickedDirection);
		final Vectors.Vector3d u = RvUtilGeom.vecteurUnitaire(locatorPositionInCommonSyst, mousePosition_proj);
		if (u == null) {
			return;
		}

		// x and y are the components of the current direction u in that frame: acos(x) gives the
		// angle in [0, π] and the sign of y picks the side, so u equal to vPivot gives x = 0, y =
		// 1 and +π/2. Rounding slightly past ±1 makes acos return NaN, read as 0.
		final double x = RvUtilGeom.produitScalaire(u, uPivot);
		final double y = RvUtilGeom.produitScalaire(u, vPivot);

		double angleEntreZeroEtPI = Math.acos(x);
		if (Double.isNaN(angleEntreZeroEtPI)) {
			angleEntreZeroEtPI = 0;
		}
		final double angle = y >= 0 ? angleEntreZeroEtPI : -angleEntreZeroEtPI;

		RvMatrixTransformation.getTransformationMatrix(locatorUpInCommonSyst, angle, locatorPositionInCommonSyst);

		// The rotation about the up axis is multiplied on the left of the start look-at, then the
		// translation is forced to the locator position, so the eye stays at the station and only
		// turns; being relative to the start, the result does not build up over events.
		final AxisAngle4d axisAngle = new AxisAngle4d();
		axisAngle.set(locatorUpInCommonSyst, angle);
		final Matrices.Mat4d rotation = new Matrices.Mat4d();
		rotation.set(axisAngle);
		final Matrices.Mat4d mtxResult = new Matrices.Mat4d(rotation);
		mtxResult.mul(lookatPivot);
		mtxResult.setTranslation(new Vectors.Vector3d(locatorPositionInCommonSyst));
		concernedPanel.canvas().setLookAt(mtxResult, null, false);

		// The moved panel, not this one, refreshes and reports the viewer move.
		concernedPanel.optimizeRendering();

		if (concernedPanel.getAppState() != null) {
			concernedPanel.getAppState().processChangeInApplication(
					RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, concernedPanel);
		}
	}

	/**
	 * Handles a mouse move: picking, item edition, 3D cursor and hover behavior.
	 */
	private void handleRvMouseEvent_mouseMoved(RvPanelActionHelper.RvPanelMouseEvent me) {

		if (me.isConsumed()) {
			return;
		}
		if (mousedebug)
			Rvlog.logger.error("handleRvMouseEvent_mouseMoved (ENTRY)");
		if (!m_bAllowUserControls) {
			return;
		}
		long timecode = System.currentTimeMillis();

		RvDEItem templateItem = null;
		boolean bCreateModeIsOn = false;
		boolean bConstraintModeIsOn = false;

		// Editing state comes from the global edit context: selected element, template item,
		// create and constraint modes.
		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		final RvDEElement selectedElement = editContextManager.concernedDENode();
		templateItem = editContextManager.getTemplateItem();
		bCreateModeIsOn = editContextManager.createModeIsOn();
		bConstraintModeIsOn = editContextManager.constraintModeIsOn();

		// =====>>> Definition des actions a realiser

		m_actionsToPerformFlag = 0;
		// globally set action bit flag
		boolean bInCreateModeAndItemAlreadyInitialized = false;
		// Creation counts as under way when the template is editable here and already has a
		// vertex.
		if (templateItem != null && bCreateModeIsOn //
				&& m_stateManager.allowItemEdition //
				&& templateItem.isCurrentlyEditable(this, true, true) //
				&& templateItem.nbVertices() > 0) {
			bInCreateModeAndItemAlreadyInitialized = true;
		}
		// Bit 0 (item update) is set only when creation is under way and an element is selected,
		// bit 1 (3D cursor) with it or whenever the cursor follows the mouse, and bit 2 (hover)
		// always. The getRelatedProject call below therefore only runs with a non-null
		// selectedElement.
		if (bInCreateModeAndItemAlreadyInitialized) {
			if (selectedElement != null) {
				m_actionsToPerformFlag = RvUtil.setField((byte) 0, true, m_actionsToPerformFlag);
				m_actionsToPerformFlag = RvUtil.setField((byte) 1, true, m_actionsToPerformFlag);
			} else {
				if (adjustCursorOnMouseMove()) {
					m_actionsToPerformFlag = RvUtil.setField((byte) 1, true, m_actionsToPerformFlag);
				}
			}
			m_actionsToPerformFlag = RvUtil.setField((byte) 2, true, m_actionsToPerformFlag);
		} else {
			if (adjustCursorOnMouseMove()) {
				m_actionsToPerformFlag = RvUtil.setField((byte) 1, true, m_actionsToPerformFlag);
			}
			m_actionsToPerformFlag = RvUtil.setField((byte) 2, true, m_actionsToPerformFlag);
		}

		// ==>> Picking
		if (mousedebug) {
			Rvlog.logger.debug("getPickedStructurePoint (BEFORE) : "
					+ String.valueOf((System.currentTimeMillis() - timecode)));
		}
		timecode = System.currentTimeMillis();

		// A cloud point is asked for when a hover listener exists or the cursor or creation needs
		// one; since bOverridePickInHoverMode is true, the last argument is true in every case.
		boolean bSelectionManagerWantsPoint = RvSelectionManager.getCurrent().hasListeners(RvPickPointInfo.PickTypes.MOUSE_HOVER);
		boolean bReallyNeedAPointOfTheCloudIfExists = RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag)
				|| (editContextManager.createModeIsOn() && (!editContextManager.constraintModeIsOn()));
		// Picking on reference items is allowed only when the selected element is a station item.
		final boolean bAllowPickingOnReferenceItem = selectedElement instanceof RvPovItem;
		final boolean bOverridePickInHoverMode = true;

		m_stateManager.pickManager = RvPanelActionHelper.getPickedStructurePoint(me.mouseX, me.mouseY, selectedElement,
				m_appState, m_canvas, m_bAllowScannedPointPicking, bAllowPickingOnReferenceItem, 
				m_canvas.pickTolerance(),
				bOverridePickInHoverMode || bReallyNeedAPointOfTheCloudIfExists || bSelectionManagerWantsPoint);
		final RvPickPointInfo pickedInfo = m_stateManager.pickManager.getPickedPointInfo();

		// Every hover pick is reported to the selection manager as MOUSE_HOVER.
		RvSelectionManager.getCurrent().pickedCloudRecord(this, pickedInfo, RvPickPointInfo.PickTypes.MOUSE_HOVER);
		
		Points.Point3d aPointInCommonSystem = m_stateManager.pickManager.pickedPointInCommonSystem;
		final boolean bFoundPoint = m_stateManager.pickManager.foundPoint;
		Object contributor = m_stateManager.pickManager.contributor;
		boolean bIsMagnetized = m_stateManager.pickManager.isMagnetized;
		String magnetType = m_stateManager.pickManager.magnetType;

		// The magnetized point is reset on each move and set only when the pick snapped.
		m_stateManager.currentMagnetizedPoint = null;
		if (bIsMagnetized) {
			m_stateManager.currentMagnetizedPoint = m_stateManager.pickManager.pickedPointInCommonSystem;
		}
		m_stateManager.currentMagnetType = magnetType;
		m_stateManager.currentContributor = contributor;

		final Vectors.Vector3d clickedDirection = canvas().getClickedDirection(me.mouseX, me.mouseY, null);
		if (RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag)) {

			// Edition is multi-project when the displayed project exists and differs from the
			// element's; getProjectRelatedToCurrentDisplay returns null at this level, so it is
			// never multi-project here.
			final RvProject itempProject = selectedElement.getRelatedProject();
			final RvProject panelProject = getProjectRelatedToCurrentDisplay();

			final boolean isMultiproject = (panelProject != null) && (panelProject != itempProject);
			editContextManager.setMultiproject(isMultiproject, panelProject, itempProject);

			RvPanelActionHelper.processItemEditionMouseMoved(me, selectedElement, m_appState, canvas(),
					frameType(), acquisitionKey(), m_stateManager, bConstraintModeIsOn,
					m_stateManager.allowItemEdition, m_bAllowItemSelection, m_bAllowScannedPointPicking);

		}
		if (mousedebug) {
			Rvlog.logger.debug("processItemEditionMouseMoved : "
					+ String.valueOf((System.currentTimeMillis() - timecode)));
		}
		timecode = System.currentTimeMillis();
		final RvCursor3D cursor = m_appState != null ? m_appState.cursor3D() : null;
		// The 3D cursor follows the pick only when bit 1 (mask 2L) is set; hover handling below
		// needs bit 2 (mask 4L).
		if ((cursor != null) && (RvUtil.isAnyFieldTrue(2L, m_actionsToPerformFlag))) {
			// cursor
			cursor.updateMe(aPointInCommonSystem, null, clickedDirection, null, bFoundPoint, canvas()
					.allowPickedStructurePicking());

		}
		if (mousedebug) {
			Rvlog.logger.debug("cursor.updateMe : " + String.valueOf((System.currentTimeMillis() - timecode)));
		}
		timecode = System.currentTimeMillis();

		// hover management
		if (RvUtil.isAnyFieldTrue(4L, m_actionsToPerformFlag)) {
			RvPanelActionHelper.manageHoverBehavior(me.mouseX, me.mouseY, m_appState, m_canvas, m_stateManager,
					m_bShowPointsOfView, allowPopup(), m_stateManager.pickManager);
		}
		if (mousedebug) {
			Rvlog.logger.debug("manageHoverBehavior : " + String.valueOf((System.currentTimeMillis() - timecode)));
		}
		timecode = System.currentTimeMillis();

		// Repaint the overlay when distance display is enabled
		if (m_appState != null && m_appState.getDistanceEnabled()) {
			canvas().invalidateOverlay();
		}
		if (mousedebug) {
			Rvlog.logger.debug("tout le reste : " + String.valueOf((System.currentTimeMillis() - timecode)));
		}
		timecode = System.currentTimeMillis();
	}

	/**
	 * Updates the current cursor according to the edition and picking situation
	 */
	public void updateCursor() {

		// Recomputes the cursor from the shared state without picking again.
		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		final RvDEElement selectedElement = editContextManager.concernedDENode();
		final RvDEItem hoveredItem = m_stateManager.hoveredItem;

		// Outside creation the hovered item stands in for the template.
		final RvDEItem templateItem = RvUtil.defaultIfNull(editContextManager.getTemplateItem(), hoveredItem);
		RvPovItem highlightedPovItem = m_stateManager.highlightedPovItem;

		Object pickedDetailStation = m_stateManager.pickManager.pickedDetailStation;
		// A hovered station item other than the highlighted one takes over, and the detail station
		// is dropped, passed as null.
		if ((hoveredItem instanceof RvPovItem) && (hoveredItem != highlightedPovItem)) {
			highlightedPovItem = (RvPovItem) hoveredItem;
			pickedDetailStation = null;
		}

		boolean bFoundPoint = m_stateManager.pickManager.foundPoint;

		// The point-wanted flag is passed only when no element is selected.
		canvas().updateCursorWRTtheSituation(selectionManWantsPoint() && selectedElement == null,
				editContextManager.createModeIsOn(), bFoundPoint, templateItem, highlightedPovItem,
				pickedDetailStation, m_cursorMgr);

	}

	/**
	 * @return the project related to the current display; null here, subclasses may override
	 */
	protected RvProject getProjectRelatedToCurrentDisplay() {
		return null;
	}

	private int doubleClickTresholdValue() {
		// 1000 ms in touch screen mode, otherwise 350 ms, the values of the two DOUBLE_CLICK
		// constants.
		return Feature.TOUCH_SCREEN.isAvailable() ? 1000 : 350;
	}

	/**
	 * Handles a mouse click: right button clicks are delegated, a first left click starts the double-click delay
	 * and records the picking situation
	 */
	private void handleRvMouseEvent_mouseClicked(RvPanelActionHelper.RvPanelMouseEvent me) {

		if (me.isConsumed()) {
			return;
		}
		// Right clicks open menus. A first left or middle click starts the double-click delay and
		// reports the press-time pick as MOUSE_CLICK; a click arriving as MOUSE_CLICKED while the
		// delay runs is ignored.
		if (me.isRMBInvolved) {
			handleRightButtonClicked(me);
		} else {
			if (!oneClickIsActive) {
				oneClickIsActive = true;
				// The flag is cleared after the delay, converted to nanoseconds for callLater.
				RvPanelActionHelper.callLater(this::unsetActionAsDoubleClick,
						TimeUnit.MILLISECONDS.toNanos(doubleClickTresholdValue()), 0L);
					
				final RvPickPointInfo pickingSituation = m_stateManager.getPickingSituationWhenMouseWasPressed();
				RvSelectionManager.getCurrent().pickedCloudRecord(this, pickingSituation, RvPickPointInfo.PickTypes.MOUSE_CLICK);
					
			}
		}

	}

    protected void handleRvMouseEvent_mousePressed(RvPanelActionHelper.RvPanelMouseEvent me_) {
        MouseEvent es = me_.mouseEvent;
        if (!m_bAllowUserControls) {
            return;
        }
        // The pressed panel becomes the active one, and the press event, with the AWT event as new
        // value, is dispatched before any state changes.
        RvFocusManager.getCurrent().setActivePanel(this);
        //a executer en premier
        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED, null, es);

        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        editContextManager.bMouseActionAlreadyProcessed = false;
        RvDEElement selectedItem = RvSelectionManager.getSelectedElement();
        // clic droit sur un element selectionne : rien a faire ici
        if (me_.isRMBInvolved && selectedItem != null) {
            return;
        }
        // Press-time state read later by drags and the release: flags, event and mouse position.
        editContextManager.mouseIsMoved = false;
        editContextManager.mouseEvent = me_;
        editContextManager.mousePressedX = me_.mouseX;
        editContextManager.mousePressedY = me_.mouseY;
        editContextManager.mouseIsPressed = true;
        editContextManager.bMouseActionAlreadyProcessed = false;

        // The look-at is stored and the origin transformed by it, which gives the eye position at
        // press time, together with the click ray direction.
        Transform3D lookAtTransform = m_canvas.getLookAt();
        m_stateManager.lookAtWhenMouseWasPressed = lookAtTransform;
        m_stateManager.positionWhenMouseWasPressed.set(0.0F, 0.0F, 0.0F);
        m_stateManager.lookAtWhenMouseWasPressed.transform(m_stateManager.positionWhenMouseWasPressed);
        m_stateManager.clickedDirection = m_canvas.getClickedDirection(me_.mouseX, me_.mouseY, null);
        m_stateManager.selectedItemBeforeMousePressed = selectedItem;

        double pickTolerance = m_canvas.pickTolerance();

        // pick on structure
        RvPickingManager pickRes = new RvPickingManager();
        // Right presses, reached here only without a selection, skip picking and keep an empty
        // RvPickingManager.
        if (!me_.isRMBInvolved) {
            boolean bReallyNeedAPointOfTheCloudIfExists = RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag)
                    || (editContextManager.createModeIsOn() && !editContextManager.constraintModeIsOn());

            boolean bDoCheckcloud = bReallyNeedAPointOfTheCloudIfExists
                    || selectionManWantsPoint();

            pickRes = RvPanelActionHelper.getPickedStructurePoint(me_.mouseX, me_.mouseY, selectedItem, m_appState, m_canvas,
                    m_bAllowScannedPointPicking,
                    false, pickTolerance, bDoCheckcloud);
        }

        // MAJ StateManager	
        RvPickPointInfo info = pickRes.getPickedPointInfo();
        // The pick is recorded as a MOUSE_CLICK situation, which mouseClicked later reports to the
        // selection manager.
        if (info != null) {
            // Ajoute le type de clic
            info.type = RvPickPointInfo.PickTypes.MOUSE_CLICK;
        }
        m_stateManager.setPickSituationWhenMouseWasPressed(info);

        // The press counts as on the selected item when its elements were picked or the item is
        // under the mouse. The 20 px tolerance set here only serves the pivot pick below.
        if (selectedItem != null) {
            if (m_stateManager.getSelectedItemElementsBeforeMousePressed().isSomeElementPicked()) {
                pickTolerance = 20;
            }
            RvPickElem bestPick = pickRes.pickedElementsConcernedItem.getBestPickElem();
            m_stateManager.mouseWasOnSelectedItemWhenMouseWasPressed = ((bestPick != null)
                    || m_canvas.isItemUnderTheMouse(me_.mouseX, me_.mouseY, selectedItem));
        } else {
            m_stateManager.mouseWasOnSelectedItemWhenMouseWasPressed = false;
            //camembert					
            if (m_stateManager.highlightedPovItem != null) {
                Object pickedDetailStation = m_stateManager.pickManager.pickedDetailStation;
                if (pickedDetailStation instanceof RvPanelPointOfView) {
                    Rvlog.logger.debug("mousePressed => camembert : " + ((RvPanelPointOfView) pickedDetailStation).customName());
                }
            }
        }

        // The before-press snapshot copies the item's current selection, while the at-press
        // snapshot is reset and, with a selected item, filled with the elements picked now; the
        // release compares the two.
        if (m_stateManager.selectedItemBeforeMousePressed != null) {
            // ICI On mat a jour ce qui etait selectionne entre le clic et le precedent relachement.
            m_stateManager.getSelectedItemElementsBeforeMousePressed().clone(m_stateManager.selectedItemBeforeMousePressed.getSelectedElements());
        }

        m_stateManager.getSelectedItemElementsBeforeMousePressed().setSrcCanvas(m_canvas);

        if (mousedebug) {
            Rvlog.logger.debug("mousePressed => selectedItemElementsWhenMouseWasPressed is being RESET");
        }
        m_stateManager.getSelectedItemElementsWhenMouseWasPressed().reset();
        m_stateManager.getSelectedItemElementsWhenMouseWasPressed().setSrcCanvas(m_canvas);
        if (selectedItem != null) {
            if (mousedebug) {
                Rvlog.logger.debug("mousePressed => selectedItemElementsWhenMouseWasPressed is being UPDATED with selected item");
            }
            m_stateManager.getSelectedItemElementsWhenMouseWasPressed().clone(pickRes.pickedElementsConcernedItem);
        }
        // In 3D with the pick-pivot binding engaged, a press sets the rotation pivot: the hovered
        // point (20 px), or the non-contributor point when there is none, becomes the pivot and
        // its distance from the eye the sighting distance. A point at exactly (0, 0, 0) counts as
        // none, and the press is marked processed so the release does no selection.
        if (frameType() == RvAppState.FrameType.VIEW3D
                && m_currentManipulator.isEngaged(ManipulatorFirstPerson.BIND_MOUSE_PICK_PIVOT_ROTATE_3D)) {

            boolean bFoundPoint = false;
            // the hovered point, if any, becomes the rotation pivot
            RvPickingManager pickingMgr = RvUtilPicking.getHoveredStructure(me_.mouseX, me_.mouseY,
                    m_canvas, selectedItem, m_bAllowScannedPointPicking,
                    true, editContextManager.isMagnetismUsed(),
                    20.0, pickTolerance,
                    RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality,
                    true);

            Points.Point3d aPointInCommonSystem = pickingMgr.pickedPointInCommonSystem;
            if (aPointInCommonSystem != null) {
                bFoundPoint = !(aPointInCommonSystem.x == 0 && aPointInCommonSystem.y == 0 && aPointInCommonSystem.z == 0);
            } else {
                bFoundPoint = false;
            }

            Points.Point3d eye = m_canvas.getCameraCoordinates(null);
            Vectors.Vector3d lookAtDirection;
            Points.Point3d lookAtCenter;
            Vectors.Vector3d up;
            switch (m_frameType) {
                case VIEW3D:
                    m_canvas.getClickedDirection(me_.mouseX, me_.mouseY, null);
                    //recupere le lookAt actuel
                    lookAtDirection = new Vectors.Vector3d();
                    lookAtCenter = new Points.Point3d();
                    up = new Vectors.Vector3d();
                    m_canvas.getLookAtParameters(lookAtDirection, lookAtCenter, up, null);
                    // pas de point contributeur : on prend le point non contributeur
                    if (!bFoundPoint) {
                        aPointInCommonSystem = pickingMgr.pickedNonContributorPointInCommonSystem;
                        if (aPointInCommonSystem != null) {
                            bFoundPoint = !(aPointInCommonSystem.x == 0 && aPointInCommonSystem.y == 0 && aPointInCommonSystem.z == 0);
                        } else {
                            bFoundPoint = false;
                        }
                    }
                    //verifie que ce lookat est modifie que s'il existe un objet a l'endroit cliqué
                    if (bFoundPoint) {
                        //redefinit la distance de visee
                        m_canvas.setDistVisee((float) RvUtilGeom.distance(eye, aPointInCommonSystem));//setDistVisee() attend un float
                        //redefinit le centre de rotation					
                        m_canvas.setRotationPivot(aPointInCommonSystem.x, aPointInCommonSystem.y, aPointInCommonSystem.z, null);
                    }
                    break;
                default:
                    break;
            }
            editContextManager.bMouseActionAlreadyProcessed = true;
        } else if (selectedItem != null && m_stateManager.allowItemEdition && selectedItem.isCurrentlyDisplayedAndEditable(this)) {

            // Otherwise, on an editable selection, a press outside create and insert-vertex modes
            // with nothing picked before selects the element under the mouse.
            boolean bCreateModeIsOn = editContextManager != null ? editContextManager.createModeIsOn() : false;
            boolean bInsertVertexModeIsOn = (m_stateManager.selectedItemBeforeMousePressed instanceof RvDEItem)
                    ? ((RvDEItem) m_stateManager.selectedItemBeforeMousePressed).insertVertexMode() : false;

            String actionType = "";
            if (m_stateManager.selectedItemBeforeMousePressed != null && !bInsertVertexModeIsOn) {
                if (!bCreateModeIsOn)
                {
                    if (!m_stateManager.getSelectedItemElementsBeforeMousePressed().isSomeElementPicked())
                    {
                        actionType = "SELECT HOVERED ELEMENT";
                    }
                }
            }

            String actionTypeName = actionType;
            // Switch on the string's hash with an equals check guarding its single case; an empty
            // actionType falls to default.
            switch (actionType.hashCode()) {
                case 751815507: {// "SELECT HOVERED ELEMENT" 
                    if (!actionTypeName.equals("SELECT HOVERED ELEMENT")) {
                        break;
                    }
                    RvPanelActionHelper.selectItemHoveredElement(m_appState, me_.mouseX, me_.mouseY, m_canvas, m_stateManager);
                }
                default:
                    break;
            }
        }
    }

    /**
     *
     * @return true si on a une fenetre ouverte qui veut des pointOfTheCloud
     */
    private boolean selectionManWantsPoint() {
        // True when some listener wants MOUSE_CLICK picks.
        return (RvSelectionManager.getCurrent()).hasListeners(RvPickPointInfo.PickTypes.MOUSE_CLICK);
    }

    /**
     * Partie de la methode de mouseRealeased qui doit s'exectuer quel que soit
     * l'etat du manager RvSelectionManager.
     */
    protected void resumeMouseReleased() {
        // Ends a gesture: restores edition, marks the action processed, clears the drag, camembert
        // and move flags, the drag pivots, the modified flag and the action bits, then refreshes
        // the station display.
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        m_stateManager.allowItemEdition = m_bAllowItemEdition;
        editContextManager.bMouseActionAlreadyProcessed = true;
        editContextManager.mouseIsDragged = false;
        editContextManager.camembertIsDragged = false;
        editContextManager.mouseIsMoved = false;
        m_stateManager.mousePositionWhenDragBegan = null;
        m_stateManager.additionalDataWhenDragBegan = null;
        m_stateManager.selectedItemWasModifiedDuringMouseAction = false;
        m_actionsToPerformFlag = 0;
        updateStationDisplay();
    }

    private void handleRvMouseEvent_mouseReleased(RvPanelActionHelper.RvPanelMouseEvent me_) {

        if (me_.isConsumed()) {
            return;
        }

        // Right releases do nothing here; right clicks act through the click handler.
        if (me_.isRMBInvolved) {
            return;
        }
        // Switches back on the octree quality a 3D drag switched off.
        OctreeTask.setApplyQuality(true);

        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        // Read before resumeMouseReleased, which clears mouseIsDragged; with a selected item it
        // runs just below, so the later reads of mouseIsDragged in this method see false.
        boolean bMouseWasDragged = editContextManager.mouseIsDragged;
        // Also captured first: a transform action, or an edit isAnActionOn accepts, means the
        // release must acknowledge a structure change.
        boolean bWasManipulated = (RvEditContextManager.getCurrentActionType() == RvEditMode.ActionType.ROTATE) || (RvEditContextManager.getCurrentActionType() == RvEditMode.ActionType.TRANSLATE)
                || isAnActionOn(editContextManager.constraintModeIsOn(), editContextManager.actionType, RvSelectionManager.getSelectedElement());
        RvProject activeProject = RvSelectionManager.getActiveProject();

        // Without user controls the gesture is closed at once, and the method returns after the
        // release event.
        if (!m_bAllowUserControls) {
            resumeMouseReleased();
        }
        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);

        RvDEElement selectedItem = RvSelectionManager.getSelectedElement();
        if (selectedItem != null) {
            resumeMouseReleased();
        }
        editContextManager.mouseEvent = me_;
        editContextManager.mouseIsPressed = false;
        editContextManager.bMouseActionAlreadyProcessed = false;

        if (!m_bAllowUserControls) {
            return;
        }
        // A CTRL release in 3D does nothing more. Otherwise CTRL on a hovered item with a
        // hyperlink opens it, and a release that is not a drag moves to the highlighted station or
        // shows the hovered snapshot, letting the user choose the panel when CTRL is down.
        if (frameType() == RvAppState.FrameType.VIEW3D && me_.isControlDown) {
            editContextManager.bMouseActionAlreadyProcessed = true;
        } else {
            // hyperlien avec CTRL
            RvDEItem hoveredItem = m_stateManager.hoveredItem;
            if ((hoveredItem != null)
                    && !(hoveredItem instanceof RvPovItem)
                    && !(hoveredItem instanceof RvSnapshotItem)
                    && (hoveredItem.hyperlink() != null)
                    && !(hoveredItem.hyperlink().equals(""))
                    && me_.isControlDown) {
                Rvlog.logger.debug("ACTIVER HYPERLINK");
                HyperPath.open(hoveredItem.getHyperlink().getURI());
            } else {
                if (me_.isConsumed() || editContextManager.mouseIsDragged) {
                    //si l'étape est déjà consommée, finir là!
                } else {
                    editContextManager.bMouseActionAlreadyProcessed
                            = moveToHighlightedLocator(me_.isRMBInvolved || me_.isControlDown);
                }
            }
        }
        // Left releases not yet processed either select and edit, without drag or CTRL, or
        // acknowledge a drag manipulation.
        if (me_.isLMBInvolved) {
            if (!editContextManager.bMouseActionAlreadyProcessed) {

                RvPickElem currentlySelectedElem = m_stateManager.getSelectedItemElementsBeforeMousePressed().getBestPickElem();
                if (!bMouseWasDragged && !me_.isRMBInvolved && !me_.isControlDown) {
                    // selection d'un element/creation point sur polyligne...
                    double pickTolerance = 20.0;

                    boolean bModified;
                    boolean bAcknowledgeStructureModificationDoneAtThisStage = false;
                    // The hooked site structure node's file path, when known, goes to the update.
                    Path siteStructureNodePath = ((m_hookedNode != null) && m_hookedNode.filename() != null) ? m_hookedNode.path().resolve(m_hookedNode.filename()) : null;

                    bModified = RvPanelActionHelper.modifyItemOrUpdateSelection(me_, selectedItem, m_appState, m_canvas,
                            m_frameType, acquisitionKey(), m_stateManager,
                            m_stateManager.allowItemEdition,
                            m_bAllowItemSelection,
                            m_bAllowItemSelectionChange,
                            m_bAllowScannedPointPicking,
                            m_stateManager.pickManager,
                            siteStructureNodePath,
                            pickTolerance,
                            bAcknowledgeStructureModificationDoneAtThisStage,
                            activeProject);
                    if (bModified) {
                        m_stateManager.selectedItemWasModifiedDuringMouseAction = true;
                    }

                    Points.Point3d aPointInCommonSystem = m_stateManager.pickManager.pickedPointInCommonSystem;
                    boolean bFoundPoint = m_stateManager.pickManager.foundPoint;

                    RvProject relatedProject = RvUtil.defaultIfNull(selectedItem, RvDEElement::getRelatedProject, null);

                    if (selectedItem != null) {
                        // A modified item releases the edit constraints and acknowledges the
                        // change.
                        if (m_stateManager.selectedItemWasModifiedDuringMouseAction) {
                            m_appState.processChangeInApplication(RvAppState.OperationType.RELEASE_EDIT_CONSTRAINTS, null);
                            selectedItem.acknowledgeStructureModificationDone();
                        }
                        if (currentlySelectedElem != null && !editContextManager.mouseIsDragged) {
                            // Mise a jours des états avant évenements
                            RvPickElem newSelectedElem = m_stateManager.getSelectedItemElementsWhenMouseWasPressed().getBestPickElem();
                            // Clicking again on the element already selected clears the element
                            // selection: both snapshots reset and the empty one is applied.
                            if ((currentlySelectedElem != null) && (newSelectedElem != null) && currentlySelectedElem.isSimilar(newSelectedElem)) {
                                m_stateManager.getSelectedItemElementsBeforeMousePressed().reset();
                                m_stateManager.getSelectedItemElementsWhenMouseWasPressed().reset();
                                selectedItem.setSelectedElements(m_stateManager.getSelectedItemElementsWhenMouseWasPressed());
                            }
                        }
                        // A selected vertex becomes the rotation pivot and its distance from the
                        // eye the sighting distance, measured after converting it from its
                        // project's data system.
                        if (selectedItem.selectedVertexIndex() != -1) {
                            Points.Point3f selectedVertex = selectedItem.getCopyVertex(selectedItem.selectedVertexIndex(), false);
                            if (selectedVertex != null) {
                                m_canvas.setRotationPivot(selectedVertex.x, selectedVertex.y, selectedVertex.z, relatedProject);
                                Points.Point3d selectedVertexInCommonSyst = IRvProject.data2Common(new Points.Point3d(selectedVertex), relatedProject);
                                m_canvas.setDistVisee((float) RvUtilGeom.distance(m_canvas.getCameraCoordinates(null), selectedVertexInCommonSyst));
                            }
                        }
                    } else {
                        m_stateManager.getSelectedItemElementsBeforeMousePressed().reset();
                        m_stateManager.getSelectedItemElementsWhenMouseWasPressed().reset();
                    }

                    // A pick event with the common-system point is dispatched only for a found
                    // point and no drag.
                    if (bFoundPoint && !editContextManager.mouseIsDragged) {
                        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_PICK, null, aPointInCommonSystem);
                    }
                } else // mouse is dragged & modification done on the polyline shape...
                {
                    if (bWasManipulated && (selectedItem != null)) {
                        selectedItem.acknowledgeStructureModificationDone();
                    }
                }
            }
        }
        //vide l'aspect "edition" du curseur
        if (m_bAutoManageCursor) {
            // The cursor goes back to the one with empty id unless already there.
            if (!m_cursorMgr.getRvCursorId(canvas().getCursor()).equals("")) {

                canvas().setCursor(m_cursorMgr.getRvCursorById("").cursor());
            }
        }
        optimizeRendering();

        // With user controls on, the gesture is closed at the end; for a selected item the earlier
        // call already ran.
        if (m_bAllowUserControls) {
            resumeMouseReleased();
        }
    }

    private void handleRvMouseEventDoubleClicked(RvPanelActionHelper.RvPanelMouseEvent me_) {
        // Clearing the flag lets the next release be handled normally.
        unsetActionAsDoubleClick();
        // A double click ends the creation of an item that no click finishes (polyline, polygon):
        // the vertex that follows the mouse is dropped and the clicked ones make the item.
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        if (m_appState != null && editContextManager.createModeIsOn() && editContextManager.concernedDENode() instanceof RvDEItem item && !item.isFullyCreated() && item.nbVertices() > 0) {
            if (item.ghostMode() && item instanceof object.obj3d.lines.RvLineItem line) line.removeLastVertexIfRelevant();
            item.doneCreating_DUM();
            m_appState.terminateCreateMode(m_canvas);
        }
    }

    private void handleRightButtonClicked(final RvPanelActionHelper.RvPanelMouseEvent me_) {
        RvDEElement selectedItem = RvSelectionManager.getSelectedElement();
        RvDEItem hoveredItem = m_stateManager.hoveredItem;

        IRvMenuProvider popupConcernedItem;
        // The menu target is the selected element, or the panel when nothing is selected. Hovered
        // station items never open a menu, and a selectable hovered item that the selected one
        // does not cover under the mouse is selected first and becomes the target.
        popupConcernedItem = (selectedItem != null) ? selectedItem : this;
        if (hoveredItem instanceof RvPovItem) {
            return;
        }

        if ((hoveredItem != null) && hoveredItem.canBeSelected(m_canvas)
                && !m_canvas.isItemUnderTheMouse(me_.mouseX, me_.mouseY, selectedItem)) {

            RvSelectionManager.getCurrent().selectElement(hoveredItem);
            popupConcernedItem = hoveredItem;
        }
        popupConcernedItem.showPopupMenu(me_.mouseEvent);
    }

    protected void rotateToLookAt(Points.Point3d pointInSight, final RvDEElement element, boolean doZoom) {

        // Keeps the eye and turns towards the point. In touch screen mode it also zooms by the
        // factor that takes eight steps from maximum to minimum FOV, anchored at the eye's x and y
        // cast to int.
        Points.Point3d pos = canvas().viewPositionInCommonSystem();
        canvas().setLookAt(pos, null, pointInSight, null, false, false);

        if (Feature.TOUCH_SCREEN.isAvailable()) {
            Points.Point2i point2i = new Points.Point2i((int) pos.x, (int) pos.y);
            final double scale = computeScaleZoomValue(8);
            changeCameraFOV(point2i, scale);
        }
    }

    @Override
    public void algoSettingChanged(RvEvent e) {
    }

    @Override
    public void createModeActivated(RvEvent e) {
        // Switches to the EDIT cursor unless it is already shown.
        if (!(m_cursorMgr.getRvCursorId(m_canvas.getCursor())).equals(m_cursorMgr.getRvCursorById("EDIT").id())) {

            m_canvas.setCursor(m_cursorMgr.getRvCursorById("EDIT").cursor());
        }
    }

    @Override
    public void locatorChangedInPanelPointOfView(RvPovChangedEvent e) {

        // Only POV panels refresh, on a locator change, the items of class id 3202.
        if (frameType() != RvAppState.FrameType.POV) {
            return;
        }

        List<Integer> classIdLst = new ArrayList<Integer>();
        classIdLst.add(3202);
        canvas().updateAllItemsOfType(classIdLst);
    }

    @Override
    public void locatorMovedInPanelPointOfView(RvEvent e) {
    }

    @Override
    public void stationSizeModifiedIn3D(RvEvent e) {
        // Top views skip this; others refresh the items of class id 1001.
        if (frameType() == RvAppState.FrameType.TOP_VIEW) {
            return;
        }
        List<Integer> classIdLst = new ArrayList<Integer>();
        classIdLst.add(1001);
        canvas().updateAllItemsOfType(classIdLst);
    }

    @Override
    public void iconSizeModifiedIn3D(RvEvent e) {
        // Top views skip this; others refresh the items of the three listed class ids.
        if (frameType() == RvAppState.FrameType.TOP_VIEW) {
            return;
        }
        List<Integer> classIdLst = new ArrayList<Integer>();
        classIdLst.add(3202);
        classIdLst.add(3201);
        classIdLst.add(3203);
        canvas().updateAllItemsOfType(classIdLst);
    }

    @Override
    public void allItemsDisplayDistanceThresholdModified(RvEvent e) {
        // Top views skip this; others recompute their automatically displayed content.
        if(frameType() == RvAppState.FrameType.TOP_VIEW){
            return ;
        }
        canvas().updateAutoDisplayedContent(false);

    }

    @Override
    public void allStationsDisplayDistanceThresholdModified(RvEvent e) {
        // Same handling as the item threshold change above.
        if(frameType() == RvAppState.FrameType.TOP_VIEW){
            return ;
        }
        canvas().updateAutoDisplayedContent(false);

    }

    @Override
    public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
        // No contextual menu items at panel level.
        return null;
    }

    /** @return the information lines overlaid on the view. */
    public ArrayList<String> getOverlayInfo() {
        // Three lines: items, triangles, and points with the budget and frame rate. Counts above 1
        // use the plural and grouped digits, others the singular, so 0 reads as "0 objet"; 1234567
        // points with the default budget and 30 frames give "1 234 567 points (max= 1 000 000)
        // 30FPS".
        ArrayList<String> overlayInfo = new ArrayList<String>();
        String infoText = nbItems() > 1 ? numberFormatter.format(nbItems()) + " objets" : nbItems() + " objet";
        overlayInfo.add(infoText);
        infoText = nbTriangles3D() > 1 ? numberFormatter.format(nbTriangles3D()) + " triangles" : nbTriangles3D() + " triangle";
        overlayInfo.add(infoText);
        infoText = nbPoints3D() > 1 ? numberFormatter.format(nbPoints3D()) + " points" : nbPoints3D() + " point";
        int max = nbPointsMaxAllowed;
        infoText += " (max= " + numberFormatter.format(max) + ")";
        infoText += String.format(" %dFPS", canvas().getFPS());
        overlayInfo.add(infoText);
        return overlayInfo;
    }

    // Default behavior: do nothing
    public void addLiveDemolitionBB(RvBoundingBox livedemolitionBB) {
    }

    public void removeLiveDemolitionBB(RvBoundingBox livedemolitionBB) {
    }

    //======================================================================
    public BranchGroup getRepresentation(RvPanel forThisPanel, BranchGroup prevBG)
    //======================================================================
    {
        // No scene representation of a panel at this level.
        return null;
    }

    //======================================================================
    public boolean shouldBeDisplayedIn(RvPanel inThisPanel)
    //======================================================================
    {
        return false;
    }

    //======================================================================
    public boolean shouldDisplay(RvPovItem item)
    //======================================================================
    {
        // m_bShowStations is a master switch. A SCANUHD station shows when either of its two
        // sub-switches is on. Any other station type is logged and hidden.
        StationType stationType = item.locator().getStationType();
        switch (stationType) {
            case SCAN:
                if (m_bShowStations && m_bShowStationsSCAN) {
                    return true;
                }
                return false;
            case UHD:
                if (m_bShowStations && m_bShowStationsUHD) {
                    return true;
                }
                return false;
            case SCANUHD:
                if (m_bShowStations && (m_bShowStationsUHD || m_bShowStationsSCAN)) {
                    return true;
                }
                return false;
            default:
                Rvlog.logger.error("Unknown stationType: " + stationType);
                return false;
        }
    }

    //======================================================================
    @Override
    public long id()
    //======================================================================
    {
        // Ids come from the application state for four fixed component names; any other name,
        // including an unnamed panel, gives -1.
        if ("VUE 3D PRINCIPALE".equals(getName())) {
            return m_appState.getView3D1Id();
        } else if ("VUE 3D SECONDAIRE".equals(getName())) {
            return m_appState.getView3D2Id();
        } else if ("ROUGE".equals(getName())) {
            return m_appState.getRedPovId();
        } else if ("VERTE".equals(getName())) {
            return m_appState.getGreenPovId();
        }
        return -1;
    }

    // Moves the view by one step in the given direction.
    // Returns the new look-at matrix for strafes, null for forward-backward moves.
    @Deprecated
    public Mat4d move(MoveActionType actionType)
    //======================================================================
    {
        // Strafes compute a new look-at. Forward and backward act directly by panel kind: ortho
        // panels zoom by the factor spanning the FOV range in four steps, POV panels change the
        // FOV, others move the eye one step with pivot adjustment.
        final boolean isVertical;
        final RvCanvas3D canvas = canvas();

        switch (actionType) {
            case MOVE_LEFT:
            case MOVE_RIGHT:
                isVertical = false;
                break;
            case MOVE_UP:
            case MOVE_DOWN:
                isVertical = true;
                break;
            case MOVE_FORWARD:
            case MOVE_BACKWARD:
                if (this instanceof RvPanelOrtho) {
                    final double scale = (actionType == MOVE_FORWARD ? ((RvPanelOrtho) this).computeScaleZoomValue(4.) : 1 / ((RvPanelOrtho) this).computeScaleZoomValue(4.));
                    ((RvPanelOrtho) this).applyZoom(scale);
                } else if (this instanceof RvPanelPointOfView) {
                    changeCameraPOV(actionType);
                } else {
                    applyForwardOrRotateMoveAction(actionType, 1, true);
                }
                return null;
            default:
                return null;
        }

        // Each strafe is 2 px: LEFT and UP give +2, RIGHT and DOWN −2.
        float deltaXpixel = 0f;
        if (actionType == MOVE_RIGHT || actionType == MOVE_LEFT) {
            deltaXpixel = actionType == MOVE_LEFT ? +2 : -2;
        }

        float deltaYpixel = 0f;
        if (actionType == MOVE_UP || actionType == MOVE_DOWN) {
            deltaYpixel = actionType == MOVE_UP ? +2 : -2;
        }
        
    	// Pixels become view units through the panel dimension along the move over the manual
    	// sensitivity: a 1700 px wide panel with 850000 gives a ratio of 0.002, so a 2 px left
    	// step is 0.004.
    	final int dim = (isVertical ? this.getHeight() : this.getWidth());
    	float ratio = dim / (1f * (float)mouseDraggedSensitivityManual());
    	
    	float deltaX = deltaXpixel * ratio;
        float deltaY = deltaYpixel * ratio;
           
        switch (frameType()) {
	        // The TOP_VIEW frame type is assumed to come only from an RvPanelOrtho; on any
	        // other panel the cast throws ClassCastException.
	        case TOP_VIEW:{
	            // Top views divide by twice the current ortho scale and translate, 3D views
	            // multiply by 5 and translate, other frames rotate the look-at by the deltas.
	            final double scale = ((RvPanelOrtho) this).getCurrentScale() * 2;
	            deltaX /= scale;
	            deltaY /= scale;
	            return RvCanvas3D.translateLookAt(canvas.getLookAtInCommonSystem(), deltaX, deltaY, true);
	        }
	        case VIEW3D:{
	            deltaX *= 5;
	            deltaY *= 5;
	            return RvCanvas3D.translateLookAt(canvas.getLookAtInCommonSystem(), deltaX, deltaY, false);
	        }
	        default:{
	        	return canvas.rotateLookAt(canvas.getLookAt(), deltaX, deltaY);
	        }
        }
    }
    
    /**
     * Per-step factor that takes the FOV from maximum to minimum in zoomStep steps, (min / max)^(1
     * / zoomStep): min 0.1, max 1.6 and 4 steps give 0.0625^0.25 = 0.5, and 1.6 × 0.5⁴ = 0.1. A
     * step of 0 throws ZeroException.
     */
    protected double computeScaleZoomValue(double zoomStep) {
        if (zoomStep != 0) {
            return Math.pow(canvas().fieldOfViewMin() / canvas().fieldOfViewMax(), 1.0 / zoomStep);
        } else {
            throw new ZeroException();
        }
    }

    private double calculateScaleZoom(MoveActionType actionType, double zoomStep) {
        // Forward narrows by 0.9 and backward widens by 1/0.9 with the default factor; in touch
        // screen mode the step comes from computeScaleZoomValue instead.
        double scale = (actionType == MOVE_FORWARD ? m_fovIncrementScaleFactor : 1.0 / m_fovIncrementScaleFactor);
        if (Feature.TOUCH_SCREEN.isAvailable()) {
            scale = (actionType == MOVE_FORWARD ? computeScaleZoomValue(zoomStep) : 1.0 / computeScaleZoomValue(zoomStep));
        }
        return scale;
    }

    private void changeCameraPOV(MoveActionType actionType) {
        final double fieldOfViewMax = canvas().fieldOfViewMax();
        final double fieldOfViewMin = canvas().fieldOfViewMin();
        double scale = calculateScaleZoom(actionType, 4.);
        final double newFov = scale * canvas().fieldOfView();
        // Unlike changeCameraFOV, the bounds are inclusive and an out-of-range result clamps to
        // the nearest limit, without the render update and notification.
        if (newFov <= fieldOfViewMax && newFov >= fieldOfViewMin) {
            m_canvas.setFieldOfView(scale * canvas().fieldOfView());

            optimizeRendering();

            if (m_appState != null) {
                m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
            }
        } else {
            // When at the edge of the zoom, just blocks between min and max zoom values
            m_canvas.setFieldOfView(newFov > fieldOfViewMax ? fieldOfViewMax : fieldOfViewMin);
        }
    }

    //======================================================================
    @Override
    public RvBoundingBox getBoundingBox()
    //======================================================================
    {
        return null;
    }

    /** @return the current look-at transform, translated by the given offset, as a default pivot point for the mouse navigation.
     * @param relative_center: offset added to the translation of the look-at transform
     */
    @Override
	public Mat4f getDefaultPivot(Point3d relative_center)
    //======================================================================
    {
        // The offset is added to the translation column (m03, m13, m23) of the look-at matrix; the
        // rotation part is untouched.
        Transform3D lookAt = canvas().getLookAt();
        Mat4f pivot = new Mat4f();

        lookAt.get(pivot);
        pivot.m03 += relative_center.x;
        pivot.m13 += relative_center.y;
        pivot.m23 += relative_center.z;

        return pivot;
    }

    /** Returns the current look-at transform. */
    @Override
	public Mat4f getTransformationMatrix()
    {
        Transform3D lookAt = canvas().getLookAt();
        Mat4f mtx = new Mat4f();
        lookAt.get(mtx);
        return mtx;
    }

    @Override
	public Mat4f getLocalToWorldTransformationMatrix()
    {
    	return getTransformationMatrix();
    }
    
    @Override
	public void setLocalToWorldTransformMatrix_DUM(Mat4f mtx)
    {
        // Sets the look-at with true as last argument, where setTransformationMatrix_DUM passes
        // false.
        canvas().setLookAt(new Mat4d(mtx), null, true);
    }

    /**To run the animation sequence*/
    @Override
	public Mat4f applyTransformForAnimation_DUM(Mat4d mtx, RvConfigurationManager myReference, boolean isRelativeTransform, boolean isInnerSystem)
    {
        // When getTransformForAnimation returns null the look-at stays as it is; the current
        // matrix is returned either way.
        Mat4f localToWorldTransformationMatrix_new
                = IRvTransformable.getTransformForAnimation(mtx, myReference, isRelativeTransform, isInnerSystem);
        if (localToWorldTransformationMatrix_new != null) {
            setLocalToWorldTransformMatrix_DUM(localToWorldTransformationMatrix_new);
        }
        return getLocalToWorldTransformationMatrix();
    }
    
    @Override
	public Mat4f applyTransform(Matrices.Mat4d mtx, Object referencePropertie, boolean isRelativeTransform, boolean isInnerSystem,
            boolean bFireEvent, boolean bLightOperation) {
            // referencePropertie must be an RvConfigurationManager or null, otherwise the cast
            // throws ClassCastException.
            RvConfigurationManager myReference = (RvConfigurationManager) referencePropertie;
            return applyTransformForAnimation_DUM(mtx, myReference, isRelativeTransform, isInnerSystem);
        }

    //======================================================================
    @Override
    public boolean consumeKeyEvent(KeyEvent e)
    //======================================================================
    {
        // Every key event asks for a redraw and is reported as not consumed.
        forcePanelToRedraw();
        return false;
    }

    /**
     * Called by the constructor; stores the budget and hands it to the canvas octrees.
     */
    public final void setNbPointsMaxAllowed(int nbPointsMax) {
        nbPointsMaxAllowed = nbPointsMax;
        m_canvas.acknowledgeNbPointsMaxAllowedForOctrees(nbPointsMaxAllowed);
    }

    //======================================================================
    public boolean getShowPointIntensity()
    //======================================================================
    {
        return false;
    }

    @Override
	public void setTransformationMatrix_DUM(Mat4f mtx)
    {
        // A null matrix is ignored.
        if (mtx == null) {
            return;
        }

        m_canvas.setLookAt(new Mat4d(mtx), null, false);
    }

    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        // Always reports success; the pivot is set with a null project.
        canvas().setRotationPivot(x, y, z, null);
        return true;
    }

	@Override
	public Point3f getCenter()
	{
		//last rotation pivot, if any
		final Point3d pivot = canvas().getRotationPivot(null);
		// The rotation pivot when one is set; otherwise the point distVisee ahead of the eye along
		// the view direction, so eye (0, 0, 0), direction (0, 0, −1) and distance 10 give (0, 0,
		// −10).
		if (pivot != null)
	    	return pivot.toPoint3f();
	    	
		//otherwise, the point at the sighting distance along the viewing direction
	    
        // Get the eye position and the viewing direction in the common referential
		final Vector3d visaRed = new Vector3d();
        final Point3d eyeRed = new Point3d();
        final Vector3d yaxisRed = new Vector3d();
        canvas().getLookAtParameters(visaRed, eyeRed, yaxisRed, null);
        final Vector3d yaxisRed_Final = yaxisRed;
        yaxisRed_Final.normalize();
        final Vector3d ZaxisRed_Final = new Vector3d();
        ZaxisRed_Final.set(- visaRed.x, - visaRed.y, - visaRed.z);
        ZaxisRed_Final.normalize();
        final Vector3d XaxisRed_Final = RvUtilGeom.produitVectoriel(yaxisRed_Final, ZaxisRed_Final);
        XaxisRed_Final.normalize();
	    
        final float distVisee = canvas().distVisee();
	    final Point3d pointViseToConsider = new Point3d(eyeRed.x + distVisee *visaRed.x , 
	    												eyeRed.y + distVisee *visaRed.y ,
	    												eyeRed.z + distVisee *visaRed.z);
	    return pointViseToConsider.toPoint3f();
	}

    //======================================================================
    @Nullable
    public Point3d getEyePosition()
    //======================================================================
    {
        final Point3d eye = new Point3d();
        // Only the eye is requested from the look-at parameters.
        canvas().getLookAtParameters(null, eye, null, null);
        return eye;
    }

	//======================================================================
	public RvPickPointInfo getHoveredPointOfTheCloud(int pixelPosX, int pixelPosY, IRvPointQualityFilter filterpointquality, boolean bReallyNeedAPoint, boolean bFilteredWithMask, int mask, boolean bOnlyLoadedNodes)
	//======================================================================
	{
        final Point2d mousePositionPivot = null;
        final Point2d mousePosition = new Point2d(pixelPosX, pixelPosY);
		// The pick ray is built for the current pixel only, without pivot position.
		final RvPickRayParam pickRayParamInCommonSys = new RvPickRayParam(m_canvas, mousePositionPivot, mousePosition, null);
        
        // Pick shape 1 is used in orthographic projection and 2 otherwise; with bReallyNeedAPoint
        // false no pick is made and null is returned.
        int pickingShape = (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC) ? 1 : 2;
        
    	RvPickPointInfo aPointOfTheCloudInCommonSys = null;
    	if (bReallyNeedAPoint)
    	{
	        aPointOfTheCloudInCommonSys =  m_canvas.getHoveredPointOfTheCloud(pickRayParamInCommonSys, pickingShape, bFilteredWithMask,  mask, bOnlyLoadedNodes);
    	}
        
    	return aPointOfTheCloudInCommonSys;
	}//======================================================================

    //======================================================================
    public RvSnapshotItem createSnapShotFromCurrentCameraSettings()
    //======================================================================
    {
    	String locatorName="";
    	final RvCanvas3D canvas = canvas();
        if (canvas == null)
        {
            return null;
        }
        // Only a point-of-view panel names the snapshot after its locator.
        if (this instanceof RvPanelPointOfView)
        {
            RvLocator locator = ((RvPanelPointOfView) this).locator();
            locatorName = (locator != null) ? locator.name() : "";
        }
        RvProject activeProject = RvSelectionManager.getActiveProject();
        // Get the eye position and the viewing direction in a certain referential
        final Vector3d directionInDataSystem = new Vector3d();
        final Point3d eyeInDataSystem = new Point3d();
		final Vector3d upInDataSystem = new Vector3d();
        // The eye, and eye plus direction as target, are taken in the active project's data
        // system.
        canvas.getLookAtParameters(directionInDataSystem, eyeInDataSystem, upInDataSystem, activeProject);

        RvDEItemGroup group = RvSelectionManager.getActiveGroup();
        // Falls back to the default group when no group is active.
        if (group == null)
        {
            group = RvSelectionManager.getDefaultGroup();
        }
        // Creation order: dates, translated name, creator, camera data, done creating, added
        // through the active DE, selected, announced as CREATE_ITEM, finished and flagged fully
        // created, then the three item events. The application state must be non-null for the
        // creator and the announcement.
        RvSnapshotItem item = new RvSnapshotItem(m_appState, activeProject);
        final Date now = new Date();
        item.setDateCreation(now);
        item.setDateLastModified_DUM(now);
        item.name(new RvTranslation("RvSystem.items.1002").toString(), false);
        item.setCreatorName(m_appState.userName());
        item.set_DUM(eyeInDataSystem,
                RvUtilGeom.additionne(eyeInDataSystem, directionInDataSystem),
                canvas.fieldOfView(), locatorName);
        item.doneCreating_DUM();

        RvSelectionManager.getActiveDE().processAddItem(item, group.getGroupStructureNode());

        RvSelectionManager.getCurrent().selectElement(item);

        m_appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, item);

        item.finishFullCreation(null, RvSelectionManager.getActiveSiteStructure());
        item.setFullyCreated(true);

        item.fireEvent(RvDEItemEvent.Type.CREATE_MODE_TERMINATED, false, Boolean.valueOf(false));	//Fire the Event (false)
        item.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);								//Fire the Event (false)
        item.fireEvent(RvDEItemEvent.Type.ITEM_GROUP_MODIFIED, false, Long.valueOf(0));	//Fire the Event (false)
        return item;
    }

    /**
     * Change le sens de l'incrementation du zoom via la molette.
     *
     * @param mouseZoomIsInvert
     */
    //======================================================================
    public void setMouseZoomIsInvert(boolean mouseZoomIsInvert)
    //======================================================================
    {
        m_mouseZoomIsInvert = mouseZoomIsInvert;
    }

    //======================================================================
    @Override
    public RvBoundingBox getLocalBoundingBox()
    //======================================================================
    {
        return null;
    }

    // not implemented in RvPanel
    //======================================================================
    @Override
    public List<Point3d> getUtilSurface(Point3d eye)
    //======================================================================
    {
        return null;
    }

    @Override
    public double distanceToSigned_raw(double x, double y, double z)
    {
        return 0.0;
    }

	@Override
	public void calculateInnerFields()
	{
		
	}

	@Override
	public String contextDependentType()
	{
		return "Panel";
	}
	
    @Override
    public Stream<IProperty> getAllPropertiesStream()
    {
        return Stream.of();
    }
	
	    //======================================================================
    public boolean getMipMappingMode()
    //======================================================================    
	{
		return RvGraphicalSettings.SETTING_MIPMAPPING;
	}
    
    //======================================================================
    public RvLocator locator()
    //======================================================================
    {
		return null;
    	
    }
    
    //======================================================================    
    public boolean isHighReso()
    //======================================================================
    {
    	RvLocator usedloc =locator();
    	// Only a UHD locator counts; locator() returns null at this level, so the answer is false
    	// unless a subclass provides one.
    	if(usedloc != null && usedloc.isUHD())
    	{
    		return true;
    	}
    	return false;
    }

    //======================================================================
    public void depthBufferAttached(boolean exists)
    //======================================================================
    {
        // Station item visibility is recomputed on every call.
        canvas().getSceneGraphManager().recalculatePovItemsVisibility(null);
    }

    //======================================================================
    protected void moveTo(RvLocator locator, Point3d pointInSightInLocatorDataSystem, Double fov)
    //======================================================================
    {
        // The look-at is set in the locator project's data system: eye at the locator center,
        // looking at the given point, up from the locator's Y axis, after the FOV when one is
        // given. The point light then follows the camera and the station highlight is cleared.
        final RvProject relatedProject = locator.getRelatedProject();
        final boolean bOptimizeRendering = false;
        final boolean bFireEvent = true;

        Vector3d upInLocatorProjectData = locator.axisY();
        if (fov != null) {
            canvas().setFieldOfView(fov.doubleValue());
        }
        canvas().setLookAt(locator.getCenter(), relatedProject, pointInSightInLocatorDataSystem, relatedProject, upInLocatorProjectData, relatedProject, bOptimizeRendering, bFireEvent);

        Point3d lightPos = new Point3d(canvas().getCameraCoordinates(null));
        canvas().setPointLightPosition(lightPos, null);
        setHighlightedPovItem(null);
    }

	public void depthBufferZAttached(@NotNull PovRepresentation panoramicPovBranchGroup)
	{
	}
	
	public boolean doFinishLoadingStation()
	{
		return false;
	}

    //======================================================================
    @Deprecated
    public void toggleIMToolBar() {
        //Toggles the activated state: display or hide the toolbar
        if (m_toolbar == null) {
            m_toolbar = BasicToolbar.create(this);
            m_toolbar.setVisible(true);
        } else {
            m_toolbar.setVisible(false);
            m_toolbar = null;
        }
        forcePanelToRedraw();
    }

    //======================================================================
    public void initializeNavigationToolbar() {
        // Any current toolbar is hidden and replaced; a null result from NavigationToolbar.create
        // leaves the panel without one.
        if (m_toolbar != null) {
            m_toolbar.setVisible(false);
            m_toolbar = null;
        }
        m_toolbar = NavigationToolbar.create(this, defaultNavigationToolbarItems());
        if (m_toolbar != null) {
            m_toolbar.setVisible(true);
        }
    }
    
    //=====================================================================================
    /** Overridden when toolbar items are required. */
    protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() {
        // No toolbar items at this level.
        return Collections.emptyList();
    }
    //====================================================

    //======================================================================
    public void rigEvents(RvPanel panelToListen)
    //======================================================================
    {
        // The scene graph manager of this canvas follows the events of panelToListen until
        // unRigEvents.
        canvas().getSceneGraphManager().rigEvents(panelToListen);
    }

    //======================================================================
    public void unRigEvents(RvPanel panelToListen)
    //======================================================================
    {
        canvas().getSceneGraphManager().unRigEvents(panelToListen);
    }
    
    
    
    /**
     * Determine whether the panel should react to move events - aka moving
     * the camera using the mouse.
     * 
     * This is true except if:
     * - the panel is not active
     * - the pie menu is being dragged or an edit action is on
     * 
     * @return true if the panel can be moved
     */
    public boolean canCurrentlyMoveByMouse() {
    	// With no current application state this check passes.
    	final boolean isDifferentActivePanel = RvAppState.ifCurrent(as -> as.activePanel() != this, false);
    	if (isDifferentActivePanel) {
    		return false;
    	}
    	
    	final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
    	final RvEditMode.ActionType actionType = RvUtil.defaultIfNull(editContextManager, m -> m.actionType, RvEditMode.ActionType.DEFAULT);
        final RvDEElement concernedItem = m_stateManager.selectedItemBeforeMousePressed;
        final boolean bConstraintModeIsOn = editContextManager.constraintModeIsOn();
        final boolean camembertIsDragged = editContextManager.camembertIsDragged;
        
        if (camembertIsDragged || isAnActionOn(bConstraintModeIsOn, actionType, concernedItem)) {
        	return false;
        }
        else {
        	return true;
        }
    }

//--------------------------------------------------------------------------------------------------------------------

    public void setBusy(boolean bIsBusy)
    { 
    }
    

    /**
     * Vrai si un élément modèle est en attente d'édition.
     */
    public boolean isTryingToEdit()
    {
		RvEditContextManager	ecm = RvEditContextManager.getCurrent();
		if (ecm.getTemplateItem() != null) return true;
    	return false;
    }

    /**
     * Vrai si une modification de structure est en cours.
     */
    public boolean isEditing()
    {
        RvEditContextManager ecm = RvEditContextManager.getCurrent();
        if (ecm.getStructureModificationManager() != null) return true;
        return false;
    }

    public void enableActionPanel(boolean enable)
    {
        // Stored even without an action pane; doLayout reads it.
        m_displayActionPanel = enable;
        if (m_actionPane != null)
            m_actionPane.setVisible(enable);
    }
    
    protected boolean displayActionPanel()
    {
        return m_displayActionPanel;
    }

    protected void focusItemOrPoint(RvDEElement pointOrElementToFocus)
    {
        if (pointOrElementToFocus == null) {
            // Without element the FOV becomes three times its minimum; otherwise the canvas tries
            // to fit the element in view.
            canvas().setFieldOfView(canvas().fieldOfViewMin() * 3.0);
            return;
        }
        canvas().tryToFitInFOV(pointOrElementToFocus);
    }


    public void lookNorth()
    {
    }

    /**
     * Reset de la vue selon le mouvement de caméra demandé. Cette méthode récupère la bounding box
     * de la sélection, ou à défaut de la scène courante, l'exprime en coordonnées communes, puis
     * la transmet à la méthode qui s'occupe de recaler l'affichage.
     *
     * @param camMov un des mouvements de caméra caractéristiques.
     */
    public void resetView(CanvasMovements camMov)
    {
        // Relative movements need no bounding box and rely on the pivot and sighting distance.
        // Otherwise the selection's bounding influence, moved to the common system by its
        // project's matrix, or the box of the displayed items with a null matrix, is used, and an
        // invalid box stops the reset.
        if (camMov.isRelative())
        {
            resetView(camMov, null); 
            return; 
        }
        
        RvDEElement			selectedElement		= RvSelectionManager.getSelectedElement();
        RvBoundingBox		bboxInDataSystem	= canvas().getSceneGraphManager().getCurrentDisplayedItemsBB(true, null);
        Matrices.Mat4d		matDataToCommon		= null;
        if (selectedElement != null)
        {
            matDataToCommon 	= selectedElement.getRelatedProject() != null ? selectedElement.getRelatedProject().getMatDataToCommon(false) : null;
            bboxInDataSystem	= selectedElement.getBoundingInfluence();
        }
        if (!RvBoundingBox.isValid(bboxInDataSystem)) 
            return;		/* No selection, no scene, nothing to return. */

        RvBoundingBox		bboxInCommonSystem = bboxInDataSystem.getTransformedBoundingBox(matDataToCommon);
        if (!RvBoundingBox.isValid(bboxInCommonSystem)) 
            return;		/* Invalid bounding box. */
       
        resetView(camMov, bboxInCommonSystem);
    }

    /**
     * Recale l'affichage selon le mouvement de caméra demandé. Sans bounding box, l'oeil est placé
     * à partir de la distance de visée et du pivot de rotation courants.
     * @param camMov un des mouvements de caméra caractéristiques.
     * @param bboxInCommonSystem la bounding box en coordonnées communes dans laquelle se recadrer, ou null.
     */
    void resetView(CanvasMovements camMov, RvBoundingBox bboxInCommonSystem)
    {
        RvCanvas3D 			canvas 	= canvas();
        // The movement derives its target matrix from the current look-at.
        Matrices.Mat4d		current	= canvas.getLookAt(null);
        Matrices.Mat4d		matrix	= camMov.getMatrix(current);
        Points.Point3d EyePoint;
        Points.Point3d PivotPoint;

        // With a box, the eye is placed from it and the pivot is its center; without, the pivot is
        // the selection's center or the current pivot, while the eye comes from the current pivot
        // and sighting distance.
        if (bboxInCommonSystem != null)		/* boundingbox imposée. */
        {
            EyePoint	= camMov.getEyePosition(bboxInCommonSystem, matrix);
            PivotPoint = bboxInCommonSystem.center();
        }
        else
        {
            RvDEElement 	selectedElement = RvSelectionManager.getSelectedElement();
            if (selectedElement != null)
                PivotPoint = selectedElement.getCenterBB().toPoint3d();
            else
                PivotPoint = canvas.getRotationPivot(null);
            EyePoint	= camMov.getEyePosition(matrix, canvas.distVisee(), canvas.getRotationPivot(null));
        }
        // The eye goes from the current user coordinate system to the common system when that
        // system has a matrix, then becomes the translation, and its distance to the pivot the new
        // sighting distance; a null eye leaves the movement's translation as it is.
        IRvCoordinateSystem		UCS	= RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
        
        Matrices.Mat4d		matSystemToCommon = UCS.getProject().getMatSystemToCommon(UCS.getSystemName(), false);
        if (EyePoint != null)
        {
            if (matSystemToCommon != null)
            {
                matSystemToCommon.transform(EyePoint);	/* EyePoint ramené en coordonnées communes. */
            }
            matrix.setTranslation(EyePoint.toVector3d());

            final double distance = RvUtilGeom.distance(EyePoint,PivotPoint);
            canvas.setDistVisee((float)distance);
            canvas.setRotationPivot(PivotPoint,null);
        }
        // The look-at is applied in every case, then the application state hears of the camera
        // move and a redraw is scheduled.
        canvas.setLookAt(matrix,null,true);

        /* On prévient l'application qu'il s'est produit un déplacement de la caméra. */
        RvAppState.ifCurrent(as->as.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, canvas.panel()));
        forcePanelToRedraw();
    }
}
