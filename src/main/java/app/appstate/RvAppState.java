/*
 * Holds the application-wide viewer state as a single instance. The constructor stores it in a
 * static slot that getCurrent and the ifCurrent helpers read, and a second construction throws.
 * init then fills the configuration from XML, loads textures and cursors, builds the overlay
 * drawing parameters and browser table settings, and moves the status from CREATED to INITIALIZED,
 * or to ERROR on failure. Registered panels are wired to each other and updated through loops over
 * the panel set for display settings, station filters, point clouds and locating elements.
 * processChangeInApplication dispatches named operations: it handles some itself and hands others
 * to the abstract performBeforeAction, whose answer gates the follow-up step, and most cases end
 * with performAfterAction. Key and mouse events pass through an ordered stack of event consumers,
 * and concrete subclasses supply the frame, dialogs and the before/after hooks.
 */
package app.appstate;
import algo.detection.RvDetectionEvent;
import algo.detection.RvDetectionFactory;
import algo.detection.RvDetectionListener;
import algo.detection.RvDetectionProgressInfo;
import app.RvApplication;
import app.RvEvent;
import app.RvGenericEvent;
import app.RvInterface;
import app.RvPovChangedEvent;
import app.annotation.RvAnnotationBrowser;
import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvDEItemListener;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.model.RvModelBrowser;
import app.model.RvModelStructure;
import app.model.RvModelStructureNode;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.IRvProgress;
import app.site.RvSiteBrowser;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import calibration.RvImagePanel;
import calibration.RvImagePanelEvent;
import calibration.RvImagePanelListener;
import campaign.RvAcquisitionCampaign;
import clash.ClashContainer;
import clash.RvClashManager;
import gpu.computing.RvGPUManager;
import io.pointcloud.RvLoaderE57;
import io.project.IRvProject;
import io.vector.RvStructureVector;
import io.xml.RvXmlHelper;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import lorranix.RvGPUManListener;
import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;
import object.misc.RvCameraItem;
import object.misc.RvPovItem;
import object.misc.RvPovItemHelper;
import object.misc.RvSnapshotItem;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvAnnotation3DItem;
import object.obj3d.points.RvPhotoItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.points.RvTextAreaItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvDishItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPortionSphereItem;
import object.obj3d.volumes.RvPyramidItem;
import object.obj3d.volumes.RvRectangularTorusItem;
import object.obj3d.volumes.RvSphereItem;
import octree.OctreeTask;
import octree.RvPointCloudOctree;
import org.apache.logging.log4j.Level;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Point3f;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import orys.object.RvHoleItem;
import orys.object.RvPlatineAncrageItem;
import orys.object.RvSleeveItem;
import plugin.PluginManager;
import pov.BestVisibleLocatorHelper;
import pov.LocImageType;
import pov.RvLocator;
import pov.RvPov;
import pov.StationType;
import preferences.Quality;
import properties.AbstractTool;
import resource.IOwner;
import resource.ImageResource;
import resource.ResourceManager;
import resource.RvDepthBuffer;
import resource.StreamResource;
import resource.TextureResource;
import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvAlgoSettings;
import settings.RvColorSettings;
import settings.RvGraphicalSettings;
import system.IRvUser;
import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;
import tasks.RvTask;
import tuples.Col3f;
import tuples.Points;
import tuples.Vectors;
import ui.edition.RvEditMode;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;
import util.RvStatusLabel;
import util.RvSystemDef;
import util.RvTranslation;
import util.appearance.RvBasicAppearanceManager;
import util.components.ButtonFeatures;
import util.components.RvProgressBar;
import util.components.dialogs.RvProgressDialog;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.cursor.RvCursor3D;
import util.cursor.RvCursorAnnotation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvParamDraw2D;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.orga.RvMethodHandler;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickElem;
import util.pointcloud.RvPointCloudBranchGroup;
import util.resource.Rv_Resourceloader;
import util.site.RvSiteStructureHelper;
import view.gen.IEventConsumer;
import view.gen.IRvCanvasOverlayContributor;
import view.gen.KeyStateManager;
import view.gen.RvCanvas3D;
import view.gen.RvCursorManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;
import view.gen.RvPhotoPanel;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteLevelMessage;
import view.sitelevel.RvSiteNodeContainer;
import view.threed.RvPanel3D;


/**
 * Handles panel, image panel, project and detection callbacks itself. panelEventHappened redraws
 * overlays and refreshes top views. projectUnloaded forwards to POV panels and to the shown
 * site-level panel. onEventDetection routes progress into the dispatcher. The remaining project
 * callbacks do nothing at this level, so subclasses that need them must override them.
 */
public abstract class RvAppState
	implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener
{

	/**
	 * Global log4j2 threshold read through getLoggingLevel and replaced by setLogLevel. Because it
	 * is static, it is independent of the single instance and can be read or changed before any
	 * state object exists.
	 */
	private static Level LOGGING_LEVEL = Level.ALL;// levels propres a log4j2

	public static final ArrayList<Integer> DEBUG_primitive_list_RVM = null;
    public static final ArrayList<Integer> DEBUG_classId_list_MSZ = null;

	/**
	 * Declaration order is the ranking that atLeast compares, so ERROR ranks above CREATED and
	 * below INITIALIZED. Inserting or reordering constants changes what atLeast answers for
	 * existing callers. In this class the constructor sets CREATED and init sets INITIALIZED or
	 * ERROR.
	 */
	public enum Status {
		CREATED,
		ERROR,
		INITIALIZED,
		READY;
		/**
		 * compare les "status" définis dans l'enum
		 * 
		 * @param cmp
		 * @return TRUE si <code>this</code> est superieur ou egal a <code>cmp</code>
		 */
		public boolean atLeast(Status cmp)
		{
			// Compares declaration positions. READY.atLeast(INITIALIZED) is true because 3 >= 2.
			// ERROR.atLeast(INITIALIZED) is false because 1 < 2. A status is always at least
			// itself.
			if (ordinal() >= cmp.ordinal())
				return true;
			return false;
		}
	}

	/**
	 * enum permettant de distinguer les differents types de "frames" affichees par le software
	 */
	public enum FrameType
	{
		/**
		 * Panels report one of these from frameType(). getPanelsForType, the per-type key event
		 * managers and getEditRight all key on it. getEditRight has no branch for UNKNOWN, so an
		 * item in such a frame gets no edit right.
		 */
		POV, TOP_VIEW, VIEW3D, UNKNOWN
	}

	/**
	 * paramDraw2DOverlayDefault uses this status to pick one of four 2D overlay drawing parameter
	 * sets, and elementStatusTxt turns the status back into its name.
	 */
	public enum ElementStatus
	{
		UNSELECTED, SELECTED, SELECTED_VERTEX, HOVERED
	}

	public static boolean POC_SETTING_USE_OCTREE_NORMALS = false;
	public static boolean POC_SETTING_USE_OCTREE_SEGMENTATION = false;
	/**
	 * Cet attribut est temporaire
	 */
	RvPointCloudBranchGroup PCBG_QUICK_AND_DIRTY = null;

	public static final String KEY_ANIMATED_OBJECT = "KEY_ANIMATED_OBJECT";
    public static final String KEY_VOLUME_CLASH = "KEY_VOLUME_CLASH";
    public static final String KEY_VOLUME_DEMO = "KEY_VOLUME_DEMO";
    public static final String KEY_VOLUME_CLIPPING = "KEY_VOLUME_CLIPPING";
	public static final String KEY_REMOTE_CONTROL_OBJECT = "KEY_REMOTE_CONTROL_OBJECT";
    
	public static boolean useJavaFxColorPicker = false;
	public boolean isoldConfigOrysFile = false;
	public RvColorSettings colorSettings = null;

	// ************************************************************
	// Specific Settings to control program features
	// ***********************************************************
	public static boolean SETTING_SWITCH_TO_LOW_RESOLUTION_ON_MOUSE_DRAGGED_EVENTS = true;
	/**
	 * The SETTING_SHOW_* flags only seed the per-instance station toggles when the state object is
	 * built. Changing them later does not reach an existing instance. After construction the
	 * toggles change through setShowPointsOfViewEnabled, setShowStationsSCAN and
	 * setShowStationsUHD.
	 */
	public static boolean SETTING_SHOW_STATIONS = true;
	public static boolean SETTING_SHOW_SCAN = true;
	public static boolean SETTING_SHOW_UHD = true;
	public static boolean SETTING_DRAW_OVERLAY = true;
	public static boolean SETTING_WITH_KEYPLAN = true;
	public static boolean SETTING_WITH_CLASHMAP = false;
	/**
	 * Read at the moment a locator change is requested from here (snapshots, panoramic settings,
	 * SCAN/UHD switching) and passed on as the SMOOTH MODE entry, so a change applies to the next
	 * transition.
	 */
	public static boolean SETTING_WITH_SMOOTH_TRANSITION = true;
	public static boolean SETTING_WITH_CURTAIN = true;
	public static boolean SETTING_CHANGE_LOCATOR_MULTITHREAD = true;
	public static boolean SETTING_WITH_GAMMA_CORRECTION = true;

	public static boolean SETTING_WITH_SITE_TREE_PANEL = true;
	public static boolean SETTING_WITH_GROUP_TREE_PANEL = true;
	public static boolean SETTING_WITH_PROPERTY_PANEL = true;
	/**
	 * When one of these browser flags is false, createGroupBrowser or createSiteBrowser returns
	 * null. The lazy getters then call the factory again on every access and keep returning null,
	 * so callers must test the result.
	 */
	public static boolean SETTING_WITH_GROUP_BROWSER = true;
	public static boolean SETTING_WITH_SITE_BROWSER = true;
	public static boolean SETTING_WITH_MODEL_BROWSER = true;
	public static boolean SETTING_WITH_ANNOTATION_BROWSER = true;
	public static boolean SETTING_ANNOTATIONS_SINGLETEXTURE = true;
	public static boolean SETTING_WITH_COMPASS = true;

	public static boolean SETTING_WITH_3DVIEW = true;
	public static boolean SETTING_WITH_TOPVIEW = true;

	public static boolean SETTING_LOG_TO_FILE = false;
	public static boolean SETTING_LOG_TO_STDOUT = false;

	public static boolean SETTING_DOWNSIZE_FULLRESO = false;
	public static boolean SETTING_DOWNSIZE_ANNOTATION = false;
	public static final double MAGNETISM_RANGE_IN_PIXELS = 20;
	public static final double MAGNETISM_RANGE = 0.1;

	public final static RvSystemDef.SystemGroup[] systemGroups =
	{
		RvSystemDef.SystemGroup.Subscriptions,
		RvSystemDef.SystemGroup.ImportedFiles,
		RvSystemDef.SystemGroup.AutoloadFiles,
		RvSystemDef.SystemGroup.DacElements,
		RvSystemDef.SystemGroup.TagElements,
		RvSystemDef.SystemGroup.ValidationProcess
	};

	public static final String userLocatorSubDirectory = "STATIONS";
	public static final String userSiteLevelSubDirectory = "SITE_LEVELS";
	
	/**
	 * Maps a point cloud block id to its colour. setPointCloudBlockColor stores a copy of the
	 * caller's colour, and getPointCloudBlockColorManager hands out this manager itself, not a
	 * copy.
	 */
	private RvConfigurationManager m_blockColorMgr = new RvConfigurationManager();

	// The <Group> browser configuration
	protected String[] m_siteBrowserTableStructure = RvSiteBrowser.defaultSiteBrowserTableStructure;
	/**
	 * These browser settings start from the browser defaults. initBrowserParams replaces them
	 * during init: it reads each one from the configuration when the key is present and otherwise
	 * resets it to the same default.
	 */
	protected String[] m_groupBrowserTableStructure = RvGroupBrowser.defaultGroupBrowserTableStructure;
	/**
	 * initBrowserParams builds the site table manager and the site title renderers from local
	 * copies. This parameter string and the site title-renderer description field therefore keep
	 * their initial values.
	 */
	protected String m_siteBrowserTableParameters = "rowHeight: 18, sortable: true, typeFieldName: getAttribute#type";
	protected String m_groupBrowserTableParameters = "rowHeight: 20, sortable: true, typeFieldName: type";
	/**
	 * Format: 'iconField: <field>, iconManager: ' followed by pairs of the form typeName=iconName
	 * separated by '#'. The pair for the spherical point cloud type maps onto the plain point
	 * cloud icon.
	 */
	protected String m_siteTableTitleRendererDescription = "iconField: contextDependentType, iconManager: " +
			"NODE=NODE#KEYPLAN=KEYPLAN#POV=POV#POV_VIEW_RED=POV_VIEW_RED#POV_VIEW_GREEN=POV_VIEW_GREEN#VPOV=VPOV#VIRTUAL_VIEW_GREEN=VIRTUAL_VIEW_GREEN#" +
			"VIRTUAL_VIEW_RED=VIRTUAL_VIEW_RED#" +

			"Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#" +
			"Polyline=Polyline#Segment=Segment#Vertical segment=" +
			"Vertical segment#Annotation 3D=Annotation 3D#" +
			"Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#" +
			"Cylinder=Cylinder#Point cloud=Point cloud#Point cloud sph\u00e9rique=Point cloud#" +
			"Sphere=Sphere#Circular torus=Circular torus#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#" +
			"Trihedron=Trihedron#Extruded polygon=Extruded polygon#Rectangular torus=Rectangular torus";
	/**
	 * Same format for the group browser, keyed on the type field. The Ligne pair maps that type
	 * name onto the Polyline icon, so both spellings share one icon.
	 */
	protected String m_groupTableTitleRendererDescription = "iconField: type, iconManager: Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#" +
			"Polyline=Polyline#Segment=Segment#Vertical segment=" +
			"Vertical segment#Annotation 3D=Annotation 3D#" +
			"Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#" +
			"Cylinder=Cylinder#Point cloud=Point cloud#" +
			"Sphere=Sphere#Circular torus=Circular torus#Ligne=Polyline#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#" +
			"Mesh=Mesh#Pyramid=Pyramid#Extruded polygon=Extruded polygon#Trihedron=Trihedron#Rectangular torus=Rectangular torus";

	// Les conditions à remplir pour le filtre de visibilité
	// Les <Site>s seront affichés en fonction de ces conditions
	protected String[] m_siteBrowserFilterConditions = RvSiteBrowser.defaultSiteBrowserFilterConditions;
	/**
	 * Filter condition lists for the four browsers, starting from each browser's defaults.
	 * initBrowserParams replaces the group and site lists from the configuration, split on ';'.
	 * The annotation and model lists keep their defaults here.
	 */
	protected String[] m_groupBrowserFilterConditions = RvGroupBrowser.defaultGroupBrowserFilterConditions;
	protected String[] m_annotationBrowserFilterConditions = RvAnnotationBrowser.defaultAnnotationBrowserFilterConditions;
	protected String[] m_modelBrowserFilterConditions = RvModelBrowser.defaultModelBrowserFilterConditions;


	// The acquisition configuration
	private static final long redPovId = 100;
	private static final long greenPovId = 101;
	// plan 2D
	private static final long plan2D1Id = 200;
	// 3D
	private static final long view3D1Id = 300;
	private static final long view3D2Id = 301;
	
	public static final boolean storeTransiantDataInFile = true;
	public static final boolean importSetting_oneSingleGroupPerMesh = true;
	public static final boolean importSetting_optimizeMeshes = true;

	/**
	 * Set by setCurrentActionType: the translate manipulator for TRANSLATE, the rotate manipulator
	 * for ROTATE, and null for any other action type.
	 */
	protected RvManipulator m_currentManipulator = null;
	/**
	 * The browser table, title-renderer and renderer managers stay null until initBrowserParams
	 * runs during init. createSiteBrowser and createGroupBrowser read them, so a browser must not
	 * be created before init has run.
	 */
	protected RvConfigurationManager m_groupBrowserTableManager = null;
	protected ArrayList<RvConfigurationManager> m_groupBrowserTableTitleRenderer = null;
	protected RvConfigurationManager m_groupBrowserRendererManager = null;
	protected RvConfigurationManager m_siteBrowserTableManager = null;
	protected ArrayList<RvConfigurationManager> m_siteBrowserTableTitleRenderer = null;
	protected RvConfigurationManager m_siteBrowserRendererManager = null;
	public RvBasicAppearanceManager appearanceManager = new RvBasicAppearanceManager();

	public static Level getLoggingLevel()
	{
		return LOGGING_LEVEL;
	}

	public static void setLogLevel(Level val)
	{
		LOGGING_LEVEL = val;
	}

	public long getRedPovId()
	{
		return redPovId;
	}

	public long getGreenPovId()
	{
		return greenPovId;
	}

	public long getPlan2D1Id()
	{
		return plan2D1Id;
	}

	public long getView3D1Id()
	{
		return view3D1Id;
	}

	public long getView3D2Id()
	{
		return view3D2Id;
	}

	/**
	 * The one live instance. The constructor sets it under the class lock, and getCurrent returns
	 * null until a subclass has been constructed.
	 */
	private static RvAppState s_current;
	
	/**
	 * @return une description de la version courante du software
	 */
	public abstract String getMySurveyVersion();
	
	/**
	 * @return une date qui correspond a la version courante du software
	 */
	public abstract String getMySurveyVersionDate();

	/**
	 * Depends only on whether the 3D view feature is available at the time of the call.
	 */
	public boolean canDisplay3DPanel()
	{
		return Feature.view3D.isAvailable();
	}

	public boolean canDisplaySecondPovView()
	{
		return true;
	}

	/**
	 * Il s'agit du manipulateur courant (3D) pour la creation ou la modification des items<br/>
	 *
	 * @return {@link RvManipulator}
	 */
	public RvManipulator getCurrentManipulator()
	{
		return m_currentManipulator;
	}

	/**
	 * @return la valeur "visitingModeAvailable" de la campagne d'acquisition principale,
	 *         false s'il n'y en a pas
	 */
	public boolean isVisitingModeAvailable()
	{
		// Assumes a current project manager with a main project. Only the campaign may be missing,
		// and then visiting mode counts as unavailable.
		RvAcquisitionCampaign acquisitionCampaign = RvProjectManager.getCurrent().getMainProject().getMainAcquisitionCampaign();
		if (acquisitionCampaign != null)
			return acquisitionCampaign.isVisitingModeAvailable();
		return false;
	}

	public String[] getSiteBrowserFilterConditions()
	{
		return m_siteBrowserFilterConditions;
	}

	public String[] getGroupBrowserFilterConditions()
	{
		return m_groupBrowserFilterConditions;
	}

	public String[] getAnnotationBrowserFilterConditions()
	{
		return m_annotationBrowserFilterConditions;
	}

	public String[] getModelBrowserFilterConditions()
	{
		return m_modelBrowserFilterConditions;
	}

	public ArrayList<RvConfigurationManager> getGroupBrowserTableTitleRenderer()
	{
		return m_groupBrowserTableTitleRenderer;
	}

	/**
	 * The base implementation reads nothing and reports false for any file unless a subclass
	 * overrides it.
	 */
	public boolean readCustomRules(final File fileSource)
	{
		return false;
	}

	// connexions ayant des modifications a sauvegarder
	private static final Set<Connection> s_connectionsToSave = new HashSet<>();

	/**
	 * Returns the set itself, not a copy. A caller that clears it after saving makes needsSaveDE
	 * report false again.
	 */
	public static Set<Connection> getConnectionstosave()
	{
		return s_connectionsToSave;
	}

	/**
	 * True when at least one database connection was pushed as needing a save, or when at least
	 * one project reports unsaved site-structure changes. Either condition alone is enough.
	 */
	protected boolean needsSave()
	{
		if (!needsSaveDE() && !needsSaveAnySS())
			return false;

		return true;
	}

	protected boolean needsSaveDE()
	{
		return !s_connectionsToSave.isEmpty();
	}

	protected boolean needsSaveAnySS()
	{
		return !getDirtyProjects().isEmpty();
	}

	protected List<IRvProject> getDirtyProjects()
	{
		List<IRvProject> vProjectsDirty = new ArrayList<IRvProject>();
		RvProjectManager man = RvProjectManager.getCurrent();
		// With no project manager the empty list is returned. Null entries in the project list are
		// skipped instead of failing.
		if (man == null)
			return vProjectsDirty;

		for (IRvProject proj : man.getProjects())
		{
			if (proj != null && proj.needsSaveSS())
				vProjectsDirty.add(proj);
		}

		return vProjectsDirty;
	}

	/**
	 * Collects connections that need saving. The HashSet keeps a single entry however often the
	 * same connection is pushed. Nothing is recorded while DO_SAVE_IN_DB is false.
	 */
	public static void pushNeedSave(Connection conn)
	{
		if (DO_SAVE_IN_DB)
			s_connectionsToSave.add(conn);
	}

	@Deprecated
	public abstract void manageApplicationKeyEvents();

	@Deprecated
	public abstract void ignoreApplicationKeyEvents();

	public abstract RvNotificationsManager getNotificationManager();

	public abstract JFrame getApplicationFrame();

	@Deprecated
	public abstract JDialog getOnTop();

	public abstract void setApplicationWaitCursor(Object cursor);

	public abstract void setApplicationDefaultCursor(Object cursor);

	public abstract JFrame getConformityFrame();

	public RvConfigurationManager getPointCloudBlockColorManager()
	{
		return m_blockColorMgr;
	}

	/**
	 * Stores a copy, so later changes the caller makes to col do not alter the configured block
	 * colour. The appearance refresh runs only when bFireEvent is true; with false the new colour
	 * is just stored.
	 */
	public void setPointCloudBlockColor(int id, Col3f col, boolean bFireEvent)
	{
		m_blockColorMgr.setConfigurationItem(id, new Col3f(col));
		if (bFireEvent)
		{
			recalculatePointCloudAppearances();
		}
	}

	/**
	 * In-memory trash basket options. setUseTrashBin and setEmptyTrashBinOnExit also write them to
	 * the configuration, while the plain setters change only these fields.
	 */
	private boolean bUseTrashBasket = false;
	private boolean bEmptyTrashBasketOnExit = false;

	public boolean isbUseTrashBasket()
	{
		return bUseTrashBasket;
	}

	public void setbUseTrashBasket(boolean bUseTrashBasket)
	{
		this.bUseTrashBasket = bUseTrashBasket;
	}

	public boolean isbEmptyTrashBasketOnExit()
	{
		return bEmptyTrashBasketOnExit;
	}

	public void setbEmptyTrashBasketOnExit(boolean bEmptyTrashBasketOnExit)
	{
		this.bEmptyTrashBasketOnExit = bEmptyTrashBasketOnExit;
	}

	/**
	 * Reports CREATED after construction, then INITIALIZED or ERROR once init has run. The code
	 * here sets no other value.
	 */
	public Status getStatus()
	{
		return m_status;
	}

	/**
	 * Coordinate read-out fields, injected by the UI through setMouseCoordinateTextFields. They
	 * stay null until then, and setMouseCoordinate skips any field that is still null.
	 */
	private JTextField m_mouseCoordTfX = null;
	private JTextField m_mouseCoordTfY = null;
	private JTextField m_mouseCoordTfZ = null;


	/**
	 * Axis constraint toggle buttons, injected through setCoordinateConstraintButtons and handed
	 * back by the three getters. They are null until the UI provides them.
	 */
	private JToggleButton m_CoordConstraintX = null;
	private JToggleButton m_CoordConstraintY = null;
	private JToggleButton m_CoordConstraintZ = null;

	/**
	 * Returns the constant's own name for each of the four values. The default branch falls back
	 * to UNSELECTED and is reached only by a constant not listed here.
	 */
	public static String elementStatusTxt(ElementStatus status)
	{
		switch (status)
		{
		case UNSELECTED :
			return "UNSELECTED";
		case SELECTED :
			return "SELECTED";
		case SELECTED_VERTEX :
			return "SELECTED_VERTEX";
		case HOVERED :
			return "HOVERED";
		default :
			return "UNSELECTED";
		}

	}

	public boolean isWireframe()
	{
		return m_bWireframe;
	}

	/**
	 * Stores the flag first, then asks each registered panel's canvas to rebuild all its item
	 * geometries so they are drawn with the new mode. Panels that are not registered are not
	 * visited by this loop.
	 */
	public void setIsWireframe(boolean val)
	{
		m_bWireframe = val;
		for (RvPanel pan : panels())
		{
			pan.canvas().recalculateAllItemGeometries();
		}
	}

	// *********************************************
	// ** MODIFICATION DE PROPRIETE DES EDITFIELD **
	// *********************************************
	protected RvConfigurationManager m_editRightsManager = new RvConfigurationManager();

	private boolean m_bIsPointCloudFileModeCompressed = false;

	public boolean isPointCloudFileModeCompressed()
	{
		return m_bIsPointCloudFileModeCompressed;
	}

	/**
	 * le filtre par defaut de qualite des points des nuages de points
	 */
	private IRvPointQualityFilter m_CurrentRequestedPointQuality = RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality;

	private String m_ResourceFolder = "";
	private String m_currentAcquisitionKeySiteLevelPanel = "";
	private String m_userName = "";


	/**
	 * Fallback overlay appearance. init overwrites each value from the configuration before
	 * setDefaultParametersDraw2D turns them into drawing parameters. The alphas are kept as double
	 * and narrowed to float for AlphaComposite, which accepts values from 0 to 1.
	 */
	private Color m_overlayPaintColorDefault = new Color(0, 0, 200);
	private double m_overlayAlphaValueDefault = 0.2f;
	private Color m_overlayPaintColorSelectedDefault = new Color(0, 0, 200);
	private Color m_overlayPaintColorSelectedVertex = new Color(0, 200, 0);
	private double m_overlayAlphaValueSelectedDefault = 0.2f;
	private String m_overlayTextFamilyDefault = "Serif";
	private Color m_overlayTextColorDefault = Color.white;
	private double m_overlayTextSizeDefault = 18;
	private String m_overlayTextFamilySelectedDefault = "Serif";
	private Color m_overlayTextColorSelectedDefault = Color.orange;
	private double m_overlayTextSizeSelectedDefault = 15;

	/**
	 * Holds ERROR only until the constructor sets CREATED. Because s_current is published before
	 * that assignment, a state obtained from getCurrent in the middle of construction can still
	 * report ERROR.
	 */
	protected Status m_status = Status.ERROR;

	private RvProgressBar m_mainProgressBar = new RvProgressBar();// permet de montrer l'etat d'avancement  
	/**
	 * For each frame type, a manager that maps key codes to the name of the method to call, plus
	 * optional arguments. getKeyEventHookedMethodHandler reads it, and keyEventManagerHashMap
	 * hands out the live map so it can be filled.
	 */
	private HashMap<FrameType, RvConfigurationManager> m_keyEventManagerHM = new HashMap<FrameType, RvConfigurationManager>();
	/**
	 * Maps popup menu keys to method names with optional arguments.
	 * getPopupEventHookedMethodHandler turns an entry into an RvMethodHandler.
	 */
	private RvConfigurationManager m_popupEventManager = new RvConfigurationManager();
	private boolean m_bWireframe = false;
	private RvStatusLabel m_InformationStateLabel = null;

	/**
	 * Holds the RvAppStateListener instances. addListener refuses duplicates itself because
	 * EventListenerList would otherwise keep the same listener twice and notify it twice.
	 */
	private final EventListenerList m_listeners = new EventListenerList();

	private boolean m_bShowCursor3DOnStationWindows = false;


	/**
	 * Set by enableHookPOVs, which also switches the 3D cursor on station windows to the same
	 * value.
	 */
	private boolean m_bHookPOVs = false;
	private boolean m_distanceEnabled;

	/**
	 * Flipped by setQuickButtonStateChanged and exposed by getQuickButtonStateChanged; no other
	 * code here writes it.
	 */
	private boolean m_bQuickButtonStateChanged = false;

	// TOGGLE STATIONS
	private boolean m_bShowStations = SETTING_SHOW_STATIONS;
	/**
	 * Sub-toggles under m_bShowStations. getShowStationsSCAN and getShowStationsUHD return true
	 * only when the master toggle is also on, so switching the master off hides both kinds without
	 * losing their own settings.
	 */
	private boolean m_bShowStationsSCAN = SETTING_SHOW_SCAN;
	private boolean m_bShowStationsUHD = SETTING_SHOW_UHD;

	//************** CONFIGURATIONS DES PANELS ****************//
	protected RvConfigurationManager m_configManager = new RvConfigurationManager();

	// liste des listeners a prevenir lors d'un update d'un manager (ex. selection dans l'arbre)
	private List<RvDEItemListener> m_itemListeners = new CopyOnWriteArrayList<RvDEItemListener>();
	
