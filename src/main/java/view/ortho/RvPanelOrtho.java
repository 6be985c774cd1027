/*
 * Shows a top-down orthographic 3D view of a 2D site level and keeps it in step with the site
 * structure node the panel is hooked to. Each enabled geo-referenced map of that node becomes an
 * image plane under one transform group, which carries the project's data-to-common matrix. The
 * camera sits at a fixed altitude and looks straight down the y axis. Its screen scale comes from
 * the main map's extent and the canvas size. Centering can be deferred: a Runnable kept in
 * m_runCenterZoom runs through centerZoomNow once map images load or a locator changes, and
 * setCenterPosAndScale stores itself again while the canvas is not yet laid out. Per-node display
 * parameters (scale, center, altitudes) live in the project and are written back after mouse
 * release and zoom. Dropped equirectangular images create stations, and dropped tree-table model
 * nodes spawn into the panel.
 */
package view.ortho;

import app.RvEvent;
import app.RvPovChangedEvent;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemEvent;
import app.model.RvModelStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteMap;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import io.project.IRvProject;
import io.vector.RvStructureVector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.filechooser.FileNameExtensionFilter;

import notifications.IRvNotification;

import object.misc.RvPovItem;

import org.apache.commons.math3.exception.ZeroException;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Screen3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;
import pov.StationType;

import resource.ImageResource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvUtilFile;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.georef.RvMapGeoRef;
import util.graphics.RvDisplayManagerTopView2D;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingManager;
import util.units.UnitOfLength;

import view.gen.CameraManipulator;
import view.gen.NavigationToolbar;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvScenegraphHelper;

/**
 * Panel 3D pour la vue/manipulation 2D des stations et maps.
 *
 */
public class RvPanelOrtho extends RvPanel implements ActionListener {
	/**
	 * Near and far clip planes given to the canvas in initialize; the far value of 10000 covers
	 * the 9000 gap between ALTITUDE_CAMERA (5000) and planeImageAltitude (-4000).
	 */
	private final static double frontClipDistance = 0.01;
	private final static double backClipDistance = 10000;
	private final static Color backgroundColor = new Color(255, 255, 255);

	/**
	 * Position and size read from configuration in the constructor; getScreenScaleThatFits treats
	 * a canvas whose width or height still equals these defaults as not yet laid out, and returns
	 * 0.
	 */
	private int[] m_screenPosDefault = new int[2];
	private int m_widthDefault = 500;
	private int m_heightDefault = 500;

	/**
	 * Starting screen scale of the view, also returned by getScreenScaleWholeMap when no node is
	 * hooked or no main map exists.
	 */
	public final static double defaultScreenScale = 0.5;
	public final static double ALTITUDE_STATION_FOV = 100;
	public final static double ALTITUDE_STATION_EYE = 110;
	/**
	 * Y coordinate the camera is moved to; y is the altitude axis, because initialize points the
	 * view along -y.
	 */
	public final static double ALTITUDE_CAMERA = 5000;

	/**
	 * Altitude passed to RvSiteMap.getShapeBG, which puts the map image planes 9000 below the
	 * camera.
	 */
	public final static double planeImageAltitude = -4000;

	private RvPanel m_parentPanel = null;
	/**
	 * Maps built by recalculateSiteMaps, one for each enabled geo ref in the node's key order;
	 * null until then and after unuseSiteMaps.
	 */
	private List<RvSiteMap> m_siteMaps = null;
	/**
	 * Parallel to m_siteMaps: for each map, the branch-group child count just before its shape
	 * could be added, that is the index its shape takes when one is created.
	 */
	private List<Integer> m_siteMapIndices = null;
	/**
	 * Map whose geo ref is the hooked node's mainGeoRef; it drives image size, pixel size, default
	 * center, fitting and camera alignment, and most of those fall back when it is null.
	 */
	private RvSiteMap m_mainSiteMap = null;
	/**
	 * Keys are structure vector names and values the RvStructureVector taken from the app state;
	 * createVectorStructures() hands each one back before dropping the manager.
	 */
	private RvConfigurationManager m_structureVectorsMgr = null;
	private boolean m_bDrawSiteMap = true;
	/**
	 * When false, setCenterPosAndScale changes only the scale and leaves the camera position
	 * alone.
	 */
	private boolean m_bAllowTranslate = true;
	/**
	 * Holds the map shapes; its children are removed and added again after the scene is live,
	 * which needs the capabilities set in initialize.
	 */
	private BranchGroup m_siteMapsBranchGroup;
	/**
	 * Its transform is set to the project's data-to-common matrix, so map shapes built in data
	 * coordinates land in the common system.
	 */
	private TransformGroup m_siteMapsTransformGroupRoot;
	private boolean m_bWithBackButton = false;

	public boolean drawSiteMap() { return m_bDrawSiteMap; }
	/**
	 * Returns early when the value is unchanged, so no repaint happens for a no-op call.
	 */
	public void setDrawSiteMap(final boolean val) {
		if (m_bDrawSiteMap == val) {
			return;
		}
		m_bDrawSiteMap = val;
		repaint();
	}

	public RvPanel parentPanel() {
		return m_parentPanel;
	}

	/**
	 * Pending centering action, at most one: each schedule call replaces the previous one, and
	 * centerZoomNow clears it before running it.
	 */
	@Nullable protected Runnable m_runCenterZoom = null;

	/** used to enable/disable DND */
	protected static boolean s_bAllowDND = false;

