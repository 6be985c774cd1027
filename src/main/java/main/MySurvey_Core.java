package main;

import app.annotation.RvAnnotationBrowser;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.group.RvGroupBrowser;
import app.model.RvModelBrowser;
import app.project.RvProject;
import io.project.IRvProject;
import app.project.MySurveyProject;
import app.project.RvProjectManager;
import app.site.RvProgressMulti;
import app.site.RvSiteBrowser;
import app.site.RvSiteStructureNode;
import app.appstate.RvSelectionManager;
import deviation.RvElementDeviationBrowser;
import deviation.RvElementDeviationStructure;
import tag.object.RvRFItem;
import tag.view.RvRFBrowser;
import tag.view.RvRFStructure;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import bibliothek.gui.DockController;
import bibliothek.gui.DockStation;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.DefaultDockable;
import bibliothek.gui.dock.SplitDockStation;
import bibliothek.gui.dock.station.split.SplitDockGrid;
import components.panelStatus.MainStatusPanel;
import cysabex.DF_3DView;
import cysabex.DF_Background;
import cysabex.DF_PovView;
import cysabex.DF_SiteLevelView;
import IO.ImportImagePano;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import main.launch.MySurvey_Application;
import notifications.IRvNotifProgress;
import object.obj3d.points.RvAnnotation3DItem;
import octree.RvPointCloudOctree;
import pov.RvLocator;
import preferences.AnnotationManagerDialog;
import preferences.Configuration_Dialog;
import properties.IRvPropertyProvider;
import rv3D.Nullable;
import settings.RvGraphicalSettings;
import subscriptions.Dialog_ShareManager;
import system.MySurveyConfiguration;
import tasks.RvTask;
import ui.edition.RvEditMode;
import util.components.properties.RvPropertyComponent;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.orga.Feature;
import util.resource.Rv_Resourceloader;
import view.threed.RvPanel3D;

/**
 * The main window and what it holds: the dockable views (3D views, station views, the plan of
 * the site level), the site, group, model and annotation browsers, the property panel, the
 * toolbars and the status bar. It starts the application state on the project and builds the
 * window around it.
 */
public class MySurvey_Core
{
	/** The application state's configuration file, in the application's PROGRAMDATA folder. */
	public static final String APPSTATE_CONFIG_FILE = "MySurvey_AppState.xml";
	/** The folder (in the user's folder of the project) and the name of the project's database. */
	public static final String DB_DIRECTORY = "DB";
	public static final String DB_NAME = "DE";
	public static final int NB_VIEWS_3D = 1;
	public static final int NB_POV_VIEWS = 2;
	/** The columns of the RF tag and deviation browsers, and their filter (by name). */
	static final String[] RF_BROWSER_TABLE_STRUCTURE = {
			"header: Nom, field: name, width: 150", "header: Statut, field: workflowstatus, width: 80",
			"header: Commentaires, field: comments, width: 150", "header: Cr\u00e9\u00e9 le, field: dateCreationString#dd.MM.yyyy HH:mm, width: 80" };
	static final String[] DEVIATION_BROWSER_TABLE_STRUCTURE = {
			"header: Nom, field: name, width: 150", "header: Chemin, field: path, width: 120",
			"header: Sous tol\u00e9rance, field: getDeviationAnalysisRatioUnderToleranceStr, width: 70",
			"header: D\u00e9viants, field: getDeviationAnalysisRatioDeviantsStr, width: 70",
			"header: Hors limite, field: getDeviationAnalysisRatioOuterLimitStr, width: 70" };
	static final String[] NAME_FILTER_CONDITIONS = { "header: Nom, field: name, operator: CONTAINS, valueType: STRING" };

	/** A window told when the main campaign's octree is loaded (the deviation module's). */
	public interface IOctreeLoadedListener
	{
		void acknowledgePointCloudOctreeLoaded(RvPointCloudOctree octree);
	}

	private final MySurveyConfiguration m_config;
	private final long m_startMillis = System.currentTimeMillis();
	private @Nullable MySurveyProject m_project;
	private @Nullable MySurveyAppState m_appState;
	private @Nullable MySurveyTopFrame m_frame;
	private @Nullable DockController m_controller;
	private @Nullable SplitDockStation m_station;
	private DF_3DView[] m_views3D;
	private DF_PovView[] m_povViews;
	private @Nullable DF_SiteLevelView m_dockSiteNode;
	private final List<Dockable> m_browserDocks = new ArrayList<>();
	private @Nullable DefaultDockable m_propertyDock;
	private final JToolBar m_toolBarLeft = new JToolBar();
	private final JToolBar m_toolBarRight = new JToolBar();
	private final MainStatusPanel m_statusPanel = new MainStatusPanel();
	private final JToggleButton m_btnTranslate = new JToggleButton("T");
	private final JToggleButton m_btnRotate = new JToggleButton("R");
	private @Nullable JButton m_btn3DView;
	private @Nullable Dialog_ShareManager m_shareDialog;
	private @Nullable DisplayParametersDialog m_displayParameters;
	private @Nullable IRvPropertyProvider m_propProvider;
	private @Nullable demolition.RvDemoManFrame m_demoManFrame;
	private int m_currentIconSize = 24;
	private boolean m_bFullScreen = false;

