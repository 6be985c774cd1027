package app.appstate;
import algo.detection.RvDetectionListener;
import app.annotation.RvAnnotationBrowser;
import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemListener;
import app.group.RvGroupBrowser;
import app.model.RvModelBrowser;
import app.model.RvModelStructure;
import app.model.RvModelStructureNode;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteBrowser;
import calibration.RvImagePanelListener;

import campaign.RvAcquisitionCampaign;
import io.project.IRvProject;
import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.EventListenerList;
import notifications.RvNotificationsManager;

import org.apache.logging.log4j.Level;
import org.jogamp.java3d.Texture;

import plugin.PluginManager;

import resource.IOwner;
import resource.RvDepthBuffer;
import resource.TextureResource;
import rv3D.Nullable;
import settings.RvColorSettings;

import tuples.Col3f;
import ui.edition.RvManipulator;

import util.RvStatusLabel;
import util.RvSystemDef;
import util.appearance.RvBasicAppearanceManager;
import util.components.RvProgressBar;
import util.cursor.RvCursor3D;
import util.graphics.RvParamDraw2D;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.pointcloud.RvPointCloudBranchGroup;

import view.gen.IEventConsumer;
import view.gen.IRvCanvasOverlayContributor;
import view.gen.KeyStateManager;
import view.gen.RvCursorManager;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.gen.RvPhotoPanel;
import view.sitelevel.RvSiteNodeContainer;

import lorranix.RvGPUManListener;

/**
 * Application-wide state shared by all panels: display settings, browser configuration, item
 * creation mode, and the save tracking for database connections and projects. Subclasses supply
 * the frames, cursors and version information.
 */
public abstract class RvAppState
	implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener
{

	private static Level LOGGING_LEVEL = Level.ALL;// levels propres a log4j2