	/**
	 * Copy-on-write lists let listeners be added or removed while another thread iterates without
	 * a ConcurrentModificationException. The add methods check contains first so each listener is
	 * kept once.
	 */
	private List<RvGPUManListener> m_GPUManListeners = new CopyOnWriteArrayList<RvGPUManListener>();

	// The last selected items in the trees
	private RvModelStructureNode m_selectedModelStructureNode = null;
	private RvAnnotationStructureNode m_selectedAnnotationStructureNode = null;

	/**
	 * Built in init right after the project manager is connected and before the configuration is
	 * read. Both are null before init.
	 */
	protected RvModelStructure m_modelStructure = null;
	protected RvAnnotationStructure m_annotationStructure = null;

	/**
	 * Created in init once textures and cursors have been loaded. It stays null before init, and
	 * also after a failed init that stopped earlier.
	 */
	protected RvCursor3D m_cursor3D = null;

	// The current item ceated by the user, it the item creation mode
	private RvDEItem m_itemCreateMode = null;
	/**
	 * Class and parameter string of the item type chosen for creation, set by the
	 * SET_ITEM_CREATE_MODE_CLASS dispatch. A null class there ends creation instead of starting
	 * it.
	 */
	private Class<? extends RvDEItem> m_itemCreateModeClass_class = null;
	private String m_itemCreateModeClass_classParams = null;
	/**
	 * Template item for the running creation. abortOrTerminateCreateMode does nothing beyond
	 * aborting the selection sequence unless this is set and m_bCreateModeIsOn is true.
	 */
	private RvDEItem m_itemCreateModeClass = null;
	private boolean m_bCreateModeIsOn = false;
	private boolean m_bAutodetectModeIsOn = false;

	/**
	 * Maps a cursor type name to its icon URL. cursorIcon returns null for names that were never
	 * set.
	 */
	private RvConfigurationManager m_cursorIconManager = new RvConfigurationManager();

	/**
	 * Maps a key file path to a structure vector and stores an Integer use count as the entry's
	 * arguments. useStructureVector increments the count, and unuseStructureVector removes the
	 * entry when the count reaches zero.
	 */
	private RvConfigurationManager m_structureVectorManager = new RvConfigurationManager();
	// Texture manager stores resources (textures) by key
	private final Map<String, TextureResource> m_textureManager = Collections.synchronizedMap(new HashMap<String, TextureResource>());

	// L'ensemble des panels
	private final Set<RvPanel> m_panels = new HashSet<RvPanel>();

	/**
	 * Site-level container whose top view many methods update. It is set by
	 * createSiteNodeContainer and cleared by REMOVE_SITE_LEVEL_WINDOW, so code that uses it tests
	 * for null first.
	 */
	@Nullable
	private RvSiteNodeContainer m_contSiteNode = null;

	/**
	 * This class never assigns these two browsers; only a subclass can. modelBrowser and
	 * annotationBrowser may therefore return null.
	 */
	@Nullable
	protected RvModelBrowser m_modelBrowser = null;
	@Nullable
	protected RvAnnotationBrowser m_annotationBrowser = null;
	protected RvSiteBrowser m_siteBrowser = null;
	protected RvGroupBrowser m_groupBrowser = null;

	/**
	 * Built by setDefaultParametersDraw2D during init and chosen by paramDraw2DOverlayDefault.
	 * They are null before init.
	 */
	private RvParamDraw2D m_paramDraw2DOverlayDefault = null;
	private RvParamDraw2D m_paramDraw2DOverlaySelectedDefault = null;
	private RvParamDraw2D m_paramDraw2DOverlaySelectedVertex = null;
	private RvParamDraw2D m_paramDraw2DOverlayHoveredDefault = null;

	/**
	 * Created on the first getPhotoPanel call and reused afterwards.
	 */
	private RvPhotoPanel m_photoPanel = null;

	/**
	 * The plugin manager is created at the start of init by initializeEarlyStatics, and the
	 * standard cursor manager near its end. Both are null before init.
	 */
	private PluginManager m_pluginManager;
	private RvCursorManager m_standardCursors;

	/**
	 * When false, pushNeedSave ignores connections, so needsSaveDE stays false for the rest of the
	 * run unless the flag is turned back on.
	 */
	public static boolean DO_SAVE_IN_DB = true;

	// owner du gestionnaire de textures
	private static final IOwner<Texture> PERMANENT_OWNER = IOwner.permanent();

	/**
	 * Whether stations of other projects may be shown. setAllowForeignStationsDisplay with
	 * bFireEvent re-synchronizes the key plans after a change.
	 */
	private boolean m_bAllowForeignStationsDisplay = true;
	@Deprecated
	private boolean m_bForceForeignStationsDisplay = false;
	/**
	 * Ordered consumer stack: the consumer at index 0 sees key events first. pushConsumer inserts
	 * at the front and removeConsumer takes a consumer out. The copy-on-write list tolerates
	 * changes made during dispatch.
	 */
	final List<IEventConsumer> m_eventConsumers = new CopyOnWriteArrayList<IEventConsumer>();
	/**
	 * Instance fields initialize in declaration order, so m_eventConsumers must stay declared
	 * above this line. initKeysMan appends the key state manager as the first consumer.
	 */
	private final KeyStateManager m_keysDown = initKeysMan(m_eventConsumers);
	/**
	 * Cached graphics configuration, filled once by getUniverseConfig.
	 */
	private GraphicsConfiguration m_universeConfig;
	/**
	 * Synchronized set of contributors that draw panel overlays. Membership also decides which
	 * contributors are asked in panelEventHappened whether an event changes their state.
	 */
	private final Set<IRvCanvasOverlayContributor> m_overlayContributors = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Consumers queued by whenReady while no ready state exists, each kept with an optional
	 * caption.
	 */
	protected static List<ConsumerCaptioned<RvAppState>> s_queueReady = new CopyOnWriteArrayList<ConsumerCaptioned<RvAppState>>();


	public IRvPointQualityFilter getCurrentRequestedPointQuality() { return m_CurrentRequestedPointQuality; }

	/**
	 * Formats each coordinate with RvUtil.getStringDistance. A field the UI has not injected is
	 * skipped, so a partial read-out with only some axes works.
	 */
	public void setMouseCoordinate(Points.Point3d point3D)
	{
		if(null != m_mouseCoordTfX)	m_mouseCoordTfX.setText(RvUtil.getStringDistance(point3D.x));
		if(null != m_mouseCoordTfY)	m_mouseCoordTfY.setText(RvUtil.getStringDistance(point3D.y));
		if(null != m_mouseCoordTfZ)	m_mouseCoordTfZ.setText(RvUtil.getStringDistance(point3D.z));
	}
	
	/**
	 * Arguments are taken in x, y, z order and replace any fields injected earlier.
	 */
	public void setMouseCoordinateTextFields(javax.swing.JTextField tf1,
			javax.swing.JTextField tf2, javax.swing.JTextField tf3)
	{
		m_mouseCoordTfX = tf1;
		m_mouseCoordTfY = tf2;
		m_mouseCoordTfZ = tf3;
	}
	
	public void setCoordinateConstraintButtons(javax.swing.JToggleButton btx, javax.swing.JToggleButton bty, javax.swing.JToggleButton btz)
	{
		m_CoordConstraintX = btx;
		m_CoordConstraintY = bty;
		m_CoordConstraintZ = btz;
	}
	
	public javax.swing.JToggleButton getCoordinateConstraintButtonX() { return m_CoordConstraintX; }
	public javax.swing.JToggleButton getCoordinateConstraintButtonY() { return m_CoordConstraintY; }
	public javax.swing.JToggleButton getCoordinateConstraintButtonZ() { return m_CoordConstraintZ; }

	public void setInformationStateLabel(util.RvStatusLabel label)
	{
		m_InformationStateLabel = label;
	}
	
	public util.RvStatusLabel InformationStateLabel() { return m_InformationStateLabel; }
	
	/**
	 * Delegates with null foreground and background colours.
	 */
	public void setWarningText(util.RvTranslation trText, final int iSeconds, util.RvTranslation textAfterTimer)
	{	setWarningText(trText, iSeconds, textAfterTimer, null, null); }
	
	public void setWarningText(	@NotNull util.RvTranslation trText, final int iSeconds, util.RvTranslation textAfterTimer,
								java.awt.Color clrFore, java.awt.Color clrBack)
	{
		// Does nothing until the UI has injected a status label.
		if(null == m_InformationStateLabel) return;
		m_InformationStateLabel.setWarningText(trText, iSeconds, textAfterTimer, clrFore, clrBack);
	}
	
	/*---------------	RvAppStateListener -------------------*/
	public boolean addListener(@Nullable RvAppStateListener listener)
	{
		if(null == listener) return false;
		// getListeners returns a fresh array, so the identity scan below works on a snapshot.
		// Equality is by reference, not equals.
		final RvAppStateListener[] listeners = m_listeners.getListeners(RvAppStateListener.class);
		for(int i=0; i<listeners.length; i++)
		{
			if(listeners[i] == listener) return false;
		}
		m_listeners.add(RvAppStateListener.class, listener);
		return true;
	}
	
	/**
	 * Returns true for any non-null listener, whether or not it was registered, because
	 * EventListenerList.remove ignores unknown listeners.
	 */
	public boolean removeListener(@Nullable RvAppStateListener listener)
	{
		if(null == listener) return false;
		
		m_listeners.remove(RvAppStateListener.class, listener);
		return true;
	}
	
	/**
	 * Each call builds a new array, so callers can iterate it while listeners are being added or
	 * removed.
	 */
	public RvAppStateListener[] getListeners()
	{ return m_listeners.getListeners(RvAppStateListener.class); }
	

	public abstract boolean whenCampaignReady(final RvAcquisitionCampaign campaign);

	
	/*--------------------------- Set / Get ---------------------------*/
	
	/**
	 * Tells whether the 3D cursor is shown on station windows.
	 */
	public boolean isShownCursor3DOnStationWindows()
	{ return m_bShowCursor3DOnStationWindows; }
	
	/**
	 * Sets the synchronisation of cursor 3D on station windows.
	 */
	public void setShowCursor3DOnStationWindows(boolean b)
	{
		// Returns at once when the value is unchanged. Otherwise only panels whose canvas
		// currently has a point of view get the new 3D cursor setting, so a panel that gains a
		// point of view later keeps its old setting until the flag changes again.
		if(m_bShowCursor3DOnStationWindows == b) return;
		m_bShowCursor3DOnStationWindows = b;
		for(RvPanel pan : this.panels())
			if(null != pan.canvas().getPointOfView())
				pan.setShowCursor3D(m_bShowCursor3DOnStationWindows);		
	}
	
        public boolean isHookPOVs() {
		return m_bHookPOVs;
	}
	/**
	 * This is the general synchronisation of POVs on other POVs/top view windows.
	 */
	public void enableHookPOVs(boolean b)
	{
		// Hooking of points of view and the 3D cursor on station windows are switched together,
		// with the same value.
		this.m_bHookPOVs = b;
		setShowCursor3DOnStationWindows(b);
	}	

	public String currentAcquisitionKeySiteLevelPanel() { return m_currentAcquisitionKeySiteLevelPanel; }
	
	/**
	 * Sets and eventually acknowledges change of acquisition key.
	 */
	public void setCurrentAcquisitionKeySiteLevelPanel(String key, boolean bFireEvent)
	{
		// Skips the update when nothing would change. A null key is ignored while the current key
		// is null or empty, and a non-null key is ignored when it equals the current key. A null
		// key over a non-empty one, for example 'A' then null, is stored as null and notified.
		if(null == key)
		{
			if(null == m_currentAcquisitionKeySiteLevelPanel) return;
			if(m_currentAcquisitionKeySiteLevelPanel.equals("")) return;
		}
		else
		{
			if(key.equals(m_currentAcquisitionKeySiteLevelPanel)) return;
		}
		m_currentAcquisitionKeySiteLevelPanel = key;
		// The container's top view is notified only while it is the shown component. Then the
		// site-level panel inside each registered panel's key plan is notified, skipping panels
		// without a key plan.
		if(bFireEvent)
		{
			final RvPanelOrtho panelSiteLevel2D = (m_contSiteNode!=null)?m_contSiteNode.panelOrtho():null;
			if(null != panelSiteLevel2D && m_contSiteNode.getMainComponent() == panelSiteLevel2D)
			{
				panelSiteLevel2D.acknowledgeAcquisitionKeyChange(m_currentAcquisitionKeySiteLevelPanel);
			}
			for(RvPanel panel : m_panels)
			{
				final RvPanelKeyPlan keyplan = panel.keyplan();
				if(null != keyplan)
				{
					final RvPanelOrtho siteLevelPanel = keyplan.siteLevelPanel();
					if(null != siteLevelPanel)
					{
						siteLevelPanel.acknowledgeAcquisitionKeyChange(m_currentAcquisitionKeySiteLevelPanel);
					}
				}
			}
		}
	}
	
	public RvProgressBar mainProgressBar() { return m_mainProgressBar; }
	public void setMainProgressBar(RvProgressBar progressBar)
	{ m_mainProgressBar = progressBar; }
	
	/**
	 * Stores the flag, then reapplies the LOOKAT redraw method to each registered panel so
	 * distances are drawn or removed at once.
	 */
	public void setDistanceEnabled(boolean value)
	{
		m_distanceEnabled = value;
		for(RvPanel pan : m_panels)
			RvGraphicalSettings.RedrawMethod.LOOKAT.accept(pan);
			
	}
	public boolean getDistanceEnabled() { return m_distanceEnabled; }
	
	public boolean getQuickButtonStateChanged() { return m_bQuickButtonStateChanged; }
	/**
	 * This is the master access to stations display.
	 */
	public boolean getShowStations() { return m_bShowStations; }
	/**
	 * Returns true only when both the master toggle and the SCAN toggle are on.
	 */
	public boolean getShowStationsSCAN()
	{
		if(	m_bShowStations
			&& m_bShowStationsSCAN
			)
			return true;
		return false;
	}
	public boolean getShowStationsUHD()
	{
		if(	m_bShowStations
			&& m_bShowStationsUHD
			)
			return true;
		return false;
	}
    public void setQuickButtonStateChanged(boolean value){
        // Either branch leaves the flag as the negation of its previous value. If the flag equals
        // value it becomes !value; if it differs it becomes value, which is also the old flag
        // negated. Each call therefore flips the flag whatever the argument.
        if(m_bQuickButtonStateChanged==value)
            m_bQuickButtonStateChanged=!value;
        else
            m_bQuickButtonStateChanged=value;
    }
	/**
	 * This is the master access to stations display.
	 */
	public void setShowPointsOfViewEnabled(boolean value)
	{
		// Returns at once when the value is unchanged. Otherwise each panel receives the master
		// toggle with its own refresh flag set.
		if(m_bShowStations == value) return;
		m_bShowStations = value;
		
		for(RvPanel panel : this.panels())
		{	panel.setShowPointsOfViewEnabled(value, true);	}
	}
	public void setShowStationsSCAN(boolean value)
	{
		// Builds a StationType-to-Boolean map with SCAN and SCANUHD. SCANUHD stays visible while
		// either kind is on. Example: SCAN off with UHD on gives SCAN false and SCANUHD true.
		if(m_bShowStationsSCAN == value) return;
		m_bShowStationsSCAN = value;
		
		final RvConfigurationManager stationTypeMgr = new RvConfigurationManager();
		stationTypeMgr.setConfigurationItem(StationType.SCAN, value);
		stationTypeMgr.setConfigurationItem(StationType.SCANUHD, value || m_bShowStationsUHD);
		
		performShowStationsChangedInPanelsAndTopViews(stationTypeMgr);
	}
	
	/**
	 * Derives the displayable station types from the master, SCAN and UHD toggles through RvPanel,
	 * so the result follows the same rules as the getters above.
	 */
	public List<StationType> getStationTypesToDisplay()
	{ return RvPanel.getStationTypesToDisplay(m_bShowStations, m_bShowStationsSCAN, m_bShowStationsUHD); }
	
	
	public void setShowStationsUHD(boolean value)
	{
		if(m_bShowStationsUHD == value) return;
		m_bShowStationsUHD = value;
		
		final RvConfigurationManager stationTypeMgr = new RvConfigurationManager();
		stationTypeMgr.setConfigurationItem(StationType.UHD, value);
		// Mirror of setShowStationsSCAN. With UHD switched off while SCAN is on, UHD becomes false
		// and SCANUHD stays true.
		stationTypeMgr.setConfigurationItem(StationType.SCANUHD, value || m_bShowStationsSCAN);
		
		performShowStationsChangedInPanelsAndTopViews(stationTypeMgr);
	}
	
	/**
	 * Applies a StationType-to-Boolean map in three passes. First the registered panels, each
	 * reloading its stations. Then the site-level panels embedded in POV panels' key plans. Last
	 * the site container's top view.
	 */
	private void performShowStationsChangedInPanelsAndTopViews(final RvConfigurationManager stationTypeMgr)
	{
		// Entries must have StationType keys and Boolean values, as the two setters above build
		// them; any other entry would fail the casts.
		final java.util.Set<Map.Entry<Object, Object>> set = stationTypeMgr.getiterableSet();
		for(RvPanel panel : this.panels())
		{
			for(Map.Entry<Object, Object> entry : set)
			{
				StationType stationType = (StationType) entry.getKey();
				boolean val = (boolean)(Boolean)entry.getValue();
				panel.setShowPointsOfView(stationType, val, true);
			}
			// Stations are reloaded only after every type in the map has been set, so the reload
			// sees the complete new visibility.
			panel.loadStations(null);
		}
			
		// embedded top views of POV panels
		for(RvPanel panel : this.panels())
		{
			if(panel.frameType()==FrameType.POV)
			{
				final RvPanelKeyPlan keyplan = panel.keyplan();
				if(null != keyplan)
				{
					for(Map.Entry<Object, Object> entry : set)
					{
						StationType stationType = (StationType) entry.getKey();
						boolean val = (boolean)(Boolean)entry.getValue();
						final RvPanelOrtho siteLevelPanel = keyplan.siteLevelPanel();
						if(null != siteLevelPanel)
						{
							// Here acknowledgeDisplayParametersChanged runs once per map entry,
							// unlike the single call made for the container's top view below.
							siteLevelPanel.setShowPointsOfViewInPanel(stationType, val, true);
							siteLevelPanel.acknowledgeDisplayParametersChanged();
						}
					}
				}
			}
		}
		
		final RvSiteNodeContainer c = this.siteNodeContainer();
		final RvPanelOrtho p = (c!=null) ? c.panelOrtho() : null;
		if(null != p)
		{
			for(Map.Entry<Object, Object> entry : set)
			{
				StationType stationType = (StationType) entry.getKey();
				boolean val = (boolean)(Boolean)entry.getValue();
				p.setShowPointsOfViewInPanel(stationType, val, true);
			}
			p.acknowledgeDisplayParametersChanged();
		}
		
	}
	
	public void setUserName(String userName)
	{ m_userName = userName; }
	
	public String userName() { return m_userName; }
	
	/**
	 * Returns a copy, so callers may iterate while panels are registered or unregistered. The
	 * HashSet gives no guaranteed panel order.
	 */
	public List<RvPanel> panels() 
	{ return new ArrayList<>(m_panels); }

	public synchronized void registerPanel(RvPanel panelToAdd)
	{
		// The focus listener is attached before the membership test, so it is added even when the
		// panel was already registered.
		panelToAdd.addFocusListener(RvFocusManager.getCurrent());
		
		// Wiring runs only for a newly added panel. Because the set already contains it,
		// forAllPanels also visits panelToAdd itself and the embedded site-level panels, wiring
		// events in both directions with each of them.
		if(m_panels.add(panelToAdd))
			forAllPanels(it -> 
				{
					it.rigEvents(panelToAdd);
					panelToAdd.rigEvents(it); 
				}, true);
	}

	public synchronized void unregisterPanel(RvPanel panelToRemove)
	{
		// Events are unwired before removal so the loop still visits the departing panel and its
		// key plan's site-level panel.
		panelToRemove.removeFocusListener(RvFocusManager.getCurrent());
		
		forAllPanels(it -> 
			{
				it.unRigEvents(panelToRemove);
				panelToRemove.unRigEvents(it);
			}, true);
		m_panels.remove(panelToRemove);
	}

	// Applies the action to every registered panel, optionally to their embedded keyplans,
	// and to the site-level top view when it is the shown component.
	public void forAllPanels(Consumer<RvPanel> whatToDo, boolean bAlsoDoForEmbeddedKeyplans)
	{
		// A null action is a no-op.
		if(null == whatToDo) return;
		
		for(RvPanel panel : m_panels)
		{
			whatToDo.accept(panel);
			if(bAlsoDoForEmbeddedKeyplans && null != panel.keyplan())
			{
				final RvPanelOrtho siteLevelPanel = panel.keyplan().siteLevelPanel();
				if(null != siteLevelPanel) whatToDo.accept(siteLevelPanel);
			}
		}
		
		// RvUtil.defaultIfNull yields null when there is no container. The container's top view
		// receives the action only when it is, by identity, the component currently shown.
		final JComponent	currentPanel = RvUtil.defaultIfNull(m_contSiteNode, RvSiteNodeContainer::getMainComponent, null);
		final RvPanelOrtho panelSiteLevel2D = RvUtil.defaultIfNull(m_contSiteNode, RvSiteNodeContainer::panelOrtho, null);
		if(null != panelSiteLevel2D)
			if(	currentPanel == panelSiteLevel2D)
				whatToDo.accept(panelSiteLevel2D);
	}
	
	/*--------------------------- Get ---------------------------*/
	public RvCursorManager getStandardCursors() { return m_standardCursors; }
	public PluginManager getPluginManager() { return m_pluginManager; }
	
	public RvPhotoPanel getPhotoPanel()
	{
		// The first call builds the photo panel and subscribes it to DE item and selection events;
		// later calls return the same panel without subscribing it again.
		if(null == m_photoPanel)
		{
			m_photoPanel = new RvPhotoPanel(this.getApplicationFrame());
			this.addDEItemListener(m_photoPanel);
			RvSelectionManager.getCurrent().addSelectionListener(m_photoPanel);
		}
		return m_photoPanel;
	}
	
	public @Nullable RvModelBrowser modelBrowser() { return m_modelBrowser; }
	
	public @Nullable RvAnnotationBrowser annotationBrowser() { return m_annotationBrowser; }

	public RvSiteBrowser siteBrowser()
	{
		// Creation is retried on every call while the browser is null, for instance when
		// SETTING_WITH_SITE_BROWSER is false.
		if(null == m_siteBrowser) m_siteBrowser = this.createSiteBrowser();
		return m_siteBrowser;
	}
	
	public void setSiteBrowser(RvSiteBrowser siteBrowser) { m_siteBrowser = siteBrowser; }
	
	public RvGroupBrowser groupBrowser()
	{
		// Same lazy creation as siteBrowser, governed by SETTING_WITH_GROUP_BROWSER.
		if(null == m_groupBrowser) m_groupBrowser = this.createGroupBrowser();
		return m_groupBrowser;
	}

	public RvModelStructure modelStructure() { return m_modelStructure; }

	public RvAnnotationStructure annotationStructure() { return m_annotationStructure; }

	public RvAnnotationStructureNode selectedAnnotationStructureNode() { return m_selectedAnnotationStructureNode; }

	public void setSelectedAnnotationStructureNode(RvAnnotationStructureNode annNode)
	{ m_selectedAnnotationStructureNode = annNode; }

	public RvParamDraw2D paramDraw2DOverlayDefault(ElementStatus status)
	{
		// SELECTED and any unlisted status share the selected set. HOVERED has its own object
		// built from the same selected colours, so it can be changed on its own. All are null
		// before init.
		switch(status)
		{
		case UNSELECTED:
			return m_paramDraw2DOverlayDefault;
		case SELECTED_VERTEX:
			return m_paramDraw2DOverlaySelectedVertex;
		case HOVERED:
			return m_paramDraw2DOverlayHoveredDefault;
		case SELECTED:
		default:
			return m_paramDraw2DOverlaySelectedDefault;
		}
	}

	public URL cursorIcon(String sType)
	{
		URL s = null;
		Object obj = null;
		try {
			// The value is cast before the presence check. A stored value that is not a URL lands
			// in the catch, which logs it and returns null.
			obj = m_cursorIconManager.getConfigurationItem(sType);
			s = (URL) obj;
			if(m_cursorIconManager.containsConfigurationItem(sType))	return s;
			return null;
		} catch(Exception e) {
			Rvlog.logger.error("cursorIcon ("+sType+") "+((String) obj)+e.getCause()+" / "+e.getStackTrace());
		}			
		return null;
	}
	public void	setCursorIcon(String sType, URL filename)
	{
		// A null URL leaves any icon set earlier for that type in place.
		if(null == filename) return;
		try
		{	m_cursorIconManager.setConfigurationItem(sType, filename);	}
		catch(Exception e)
		{	Rvlog.logger.error("Error in setCursorIcon ("+sType+") "+filename+" / "+e.getCause()+" / "+e.getStackTrace());	}
	}

	public List<RvPanel> getPanelsForType(FrameType type)
	{
		// Filters a stream of the set into a new list, so the result is a snapshot unaffected by
		// later registration.
		final java.util.stream.Stream<RvPanel> ret = m_panels.stream().filter(p -> p.frameType() == type);
		return ret.collect(java.util.stream.Collectors.toList());
	}

	public List<RvCanvas3D> getCanvassesForType(FrameType type)
	{
		final java.util.stream.Stream<RvCanvas3D> ret = getPanelsForType(type).stream().map(RvPanel::canvas);
		return ret.collect(java.util.stream.Collectors.toList());
	}
	
	public RvPanel getMainPanelOfType(FrameType type)
	{
		final List<RvPanel> panels = getPanelsForType(type);
		// Takes the first panel of that type. With several, which one comes first depends on
		// HashSet iteration order, so callers should not rely on a particular one.
		return panels.isEmpty() ? null : panels.get(0);
	}

	/**
	 * The casts assume that panels reporting POV, VIEW3D and TOP_VIEW are RvPanelPointOfView,
	 * RvPanel3D and RvPanelOrtho respectively. The result is null when none is registered.
	 */
	public RvPanelPointOfView getMainPanelPOV()
	{ return (RvPanelPointOfView) getMainPanelOfType(FrameType.POV);	}
	
	public @Nullable RvPanel3D getMainPanel3D()
	{ return (RvPanel3D) getMainPanelOfType(FrameType.VIEW3D);	}
	
	public RvPanelOrtho getMainPanelTopView()
	{ return (RvPanelOrtho) getMainPanelOfType(FrameType.TOP_VIEW); }

	public RvPanel getPanelByCustomKey(String customKey)
	{
	    // customKey must not be null, since equals is called on it. Panels whose own key is null
	    // never match.
	    for(RvPanel panel : m_panels)
            if( customKey.equals(panel.customKey()) )
                return panel;
	    return null;
	}
	
	public int nbPanels() { return m_panels.size(); }

	public @Nullable RvSiteNodeContainer siteNodeContainer() { return m_contSiteNode; }

	public RvDEItem itemCreateModeClass() { return m_itemCreateModeClass; }

	/**
	 * Also tells the edit context manager which DE node the creation concerns.
	 */
	public void setItemCreateMode(RvDEItem item) { m_itemCreateMode = item; RvEditContextManager.getCurrent().setConcernedDENode(item); }

	public boolean createMode()	{ return m_bCreateModeIsOn; }

	public boolean autodetectMode() { return m_bAutodetectModeIsOn; }

	public void setCreateMode(boolean val) { m_bCreateModeIsOn = val; }

	public void setAutodetectMode(boolean val)	{ m_bAutodetectModeIsOn = val; }
	
	public RvCursor3D cursor3D(){
		return m_cursor3D;
	}
	public RvConfigurationManager configurationManager(){
		return m_configManager;
	}
	public Map<FrameType,RvConfigurationManager> keyEventManagerHashMap(){
		return m_keyEventManagerHM;
	}
	public RvConfigurationManager popupEventManager(){
		return m_popupEventManager;
	}
	