	/**
	 * Null when no node is hooked; otherwise the node's own top-view display manager.
	 */
	public RvDisplayManagerTopView2D getDisplayManager() {
		final RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null) { return null; }
		return hookedNode.displayManagerTopView2D();
	}

	/**
	 * Pixel width of the main map image; 512 when a node is hooked but no image is loaded, and 0
	 * with no hooked node.
	 */
	private int getMainSiteMapWidth() {
		if (m_mainSiteMap != null && m_mainSiteMap.hasImage()) {
			return m_mainSiteMap.width();
		}
		if (getHookedNode() != null) {
			return 512;
		}
		return 0;
	}
	/**
	 * Same rule as getMainSiteMapWidth, for the height.
	 */
	private int getMainSiteMapHeight() {
		if (m_mainSiteMap != null && m_mainSiteMap.hasImage()) {
			return m_mainSiteMap.height();
		}
		if (getHookedNode() != null) {
			return 512;
		}
		return 0;
	}

	/**
	 * Metres per pixel, the inverse of the map's pixels per metre: 4 px/m gives 0.25 m; without a
	 * main map it returns 2.
	 */
	public double pixelSizeInMeters() {
		if (m_mainSiteMap != null) {
			return 1.0 / m_mainSiteMap.getPixelsPerMeter();
		}
		return 2; // value by default
	}

	/**
	 * Gets the hooked node's display parameters from its project, creating and storing them on the
	 * first call so later calls reuse them; null when no node is hooked.
	 */
	public RvConfigurationManager getCurrentDisplayParameters() {
		RvConfigurationManager nodeDisplayParams = null;
		final RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null) { return null; }

		final RvProject project = RvProjectManager.getRelatedProject(hookedNode, RvProject.class);
		nodeDisplayParams = project.getSSNodeDisplayParameters(hookedNode);
		if (nodeDisplayParams == null) {
			nodeDisplayParams = new RvConfigurationManager();
			// Can be 0 when the canvas is not yet laid out; centerToFit then passes 0 on, and
			// setCenterPosAndScale takes that as "choose the scale automatically".
			final double screenScale = this.getScreenScaleWholeMap();
			nodeDisplayParams.setConfigurationItem("SCREEN_SCALE", screenScale);
			Point3d centerCommon = new Point3d();
			// Without a main map the stored center stays at the origin.
			if (m_mainSiteMap != null) {
				centerCommon = m_mainSiteMap.getCoordinates(
						getMainSiteMapWidth() / 2.0,
						getMainSiteMapHeight() / 2.0,
						ALTITUDE_CAMERA);
			}

			nodeDisplayParams.setConfigurationItem("CENTER", centerCommon); // Initialize center common to the center of the whole image
			nodeDisplayParams.setConfigurationItem("DEFAULT_ALTITUDE", hookedNode.getDefaultAltitudeInDataSystem());
			nodeDisplayParams.setConfigurationItem("CURRENT_ALTITUDE", hookedNode.getCurrentAltitudeInDataSystem());
			project.setSSNodeDisplayParameters(hookedNode, nodeDisplayParams);
		}
		return nodeDisplayParams;
	}

	/**
	 * Converts the main map's pixel size to metres and fits it to the canvas: 2000x1000 px at 10
	 * px/m gives 200x100 m. Returns 0 while the canvas is not laid out.
	 */
	public double getScreenScaleWholeMap() {
		final RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null) { return defaultScreenScale; }

		if (m_mainSiteMap == null) {
			return defaultScreenScale;
		}

		final float scale = (float) (1.0 / m_mainSiteMap.getPixelsPerMeter());

		final float wInPixels = getMainSiteMapWidth();
		final float hInPixels = getMainSiteMapHeight();
		final float wInMeters = wInPixels * scale;
		final float hInMeters = hInPixels * scale;

		return getScreenScaleThatFits(wInMeters, hInMeters);
	}

	/**
	 * Lets the project record the canvas's current view state under the hooked node; does nothing
	 * with no hooked node.
	 */
	public void updateCurrentNodeDisplayParameters() {
		final RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null) { return; }
		final RvProject project = RvProjectManager.getRelatedProject(hookedNode, RvProject.class);
		project.updateSSNodeDisplayParameters(hookedNode, m_canvas);
	}

	/**
	 * Removes the map shapes, deallocates every map and clears the lists and main map. A failure
	 * while removing children is only logged, so deallocation still runs.
	 */
	public void unuseSiteMaps() {
		if (m_siteMapsBranchGroup != null) {
			try {
				m_siteMapsBranchGroup.removeAllChildren();
			} catch (Exception e) {
				Rvlog.logger.warn("An error occured while removing unused sitemaps : " + Rvlog.toString(e));
			}
		}
		if (m_siteMaps != null) {
			for (RvSiteMap siteMap : m_siteMaps) {
				siteMap.deallocate();
			}
		}
		m_siteMaps = null;
		m_siteMapIndices = null;
		m_mainSiteMap = null;
	}

	/**
	 * Constructeur standard.
	 *
	 * @param appState         l'objet appState
	 * @param acquisitionKey   la clé d'acquisition concernée par ce panel, si existe
	 * @param contentMode      Le mode de contenu du panel
	 */
	public RvPanelOrtho(final RvAppState appState, final RvAppState.PanelContentMode contentMode, final String acquisitionKey) {
		// The super call passes the top-view frame type; the remaining steps configure the canvas
		// before initialize builds the scene graph.
		super(appState, false, true, RvAppState.FrameType.TOP_VIEW);
		setVisibleLoadInfoPane(false);
		m_contentMode = contentMode;

		setCustomName("ORTHO");

		/*** Get view boundaries ***/
		final RvConfigurationManager man = getAppState().configurationManager();
		// No fallback is given here, and setBounds below reads two entries, so the configuration
		// must provide this array.
		m_screenPosDefault = man.get("3DVIEW SCREEN POS DEFAULT", int[].class);
		m_widthDefault     = man.getInt("3DVIEW WIDTH DEFAULT", 500);
		m_heightDefault    = man.getInt("3DVIEW HEIGHT DEFAULT", 500);

		// Unlocks the camera position so it can pan and center; the grid is hidden because the
		// maps supply the ground.
		canvas().setLockPosition(false);

		canvas().getNavigationHelper().setShowGrid(false);

		setAllowItemSelection(true);
		setAllowItemEdition(true);

		setAdjustCursorOnMouseMove(true);

		/*** Set lighting ***/
		canvas().setWithDirectionalLights(true);
		canvas().setLightIntensity(0.7F);

		canvas().setWithDirectionalLights(true);
		canvas().setLightIntensity(0.7F);

		setShowCursor3D(true);

		// In orthographic mode the wheel changes the screen scale rather than moving the eye.
		setMouseWheelMoveMode(MouseWheelMove.CHANGE_SCREEN_SCALE);

		/*** Initialize the display ***/

		initialize();

		/*** Adjust positions ***/
		setBounds(m_screenPosDefault[0], m_screenPosDefault[1], m_widthDefault, m_heightDefault);

		// Bird's-eye manipulation fits the fixed look-down camera.
		setMovementType(CameraManipulator.ManipTypes.BIRDS_EYE);
	}

	/*----------------------------------------INIT----------------------------------------*/

	/**
	 * Initialisation 3D.
	 */
	private void initialize() {
		// Builds the map branch of the scene graph under the canvas's misc group, then configures
		// projection, layout and the initial downward look-at.
		final TransformGroup miscGroupTG = m_canvas.miscGroupTG();

		// TG for site maps
		m_siteMapsTransformGroupRoot = RvScenegraphHelper.createTG("SITEMAPS TRANSFORMGROUP", true);
		// Transform writes are allowed so recalculateSiteMaps can set the data-to-common matrix
		// later.
		m_siteMapsTransformGroupRoot.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		miscGroupTG.addChild(m_siteMapsTransformGroupRoot);

		// Branch group for sitemaps
		m_siteMapsBranchGroup = new BranchGroup();
		m_siteMapsBranchGroup.setPickable(true);
		// Java 3D capabilities must be set before the group becomes live; without detach and
		// children write/extend, unuseSiteMaps and recalculateSiteMaps could not change the map
		// shapes afterwards.
		m_siteMapsBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		m_siteMapsBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_siteMapsBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_siteMapsTransformGroupRoot.addChild(m_siteMapsBranchGroup);

		/*** Set canvas specificities ***/
		m_canvas.setFrontClipDistance(frontClipDistance);
		m_canvas.setBackClipDistance(backClipDistance);
		m_canvas.setBackgroundColor(backgroundColor);
		// With orthographic projection, zoom is driven only by the screen scale, which is why the
		// scale methods below matter.
		m_canvas.setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
		m_canvas.getView().setScreenScale(defaultScreenScale);

		// Attached only after the map branch is built, so the group is live with its capabilities
		// already set.
		canvas().addRootToUniverse(false);
		canvas().setPickCanvas();

		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, canvas());

		if (keyplan() != null) {
			keyplan().setVisible(false);
		}

		// Eye at the origin looking toward (0,-1,0) with z up: the camera looks down the altitude
		// axis and z points up on screen.
		final Point3d eye = new Point3d(0, 0, 0);
		final Point3d point = new Point3d(0, -1, 0);
		final Vector3d up = new Vector3d(0, 0, 1);
		m_canvas.setLookAt(eye, null, point, null, up, null, true, true);
	}

	/*--------------------------------------------------------------------------------------*\
	 *                                    Utilities
	\*--------------------------------------------------------------------------------------*/

	@Override
	protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() {
		// Items are shown in list order; SEPARATOR splits the view controls from the display
		// toggles.
		final List<NavigationToolbar.NavigationItem> defaultNavItems = new ArrayList<>();
		defaultNavItems.add(NavigationToolbar.NavigationItem.ZOOM);
		defaultNavItems.add(NavigationToolbar.NavigationItem.RESET_VIEW);
		defaultNavItems.add(NavigationToolbar.NavigationItem.SEPARATOR);
		defaultNavItems.add(NavigationToolbar.NavigationItem.DISPLAY_STATIONS);
		defaultNavItems.add(NavigationToolbar.NavigationItem.FOREIGN_STATIONS);
		defaultNavItems.add(NavigationToolbar.NavigationItem.DISPLAY_AUTOLOAD);
		return defaultNavItems;
	}

	@Override public void actionPerformed(final ActionEvent e) {
	}

	/**
	 * Merges the displayed stations of the old and new locators' projects, rebuilds the shape of
	 * the item holding each locator (identity match, first match only), then runs any pending
	 * centering.
	 */
	@Override
	public void locatorChangedInPanelPointOfView(final RvPovChangedEvent e) {
		final RvLocator oldLocator = e.locOld;
		final RvLocator newLocator = e.locNew;

		final IRvProject oldLocatorProject = RvProjectManager.getRelatedProject(oldLocator);
		final IRvProject newLocatorProject = RvProjectManager.getRelatedProject(newLocator);

		final Set<RvPovItem> currentlyDisplayedStations_oldProject = m_canvas.getDisplayedStationsCopy(oldLocatorProject);
		final Set<RvPovItem> currentlyDisplayedStations_newProject = m_canvas.getDisplayedStationsCopy(newLocatorProject);
		List<RvPovItem> currentlyDisplayedStations = new ArrayList<>();
		if (!RvUtil.isNullOrEmpty(currentlyDisplayedStations_oldProject)) currentlyDisplayedStations.addAll(currentlyDisplayedStations_oldProject);
		if (!RvUtil.isNullOrEmpty(currentlyDisplayedStations_newProject)) currentlyDisplayedStations.addAll(currentlyDisplayedStations_newProject);

		// The list is never null here, so only the locator tests matter; an empty list just skips
		// the loop.
		if (oldLocator != null && currentlyDisplayedStations != null) {
			for (final RvPovItem povItem : currentlyDisplayedStations) {
				if (povItem.locator() == oldLocator) {
					povItem.makeShapeObsolete();
					povItem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
					break;
				}
			}
		}

		if (newLocator != null && currentlyDisplayedStations != null) {
			for (final RvPovItem povItem : currentlyDisplayedStations) {
				if (povItem.locator() == newLocator) {
					povItem.makeShapeObsolete();
					povItem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
					break;
				}
			}
			// Both branches run the pending centering, so a scheduled center and zoom goes ahead
			// on any locator change.
			centerZoomNow();
		} else {
			centerZoomNow();
		}
	}

	@Override
	public void locatorMovedInPanelPointOfView(final RvEvent e) {
	}

	/**
	 * Fin du clic souris.
	 */
	@Override protected void resumeMouseReleased() {
		// After a mouse gesture, the new center and scale are written to the node's stored
		// parameters so they survive a later centerToFit.
		super.resumeMouseReleased();
		updateCurrentNodeDisplayParameters();
    }

	/**
	 * A null center falls back to the stored CENTER, and a missing stored scale stays at 0, which
	 * means automatic. With no parameters and a null center, centerTo does nothing.
	 */
	public void centerToFit(final Point3d center, final IRvProject centerRefProject) {
		final RvConfigurationManager nodeDisplayParams = getCurrentDisplayParameters();
		Point3d centerToConsider = center;
		double screenScale = 0.0;
		if (nodeDisplayParams != null) {
			if (center == null) {
				centerToConsider = (Point3d) nodeDisplayParams.getConfigurationItem("CENTER");
			}
			if (nodeDisplayParams.containsConfigurationItem("SCREEN_SCALE")) {
				screenScale = ((Double) nodeDisplayParams.getConfigurationItem("SCREEN_SCALE")).doubleValue();
			}
		}
		centerTo(centerToConsider, centerRefProject, screenScale);
	}

	/**
	 * Returns current eye position in the panel.
	 *
	 * @return Point3d
	 */
	public Point3d getEye() {
		// Only the eye slot is requested from the canvas; the other look-at outputs are passed as
		// null.
		final Point3d eye = new Point3d();
		m_canvas.getLookAtParameters(null, eye, null, null);
		return eye;
	}

    /**
	 * Centre le panel sur une position et un scale en metres.
	 *
	 * @param center
	 * @param projRef
	 */
    public boolean centerTo(@Nullable final Point3d center, @Nullable final IRvProject projRef, final double scaleFit) {
    	// Returns false without touching the view or any pending action when there is no center.
    	if (center == null) return false;
		return setCenterPosAndScale(center, projRef, scaleFit);
	}

	/**
	 * The hooked node's project takes precedence; the parent's choice is used only when no node is
	 * hooked.
	 */
	@Override protected RvProject getProjectRelatedToCurrentDisplay() {
		final RvSiteStructureNode node = getHookedNode();
		if (node != null) { return RvProjectManager.getRelatedProject(node, RvProject.class); }
		return super.getProjectRelatedToCurrentDisplay();
	}

	public RvSiteStructureNode siteStructureNode() { return getHookedNode(); }

	/**
	 * Clamps the current scale so the view spans between atLeast and atMost metres; a larger span
	 * means a smaller scale, so atMost gives the lower bound. If the canvas is not laid out, both
	 * bounds are 0, newScale becomes 0 and setCenterPosAndScale falls back to automatic scaling.
	 */
	public boolean setCenterPositionAndFit(final Point3d center,
	                                       final IRvProject centerRefProject,
	                                       final float atLeast,
	                                       final float atMost)
	{
		final double minScale = getScreenScaleThatFits(atMost, atMost);
		final double maxScale = getScreenScaleThatFits(atLeast, atLeast);
		final double currentScale = getCurrentScale();

		final double newScale = Math.max(
				Math.min(currentScale, maxScale)
				, minScale);

		return setCenterPosAndScale(center, centerRefProject, newScale);
	}

	public void scheduleCenterPosAndScale(@Nullable final Point3d center,
	                                      @Nullable final IRvProject centerRefProject,
	                                      final double mtxScale)
	{
		// Captures the arguments so the centering can run later through centerZoomNow.
		scheduleCenterPosAndScale(() -> setCenterPosAndScale(center, centerRefProject, mtxScale));
	}

	/**
	 * Centrage et zoom of the panel. This action is schedule to be run when it becomes possible.
	 */
	public void scheduleCenterPosAndScale(@Nullable final Runnable toRun) {
		// Overwrites any earlier pending action; passing null cancels it.
		m_runCenterZoom = toRun;
	}

	/**
	 * Centre le panel sur une position + zoom (scale) (en metres).
	 *
	 * @param center Centre
	 * @param mtxScale mtxScale (eye pos & rot imposee)
	 */
	public boolean setCenterPosAndScale(@Nullable final Point3d center,
	                                    @Nullable final IRvProject centerRefProject,
	                                    final double mtxScale)
	{
		// This call supersedes any pending action; clearing it first also keeps the reschedule at
		// the end from being lost.
		if (hasRunCenterZoom()) {
			m_runCenterZoom = null;
		}

		Rvlog.logger.debug("[2D map] Moving 2D view to " + center + " " + mtxScale);

		// Stoppe le renderer
		m_canvas.stopRenderer();

		// The center comes in the reference project's data system; with a null center and a main
		// map, the image center is used instead.
		Point3d centerToConsider = IRvProject.data2Common(center, centerRefProject);

		if (centerToConsider == null && m_mainSiteMap != null) {
			int w = getMainSiteMapWidth();
			int h = getMainSiteMapHeight();
			centerToConsider = new Point3d(m_mainSiteMap.getCoordinates(
					w / 2.0,
					h / 2.0,
					ALTITUDE_CAMERA));
		}

		// Deplace au centre
		if (m_bAllowTranslate) {
			if (centerToConsider != null) {
				// Keeps x and z and forces y to ALTITUDE_CAMERA, so the camera height never
				// follows the given point.
				Point3d ptCenterFixedAltitude = new Point3d(centerToConsider.x, RvPanelOrtho.ALTITUDE_CAMERA, centerToConsider.z);
				m_canvas.moveTo(ptCenterFixedAltitude, null, false);
			}
		}

		double screenScale;
		// A non-positive mtxScale means automatic: the close-up scale when a close-up diameter is
		// set, otherwise the scale fitting the whole map.
		if (mtxScale > 0) {
			screenScale = mtxScale;
		} else {
			if (RvDisplayManagerTopView2D.getDefault().getDiamCloseUp() > 0) {
				screenScale = getScreenScaleCloseUp();
			} else {
				screenScale = getScreenScaleWholeMap();
			}
		}

		if (screenScale > 0) {
			m_canvas.setParallelProjectionScreenScale(screenScale);

			// sync to config
			updateCurrentNodeDisplayParameters();

			// start renderer
			m_canvas.startRenderer();

		} else {
			// A scale of 0 comes from an unsized canvas; the original data-system center and the 0
			// scale are stored, so the next run chooses the scale again.
			Rvlog.logger.debug("[2D map] Could not auto-fit to canvas, try again later.");
			m_canvas.startRenderer();
			this.scheduleCenterPosAndScale(center, centerRefProject, screenScale);
			return false;
		}

		return true;
	}

	@Override
	public boolean canCurrentlyMoveByMouse() {
		// Mouse panning is refused while a point-of-view item is highlighted, as well as whenever
		// the parent refuses it.
		if (m_stateManager.highlightedPovItem != null || !super.canCurrentlyMoveByMouse()) return false;
		return true;
	}


	/**
	 * Rebuilds the maps of the hooked node and aligns the camera to the main one. The returned
	 * future gives whether the last map with an existing image loaded it, and is already false
	 * when no node, no key list or no existing image is found.
	 */
	public CompletableFuture<Boolean> recalculateSiteMaps(final boolean bRefresh) {
		CompletableFuture<Boolean> cf = CompletableFuture.completedFuture(false);
		unuseSiteMaps();
		final RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null) { return cf; }

		final Map<String, RvMapGeoRef> mapGeoRefManager = hookedNode.mapGeoRefManager();
		final List<String> mapKeyOrderedList = hookedNode.mapKeyOrderedList();
		if (mapKeyOrderedList == null) return cf;

		m_siteMaps = new ArrayList<>();
		m_siteMapIndices = new ArrayList<>();
		// Starts from the current child count, normally 0 after unuseSiteMaps has emptied the
		// group.
		int indexInGroup = m_siteMapsBranchGroup.numChildren();
		for (String key : mapKeyOrderedList) {
			RvMapGeoRef mapGeo = mapGeoRefManager.get(key);
			if (mapGeo.isEnabled()) {
				RvSiteMap siteMap = new RvSiteMap(hookedNode, mapGeo);
				m_siteMaps.add(siteMap);
				m_siteMapIndices.add(indexInGroup);
				if (mapGeo == hookedNode.mainGeoRef()) {
					m_mainSiteMap = siteMap;
				}
				siteMap.launchLoadingTasks();
				final ImageResource image = siteMap.image();
				if (image != null && image.exists()) {
					// Each existing image replaces the future, so only the last one in key order
					// decides the result.
					cf = image.loadAsync().thenApply(Objects::nonNull);
				}
				BranchGroup siteMapBG = siteMap.getShapeBG(planeImageAltitude, m_canvas);
				if (siteMapBG != null) {
					m_siteMapsBranchGroup.addChild(siteMapBG);
					indexInGroup++;
				}
			}
		}

		final IRvProject refProject = hookedNode.getRelatedGroupStructure().getRelatedProject();
		final Mat4d matDataToGlobal = refProject.getMatDataToCommon(false);
		final Transform3D t = new Transform3D();
		// With no data-to-common matrix, identity is used, which leaves map shapes in data
		// coordinates.
		t.set(matDataToGlobal != null ? matDataToGlobal : RvMatrixTransformation.getIdentity4dByRef());
		m_siteMapsTransformGroupRoot.setTransform(t);
		// Rotation only: the eye stays where it is while the view turns to match the main map's
		// axes.
		this.rotateToKeepImageAligned(false);
		return cf;
	}

	@Override public String customName() {
		// Shows the parent panel's name, so several ortho panels can be told apart.
		return "ORTHO - " + (m_parentPanel != null ? m_parentPanel.customName() : "(no parent)");
	}

	public void setParentPanel(final RvPanel panel) {
		m_parentPanel = panel;
	}

	public double getCurrentScale() {
		// The orthographic screen scale is the current zoom; setCenterPositionAndFit clamps it.
		return m_canvas.getParallelProjectionScreenScale();
	}

	public void applySiteLevel(final RvSiteStructureNode siteStructureNode) {
		applySiteLevel(siteStructureNode, null, null);
	}
	/**
	 * Hooking to a different node drops the old maps first. Non-2D levels stop after the hook; 2D
	 * levels schedule centering, reload maps, structure vectors and stations, and build the
	 * toolbar unless the key marks a keyplan.
	 */
	public void applySiteLevel(final RvSiteStructureNode node, final Point3d center, final IRvProject centerRefProject) {
		if (getHookedNode() != node) {
			hookToNode_DUM(node);
			unuseSiteMaps();
		}

		if (node == null || !node.isSiteLevel2D()) {
			return;
		}
		final List<String> acquisitionKeys = node.acquisitionKeys();
		// Only a level with exactly one acquisition key makes it the current key.
		if (acquisitionKeys != null && acquisitionKeys.size() == 1) {
			m_appState.setCurrentAcquisitionKeySiteLevelPanel(acquisitionKeys.get(0), true);
		}

		scheduleLookAtAndLoadMaps(center, centerRefProject);

		createVectorStructures();

		createVectorStructures(node);

		updateStations();

		if (!customKey().startsWith("KEYPLAN")) {
			initializeNavigationToolbar();
		}
	}

	/**
	 * The centering is scheduled before the maps load because thenAccept may run at once on an
	 * already-completed future, and centerZoomNow would then find nothing to run.
	 */
	private void scheduleLookAtAndLoadMaps(
			final Point3d center,
			final IRvProject centerRefProject)
	{
		// Passe le premier centrage
		scheduleCenterPosAndScale(() -> {
			if (center == null) {
				// Without a given center, the first centering fits the whole main image; otherwise
				// it centers there with an automatic scale (-1).
				fitToImage();
			} else {
				setCenterPosAndScale(center, centerRefProject, -1);
			}
		});

		// Defini les sitemaps et recentre
		recalculateSiteMaps(false).thenAccept(bImg -> {
			// If no image loaded, the pending centering stays stored until something else calls
			// centerZoomNow.
			if (!bImg) return;
			centerZoomNow();
		});
	}

	/**
	 * Efface la structure de vector actuellement utilisée par le panel
	 */
	private void createVectorStructures() {
		// Hands every structure vector back to the app state by key, then drops the manager so a
		// reload starts empty.
		if (m_structureVectorsMgr != null) {
			for (int i = 0; i < m_structureVectorsMgr.nbConfigurationItems(); ++i) {
				final String key = (String) m_structureVectorsMgr.configurationItemKey(i);
				m_structureVectorsMgr.setConfigurationItem(key, null);
				m_appState.unuseStructureVector(key);
			}
			m_structureVectorsMgr.removeAllConfigurationItems();
			m_structureVectorsMgr = null;
		}
	}

	/**
	 * Rechargement des vectors structures
	 */
	private void createVectorStructures(final RvSiteStructureNode node) {
		// Builds a new manager, takes each named structure vector whose file name the structure
		// knows (others are skipped), then invalidates all panels and loads the project's group
		// structure.
		final RvSiteStructure siteStructure = node.structure();
		final RvProject project = RvProjectManager.getRelatedProject(node, RvProject.class);

		// recharge les vectorstructures systematiques
		if (node.structureVectorNames() != null) {
			m_structureVectorsMgr = new RvConfigurationManager();
			for (String structVName : node.structureVectorNames()) {
				final String structVFN = siteStructure.structureVectorFilename(structVName);
				if (structVFN != null) {
					final RvStructureVector structV = m_appState.useStructureVector(structVName, structVFN);
					m_structureVectorsMgr.setConfigurationItem(structVName, structV);
				}
			}
		}
		canvas().invalidateAllPanels(m_appState);

		// reload groupe
		loadGroupStructure(project);
	}

	/**
	 * With true, the camera moves to the image center at camera altitude and rotates; with false,
	 * it only rotates about the current eye. Nothing happens when no main map exists.
	 */
	public void rotateToKeepImageAligned(final boolean bAutoFitCenter) {
		final RvCartesianSystem cartAutoFit = bAutoFitCenter ? getMainSiteMapCartesianSystem() : getMainSiteMapCartRotOnly();
		if (cartAutoFit != null) {
			m_canvas.setLookAt(
					cartAutoFit.getTransformInnerToParent(),
					null,
					false);
		}
	}

	/**
	 * Initiates the centering & zoom of the panel.
	 */
	public boolean centerZoomNow() {
		// The field is cleared before running, so an action that stores a new one (such as
		// setCenterPosAndScale failing) keeps it. Returns false when nothing was pending.
		if (!hasRunCenterZoom()) { return false; }
		final Runnable runCenterZoom = m_runCenterZoom;
		m_runCenterZoom = null;
		runCenterZoom.run();
		return true;
	}

	/**
	 * Is the panel centering & zoom scheduled to be run?.
	 *
	 * @return True if the panel is scheduled to trigger a scale&center.
	 */
	public boolean hasRunCenterZoom() {
		if (m_runCenterZoom != null) return true;
		return false;
	}

	private void updateStations() {
		// Until the canvas reports its projection ready, it forces a redraw and retries itself
		// after 35 ms; then it loads stations for every RvProject of the current project manager.
		if (!canvas().isProjectionReady()) {
			forcePanelToRedraw();
			RvPanelActionHelper.callLater(this::updateStations, TimeUnit.MILLISECONDS.toNanos(35), 0);
			return;
		}
		final List<RvProject> projects = RvProjectManager.getCurrent().getProjects(RvProject.class);
		for (RvProject subproject : projects) {
			loadStations(subproject);
		}
	}
	/**
	 * Donne la mapCartesianSystem de la map actuelle pour mettre à jour la caméra (Vector3d en MetresCommon)
	 */
	private RvCartesianSystem getMainSiteMapCartRotOnly() {
		// Samples three pixel points 1000 px apart at camera altitude to get the map's bottom and
		// left edge directions; origin at the current eye so only the view rotation changes.
		if (m_mainSiteMap == null) return null;

		final Point3d pTopLeft = m_mainSiteMap.getCoordinates(0, 0, ALTITUDE_CAMERA);
		final Point3d pBottomLeft = m_mainSiteMap.getCoordinates(0, 1000, ALTITUDE_CAMERA);
		final Point3d pBottomRight = m_mainSiteMap.getCoordinates(1000, 1000, ALTITUDE_CAMERA);

		Vector3d axisU = RvUtilGeom.vecteurUnitaire(pBottomLeft, pBottomRight); // axis u is parallel to bottom edge, in the bottom->right direction
		Vector3d axisV = RvUtilGeom.vecteurUnitaire(pBottomLeft, pTopLeft); // axis v is parallel to left edge, in the bottom->top direction
		final Vector3d axisN = RvUtilGeom.produitVectoriel(axisU, axisV);
		// V is recomputed as N x U so the axes are perpendicular even when the map's pixel grid is
		// skewed.
		axisV = RvUtilGeom.produitVectoriel(axisN, axisU);

		final RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setAxis(axisU, axisV, false, false);
		cartesian.setOrigin(getEye());
		return cartesian;
	}
	/**
	 * Donne la mapCartesianSystem de la map actuelle pour mettre à jour la caméra (Vector3d en MetresCommon)
	 */
	private RvCartesianSystem getMainSiteMapCartesianSystem() {
		// Builds the map-aligned system from the image corners at altitude 0, with its origin at
		// the image center raised to ALTITUDE_CAMERA; null when two corners coincide and no axis
		// can be made.
		if (m_mainSiteMap == null) { return null; }

		final int height = getMainSiteMapHeight();
		final int width = getMainSiteMapWidth();

		final Point3d pivotHautGauche = m_mainSiteMap.getCoordinates(0, 0, 0);                 // pivot -> top-left
		final Point3d pivotHautDroite = m_mainSiteMap.getCoordinates(width, 0, 0);              // pivot -> top-right
		final Point3d pivotBasGauche = m_mainSiteMap.getCoordinates(0, height, 0);             // pivot -> bottom-left
		final Point3d pivotBasDroite = m_mainSiteMap.getCoordinates(width, height, 0);          // pivot -> bottom-right

		Vector3d axisU = RvUtilGeom.vecteurUnitaire(pivotBasGauche, pivotBasDroite); // axis u is parallel to bottom edge, in the bottom->right direction
		Vector3d axisV = RvUtilGeom.vecteurUnitaire(pivotBasGauche, pivotHautGauche); // axis v is parallel to left edge, in the bottom->top direction
		if (axisU == null || axisV == null) {
			Rvlog.logger.error("Can't create cartesian system from 2 identical points!");
			return null;
		}
		final Vector3d axisN = RvUtilGeom.produitVectoriel(axisU, axisV);
		axisV = RvUtilGeom.produitVectoriel(axisN, axisU);

		// Midpoint of bottom-left and top-right, the image center even when the map is rotated.
		final Point3d ptEye = RvUtilGeom.centre(pivotBasGauche, pivotHautDroite);   // eye = the mean between bottom-left and top-right corners
		ptEye.setY(ALTITUDE_CAMERA);

		final RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setAxis(axisU, axisV, false, false);
		cartesian.setOrigin(ptEye);
		return cartesian;
	}

	public void setAllowTranslate(final boolean val) {
		m_bAllowTranslate = val;
	}

	public void setWithBackButton(final boolean val) {
		if (m_bWithBackButton == val) {
			return;
		}
		m_bWithBackButton = val;
		// Returns early when unchanged; otherwise shows or hides the inherited back button.
		m_backButton.setVisible(this.m_bWithBackButton);
	}

	public void setSiteLevel_DUM(final RvSiteStructureNode siteStructureNode) {
		// Only hooks the node; unlike applySiteLevel, maps, stations and vectors are not reloaded.
		hookToNode_DUM(siteStructureNode);
	}

	/**
	 * Centers on the main image's middle pixel at camera altitude and fits the whole image; the
	 * center's project is the hooked node structure's project, or null. Does nothing without a
	 * main map.
	 */
	public void fitToImage()
	{
		if (m_mainSiteMap == null) return;

		final float wInImagePixels = getMainSiteMapWidth();
		final float hInImagePixels = getMainSiteMapHeight();

		final RvSiteStructureNode node = getHookedNode();
		final IRvProject project = (node != null && node.structure() != null) ?
				node.structure().getProject() :
				null;

		final Point3d c = m_mainSiteMap.getCoordinates(wInImagePixels / 2., hInImagePixels / 2., RvPanelOrtho.ALTITUDE_CAMERA);

		fitInImage(wInImagePixels, hInImagePixels, c, project);
	}

	/**
	 * Requires a main map. The bounding box of the four corners measures a rotated map by its
	 * extent along x and z: a 100x100 m map turned 45 degrees spans about 141x141 m.
	 */
	public boolean fitInImage(
			final float wInImagePixels,
			final float hInImagePixels,
			final Point3d center,
			final IRvProject centerRefProject)
	{
		// Compute height and width in meters
		final Point3d topLeftCornerInMeters = m_mainSiteMap.getCoordinates(0, 0, RvPanelOrtho.ALTITUDE_CAMERA);
		final Point3d bottomRightCornerInMeters = m_mainSiteMap.getCoordinates(wInImagePixels, hInImagePixels, RvPanelOrtho.ALTITUDE_CAMERA);
		final Point3d topRightCornerInMeters = m_mainSiteMap.getCoordinates(wInImagePixels, 0, RvPanelOrtho.ALTITUDE_CAMERA);
		final Point3d bottomLeftCornerInMeters = m_mainSiteMap.getCoordinates(0., hInImagePixels, RvPanelOrtho.ALTITUDE_CAMERA);

		final RvBoundingBox bbInMeters = new RvBoundingBox();
		bbInMeters.add(topLeftCornerInMeters);
		bbInMeters.add(bottomRightCornerInMeters);
		bbInMeters.add(topRightCornerInMeters);
		bbInMeters.add(bottomLeftCornerInMeters);

		final float wInMeters = (float) bbInMeters.lengthX();
		final float hInMeters = (float) bbInMeters.lengthZ();

		final double scale = getScreenScaleThatFits(wInMeters, hInMeters);
		if (scale > 0) {
			return setCenterPosAndScale(center, centerRefProject, scale);
		} else {
			Rvlog.logger.warn("Could not determine scale that fit to canvas, try again later.");
			// Retries through fitToImage, so the retry recenters on the image center rather than
			// on the given center.
			scheduleCenterPosAndScale(this::fitToImage);
			return false;
		}
	}

	/**
	 * Fits a square whose side is the close-up diameter from the default top-view display manager.
	 */
	public double getScreenScaleCloseUp() {
		return getScreenScaleThatFits(
				RvDisplayManagerTopView2D.getDefault().getDiamCloseUp(),
				RvDisplayManagerTopView2D.getDefault().getDiamCloseUp()
		);
	}

	/**
	 * Renvoie 0 tant que le canvas a encore ses dimensions par défaut
	 *
	 * @param wInMeters
	 * @param hInMeters
	 * @return scale which fits in & still visible
	 */
	public double getScreenScaleThatFits(final float _wInMeters, final float _hInMeters) {
		// make dimensions positive and non-zero
		float wInMeters = _wInMeters, hInMeters = _hInMeters;
		// Negative sizes are flipped and zero sizes become 0.01 m, so the divisions below never
		// divide by zero.
		if (wInMeters < 0) wInMeters = -wInMeters;
		if (hInMeters < 0) hInMeters = -hInMeters;
		if (wInMeters == 0) wInMeters = 1.f / 100.f;
		if (hInMeters == 0) hInMeters = 1.f / 100.f;

		// mise aux dimensions de la zone d'affichage
		final double canvasWidth = canvas().getWidth();
		final double canvasHeight = canvas().getHeight();
		// Height 0, or a width or height equal to the configured default, counts as not yet shown
		// and gives 0; callers take 0 as "retry later".
		if (canvasHeight == 0 ||
				canvasHeight == m_heightDefault ||
				canvasWidth == m_widthDefault) {
			// defaults -> not initialized/shown -> return 0
			Rvlog.logger.debug("[2D map] canvas still has defaults: " + wInMeters + " " + canvasWidth);
			return 0;
		}
		final double canvasRatio = canvasWidth / canvasHeight;

		// view field in meters
		final Screen3D s = canvas().getScreen3D();
		// Java 3D gives the physical screen width in metres; the visible height follows from the
		// canvas aspect. Screen 0.5 m and canvas 1000x500 give a height of 0.25; fitting 200x100 m
		// gives 0.0025 for both, and the smaller value is returned so both dimensions fit.
		final double screenWidth = s.getPhysicalScreenWidth() * 1;
		final double screenHeightReal = screenWidth / canvasRatio;

		final double scaleW = screenWidth / (double) wInMeters;
		final double scaleH = screenHeightReal / (double) hInMeters;
		return Math.min(scaleW, scaleH);
	}

	@Override public double computeScaleZoomValue(final double zoomStep) {
		final double fovMin = canvas().fieldOfViewMin();
		final double fovMax = canvas().fieldOfViewMax();

		// A zero step throws ZeroException before any division by it.
		if (zoomStep == 0) { throw new ZeroException(); }
		final double scaleFactor;
		if (Feature.TOUCH_SCREEN.isAvailable()) {
			// On touch screens the factor is (fovMin/fovMax)^(1/zoomStep): a ratio of 0.25 with
			// step 2 gives 0.5. Otherwise a fixed increment factor is used.
			scaleFactor = Math.pow(fovMin / fovMax, 1. / zoomStep);
		} else {
			scaleFactor = this.fovIncrementScaleFactor();
		}
		return scaleFactor;
	}

	/**
	 * Divides the scale by the factor, so a factor above 1 shows more ground: 0.01 with factor 2
	 * becomes 0.005. The result is then stored in the node's parameters.
	 */
	public void applyZoom(final double inflateFactor) {
		m_canvas.setParallelProjectionScreenScale(
				m_canvas.getParallelProjectionScreenScale() / inflateFactor
		);

		updateCurrentNodeDisplayParameters();
	}

	public void acknowledgeAcquisitionKeyChange(final String acquisitionKey) { }

	public void acknowledgeRepaintLocators(final RvLocator quitted, final RvLocator arrived) {
		final RvSiteStructureNode ssnode = getHookedNode();
		// Only when the hooked level holds either locator does it rebuild the shape of every
		// point-of-view item under the node; the callback returns true for each node.
		if (ssnode != null && (ssnode.containsLocatorAtThisLevel(quitted) || ssnode.containsLocatorAtThisLevel(arrived))) {
			ssnode.forAllPOVNodesRecursive((povNode) -> {
				final RvPovItem povItem = povNode.pointOfViewItem();
				if (povItem != null) {
					povItem.makeShapeObsolete();
					povItem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
				}
				return true;
			});
		}
	}

	public void acknowledgeRepaint() {
		forcePanelToRedraw();
	}

	public void acknowledgeDisplayParametersChanged() {
		final RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null) { return; }
		if (hookedNode.structure() == null) { return; }
		// The canvas refreshes items of these six class ids, then all panels are invalidated and
		// this one redrawn.
		final ArrayList<Integer> classIdLst = new ArrayList<>();
		classIdLst.add(1001);
		classIdLst.add(3202);
		classIdLst.add(3201);
		classIdLst.add(3203);
		classIdLst.add(3204);
		classIdLst.add(1002);
		canvas().updateAllItemsOfType(classIdLst);
		canvas().invalidateAllPanels(m_appState);
		forcePanelToRedraw();
	}

	public void setHighlightedLocatorIndex(final int index) {
	}

	public RvLocator getHighlightedLocator() {
		return null;
	}

	public void setHighlightedLocator(final RvLocator l) { }

	public void setShowPointsOfViewInPanel(final StationType concernedStationType,
	                                       final boolean val,
	                                       final boolean bUpdatePanel)
	{
		setShowPointsOfView(concernedStationType, val, bUpdatePanel);
	}

	public void acknowledgeProjectUnloaded(final IRvProject project) {
		// Reset hooked node if it's within an unloaded project
		final RvSiteStructureNode hookedNode = getHookedNode();
		// Acts only when the unloaded project owns the hooked node's structure; the panel then
		// goes to the main project's operational root.
		if (hookedNode == null) { return; }
		final RvSiteStructure siteStructure = hookedNode.structure();
		if (siteStructure == null) { return; }
		final IRvProject hookedProject = siteStructure.getProject();
		if (project == hookedProject) {
			// goto operational root
			final RvAppState appState = RvAppState.getCurrent();
			// !!! IMPORTANT : go to the operational level of the main project instead of the currently unloaded one!
			final RvSiteStructure mainSiteStructure = RvProjectManager.getCurrent().getMainProject().getSiteStructure();
			if (appState.siteNodeContainer() != null) {
				final boolean bSuccess = appState.siteNodeContainer()
						.goToSiteLevel(
						mainSiteStructure.operationalRoot(),
						null,
						null,
						false);
				// The selection event is fired on the old structure only after navigation
				// succeeds.
				if (bSuccess) {
					siteStructure.fireEventSiteStructureNodeSelectionModified(hookedNode);
				}
			}
		}
	}

	/**
	 * Cette méthode permet de récuperer le point 3D le plus proche suivant la position de la souris en y calculant suivant la matrice de transformation Data -> Common
	 *
	 * @param pixelPosX
	 * @param pixelPosY
	 * @param filterPointQuality
	 * @param bReallyNeedAPoint
	 * @param bFilteredWithMask
	 * @param mask
	 * @param bOnlyLoadedNode
	 * @return A specialized RvPickPointInfo, maybe null according to context and provided parameters.
	 */
	@Override
	public RvPickPointInfo getHoveredPointOfTheCloud(final int pixelPosX,
	                                                 final int pixelPosY,
	                                                 final IRvPointQualityFilter filterpointquality,
	                                                 final boolean bReallyNeedAPoint,
	                                                 final boolean bFilteredWithMask,
	                                                 final int mask,
	                                                 final boolean bOnlyLoadedNode)
	{
		// Instead of picking a cloud point, it projects the mouse into the node's data system and
		// returns that spot with the main-map pixel under it as PIXEL_SELECT user data. Null when
		// no node is hooked, a coordinate is NaN, or there is no main geo ref or main map.
		final RvSiteStructureNode hookedNode = getHookedNode();
		if (hookedNode == null) { return null; }

		final RvProject proj = hookedNode.getRelatedProject();
		double altiInDataSys = hookedNode.getCurrentAltitudeInDataSystem();
		// In levitate mode the point is raised by the project's tripod height in metres.
		if (RvEditContextManager.getCurrent().isLevitateModeOn() && proj != null) {
			altiInDataSys += proj.getTripodHeight()
					.convertTo(UnitOfLength.METRE)
					.doubleValue();
		}
		Point3d ptCloudMotorData = m_canvas.getMousePointAt(pixelPosX, pixelPosY, hookedNode.getRelatedProject());
		// The projected altitude is replaced by the level altitude, so the hovered point always
		// lies on the displayed level.
		ptCloudMotorData.y = altiInDataSys;

		final Point3d ptCloudMotorCommon = IRvProject.data2Common(ptCloudMotorData, hookedNode.getRelatedProject());
		final IRvMutableSpatialIndexingRecord.Coord3D recCommonMotor = new IRvMutableSpatialIndexingRecord.Coord3D();
		recCommonMotor.setCoord(ptCloudMotorCommon);
		if (!Double.isNaN(recCommonMotor.getXD()) &&
				!Double.isNaN(recCommonMotor.getYD()) &&
				!Double.isNaN(recCommonMotor.getZD()))
		{
			final RvMapGeoRef mainGeoRef = hookedNode.mainGeoRef();
			if (mainGeoRef != null && m_mainSiteMap != null) {
				// Pixel coordinates come from the data-system point, not the converted common one.
				final Point2d ptPixelMap = m_mainSiteMap.getPixelCoordinates(ptCloudMotorData, mainGeoRef);
				final RvPickPointInfo rvPickPointInfo = new RvPickPointInfo(recCommonMotor);
				rvPickPointInfo.setUserData(ptPixelMap, RvPickPointInfo.UserDataType.PIXEL_SELECT);
				return rvPickPointInfo;
			}
		} else {
			Rvlog.logger.error("recordInCommonSys has an invalid coordinate value!");
		}
		return null;
	}

	/**
	 * Synchronize the stations displayed in RvTopView2D with the slected locators from the ttable
	 */
	public void synchronizeStations() {
		m_canvas.updateStationsDisplayed();
	}

	public RvSiteStructureNode getNodeSiteLevel() {
		// Comes from the main map, not the hooked node, so it is null until recalculateSiteMaps
		// has found a main map.
		return m_mainSiteMap == null ? null : m_mainSiteMap.getNodeSiteLevel();
	}

	public RvProject getRelatedProject() {
		return getNodeSiteLevel() == null ? null : getNodeSiteLevel().getRelatedProject();
	}

	public static boolean getToggleDND() {
		return s_bAllowDND;
	}
	/**
	 * Null flips the flag, anything else sets it; the new state is returned. The flag is static
	 * and shared by every ortho panel.
	 */
	public static boolean toggleDND(@Nullable final Boolean bState) {
		if (bState == null) {
			s_bAllowDND = !s_bAllowDND;
		} else {
			s_bAllowDND = bState;
		}
		return s_bAllowDND;
	}

	/**
	 * Add a new locator when dropping an image
	 */
	@Override
	protected boolean processDroppedFiles( @NotNull final DropTargetDropEvent e,
	                                       @Nullable final List<File> vFiles,
	                                       @NotNull final IRvNotification notif)
	{
		notif.setTitle("Drang-and-drop Create Station(s)");

		// Checks in order: files present, drag-and-drop enabled, level and project known; each
		// failure adds an error and returns false.
		if (RvUtil.isNullOrEmpty(vFiles)) {
			notif.addError("No files were dropped...");
			return false;
		}
		if (!RvPanelOrtho.getToggleDND()) {
			notif.addError("Drag-and-Drop is disabled!");
			return false;
		}

		final RvSiteStructureNode lvl = this.getNodeSiteLevel();
		final RvProject proj = this.getRelatedProject();
		if (lvl == null || proj == null) {
			notif.addError("Unknown project and/or level.");
			return false;
		}
		final RvSiteStructure ss = lvl.structure();

		final RvPickingManager mgr = RvPanelActionHelper.getPickedStructurePoint(
				e.getLocation().x,
				e.getLocation().y,
				null,
				this.getAppState(),
				this.canvas(),
				true,
				false,
				this.canvas().pickTolerance(),
				true);
		// The structure point picked under the drop location is converted from the common system
		// to the project's data system.
		final Point3d ptInDataSys = IRvProject.common2Data(mgr.pickedPointInCommonSystem, proj);

		final  FileNameExtensionFilter imagesFilter = new FileNameExtensionFilter(
				"Image", "bmp", "jpg", "jpeg", "png", "gif");

		// stations are placed at tripod height above the picked point
		ptInDataSys.y(ptInDataSys.yd() +
				proj.getTripodHeight()
						.convertTo(UnitOfLength.METRE)
						.doubleValue()
		);

		RvSiteStructurePov pov = null;
		for (final File file : vFiles) {
			// Only files with image extensions go on; a rejected file still moves the next station
			// 0.4 m along x.
			if (!imagesFilter.accept(file)) {
				notif.addError("Unacceptable image type: " + file);
				continue;
			}

			final RvSiteStructurePov created = addLocFromImage(file, lvl, ptInDataSys, notif);
			if (created != null) {
				pov = created;
			}

			// Spreads stations along x: three files dropped at x=10 land at 10, 10.4 and 10.8.
			ptInDataSys.x(ptInDataSys.xf() + 0.4f);
		}

		// pov holds the last station created. Events and selection follow only when at least
		// one station was created.
		if (pov != null) {
			ss.fireEventStructureModified();
			ss.fireEventSiteStructureNodeSelectionModified(pov);
			RvSelectionManager.getCurrent().setSelectedSiteStructurePov(pov);
		}

		return true;
	}

	@Nullable
	protected RvSiteStructurePov addLocFromImage(@NotNull final File file,
	                                             @NotNull final RvSiteStructureNode lvl,
	                                             @NotNull final Point3d ptInDataSys,
	                                             @NotNull final IRvNotification notif)
	{
		// Only equirectangular images are accepted; the station takes the file's base name, and a
		// null result from createLocatorIncomplete is reported as a duplicate name.
		if (!RvUtilImage.isImageEquirect(file)) {
			notif.addError("Image is NOT equirectangular: " + file);
			return null;
		}

		String sName = RvUtilFile.baseName(file.toPath());

		final RvSiteStructurePov pov = lvl.structure().createLocatorIncomplete(lvl, false, sName, notif);
		if (pov == null) {
			notif.addError("Duplicate station name: " + sName);
			return null;
		}
		final RvLocator loc = pov.locator();
		// The dropped file becomes the locator's source, and the station is centered at the raised
		// drop point.
		loc.setSourceUHD(file);
		pov.setCenter(ptInDataSys);
		notif.addInfo("Created station: " + pov.name());

		return pov;
	}

	@Override
	protected boolean processDropInternal(final DropTargetDropEvent e) {
		// site dragged in site tree table
		final Transferable tr = e.getTransferable();
		RvTreeTableUserObject childInfo;
		try {
			// Accepts only tree-table drags; a missing flavor, a node that disallows moves, or no
			// app state returns false.
			final Object obj = tr.getTransferData(RvTreeTableUserObject.INFO_FLAVOR);
			childInfo = (RvTreeTableUserObject) obj;
		} catch (final Exception e1) {
			Rvlog.logger.debug(Rvlog.toString(e1));
			return false;
		}
		if (!childInfo.allowsMove())
			return false;
		final RvAppState appState = RvAppState.getCurrent();
		if (appState == null)
			return false;
		// else -> set current project level
		final IRvTreeTableComponent data = childInfo.getTreeTableComponent();
		// Model structure nodes spawn into this panel; other component types are accepted without
		// any action.
		if (data instanceof RvModelStructureNode) {
			((RvModelStructureNode) data).spawn(this); // Set current site level
		}
		return true;
	}

	@Override
	public void resetCameraPosition() {
		// Resetting fits the whole main image; nothing happens when no main map exists.
		fitToImage();
	}
}
