package app.appstate;

import algo.detection.RvDetectionFactory;
import algo.detection.RvDetectionListener;
import app.RvEvent;
import app.annotation.RvAnnotationStructure;
import app.deitem.RvDEItem;
import app.model.RvModelStructure;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.IRvProgress;
import calibration.RvImagePanelListener;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import object.misc.RvPovItem;
import object.misc.RvPovItemHelper;
import org.jogamp.java3d.Texture;

import plugin.PluginManager;

import resource.IOwner;
import resource.ImageResource;
import resource.ResourceManager;
import resource.StreamResource;
import resource.TextureResource;

import settings.RvAlgoSettings;
import settings.RvGraphicalSettings;

import tasks.RvTask;
import util.appearance.RvBasicAppearanceManager;
import util.components.RvProgressBar;
import util.config.RvConfiguration;
import util.cursor.RvCursor3D;
import util.graphics.RvDisplay3DManager;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;
import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvCursorManager;
import view.gen.RvPanel;
import view.gen.RvPanelListener;

/**
 * The AppState is the class representing the current state of the application.
 * It's intended to provide access to the elements making the architecture the
 * application such as graphical, model, algorithms.
 */
public abstract class RvAppState implements RvPanelListener,
                                            RvImagePanelListener,
                                            RvProjectListener,
                                            RvDetectionListener {
	/**
	 * A statically accessible reference to the current AppState. There MUST be
	 * only one at a time.
	 */
	private static RvAppState  s_current                        =  null;

	/**
	 * Fallback values, used until init replaces each one with the matching configuration item.
	 */
	private Color   m_overlayPaintColorDefault                =  new Color(0, 0, 200);
	private double  m_overlayAlphaValueDefault                =  0.2f;
	private Color   m_overlayPaintColorSelectedDefault        =  new Color(0, 0, 200);
	private Color   m_overlayPaintColorSelectedVertex         =  new Color(0, 200, 0);
	private double  m_overlayAlphaValueSelectedDefault        =  0.2f;
	private String  m_overlayTextFamilyDefault                =  "Serif";
	private Color   m_overlayTextColorDefault                 =  Color.white;
	private double  m_overlayTextSizeDefault                  =  18.0f;
	private String  m_overlayTextFamilySelectedDefault        =  "Serif";
	private Color   m_overlayTextColorSelectedDefault         =  Color.orange;
	private double  m_overlayTextSizeSelectedDefault          =  15.0f;

	/**
	 * The constructor overwrites this with CREATED, and init leaves either INITIALIZED or ERROR.
	 */
	protected Status m_status=Status.ERROR;
	private RvProgressBar m_mainProgressBar=new RvProgressBar();

	/**
	 * Lifecycle status of the AppState, ordered from CREATED to READY.
	 */
	public enum Status {CREATED,ERROR,INITIALIZED,READY;
		/**
		 * Compares declaration order, so ERROR counts as past CREATED: ERROR.atLeast(CREATED) is
		 * true while ERROR.atLeast(INITIALIZED) is false. Reordering the constants changes every
		 * such check.
		 */
		public boolean atLeast(Status cmp){
			if (this.ordinal() >= cmp.ordinal())return true;
			return false;
		}
	}

	public enum FrameType{
		POV,TOP_VIEW,VIEW3D,UNKNOWN
	}

	private HashMap<FrameType,RvConfigurationManager> m_keyEventManagerHM =
			new HashMap<FrameType,RvConfigurationManager> ();
	private RvConfigurationManager m_popupEventManager =
			new RvConfigurationManager();

	protected RvConfigurationManager m_configManager = new RvConfigurationManager();

	/**
	 * the model structure
	 */
	protected RvModelStructure m_modelStructure = null;

	/**
	 * the annotation structure
	 */
	protected RvAnnotationStructure m_annotationStructure = null;

	/**
	 * the cursor 3D
	 */
	protected RvCursor3D m_cursor3D = null;
	
	public RvCursor3D cursor3D(){
		return m_cursor3D;
	}
	public RvConfigurationManager configurationManager(){
		return m_configManager;
	}
	public Map<FrameType,RvConfigurationManager> keyEventManagerHashMap(){
		// Returns the live map, so changes made by callers affect this AppState directly.
		return m_keyEventManagerHM;
	}
	public RvConfigurationManager popupEventManager(){
		return m_popupEventManager;
	}
	
	/**
	 * Single calls are synchronized by the wrapper, but iterating the map still needs a lock on
	 * it.
	 */
	private final Map<String, TextureResource>m_textureManager = Collections.synchronizedMap(new HashMap<String, TextureResource>());
	
	public TextureResource getTextureResource(String key){
		// Returns null for an unknown key.
		return m_textureManager.getOrDefault(key, null);
	}
	/**
	 * A null, missing or unloadable resource is logged and the key is mapped to the error image
	 * through a recursive call, so nothing is thrown to the caller.
	 */
	public void setTextureResource(String key, ImageResource res){
		if(res==null||!res.exists()){
			Rvlog.logger.error(MessageFormat.format("Could not add texture {0}:{1} to manager : file doesn''t exist", key , String.valueOf(res)));
			setTextureResource(key, ImageResource.GetError());
		} else {
			TextureResource tRes=ResourceManager.DEFAULT.getTexture(res);
			Texture text = tRes
				.addOwner(PERMANENT_OWNER)
				.tryToLoadNow();
			if (text == null) {
				Rvlog.logger.error(MessageFormat.format("Could not add texture {0}:{1} to manager : file could not be loaded." , key , res.toString()));
				setTextureResource(key, ImageResource.GetError());
			} else {
				// The resource is stored only after a successful load. The wrap and filter
				// settings below are applied to a texture that is already in the map.
				m_textureManager.put(key, tRes);
				text.setBoundaryModeS(2);
				text.setBoundaryModeT(2);
				text.setAnisotropicFilterMode(0);
			}
		}
	}
	/**
	 * The plugin manager.
	 */
	private PluginManager m_pluginManager;
	/**
	 * the standardCursor manager.
	 */
	private RvCursorManager m_standardCursors;

	/**
	 * a permanent resource owner holding the shared textures.
	 */
	private static final IOwner<Texture> PERMANENT_OWNER = IOwner.permanent();
	/**
	 * Creates a new instance of AppState and registers it as the current one.
	 * Fails if another AppState already exists.
	 */
	protected RvAppState(){
		// The class lock makes the check and the assignment one step, so two threads constructing
		// at once cannot both register.
		synchronized (RvAppState.class) {
			if(s_current!=null)
				throw new IllegalStateException("there can be only one AppState at the same time");
			s_current=this;
		}
		// Reached only after registration. A rejected constructor throws before the status is set.
		m_status = Status.CREATED;
	}
	/**
	 * initializes the application from the given configuration file and
	 * resource directory
	 *
	 */
	public void init(String configFileName, String resourceDirectory, RvTask task) {
		// This runs outside the try, so a failure here reaches the caller and leaves the status at
		// CREATED rather than ERROR.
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
			// The project manager is connected before the selection manager subscribes to its
			// project, group and site events and to this AppState's item events.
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

			m_annotationStructure = new RvAnnotationStructure(this);

			//====================================
			// parse the xml file.
			//====================================
			m_configManager.setConfigurationItem("RESOURCE_DIRECTORY", resourceDirectory);
			// toUri makes a relative file name absolute against the current working directory
			// before it becomes a URL.
			URL url = Paths.get(configFileName).toUri().toURL();
			m_configManager.readXML(url);

			//====================================
			// initialize default parameters
			//====================================
			RvDisplay3DManager.initializeDefaultParameters(this);
			// Both calls run after readXML, so they see the loaded configuration.
			RvBasicAppearanceManager.initialize(m_configManager);

			//====================================
			// initialize overlay parameters
			//====================================
			//color parameters
			m_overlayPaintColorDefault =
				(Color)m_configManager.getConfigurationItem("OVERLAY PAINT COLOR DEFAULT");
			// Casting an Object to double unboxes a Double, so a missing item throws
			// NullPointerException and a Float or other type throws ClassCastException, both
			// ending init in ERROR. A missing Color or String item leaves its field null instead.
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
			textureLoadMgr.setConfigurationItem("SCANUHD SELECTED",RvPovItemHelper.displayScanUhdPrefix+"_ICON_SELECTED");
			textureLoadMgr.setConfigurationItem("SCANUHD UNSELECTED",RvPovItemHelper.displayScanUhdPrefix+"_ICON_UNSELECTED");
			textureLoadMgr.setConfigurationItem("SCANUHD HIDDEN UNSELECTED",RvPovItemHelper.displayScanUhdPrefix+"_HIDDEN_ICON_UNSELECTED");
			textureLoadMgr.setConfigurationItem("HYPERLINK SELECTED","HYPERLINK_ICON_SELECTED");
			textureLoadMgr.setConfigurationItem("HYPERLINK UNSELECTED","HYPERLINK_ICON_UNSELECTED");
			//tecture transparente
			textureLoadMgr.setConfigurationItem("TRANSPARENT","TRANSPARENT TEXTURE");

			// declare standard cursors to load here
			RvConfigurationManager cursorIconLoadMgr = new RvConfigurationManager();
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
			// One sub-step per declared entry: the 18 texture entries and 9 cursor entries above
			// make 27 sub-steps. The main progress gets a single step, and only once init
			// succeeds.
			IRvProgress progMain = (task != null) ? task.getProg(): null;
			IRvProgress prog = (task != null) ? task.getProg().getSubProg() : null;
			if (prog != null) {
				prog.setNumSteps(nbFilesToLoad);
			}

			for(int i=0; i<textureLoadMgr.nbConfigurationItems(); i++){
				String key = (String)textureLoadMgr.configurationItemKey(i);
				String val=(String)textureLoadMgr.getConfigurationItem(key);
				// An item absent from the configuration falls back to its own name as the file
				// path.
				String file = m_configManager.getString(val,val);
				RvPovItem.setEyeIconTexture(key, Paths.get(file), this);
				if (prog != null) {
					prog.step(null);
				}
			}
			// This texture is not among the counted entries and does not advance the sub-progress.
			String key="BOUSSOLE_IM_FILENAME";
			Path imageFileName=Paths.get(m_configManager.getString(key,""));
			// If the image does not exist, setTextureResource maps the key to the error image
			// instead of failing.
			setTextureResource(key, ResourceManager.DEFAULT.getImage(StreamResource.Source.APP_PACKAGE, imageFileName));
			
			//====================================
			// initialize the cursors
			//====================================
			for(int i=0; i<cursorIconLoadMgr.nbConfigurationItems(); i++){
				// Reuses the key variable declared for the texture above.
				key = (String)cursorIconLoadMgr.configurationItemKey(i);
				String val=(String)cursorIconLoadMgr.getConfigurationItem(key);

				// Unlike the textures, the cursor item is looked up with no fallback, so a missing
				// item passes null to the loader.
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
			initBrowserParams();
			//====================================
			// provide access to the cursors
			//====================================
			m_standardCursors=new RvCursorManager(this);
			
			// delegate overlay drawing to the selected item when it contributes one
			addOverlayContributor(new IRvCanvasOverlayContributor() {
				// The selection is read on every call, so the overlay follows the current
				// selection without re-registering.
				public boolean isActive(RvPanel panel){
					RvDEItem item = RvSelectionManager.getSelectedItem();
					if(item instanceof IRvCanvasOverlayContributor) {
						return ((IRvCanvasOverlayContributor)item).isActive(panel);
					}
					return false;
				};
				public boolean drawOverlay(Graphics2D graphics, FrameType type, RvPanel panel){
					RvDEItem item = RvSelectionManager.getSelectedItem();
					if(item instanceof IRvCanvasOverlayContributor) {
						((IRvCanvasOverlayContributor)item).drawOverlay(graphics, type, panel);
					}
					// The selected item's result is discarded, and this contributor always reports
					// false.
					return false;
				}
			});

			RvDetectionFactory.addDetectionListener(this);
			
			// Reached only when every step above succeeded.
			m_status = Status.INITIALIZED;
			if (progMain != null) {
				progMain.step(null);
			}
		} catch(Exception e){
			// Nothing is rethrown or undone. Listeners and structures set up before the failure
			// stay in place, and only the status records the error.
			Rvlog.logger.error(Rvlog.toString(e));
			m_status = Status.ERROR;
		}
	}
	private void initializeEarlyStatics(){
		// No regular plugin folders are given; only the plugins folder under the application data
		// path is passed as a live folder.
		File[] pluginfolders={};
		File folder = RvConfiguration.getcurrent().get_APPLICATION_DATAPATH()
				.resolve("plugins")
				.toFile();
		File[] livefolders={folder};

		m_pluginManager = new PluginManager(this,pluginfolders,livefolders);		
	}
	
	/**
	 * The settings object is captured by the listener below, which is added even when loading
	 * fails. Each call adds one more saving listener.
	 */
	public void readAllGraphicalSettings(){	
		// -----------------------------------------------------------------------------------------
		// Graphical settings
		// -----------------------------------------------------------------------------------------
		final RvGraphicalSettings graphSettings = new RvGraphicalSettings(this);
		try {
			graphSettings.load_ConfigurationGraphical(this);
			// Runs only when loading succeeded.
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
	/**
	 * Works like readAllGraphicalSettings for the algorithm settings. The saving listener is
	 * registered even if loading failed, and each call adds another.
	 */
	public void readAllAlgoSettings(){	
		// Algo settings

		final RvAlgoSettings algoSettings = new RvAlgoSettings(this);

		try {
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

}