	public static final ArrayList<Integer> DEBUG_primitive_list_RVM = null;
    public static final ArrayList<Integer> DEBUG_classId_list_MSZ = null;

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
			// The comparison follows declaration order, so ERROR ranks above CREATED and below
			// INITIALIZED: ERROR.atLeast(CREATED) is true, ERROR.atLeast(INITIALIZED) is false.
			// Reordering the constants changes every atLeast result.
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
		POV, TOP_VIEW, VIEW3D, UNKNOWN
	}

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
	public static boolean SETTING_SHOW_STATIONS = true;
	public static boolean SETTING_SHOW_SCAN = true;
	public static boolean SETTING_SHOW_UHD = true;
	public static boolean SETTING_DRAW_OVERLAY = true;
	public static boolean SETTING_WITH_KEYPLAN = true;
	public static boolean SETTING_WITH_CLASHMAP = false;
	public static boolean SETTING_WITH_SMOOTH_TRANSITION = true;
	public static boolean SETTING_WITH_CURTAIN = true;
	public static boolean SETTING_CHANGE_LOCATOR_MULTITHREAD = true;
	public static boolean SETTING_WITH_GAMMA_CORRECTION = true;

	public static boolean SETTING_WITH_SITE_TREE_PANEL = true;
	public static boolean SETTING_WITH_GROUP_TREE_PANEL = true;
	public static boolean SETTING_WITH_PROPERTY_PANEL = true;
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
	
	private RvConfigurationManager m_blockColorMgr = new RvConfigurationManager();

	// The <Group> browser configuration
	protected String[] m_siteBrowserTableStructure = RvSiteBrowser.defaultSiteBrowserTableStructure;
	protected String[] m_groupBrowserTableStructure = RvGroupBrowser.defaultGroupBrowserTableStructure;
	/**
	 * Parameters are comma-separated "key: value" pairs; the site table reads its type through
	 * getAttribute#type, while the group table below reads the plain type field.
	 */
	protected String m_siteBrowserTableParameters = "rowHeight: 18, sortable: true, typeFieldName: getAttribute#type";
	protected String m_groupBrowserTableParameters = "rowHeight: 20, sortable: true, typeFieldName: type";
	/**
	 * Icon map entries are name=icon pairs separated by '#'; several names can share one icon, as
	 * "Point cloud sphérique" maps to the "Point cloud" icon.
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
	 * Same '#'-separated format, keyed on the type field; "Ligne" is drawn with the Polyline icon.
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

	protected RvManipulator m_currentManipulator = null;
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

	/**
	 * The level is static, so setting it affects every instance at once.
	 */
	public static void setLogLevel(Level val)
	{
		LOGGING_LEVEL = val;
	}

	/**
	 * These ids are constants shared by every instance: 100 and 101 for the two POV views, 200 for
	 * the 2D plan, 300 and 301 for the 3D views.
	 */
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
	 * Whether the 3D panel can be shown depends only on the view3D feature being available.
	 */
	public boolean canDisplay3DPanel()
	{
		return Feature.view3D.isAvailable();
	}

	/**
	 * Always true here; a subclass can override it to hide the second view.
	 */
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
		// Only the campaign is checked for null; a current project manager and a main project must
		// exist before calling.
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
	 * This version reads nothing from the file and always returns false.
	 */
	public boolean readCustomRules(final File fileSource)
	{
		return false;
	}

	// connexions ayant des modifications a sauvegarder
	private static final Set<Connection> s_connectionsToSave = new HashSet<>();

	/**
	 * Returns the static set shared by all instances, not a copy; removing entries from it is what
	 * makes needsSaveDE false again.
	 */
	public static Set<Connection> getConnectionstosave()
	{
		return s_connectionsToSave;
	}

	/**
	 * True when at least one connection is queued or at least one project reports needsSaveSS.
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

	/**
	 * Builds a new list on each call. With no current project manager the list is empty, and null
	 * projects are skipped.
	 */
	protected List<IRvProject> getDirtyProjects()
	{
		List<IRvProject> vProjectsDirty = new ArrayList<IRvProject>();
		RvProjectManager man = RvProjectManager.getCurrent();
		if (man == null)
			return vProjectsDirty;

		for (IRvProject proj : man.getProjects())
		{
			if (proj != null && proj.needsSaveSS())
				vProjectsDirty.add(proj);
		}

		return vProjectsDirty;
	}

	public static void pushNeedSave(Connection conn)
	{
		// Connections are recorded only while DO_SAVE_IN_DB is true; the set keeps each connection
		// once, however often it is pushed.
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

	public void setPointCloudBlockColor(int id, Col3f col, boolean bFireEvent)
	{
		m_blockColorMgr.setConfigurationItem(id, new Col3f(col));
		// Appearances are recomputed only when bFireEvent is true; several colors can be set with
		// false and only the last call made with true.
		if (bFireEvent)
		{
			recalculatePointCloudAppearances();
		}
	}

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

	public Status getStatus()
	{
		return m_status;
	}

	private JTextField m_mouseCoordTfX = null;
	private JTextField m_mouseCoordTfY = null;
	private JTextField m_mouseCoordTfZ = null;


	private JToggleButton m_CoordConstraintX = null;
	private JToggleButton m_CoordConstraintY = null;
	private JToggleButton m_CoordConstraintZ = null;

	/**
	 * Switching on a null status throws NullPointerException. The default branch is not reached
	 * with the four current constants, and would report UNSELECTED for any constant added later.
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
	 * Every item geometry of every panel is rebuilt on each call, even when the value does not
	 * change.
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


	private Color m_overlayPaintColorDefault = new Color(0, 0, 200);
	/**
	 * The float literal widens to about 0.2000000030, not exactly 0.2; the same holds for the
	 * selected alpha below.
	 */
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
	 * Starts at ERROR, so atLeast(INITIALIZED) stays false until a later status is set.
	 */
	protected Status m_status = Status.ERROR;

	private RvProgressBar m_mainProgressBar = new RvProgressBar();// permet de montrer l'etat d'avancement  
	/**
	 * Keyed by frame type, so each kind of frame holds its own key event configuration.
	 */
	private HashMap<FrameType, RvConfigurationManager> m_keyEventManagerHM = new HashMap<FrameType, RvConfigurationManager>();
	private RvConfigurationManager m_popupEventManager = new RvConfigurationManager();
	private boolean m_bWireframe = false;
	private RvStatusLabel m_InformationStateLabel = null;

	private final EventListenerList m_listeners = new EventListenerList();

	private boolean m_bShowCursor3DOnStationWindows = false;


	private boolean m_bHookPOVs = false;
	private boolean m_distanceEnabled;

	private boolean m_bQuickButtonStateChanged = false;

	// TOGGLE STATIONS
	private boolean m_bShowStations = SETTING_SHOW_STATIONS;
	/**
	 * Like m_bShowStations, these copy the static SETTING_SHOW_* values once, when the instance is
	 * built; later changes to the statics do not reach an existing instance.
	 */
	private boolean m_bShowStationsSCAN = SETTING_SHOW_SCAN;
	private boolean m_bShowStationsUHD = SETTING_SHOW_UHD;

	//************** CONFIGURATIONS DES PANELS ****************//
	protected RvConfigurationManager m_configManager = new RvConfigurationManager();

	// liste des listeners a prevenir lors d'un update d'un manager (ex. selection dans l'arbre)
	private List<RvDEItemListener> m_itemListeners = new CopyOnWriteArrayList<RvDEItemListener>();
	
	/**
	 * Copy-on-write lists let listeners be added or removed while an event is being dispatched;
	 * each loop runs over the list as it was when the loop began.
	 */
	private List<RvGPUManListener> m_GPUManListeners = new CopyOnWriteArrayList<RvGPUManListener>();

	// The last selected items in the trees
	private RvModelStructureNode m_selectedModelStructureNode = null;
	private RvAnnotationStructureNode m_selectedAnnotationStructureNode = null;

	protected RvModelStructure m_modelStructure = null;
	protected RvAnnotationStructure m_annotationStructure = null;

	protected RvCursor3D m_cursor3D = null;

	// The current item ceated by the user, it the item creation mode
	private RvDEItem m_itemCreateMode = null;
	private Class<? extends RvDEItem> m_itemCreateModeClass_class = null;
	private String m_itemCreateModeClass_classParams = null;
	private RvDEItem m_itemCreateModeClass = null;
	private boolean m_bCreateModeIsOn = false;
	private boolean m_bAutodetectModeIsOn = false;

	private RvConfigurationManager m_cursorIconManager = new RvConfigurationManager();

	private RvConfigurationManager m_structureVectorManager = new RvConfigurationManager();
	// Texture manager stores resources (textures) by key
	private final Map<String, TextureResource> m_textureManager = Collections.synchronizedMap(new HashMap<String, TextureResource>());

	// L'ensemble des panels
	private final Set<RvPanel> m_panels = new HashSet<RvPanel>();

	@Nullable
	private RvSiteNodeContainer m_contSiteNode = null;

	@Nullable
	protected RvModelBrowser m_modelBrowser = null;
	@Nullable
	protected RvAnnotationBrowser m_annotationBrowser = null;
	protected RvSiteBrowser m_siteBrowser = null;
	protected RvGroupBrowser m_groupBrowser = null;

	private RvParamDraw2D m_paramDraw2DOverlayDefault = null;
	private RvParamDraw2D m_paramDraw2DOverlaySelectedDefault = null;
	private RvParamDraw2D m_paramDraw2DOverlaySelectedVertex = null;
	private RvParamDraw2D m_paramDraw2DOverlayHoveredDefault = null;

	private RvPhotoPanel m_photoPanel = null;

	private PluginManager m_pluginManager;
	private RvCursorManager m_standardCursors;

	/**
	 * Turning this off does not drop connections already queued; they still make needsSaveDE true.
	 */
	public static boolean DO_SAVE_IN_DB = true;

	// owner du gestionnaire de textures
	private static final IOwner<Texture> PERMANENT_OWNER = IOwner.permanent();

	private boolean m_bAllowForeignStationsDisplay = true;
	@Deprecated
	private boolean m_bForceForeignStationsDisplay = false;
	final List<IEventConsumer> m_eventConsumers = new ArrayList<IEventConsumer>();
	/**
	 * Field initializers run in declaration order, so m_eventConsumers must stay declared above
	 * this line; if moved below, initKeysMan would receive null.
	 */
	private final KeyStateManager m_keysDown = initKeysMan(m_eventConsumers);
	private GraphicsConfiguration m_universeConfig;
	/**
	 * Iterating this synchronized set needs a synchronized block on the set itself; single add,
	 * remove and contains calls are already locked.
	 */
	private final Set<IRvCanvasOverlayContributor> m_overlayContributors = Collections.synchronizedSet(new HashSet<>());
	protected static List<ConsumerCaptioned<RvAppState>> s_queueReady = new CopyOnWriteArrayList<ConsumerCaptioned<RvAppState>>();
}