	public @Nullable ImportImagePano m_importImPanoDialog;
	public @Nullable IOctreeLoadedListener ModuleDeviation_frame;
	public int m_mouseZoomSpeed = RvConfiguration.get_MOUSEZOOMSPEED();
	public int m_mouseZoomSpeedIn3D = RvConfiguration.get_MOUSEZOOMSPEEDIN3D();
	public float m_fHeightHuman = RvConfiguration.getHeightHuman();
	public boolean m_mouseZoomControlInvert = RvConfiguration.get_MOUSEZOOMCONTROLINVERT();
	public boolean m_mouseZoomControlInvertIn3D = RvConfiguration.get_MOUSEZOOMCONTROLINVERTIN3D();

	public MySurvey_Core(MySurveyConfiguration config) { m_config = config; }

	public MySurveyConfiguration get_MySurvey_Configuration() { return m_config; }

	public @Nullable MySurveyAppState appState() { return m_appState; }

	// ------------------------------------------------------------------ start

	/**
	 * Starts the application state (the one the application made, else a new one of the
	 * application's class) on its configuration, then puts the project in the project manager
	 * and reads it: site structure, point-cloud index and data environment.
	 */
	public void loadSitePathAndInitAppState(MySurveyProject project, RvTask task)
			throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException
	{
		MySurveyAppState as = MySurveyAppState.getCurrent();
		if (as == null) as = MySurvey_Application.appStateClass().getConstructor().newInstance();
		if (task != null && task.getProg() == null) {
			// the start's steps: the application state, then the project; the splash follows them (0 to 40 %)
			RvProgressMulti prog = new RvProgressMulti(null, 2);
			prog.setCallback((fraction, desc) -> task.accept(40f * fraction, (desc == null) ? null : desc.toString()));
			task.setProg(prog);
		}
		m_appState = as;
		// the access settings of the project (sharing, subscriptions...) are those the application works with
		if (project.getAccessConfig() != null) m_config.setSystemConfigurationItem("PROJECT_ACCESS", project.getAccessConfig());
		Path programData = java.nio.file.Paths.get(m_config.get_APPLICATION_PATH()).resolve("PROGRAMDATA");
		as.init(this, programData.resolve(APPSTATE_CONFIG_FILE).toString(), programData.resolve("RESOURCES").toString(), task);
		as.setContextualMenuManager(new beltatra.ContextualMenuManager(as));
		m_project = project;
		// the project's log files and the access record of this start
		IO.CreateLogFiles.createlogs(m_config.getUser(), m_config, project, org.apache.logging.log4j.Level.INFO);
		IO.AccessLog.writeStartStampFile(m_config, project, null);

		RvProjectManager manager = RvProjectManager.getCurrent();
		manager.setUserName(m_config.get_USER_NAME());
		List<MySurveyProject> projects = projectsToLoad(project, manager);
		for (MySurveyProject p : projects) manager.addProject(p);
		if (task != null) task.step(null);
		// the project's data environment: its folder and its database, in the user's folder of the project
		// the user's settings of this project (share folders, share name), as the preferences saved them
		m_config.loadProjectUserConfigFile(project);
		// the shares the user subscribed to, read before the projects load them
		subscriptions.SubscriptionsManager.getCurrent().beforeLoadingProjects(subscriptions.SubscriptionsManager.load_ConfiguratedSharesList(
				m_config.get_COMPUTED_USER_PATH(project, false).resolve(subscriptions.SubscriptionsManager.SubscriptionsList_FileName).toString()), m_config);
		// a site's unloaded projects are read up to their site structure (their row, their levels in a multi-campaign)
		List<MySurveyProject> all = new ArrayList<>(projects);
		for (IRvProject p : manager.getUnloadedProjects()) all.add((MySurveyProject) p);
		int iAll = 0, iLoaded = 0;
		for (MySurveyProject p : all) {
			p.initialize(RvDE.DE_DIRECTORY_DEFAULT, DB_DIRECTORY, DB_NAME, as, m_config);
			p.connectToCurrentAppState();
			p.hydrate(true, false, false, task, progressShare(10, iAll++, all.size()));
			if (projects.contains(p)) p.load(task, progressShare(20, iLoaded++, projects.size()));
		}
		// a site works on its projects: the first is the main one
		m_project = projects.get(0);
		manager.fireEventProjectsLoaded(m_project, true, true, true);
		subscriptions.SubscriptionsManager.getCurrent().whenProjectsLoaded();
		// the user's graphical and algorithm settings of this project (read once the project is known)
		as.readAllGraphicalSettings();
		as.readAllAlgoSettings();
		if (task != null) task.step(null);
	}