	/**
	 * Null when nothing is registered under the key.
	 */
	public TextureResource getTextureResource(String key){
		return m_textureManager.getOrDefault(key, null);
	}
	public void setTextureResource(String key, ImageResource res){
		// The error image reports itself missing, so it is taken as it is instead of recursing.
		if((res==null||!res.exists()) && res != ImageResource.GetError()){
			// A missing or non-existent resource is logged, and the error image is registered
			// under the same key instead.
			Rvlog.logger.error(MessageFormat.format("Could not add texture {0}:{1} to manager : file doesn''t exist", key , String.valueOf(res)));
			setTextureResource(key, ImageResource.GetError());
		} else {
			// The texture comes from the shared resource manager. The permanent owner is added
			// before loading so the manager records a lasting owner for it.
			TextureResource tRes=ResourceManager.DEFAULT.getTexture(res);
			Texture text = tRes
				.addOwner(PERMANENT_OWNER)
				.tryToLoadNow();
			// A load failure also falls back to the error image under this key.
			if (text == null) {
				Rvlog.logger.error(MessageFormat.format("Could not add texture {0}:{1} to manager : file could not be loaded." , key , res.toString()));
				setTextureResource(key, ImageResource.GetError());
			} else {
				// The key is registered only after the texture has loaded.
				m_textureManager.put(key, tRes);
				// CLAMP on both axes repeats the edge texels for coordinates outside 0..1 instead
				// of wrapping the image. Anisotropic filtering is turned off.
				text.setBoundaryModeS(Texture.CLAMP);
				text.setBoundaryModeT(Texture.CLAMP);
				text.setAnisotropicFilterMode(0);
			}
		}
	}
	/**
	 * Creates a new instance of AppState and registers it as the current one.
	 * Fails if another AppState already exists.
	 */
	protected RvAppState(){
		synchronized (RvAppState.class) {
			// The check and the assignment share the class lock, so two concurrent constructions
			// cannot both pass; the second one gets IllegalStateException.
			if(s_current!=null)
				throw new IllegalStateException("there can be only one AppState at the same time");
			s_current=this;
		}
		// s_current is published before subclass constructors run, so getCurrent can return this
		// instance while it is still being built.
		m_status = Status.CREATED;
	}
	/**
	 * initializes the application from the given configuration file and
	 * resource directory
	 *
	 */
	public void init(String configFileName, String resourceDirectory, RvTask task) {
		// Runs outside the try, so a failure while creating the plugin manager propagates to the
		// caller instead of setting ERROR.
		initializeEarlyStatics();
		try {
			//====================================
			// initialize edit rights
			//====================================
			initializeEditRightsForItems();
			
			// nothing ever shoud close automatically that progressBar, without explicitly telling it.
			m_mainProgressBar.setCloseParentFrameWhenDone(false);
			//====================================
			// initialize the main managers
			//====================================
			RvProjectManager projectManager = RvProjectManager.getCurrent();
			// The project manager is connected first. The selection manager then subscribes to
			// project, DE item, group structure and site structure events before any structure or
			// configuration is loaded.
			projectManager.connectToCurrentAppState();
			RvSelectionManager selectionManager = RvSelectionManager.getCurrent();

			projectManager.addProjectListener(selectionManager);
			this.addDEItemListener(selectionManager);
			projectManager.addGroupStructureListener(selectionManager);
			projectManager.addSiteStructureListener(selectionManager);

			//====================================
			// initialize the structures
			//====================================
			m_modelStructure = new RvModelStructure(this);

			// Both structures take this instance and are created before the configuration is read.
			m_annotationStructure = new RvAnnotationStructure(this);

			//====================================
			// parse the xml file.
			//====================================
			m_configManager.setConfigurationItem("RESOURCE_DIRECTORY", resourceDirectory);
			// RESOURCE_DIRECTORY is stored before the XML is read, so the configuration already
			// holds it during readXML. The file name is converted to a file URL for the reader.
			URL url = Paths.get(configFileName).toUri().toURL();
			m_configManager.readXML(url);

			//====================================
			// initialize default parameters
			//====================================
			RvDisplay3DManager.initializeDefaultParameters(this);
			// Display defaults and the appearance manager are initialized only after readXML has
			// filled the configuration they read.
			RvBasicAppearanceManager.initialize(m_configManager);

			//====================================
			// initialize overlay parameters
			//====================================
			//color parameters
			m_overlayPaintColorDefault =
				(Color)m_configManager.getConfigurationItem("OVERLAY PAINT COLOR DEFAULT");
			// Each overlay value is cast from the configuration. A stored value of another type
			// throws ClassCastException, which the catch at the end of init turns into status
			// ERROR.
			m_overlayAlphaValueDefault =
				(double)m_configManager.getConfigurationItem("OVERLAY ALPHA VALUE DEFAULT");
			m_overlayPaintColorSelectedDefault =
				(Color)m_configManager.getConfigurationItem("OVERLAY PAINT COLOR SELECTED DEFAULT");
			m_overlayPaintColorSelectedVertex =
				(Color)m_configManager.getConfigurationItem("OVERLAY PAINT COLOR SELECTED VERTEX");
			m_overlayAlphaValueSelectedDefault =
				(double)m_configManager.getConfigurationItem("OVERLAY ALPHA VALUE SELECTED DEFAULT");
			//text parameters
			m_overlayTextFamilyDefault =
				(String)m_configManager.getConfigurationItem("OVERLAY TEXT FAMILY DEFAULT");
			m_overlayTextColorDefault =
				(Color)m_configManager.getConfigurationItem("OVERLAY TEXT COLOR DEFAULT");
			m_overlayTextSizeDefault =
				(double)m_configManager.getConfigurationItem("OVERLAY TEXT SIZE DEFAULT");

			m_overlayTextFamilySelectedDefault =
				(String)m_configManager.getConfigurationItem("OVERLAY TEXT FAMILY SELECTED DEFAULT");
			m_overlayTextColorSelectedDefault =
				(Color)m_configManager.getConfigurationItem("OVERLAY TEXT COLOR SELECTED DEFAULT");
			m_overlayTextSizeSelectedDefault =
				(double)m_configManager.getConfigurationItem("OVERLAY TEXT SIZE SELECTED DEFAULT");

			//====================================
			// import textures
			//====================================
			Rvlog.logger.debug("Importing textures...");
			// declare the textures to load here
			RvConfigurationManager textureLoadMgr = new RvConfigurationManager();
			// Maps each texture key to the name of a configuration entry. The loop below resolves
			// each name to a file through the configuration.
			textureLoadMgr.setConfigurationItem("SCAN SELECTED","SCAN_ICON_SELECTED");
			textureLoadMgr.setConfigurationItem("SCAN UNSELECTED","SCAN_ICON_UNSELECTED");
			textureLoadMgr.setConfigurationItem("SCAN HIDDEN UNSELECTED","SCAN_HIDDEN_ICON_UNSELECTED");
			textureLoadMgr.setConfigurationItem("POI SELECTED","POI_ICON_SELECTED");
			textureLoadMgr.setConfigurationItem("POI UNSELECTED","POI_ICON_UNSELECTED");
			textureLoadMgr.setConfigurationItem("POI HIDDEN UNSELECTED","POI_ICON_HIDDEN_UNSELECTED");
			textureLoadMgr.setConfigurationItem("POI OFFICIAL SELECTED","POI_OFFICIAL_ICON_SELECTED");
			textureLoadMgr.setConfigurationItem("POI OFFICIAL UNSELECTED","POI_OFFICIAL_ICON_UNSELECTED");
			textureLoadMgr.setConfigurationItem("POI OFFICIAL HIDDEN UNSELECTED","POI_OFFICIAL_ICON_HIDDEN_UNSELECTED");
			textureLoadMgr.setConfigurationItem("UHD SELECTED","UHD_ICON_SELECTED");
			textureLoadMgr.setConfigurationItem("UHD UNSELECTED","UHD_ICON_UNSELECTED");
			textureLoadMgr.setConfigurationItem("UHD HIDDEN UNSELECTED","UHD_HIDDEN_ICON_UNSELECTED");
			// The SCANUHD keys build their configuration names from
			// RvPovItemHelper.displayScanUhdPrefix instead of a literal, so changing that prefix
			// changes which entries are read.
			textureLoadMgr.setConfigurationItem("SCANUHD SELECTED",RvPovItemHelper.displayScanUhdPrefix+"_ICON_SELECTED");
			textureLoadMgr.setConfigurationItem("SCANUHD UNSELECTED",RvPovItemHelper.displayScanUhdPrefix+"_ICON_UNSELECTED");
			textureLoadMgr.setConfigurationItem("SCANUHD HIDDEN UNSELECTED",RvPovItemHelper.displayScanUhdPrefix+"_HIDDEN_ICON_UNSELECTED");
			textureLoadMgr.setConfigurationItem("HYPERLINK SELECTED","HYPERLINK_ICON_SELECTED");
			textureLoadMgr.setConfigurationItem("HYPERLINK UNSELECTED","HYPERLINK_ICON_UNSELECTED");
			//tecture transparente
			textureLoadMgr.setConfigurationItem("TRANSPARENT","TRANSPARENT TEXTURE");

			// declare standard cursors to load here
			RvConfigurationManager cursorIconLoadMgr = new RvConfigurationManager();
			// Same scheme for cursors: each cursor type name maps to the configuration entry that
			// holds its resource path.
			cursorIconLoadMgr.setConfigurationItem("NO MATCH","CURSOR_ICON_NOMATCH");
			cursorIconLoadMgr.setConfigurationItem("POINT AT","CURSOR_ICON_POINTAT");
			cursorIconLoadMgr.setConfigurationItem("HSCROLL","CURSOR_ICON_HSCROLL");
			cursorIconLoadMgr.setConfigurationItem("HSCROLL_L","CURSOR_ICON_HSCROLL_LEFT");
			cursorIconLoadMgr.setConfigurationItem("HSCROLL_R","CURSOR_ICON_HSCROLL_RIGHT");
			cursorIconLoadMgr.setConfigurationItem("CROSS","CURSOR_ICON_CROSS");
			cursorIconLoadMgr.setConfigurationItem("MOVING","CURSOR_ICON_MOVING");
			cursorIconLoadMgr.setConfigurationItem("NONE","CURSOR_ICON_NONE");
			cursorIconLoadMgr.setConfigurationItem("EDIT","CURSOR_ICON_EDIT");

			// compute of steps to perform
			int nbFilesToLoad=textureLoadMgr.nbConfigurationItems()+cursorIconLoadMgr.nbConfigurationItems();
			// Without a task neither progress object exists, and every progress call below is
			// skipped.
			IRvProgress progMain = (task != null) ? task.getProg(): null;
			IRvProgress prog = (task != null) ? task.getProg().getSubProg() : null;
			if (prog != null) {
				prog.setNumSteps(nbFilesToLoad);
			}

			for(int i=0; i<textureLoadMgr.nbConfigurationItems(); i++){
				String key = (String)textureLoadMgr.configurationItemKey(i);
				String val=(String)textureLoadMgr.getConfigurationItem(key);
				// getString(val, val) falls back to the entry name itself when the configuration
				// has no such entry, and that name is then used as the path.
				String file = m_configManager.getString(val,val);
				RvPovItem.setEyeIconTexture(key, Paths.get(file), this);
				if (prog != null) {
					prog.step(null);
				}
			}
			// The compass image path comes from the configuration and is loaded from the
			// application package. It is registered under the configuration key name itself.
			String key="BOUSSOLE_IM_FILENAME";
			Path imageFileName=Paths.get(m_configManager.getString(key,""));
			setTextureResource(key, ResourceManager.DEFAULT.getImage(StreamResource.Source.APP_PACKAGE, imageFileName));
			
			//====================================
			// initialize the cursors
			//====================================
			for(int i=0; i<cursorIconLoadMgr.nbConfigurationItems(); i++){
				key = (String)cursorIconLoadMgr.configurationItemKey(i);
				String val=(String)cursorIconLoadMgr.getConfigurationItem(key);

				// The configured path is resolved through Rv_Resourceloader. A null URL is ignored
				// by setCursorIcon, which leaves that type without an icon.
				this.setCursorIcon(key,
						Rv_Resourceloader.getResource(
								(String)m_configManager.getConfigurationItem(val)));
				if (prog != null) {
					prog.step(null);
				}
			}

			//====================================
			// availability of cursor3D
			//====================================
			m_cursor3D = new RvCursor3D(this);
			//====================================
			// initialize default parameters for Graphical settings / settings
			//====================================
			setDefaultParametersDraw2D();
			// setDefaultParametersDraw2D needs the overlay values read above, and
			// initBrowserParams needs the loaded configuration, so both must run after readXML.
			initBrowserParams();
			//====================================
			// provide access to the cursors
			//====================================
			m_standardCursors=new RvCursorManager(this);
			
			// delegate overlay drawing to the selected item when it contributes one
			addOverlayContributor(new IRvCanvasOverlayContributor() {
				// Active only while the selected item itself contributes an overlay, and then as
				// that item decides for the given panel.
				public boolean isActive(RvPanel panel){
					RvDEItem item = RvSelectionManager.getSelectedItem();
					if(item instanceof IRvCanvasOverlayContributor) {
						return ((IRvCanvasOverlayContributor)item).isActive(panel);
					}
					return false;
				};
				// Forwards drawing to the selected item when it contributes an overlay. The item's
				// own return value is dropped and false is returned.
				public boolean drawOverlay(Graphics2D graphics, FrameType type, RvPanel panel){
					RvDEItem item = RvSelectionManager.getSelectedItem();
					if(item instanceof IRvCanvasOverlayContributor) {
						((IRvCanvasOverlayContributor)item).drawOverlay(graphics, type, panel);
					}
					return false;
				}
			});

			// From here on, detection progress reaches onEventDetection.
			RvDetectionFactory.addDetectionListener(this);
			
			// INITIALIZED is set only after every step above has succeeded. The main progress then
			// advances one step.
			m_status = Status.INITIALIZED;
			if (progMain != null) {
				progMain.step(null);
			}
		} catch(Exception e){
			// Any failure is logged and leaves status ERROR. Steps that already ran, such as
			// listener registrations, are not undone.
			Rvlog.logger.error(Rvlog.toString(e));
			m_status = Status.ERROR;
		}
	}
	/**
	 * Creates the plugin manager with no fixed plugin folders and a single live folder, 'plugins'
	 * under the application data path.
	 */
	private void initializeEarlyStatics(){
		File[] pluginfolders={};
		File folder = RvConfiguration.getcurrent().get_APPLICATION_DATAPATH()
				.resolve("plugins")
				.toFile();
		File[] livefolders={folder};

		m_pluginManager = new PluginManager(this,pluginfolders,livefolders);		
	}
	
	public void readAllGraphicalSettings(){	
		// -----------------------------------------------------------------------------------------
		// Graphical settings
		// -----------------------------------------------------------------------------------------
		final RvGraphicalSettings graphSettings = new RvGraphicalSettings(this);
		try {
			graphSettings.load_ConfigurationGraphical(this);
			performAfterAction(OperationType.LOAD_GRAPHICAL_SETTINGS,
					graphSettings);
		} catch (Exception e1) {
			Rvlog.logger.error("Error while loading configuration file : \n"
					+ Rvlog.toString(e1));
		}

		// save the graphical settings whenever one of them is modified
		addListener(new RvAppStateAdapter(){
			@Override
			public void stationSizeModifiedIn3D(RvEvent e){
				graphSettings.save_userProjectConfigurationGraphical(RvAppState.this);
			}
			@Override
			public void iconSizeModifiedIn3D(RvEvent e){
				graphSettings.save_userProjectConfigurationGraphical(RvAppState.this);
			}
			@Override
			public void allItemsDisplayDistanceThresholdModified(RvEvent e){
				graphSettings.save_userProjectConfigurationGraphical(RvAppState.this);
			}

			@Override
			public void allStationsDisplayDistanceThresholdModified(RvEvent e){
				graphSettings.save_userProjectConfigurationGraphical(RvAppState.this);
			}
		});
	}
	public void readAllAlgoSettings(){	
		// Algo settings

		final RvAlgoSettings algoSettings = new RvAlgoSettings(this);

		try {
			// Same pattern for algorithm settings, saved on algoSettingChanged. A load error is
			// logged, and the saving listener is registered anyway.
			algoSettings.load_ConfigurationAlgo(this);
			performAfterAction(OperationType.LOAD_ALGO_SETTINGS,
					algoSettings);
		} catch (Exception e1) {
			Rvlog.logger.error("Error while loading configuration file : \n"
					+ Rvlog.toString(e1));
		}

		addListener(new RvAppStateAdapter(){

			@Override
			public void algoSettingChanged(RvEvent e){
				// save configuration
				algoSettings.save_userProjectConfigurationAlgo(RvAppState.this);
			}

	});
	}


  /**
   * Initialise les tables (définition des colonnes, formats, ...) des browsers
   * (global de site, et global de groupes) suivant la configuration de
   * l'application.
   */
  private void initBrowserParams() {
    // Each setting starts from its default and is replaced when the configuration has the key.
    // List values are split on ';', so 'a;b;c' gives three entries.
    m_groupBrowserTableStructure = RvGroupBrowser.defaultGroupBrowserTableStructure;
    if (m_configManager.containsConfigurationItem("groupBrowserTableStructure")) {
      m_groupBrowserTableStructure = ((String) m_configManager.getConfigurationItem("groupBrowserTableStructure")).split(";");
    }
    m_groupBrowserTableParameters = "rowHeight: 20, sortable: true, typeFieldName: type";
    if (m_configManager.containsConfigurationItem("groupBrowserTableParam")) {
      m_groupBrowserTableParameters = (String) m_configManager.getConfigurationItem("groupBrowserTableParam");
    }
    m_groupBrowserFilterConditions = RvGroupBrowser.defaultGroupBrowserFilterConditions;
    if (m_configManager.containsConfigurationItem("groupBrowserFilterConditions")) {
      m_groupBrowserFilterConditions = ((String) m_configManager.getConfigurationItem("groupBrowserFilterConditions")).split(";");
    }

    // The table manager is parsed from the 'key: value, ...' parameter string. createGroupBrowser
    // later reads rowHeight and sortable from it.
    m_groupBrowserTableManager = new RvConfigurationManager(m_groupBrowserTableParameters);
    m_groupTableTitleRendererDescription = "iconField: type, iconManager: Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Ligne=Polyline#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Extruded polygon=Extruded polygon#Trihedron=Trihedron#Rectangular torus=Rectangular torus";
    if (m_configManager.containsConfigurationItem("groupBrowserTableTitleRenderer")) {
      m_groupTableTitleRendererDescription = (String) m_configManager.getConfigurationItem("groupBrowserTableTitleRenderer");
    }
    m_groupBrowserTableTitleRenderer = RvTreeTableHelper.getTableTitleRenderer(m_groupTableTitleRendererDescription);

    String rendererManagerDescription = null;
    // Starts from the renderer manager built for a null description and is replaced when
    // groupBrowserTableRenderers is configured.
    m_groupBrowserRendererManager = RvTreeTableHelper.getTableRendererManager(rendererManagerDescription);
    if (m_configManager.containsConfigurationItem("groupBrowserTableRenderers")) {
      m_groupBrowserRendererManager = RvTreeTableHelper.getTableRendererManager((String) m_configManager.getConfigurationItem("groupBrowserTableRenderers"));
    }

    // ================= SITE BROWSER ================= //

    m_siteBrowserTableStructure = RvSiteBrowser.defaultSiteBrowserTableStructure;
    if (m_configManager.containsConfigurationItem("siteBrowserTableStructure")) {
      m_siteBrowserTableStructure = ((String) m_configManager.getConfigurationItem("siteBrowserTableStructure")).split(";");
    }

    String siteBrowserTableParameters = "rowHeight: 18, sortable: true, typeFieldName: getAttribute#type";
    if (m_configManager.containsConfigurationItem("siteBrowserTableParam")) {
      siteBrowserTableParameters = (String) m_configManager.getConfigurationItem("siteBrowserTableParam");
    }

    m_siteBrowserFilterConditions = RvSiteBrowser.defaultSiteBrowserFilterConditions;
    if (m_configManager.containsConfigurationItem("siteBrowserFilterConditions")) {
      m_siteBrowserFilterConditions = ((String) m_configManager.getConfigurationItem("siteBrowserFilterConditions")).split(";");
    }

    m_siteBrowserTableManager = new RvConfigurationManager(siteBrowserTableParameters);
    String siteTableTitleRendererDescription = "iconField: contextDependentType, iconManager: NODE=NODE#KEYPLAN=KEYPLAN#POV=POV#POV_VIEW_RED=POV_VIEW_RED#POV_VIEW_GREEN=POV_VIEW_GREEN#VPOV=VPOV#VIRTUAL_VIEW_GREEN=VIRTUAL_VIEW_GREEN#VIRTUAL_VIEW_RED=VIRTUAL_VIEW_RED#Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Point cloud sph\u00e9rique=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Trihedron=Trihedron#Extruded polygon=Extruded polygon#Rectangular torus=Rectangular torus";
    if (m_configManager.containsConfigurationItem("siteBrowserTableTitleRenderer")) {
      siteTableTitleRendererDescription = (String) m_configManager.getConfigurationItem("siteBrowserTableTitleRenderer");
    }
    // Appends the two configured view names with the VIEW 1 ICON and VIEW 2 ICON icons. A VIEW 1
    // NAME of 'North' appends '#North=VIEW 1 ICON'. A missing name is concatenated as the text
    // 'null'.
    siteTableTitleRendererDescription = siteTableTitleRendererDescription + "#"
            + (String) configurationManager().getConfigurationItem("VIEW 1 NAME") + "=VIEW 1 ICON";
    siteTableTitleRendererDescription = siteTableTitleRendererDescription + "#"
            + (String) configurationManager().getConfigurationItem("VIEW 2 NAME") + "=VIEW 2 ICON";
    m_siteBrowserTableTitleRenderer = RvTreeTableHelper.getTableTitleRenderer(siteTableTitleRendererDescription);
    String siteRendererManagerDescription = null;
    m_siteBrowserRendererManager = RvTreeTableHelper.getTableRendererManager(siteRendererManagerDescription);
    if (m_configManager.containsConfigurationItem("siteBrowserTableRenderers")) {
      m_siteBrowserRendererManager = RvTreeTableHelper.getTableRendererManager((String) m_configManager.getConfigurationItem("siteBrowserTableRenderers"));
    }

    // Feature checks are rerun once the browser parameters are in place.
    RvFunctionManager.recheck_features();
  }


  //////////////////////////////////////////////////////////////////////////////

  public void shutdownDataBase() {
    RvProjectManager.getCurrent().shutdownAllDatabases();
  }

  abstract public boolean loadModelStructure(Path vsMFile);

  abstract public void loadAnnotationStructure(Path vsMFile);


  //////////////////////////////////////////////////////////////////////////////
  // Ajout / suppression de listeners

  public void addDEItemListener(RvDEItemListener listener) {
    // Keeps each listener once. The copy-on-write list tolerates changes made while notifications
    // are running.
    if (m_itemListeners.contains(listener)) return;
    m_itemListeners.add(listener);
  }

  public void removeDEItemListener(RvDEItemListener listener) {
    if (!m_itemListeners.contains(listener)) return;
    m_itemListeners.remove(listener);
  }

  public void addGPUManListener(RvGPUManListener listener) {
    if (m_GPUManListeners.contains(listener)) return;
    m_GPUManListeners.add(listener);
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<RvDEItemListener> getDEItemListeners() {
    return m_itemListeners;
  }

  public List<RvGPUManListener> getGPUManListeners() {
    return m_GPUManListeners;
  }
  //////////////////////////////////////////////////////////////////////////////
  // GESTION DU GROUPBROWSER
  //////////////////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////////////
  // Synchronisation des browsers
  //////////////////////////////////////////////////////////////////////////////


  /**
   * Synchronise l'interface site browser avec les données du projet courant
   */
  public void synchronizeSiteBrowser() {
    // Creates the browser on first use. After that it rebuilds the model from fresh project data,
    // reusing the previous headings and field names so the columns set up so far are kept.
    RvTreeTableUserObjectStructure myDataTree;
    RvTreeTableModel model;

    try {
      Rvlog.logger.info("Préparation de l'arborescence du site structure...");
      myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE);

      if (m_siteBrowser == null) {
        m_siteBrowser = createSiteBrowser();
      } else {
        RvTreeTableModel previousModel = m_siteBrowser.getRvTreeTableModel();
        String[] fieldNames = previousModel.getFieldNames();
        String[] headings = previousModel.getHeadings();
        model = new RvTreeTableModel(myDataTree, Arrays.asList(headings), Arrays.asList(fieldNames));
        model.addTreeModelListener(new RvTreeTableModelListener());
        m_siteBrowser.setTreeTableModel(model);
      }

    } catch (Exception e) {
      // Failures are logged, and the completion message is logged whatever happened.
      Rvlog.logger.error(Rvlog.toString(e));
    }

    Rvlog.logger.info("synchronizeSiteBrowser terminé");
  }

  public RvSiteBrowser createSiteBrowser() {
    // Returns null when site browsing is disabled, and siteBrowser then keeps retrying.
    if (!SETTING_WITH_SITE_BROWSER) {
      return null;
    }

    RvTreeTableUserObjectStructure myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE);
    RvTreeTableModel model = null;

    RvConfigurationManager columnRendererLinkManager, columnWidthManager;
    // On touch screens, a single 'Nom' column bound to userName with a custom renderer replaces
    // the configured column structure.
    if (Feature.TOUCH_SCREEN.isAvailable()) {
      String[] simple = {"header: Nom, field: userName, width: 150, renderer: custom"};
      columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(simple);
      columnWidthManager = RvTreeTableHelper.getColumnWidthManager(simple);
      model = new RvTreeTableModel(myDataTree, simple);
    } else {
      model = new RvTreeTableModel(myDataTree, m_siteBrowserTableStructure);
      columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(m_siteBrowserTableStructure);
      columnWidthManager = RvTreeTableHelper.getColumnWidthManager(m_siteBrowserTableStructure);
    }
    model.addTreeModelListener(new RvTreeTableModelListener());


    Rvlog.logger.info("Chargement des icônes 'objets'...");
    // Row height comes from the table manager with 25 as default and is multiplied on touch
    // screens; with a factor of 2, for example, 18 becomes 36.
    int tableRowHeight = Integer.parseInt(m_siteBrowserTableManager.getString("rowHeight", "25"));
    if (Feature.TOUCH_SCREEN.isAvailable()) {
      tableRowHeight *= RvGraphicalSettings.TOUCH_PANEL_ROW_INCREASE;
    }
    String defaultValue = "false";
    String str = m_siteBrowserTableManager.getString("sortable", defaultValue);
    // Any value other than 'false', in any case, counts as sortable: 'yes' gives true, while a
    // missing value gives the default 'false' and so false.
    boolean bSortable = !str.equalsIgnoreCase(defaultValue);

    RvSiteBrowser siteBrowser = new RvSiteBrowser(this, model, m_configManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, m_siteBrowserTableTitleRenderer, m_siteBrowserRendererManager);
    siteBrowser.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    // Ajout du site browser en tant que listener sur le manager de la
    // structure de site
    // et sur le changement de projet
    RvProjectManager.getCurrent().addSiteStructureListener(siteBrowser);
    RvProjectManager.getCurrent().addProjectListener(siteBrowser);
    RvProjectManager.getCurrent().addGroupStructureListener(siteBrowser);
    // Ajout du site browser en tant que listener sur le gestionnaire de
    // sélection
    RvSelectionManager.getCurrent().addSelectionListener(siteBrowser);

    // On initialise maintenant les icônes du browser
    siteBrowser.initWithStandardIcons(m_configManager);