	/**
	 * The projects the start loads: the project itself, or a site's projects to load (the others
	 * are the project manager's unloaded ones); a site's multi-campaigns are joined to its
	 * projects and shown by the project manager.
	 */
	private static List<MySurveyProject> projectsToLoad(MySurveyProject project, RvProjectManager manager)
	{
		if (!(project instanceof app.project.IRvSiteProject site)) return List.of(project);
		manager.setSiteMode(true);
		site.init();
		List<RvProject> all = new ArrayList<>();
		List<MySurveyProject> toLoad = new ArrayList<>();
		for (RvProjectManager.ProjectInfo info : site.getProjects()) {
			all.add(info.getProject());
			if (info.isToLoad()) toLoad.add(info.getProject());
			else manager.addUnloadedProject(info.getProject());
		}
		for (app.project.RvMultiCampaign campaign : site.getMultiCampaigns()) {
			campaign.plugToProjects(all);
			manager.addMultiCampaign(campaign);
		}
		return toLoad.isEmpty() ? List.of(project) : toLoad;
	}

	/** The i-th of n shares of total, so that the n shares add up to total. */
	private static int progressShare(int total, int i, int n)
	{
		return total * (i + 1) / n - total * i / n;
	}

	/** Builds the main window (on the Swing thread) and shows it. */
	public void createDefaultApplicationGUI(RvTask task, int dedicatedProgression, String title)
	{
		Runnable build = () -> buildGUI(title);
		if (SwingUtilities.isEventDispatchThread()) build.run();
		else {
			try {
				SwingUtilities.invokeAndWait(build);
			} catch (InterruptedException | InvocationTargetException e) {
				throw new IllegalStateException("couldn't build the main window", e);
			}
		}
		if (task != null) task.setPercent((float) dedicatedProgression);
	}