    return siteBrowser;
  }

  public RvGroupBrowser createGroupBrowser() {
    if (!SETTING_WITH_GROUP_BROWSER) {
      return null;
    }

    RvTreeTableUserObjectStructure myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE);
    RvTreeTableModel model = new RvTreeTableModel(myDataTree, m_groupBrowserTableStructure);

    model.addTreeModelListener(new RvTreeTableModelListener());
    RvConfigurationManager columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(m_groupBrowserTableStructure);
    RvConfigurationManager columnWidthManager = RvTreeTableHelper.getColumnWidthManager(m_groupBrowserTableStructure);
    m_groupBrowserTableManager.getString("typeFieldName", "type");
    // rowHeight defaults to 25. Unlike the site browser there is no touch-screen scaling.
    int tableRowHeight = Integer.parseInt(m_groupBrowserTableManager.getString("rowHeight", "25"));
    boolean bSortable = true;
    // Same rule as the site browser: only 'false' in any case, or a missing value, turns sorting
    // off.
    String str = m_groupBrowserTableManager.getString("sortable", "false");
    if (str.equalsIgnoreCase("false")) {
      bSortable = false;
    }
    RvGroupBrowser groupBrowser = new RvGroupBrowser(this, model, m_configManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, m_groupBrowserTableTitleRenderer, m_groupBrowserRendererManager);

    groupBrowser.setSortable(bSortable);
    // Initialisation de la largeur de colonne
    groupBrowser.getColumnModel().getColumn(0).setPreferredWidth(160);
    groupBrowser.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    // Ajout d'un listener sur la structure de groupes
    RvProjectManager.getCurrent().addGroupStructureListener(groupBrowser);
    // On doit être à l'écoute du gestionnaire de projets
    RvProjectManager.getCurrent().addProjectListener(groupBrowser);
    // On doit être à l'écoute du gestionnaire de la sélection courante
    RvSelectionManager.getCurrent().addSelectionListener(groupBrowser);

    // On initialise maintenant les icônes du browser
    groupBrowser.initWithStandardIcons(m_configManager);

    return groupBrowser;
  }


  /**
   * Synchronise l'interface group browser avec les données du projet courant
   */
  public void synchronizeGroupBrowser() {
    RvTreeTableUserObjectStructure myDataTree;
    RvTreeTableModel model;
    try {
      Rvlog.logger.info("Préparation de l'arborescence du group structure...");
      // Same rebuild as synchronizeSiteBrowser, applied to the group structure tree.
      myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE);

      if (m_groupBrowser == null) {
        m_groupBrowser = createGroupBrowser();
      } else {
        RvTreeTableModel previousModel = m_groupBrowser.getRvTreeTableModel();
        String[] fieldNames = previousModel.getFieldNames();
        String[] headings = previousModel.getHeadings();
        model = new RvTreeTableModel(myDataTree, Arrays.asList(headings), Arrays.asList(fieldNames));
        model.addTreeModelListener(new RvTreeTableModelListener());

        m_groupBrowser.setTreeTableModel(model);
      }

    } catch (Exception e) {
      Rvlog.logger.error(Rvlog.toString(e));
    }

    Rvlog.logger.info("synchronizeGroupBrowser terminé");
  }

  //////////////////////////////////////////////////////////////////////////////
  // AFFICHAGE DES ITEMS

  public void setItemDisplayDistanceThreshold(double val, boolean bFireEvent) {
    // The value is stored as a Double. Each item's shape is marked obsolete, then its float
    // threshold is set without a per-item event, so listeners hear a single event at the end.
    m_configManager.setConfigurationItem("ITEM DISPLAY DISTANCE THRESHOLD", Double.valueOf(val));
    // mise à jour de tous les items de tous les projets
    RvProjectManager projectManager = RvProjectManager.getCurrent();
    List<IRvProject> projects = projectManager.getProjects();
    if (!RvUtil.isNullOrEmpty(projects)) {
      for (IRvProject project : projects) {
        if (project.getGroupStructure() != null) {
          project.getGroupStructure().forAllItems(item -> {
            item.makeShapeObsolete();
            item.setDisplayDistanceThreshold((float) val, false);
          });
        }
      }
    }
    // et on signale le changement aux listeners
    RvAppStateListener[] listeners = getListeners();
    // One event with an empty manager is sent only when bFireEvent is true and listeners exist.
    // The settings saver registered by readAllGraphicalSettings reacts to it.
    if (bFireEvent && !RvUtil.isNullOrEmpty(listeners)) {
      RvConfigurationManager mgr = new RvConfigurationManager();
      RvGenericEvent event = new RvGenericEvent(mgr);
      for (RvAppStateListener listener : listeners) {
        listener.allItemsDisplayDistanceThresholdModified(event);
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // AFFICHAGE DES POV

  public void setStationDisplayDistanceThreshold(double val, boolean bFireEvent) {
    m_configManager.setConfigurationItem("STATION DISPLAY DISTANCE THRESHOLD", Double.valueOf(val));
    // mise à jour de toutes les stations des structures de site des projets
    RvProjectManager projectManager = RvProjectManager.getCurrent();
    // Unlike setItemDisplayDistanceThreshold, this tolerates a missing project manager. Each site
    // structure updates its stations without firing its own events.
    List<IRvProject> projects = projectManager != null ? projectManager.getProjects() : null;
    if (!RvUtil.isNullOrEmpty(projects)) {
      for (IRvProject project : projects) {
        RvSiteStructure activeSiteStructure = project.getSiteStructure();
        if (activeSiteStructure != null) {
          activeSiteStructure.setAllStationsDisplayDistanceThreshold((float) val, false);
        }
      }
    }
    // et on signale le changement aux listeners
    RvAppStateListener[] listeners = getListeners();
    if (bFireEvent && !RvUtil.isNullOrEmpty(listeners)) {
      RvConfigurationManager mgr = new RvConfigurationManager();
      RvGenericEvent event = new RvGenericEvent(mgr);
      for (RvAppStateListener listener : listeners) {
        listener.allStationsDisplayDistanceThresholdModified(event);
      }
    }
  }

  public boolean allowForeignStationsDisplay() {
    return m_bAllowForeignStationsDisplay;
  }

  /**
   * Re-synchronization runs only when bFireEvent is true. With false, the new value waits for the
   * next synchronization.
   */
  public void setAllowForeignStationsDisplay(boolean val, boolean bFireEvent) {
    m_bAllowForeignStationsDisplay = val;
    if (bFireEvent) {
      synchronizeStationsOnAllKeyPlans();
    }
  }

  @Deprecated
  public boolean forceForeignStationsDisplay() {
    return m_bForceForeignStationsDisplay;
  }

  @Deprecated
  public void setForceForeignStationsDisplay(boolean val, boolean bFireEvent) {
    m_bForceForeignStationsDisplay = val;
    if (bFireEvent) {
      synchronizeStationsOnAllKeyPlans();
    }
  }

  /**
   * Synchronizes the container's top view when it is shown, then each key plan's site-level panel,
   * reloads every registered panel's stations, and finally dispatches
   * CHANGE_ALLOW_FOREIGN_STATION_DISPLAY to the after-hook.
   */
  private void synchronizeStationsOnAllKeyPlans() {
    RvPanelOrtho panelSiteLevel2D = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
    if (panelSiteLevel2D != null && m_contSiteNode.getMainComponent() == panelSiteLevel2D) {
      panelSiteLevel2D.synchronizeStations();
    }
    for (RvPanel panel : m_panels) {
      RvPanelKeyPlan keyplan = panel.keyplan();
      if (keyplan != null) {
        RvPanelOrtho siteLevelPanel = keyplan.siteLevelPanel();
        if (siteLevelPanel != null) {
          siteLevelPanel.synchronizeStations();
        }
      }
      // rafraichissement des stations du panel
      panel.loadStations(null);
    }

    processChangeInApplication(RvAppState.OperationType.CHANGE_ALLOW_FOREIGN_STATION_DISPLAY, null);
  }


  /**
   * Paramètre ITEM SELECTED VERTEX TRANSPARENCY
   *
   * @param val
   */
  public void setItemSelectedVertexTransparency_DUM(double val) {
    // Writes the configuration entry only; nothing is refreshed here.
    m_configManager.setConfigurationItem("ITEM SELECTED VERTEX TRANSPARENCY", Double.valueOf(val));
  }

  /**
   * Paramètre ITEM MATERIAL SHININESS DEFAULT
   *
   * @param val
   */
  public void setItemMaterialShininessDefault_DUM(double val) {
    m_configManager.setConfigurationItem("ITEM MATERIAL SHININESS DEFAULT", Double.valueOf(val));
  }
  //////////////////////////////////////////////////////////////////////////////
  // FIN GESTION DE LA CONFIGURATION


	
   	// 3D cursor (temporarily directly stored in config file).
	public void setCursor3DColorCursor_DUM(Col3f col) { m_configManager.setConfigurationItem("CURSOR3D COLOR CURSOR", col); }

	/**
	 * These setters only write configuration entries. Nothing is refreshed here, so the values
	 * take effect when they are next read from the configuration.
	 */
	public void setCursor3DColorRay_DUM(Col3f col) { m_configManager.setConfigurationItem("CURSOR3D COLOR RAY", col); }


	public void setCursor3DShininessCursor_DUM(double val) { m_configManager.setConfigurationItem("CURSOR3D SHININESS CURSOR", val); }

	public void setCursor3DTransparencyCursor_DUM(double val) { m_configManager.setConfigurationItem("CURSOR3D TRANSPARENCY CURSOR", val); }

	public void setCursor3DRadiusCursor_DUM(double val) { m_configManager.setConfigurationItem("CURSOR3D RADIUS CURSOR", val); }

	public void setCursor3DLineSizeRay_DUM(double val) { m_configManager.setConfigurationItem("CURSOR3D LINE SIZE RAY", val); }


	// Navigation items (temporarily directly stored in config file).
	public void setNavigationSphereColor_DUM(Col3f col) { m_configManager.setConfigurationItem("NAVIGATION SPHERE COLOR", col); }

	public void setNavigationSphereTransparency_DUM(double val) { m_configManager.setConfigurationItem("NAVIGATION SPHERE TRANSPARENCY", val); }

	public void setNavigationSphereRadius_DUM(double val) { m_configManager.setConfigurationItem("NAVIGATION SPHERE RADIUS", val); }

	public void setNavigationSphereShininess_DUM(double val) { m_configManager.setConfigurationItem("NAVIGATION SPHERE SHININESS", val); }


	public void setNavigationTriedreColorAxisX_DUM(Col3f col) { m_configManager.setConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS X", col); }

	public void setNavigationTriedreColorAxisY_DUM(Col3f col) { m_configManager.setConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Y", col); }

	public void setNavigationTriedreColorAxisZ_DUM(Col3f col) { m_configManager.setConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Z", col); }

	public void setNavigationTriedreAxisLength_DUM(double val) { m_configManager.setConfigurationItem("NAVIGATION TRIEDRE AXIS LENGTH", val); }

	public void setNavigationTriedreLineSize_DUM(double val) { m_configManager.setConfigurationItem("NAVIGATION TRIEDRE LINE SIZE", val); }


	/**
	 * The colour lives in the cloud visualization parameters. Panels repaint their background only
	 * when bFireEvent is true.
	 */
	public void setBackgroundColorView3D(Color col, boolean bFireEvent) {
		RvConfiguration.getcurrent().getCloudVisParams().setColorBG(col);
		if(bFireEvent){
			// cycle over all panels
			for (RvPanel panel : m_panels) {
				RvCanvas3D canvas = panel.canvas();
				canvas.setBackgroundColor(col);			
			}
		}
	}
	public Color getBackgroundColorView3D() { 
		return RvConfiguration.getcurrent().getCloudVisParams().getColorBG(); 
	}

	/**
	 * Applies to POV panels only. A current field of view above the new maximum is reduced: max 60
	 * with a current 75 gives 60.
	 */
	public void setFovMaxView3D(double val, boolean bFireEvent) { 
		m_configManager.setConfigurationItem("RICH FRAME FOV MAX", val);
		if(bFireEvent){
			// cycle over the Rich Frame panels
			for (RvPanel panel : m_panels) {
				if (panel instanceof RvPanelPointOfView){
					panel.canvas().setFieldOfViewMax(val);
					if((panel.canvas().fieldOfView()>val)){
						panel.canvas().setFieldOfView(val);
					}
				}
			}
		}		
	}

	/**
	 * Symmetric to the maximum: min 20 with a current 15 raises the field of view to 20.
	 */
	public void setFovMinView3D(double val, boolean bFireEvent) { 
		m_configManager.setConfigurationItem("RICH FRAME FOV MIN", val); 			
		if(bFireEvent){
			// cycle over the Rich Frame panels
			for (RvPanel panel : m_panels) {
				if (panel instanceof RvPanelPointOfView){
					panel.canvas().setFieldOfViewMin(val);
					if((panel.canvas().fieldOfView()<val)){
						panel.canvas().setFieldOfView(val);
					}
				}
			}
		}
	}

	// Point cloud. 
	public float getPointCloudPointSizeHR() { return (float)(RvConfiguration.getcurrent().getCloudVisParams().getSizeEnhance()) / 100.0f; }

	/**
	 * Stored as an int in hundredths. 1.5 becomes 150, and 1.234 becomes 123, which
	 * getPointCloudPointSizeHR reads back as 1.23.
	 */
	public void setPointCloudPointSizeHR(float val, boolean bFireEvent) { 
		RvConfiguration.getcurrent().getCloudVisParams().setSizeEnhance((int) (val * 100.0f)); 
		if(bFireEvent){ recalculatePointCloudAppearances(); }	
	}

	@Deprecated
	public void setPointCloudPointSizeMR(double val, boolean bFireEvent) { 
		m_configManager.setConfigurationItem("POINT CLOUD POINT SIZE MR", val); 
		if(bFireEvent){ recalculatePointCloudAppearances(); }	
	}

	@Deprecated
	public void setPointCloudPointSizeLR(double val, boolean bFireEvent) { 
		m_configManager.setConfigurationItem("POINT CLOUD POINT SIZE LR", val); 
		if(bFireEvent){ recalculatePointCloudAppearances(); }
	}

	public void setPointCloudAntialiasing(int val, boolean bFireEvent) { 
		m_configManager.setConfigurationItem("POINT CLOUD ANTIALIASING", val);
		if(bFireEvent){ recalculatePointCloudAppearances(); }
	}

	/**
	 * Reads only the high-resolution point size and pushes it to each 3D panel's canvas, then to
	 * the static branch group and the E57 loader settings. Callers that change colour, gamma or
	 * antialiasing trigger this same size refresh.
	 */
	private void recalculatePointCloudAppearances() {
		float pointSizeHR = getPointCloudPointSizeHR();
		for (RvPanel panel : m_panels) {
			if (!(panel instanceof RvPanel3D)) { continue; }
			RvCanvas3D canvas = panel.canvas();
			canvas.updatePointSize(pointSizeHR);
		}
		RvPointCloudBranchGroup.updatePointSize(pointSizeHR);
		RvLoaderE57.setPointSize(pointSizeHR);
	}

	public void setPointCloudBasisColor(Col3f col, boolean bFireEvent) {
		m_configManager.setConfigurationItem("3DVIEW POINT CLOUD BASIC COLOR", col);
		if(bFireEvent){ recalculatePointCloudAppearances(); }
	}

	public void setPointCloudGammaCorrection(double val, boolean bFireEvent) {
		m_configManager.setConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION", val);
		if(bFireEvent){ recalculatePointCloudAppearances(); }
	}

	public int getPointCloudMaxDisplayedMillions() { 
		return RvConfiguration.getcurrent().getCloudVisParams().getBudget(); 
	}

	/**
	 * The budget is kept in whole millions while panels receive a point count: 2.5 stores 2 but
	 * gives panels 2,500,000.
	 */
	public void setPointCloudMaxDisplayedMillions(double val, boolean bFireEvent) { 
		RvConfiguration.getcurrent().getCloudVisParams().setBudget((int) val); 
		if(bFireEvent){
			// cycle over the 3D Panels
			for (RvPanel panel : m_panels) {
				if (!(panel instanceof RvPanel3D)) { continue; }
				panel.setNbPointsMaxAllowed((int) (val * 1e6));
			}
		}
	}

	public void setPointCloudTanQualityRatio(double val, boolean bFireEvent) {
		// OctreeTask returns the factor it actually applied, and that value, not the argument, is
		// saved in the configuration.
		double actualvalue = OctreeTask.setTanQualityFactor(val);
		m_configManager.setConfigurationItem("POINTCLOUD ITEM TAN QUALITY", actualvalue);
		if(bFireEvent){
			// cycle over the 3D Panels
			for (RvPanel panel : m_panels) {
				if (!(panel instanceof RvPanel3D)) { continue; }
				panel.updateOctreeItemAndPointCloudDisplayed(false);
			}
		}
	}

	/**
	 * Any non-zero value enables degrading. The stored flag changes on every call, while the
	 * octree task mode changes only when bFireEvent is true.
	 */
	public void setPointCloudDegradeMode(int val, boolean bFireEvent) {
		RvConfiguration.getcurrent().getCloudVisParams().setDoDegrade(val != 0);
		if(bFireEvent){
			OctreeTask.setDegradeMode(val != 0);
		}	
	}

	public boolean getPointCloudDegradeMode() { return RvConfiguration.getcurrent().getCloudVisParams().isDoDegrade(); }

	// annotations
	public void setAnnotationSizeIn3D(double val, boolean bFireEvent) { 
		// Fires iconSizeModifiedIn3D, which the graphical settings saver also reacts to. No event
		// is sent without bFireEvent.
		m_configManager.setConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE", val);
		if(bFireEvent){
			if(getListeners()!=null && getListeners().length>0) {
				RvConfigurationManager mgr = new RvConfigurationManager();
				RvGenericEvent event = new RvGenericEvent(mgr);
				for (RvAppStateListener listener : getListeners())
					listener.iconSizeModifiedIn3D(event);
			}
		}
	}
	// stations
	public void setStationSizeIn3D(double val, boolean bFireEvent) { 
		// Same as the annotation size, through stationSizeModifiedIn3D.
		m_configManager.setConfigurationItem("STATION ITEM DEFAULT SIZE", val);
		if(bFireEvent){
			if(getListeners()!=null && getListeners().length>0) {
				RvConfigurationManager mgr = new RvConfigurationManager();
				RvGenericEvent event = new RvGenericEvent(mgr);
				for (RvAppStateListener listener : getListeners())
					listener.stationSizeModifiedIn3D(event);
			}
		}
	}


	/**
	 * Non-3D panels get the value written straight into their field; 3D panels use the _3D variant
	 * below.
	 */
	public void setMouseZoomDirectionSpeedInPanel(int val) { 
		m_configManager.setConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL", val); 
		// cycle over the Rich Frame panels (not 3D)
		for (RvPanel panel : m_panels) {
			if (panel instanceof RvPanel3D) { continue; } 
			panel.m_mouseDirectionSpeedZoom = val;
		}           		
	}

	/**
	 * Inversion follows the same split: this setter reaches only non-3D panels.
	 */
	public void setMouseZoomIsInvertInPanel(boolean invert) { 
		m_configManager.setConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL", invert); 
		// cycle over the Rich Frame panels (not 3D)
		for (RvPanel panel : m_panels) {
			if (panel instanceof RvPanel3D) { continue; } 
			panel.setMouseZoomIsInvert(invert);
		}           		
	}	

	public void setMouseZoomDirectionSpeedInPanel3D(int val) { 
		m_configManager.setConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL 3D", val); 
		// cycle over the 3D Panels
		for (RvPanel panel : m_panels) {
			if (!(panel instanceof RvPanel3D)) { continue; } 
			panel.m_mouseDirectionSpeedZoom = val;
		}           		
	}

	public void setMouseZoomIsInvertInPanel3D(boolean invert) { 
		m_configManager.setConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL 3D", invert); 
		// cycle over the 3D Panels
		for (RvPanel panel : m_panels) {
			if (!(panel instanceof RvPanel3D)) { continue; } 
			panel.setMouseZoomIsInvert(invert);
		}           		
	}


	/**
	 * Writes the configuration entry and the in-memory flag together so they cannot differ.
	 */
	public void setUseTrashBin(boolean val) {
		m_configManager.setConfigurationItem("USE TRASHBASKET", val); 
		setbUseTrashBasket(val);
	}
	public void setEmptyTrashBinOnExit(boolean val) {
		m_configManager.setConfigurationItem("EMPTY TRASHBASKET ON EXIT", val); 
		setbEmptyTrashBasketOnExit(val);
	}

	/**
	 * Writes one column element per model column, in model order. A hidden column (view index -1)
	 * is written with width 40 and visible false; a shown one with its current width and visible
	 * true.
	 */
	public void writeXML_SiteStructureTreeview(Document doc,Element xml_parentElem) {
		if (m_siteBrowser == null)
			return;
		Element xml_main = doc.createElement("siteStructureTreeview");
		xml_parentElem.appendChild(xml_main);
		
		int nbcol = m_siteBrowser.getModel().getColumnCount();
		for(int i=0;i<nbcol;++i) {
			Boolean b = false;
			int w = 40;
			int viewindex = m_siteBrowser.convertColumnIndexToView(i);
			if (viewindex > -1) {
				TableColumnExt colext = m_siteBrowser.getColumnExt(viewindex);
				w = colext.getWidth();
				b = true;
			}		
			
			Element xml_el = doc.createElement("column");
			xml_el.setAttribute("index", String.valueOf(i));
			xml_el.setAttribute("width", String.valueOf(w));
			xml_el.setAttribute("visible", String.valueOf(b));
			xml_main.appendChild(xml_el);
		}
	}

	/**
	 * Restores visibility and preferred width for each saved column. Any parse or cast failure is
	 * logged and stops processing of the remaining columns.
	 */
	public void readXML_SiteStructureTreeview(Element doc) {
		if (m_siteBrowser == null)
			return;
		int index=-1;
		try {
			Element XMLsiteStructureTreeview = RvXmlHelper.getFirstChild(doc, "siteStructureTreeview");
			if (XMLsiteStructureTreeview == null)
				return;
			
			int nbcol = m_siteBrowser.getModel().getColumnCount();
			TableColumnModelExt columnModel = (TableColumnModelExt)m_siteBrowser.getColumnModel();
			List<TableColumn> allColumnsList = columnModel.getColumns(true);
			
			TableColumnExt colext = null;
			NodeList items = XMLsiteStructureTreeview.getElementsByTagName("column");
			if (items != null && items.getLength() > 0) {
				for (int i = 0; i < items.getLength(); i++) {
					Element el = (Element) items.item(i);
					String name = "";
					String value = "";
					String visi = "";
					if (el.hasAttribute("index") && el.hasAttribute("width") && el.hasAttribute("visible")) {
						name = RvXmlHelper.getTextAttribute(el, "index");
						value = RvXmlHelper.getTextAttribute(el, "width");
						visi = RvXmlHelper.getTextAttribute(el, "visible");

						index = Integer.parseInt(name);
						int width = Integer.parseInt(value);
						Boolean visible = Boolean.parseBoolean(visi);						

						// A saved width of 75 for column 0 is read back as 200. Other widths are
						// applied as saved.
						if(index==0 && width==75) {
							width = 200;
						}
						// Saved indices at or beyond the model column count are skipped. The index
						// is used as a position in the list of all columns, hidden ones included.
						if(index<nbcol) {
							colext = (TableColumnExt)allColumnsList.get(index);
							if (colext != null) {
								colext.setVisible(visible);
								colext.setPreferredWidth(width);
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
		}
	}
	/**
	 * Same layout as writeXML_SiteStructureTreeview, for the group browser.
	 */
	public void writeXML_GroupsTreeview(Document doc,Element xml_parentElem) {
		if (m_groupBrowser == null)
			return;
		Element xml_main = doc.createElement("groupsTreeview");
		xml_parentElem.appendChild(xml_main);
		int nbcol = m_groupBrowser.getModel().getColumnCount();
		for(int i=0;i<nbcol;++i) {
			Boolean b = false;
			int w = 40;
			int viewindex = m_groupBrowser.convertColumnIndexToView(i);
			if (viewindex > -1) {
				TableColumnExt colext = m_groupBrowser.getColumnExt(viewindex);
				w = colext.getWidth(); 
				b = true;
			}		
			
			Element xml_el = doc.createElement("column");
			xml_el.setAttribute("index", String.valueOf(i));
			xml_el.setAttribute("width", String.valueOf(w));
			xml_el.setAttribute("visible", String.valueOf(b));
			xml_main.appendChild(xml_el);
		}
	}

	/**
	 * Unlike the site version there is no try, so a malformed index or width propagates a
	 * NumberFormatException. It also checks the index against the column list size.
	 */
	public void readXML_GroupsTreeview(Element doc) {
		Element XMLsiteStructureTreeview = RvXmlHelper.getFirstChild(doc, "groupsTreeview");
		if (XMLsiteStructureTreeview == null)
			return;
		if (m_groupBrowser == null)
			return;

		int nbcol = m_groupBrowser.getModel().getColumnCount();
			
		TableColumnModelExt columnModel = (TableColumnModelExt)m_groupBrowser.getColumnModel();
		List<TableColumn> allColumnsList = columnModel.getColumns(true);			
		TableColumnExt colext = null;
		NodeList items = XMLsiteStructureTreeview.getElementsByTagName("column");
		if (items != null && items.getLength() > 0) {
			for (int i = 0; i < items.getLength(); i++) {
				Element el = (Element) items.item(i);
				String name = "";
				String value = "";
				String visi = "";
				if (el.hasAttribute("index") && el.hasAttribute("width") && el.hasAttribute("visible")) {
					name = RvXmlHelper.getTextAttribute(el, "index");
					value = RvXmlHelper.getTextAttribute(el, "width");
					visi = RvXmlHelper.getTextAttribute(el, "visible");

					int index = Integer.parseInt(name);
					int width = Integer.parseInt(value);
					
					if(index==0 && width==75) {
						width = 200;
					}
					
					Boolean visible = Boolean.parseBoolean(visi);

					if(index<nbcol && index<allColumnsList.size()) {
						colext = (TableColumnExt)allColumnsList.get(index);
						if (colext != null) {
							colext.setVisible(visible);
							colext.setPreferredWidth(width);
						}
					}
				}
			}
		}
	}	
	
	/**
	 * Converts an old configuration file whose item elements hold name, type and value as child
	 * text. Each item becomes an element with those three as attributes under a Configuration
	 * root, written as indented UTF-8.
	 */
	private static File convertConfigurationFileToNewFormat(String configFileName, String configFileNameOut) throws ParserConfigurationException, TransformerException{
		File configFileSort = null;
		// This factory parses the input with external entities, XInclude and entity expansion
		// turned off. The second factory only creates the empty output document.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities when reading the config file
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		// create config document
		Document dom = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document dom2 = builder.newDocument();
		// first step : parsing the loaded config file
		File configFile = new File(configFileName);
		// second step : create a source document
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		// parsing file
		try {
			// Using factory get an instance of document builder
			DocumentBuilder db = dbf.newDocumentBuilder();
			// parse using builder to get DOM representation of the XML file
			dom = db.parse(configFile);
		}
		catch (ParserConfigurationException pce) {
			Rvlog.logger.debug(Rvlog.toString(pce));
		}
		catch (SAXException se) {
			Rvlog.logger.debug(Rvlog.toString(se));
		}
		catch (IOException ioe) {
			Rvlog.logger.debug(Rvlog.toString(ioe));
		}
		// Parse failures are logged at debug level and yield null.
		if(dom == null) {
			return null;
		}
		
		dom.getDocumentElement().normalize();
		
		// create a source element from dom
		Element docEle = dom.getDocumentElement();
		Element docEle2 = dom2.createElement("Configuration");
		dom2.appendChild(docEle2);

		
		//parcours des items de la config
		NodeList items = docEle.getElementsByTagName("item");
		// With no item elements, nothing is written and null is returned.
		if (items == null || items.getLength() <= 0) {
			return configFileSort;
		}
		for (int i = 0; i < items.getLength(); i++) {
			Element el = (Element) items.item(i);
			Element el2 = dom2.createElement("item");
			docEle2.appendChild(el2);
			// Values are trimmed, so surrounding whitespace in the old format is dropped.
			String value = RvXmlHelper.getTextValue(el, "value").trim();
			String type = RvXmlHelper.getTextValue(el, "type").trim();
			String name = RvXmlHelper.getTextValue(el, "name").trim();
			el2.setAttribute("name", name);
			el2.setAttribute("type", type);
			el2.setAttribute("value", value);
			
		}    
		
		// third step : transforming new config dom and writing result
		DOMSource source = new DOMSource(dom2);
        configFileSort = new File(configFileNameOut);
        StreamResult sortie = new StreamResult(configFileSort);

        //configuration du transformer
        //ces options permettent d'indenter comme il faut
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.VERSION, "1.0");
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-8");
        
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.STANDALONE,"yes");
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        //transformation
        transformer.transform(source, sortie);
		return configFileSort;
	}	
	// end of getter and setter
	
	public abstract void configureKeyEvents( );
	
	/**
	 * Both delegate to the focus manager and may return null.
	 */
	@Nullable
	public RvPanel activePanel() { return RvFocusManager.getCurrent().activePanel(); }
	@Nullable
	public Component activeComponent() { return RvFocusManager.getCurrent().activeComponent(); }

	public abstract boolean isReady();

	public abstract RvContextualMenuManager contextualMenuManager();

  /**
   * locateItemOn3DView returns without moving the view for items in LOCAL mode.
   */
  public enum ItemShowMode {
    GLOBAL,
    LOCAL,
    LOCAL_INVERSE,
    LOCAL_AND_3D,
    TOPVIEW_AND_3D,
    ONLY_3D
  }

  /**
   * Lazily built lookup tables that translate enum ordinals into the case numbers used by the
   * switches below, so the switches do not depend on ordinal values.
   */
  private static volatile int[] $SWITCH_TABLE$ui$edition$RvEditMode$ActionType;
  private static volatile int[] $SWITCH_TABLE$util$picking$RvPickElem$ElemType;

  /** The case numbers of the action types' switch: TRANSLATE 1, ROTATE 2, any other 0. */
  private static int[] $SWITCH_TABLE$ui$edition$RvEditMode$ActionType() {
    if ($SWITCH_TABLE$ui$edition$RvEditMode$ActionType == null)
      $SWITCH_TABLE$ui$edition$RvEditMode$ActionType = switchTable(RvEditMode.ActionType.values(), "TRANSLATE", "ROTATE");
    return $SWITCH_TABLE$ui$edition$RvEditMode$ActionType;
  }

  /** The case numbers of the picked elements' switch: VERTEX 1, EDGE 2, FACE 3, any other 0. */
  private static int[] $SWITCH_TABLE$util$picking$RvPickElem$ElemType() {
    if ($SWITCH_TABLE$util$picking$RvPickElem$ElemType == null)
      $SWITCH_TABLE$util$picking$RvPickElem$ElemType = switchTable(RvPickElem.ElemType.values(), "VERTEX", "EDGE", "FACE");
    return $SWITCH_TABLE$util$picking$RvPickElem$ElemType;
  }

  /**
   * Each constant gets its 1-based position in casesInOrder, or 0 when absent. For constants
   * DEFAULT, TRANSLATE, ROTATE with cases TRANSLATE, ROTATE, the table is {0, 1, 2}.
   */
  private static int[] switchTable(Enum<?>[] values, String... casesInOrder) {
    int[] table = new int[values.length];
    for (Enum<?> v : values)
      table[v.ordinal()] = java.util.Arrays.asList(casesInOrder).indexOf(v.name()) + 1;
    return table;
  }

  /**
   * Null for unknown keys. When arguments were stored with the entry they are passed to the
   * handler.
   */
  public RvMethodHandler getPopupEventHookedMethodHandler(String key) {
    if (!m_popupEventManager.containsConfigurationItem(key))
      return null;
    Object args = m_popupEventManager.getConfigurationItemArguments(key);
    RvMethodHandler methodHandler = null;
    if (args != null) {
      methodHandler = new RvMethodHandler((String) m_popupEventManager.getConfigurationItem(key), args);
    } else {
      methodHandler = new RvMethodHandler((String) m_popupEventManager.getConfigurationItem(key));
    }
    return methodHandler;
  }

  /**
   * Null when the frame type has no manager, the key code is not mapped, or its method name is
   * null or empty.
   */
  public RvMethodHandler getKeyEventHookedMethodHandler(int keyCode, FrameType type) {
    if (!m_keyEventManagerHM.containsKey(type))
      return null;
    RvConfigurationManager manager = m_keyEventManagerHM.get(type);
    if (!manager.containsConfigurationItem(keyCode))
      return null;
    String methodName = (String) manager.getConfigurationItem(Integer.valueOf(keyCode));
    if (methodName == null || methodName.equals(""))
      return null;
    Object args = manager.getConfigurationItemArguments(keyCode);
    RvMethodHandler methodHandler = null;
    if (args != null) {
      methodHandler = new RvMethodHandler(methodName, args);
    } else {
      methodHandler = new RvMethodHandler(methodName);
    }
    return methodHandler;
  }

  /**
   * Stores the action type in the edit context and chooses the manipulator; TRANSLATE and ROTATE
   * also abort any running creation. Then every canvas refreshes its manipulator for the current
   * selection.
   */
  public void setCurrentActionType(RvEditMode.ActionType val) {
    // first of all, store the ActionType in the Edit Context Manager:
    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
    if (editContextManager.actionType != val)
      editContextManager.actionType = val;

    // then, set the current Manipulator:
    switch ($SWITCH_TABLE$ui$edition$RvEditMode$ActionType()[val.ordinal()]) {
    default:
      m_currentManipulator = null;
      break;
    case 1:
      m_currentManipulator = RvManipulatorManager.manipulatorTranslate;
      abortCreateMode();
      break;
    case 2:
      m_currentManipulator = RvManipulatorManager.manipulatorRotate;
      abortCreateMode();
      break;
    }

    RvPanelKeyPlan plan;
    // Canvases refreshed: registered panels with a canvas, the key plan top view of POV panels,
    // and the site container's top view.
    for (RvPanel panel : m_panels) {
      if (panel.canvas() == null)
        continue;
      panel.canvas().updateManipulatorWithCurrentSelection();
      if (panel instanceof RvPanelPointOfView) {
        plan = ((RvPanelPointOfView) panel).keyplan();
        if (plan != null) {
          if (plan.siteLevelPanel() instanceof RvPanelOrtho) {
            plan.siteLevelPanel().canvas().updateManipulatorWithCurrentSelection();
          }
        }
      }
    }

    RvPanelOrtho sitelevel = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
    if (sitelevel instanceof RvPanelOrtho)
      sitelevel.canvas().updateManipulatorWithCurrentSelection();
  }

  /**
   * Recomputes the selection for the new coordinate system, then redraws panels, key plan panels
   * and the site-level top view.
   */
  public void onCurrentCoordinateSystemChanged() {
    // The selection has to be updated
    RvSelectionManager.getCurrent().onCurrentPickingChanged();
    refreshAllPanels();
  }


  /**
   * Turns on create mode in the edit context with this template item and notifies listeners with
   * that context stored under EDIT CONTEXT MANAGER.
   */
  public void setItemCreateModeClass(RvDEItem itemType, RvDEItem concernedItem, boolean bAutodetect) {
    m_itemCreateModeClass = itemType;
    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
    editContextManager.setCreateModeIsOn(true);
    editContextManager.setAutodetectModeIsOn(bAutodetect);
    editContextManager.setTemplateItem(m_itemCreateModeClass);
    RvConfigurationManager mgr = new RvConfigurationManager();
    mgr.setConfigurationItem("EDIT CONTEXT MANAGER", editContextManager);
    RvGenericEvent evt = new RvGenericEvent(mgr);

    for (RvAppStateListener listener : this.getListeners()) {
      listener.createModeActivated(evt);
    }
  }

  /**
   * Items that cannot take part in clash detection are ignored. Otherwise a container for the item
   * and its project is toggled in the clash list.
   */
  public void doClashDetection(RvConfigurationManager mgr) {
    RvDEItem item = (RvDEItem) mgr.getConfigurationItem("ITEM");
    if (item == null || !item.canBeUsedInClashDetection())
      return;
    ClashContainer cont = new ClashContainer(item, item.getRelatedProject());
    RvClashManager.getInstance().toggleInList(cont, false);
  }

  public void callItemGroupDeletion(@Nullable RvDEItemGroup group) {
    callItemGroupDeletion(group, false);
  }

  /**
   * Returns false only when there is no group or no structure node. Once the node exists it
   * returns true whether or not the deletion was confirmed.
   */
  public boolean callItemGroupDeletion(@Nullable RvDEItemGroup group, boolean bForceDeletion) {
    if (group == null)
      return false;
    RvGroupStructure structure = group.getRelatedGroupStructure();
    RvGroupStructureNode gsnode = structure.getGroupNodeById(group.id());
    if (gsnode == null)
      return false;
    boolean bConfirm = false;
    RvConfigurationManager mgr = new RvConfigurationManager();
    mgr.setConfigurationItem("GROUP NODE", gsnode);
    mgr.setConfigurationItem("FORCE DELETION", bForceDeletion);
    // performBeforeAction must return a Boolean for BEFORE_DELETE_ITEM_GROUP; a null would fail on
    // unboxing.
    bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_ITEM_GROUP, mgr);

    if (bConfirm) {
      // the deletion with its progress dialog (DELETE_ITEM_GROUP goes to the before-action, which deletes nothing)
      processChangeInApplication(OperationType.DELETE_ITEM_GROUP_TMP, mgr);
    }
    return true;
  }

  public void callLocatorDeletion(RvSiteStructurePov povNode) {
    if (povNode == null)
      return;
    // Asks for confirmation first; the station is then deleted through AFTER_DELETE_LOCATOR.
    boolean bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_LOCATOR, povNode);
    // the deletion (DELETE_LOCATOR goes to the before-action, which deletes nothing)
    if (bConfirm)
      processChangeInApplication(OperationType.AFTER_DELETE_LOCATOR, povNode);
  }

  public void callNodeDeletion(RvSiteStructureNode node) {
    if (node == null)
      return;
    // Node deletion runs through DELETE_NODE_TMP, which shows a progress dialog.
    boolean bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_NODE, node);
    // the deletion with its progress dialog (DELETE_NODE goes to the before-action, which deletes nothing)
    if (bConfirm)
      processChangeInApplication(OperationType.DELETE_NODE_TMP, node);
  }

  public RvConfigurationManager deleteGroup(RvConfigurationManager mgr) {
    // Passes a progress handler that ignores updates.
    return deleteGroup(mgr, (i, j) -> {});
  }

  public RvConfigurationManager deleteGroup(RvConfigurationManager mgr, BiConsumer<Integer, Integer> progressHandler) {
    RvGroupStructureNode groupNode = (RvGroupStructureNode) mgr.getConfigurationItem("GROUP NODE");
    // Returns null when the node or its group is missing. Otherwise the owning project's DE
    // deletes the group and the same manager is returned.
    if (groupNode == null)
      return null;
    RvDEItemGroup thisGroup = groupNode.getItemGroup();
    if (thisGroup == null)
      return null;
    IRvProject concernedProject = RvProjectManager.getRelatedProject(groupNode);
    RvDE concernedDE = concernedProject.getDE();

    concernedDE.deleteGroup(mgr, progressHandler);
    return mgr;
  }

  public void deleteItems(RvConfigurationManager mgr) {
    // Items are grouped by project so each DE deletes its own items in one call, and items without
    // a project are dropped. Three items, two in P1 and one without project, give one call with
    // two items.
    List<RvDEItem> allItems = mgr.getAsList("ITEMS", RvDEItem.class);
    if (RvUtil.isNullOrEmpty(allItems))
      return;

    boolean bForceDeletion = mgr.getBoolean("FORCE DELETION", false);

    // extract items related to each project
    Map<RvProject, List<RvDEItem>> itemsPerProject = new HashMap<>();
    for (RvDEItem item : allItems) {
      RvProject project = RvProjectManager.getRelatedProject(item, RvProject.class);
      if (project != null) {
        List<RvDEItem> itemsThisProject = itemsPerProject.get(project);
        if (itemsThisProject == null) {
          itemsThisProject = new ArrayList<>();
          itemsPerProject.put(project, itemsThisProject);
        }
        itemsThisProject.add(item);
      }
    }

    List<RvDEItem> itemsDeleted = new ArrayList<>();
    for (Map.Entry<RvProject, List<RvDEItem>> entry : itemsPerProject.entrySet()) {
      RvProject project = entry.getKey();
      List<RvDEItem> itemsThisProject = entry.getValue();
      if (project == null || itemsThisProject == null)
        continue;

      // Only items the DE reports as actually deleted are collected into ITEMS DELETED.
      List<RvDEItem> itemsReallyDeleted = project.getDE().deleteItems(itemsThisProject, bForceDeletion);
      if (itemsReallyDeleted != null)
        itemsDeleted.addAll(itemsReallyDeleted);
    }
    mgr.setConfigurationItem("ITEMS DELETED", itemsDeleted);
  }

  public void activateInsertVertexMode() {
    RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
    if (selectedItem == null)
      return;
    // Special Case => the vertex insertion mode is activated
    selectedItem.setInsertVertexMode(true);
  }

  public void askToDeleteItem(RvDEItem item) {
    if (item == null)
      return;
    // Items outside any group (id -1) are not offered for deletion.
    long groupid = item.getItemGroupId();
    if (groupid == -1)
      return;

    List<RvDEItem> itemsToDelete = new ArrayList<>();
    itemsToDelete.add(item);

    boolean bMustDelete = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_ITEMS, itemsToDelete);
    if (bMustDelete)
      deleteItemForced(item);
  }

  /**
   * Deletes without asking for confirmation, but still passes FORCE DELETION false.
   */
  public void deleteItemForced(RvDEItem item) {
    List<RvDEItem> itemsToDelete = new ArrayList<>();
    itemsToDelete.add(item);
    RvConfigurationManager param = new RvConfigurationManager();
    param.setConfigurationItem("ITEMS", itemsToDelete);
    param.setConfigurationItem("FORCE DELETION", false);
    deleteItems(param);
  }


  /**
   * Groups go through group deletion and items through askToDeleteItem; anything else is logged.
   */
  public void askToDeleteElement(RvDEElement el) {
    if (el instanceof RvDEItemGroup) {
      callItemGroupDeletion((RvDEItemGroup) el);
    } else if (el instanceof RvDEItem) {
      askToDeleteItem((RvDEItem) el);
    } else {
      Rvlog.logger.error("Cannot delete element: " + el);
    }
  }

  // Note this method also deals with the vertex edges and face deletions
  public void deleteWhateverIsSelected() {
    // cannot delete anything in the create mode
    if (createMode())
      return;
    // A selected group takes precedence over a selected item. Either one must belong to a loaded
    // project.
    RvDEItemGroup selectedGroup = RvSelectionManager.getSelectedGroup();
    if (selectedGroup != null && selectedGroup.getRelatedProject().isLoaded()) {
      callItemGroupDeletion(selectedGroup);
    } else {
      RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
      if (selectedItem != null) {
        if (selectedItem.getRelatedProject().isLoaded()) {
          List<RvDEItem> items = new ArrayList<>();
          items.add(selectedItem);
          deleteItemSelection(items);
        }
      }
    }
  }

  /**
   * Chooses what to delete from the best picked element of a single selected item. Several items,
   * or a pick outside the scene, delete whole items.
   */
  public void deleteItemSelection(List<RvDEItem> selectedItems) {
    // cannot delete anything in the create mode
    if (createMode())
      return;
    if (selectedItems == null || selectedItems.isEmpty()) {
      return;
    }

    boolean bConfirm = false;
    String mode = "";
    // Try to automatically guess the operation mode
    if (selectedItems.size() == 1) {
      RvDEItem item = selectedItems.get(0);
      RvPickElem pickElem = item.getSelectedBestElement();
      if (pickElem != null) {
        // Picks without an index or outside the scene container delete the whole item.
        if (pickElem.index != -1 && pickElem.containerType == RvPickElem.ContainerType.SCENE) {
          switch ($SWITCH_TABLE$util$picking$RvPickElem$ElemType()[pickElem.type.ordinal()]) {
            case 1:
              // A vertex pick on a one-vertex or point-like item deletes the whole item; on other
              // items it deletes only that vertex.
              if (item.nbVertices() == 1 || item.isPointLike())
                mode = "ITEM";
              else
                mode = "VERTEX";
              break;
            case 2:
              mode = "EDGE";
              break;
            case 3:
              mode = "FACE";
              break;
            default:
              mode = "ITEM";
              break;
          }
        } else {
          mode = "ITEM";
        }
      } else {
        mode = "ITEM";
      }
    } else {
      mode = "ITEM";
    }

    // Do the processing:
    switch (mode) {
      // Each mode asks for confirmation first. ITEM deletes through DELETE_ITEMS; the other modes
      // go through their AFTER_DELETE case, which also clears the item's selected element.
      case "ITEM": {
        bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_ITEMS, selectedItems);
        if (bConfirm) {
          processChangeInApplication(OperationType.DELETE_ITEMS, selectedItems);
        }
        break;
      }
      case "VERTEX":
        bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_VERTEX, selectedItems.get(0));
        if (bConfirm) {
          processChangeInApplication(OperationType.AFTER_DELETE_VERTEX, selectedItems.get(0));
        }
        break;
      case "EDGE":
        bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_EDGE, selectedItems.get(0));
        if (bConfirm) {
          processChangeInApplication(OperationType.AFTER_DELETE_EDGE, selectedItems.get(0));
        }
        break;
      case "FACE":
        bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_FACE, selectedItems.get(0));
        if (bConfirm) {
          processChangeInApplication(OperationType.AFTER_DELETE_FACE, selectedItems.get(0));
        }
        break;
      default:
        break;
    }
  }

  /**
   * Aborts any creation, then reselects the item that is still selected after the abort.
   */
  public void processPanicKey(Object fromPanel) {
    abortCreateMode();
    RvDEItem itemInCreateMode = RvSelectionManager.getSelectedItem();
    if (itemInCreateMode != null) {
      RvSelectionManager.getCurrent().selectElement(itemInCreateMode);
    }
  }

  public void locateItemOnKeyPlan(RvConfigurationManager mgr) {
    RvDEItem item = mgr.get("ITEM", RvDEItem.class);
    if (item != null)
      item.locateOnKeyPlan();
  }

  // If the point in sight is not null, this point is used instead of the item bounding box
  // to determine the rotation center and the distance in from the camera
  // inThisPanel is mandatory
  public void locateItemOn3DView(RvDEItem item, RvPanel3D inThisPanel, Points.Point3d imposedPointInSightInDataSys) {
    // Does nothing for items shown only locally. A hidden item is first made visible in 3D, and an
    // invalid bounding box stops the method with an error.
    if (item == null || inThisPanel == null || item.showMode() == ItemShowMode.LOCAL)
      return;

    if (!item.isDrawnOn3DView()) {
      item.setDrawnOn3DView(true, true);
    }

    RvBoundingBox itemBB = item.getBoundingBox();
    if (!RvBoundingBox.isValid(itemBB)) {
      Rvlog.logger.error("item " + item.getName() + ": unable to locate item on 3D view because item bounding box is not correctly set");
      return;
    }

    if (imposedPointInSightInDataSys != null)
      locateOn3DView(imposedPointInSightInDataSys, item.getRelatedProject(), inThisPanel);
    else
      locateOn3DView(itemBB, item.getRelatedProject(), inThisPanel);
  }

  public void locateOn3DView(Points.Point3d pointInSight, IRvProject refProject, RvPanel3D inThisPanel) {
    if (pointInSight == null)
      return;
    if (inThisPanel == null)
      return;

    // Wraps the point in a cube 2 units on each side: (10, 0, 5) gives x from 8 to 12, y from -2
    // to 2 and z from 3 to 7.
    double hsize = 2;
    RvBoundingBox BB = new RvBoundingBox();
    BB.add(pointInSight.x - hsize, pointInSight.y - hsize, pointInSight.z - hsize);
    BB.add(pointInSight.x + hsize, pointInSight.y + hsize, pointInSight.z + hsize);
    locateOn3DView(BB, refProject, inThisPanel);
  }

  public void locateMainCampaignPointCloudOctreeOn3DView(IRvProject project, RvPanel3D inThisPanel) {
    if (project == null)
      return;
    RvAcquisitionCampaign campaign = project.getMainAcquisitionCampaign();
    RvPointCloudOctree octree = campaign != null ? campaign.getOctree() : null;
    if (octree == null || inThisPanel == null)
      return;

    // The box comes from the octree. The main campaign cloud is switched on in the 3D view before
    // the view moves.
    RvBoundingBox octreeBB = octree.getOctreeBoundingBox(true);

    if (!RvBoundingBox.isValid(octreeBB))
      return;

    doDisplayMainCampaignPointCloud(project, true, FrameType.VIEW3D);
    locateOn3DView(octreeBB, octree.getProject(), inThisPanel);
  }

  // this is the generic method that will be called by all 3D view locations
  public void locateOn3DView(RvBoundingBox BB, IRvProject refProject, RvPanel3D inThisPanel) {
    // Centres the view on the box, pivots rotation on its centre, then asks the subclass to bring
    // the 3D view forward.
    if (!RvBoundingBox.isValid(BB) || inThisPanel == null)
      return;

    inThisPanel.canvas().useSuggestedLookAt(BB, refProject, true);
    inThisPanel.canvas().setRotationPivot(BB.getAbsoluteCenter(), refProject);
    performAfterAction(OperationType.FORCE_SHOW_3DVIEW, inThisPanel);
  }

  public void locateGroupItemsOn3DView(RvDEItemGroup grp, RvPanel3D inThisPanel) {
    if (grp == null)
      return;
    if (inThisPanel == null)
      return;
    grp.setDisplaySettings(null, null, true, null, null, true);
    // Unlike locateOn3DView, the group's bounding box is used here without a validity check.
    RvBoundingBox grpBB = grp.getBoundingBox();
    inThisPanel.canvas().useSuggestedLookAt(grpBB, grp.getRelatedProject(), true);
    performAfterAction(OperationType.FORCE_SHOW_3DVIEW, inThisPanel);
  }

  public boolean locatePovOnKeyPlan(@Nullable RvSiteStructurePov povNode, boolean bImmediate, boolean bShow) {
    if (povNode == null)
      return false;
    return locatePovLocatorOnKeyPlan(povNode.locator(), bImmediate, bShow);
  }

  /**
   * Returns false without a locator, a site container or a parent level. bShow docks the top view
   * when it is hidden; bImmediate centres the zoom at once and calls showPlan.
   */
  public boolean locatePovLocatorOnKeyPlan(@Nullable RvLocator locator, boolean bImmediate, boolean bShow) {
    if (locator == null || siteNodeContainer() == null)
      return false;
    RvSiteStructureNode parentNode = findSiteStructureNode(locator);
    if (parentNode == null)
      return false;

    if (bShow) {
      RvPanelOrtho pnlOrtho = getMainPanelTopView();
      if (pnlOrtho != null && !pnlOrtho.isShown()) {
        performAfterAction(OperationType.SHOW_DOCK_ORTHO, null);
      }
    }

    RvProject relatedProject = locator.getRelatedProject();
    boolean b = siteNodeContainer().goToSiteLevel(parentNode, locator.position(), relatedProject, true);

    if (bImmediate && siteNodeContainer() != null) {
      siteNodeContainer().panelOrtho().centerZoomNow();
      showPlan();
    }
    return b;
  }

  /**
   * Finds the level that contains the 3D camera, falling back to the level shown in the top view.
   * It then selects that level and moves the container there, with the camera position converted
   * to data coordinates.
   */
  public void locateCamera3DOnKeyPlan() {
    RvPanel3D panel3D = getMainPanel3D();
    if (panel3D == null) {
      return;
    }
    RvProject activeProject = RvSelectionManager.getActiveProject();
    Points.Point3d cameraCenterCommonSys = panel3D.canvas().getCameraCoordinates(null);
    RvSiteStructureNode siteLevel = RvSiteStructureHelper.autoDetectLevel(cameraCenterCommonSys);
    if (siteLevel == null) {
      Rvlog.logger.info("Unable to found any level for current camera position. Try keep displayed plan");
      RvPanel topView = getMainPanelOfType(FrameType.TOP_VIEW);
      if (topView instanceof RvPanelOrtho) {
        siteLevel = ((RvPanelOrtho)topView).siteStructureNode();
      }
    }

    if (siteLevel != null) {
      RvSelectionManager.getCurrent().setSelectedSiteStructureNode(siteLevel);
      if (siteNodeContainer() != null) {
        siteNodeContainer().goToSiteLevel(siteLevel, IRvProject.common2Data(cameraCenterCommonSys, activeProject),
            activeProject, true);
      }
      activeProject.getSiteStructure().fireEventSiteStructureNodeSelectionModified(siteLevel);
    } else {
      Rvlog.logger.error("Unable to locate on a plan the camera position");
    }
  }

  /**
   * Uses the locator's own POV node, falling back to the node named after its standard version in
   * its project's site structure.
   */
  private RvSiteStructurePov findSiteStructurePOV(RvLocator locator) {
    if (locator == null) {
      return null;
    }
    RvSiteStructurePov povNode = locator.siteStructurePov();
    if (povNode == null && locator.getStandardVersion() != null) {
      IRvProject project = RvProjectManager.getRelatedProject(locator);
      RvSiteStructure siteStructure = project.getSiteStructure();
      povNode = siteStructure.getPovNodeByName(locator.getStandardVersion().getName());
    }
    return povNode;
  }

  private RvSiteStructureNode findSiteStructureNode(RvLocator locator) {
    RvSiteStructurePov povNode = findSiteStructurePOV(locator);
    if (povNode != null) return povNode.getParent();
    return null;
  }

  /**
   * Panels already showing the locator or its partner are turned toward the target. When none
   * does, the latest active POV panel switches to the locator.
   */
  private RvLocator applyLocateInfo(RvDEElement.LocateInfo locateInfo, boolean bAllowUHDs) {
    if (locateInfo == null) return null;
    // check if there is a panel displaying this locator
    // if yes ==> synchronize
    List<Integer> panelsToProcess = new ArrayList<>();
    // Indices are counted over m_panels and later looked up in the panels() copy, which relies on
    // the unchanged HashSet iterating in the same order both times.
    if (!RvUtil.isNullOrEmpty(m_panels)) {
      int ctr = 0;
      for (RvPanel panel : m_panels) {
        RvLocator loc = null;
        RvPov pov = panel.canvas().getPointOfView();
        if (pov != null) {
          loc = pov.usedLocator();
          if (loc != null && loc.equivalentOrPartner(locateInfo.m_locator)) {
            panelsToProcess.add(ctr);
          }
        }
        ctr++;
      }
    }
    if (!panelsToProcess.isEmpty()) {
      // get back location
      List<RvPanel> panels = panels();
      for (Integer integer : panelsToProcess) {
        int ind = integer;
        RvPanel panel = panels.get(ind);
        Points.Point3d eye = panel.canvas().getCameraCoordinates(null);
        panel.canvas().setLookAt(eye, null, locateInfo.m_ptTarget, locateInfo.m_project, true, false);

        if (locateInfo.m_dFOV != null) {
          // Field of view is clamped to the canvas limits: 100 with max 90 and min 20 gives 90.
          Double fovToSet_corr = Math.max(Math.min(locateInfo.m_dFOV.doubleValue(), panel.canvas().fieldOfViewMax()),
              panel.canvas().fieldOfViewMin());
          panel.canvas().setFieldOfView(fovToSet_corr);
        }

        RvPanel panel1 = panel;
        if (panel1 instanceof RvPanelPointOfView) {
          RvPanelPointOfView pov = (RvPanelPointOfView)panel1;
          RvPanelPointOfView view = (RvPanelPointOfView)panel1;
          // Compared by identity. When the panel shows another version of the locator, its
          // SCAN/UHD mode is switched.
          if (locateInfo.m_locator != view.locator()) {
            pov.switchLocatorSCANUHDMode(null);
          }
        }
        processChangeInApplication(OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
      }
    } else {
      // otherwise reuse the latest active point of view panel
      RvPanelPointOfView latestActive = RvPanelPointOfView.getLatestActive();
      if (latestActive != null) {
        Double fovToSet_corr = (locateInfo.m_dFOV != null)
            ? Double.valueOf(
                Math.max(Math.min(locateInfo.m_dFOV.doubleValue(), latestActive.canvas().fieldOfViewMax()),
                    latestActive.canvas().fieldOfViewMin()))
            : null;
        if (latestActive.isHighReso() || latestActive.isHighResoLocatorPreferred())
        {
          latestActive.switchLocatorSCANUHDMode(null);
        }
        changeLocatorInPanel(latestActive, locateInfo.m_locator, locateInfo.m_ptTarget, locateInfo.m_project, true,
            fovToSet_corr, null, 0, null);
      }
    }
    return locateInfo.m_locator;
  }

  public RvLocator showElementInImposedPov(RvDEElement element, RvLocator imposedLocator,
      Points.Point3d imposedPointInSightInItemDataSys) {
    if (element == null) return null;

    // Locate info comes from the imposed locator, and the element is made visible in POV views
    // before the info is applied.
    RvDEElement.LocateInfo locateInfo = element.getBestLocateInfo(imposedLocator, imposedPointInSightInItemDataSys);
    if (locateInfo == null) return null;
    if (!element.isDrawnOnPovView()) {
      element.setDrawnOnPovView(true, true);
    }

    return applyLocateInfo(locateInfo, false);
  }

  public RvLocator locateToBasicClosestStation(RvDEElement element) {
    if (element == null) return null;

    // Uses the station closest to the centre of the element's bounding box. Returns null when the
    // box is invalid or there is no site structure.
    RvBoundingBox bb = element.getBoundingBox();
    if (!RvBoundingBox.isValid(bb)) return null;

    RvProject project = element.getRelatedProject();
    RvSiteStructure siteStructure = (project != null) ? project.getRelatedSiteStructure() : null;
    if (siteStructure == null) return null;

    RvLocator srcLoc = BestVisibleLocatorHelper.calculateClosestLocator(bb.center(), project, siteStructure, false);
    RvDEElement.LocateInfo locateInfo = element.getBestLocateInfo(srcLoc, null);
    if (locateInfo == null) return null;
    if (!element.isDrawnOnPovView()) {
      element.setDrawnOnPovView(true, true);
    }

    return applyLocateInfo(locateInfo, false);
  }

  /**
   * The base version shows nothing and reports false.
   */
  public boolean showPlan() {
    return false;
  }

  public RvLocator showElementInPov(RvDEElement element, Points.Point3d imposedPointInSightInItemDataSys,
      boolean bAllowUHDs, boolean bFindBestLocator) {
    if (element == null) return null;

    RvLocator srcLoc = element.getBestVisibleLocator(true, !bFindBestLocator, true);

    Points.Point3d suggestedPointInSight = imposedPointInSightInItemDataSys;
    // The point in sight defaults to the centre of the element's bounding box when none is
    // imposed.
    if (suggestedPointInSight == null) {
      Point3f centerBB = element.getCenterBB();
      if (centerBB != null) {
        suggestedPointInSight = new Points.Point3d(centerBB);
      }
    }
    RvDEElement.LocateInfo locateInfo = element.getBestLocateInfo(srcLoc, suggestedPointInSight);
    if (locateInfo == null) return null;
    if (!element.isDrawnOnPovView()) {
      element.setDrawnOnPovView(true, true);
    }

    return applyLocateInfo(locateInfo, false);
  }

  /**
   * Opens a snapshot in its hooked POV when it is available there and the locator is not a POI,
   * otherwise in the 3D view. Field of view priority: the explicit one, then the source panel's,
   * then the snapshot's.
   */
  public void showSnapshot(RvSnapshotItem snapshotItem, Points.Point3d pointInSight, Double fieldOfView,
      RvPanel sourcePanel) {
    RvLocator hookedLocator = snapshotItem.getHookedLocator();
    RvProject refProject = snapshotItem.getRelatedProject();
    boolean bShowInPOV = (snapshotItem.isAvailableInPOV()) && (hookedLocator != null) && !hookedLocator.isPOI();
    double fov = (fieldOfView != null) ? fieldOfView.doubleValue()
        : ((sourcePanel != null) ? sourcePanel.canvas().fieldOfView() : snapshotItem.fieldOfView());
    Points.Point3d pointAt = (pointInSight != null) ? pointInSight
        : new Points.Point3d(snapshotItem.getPointInSight(false));
    Points.Point3d eye = new Points.Point3d(snapshotItem.getCenter());

    if (bShowInPOV) {
      RvCanvas3D canvas = (sourcePanel != null) ? sourcePanel.canvas() : null;
      RvPov pov = (canvas != null) ? canvas.getPointOfView() : null;
      if (pov != null) {
        RvLocator loc = pov.usedLocator();
        // When the source panel already shows the hooked locator (matched by name), only the field
        // of view and look-at change. Otherwise a locator change is requested with these
        // parameters.
        if ((loc != null) && loc.name().equals(hookedLocator.name())) {
          canvas.setFieldOfView(fov);
          canvas.setLookAt(canvas.getCameraCoordinates(null), null, pointAt, refProject, true, false);
          processChangeInApplication(app.appstate.RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
        } else {
          RvConfigurationManager params = new RvConfigurationManager();
          params.setConfigurationItem("COMPONENT", sourcePanel);
          params.setConfigurationItem("LOCATOR", hookedLocator);
          params.setConfigurationItem("SMOOTH MODE", Boolean.valueOf(SETTING_WITH_SMOOTH_TRANSITION));
          params.setConfigurationItem("SET FOV", Double.valueOf(fov));
          params.setConfigurationItem("POINT AT", pointAt);
          params.setConfigurationItem("POINT AT REF PROJECT", refProject);
          processChangeInApplication(app.appstate.RvAppState.OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, params);
        }
      } else {
        // Without a POV in the source panel, a panel already showing the locator, or a newly
        // opened one, is used.
        setPanoramicSettingInPOV(hookedLocator, pointAt, refProject, fov);
      }
    } else {
      setPanoramicSettingIn3D(eye, pointAt, refProject);
    }
  }

  public void setPanoramicSettingIn3D(Points.Point3d eye, Points.Point3d pointInSight, IRvProject refProject) {
    RvPanel3D panel3D = getMainPanel3D();
    if (panel3D == null) {
      return;
    }

    Points.Point3d pointAt = pointInSight;
    // Without a point in sight the view looks from the eye along the current direction: eye
    // (0,0,0) with direction (1,0,0) gives target (1,0,0).
    if (pointAt == null) {
      Vectors.Vector3d direction = new Vectors.Vector3d();
      Vectors.Vector3d up = new Vectors.Vector3d();
      Points.Point3d position = new Points.Point3d();
      panel3D.canvas().getLookAtParameters(direction, position, up, refProject);
      pointAt = RvUtilGeom.additionne(eye, direction);
    }

    // The rotation pivot is the eye itself.
    panel3D.canvas().setRotationPivot(eye, refProject);
    panel3D.canvas().setLookAt(eye, refProject, pointAt, refProject, false, true);
    panel3D.refreshMoveType();
    performAfterAction(OperationType.FORCE_SHOW_3DVIEW, panel3D);
  }

  /**
   * Change the display
   */
  public void setPanoramicSettingInPOV(RvLocator srcLoc, Points.Point3d pointInSight, //
      RvProject refProject, double fieldOfView) {
    // Panels are matched by locator name. Matching panels are reoriented and the method returns;
    // otherwise SET_POV_PANEL opens the locator without taking the high-resolution version.
    if (srcLoc == null) return;
    // find the panels that need to swap
    List<RvPanel> panelsToProcess = new ArrayList<>();
    if (!RvUtil.isNullOrEmpty(m_panels)) {
      for (RvPanel panel : m_panels) {
        RvLocator loc = null;
        RvPov pov = panel.canvas().getPointOfView();
        if (pov != null) {
          loc = pov.usedLocator();
          if (loc != null && loc.name().equals(srcLoc.name())) {
            panelsToProcess.add(panel);
          }
        }
      }
    }
    if (!panelsToProcess.isEmpty()) {
      for (RvPanel panel : panelsToProcess) {
        Points.Point3d eye = panel.canvas().getCameraCoordinates(null);

        panel.canvas().setFieldOfView(fieldOfView);
        panel.canvas().setLookAt(eye, null, new Points.Point3d(pointInSight), refProject, true, false);

        processChangeInApplication(app.appstate.RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
      }
      return;
    }

    RvConfigurationManager mgr2 = new RvConfigurationManager();
    mgr2.setConfigurationItem("LOCATOR", srcLoc);
    boolean bSmoothMode = true;
    if (!SETTING_WITH_SMOOTH_TRANSITION) {
      bSmoothMode = false;
    }
    mgr2.setConfigurationItem("SMOOTH MODE", Boolean.valueOf(bSmoothMode));
    mgr2.setConfigurationItem("SET FOV", Double.valueOf(fieldOfView));
    mgr2.setConfigurationItem("POINT AT", new Points.Point3d(pointInSight));
    mgr2.setConfigurationItem("POINT AT REF PROJECT", refProject);
    mgr2.setConfigurationItem("TAKE HIGH RESO VERSION", Boolean.valueOf(false));
    Object result = this.processChangeInApplication(app.appstate.RvAppState.OperationType.SET_POV_PANEL, mgr2);
    if (result instanceof RvPanelPointOfView) {
      RvPanelPointOfView p = (RvPanelPointOfView)result;
      panelsToProcess.add(p);
    }
  }

  private RvPanelPointOfView createPointOfViewPanel(RvLocator destinationLocator,
      boolean bTakeHighResoVersionIfExists) {
    RvPanelPointOfView SSWin = null;
    Runtime r = Runtime.getRuntime();
    // The key plan is added only when the key plan setting is on and single-view mode is off.
    // Editing is allowed whenever a locator is given.
    SSWin = new RvPanelPointOfView(destinationLocator, this, bTakeHighResoVersionIfExists,
        RvGraphicalSettings.SETTING_WITH_KEYPLAN && !RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW);
    if (destinationLocator != null) {
      SSWin.setAllowItemEdition(true);
    }
    r.freeMemory();

    // The new panel is registered and subscribed to DE item and state events before its canvas is
    // plugged into the application.
    registerPanel(SSWin);
    addDEItemListener(SSWin);
    addListener(SSWin);
    SSWin.canvas().plugMeToApp();

    updatePointOfViewItemInSiteNodeContainer(destinationLocator);

    return SSWin;
  }

  //////////////////////
  // SITE NODE PANEL ///
  //////////////////////
  public RvSiteNodeContainer createSiteNodeContainer(URL siteLevelUrl) {
    RvSiteNodeContainer siteNodeContainer = null;
    // Replaces any container held before and turns off its back button.
    siteNodeContainer = new RvSiteNodeContainer(siteLevelUrl, this);
    siteNodeContainer.panelOrtho().setWithBackButton(false);
    m_contSiteNode = siteNodeContainer;

    return siteNodeContainer;
  }

  public RvPanelPointOfView setPovPanel(RvConfigurationManager mgr) {
    // The before-hook must return a Boolean; false cancels and returns null.
    if (!((Boolean)this.processChangeInApplication(app.appstate.RvAppState.OperationType.BEFORE_SET_POV_PANEL, mgr))
        .booleanValue()) return null;

    RvLocator oldLocator = null;
    // Without a component in the manager, the latest active POV panel is used, and a new panel is
    // created when there is none.
    RvPanelPointOfView concernedComponent = mgr.get("COMPONENT", RvPanelPointOfView.class);
    if (concernedComponent == null) {
      concernedComponent = RvPanelPointOfView.getLatestActive();
    }
    boolean bSmooth = mgr.getBoolean("SMOOTH MODE", true);
    RvLocator concernedLocator = mgr.get("LOCATOR", RvLocator.class);
    Points.Point3d pointAt = null;
    try {
      pointAt = (Points.Point3d)mgr.getConfigurationItem("POINT AT");
    } catch (Exception e) {
      Rvlog.logger.error("POINT AT : generated an error !!!");
    }
    IRvProject refProject = (IRvProject)mgr.getConfigurationItem("POINT AT REF PROJECT");
    // Only a positive SET FOV is applied. A missing or non-positive value leaves the field of view
    // unchanged.
    double givenFov = mgr.getDouble("SET FOV", -1.0D);
    Double fov = (givenFov > 0.0D) ? Double.valueOf(givenFov) : null;
    RvTask task = (RvTask)mgr.getConfigurationItem("TASK");
    int dedicatedTaskProgression = 0;
    if (task != null) {
      // When a TASK entry is present, DEDICATED TASK PROGRESSION must be present too, as an
      // Integer.
      dedicatedTaskProgression = ((Integer)mgr.getConfigurationItem("DEDICATED TASK PROGRESSION")).intValue();
    }
    if (concernedComponent == null) {
      concernedComponent = createPointOfViewPanel(concernedLocator,
          (concernedLocator != null) ? concernedLocator.isUHD() : false);
    } else {
      // The old locator is captured before the change so the event carries both old and new.
      oldLocator = (concernedComponent.canvas().getPointOfView() != null)
          ? concernedComponent.canvas().getPointOfView().usedLocator() : null;
      // changeLocatorInPanel runs BEFORE_SET_POV_PANEL again with its own manager, so the hook is
      // asked twice for an existing panel.
      changeLocatorInPanel(concernedComponent, concernedLocator, pointAt, refProject, bSmooth, fov, task,
          dedicatedTaskProgression, null);
    }
    fireEventLocatorChangedInPanel(concernedComponent, oldLocator, concernedLocator);
    performAfterAction(OperationType.AFTER_SET_POV_PANEL, concernedComponent);
    return concernedComponent;
  }

  private void changeLocatorInPanel(JComponent panel, //
      RvLocator destinationLocator, Points.Point3d pointAt, IRvProject refProject, //
      boolean bSmoothTransition, Double fovToSet, RvTask taskProgress, int dedicatedTaskProgression,
      @Nullable LocImageType imgtype) {
    // POV panels switch their displayed locator once the before-hook agrees, and 3D panels are
    // left as they are. Top views open their highlighted locator in a new POV window and clear the
    // highlight.
    if (panel instanceof RvPanelPointOfView) {
      RvConfigurationManager mgr = new RvConfigurationManager();
      mgr.setConfigurationItem("COMPONENT", panel);
      mgr.setConfigurationItem("LOCATOR", destinationLocator);

      if (!((Boolean)processChangeInApplication(app.appstate.RvAppState.OperationType.BEFORE_SET_POV_PANEL, mgr))
          .booleanValue()) {
        return;
      }
      RvPanelPointOfView currWin = (RvPanelPointOfView)panel;
      currWin.setDisplayedLocator(destinationLocator, pointAt, refProject, bSmoothTransition, fovToSet, imgtype, null,
          false);
    }
    else if (panel instanceof RvPanel3D) {
      // 3D panels are left unchanged
    } else if (panel instanceof RvPanelOrtho) {
      RvPanelOrtho currWin = (RvPanelOrtho)panel;
      if (currWin.getHighlightedLocator() != null) {
        processChangeInApplication(app.appstate.RvAppState.OperationType.CREATE_POV_WINDOW,
            currWin.getHighlightedLocator());
        currWin.setHighlightedLocator(null);
      }
    }
  }

  //////////////////////
  // SITE NODE PANEL ///
  //////////////////////
  private void processSiteNodeContainerRemoval(RvSiteNodeContainer componentToRemove) {
    // Only the held container reference is cleared.
    componentToRemove = null;
    m_contSiteNode = null;
  }

  public void fireEventLocatorChangedInPanel(RvPanelPointOfView concernedPanel, RvLocator oldLocator,
      RvLocator newLocator) {
    // The old locator is marked inactive and the new one active in this panel before listeners
    // hear about the change.
    if (oldLocator != null) {
      oldLocator.setIsActiveInPanel(false, concernedPanel);
    }
    if (newLocator != null) {
      newLocator.setIsActiveInPanel(true, concernedPanel);
    }
    RvPovChangedEvent event = null;
    // The event is built for the first listener, so nothing is allocated when there are no
    // listeners.
    for (RvAppStateListener listener : getListeners()) {
      if (event == null) {
        event = new RvPovChangedEvent(oldLocator, newLocator, concernedPanel);
      }
      listener.locatorChangedInPanelPointOfView(event);
    }
  }


	/**
	 * Main method for the semantic layer of the application
	 * Process the logic of the application depending on the current state and the information detailed in parameter
	 * Allows communication between the different components of the application
	 */
	@SuppressWarnings("unchecked")
    public Object processChangeInApplication(OperationType opType, Object concernedData){
		// Dispatches by operation type. Results are null unless a case says otherwise, and callers
		// of BEFORE types cast the result to Boolean.
		RvDEItem item = null;
		RvSiteNodeContainer siteNodeContainer = null;
		Points.Point3d pointAt = null;
		RvSiteStructureNode ssnode = null;
		RvTask task = null;

		//utile
		RvProjectManager projectManager = RvProjectManager.getCurrent();

		//on peut en déduire les opérations à effectuer
		switch (opType) {
			// ====== Modification des classes décrivant les données scan etc =====
			case DELETE_VERTEX:
			case DELETE_EDGE:
			case DELETE_FACE:
			case DELETE_ITEM_GROUP:
			case DELETE_ITEM: // delete a de's item
			case LOCATOR_MATRIX_MODIFIED:
			case CREATE_ITEM:
			case BEFORE_MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED:
			case DELETE_NODE:
			case BEFORE_CLOSE_POV_WINDOW:
			case BEFORE_SET_POV_PANEL:
			case BEFORE_DELETE_ITEMS:
			case BEFORE_DELETE_ITEM_GROUP:
			case BEFORE_DELETE_NODE:
			case BEFORE_DELETE_LOCATOR:
			case BEFORE_DELETE_VERTEX:
			case BEFORE_DELETE_EDGE:
			case BEFORE_DELETE_FACE:
			case DELETE_LOCATOR:
				// These types are answered entirely by the subclass's before-hook, and its result
				// is returned unchanged.
				return performBeforeAction(opType, concernedData);

			// Vertex, edge and face deletions first clear the item's selected element when the
			// item allows operation 2, then call the after-hook with the item.
			case AFTER_DELETE_VERTEX:
				item = (RvDEItem) concernedData;
				// Suppression de l'éventuelle sélection => éditer la forme ou y effectuer des actions pourrait provoquer un crash
				if (item.allowsOperation((byte) 2)) {
					item.removeSelectedBestElement(RvEditContextManager.getCurrent(), true);
				}
				performAfterAction(OperationType.AFTER_DELETE_VERTEX, concernedData);
				return null;

			case AFTER_DELETE_EDGE:
				item = (RvDEItem) concernedData;
				// Suppression de l'éventuelle sélection => éditer la forme ou y effectuer des actions pourrait provoquer un crash
				if (item.allowsOperation((byte) 2)) {
					item.removeSelectedBestElement(RvEditContextManager.getCurrent(), true);
				}
				performAfterAction(OperationType.AFTER_DELETE_EDGE, concernedData);
				return null;
			case AFTER_DELETE_FACE:
				item = (RvDEItem) concernedData;
				if (item.allowsOperation((byte) 2)) {
					item.removeSelectedBestElement(RvEditContextManager.getCurrent(), true);
				}
				performAfterAction(OperationType.AFTER_DELETE_FACE, concernedData);
				return null;

			// Returns a Boolean. False with a warning when deletion is not allowed or a station of
			// the node is open in a view. True without asking for an empty incomplete node.
			// Otherwise the user's yes/no answer.
			case DELETE_SITE_LEVEL_NODE:
				// Data is a site structure node
				{
					RvSiteStructureNode node = (RvSiteStructureNode)concernedData;
					if (node == null)
						return false;
					String title = "Delete Level?";
					if (!node.allowsDelete()) {
						String notif = String.format("Cannot delete level '%s'.", node.getName());
						JOptionPane.showMessageDialog(this.getCurrent().getMainPanelPOV(), notif, title, JOptionPane.WARNING_MESSAGE);
						return false;
					}
					// An empty incomplete node can be deleted without confirmation
					if ((node.children().isEmpty() && node.nodePovs().isEmpty()) && node.isIncomplete()) {
						return true;
					}

					// The lambda needs an effectively final holder. It keeps the first open
					// locator found, and the callback returns true for each node it visits.
					AtomicReference<RvLocator> locOpen = new AtomicReference<>();
					node.forAllPOVNodes(pov -> {
						if (locOpen.get() == null) {
							if (RvSiteStructure.isOpenInView(pov.locator()))
								locOpen.set(pov.locator());
						}
						return true;
					});
					if (locOpen.get() != null) {
						String notif = String.format("Station '%s' cannot be deleted while it is currently being viewed.",
								locOpen.get().getName());
						JOptionPane.showMessageDialog(this.getCurrent().getMainPanelPOV(), notif, title, JOptionPane.WARNING_MESSAGE);
						return false;
					}

					String notif = String.format("Are you sure you want to delete node '%s' and all child nodes?\nThis action cannot be undone.",
						node.getName());
					int result = JOptionPane.showConfirmDialog(this.getCurrent().getMainPanelPOV(),
						notif, title, JOptionPane.YES_NO_OPTION);
					if (result == JOptionPane.YES_OPTION)
						return true;
					else
						return false;
				}

			// Resets the group structure tree and marks the site structure modified for the loaded
			// project, then calls the after-hook.
			case LOAD_DE:
				{
					RvConfigurationManager mgrTmp = (RvConfigurationManager) concernedData;
					RvProject concernedProject = (RvProject) mgrTmp.getConfigurationItem("PROJECT");
					if (concernedProject != null) {
						concernedProject.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_RESET, concernedProject.getGroupStructure().root(), false, null);
						concernedProject.getSiteStructure().fireEventStructureModified();
					}
					performAfterAction(OperationType.AFTER_LOAD_DE, concernedData);
					return null;
				}

			case LOAD_TRANSIANT_DATA_START:
				// Filtering is suspended while transient data loads.
				if (groupBrowser() != null) {
					groupBrowser().disableFiltering(); //pas de filtre si on souhaite mettre à jour toutes les données (ie charger les BoundingBox)
				}
				performAfterAction(OperationType.LOAD_TRANSIANT_DATA_START, concernedData);
				return null;
			case LOAD_TRANSIANT_DATA_READY:
				// Each project reports separately, and filtering is switched back on once all of
				// them have loaded.
				if (projectManager != null) {//remonté par le projet pour signifier la le del/odel est disponible --> le used itemList (= allItemList du groupBrowser) peuvent être mis à jour
					projectManager.acknowledgeTransiantDataLoaded((RvProject) concernedData);
					if (projectManager.areAllTransiantDataLoaded() && groupBrowser() != null) {
						groupBrowser().enableFiltering(); //déclenche l'utilisation des filtres égalemen
					}
				}
				performAfterAction(OperationType.LOAD_TRANSIANT_DATA_READY, concernedData);
				return null;

			// Every registered panel and the container's top view acknowledge the new selection.
			case PROPAGATE_ITEM_SELECTION_CHANGE:
				for (RvPanel pnl : m_panels) {
					pnl.acknowledgeItemSelectionChange();
				}
				if (m_contSiteNode != null && m_contSiteNode.panelOrtho() != null) m_contSiteNode.panelOrtho().acknowledgeItemSelectionChange();
				item = RvSelectionManager.getSelectedItem();
				performAfterAction(OperationType.PROPAGATE_ITEM_SELECTION_CHANGE, null);
				return null;
			case AFTER_CREATE_ITEM:
				{
					RvDEItem newItem = (RvDEItem)concernedData;
					performAfterAction(OperationType.AFTER_CREATE_ITEM,newItem);
					return null;
				}
			case AFTER_CREATE_ITEM_GROUP:
				{
					RvDEItemGroup newItemGroup = (RvDEItemGroup)concernedData;
					// Fires GROUP_ADDED on the group's structure before the after-hook.
					newItemGroup.getRelatedGroupStructure().fireEvent(RvDEItemEvent.Type.GROUP_ADDED, newItemGroup.getGroupStructureNode(), false);
					performAfterAction(OperationType.AFTER_CREATE_ITEM_GROUP, newItemGroup);
					return null;
				}

			// Creates a POV panel for the locator and passes the panel, not the locator, to the
			// after-hook as AFTER_CREATE_POV_WINDOW.
			case CREATE_POV_WINDOW:
				{
					RvPanelPointOfView povView = createPointOfViewPanel((RvLocator)concernedData, false);
					fireEventLocatorChangedInPanel(povView,null,(RvLocator)concernedData);
					performAfterAction(OperationType.AFTER_CREATE_POV_WINDOW, povView);
					return povView;
				}
			// When dispatched directly, this type expects a locator and creates another panel for
			// it.
			case AFTER_CREATE_POV_WINDOW:
				{
					RvPanelPointOfView povView = createPointOfViewPanel((RvLocator)concernedData, false);
					fireEventLocatorChangedInPanel(povView,null,(RvLocator)concernedData);
					return povView;
				}

			case SET_POV_PANEL:
				{
					RvPanelPointOfView povView = setPovPanel((RvConfigurationManager)concernedData);
					return povView;
				}

			case CHANGE_LOCATOR_IN_CURRENT_WINDOW:
				{
					// The before-hook must return a Boolean; false cancels the change.
					boolean test = (Boolean) performBeforeAction(opType, concernedData);
					if(!test)
						return null;
					Rvlog.timeAt_customProcess = Calendar.getInstance().getTimeInMillis();
					RvLocator oldLocator = null;
					//opération de changement régulière avec une config manager disposant  des paramètres appropriés
					RvConfigurationManager mgrTmp = (RvConfigurationManager)concernedData;
					JComponent concernedComponent = mgrTmp.get("COMPONENT",JComponent.class);
					// POV panels go through setPovPanel, which runs BEFORE_SET_POV_PANEL itself;
					// other components change through changeLocatorInPanel.
					if (concernedComponent instanceof RvPanelPointOfView)
					{
						setPovPanel(mgrTmp);
					} else { //Sinon lancer le traitement standard pour un POV

						RvLocator concernedLocator = mgrTmp.get("LOCATOR",RvLocator.class);
						boolean bSmooth = mgrTmp.getBoolean("SMOOTH MODE",true);
						Double fov = mgrTmp.get("SET FOV",Double.class);
						//gestion de l'état antérieur du POV si elle existe
						oldLocator = (concernedComponent instanceof RvPanel && ((RvPanel)concernedComponent).canvas().getPointOfView() != null) ? ((RvPanel)concernedComponent).canvas().getPointOfView().usedLocator() : null;
						//gestion single shot si liée par la mgr
						task = (RvTask) mgrTmp.getConfigurationItem("TASK");
						int dedicatedTaskProgression = 0;
						if(task != null){
							dedicatedTaskProgression = (Integer) mgrTmp.getConfigurationItem("DEDICATED TASK PROGRESSION");
						}
						pointAt = mgrTmp.get("POINT AT",Points.Point3d.class);
						IRvProject project = (IRvProject)mgrTmp.getConfigurationItem("POINT AT REF PROJECT");
						changeLocatorInPanel(concernedComponent, concernedLocator, pointAt, project, bSmooth, fov, task, dedicatedTaskProgression, null);
					}
				}
				return null;

			case AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW:
				{
					// Skipped while the application frame is hidden.
					if (!getApplicationFrame().isVisible()) { //Car si la frame est invisible , teuh pas la frame !
						return null;
					}
					RvPov concernedPov = ((RvPanel) concernedData).canvas().getPointOfView();
					if (concernedPov != null) {
						updatePointOfViewItemInSiteNodeContainer(concernedPov.usedLocator());
					}
					return null;
				}

			case ON_DETECTION_PROGRESS:
				performAfterAction(OperationType.ON_DETECTION_PROGRESS, concernedData);
				return null;

			// The locator is cleared on a background task. The after-hook runs right after the
			// task starts, without waiting for it to finish.
			case CLOSE_POV_WINDOW:
				{
					RvConfigurationManager mgrTmp = (RvConfigurationManager) concernedData;
					RvPanelPointOfView concernedPanel = (RvPanelPointOfView) mgrTmp.getConfigurationItem("COMPONENT");
					//Gestion de la ferméture de POV
					task = new RvTask(null) {
						/**
						 * do in background du gestionnaire de task
						 */
						@Override
						public Integer doInBackground() {
							super.doInBackground();
							int progress = 0;
							publish(progress);
							concernedPanel.showLocator(null);
							progress = 100;
							publish(Math.min(progress, 100));
							return null;
						}

					};
					task.execute();
					performAfterAction(RvAppState.OperationType.AFTER_CLOSE_POV_WINDOW, concernedData);
					return null;
				}

			// Only a result identical to Boolean.FALSE, which is what autoboxing false gives,
			// stops the removal. Null or true lets it continue.
			case BEFORE_REMOVE_WINDOW:
				if (performBeforeAction(opType, concernedData) == Boolean.FALSE)
					return null;
				performAfterAction(opType, concernedData);
				return null;
				
			case AFTER_REMOVE_WINDOW:
				performAfterAction(OperationType.AFTER_REMOVE_WINDOW, concernedData);
				return null;
				
			case REMOVE_SITE_LEVEL_WINDOW:
				processSiteNodeContainerRemoval((RvSiteNodeContainer) concernedData);
				performAfterAction(OperationType.AFTER_REMOVE_SITE_LEVEL_WINDOW, concernedData);
				return null;

			case CREATE_SITE_LEVEL_WINDOW:
				siteNodeContainer = createSiteNodeContainer((URL) concernedData);
				return siteNodeContainer;

			// Hooked panels other than the cursor's pivot panel and top views turn toward the
			// cursor target from their current eye.
			case PROPAGATE_CURSOR3D_CHANGE: // what the cursor announces on each move of its target
			case CURSOR_3D_TARGET_CHANGED:
				// hooked 3D panels look at the new cursor target
				for (RvPanel p : m_panels) {
					if (p.isHookPOVs() && m_cursor3D.pivotPanel() != p && !(p instanceof RvPanelOrtho)) {
						p.canvas().setLookAt(p.canvas().getCameraCoordinates(null), null, m_cursor3D.target(), null, true, false);
					}
				}
				RvSelectionManager.getCurrent().onCurrentPickingChanged();
				return null;
				
			case APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL:
				RvSiteLevelMessage mess = (RvSiteLevelMessage) concernedData;
				if (mess.ssNode == null)
					return null;
				// The before-hook must return a Boolean. The centre is converted from the
				// reference project's data system to the common system.
				if ((boolean) performBeforeAction(OperationType.APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL, mess.ssNode)) {
					ssnode = mess.ssNode;
					siteNodeContainer = mess.siteNodeContainer;
					if (ssnode == null || siteNodeContainer == null) {
						Rvlog.logger.error("Couldn't apply site structure node to siteNodeContainer : " + (
								(ssnode == null) ? "node is null" + (siteNodeContainer == null ? ", siteNodeContainer is null" : "")
										: (siteNodeContainer == null ? "siteNodeContainer is null" : "")));
						return null;
					}
					Points.Point3d centerInCommonSystem = IRvProject.data2Common(mess.center, mess.projRef);
					siteNodeContainer.displayLevelAndCenterView(mess.ssNodeProject, mess.ssNode, centerInCommonSystem);
					
					performAfterAction(OperationType.AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL, concernedData);
				}
				return null;
				
			case APPLY_NODE_IN_SITE_LEVEL_COMPONENT:
				// a key plan shows the level in its own top view (RvPanelKeyPlan.applySiteLevel)
				RvConfigurationManager applied = (RvConfigurationManager) concernedData;
				((RvPanelOrtho) applied.getConfigurationItem("PANEL")).applySiteLevel((RvSiteStructureNode) applied.getConfigurationItem("NODE"));
				return null;

			case APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL:
				mess = (RvSiteLevelMessage) concernedData;
				// The before-hook is asked only when an HTML path is given.
				if (mess.pathExternalHTML != null && (boolean) performBeforeAction(OperationType.APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL, mess.pathExternalHTML)) {
					Path pathExternalHTML = mess.pathExternalHTML;
					siteNodeContainer = mess.siteNodeContainer;
					if (pathExternalHTML == null || siteNodeContainer == null) {
						Rvlog.logger.error("Couldn't apply external HTML content to siteNodeContainer : " + (
								(pathExternalHTML == null) ? "path is null" + (siteNodeContainer == null ? ", siteNodeContainer is null" : "")
										: (siteNodeContainer == null ? "siteNodeContainer is null" : "")));
						return null;
					}
					siteNodeContainer.applyFileAttachment(pathExternalHTML);
					performAfterAction(OperationType.AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL, concernedData);
				}
				return null;

			case APPLY_SITE_LEVEL_IN_PANEL_ORTHO:
				{
					RvConfigurationManager dataMan = (RvConfigurationManager) concernedData;
					RvPanelOrtho siteLevelPanel = (RvPanelOrtho) dataMan.getConfigurationItem("PANEL");
					RvSiteStructureNode siteStructureNode = dataMan.get("NODE", RvSiteStructureNode.class);
					if (siteLevelPanel != null) {
						siteLevelPanel.applySiteLevel(siteStructureNode);
					}
					return null;
				}

			case SWITCH_LOCATOR_SCANUHDMODE:
				{
					// A null result counts as false, and any non-null, non-Boolean object counts
					// as true.
					Object res = performBeforeAction(OperationType.SWITCH_LOCATOR_SCANUHDMODE, concernedData);
					boolean resBool = res != null;
					if (resBool && res instanceof Boolean) {
						resBool = (Boolean) res;
					}
					if (resBool) {
						RvConfigurationManager mgrTmp = (RvConfigurationManager) concernedData;
						RvPanelPointOfView povPanel = (RvPanelPointOfView) mgrTmp.getConfigurationItem("COMPONENT");
						pointAt = (Points.Point3d) mgrTmp.getConfigurationItem("POINT AT");
						boolean currPreferenceForHighReso = povPanel.isHighResoLocatorPreferred();
						RvLocator locator = povPanel.locator();
						boolean currHighReso = locator != null ? locator.isUHD() : currPreferenceForHighReso;
						// the preference is toggled against the resolution currently displayed
						if (currHighReso == currPreferenceForHighReso) {
							// When the displayed resolution equals the preference, the preference
							// flips. Showing UHD while preferring it gives a standard preference
							// and loads the standard version. Showing standard while preferring
							// UHD keeps the preference and loads the high-resolution version.
							currPreferenceForHighReso = !currPreferenceForHighReso;
						}
						povPanel.setHighResoLocatorPreferred(currPreferenceForHighReso);
						if (locator != null) {
							RvLocator referencedLocator;
							if (currPreferenceForHighReso) {
								referencedLocator = locator.getHighResoVersion();
							} else {
								referencedLocator = locator.getStandardVersion();
							}
							if (referencedLocator != null) {
								RvConfigurationManager confMgr = new RvConfigurationManager();
								confMgr.setConfigurationItem("COMPONENT", povPanel);
								confMgr.setConfigurationItem("LOCATOR", referencedLocator);
								boolean bSmoothMode = true;
								if (!SETTING_WITH_SMOOTH_TRANSITION) {
									bSmoothMode = false;
								}
								confMgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
								if (pointAt != null) {
									confMgr.setConfigurationItem("POINT AT", pointAt);
								}
								confMgr.setConfigurationItem("TAKE HIGH RESO VERSION", povPanel.isHighResoLocatorPreferred());
								processChangeInApplication(OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, confMgr);
							}
						}
						performAfterAction(OperationType.AFTER_SWITCH_LOCATOR_SCANUHDMODE, concernedData);
					}
					return null;
				}

			// Turns off constraint mode and the three axis super-constraints, then redraws all
			// panels.
			case RELEASE_EDIT_CONSTRAINTS:
				// release constraint edit
				RvEditContextManager.getCurrent().setConstraintModeIsOn(false);
				RvEditContextManager.getCurrent().setSuperConstraintOnAxisX(false);
				RvEditContextManager.getCurrent().setSuperConstraintOnAxisY(false);
				RvEditContextManager.getCurrent().setSuperConstraintOnAxisZ(false);
				refreshAllPanels();
				performAfterAction(opType, concernedData);
				return null;
			case AFTER_LOCATOR_MATRIX_MODIFIED:
				{
					RvLocator locator = (RvLocator)concernedData;

					// POV panels showing this locator turn north and the top views repaint it; the
					// after-hook receives LOCATOR_MATRIX_MODIFIED.
					acknlowledgeLocatorMatrixModified(locator);
					performAfterAction(OperationType.LOCATOR_MATRIX_MODIFIED, concernedData);
					return null;
				}
			case GROUP_SHARED:
				{
					performAfterAction(OperationType.GROUP_SHARED, concernedData);
					return null;
				}
			case DELETE_ITEMS:
				{
					// Cast to ArrayList, so callers must pass an ArrayList.
					List<RvDEItem> itemsToDelete = (ArrayList<RvDEItem>)concernedData;
					RvConfigurationManager param = new RvConfigurationManager();
					param.setConfigurationItem("ITEMS", itemsToDelete);
					param.setConfigurationItem("FORCE DELETION", false);
					deleteItems(param);
					performAfterAction(OperationType.AFTER_DELETE_ITEMS, concernedData);
					return null;
				}
			case DELETE_NODE_TMP:
				{
					// Returns false for a null node, otherwise true as soon as the deletion task
					// has started.
					return deleteNode((RvSiteStructureNode) concernedData);
				}
			case AFTER_DELETE_LOCATOR: {
				RvSiteStructurePov povNode = (RvSiteStructurePov) concernedData;
				boolean bRes = false;
				// The after-hook receives the deleted station's locator, and only when the
				// deletion succeeded.
				if (povNode != null && povNode.deleteStation()) bRes = true;
				if (bRes) {
					performAfterAction(OperationType.AFTER_DELETE_LOCATOR, povNode.locator());
				}

				return null;
			}
			case DELETE_ITEM_GROUP_TMP:
				{
					RvConfigurationManager mgr = (RvConfigurationManager) concernedData;
					if (mgr == null)
						return null;

					RvGroupStructureNode groupNode = mgr.get("GROUP NODE", RvGroupStructureNode.class);
					if (groupNode == null)
						return null;

					RvDEItemGroup gp = groupNode.getItemGroup();
					// The group is also stored in the manager under GROUP.
					mgr.setConfigurationItem("GROUP", gp);

					String HTMLStart = "<HTML><BODY>";
					String HTMLEnd = "</BODY></HTML>";
					String msg = HTMLStart +
							RvTranslation.getString("RvAppState.ttc.deleteProgress") +
							"<BR>" + RvTranslation.getString("RvAppState.ttc.deleteGroupInfo") + " ' " +gp.name() + " '";
					// Modal progress dialog, made visible from process once the worker publishes.
					RvProgressDialog infoDialog = new RvProgressDialog(getApplicationFrame(), Dialog.ModalityType.APPLICATION_MODAL,
							msg, true, true, "icons/properties/pouby.png");
					infoDialog.setLocationRelativeTo(getApplicationFrame());
					final RvConfigurationManager concernedData2 = (RvConfigurationManager) concernedData;
					SwingWorker worker = new SwingWorker(){

						// Written on the worker thread and read in process on the event thread,
						// hence volatile.
						volatile boolean m_isWorking = false;

						@Override
						protected void process(List chunks) {
							if(m_isWorking)
								infoDialog.setVisible(true);
						}

						private void onProgress(Integer done, Integer total) {
							// Float ratio for the dialog: 3 of 12 done gives 0.25.
							float percentageDone = (float)done/total;
							infoDialog.setProgress(percentageDone);
							infoDialog.setAdditionalInfo("progression " + done+" sur "+total);
						}

						@Override
						protected Object doInBackground() throws Exception {
							m_isWorking = true;
							publish();
							// The deletion and the after-hook run on the worker thread; done
							// disposes the dialog on the event thread.
							RvConfigurationManager ret = deleteGroup(concernedData2, this::onProgress);
							m_isWorking = false;
							performAfterAction(RvAppState.OperationType.AFTER_DELETE_ITEM_GROUP, ret);
							return ret;
						}

						@Override
						protected void done() {
							infoDialog.dispose();
						}
					};

					worker.execute();

					// Returns before the deletion ends.
					return null;
				}
			case CHANGE_ALLOW_FOREIGN_STATION_DISPLAY:
				{
				//en after pour que l'enregistrement du préférence soit effectué avant le fire event
				performAfterAction(OperationType.CHANGE_ALLOW_FOREIGN_STATION_DISPLAY, concernedData);
				return null;
				}
			case MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED:
				{
					RvConfigurationManager mgrTmp = (RvConfigurationManager)concernedData;
					RvAcquisitionCampaign concernedCampaign = (RvAcquisitionCampaign) mgrTmp.getConfigurationItem("campaign");
					// Panels refresh their octree display only when the manager names a campaign.
					if (concernedCampaign != null) {
						for (RvPanel pan : this.panels()) {
							pan.updateOctreeItemAndPointCloudDisplayed(false);
						}
						performAfterAction(OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED, concernedData);
						return null;
					}
				}
				return null;
			case MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED:
				{
					// Browsers are repainted so that visible items update.
					if (siteBrowser() != null)
						siteBrowser().repaint();
					if (groupBrowser() != null) {//utile pour repaindre les items visibles
						groupBrowser().repaint();
					}
				}
				performAfterAction(OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED, concernedData);
				return null;

			case ASSIGN_SITE_STRUCTURE:
				// The pattern match binds mgr; data of any other type does nothing.
				if (concernedData instanceof RvConfigurationManager mgr) {
					String operationnalRootName = (String) mgr.getConfigurationItem("operationnalRootName");
					task = (RvTask) mgr.getConfigurationItem("task");
					mgr.getInt("dedicatedTaskProgression", -1);
					IRvProject project = (RvProject) mgr.getConfigurationItem("project");
					RvSiteStructure siteStructure = project.getSiteStructure();
					// The root name from the manager is replaced by the site structure's own
					// operational root name.
					operationnalRootName = siteStructure.operationalRootName();
					// A task is created when none was given, so its notifier can be set and
					// finished.
					if (task == null) {
						task = new RvTask();
					}
					task.setNotif((IRvNotifProgress) mgr.getConfigurationItem("msgmgr"));
					boolean bFireEvent = mgr.getBoolean("fireEvent", false);
					RvConfigurationManager panMgr = new RvConfigurationManager();
					ArrayList<String> attachedLocatorsStdNames = new ArrayList<>();
					// With fireEvent, the state to restore is recorded before the assignment: each
					// POV panel's standard locator name with its UHD flag, and the standard names
					// of the locators in the level shown by the site container.
					if (bFireEvent) {
						// remember the standard locator shown by each POV panel
						for (RvPanel pan : getPanelsForType(FrameType.POV)) {
							RvLocator usedLocator = ((RvPanelPointOfView) pan).locator();
							if (usedLocator != null) {
								RvLocator stdLoc = usedLocator.getStandardVersion();
								String stdLocName = stdLoc != null ? stdLoc.name() : usedLocator.name();
								panMgr.setConfigurationItem(pan, stdLocName, usedLocator.isUHD());
							}
						}
						// remember the locators of the level hooked in the site level panel
						siteNodeContainer = siteNodeContainer();
						RvPanelOrtho slp = siteNodeContainer != null ? siteNodeContainer.panelOrtho() : null;
						RvSiteStructureNode hookedNode = slp != null ? slp.siteStructureNode() : null;
						if (hookedNode != null) {
							List<RvLocator> attachedLocators = hookedNode.allLocatorsFlatList();
							if (attachedLocators != null) {
								for (RvLocator loc : attachedLocators) {
									RvLocator stdLoc = loc.getStandardVersion();
									String stdLocName = stdLoc != null ? stdLoc.name() : loc.name();
									attachedLocatorsStdNames.add(stdLocName);
								}
							}
						}
					}
					// The assignment itself. Everything guarded by fireEvent below reconciles the
					// open views with the new structure.
					project.assignSiteStructure(operationnalRootName, task);
					if (bFireEvent) {
						// POV panels whose history no longer fits the new site structure are closed
						for (int i = 0; i < panMgr.nbConfigurationItems(); i++) {
							RvPanelPointOfView pan = (RvPanelPointOfView) panMgr.configurationItemKey(i);
							// Panels whose history no longer fits the new structure are closed
							// after the before-hook confirms.
							boolean isHistoryOK = pan.reconciliateHistoryWithSiteStructure(siteStructure);
							if (!isHistoryOK) {
								mgr = new RvConfigurationManager();
								mgr.setConfigurationItem("COMPONENT", pan);
								boolean bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_CLOSE_POV_WINDOW, mgr);
								if (bConfirm) {
									processChangeInApplication(OperationType.CLOSE_POV_WINDOW, mgr);
								}
							}
						}
						// find back the level hooked before the assignment
						RvSiteStructureNode hookedNode = null;
						// The first remembered name that resolves to a POV node gives the level to
						// reopen. When none resolves, hookedNode stays null.
						for (String locName : attachedLocatorsStdNames) {
							RvLocator newLocator = siteStructure.getLocator(locName);
							RvSiteStructurePov sspov = siteStructure.getPovNodeByLocator(newLocator);
							hookedNode = sspov != null ? sspov.getParent() : null;
							if (hookedNode != null) {
								break;
							}
						}
						RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
						selectionManager.setSelectedSiteStructureNode(hookedNode);
						selectionManager.setSelectedSiteStructurePov(null);
						// The container moves only when the level is null or belongs to the same
						// project.
						if (siteNodeContainer() != null && project != null
								&& (hookedNode == null || RvProjectManager.belongToTheSameProject(project, hookedNode))) {
							boolean bSuccess = siteNodeContainer().goToSiteLevel(hookedNode, null, null, false);
							if (bSuccess) {
								siteStructure.fireEventSiteStructureNodeSelectionModified(hookedNode);
							}
						}
						// 3D panels that show stations switch the display off and on again so they
						// reload.
						for (RvPanel pan : getPanelsForType(FrameType.VIEW3D)) {
							if (pan.isEnabledShowPointsOfView()) {
								pan.setShowPointsOfViewEnabled(false, false);
								pan.setShowPointsOfViewEnabled(true, true);
							}
						}
						siteStructure.fireEventStructureModified();
					}
					// The notifier is finished whatever fireEvent was.
					task.getNotif().finish();
				}
				return null;

			// Returns true after every panel has acknowledged the settings change.
			case UPDATE_GRAPHICAl_SETTINGS:
				for (RvPanel rvpanel : this.panels()) {
					rvpanel.acknowledgeSettingsChange(false);
				}
				performAfterAction(OperationType.ON_UPDATE_GRAPHICAl_SETTINGS, concernedData);
				return true;
			case COORDINATE_SYSTEM_LIST_UPDATED:
				RvSelectionManager.getCurrent().onCoordinateSystemListUpdated();
				performAfterAction(OperationType.COORDINATE_SYSTEM_LIST_UPDATED, concernedData);
				return null;

			// ----- Modification de l'état courant -----
			case SET_ITEM_CREATE_MODE_CLASS:
			// A null class ends create mode by re-enabling both browsers. Otherwise both browsers
			// are disabled, the selection is cleared, and a template item is created for the
			// active project.
			case AFTER_SET_CREATEMODE_ITEM_CLASS:
				{
					if (!(concernedData instanceof RvConfigurationManager)) {
						return null;
					}
					RvConfigurationManager mgr = (RvConfigurationManager) concernedData;
					m_itemCreateModeClass_class=(Class)mgr.getConfigurationItem("ITEM CLASS");
					m_itemCreateModeClass_classParams = (String)mgr.getConfigurationItem("ITEM CLASS PARAMS");
					if (m_itemCreateModeClass_class == null) {
						// La création est désactivée, on réactive le group browser et le panel site structure.
						if (groupBrowser() != null) {
							groupBrowser().setEnabled(true);
						}
						if (siteBrowser()!=null) {
							siteBrowser().setEnabled(true);
						}
						return null;
					}
					// Sinon on désactive tout et on se prépare à créer l'item
					if (groupBrowser() != null) {
						groupBrowser().setEnabled(false);
					}
					if (siteBrowser() != null) {
						siteBrowser().setEnabled(false);
					}
					RvSelectionManager.getCurrent().deselectAllElements();
					m_bCreateModeIsOn = true;
					RvProject activeProject = RvSelectionManager.getActiveProject();
					// setItemCreateModeClass stores the template and notifies listeners, and the
					// item currently being created is cleared.
					RvDEItem myNewItem = RvDEItemLegacyManager.createItem(m_itemCreateModeClass_class, m_itemCreateModeClass_classParams, this, activeProject);
					setItemCreateModeClass(myNewItem, null, false);
					setItemCreateMode(null);
					return null;
				}

			// Each panel takes the tool's cursor and stops managing its cursor itself. The tool is
			// added to each canvas and registered as an overlay contributor.
			case ADD_OVERLAY:
				{
					AbstractTool tool = (AbstractTool)concernedData;
					for (RvPanel pnl : panels()) {
						pnl.setCursor(pnl.getCursorMgr().getRvCursorById(tool.getCursorId()).cursor());
						pnl.setAutoManageCursor(false);
						pnl.canvas().addSupportTool(tool);
					}
					addOverlayContributor(tool);
					return true;
				}
			// Undoes ADD_OVERLAY on the panels: automatic cursor handling returns and edit mode
			// ends. The tool is not removed from the canvases here.
			case REMOVE_OVERLAY:
				{
					AbstractTool tool = (AbstractTool)concernedData;
					removeOverlayContributor(tool);
					for (RvPanel pnl : panels()) {
						pnl.setAutoManageCursor(true);
						pnl.acknowledgeEditModeTerminated();
					}

					return true;
				}
			// Types not handled above return null without calling either hook.
			default:
				return null;
		}
	}
	
    /**
     * Subclass hooks. For BEFORE types, the before-hook must return a Boolean, because the callers
     * above unbox it.
     */
    public abstract Object performBeforeAction(OperationType    opType, Object concernedData);
    public abstract void performAfterAction(OperationType	opType, Object concernedData);

	public void initializeEditRightsForItems()
	{
		// Edit rights per frame type: index 0 = top view, 1 = POV, 2 = 3D view
		final boolean bNone[] = new boolean[] { false, false, false };
		// The arrays are shared between classes, so changing an entry of one would change it for
		// every class using that array.
		final boolean bAll[] = new boolean[] { true, true, true };		
		final boolean b3D[] = new boolean[] { false, true, true };
		final boolean bPov[] = new boolean[] { false, true, false };
		final boolean bTop[] = new boolean[] { true, false, false };
		final boolean bPovTop[] = new boolean[] { true, true, false };
		
		m_editRightsManager = new RvConfigurationManager();
	
		m_editRightsManager.setConfigurationItem(RvSphereItem.class.getSimpleName(), b3D);
	
		m_editRightsManager.setConfigurationItem(RvAnnotation3DItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvPointItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvPhotoItem.class.getSimpleName(), bAll);
		
		m_editRightsManager.setConfigurationItem(RvCircularTorusItem.class.getSimpleName(), b3D);
	
		m_editRightsManager.setConfigurationItem(RvRectangularTorusItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvGenericConeItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvDishItem.class.getSimpleName(), b3D);
	
		m_editRightsManager.setConfigurationItem(RvPortionSphereItem.class.getSimpleName(), b3D);
	
		m_editRightsManager.setConfigurationItem(RvMeshItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvGenericExtrudedPolygonItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvPyramidItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvPlatineAncrageItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvHoleItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvSleeveItem.class.getSimpleName(), b3D);
	
		m_editRightsManager.setConfigurationItem(RvLineItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvTextAreaItem.class.getSimpleName(), bPov);
	
	
		m_editRightsManager.setConfigurationItem(RvCameraItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvGenericCylinderItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvRFItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvSegmentationItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvGenericBoxItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvTrihedronItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvCircleItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvEllipseItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvSnapshotItem.class.getSimpleName(), bAll);
		
	}

	/**
	 * Keys are simple class names, so callers must pass getSimpleName() whatever the parameter
	 * name says; unknown classes get false. Example: RvSphereItem gives true for POV and VIEW3D,
	 * and false for TOP_VIEW.
	 */
	public boolean getEditRight(String sClassCanonicalName, FrameType frameType)
	{
		boolean bRet = false;
		
		if (!m_editRightsManager.containsConfigurationItem(sClassCanonicalName)) return false;
		
		boolean editRights[] = (boolean[])m_editRightsManager.getConfigurationItem(sClassCanonicalName);
		switch (frameType)
		{
			case POV : bRet = editRights[1]; break;
			case TOP_VIEW  : bRet = editRights[0]; break;
			case VIEW3D  : bRet = editRights[2]; break;
		}
		
		return bRet;
	}

	/**
	 * Redraws the site container and the key plan of each registered panel.
	 */
	public void updatePointOfViewItemInSiteNodeContainer(RvLocator locator)
	{
		if (m_contSiteNode != null)
		{
			m_contSiteNode.redraw();
		}

		
		for (RvPanel panel : m_panels)
		{
			if (panel.keyplan() != null)
			{
				panel.keyplan().repaint(); 
			}
		}
	}

    /**
     * Moves the selection to the node given by determineNodeToGo(null), then runs the deletion in
     * a task behind a modal dialog. Returns true once the task has started.
     */
    @Nullable
	private boolean deleteNode(@Nullable RvSiteStructureNode node)
	{
		if (node == null) return false;
		
		
		RvSiteStructureNode nodeRoot = RvSiteNodeContainer.determineNodeToGo(null);
		RvSelectionManager.getCurrent().setSelectedSiteStructureNode(nodeRoot);		
		
		final String sDesc = "Deleting Site Node(s)...";		
		final RvProgressDialog dlgProg = new RvProgressDialog(getApplicationFrame(), Dialog.ModalityType.APPLICATION_MODAL, sDesc, true, true, "icons/properties/pouby.png");
		RvTask task = new RvTask()
		{
			@Override
			public Integer doInBackground()			
			{
				boolean bSuccess;
				try					
				{
					// The dialog is pushed as the first event consumer for the duration of the
					// deletion and removed afterwards.
					RvAppState.this.pushConsumer(dlgProg);
					super.doInBackground();
					// The task result is 1 on success, and -1 on failure or exception.
					bSuccess = node.delete(this);

					if (bSuccess)
					{
						// Reports 99% before the after-hook runs.
						accept(99f, "Finalizing...");
						RvAppState.this.performAfterAction(OperationType.AFTER_DELETE_NODE, node);
					}
				}
				catch (Exception exc) 
				{
					getNotif().addException(exc);
					bSuccess = false;
				}

				dlgProg.setVisible(false);
				RvAppState.this.removeConsumer(dlgProg);
				
				return bSuccess ? 1 : -1;
			}
			
			@Override public void accept(@Nullable Float f, @Nullable String s)
			{
				super.accept(f, s);
				if (f != null)
				{
					// Progress arrives in percent and the dialog expects 0..1: 99 becomes 0.99.
					dlgProg.setProgress(f/100);
				}
				if (s != null)
				{
					dlgProg.setAdditionalInfo(s);
				}
			}				
		};
		
		task.setNotif((IRvNotifProgress) RvNotificationsManager.createNotif("", sDesc, 0f));			
		dlgProg.execute(task);

		return true;
	}	
	
	/**
	 * Builds four overlay parameter sets from the configured colours. Default; selected; hovered,
	 * with the same values as selected; and selected vertex, using the vertex paint colour with
	 * the selected alpha and font.
	 */
	protected void setDefaultParametersDraw2D()
	{
		Paint fillPaint = m_overlayPaintColorDefault;
		Paint hedgePaint = null;
		Stroke fillStroke = null;
		Stroke hedgeStroke = null;
		Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueDefault);
		Composite hedgeComposite = null;
		Hashtable<TextAttribute, Object> map = new Hashtable<TextAttribute, Object>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilyDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorDefault);
		map.put(TextAttribute.SIZE, Float.valueOf((float)m_overlayTextSizeDefault));
		RvParamDraw2D param = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, map);		
		m_paramDraw2DOverlayDefault = param;
		
		fillPaint = m_overlayPaintColorSelectedDefault;
		hedgePaint = null;
		fillStroke = null;
		hedgeStroke = null;
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueSelectedDefault);
		hedgeComposite = null;
		map = new Hashtable<TextAttribute, Object>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilySelectedDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorSelectedDefault);
		map.put(TextAttribute.SIZE, Float.valueOf((float)m_overlayTextSizeSelectedDefault));

		param = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, map);
		m_paramDraw2DOverlaySelectedDefault = param;			
		
		fillPaint = m_overlayPaintColorSelectedDefault;
		hedgePaint = null;
		fillStroke = null;
		hedgeStroke = null;
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueSelectedDefault);
		hedgeComposite = null;
		map = new Hashtable<TextAttribute, Object>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilySelectedDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorSelectedDefault);
		map.put(TextAttribute.SIZE, Float.valueOf((float)m_overlayTextSizeSelectedDefault));
		
		param = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, map);		
		m_paramDraw2DOverlayHoveredDefault = param;
		
		fillPaint = m_overlayPaintColorSelectedVertex;
		hedgePaint = null;
		fillStroke = null;
		hedgeStroke = null;
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueSelectedDefault);
		hedgeComposite = null;
		map = new Hashtable<TextAttribute, Object>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilySelectedDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorSelectedDefault);
		map.put(TextAttribute.SIZE, Float.valueOf((float)m_overlayTextSizeSelectedDefault));
		
		param = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, map);		
		m_paramDraw2DOverlaySelectedVertex = param;
		
		
		m_paramDraw2DOverlaySelectedVertex = param;		
	}
	
	/**
	 * Ids of 0 or below, or ids unknown to the legacy manager, abort create mode and return false.
	 */
	public boolean tryStartItemManualCreation(int itemClassId, String itemClassParams)
	{
		Class<? extends RvDEItem>	itemClass_casted = null;
		if (itemClassId > 0)
		{
			itemClass_casted = RvDEItemLegacyManager.getItemClass(itemClassId);
		}

		if (itemClass_casted == null)
		{
			abortCreateMode((Object)null);
			return false;
		}
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("ITEM CLASS", itemClass_casted);
		mgr.setConfigurationItem("ITEM CLASS PARAMS", itemClassParams);
		
		// Create mode starts through the SET_ITEM_CREATE_MODE_CLASS dispatch.
		processChangeInApplication(OperationType.SET_ITEM_CREATE_MODE_CLASS, mgr);	
		
		return true;		
	}
		
	
	public void abortCreateMode()
	{		
		abortOrTerminateCreateMode(true, null);
	}
	
	/**
	 * The action type is kept only when given Boolean false; anything else resets it to DEFAULT.
	 */
	public void abortCreateMode(Object concernedData)
	{
		abortCreateMode();
		
		boolean changemode = true;
		if (concernedData instanceof Boolean)
		{
			changemode = ((Boolean)concernedData).booleanValue();
		}
		if (changemode)
		{
			setCurrentActionType(RvEditMode.ActionType.DEFAULT);
		}	
	}
	public void terminateCreateMode(Object concernedData)
	{		
		abortOrTerminateCreateMode(false, concernedData);
	}

	public void abortOrTerminateCreateMode(boolean bAbort, Object concernedData)
	{	
		// The selection sequence is aborted whether or not a creation is running.
		RvSelectionManager.getCurrent().abortSequence(true);
		
		
		if (m_itemCreateModeClass == null) return;
		if (!m_bCreateModeIsOn) return;
			
		Rvlog.logger.debug((bAbort ? "abortCreateMode" : "terminateCreateMode"));
		
		RvEditContextManager.displayManager.removeAllConfigurationItems();
		
		// The selected item is read before deselection so it stays available for aborting or
		// finishing.
		RvDEItem concernedItem = RvSelectionManager.getSelectedItem();
		
		if (bAbort)
		{
			RvSelectionManager.getCurrent().deselectAllElements();
		}
		m_bCreateModeIsOn = false;
		m_bAutodetectModeIsOn = false;
		m_itemCreateMode = null;
		m_itemCreateModeClass = null;
		RvEditContextManager.getCurrent().clear();

		if (concernedItem != null)
		{
			if (bAbort)
			{
				// On abort, the item's own abort result is what CREATE_MODE_TERMINATED reports.
				bAbort = concernedItem.abortFullCreation();
			}
			else {
				concernedItem.finishFullCreation(concernedData, concernedItem.getRelatedSiteStructure());
				// the finished item is stored (the date below is not newer when the last click came
				// within the same millisecond, and then fires nothing)
				concernedItem.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
			}									
		}

		if (concernedItem != null)
		{
			// Whether aborted or finished, the DE recalculates its fields and the item is stamped
			// with the current date and notified.
			RvDE de = concernedItem.getRelatedDE();
			if (de != null)
			{
				de.recalculateInnerFields();
			}
			concernedItem.setDateModified(new Date(), true);	
			concernedItem.fireEvent(RvDEItemEvent.Type.ITEM_GROUP_MODIFIED, false, Long.valueOf(0));
			concernedItem.fireEvent(RvDEItemEvent.Type.CREATE_MODE_TERMINATED, false, Boolean.valueOf(bAbort));
		}
			
		// Panels, browsers and the site top view all leave edit mode.
		for (RvPanel panel : m_panels)
		{
			panel.acknowledgeEditModeTerminated();			
		}

		if (groupBrowser() != null)
		{
			groupBrowser().setEnabled(true);
		}
		if (siteBrowser() != null)
		{
			siteBrowser().setEnabled(true);
		}		
		if (m_contSiteNode != null && m_contSiteNode.panelOrtho() != null)
		{
			m_contSiteNode.panelOrtho().acknowledgeEditModeTerminated();
		}
	}

	
	
	public abstract boolean transientDataIsNoWrite(RvTransientData transientData, RvProject owner);

	/**
	 * The base implementations write and read nothing.
	 */
	public void write(DataOutputStream out) throws IOException
	{
	}
	public void read(DataInputStream in) throws IOException
	{
	}
	
	
	/**
	 * The base version returns null, so setStructureVector by path stores nothing and
	 * useStructureVector by path returns null unless this is overridden.
	 */
	public RvStructureVector getVectorLayers(String layerPath){return null;}
	
	public RvStructureVector getStructureVector(String fullpath_keyfile)
	{
		if (m_structureVectorManager.containsConfigurationItem(fullpath_keyfile))
			return (RvStructureVector)m_structureVectorManager.getConfigurationItem(fullpath_keyfile);
		
		return null;
	}
	
	public void setStructureVector(String fullpath_keyfile, String fullpath_vectorfile)
	{
		RvStructureVector structV = getVectorLayers(fullpath_vectorfile);
		if (structV != null)
		{
			setStructureVector(fullpath_keyfile, structV);
		}
	}
	
	/**
	 * Stores the vector with a use count of 1, replacing any existing count.
	 */
	public void setStructureVector(String fullpath_keyfile, RvStructureVector structV)
	{
		int nbUsed = 1;
		m_structureVectorManager.setConfigurationItem(fullpath_keyfile, structV, Integer.valueOf(nbUsed));
	}
	
	public void unuseStructureVector(String fullpath_keyfile)
	{
		if (m_structureVectorManager.containsConfigurationItem(fullpath_keyfile))
		{
			// Decrements the count and removes the entry at zero; unknown keys are ignored.
			int nbUsed = ((Integer)m_structureVectorManager.getConfigurationItemArguments(fullpath_keyfile)).intValue();
			nbUsed--;
			if (nbUsed <= 0)
			{
				m_structureVectorManager.removeConfigurationItem(fullpath_keyfile);
				Rvlog.logger.debug("RvAppState::unuseStructureVector : REMOVED = "+fullpath_keyfile);
			}
			else
			{
				m_structureVectorManager.setConfigurationItemArguments(fullpath_keyfile, Integer.valueOf(nbUsed));
			}
			Rvlog.logger.debug("RvAppState::unuseStructureVector : nbUsed = "+nbUsed+ " - key = "+fullpath_keyfile);
		}
	}
	
	/**
	 * Increments an existing count or adds the entry at 1. Two uses give a count of 2, and two
	 * later unuses remove it.
	 */
	public RvStructureVector useStructureVector(String fullpath_keyfile, String fullpath_vectorfile)
	{		
		int nbUsed = 0;
		if (m_structureVectorManager.containsConfigurationItem(fullpath_keyfile))
		{
			Integer nb = ((Integer)m_structureVectorManager.getConfigurationItemArguments(fullpath_keyfile));
			nbUsed = nb.intValue();
			nbUsed++;
			m_structureVectorManager.setConfigurationItemArguments(fullpath_keyfile, Integer.valueOf(nbUsed));
		}
		else
		{
			nbUsed = 1;
			setStructureVector(fullpath_keyfile, fullpath_vectorfile);
			Rvlog.logger.debug("RvAppState::useStructureVector : ADDED = "+fullpath_keyfile);
		}		
		Rvlog.logger.debug("RvAppState::useStructureVector : nbUsed = "+nbUsed+ " - key = "+fullpath_keyfile);
		return getStructureVector(fullpath_keyfile);
	}
	
	public RvStructureVector useStructureVector(String fullpath_keyfile, RvStructureVector structV)
	{		
		int nbUsed = 0;
		if (m_structureVectorManager.containsConfigurationItem(fullpath_keyfile))
		{
			Integer nb = ((Integer)m_structureVectorManager.getConfigurationItemArguments(fullpath_keyfile));
			nbUsed = nb.intValue();
			nbUsed++;
			m_structureVectorManager.setConfigurationItemArguments(fullpath_keyfile, Integer.valueOf(nbUsed));
		}
		else
		{
			nbUsed = 1;
			setStructureVector(fullpath_keyfile, structV);
			Rvlog.logger.debug("RvAppState::useStructureVector : ADDED = "+fullpath_keyfile);
		}		
		Rvlog.logger.debug("RvAppState::useStructureVector : nbUsed = "+nbUsed+ " - key = "+fullpath_keyfile);
		return getStructureVector(fullpath_keyfile);
	}

	/**
	 * Each type carries the matching JOptionPane message kind.
	 */
	public enum MessageTypes {
		ERROR(JOptionPane.ERROR_MESSAGE), WARNING(JOptionPane.WARNING_MESSAGE), INFORMATION(
				JOptionPane.INFORMATION_MESSAGE), QUESTION(JOptionPane.QUESTION_MESSAGE), PLAIN(
						JOptionPane.PLAIN_MESSAGE);

		private int m_kind = -1;

		private MessageTypes(int kind) {
			m_kind = kind;
		}

		public int getKind() {
			return m_kind;
		}
	}

	/**
	 * Any contributor whose state this event changes makes the source panel redraw.
	 */
	@Override
	public void panelEventHappened(RvPanelEvent e) {
		// see if we are affected in terms of display
		if (m_overlayContributors.stream().anyMatch(c -> c.changesState(e)))
			e.source().forcePanelToRedraw();

		// A calculated locator change refreshes the top views with both the old and the new
		// locator.
		if (e.isOfType(RvPanelEvent.EventType.EVT_TYPE_CALC_OK, RvLocator.class)) {
			RvLocator locBefore = e.castOldValue(RvLocator.class);
			RvLocator locAfter = e.castNewValue(RvLocator.class);
			acknlowledgeLocatorChange(locBefore, locAfter);
		}
	}

	private void acknlowledgeLocatorChange(RvLocator locBefore, RvLocator locAfter) {
		refreshOrthoPanels(locBefore, locAfter);

	}

	/**
	 * Top views among the panels, key plan top views of POV panels, and the container's top view
	 * repaint both locators.
	 */
	private void refreshOrthoPanels(RvLocator locBefore, RvLocator locAfter) {
		RvPanelOrtho ortho = null;
		for (RvPanel panel : m_panels) {
			ortho = null;
			if (panel instanceof RvPanelOrtho)
				ortho = (RvPanelOrtho) panel;
			if (panel instanceof RvPanelPointOfView) {
				RvPanelKeyPlan plan = ((RvPanelPointOfView) panel).keyplan();
				ortho = plan != null ? plan.siteLevelPanel() : null;
			}
			if (ortho != null)
				ortho.acknowledgeRepaintLocators(locBefore, locAfter);
		}
		ortho = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
		if (ortho != null)
			ortho.acknowledgeRepaintLocators(locBefore, locAfter);
	}

	private void acknlowledgeLocatorMatrixModified(RvLocator loc) {
		getPanelsForType(FrameType.POV).forEach(panel -> {
			// Matched by identity.
			if (loc == panel.locator())
				panel.lookNorth();
		});
		refreshOrthoPanels(loc, loc);
	}

	@Override
	public void pickedPoint(RvImagePanelEvent e) {
		RvConfigurationManager mgr = e.dataManager();
		RvImagePanel panel = (RvImagePanel) mgr.getConfigurationItem("PANEL");
		Points.Point2f pickedPoint = (Points.Point2f) mgr.getConfigurationItem("PICKED POINT");
	}

	/**
	 * False when the configuration lacks RESET ACTIVE GROUP.
	 */
	public boolean resetActiveGroupWhenLoadingDE() {
		return m_configManager.getBoolean("RESET ACTIVE GROUP", false);
	}

	// ###########################################################################################
	/********************************************************************************************************
	 * 
	 * ==> Special stuff for events. The intercept mechanism is based on "hierachy"
	 * of multiple IEventConsumer To be perfect, you should "pop"/"push" your object
	 * each time you intercept/release events
	 * 
	 ***********************************************************************************************************/

	public KeyStateManager getKeysDown() {
		return m_keysDown;
	}

	/**
	 * The key state manager becomes the first consumer and stays in the list unless it is removed.
	 */
	private static KeyStateManager initKeysMan(List<IEventConsumer> eventConsumers) {
		KeyStateManager ret = new KeyStateManager(null);
		eventConsumers.add(ret);
		return ret;
	}

	public void pushConsumer(IEventConsumer c) {
		// Removing first means a consumer that is already present moves to the front instead of
		// appearing twice. Key states are reset so no key still counts as held.
		removeConsumer(c);
		m_eventConsumers.add(0, c);
		for (IEventConsumer consumer : m_eventConsumers)
			if (consumer instanceof KeyStateManager)
				((KeyStateManager) consumer).resetStates();
	}

	public void removeConsumer(IEventConsumer c) {
		m_eventConsumers.remove(c);
	}

	public boolean consumeKeyEvent(KeyEvent e) {
		// The first consumer that returns true stops the search.
		boolean bEvtConsumed = false;
		for (IEventConsumer consumer : m_eventConsumers) {
			bEvtConsumed = consumer.consumeKeyEvent(e);
			if (bEvtConsumed)
				return true;
		}
		return bEvtConsumed;
	}

	public boolean consumeMouseEvent(RvPanelActionHelper.RvPanelMouseEvent e) {
		// Every consumer sees the mouse event, iterating a copy of the list. The result is whether
		// any of them marked the event consumed.
		List<IEventConsumer> eventConsumers = new ArrayList<IEventConsumer>(m_eventConsumers);

		for (IEventConsumer consumer : eventConsumers) {
			consumer.consumeMouseEvent(e);
		}

		return e.isConsumed();
	}

	public boolean allowStealFocus() {

		// A single consumer refusing is enough to block focus stealing.
		List<IEventConsumer> eventConsumers = new ArrayList<IEventConsumer>(m_eventConsumers);

		for (IEventConsumer consumer : eventConsumers) {
			if (!consumer.allowStealFocus())
				return false;
		}
		return true;
	}

	/***************************************************************************************************************************************/

	public static RvAppState getCurrent() {
		return s_current;
	}

	public static Optional<RvAppState> maybeCurrent() {
		return Optional.ofNullable(getCurrent());
	}

	public static void ifCurrent(Consumer<RvAppState> action) {
		Optional.ofNullable(getCurrent()).ifPresent(action);
	}

	/**
	 * Returns defaultVal when no state exists, and also when the action returns null, since
	 * Optional.map then yields an empty result.
	 */
	public static <T> T ifCurrent(Function<RvAppState, T> action, T defaultVal) {
		return Optional.ofNullable(getCurrent()).map(action).orElse(defaultVal);
	}

	/**
	 * False when no state exists.
	 */
	public static boolean ifCurrentTest(@NotNull Predicate<RvAppState> predicate) {
		RvAppState current = getCurrent();
		if (current != null)
			return predicate.test(current);
		return false;
	}

	public void putTransientGroupInUserDatabase(RvGroupStructureNode transiantGroupNode) {
		// Shows the wait cursor during the transfer; projects that are not RvProject are skipped.
		setApplicationWaitCursor(null);
		RvProject relatedProject = RvProjectManager.getRelatedProject(transiantGroupNode, RvProject.class);
		if (relatedProject != null)
			relatedProject.putTransiantGroupInUserDatabase(transiantGroupNode);
		setApplicationDefaultCursor(null);
	}

	/**
	 * delegation for convenience methods
	 */
	public RvDEItemGroup copyGroup(RvGroupStructureNode srcNode, RvGroupStructureNode dest, boolean bWithItems,
			String copyGroupName, boolean bReadOnly) {
		return RvDE.copyGroup(srcNode, dest, bWithItems, copyGroupName, bReadOnly);
	}

	public RvDEItem copyItem(RvDEItem srcItem, RvGroupStructureNode dest, String copyItemName) {
		return RvDE.copyItem(srcItem, dest, copyItemName);
	}

	public synchronized GraphicsConfiguration getUniverseConfig() {
		// The GPU manager instance is obtained first, then the preferred configuration is cached.
		// The method is synchronized so the configuration is computed once.
		RvGPUManager.getInstance();
		Rvlog.logger.info("got instance from GPUManager");
		if (m_universeConfig == null) {
			m_universeConfig = SimpleUniverse.getPreferredConfiguration();
			Rvlog.logger.info("got a SimpleUniverse congiguration ");
		}
		return m_universeConfig;
	}

	public void applyAllMainCampaignPointCloudsDisplayActionOnPanels(boolean bDisplayOctree) {
		for (RvPanel pan : panels())
			pan.doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(), bDisplayOctree);

		Rvlog.logger.debug("Shouldn't do that only on 3D views...");
		performAfterAction(OperationType.UPDATE_3DVIEW, null);
	}

	public abstract boolean tryToShutDown();

	public abstract void ApplyLicenseFeatures();

	public abstract ButtonFeatures getSharedButtonFeatures(RvDEItemGroup group, String shareName);

	public abstract void setShareStatus(RvDEItemGroup group, String shareStatus);

	public abstract boolean updateShareButton(RvDEItemGroup group);

	/**
	 * Runs the action at once when a ready state exists, otherwise queues it with its caption.
	 */
	public static void whenReady(@NotNull Consumer<RvAppState> whatToDo, @Nullable RvTranslation trCaption) {
		RvAppState current = getCurrent();
		if (current != null && current.isReady()) {
			whatToDo.accept(current);
		} else
			s_queueReady.add(new ConsumerCaptioned<RvAppState>(whatToDo, trCaption));
	}

	public void displayScenegraphDetails(RvPanel panel) {
		String description = panel.canvas().getMyDescription(true, true, true, false);
		Rvlog.logger.debug(description);

	}

	public abstract Quality allowableOctreeQuality();

	@Override
	public void projectAdded(RvEvent e) {
	}

	@Override
	public void projectRemoved(RvEvent e) {
	}

	@Override
	public void projectIsActiveModified(RvEvent e) {
	}

	@Override
	public void projectUpdated(RvGenericEvent e) {
	}

	@Override
	public void projectsLoaded(RvGenericEvent e) {

	}

	@Override
	public void projectUnloaded(RvGenericEvent e) {
		// POV panels are notified first, then the site top view when it is the shown component.
		List<RvPanel> panelsForType = getPanelsForType(FrameType.POV);
		for (RvPanel p : panelsForType) {
			if (p instanceof RvPanelPointOfView)
				((RvPanelPointOfView) p).projectUnloaded(e);
		}

		RvConfigurationManager mgr = e.dataManager();
		IRvProject project = (IRvProject) mgr.getConfigurationItem("PROJECT");
		RvPanelOrtho panelSiteLevel2D = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
		if (panelSiteLevel2D != null && m_contSiteNode.getMainComponent() == panelSiteLevel2D)
			panelSiteLevel2D.acknowledgeProjectUnloaded(project);
	}

	public List<IRvCanvasOverlayContributor> getOverlayContributors() {
		return new ArrayList<>(m_overlayContributors);
	}

	/**
	 * Contributors that also consume events are pushed as consumers only when they are newly
	 * added.
	 */
	public boolean addOverlayContributor(IRvCanvasOverlayContributor contributor) {
		boolean added = (contributor != null) && m_overlayContributors.add(contributor);
		if (added && contributor instanceof IEventConsumer)
			pushConsumer((IEventConsumer) contributor);
		return added;
	}

	public boolean hasOverlayContributor(IRvCanvasOverlayContributor contributor) {
		if ((contributor != null) && m_overlayContributors.contains(contributor))
			return true;
		return false;
	}

	/**
	 * The consumer is removed even when the contributor was not registered.
	 */
	public boolean removeOverlayContributor(IRvCanvasOverlayContributor contributor) {
		if (contributor instanceof IEventConsumer)
			removeConsumer((IEventConsumer) contributor);
		if ((contributor != null) && m_overlayContributors.remove(contributor))
			return true;
		return false;
	}

	public void clearOverlayContributors() {
		m_overlayContributors.clear();
	}

	/** see {@link RvCursorAnnotation}.
	 * Replaces any cursor annotation already present.
	 */
	public void annotateCursor(RvCursorAnnotation annotation) {
		// Keeps at most one cursor annotation; it is not pushed as an event consumer.
		removeCursorAnnotations();
		m_overlayContributors.add(annotation);
	}

	public RvCursorAnnotation getCursorAnnotation() {
		return m_overlayContributors.stream().filter(c -> c instanceof RvCursorAnnotation)
		.map(RvCursorAnnotation.class::cast).findAny().orElse(null);
	}

	public void removeCursorAnnotations() {
		m_overlayContributors.removeIf(c -> c instanceof RvCursorAnnotation);
	}

	public void removeCursorAnnotation(RvCursorAnnotation ann) {
		m_overlayContributors.removeIf(c -> c == ann);
	}

	/**
	 * Redraws panels, the key plan top views of POV panels, and the container's top view.
	 */
	private void refreshAllPanels() {
		for (RvPanel pan : panels()) {
			pan.forcePanelToRedraw();
		}
		for (RvPanel pan : panels()) {
			if (pan.frameType() == FrameType.POV) {
				RvPanelKeyPlan keyplan = pan.keyplan();
				if (keyplan != null && keyplan.siteLevelPanel() instanceof RvPanel)
					((RvPanel) keyplan.siteLevelPanel()).forcePanelToRedraw();
			}
		}
		RvSiteNodeContainer c = siteNodeContainer();
		RvPanelOrtho p = c != null ? c.panelOrtho() : null;
		if (p instanceof RvPanel)
			((RvPanel) p).forcePanelToRedraw();
	}

	public boolean isMainCampaignPointCloudDisplayed(IRvProject project, FrameType frameType) {
		boolean bDisplayed = false;
		// TOP_VIEW checks only the container's top view; other types check the registered panels
		// of that type.
		if (frameType != FrameType.TOP_VIEW) {
			for (RvPanel panel : m_panels) {
				if (panel.frameType() == frameType && panel.isMainCampaignPointCloudDisplayedIfExists(project)) {
					bDisplayed = true;
					break;
				}
			}
		} else {
			RvPanelOrtho panelSiteLevel2D = (m_contSiteNode != null) ? m_contSiteNode.panelOrtho() : null;
			if (panelSiteLevel2D instanceof RvPanelOrtho) {
				bDisplayed = panelSiteLevel2D.isMainCampaignPointCloudDisplayedIfExists(project);
			}
		}

		return bDisplayed;
	}

	public void doDisplayAllProjectsMainCampaignPointClouds(boolean bDisplay, FrameType frameType) {
		doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(true), bDisplay, frameType);
	}

	public void doDisplayMainCampaignPointCloud(IRvProject project, boolean bDisplay, FrameType frameType) {
		doDisplayMainCampaignPointClouds(RvUtil.listOf(project), bDisplay, frameType);
	}

	/**
	 * For TOP_VIEW the container's top view is included and its octree display is switched; POV
	 * panels are cast to RvPanelPointOfView.
	 */
	private void doDisplayMainCampaignPointClouds(List<IRvProject> projects, boolean bDisplay, FrameType frameType) {
		List<RvPanel> concernedPanels = new ArrayList<>();
		for (RvPanel panel : m_panels) {
			if (panel != null && panel.frameType() == frameType)
				concernedPanels.add(panel);
		}

		if (frameType == FrameType.TOP_VIEW) {
			RvPanelOrtho panel = (m_contSiteNode != null) ? m_contSiteNode.panelOrtho() : null;
			if (panel != null)
				concernedPanels.add(panel);
		}

		for (RvPanel panel : concernedPanels) {
			switch (frameType) {
			case POV:
				((RvPanelPointOfView) panel).doSwitchPanoPointCloudMode(projects, bDisplay);
				break;
			case TOP_VIEW:
				panel.setEnableDisplayPointCloudOctree(bDisplay);

				panel.doDisplayMainCampaignPointClouds(projects, bDisplay);
				break;

			default:
				panel.doDisplayMainCampaignPointClouds(projects, bDisplay);
				break;
			}
		}

	}

	public abstract boolean initGUIEnvironment();

	public abstract void showMessageDialog(RvTranslation text, RvTranslation title, MessageTypes type, Icon icon);

	/**
	 * Wraps the text into the closing message before showing it.
	 */
	public final void showMessageBeforeClose(RvTranslation text, RvTranslation title, MessageTypes type, Icon icon) {
		RvTranslation actualMessage = new RvTranslation("MySurvey_Application.ttc.programWillNowClose", text);
		showMessageDialog(actualMessage, title, type, icon);
	}

	public abstract RvProject findOrAskForProject(Map<String, String> params, RvConfiguration config, IRvUser user);

	public abstract boolean askForConfirm(RvTranslation text, RvTranslation title, MessageTypes type);

	public abstract RvApplication.ExitCode launch(RvConfiguration config, RvProject project, Map<String, String> params);

	public abstract boolean getEditorMode();

	public abstract void showInterface(RvInterface rvInterface);

	public final void showProcessResult(RvTranslation title, RvTranslation header, String result) {
		showProcessResult(getApplicationFrame(), title, header, result);
	}

	public abstract void showProcessResult(Window owner, RvTranslation title, RvTranslation header, String result);

	/**
	 * Events without progress info are ignored.
	 */
	@Override
	public void onEventDetection(RvDetectionEvent event) {
		RvDetectionProgressInfo progressInfo = event != null ? event.getProgressInfo() : null;
		if (progressInfo == null)
			return;
		processChangeInApplication(OperationType.ON_DETECTION_PROGRESS, progressInfo);
	}

	public abstract void makeScreenshotPanel(RvPanel panel);

	public abstract boolean isInitJavaFX();

    public enum DrawingStyle {
        HEDGE,
        FILLED,
        FILLED_AND_HEDGE,
        ROUNDED,
        SQUARED
    }

    public enum PanelContentMode {MANUAL, AUTOMATIC}

    public static enum ElementType {VERTEX, LINE, SURFACE}

    /**
     * Tous les types d'opérations à déclarer ici de manière centralisée.
     */
    public static enum OperationType {

        /**
         * Opérations sur la 3D
         */
        BEFORE_DELETE_VERTEX,
        /**
         * processChangeInApplication handles only part of these types. The others reach its
         * default branch and return null without calling either hook.
         */
        DELETE_VERTEX,
        BEFORE_DELETE_EDGE,
        DELETE_EDGE,
        AFTER_DELETE_EDGE,
        BEFORE_DELETE_FACE,
        DELETE_FACE,
        AFTER_DELETE_FACE,
        BEFORE_DELETE_ITEMS,
        BEFORE_DELETE_ITEM_GROUP,
        BEFORE_DELETE_LOCATOR,
        BEFORE_DELETE_NODE,
        BEFORE_EXIT,
        BEFORE_SET_POV_PANEL,
        BEFORE_CREATE_POV_WINDOW,
        BEFORE_REMOVE_WINDOW,
        FINISH_LOADING_DE,
        LOAD_TRANSIANT_DATA_START,
        LOAD_TRANSIANT_DATA_READY,
        SET_ITEM_CREATE_MODE_CLASS,
        DELETE_ITEMS,
        DELETE_ITEM_GROUP,
        SET_POV_PANEL,
        CREATE_POV_WINDOW,
        CREATE_POV_WINDOW_PANEL,
        CHANGE_LOCATOR_IN_CURRENT_WINDOW,
        MOVE_VIEWER_IN_CURRENT_WINDOW,
        BEFORE_CLOSE_POV_WINDOW,
        CLOSE_POV_WINDOW,
        AFTER_CLOSE_POV_WINDOW,
        SHOW_POV_WINDOW,
        GROUP_SHARED,
        LOCATOR_MATRIX_MODIFIED,
        BEFORE_UNLOAD_PROJECT,
        REMOVE_WINDOW,
        REMOVE_SITE_LEVEL_WINDOW,
        CREATE_ITEM,
        CREATE_ITEM_GROUP,
        DELETE_LOCATOR,
        DELETE_NODE,
        CREATE_SITE_LEVEL_VIEW_PANEL,
        CREATE_TOP_VIEW,
        CREATE_TOP_VIEW_PANEL,
        PROPAGATE_CURSOR3D_CHANGE,
        APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL,
        APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL,
        APPLY_NODE_IN_SITE_LEVEL_COMPONENT,
        AFTER_LOAD_DE,
        AFTER_DELETE_VERTEX,
        AFTER_DELETE_ITEMS,
        AFTER_DELETE_ITEM_GROUP,
        AFTER_DELETE_LOCATOR,
        AFTER_DELETE_NODE,
        AFTER_CREATE_POV_WINDOW,
        AFTER_SET_POV_PANEL,
        AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW,
        AFTER_REMOVE_WINDOW,
        AFTER_REMOVE_SITE_LEVEL_WINDOW,
        AFTER_CREATE_ITEM,
        AFTER_CREATE_ITEM_GROUP,
        AFTER_CREATE_TOP_VIEW,
        AFTER_CREATE_SITE_LEVEL_VIEW,
        SHOW_IN_OPEN_VIEWS,
        FORCE_SHOW_3DVIEW,
        AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL,
        SHOW_DOCK_ORTHO,
        APP_READY,
        LOAD_PLUGIN,
        PROPAGATE_ITEM_SELECTION_CHANGE,
        SWITCH_LOCATOR_SCANUHDMODE,
        AFTER_SWITCH_LOCATOR_SCANUHDMODE,
        ON_DETECTION_PROGRESS,
        RELEASE_EDIT_CONSTRAINTS,
        CHANGE_ALLOW_FOREIGN_STATION_DISPLAY,
        UPDATE_3DVIEW,
        LAUNCH_GUI,
        MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED,
        MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED,
        LOAD_SITE_STRUCTURE,
        COORDINATE_SYSTEM_LIST_UPDATED,
        LOAD_GRAPHICAL_SETTINGS,
        LOAD_ALGO_SETTINGS,
        SET_INDEX_DOC,
        SET_LICENCE_DOC,
        TOOL_ATTACHED,
        TOOL_DETACHED,

        UPDATE_GRAPHICAl_SETTINGS,
        ON_UPDATE_GRAPHICAl_SETTINGS,

        ADD_OVERLAY,
        REMOVE_OVERLAY,
        AFTER_LOCATOR_MATRIX_MODIFIED,
        AFTER_SET_CREATEMODE_ITEM_CLASS,
        APPLY_SITE_LEVEL_IN_PANEL_ORTHO,
        ASSIGN_SITE_STRUCTURE,
        BEFORE_MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED,
        CREATE_SITE_LEVEL_WINDOW,
        CURSOR_3D_TARGET_CHANGED,
        DELETE_ITEM,
        DELETE_ITEM_GROUP_TMP,
        DELETE_NODE_TMP,
        DELETE_SITE_LEVEL_NODE,
        LOAD_DE
    }
}