	private void buildGUI(String title)
	{
		MySurveyAppState as = m_appState;
		m_frame = new MySurveyTopFrame(title);
		m_frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		m_frame.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) { shutdown(); }
		});

		m_controller = new DockController();
		m_controller.setRootWindow(m_frame);
		m_station = new SplitDockStation();
		m_controller.add(m_station);

		m_views3D = new DF_3DView[NB_VIEWS_3D];
		for (int i = 0; i < NB_VIEWS_3D; i++) m_views3D[i] = new DF_3DView(this, i, "3D VIEW " + (i + 1));
		// the top views lie in their docks: their default place is the dock's corner
		if (as.configurationManager().get("3DVIEW SCREEN POS DEFAULT", int[].class) == null)
			as.configurationManager().setConfigurationItem("3DVIEW SCREEN POS DEFAULT", new int[] {0, 0});
		m_povViews = new DF_PovView[NB_POV_VIEWS];
		for (int i = 0; i < NB_POV_VIEWS; i++) {
			m_povViews[i] = new DF_PovView(this, i, "POV VIEW " + (i + 1));
			// each station view holds its panel from the start (a station is shown in the first one free),
			// named and coloured by the settings (VIEW n NAME, VIEW n COLOR)
			view.pov.RvPanelPointOfView pov = (view.pov.RvPanelPointOfView) as.processChangeInApplication(app.appstate.RvAppState.OperationType.AFTER_CREATE_POV_WINDOW, null);
			pov.setCustomName((String) as.configurationManager().getConfigurationItem("VIEW " + (i + 1) + " NAME"));
			pov.setCustomColor((java.awt.Color) as.configurationManager().getConfigurationItem("VIEW " + (i + 1) + " COLOR"));
			m_povViews[i].setView(pov);
		}
		m_dockSiteNode = new DF_SiteLevelView(this);

		m_browserDocks.clear();
		RvSiteBrowser siteBrowser = as.siteBrowser();
		RvGroupBrowser groupBrowser = as.groupBrowser();
		as.loadModelStructure(m_config.get_MODELFOLDER_PATH());
		as.loadAnnotationStructure(m_config.get_ANNOTATIONFOLDER_PATH(RvProjectManager.getCurrent().getMainProject()));
		addBrowserDock("Site", siteBrowser, as.getSiteBrowserFilterConditions());
		addBrowserDock("Groups", groupBrowser, as.getGroupBrowserFilterConditions());
		RvModelBrowser modelBrowser = as.modelBrowser();
		if (modelBrowser != null) addBrowserDock("Models", modelBrowser, as.getModelBrowserFilterConditions());
		RvAnnotationBrowser annotationBrowser = as.annotationBrowser();
		if (annotationBrowser != null) addBrowserDock("Annotations", annotationBrowser, as.getAnnotationBrowserFilterConditions());
		addFeatureBrowserDocks(as);
		RvPropertyComponent properties = as.propertyComponent();
		m_propertyDock = new DefaultDockable(new JScrollPane(properties), "Properties");

		SplitDockGrid grid = new SplitDockGrid();
		grid.addDockable(0, 0, 1, 2, m_browserDocks.toArray(new Dockable[0]));
		grid.setSelected(0, 0, 1, 2, m_browserDocks.get(0));
		// the past notifications, beside the properties
		DefaultDockable notifDock = new DefaultDockable(new JScrollPane(components.notification.MySurveyNotificationsManager.get().window()), "Notifications");
		grid.addDockable(0, 2, 1, 1, m_propertyDock, notifDock);
		grid.setSelected(0, 2, 1, 1, m_propertyDock);
		List<Dockable> center = new ArrayList<>(List.of(m_views3D));
		center.addAll(List.of(m_povViews));
		grid.addDockable(1, 0, 3, 3, center.toArray(new Dockable[0]));
		grid.setSelected(1, 0, 3, 3, m_views3D[0]);
		grid.addDockable(4, 0, 1, 3, m_dockSiteNode);
		m_station.dropTree(grid.toTree());

		createToolbars();
		JPanel north = new JPanel(new BorderLayout());
		north.add(m_toolBarLeft, BorderLayout.CENTER);
		north.add(m_toolBarRight, BorderLayout.EAST);
		m_frame.getContentPane().setLayout(new BorderLayout());
		m_frame.getContentPane().add(north, BorderLayout.NORTH);
		m_frame.getContentPane().add(m_station.getComponent(), BorderLayout.CENTER);
		m_frame.getContentPane().add(m_statusPanel, BorderLayout.SOUTH);
		as.setInformationStateLabel(m_statusPanel.get_InformationLabel());
		m_statusPanel.get_CoordinatePanel().showMouseCoordinatesOf(as);
		m_frame.setSize(new Dimension(1280, 800));
		m_frame.setLocationRelativeTo(null);
		m_frame.setVisible(true);
		m_views3D[0].doShow();
	}

	/**
	 * The RF tag browser (feature RFTAG) and the deviation browser (feature CADDEVIATION) of the
	 * main project, docked with the other browsers; their structures hold the tags and the analysed
	 * items the project has and follow its items.
	 */
	private void addFeatureBrowserDocks(MySurveyAppState as)
	{
		RvProject main = RvProjectManager.getCurrent().getMainProject(RvProject.class);
		if (main == null || main.getDE() == null || main.getGroupStructure() == null) return;
		if (Feature.RFTAG.isAvailable() && main.getRFStructure() != null) {
			RvRFStructure rf = main.getRFStructure();
			for (RvDEItem tag : main.getDE().getItemsOfType(RvRFItem.classId)) rf.addItem((RvRFItem) tag);
			RvRFBrowser browser = new RvRFBrowser(rf, new RvTreeTableModel(rf.toTreeTableUserObjectStructure(), RF_BROWSER_TABLE_STRUCTURE), as.configurationManager(), true, 20,
					RvTreeTableHelper.getColumnRendererLinkManager(RF_BROWSER_TABLE_STRUCTURE), RvTreeTableHelper.getColumnWidthManager(RF_BROWSER_TABLE_STRUCTURE), null, null);
			rf.addListener(browser);
			RvSelectionManager.getCurrent().addSelectionListener(browser);
			addBrowserDock("RF tags", browser, NAME_FILTER_CONDITIONS);
		}
		if (Feature.CADDEVIATION.isAvailable()) {
			RvElementDeviationStructure deviations = new RvElementDeviationStructure();
			main.getGroupStructure().forAllItems(item -> { if (item.hasDeviationAnalysis() && !item.isDeviationAnalysisResult()) deviations.addItem(item); });
			RvElementDeviationBrowser browser = new RvElementDeviationBrowser(deviations, new RvTreeTableModel(deviations.toTreeTableUserObjectStructure(), DEVIATION_BROWSER_TABLE_STRUCTURE),
					as.configurationManager(), true, 20, RvTreeTableHelper.getColumnRendererLinkManager(DEVIATION_BROWSER_TABLE_STRUCTURE),
					RvTreeTableHelper.getColumnWidthManager(DEVIATION_BROWSER_TABLE_STRUCTURE), null, null);
			deviations.addListener(browser);
			// the analyses end in their task's thread: the browser follows on the Swing thread
			as.addDEItemListener(e -> SwingUtilities.invokeLater(() -> deviations.onEventItem(e)));
			RvSelectionManager.getCurrent().addSelectionListener(browser);
			addBrowserDock("Deviations", browser, NAME_FILTER_CONDITIONS);
		}
	}

	/** A browser in its dock, under the filter box of its filter conditions. */
	private void addBrowserDock(String title, util.components.treeTable.RvTreeTable browser, String[] filterConditions)
	{
		util.components.filterbox.RvFilterBox filter = new util.components.filterbox.RvFilterBox(m_appState, filterConditions);
		filter.addListener(browser);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(filter, BorderLayout.NORTH);
		panel.add(new JScrollPane(browser), BorderLayout.CENTER);
		DefaultDockable d = new DefaultDockable(panel, title);
		m_browserDocks.add(d);
	}

	/**
	 * The command-line navigation (station=, lookat=...) through the application state; the item
	 * named (or numbered) by lookattag= is handed on as the POINT AT the start turns the view to.
	 */
	public boolean AcceptParams(Map<String, String> args, RvConfigurationManager mgr)
	{
		if (m_appState == null || !m_appState.AcceptParams(args, mgr)) return false;
		String tag = args.get("lookattag");
		app.group.RvGroupStructure groups = app.appstate.RvSelectionManager.getActiveGroupStructure();
		if (tag == null || mgr == null || groups == null) return true;
		RvDEItem[] found = { null };
		groups.forAllItems(item -> {
			if (found[0] == null && (tag.equals(item.getName()) || tag.equals("\"" + item.getName() + "\"") || tag.equals(String.valueOf(item.id())))) found[0] = item;
		});
		if (found[0] != null) mgr.setConfigurationItem("POINT AT", found[0]);
		else Rvlog.logger.warn("Parameters : no item tagged " + tag);
		return true;
	}

	/** Puts the user in the application state and keeps their folders for the project. */
	public boolean setUserContextAndLaunch(RvConfigurationManager mgr, MySurveyProject project)
	{
		if (m_appState == null || m_frame == null) return false;
		String userName = m_config.getUser().getMSUserName();
		if (!userName.isEmpty()) m_appState.setUserName(userName);
		File userFile = main.launch.MySurvey_ProjectLaunchFile.get_XML_File(m_config.get_OS_USER_APPLICATION_DATAPATH(),
				m_config.getUser().get_User_ProjectLaunchFileName(project));
		m_config.getUser().writeMySurveyUserXML(userFile);
		mgr.setConfigurationItem("PROJECT", project);
		return true;
	}

	public void finalizeParams()
	{
		if (m_appState != null) m_appState.finalizeParams(m_config);
		applyLicenseFeatures();
		updateButtons(null);
	}

	public void finalizeStartup()
	{
		m_statusPanel.setVisible(true);
		// the main 3D view shows the project's point cloud, framed
		if (m_views3D != null && m_views3D.length > 0) SwingUtilities.invokeLater(() -> m_appState.locateMainCampaignPointCloudOctreeOn3DView(m_project, m_views3D[0].panel()));
		// the warnings the projects hold for their users
		ArrayList<RvProject> projects = new ArrayList<>();
		for (IRvProject p : RvProjectManager.getCurrent().getProjects()) if (p instanceof RvProject rp) projects.add(rp);
		main.launch.WarnDialog.initializeIfNeeded(m_frame, projects);
		Rvlog.logger.info("main window ready");
	}

	/** The features of the licensed edition (none but the basic ones without a licence). */
	public void applyLicenseFeatures()
	{
		RvFunctionManager.set_versiontype(m_config.getLicenseManager().getLicenseVersion());
		RvFunctionManager.recheck_features();
		if (m_frame != null) m_frame.setTitle(m_config.get_ApplicationTitle(true));
	}

	/** Asks to save, then closes the window and the databases, and ends the program. */
	public void shutdown()
	{
		if (m_appState != null) {
			if (!m_appState.checkForSaves(true)) return;
			m_config.writeUserConfig();
			m_appState.shutdownDataBase();
			IO.AccessLog.writeStartStampFile(m_config, m_project,
					util.gen.RvUtilDate.getTimeInDaysHoursMinutesSeconds((System.currentTimeMillis() - m_startMillis) / 1000));
		}
		if (m_frame != null) m_frame.dispose();
		MySurvey_Application.exit(0);
	}

	// ------------------------------------------------------------------ window and docks

	public @Nullable JFrame getFrame() { return m_frame; }

	public @Nullable JDialog getOnTop() { return m_displayParameters; }

	public @Nullable JFrame getConformityFrame() { return null; }

	public DF_PovView[] df_PovViews() { return m_povViews; }

	public DF_3DView[] getViews3D() { return m_views3D; }

	public @Nullable DF_SiteLevelView getDockSiteNode() { return m_dockSiteNode; }

	public @Nullable RvPanel3D getMainPanel3D() { return (m_views3D == null || m_views3D.length == 0) ? null : m_views3D[0].panel(); }

	public boolean isDockableShown(Dockable d) { return d != null && d.getDockParent() != null && (!(d instanceof DF_Background bg) || bg.isShown()); }

	/** Puts the view back in the window if it was taken out, and in front of its stack. */
	public void showDockable(DF_Background d)
	{
		if (m_station == null || d.getDockParent() != null) return;
		m_station.drop(d);
	}

	public @Nullable Boolean toggleFullScreen() { return setFullScreen(!m_bFullScreen); }

	public @Nullable Boolean setFullScreen(boolean bFull)
	{
		if (m_frame == null) return null;
		GraphicsDevice device = GraphicsEnvironment.isHeadless() ? null : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		if (device != null && device.isFullScreenSupported()) device.setFullScreenWindow(bFull ? m_frame : null);
		else m_frame.setExtendedState(bFull ? JFrame.MAXIMIZED_BOTH : JFrame.NORMAL);
		m_bFullScreen = bFull;
		return m_bFullScreen;
	}

	/** Shows (or hides) the element in each open view. */
	public void setDrawnOnOpenViews(RvDEElement el, boolean bDrawn, boolean bFireEvent)
	{
		if (m_views3D != null && m_views3D.length > 0 && isDockableShown(m_views3D[0])) el.setDrawnOn3DView(bDrawn, bFireEvent);
		if (m_povViews != null) for (DF_PovView v : m_povViews) if (isDockableShown(v)) { el.setDrawnOnPovView(bDrawn, bFireEvent); break; }
		if (m_dockSiteNode != null && isDockableShown(m_dockSiteNode)) el.setDrawnOnTopView(bDrawn, bFireEvent);
	}

	// ------------------------------------------------------------------ toolbars and status

	public MainStatusPanel get_statusPanel() { return m_statusPanel; }

	public int getCurrentIconSize() { return m_currentIconSize; }

	public void setCurrentIconSize(int size) { m_currentIconSize = size; }

	/** The button that brings the 3D view forward. */
	public void createToolBarIconButton3DView()
	{
		m_btn3DView = new JButton("3D");
		m_btn3DView.setToolTipText("3D");
		m_btn3DView.addActionListener(e -> {
			if (m_appState != null) m_appState.performAfterAction(RvAppState.OperationType.FORCE_SHOW_3DVIEW, null);
		});
	}

	/** The toolbar: 3D view, translate and rotate modes, preferences, full screen. */
	public void createToolbars()
	{
		m_toolBarLeft.removeAll();
		if (m_btn3DView == null) createToolBarIconButton3DView();
		m_toolBarLeft.add(m_btn3DView);
		m_toolBarLeft.addSeparator();
		m_btnTranslate.setToolTipText("Translate");
		m_btnRotate.setToolTipText("Rotate");
		if (m_btnTranslate.getActionListeners().length == 0) {
			m_btnTranslate.addActionListener(e -> setActionType(m_btnTranslate.isSelected() ? RvEditMode.ActionType.TRANSLATE : RvEditMode.ActionType.DEFAULT));
			m_btnRotate.addActionListener(e -> setActionType(m_btnRotate.isSelected() ? RvEditMode.ActionType.ROTATE : RvEditMode.ActionType.DEFAULT));
		}
		m_toolBarLeft.add(m_btnTranslate);
		m_toolBarLeft.add(m_btnRotate);
		m_toolBarLeft.add(createItemCreationButton());
		m_toolBarLeft.addSeparator();
		JButton prefs = new JButton("Preferences");
		prefs.addActionListener(e -> createMySurveyConfigDialog().showNow());
		m_toolBarLeft.add(prefs);
		JButton full = new JButton("Full screen");
		full.addActionListener(e -> toggleFullScreen());
		m_toolBarLeft.add(full);
		addButton("Import", true, () -> IO.Dialog_Import.askUserToSelect(m_frame, m_appState, m_config));
		addButton("Points", true, () -> IO.ImportListingPoint.askUserToSelect(m_frame, m_appState));
		addButton("Sharing", true, () -> get_ShareBrowserDialog().display(m_frame, true));
		addButton("Subscriptions", true, () -> subscriptions.SubscriptionsManager.getCurrent().getDialog().display(m_frame, true));
		addButton("Models", true, () -> new preferences.ModelManagerDialog(m_frame, m_appState, m_config, new Rv_Resourceloader()).setVisible(true));
		addButton("Video", Feature.VIDEORECORDING.isAvailable(), () -> MySurveyAppState.getVideoRecordingDialog());
		addButton("4D", Feature.PLANNING.isAvailable(), () -> {
			planning.RvMy4DModule m = m_appState.getMy4DModule();
			if (m == null) {
				m = new planning.RvMy4DModule(m_appState, m_appState.configurationManager());
				m_appState.setMy4DModule(m);
			}
			m.setVisible(true);
		});
		addButton("Civil works", Feature.PLATINE_DETECTION.isAvailable(), () -> {
			orys.view.platines.RvElementGCFrame f = orys.view.platines.RvElementGCFrame.getCurrent();
			if (f == null || !f.isDisplayable())
				f = new orys.view.platines.RvElementGCFrame(m_appState, new RvConfigurationManager(), m_appState.currentAcquisitionKeySiteLevelPanel(), m_appState.configurationManager());
			f.setVisible(true);
		});
		addButton("Demolition", Feature.DEMOL_VIEW.isAvailable(), () -> {
			if (m_demoManFrame == null) m_demoManFrame = new demolition.RvDemoManFrame(m_frame);
			m_demoManFrame.setVisible(true);
		});
		addButton("OpenCL", true, () -> {
			JDialog d = new JDialog(m_frame, "OpenCL", false);
			d.getContentPane().add(new preferences.OCLSettingsDialog());
			d.pack();
			d.setLocationRelativeTo(m_frame);
			d.setVisible(true);
		});
		addButton("About", true, () -> new preferences.About_Dialog(m_appState, m_frame, m_config).setVisible(true));
		JButton bugReport = new JButton("?");
		bugReport.setToolTipText(preferences.Translation.getString("MySurvey_Core.ttc.bugReport"));
		bugReport.addActionListener(e -> util.BugReportBrowser.showForm());
		m_toolBarLeft.add(bugReport);
		m_toolBarLeft.revalidate();
	}

	/** A toolbar button; one that the edition in force doesn't offer stays disabled. */
	private void addButton(String text, boolean enabled, Runnable action)
	{
		JButton b = new JButton(text);
		b.setEnabled(enabled);
		b.addActionListener(e -> action.run());
		m_toolBarLeft.add(b);
	}

	/**
	 * The button whose menu starts creating an item by hand (RvAppState.tryStartItemManualCreation:
	 * the item class by its id, its creation parameters); an entry that the edition in force
	 * doesn't offer stays disabled.
	 */
	private JButton createItemCreationButton()
	{
		Object[][] kinds = {
			{ "Line", object.obj3d.lines.RvLineItem.classId, "issegment=true", Feature.ObjectCreation },
			{ "Polyline", object.obj3d.lines.RvLineItem.classId, "", Feature.ObjectCreation },
			{ "Polygon", object.obj3d.lines.RvLineItem.classId, "issurface=true", Feature.ObjectCreation },
			{ "Rectangle", object.obj3d.lines.RvLineItem.classId, "isrectangle=true", Feature.ObjectCreation },
			{ "Point", object.obj3d.points.RvPointItem.classId, "", Feature.ObjectCreation },
			{ "Annotation", RvAnnotation3DItem.classId, "", Feature.ObjectCreation },
			{ "Extrusion", object.obj3d.volumes.RvGenericExtrudedPolygonItem.classId, "", Feature.VolumeObjectCreation },
			{ "Cylinder", object.obj3d.volumes.RvGenericCylinderItem.classId, "", Feature.VolumeObjectCreation },
			{ "Sphere", object.obj3d.volumes.RvSphereItem.classId, "", Feature.VolumeObjectCreation },
			{ "Tube", object.obj3d.volumes.RvGenericTubeItem.classId, "", Feature.VolumeObjectCreation } };
		javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
		for (Object[] k : kinds) {
			javax.swing.JMenuItem entry = new javax.swing.JMenuItem((String) k[0]);
			entry.setEnabled(((Feature) k[3]).isAvailable());
			entry.addActionListener(e -> m_appState.tryStartItemManualCreation((Integer) k[1], (String) k[2]));
			menu.add(entry);
		}
		JButton create = new JButton("Create");
		create.addActionListener(e -> menu.show(create, 0, create.getHeight()));
		return create;
	}

	private void setActionType(RvEditMode.ActionType type)
	{
		if (m_appState != null) m_appState.setCurrentActionType(type);
		selectViewModeButton();
	}

	/** A component at the right of the toolbar (the connection status of the remote-controlled mode). */
	public void addToolBarRight(Component c)
	{
		m_toolBarRight.add(c);
		m_toolBarRight.revalidate();
	}

	/** The mode buttons follow the current action. */
	public void selectViewModeButton()
	{
		RvEditMode.ActionType t = RvEditContextManager.getCurrentActionType();
		m_btnTranslate.setSelected(t == RvEditMode.ActionType.TRANSLATE);
		m_btnRotate.setSelected(t == RvEditMode.ActionType.ROTATE);
	}

	public void setTranslationEnabled(boolean b) { m_btnTranslate.setEnabled(b); }

	public void setRotationEnabled(boolean b) { m_btnRotate.setEnabled(b); }

	/** Translating and rotating are offered only for a selected item that may move. */
	public void UpdateTransformEnabled(@Nullable RvDEItem item, RvEditContextManager ecm)
	{
		boolean b = item != null && item.allowsMove() && !ecm.createModeIsOn();
		setTranslationEnabled(b);
		setRotationEnabled(b);
	}

	/** The buttons follow the selection and the features in force; the text goes to the status bar. */
	public void updateButtons(@Nullable String status)
	{
		selectViewModeButton();
		if (status != null) m_statusPanel.setToolTipText(status);
	}

	/** The mouse and walking settings of the preferences go to the views. */
	public void initNavigationSettings()
	{
		if (m_appState == null) return;
		m_appState.setMouseZoomDirectionSpeedInPanel3D(m_mouseZoomSpeedIn3D);
		m_appState.setMouseZoomIsInvertInPanel3D(m_mouseZoomControlInvertIn3D);
	}

	// ------------------------------------------------------------------ dialogs

	public Dialog_ShareManager get_ShareBrowserDialog()
	{
		if (m_shareDialog == null) m_shareDialog = new Dialog_ShareManager(m_frame, m_appState, m_config);
		return m_shareDialog;
	}

	public Configuration_Dialog createMySurveyConfigDialog() { return new Configuration_Dialog(m_frame, this); }

	public AnnotationManagerDialog createAnnotationDialog(@Nullable RvAnnotation3DItem item)
	{
		return new AnnotationManagerDialog(m_frame, m_appState, m_config, new Rv_Resourceloader(), item);
	}

	/** The window of the display settings in force (kept, refreshed when they change). */
	public DisplayParametersDialog createDialogDisplayParameters()
	{
		if (m_displayParameters == null) m_displayParameters = new DisplayParametersDialog(m_frame);
		return m_displayParameters;
	}

	/** The settings of the display, as the graphical settings hold them. */
	public static class DisplayParametersDialog extends JDialog
	{
		private static final long serialVersionUID = 1L;
		private final JTextArea m_text = new JTextArea(20, 40);

		DisplayParametersDialog(@Nullable JFrame owner)
		{
			super(owner, "Display parameters", false);
			m_text.setEditable(false);
			getContentPane().add(new JScrollPane(m_text));
			pack();
			updateDebugPanel();
		}

		public void updateDebugPanel()
		{
			m_text.setText("QualityDB: " + RvGraphicalSettings.getQualityDB() + "\nHigh performance: " + RvGraphicalSettings.IS_HIGHPERF
					+ "\nMax station distance: " + RvGraphicalSettings.getMaxDistanceStations()
					+ "\nMax item distance: " + RvGraphicalSettings.getMaxDistanceObjects()
					+ "\nBrightness: " + RvGraphicalSettings.SETTING_BRIGHTNESS + "\nContrast: " + RvGraphicalSettings.SETTING_CONTRAST
					+ "\nSaturation: " + RvGraphicalSettings.SETTING_SATURATION);
		}
	}

	/** The item or node whose properties the property panel shows. */
	public void setPropProvider(@Nullable IRvPropertyProvider provider) { m_propProvider = provider; }

	public @Nullable IRvPropertyProvider getPropProvider() { return m_propProvider; }

	/** Whether the demolition manager window shows (the toolbar's "Demolition" button opens it). */
	public boolean isDemoManFrameVisible() { return m_demoManFrame != null && m_demoManFrame.isVisible(); }

	/** A new station without data, under the level, for an image to be imported into. */
	public void openImportPanoDlg(RvSiteStructureNode nodeLevel) { nodeLevel.addLocatorIncomplete(); }

	/** Stations read from station files the user picks, hung under the level. */
	public IRvNotifProgress importLocatorsExternal(RvSiteStructureNode nodeLevel)
	{
		RvTask notif = RvTask.NULL();
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter(new FileNameExtensionFilter("stations", "loc", "xml"));
		if (chooser.showOpenDialog(m_frame) != JFileChooser.APPROVE_OPTION || nodeLevel.structure() == null) return notif;
		for (File f : chooser.getSelectedFiles()) {
			RvLocator loc = nodeLevel.structure().initializeLocatorFromFile(nodeLevel, f.toPath(), null);
			if (loc == null) Rvlog.logger.error("couldn't read station " + f);
		}
		nodeLevel.structure().fireEventStructureModified();
		return notif;
	}
}
