/*
 * Builds and runs the my4D planning window: one frame that owns an RvMy4DPlanning and shows it as
 * a task timeline, a scenario timeline and a set of tree-table browsers in tabs, with a toolbar of
 * import, export and editing actions. The constructor wires the data flow. The planning listens to
 * the app state and project manager. This frame and the coactivity, move-conflict and
 * inconsistency browsers listen to the planning directly. The volume, task, scenario, kinematic,
 * animated-object and remote-control structures listen to the planning, and each of their browsers
 * listens to its structure. Toolbar actions read or write files through the planning and then call
 * compile with the task panel's layout constants so the views redraw. An RvAnimationManager,
 * ticked on its own scheduled thread, drives both timeline panels and, when the project has a
 * point-cloud octree, the clash manager; only one frame may exist at a time, reachable through
 * getCurrent.
 */
package planning;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import clash.RvClashManager;

import components.notification.MySurveyNotificationsManager;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import lombok.SneakyThrows;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotification;

import octree.RvPointCloudOctree;

import planning.IHM.RvDateTimePicker;
import planning.IHM.kinematic.My4DKinematicSmartEditionPanel;
import planning.IHM.scenario.My4DScenarioEdition_Dialog;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectBrowser;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectStructure;
import planning.my4DElement.coactivities.RvMy4DCoActivityBrowser;
import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.coactivities.RvMy4DCoActivityStructure;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyBrowser;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyElement;
import planning.my4DElement.inconsistency.RvMy4DInconsistencyStructure;
import planning.my4DElement.kinematics.RvMy4DKinematicBrowser;
import planning.my4DElement.kinematics.RvMy4DKinematicStructure;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictBrowser;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictStructure;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectBrowser;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectStructure;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.RvMy4DynScenarioBrowser;
import planning.my4DElement.scenario.RvMy4DynScenarioStructure;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DTaskBrowser;
import planning.my4DElement.tasks.RvMy4DTaskStructure;
import planning.my4DElement.volumes.RvMy4DVolumeBrowser;
import planning.my4DElement.volumes.RvMy4DVolumeStructure;

import settings.RvGraphicalSettings;

import util.RvFileChooser;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;

/**
 * The frame is registered on its own planning as an RvMy4DPlanningListener. It reacts only to
 * planningImported and my4DDataImported, where it resizes the task timeline, and leaves every
 * other planning event to the other listeners registered in the constructor.
 */
public class RvMy4DModule extends JFrame implements RvMy4DPlanningListener
{
	/**
	 * Pixels moved per arrow or wheel step in the timeline scroll panes. It is applied to both
	 * panes when the constructor builds them, and applied again to the task pane by
	 * planningImported and my4DDataImported, so a new value reaches the task pane at the next
	 * import.
	 */
	public static int verticalScrollUnitIncrement = 30;
	
	/**
	 * Extension filters for the toolbar's file choosers. Every chooser turns off the accept-all
	 * option, so these filters alone decide which files the user can pick. The planning import and
	 * the txt exports share the txt extension, and the kinematic filter accepts both txt and cin
	 * files.
	 */
	public static final FileFilter filter_My4DPlanning = new FileNameExtensionFilter("Planning My4D", "txt");
	public static final FileFilter filter_kinematic = new FileNameExtensionFilter("Cinématique My4D", "txt", "cin");
	public static final FileFilter filter_My4DData = new FileNameExtensionFilter("My4D Data", "my4D");
	public static final FileFilter filter_Scenario = new FileNameExtensionFilter("Scenario", "scn");

	/**
	 * Export filters for the delta and error exports. Those actions choose the appended extension
	 * by comparing the selected filter's description with "CSV", so changing this description
	 * would make every export end in .txt.
	 */
	public static final FileFilter filter_ExportCSV = new FileNameExtensionFilter("CSV", "csv");
	public static final FileFilter filter_ExportTxt = new FileNameExtensionFilter("Txt", "txt");

	/**
	 * Default filter-box conditions for the coactivity browser, used when configuration has no
	 * planningCoActivityBrowserTableFilterConditions entry. There is one condition on the Id
	 * column and one on the name column, both substring matches on strings. Each array element is
	 * one complete condition; a configured value supplies the same list as one string, with
	 * conditions separated by ';'.
	 */
	protected static final String[] defaultCoactivityBrowserFilterConditions = { 
	 	"header: Id, " 
    		+ "\t\t\t\t\t"
			+ "field: getAttributeString#getId,"
			+ "\t\t\t\t"
			+ "operator: CONTAINS, "
			+ "\t\t"
			+ "valueType: STRING"
    		,
	 	"header: Nom, " 
    		+ "\t\t\t\t\t"
			+ "field: getAttributeString#getName,"
			+ "\t\t\t\t"
			+ "operator: CONTAINS, "
			+ "\t\t"
			+ "valueType: STRING"
	};
    
	/**
	 * Single name-contains condition used as the default by every other browser the constructor
	 * builds: move conflicts, inconsistencies, volumes, tasks, scenarios, kinematics, animated
	 * objects and remote-controlled objects.
	 */
	protected static final String[] defaultVolumeBrowserFilterConditions = {
	 	"header: Nom, " 
    		+ "\t\t\t\t\t"
			+ "field: getAttributeString#getName,"
			+ "\t\t\t\t"
			+ "operator: CONTAINS, "
			+ "\t\t"
			+ "valueType: STRING"
	};

	/**
	 * Task timeline panel. It is created in the constructor before the toolbar, so it already
	 * exists when any toolbar action runs; loadPlanning and the binary import actions still test
	 * it before use.
	 */
	private RvPanelTaskPlanning m_panelPlanning = null;
	
	public RvPanelTaskPlanning getPanelPlanning()
	{
		return m_panelPlanning;
	}
	
	/**
	 * Application state passed to the constructor. It supplies the EXPANDED and COLLAPSED icon
	 * settings, backs every filter box, and shows items in the viewer from openCoactivty.
	 */
	private MySurveyAppState m_appState = null;
	
	public MySurveyAppState getAppState()
	{
		return m_appState;
	}
	
	/**
	 * Planning model owned by this frame. The constructor creates it from the app state and shares
	 * it with every structure, browser and panel it builds; every import and export action goes
	 * through it.
	 */
	private RvMy4DPlanning m_my4DPlanning = null;
	
	public RvMy4DPlanning getMy4DPlanning()
	{
		return m_my4DPlanning;
	}
	
	/**
	 * Toolbar radio button that shows and sets the frame's always-on-top state. createToolBar
	 * creates it, and its own action reads it.
	 */
	private JRadioButton btn_StickFrameOnTop = null;
	
	/**
	 * Starts as an empty manager, but the constructor replaces it with its argument before any
	 * icon lookup. getIconName and getIconPath read toolbar icon locations from that argument.
	 */
	private RvConfigurationManager m_paramManager = new RvConfigurationManager();

	/**
	 * The scroll pane managing planningPanel scrolling. It allows managing planningPanel height
	 */
	private JScrollPane m_panelPlanningScrollPane;
	
	/**
	 * Returns the manager passed to the constructor, not the empty one set at field
	 * initialisation.
	 */
	public RvConfigurationManager getParamManager()
	{
		return m_paramManager;
	}
	
	public JScrollPane getScrollPane()
	{
		return m_panelPlanningScrollPane;
	}
	
	/**
	 * Result of the most recent import that reports one. The text planning import, the binary data
	 * import and the extended kinematic and scenario imports each overwrite it.
	 */
	private boolean m_bIsPlanningLoaded = false;

	private JTabbedPane m_tabbedPanes;
	
	/**
	 * Maps each tab title to the index it received from addTab. getPopupDescription compares the
	 * selected index with these values, so the numbers must follow the order in which the
	 * constructor adds tabs.
	 */
	private HashMap<String, Integer> m_tabbedPaneIdHashMap = new HashMap<String, Integer>();

	/**
	 * Browsers kept in fields so other components can reach them through the getters. The
	 * coactivity browser has no field here; it lives only in its tab and in the planning's
	 * listener list.
	 */
	private RvMy4DVolumeBrowser m_volumeBrowser; 
	private RvMy4DInconsistencyBrowser m_inconsistencyBrowser; 
	private RvMy4DMoveConflictBrowser m_moveConflictBrowser; 
	private RvMy4DynScenarioBrowser m_scenarioBrowser; 
	private RvMy4DTaskBrowser m_taskBrowser; 

	/**
	 * Returns the live map rather than a copy, so a caller that changes it also changes which help
	 * text getPopupDescription picks.
	 */
	public HashMap<String, Integer> getTabbedPaneIdHashMap()
	{
		return m_tabbedPaneIdHashMap;
	}
	
	public RvMy4DVolumeBrowser getVolumeBrowser()
	{
		return m_volumeBrowser;
	}
	
	public RvMy4DInconsistencyBrowser getInconsistencyBrowser()
	{
		return m_inconsistencyBrowser;
	}
	
	public RvMy4DMoveConflictBrowser getMoveConflictBrowser()
	{
		return m_moveConflictBrowser;
	}
	
	public RvMy4DynScenarioBrowser getScenarioBrowser()
	{
		return m_scenarioBrowser;
	}
	
	public RvMy4DTaskBrowser getTaskBrowser()
	{
		return m_taskBrowser;
	}
	
	/**
	 * Scenario timeline panel, animation manager, media player and further browsers, each assigned
	 * once in the constructor.
	 */
	private RvPanelScenarioPlanning panelScenarioPlanning = null;
	private RvAnimationManager m_animationManager;
	private RvMediaPlayer m_mediaPlayer;
	private RvTreeTableModel m_moveConflictModel;
	private RvMy4DKinematicBrowser m_kinematicBrowser;
	private RvMy4DAnimatedObjectBrowser m_animatedObjectBrowser;
	private RvMy4DRemoteControlObjectBrowser m_remoteControlObjectBrowser;
	/**
	 * Help button whose tooltip holds the HTML help for the selected tab. Its action is empty, so
	 * the button exists only to show that tooltip.
	 */
	private JButton m_helpButton;

	public RvPanelScenarioPlanning getPanelScenarioPlanning()
	{
		return panelScenarioPlanning;
	}
	
	public RvAnimationManager getAnimationManager()
	{
		return m_animationManager;
	}
	
	public RvMy4DKinematicBrowser getKinematicBrowser()
	{
		return m_kinematicBrowser;
	}
	public RvMy4DAnimatedObjectBrowser getAnimatedObjectBrowser()
	{
		return m_animatedObjectBrowser;
	}

	public RvMy4DRemoteControlObjectBrowser getRemoteControlObjectBrowser()
	{
		return m_remoteControlObjectBrowser;
	}
	/**
	 * Animation tick period in nanoseconds. The initial value is one sixtieth of a second, but the
	 * constructor calls setFrameRate(30) before anything reads it, which gives about 33,333,333
	 * ns.
	 */
	private long m_timeDelay = 16666667L;

	public JTabbedPane getTabPane()
	{
		return m_tabbedPanes;
	}
	
	public boolean getIsPlanningLoaded() {
		return m_bIsPlanningLoaded;
	}
	
	/**
	 * Clamps fps to the range 0.1 to 60 and stores the period in nanoseconds. 30 fps gives about
	 * 33,333,333 ns, 60 fps about 16,666,667 ns and 0.1 fps 10,000,000,000 ns. The upper bound
	 * keeps the millisecond period derived from this value at 16 or more, so it is never zero. The
	 * constructor schedules the animation loop once from this value; a later call changes
	 * m_timeDelay but not the period of the loop already running.
	 */
	public void setFrameRate(float fps)
	{
		fps = RvUtil.clamp(fps, 0.1f, 60.0f);
		m_timeDelay = (long) ((1f / fps) * 1E9f);
	}
	
	/**
	 * Returns the last path segment of the icon location configured under iconKey, after
	 * backslashes are turned into forward slashes. For example, icons\tools\import.png gives
	 * import.png. The key must map to a String, because the value is cast and dereferenced
	 * directly.
	 */
	public String getIconName(String iconKey){
		String iconSubPath = ((String) m_paramManager.getConfigurationItem(iconKey)).replace("\\", "/");
		String[] split = iconSubPath.split("\\/");
		String iconName = split[split.length - 1];
		return iconName;
	}
	
	/**
	 * Returns everything before the last segment, followed by '/'. For example,
	 * icons\tools\import.png gives icons/tools/ and /a/b.png gives /a/. Together with getIconName,
	 * it splits one configuration value into the folder and file name that
	 * ButtonFeatures.createButton takes. A value with no separator returns the whole value
	 * followed by '/'.
	 */
	public String getIconPath(String iconKey){
		String iconPath=""; 
		String iconSubPath = ((String) m_paramManager.getConfigurationItem(iconKey)).replace("\\", "/");
		String[] split = iconSubPath.split("\\/");
		iconPath=split[0];
		// Appends segments 1 to length-2. Segment 0 was taken above without a leading slash, and
		// the last segment is the file name, which is left out.
		for (int i=1; i< split.length -1; i++){
			iconPath +="/"+split[i];
		}
		iconPath += "/";
		return iconPath;
	}

	// Unique instance
	private static RvMy4DModule s_current;

	/**
	 * Returns the frame the constructor registered, or null before any frame has been built.
	 */
	public static RvMy4DModule getCurrent() {
		return s_current;
	}
	
	/**
	 * Builds the whole window. Both RvProjectManager.getCurrent() and
	 * RvSelectionManager.getActiveProject() must be available, since both are dereferenced here.
	 * The steps run in a fixed order: claim the single instance, create and wire the planning,
	 * build each browser tab, build the two timeline panels, then the toolbar, tab pane and help
	 * button, and finally start the animation loop and assemble the content pane.
	 */
	public RvMy4DModule(MySurveyAppState appState, RvConfigurationManager paramManager)
	{
		// The null test and the assignment happen under the class lock, so two frames built on
		// different threads cannot both pass. The second constructor call throws before it touches
		// any other state.
		synchronized (RvMy4DModule.class) {
			if (s_current != null)
				throw new IllegalStateException("there can be only one RvMy4DModule at the same time");
			
			s_current = this;
		}
		
		// From here on, getIconName and getIconPath read this manager instead of the empty
		// default.
		m_paramManager = paramManager;
		
		m_appState = appState;
		// The planning is registered for DE item and group structure changes before any view is
		// built, so it receives model changes whatever tabs exist.
		m_my4DPlanning = new  RvMy4DPlanning(m_appState);
		
		m_appState.addDEItemListener(m_my4DPlanning);
		RvProjectManager.getCurrent().addGroupStructureListener(m_my4DPlanning);
		
		// This frame listens so that it can resize the task timeline after planningImported and
		// my4DDataImported.
		m_my4DPlanning.addListener(this);

		// Initial bounds are 1000 by 1000. The timeline panels below are sized from getWidth() and
		// getHeight() while the frame still has these bounds, so they start at 1000 pixels wide.
		setBounds(0, 0, 1000, 1000);
		setTitle("my4D");

		URL im = Rv_Resourceloader.getResource("planning/ICONS/conformity.png");
		setIconImage(Toolkit.getDefaultToolkit().getImage(im));

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		// Sets m_timeDelay to the 30 fps period. The animation manager and its scheduler read it
		// near the end of the constructor.
		setFrameRate(30.0f);
		
		// Build treeTableModel to be associated to JTreeTable component
		
		// COACTIVITE
		
		RvMy4DCoActivityStructure coactivityStructure = m_my4DPlanning.getCoActivityStructure();
		
		// Coactivity tab: the structure is flattened into a tree-table data tree, and the column
		// layout, sortability, row height, title renderer and renderer manager come from RvMy4D's
		// coactivity settings. The same sequence is repeated for every browser below, each with
		// its own settings.
		RvTreeTableUserObjectStructure myDataTree = coactivityStructure.toTreeTableUserObjectStructure();
		String[] tableStructure = RvMy4D.coactivityBrowserTableStructure();
		boolean bSortable = RvMy4D.coactivityBrowserTableIsSortable();
		int tableRowHeight = RvMy4D.coactivityBrowserTableRowHeight();
		RvMy4D.coactivityBrowserTableTypeFieldName();
		// Column renderer links and column widths are derived from the same column-structure array
		// the model is built from, which keeps them aligned with the model's columns.
		RvConfigurationManager columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(tableStructure);
		RvConfigurationManager columnWidthManager = RvTreeTableHelper.getColumnWidthManager(tableStructure);
		ArrayList<RvConfigurationManager> tableTitleRenderer = RvMy4D.coactivityBrowserTableTitleRenderer();
		RvConfigurationManager rendererManager = RvMy4D.coactivityBrowserTableRendererManager();

		// Model and browser share tableStructure. The browser also receives the structure itself
		// and RvMy4D.paramManager, a manager separate from this frame's m_paramManager.
		RvTreeTableModel model = new RvTreeTableModel(myDataTree, tableStructure);
		model.addTreeModelListener(new RvTreeTableModelListener());
		RvMy4DCoActivityBrowser browser = new RvMy4DCoActivityBrowser(coactivityStructure, model, tableStructure, RvMy4D.paramManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
				
		// Build specific cell renderer and define it in concerned column
		int taskProgressColInd = browser.taskProgressColumnIndex();
		// taskProgressColumnIndex returns -1 when the browser has no progress column, and the
		// default renderer then stays. Otherwise a progress renderer bound to this browser is
		// installed; if the column cannot be reached, the exception is logged at debug level and
		// construction continues.
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(browser);
		    try
		    {
		      browser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
		    }
		    catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
		}
				
		// set listener for enabling coactivity Browser to interact with other coponents wanting to be able to update themselves when coActivity structure evolves
		m_my4DPlanning.addListener(browser);
		
		// Define Icons involved in my coactivity browsing mechanics
		browser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		// Expanded and collapsed icons are looked up under the EXPANDED and COLLAPSED keys of the
		// app state's configuration and scaled to 20. Each browser loads its own copy of the pair.
		browser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		// With this setting, JTable installs a TableRowSorter and creates a fresh one whenever its
		// model is replaced, so clicking a header sorts the visible rows.
		browser.setAutoCreateRowSorter(true);
		//searchBox definition
		String[] filterConditions =  defaultCoactivityBrowserFilterConditions;
		// A configured value replaces the defaults entirely rather than adding to them. It is
		// split on ';', so two conditions are stored as one string with a ';' between them.
		String browserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningCoActivityBrowserTableFilterConditions");
		if(browserTableFilterConditions != null)
			filterConditions = browserTableFilterConditions.split(";");
		// The filter box is built from the resolved conditions, and the browser is registered on
		// it so that it hears the user's filter changes.
		RvFilterBox panelSearch = new RvFilterBox(m_appState, filterConditions);
		panelSearch.addListener(browser);
		
				
		// create the middle panel components
		JPanel viewer = new JPanel(new BorderLayout());
        // Search box at the top and the browser in a scroll pane filling the rest. This panel
        // becomes the CoActivités tab.
        viewer.add(panelSearch, BorderLayout.NORTH);
    	viewer.add(new JScrollPane(browser), BorderLayout.CENTER);
    	
		
		
		// MOVE CONFLICT
		
		// RvMy4DMoveConflictStructure
		RvMy4DMoveConflictStructure moveConflictStructure = m_my4DPlanning.getMoveConflictStructure();
		
		// Move-conflict tab, built like the coactivity tab. The browser gets neither a title
		// renderer nor a renderer manager, and it falls back to the shared name-only filter.
		RvTreeTableUserObjectStructure myMoveConflictDataTree = moveConflictStructure.toTreeTableUserObjectStructure();
		String[] moveConflictTableStructure = RvMy4D.moveConflictBrowserTableStructure();
		boolean bMoveConflictSortable = RvMy4D.moveConflictBrowserTableIsSortable();
		int moveConflictTableRowHeight = RvMy4D.moveConflictBrowserTableRowHeight();
		RvMy4D.moveConflictBrowserTableTypeFieldName();
		RvConfigurationManager moveConflictColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(moveConflictTableStructure);
		RvConfigurationManager moveConflictColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(moveConflictTableStructure);
		RvMy4D.moveConflictBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();

		m_moveConflictModel = new RvTreeTableModel(myMoveConflictDataTree, moveConflictTableStructure);
		m_moveConflictModel.addTreeModelListener(new RvTreeTableModelListener());
		// Like the coactivity browser, this browser is registered on the planning itself rather
		// than on its structure.
		m_moveConflictBrowser = new RvMy4DMoveConflictBrowser(moveConflictStructure, m_moveConflictModel, moveConflictTableStructure, RvMy4D.paramManager, bMoveConflictSortable, moveConflictTableRowHeight, moveConflictColumnRendererLinkManager, moveConflictColumnWidthManager, null, null);
				
		// Build specific cell renderer and define it in concerned column
		taskProgressColInd = m_moveConflictBrowser.taskProgressColumnIndex();
		// Same optional progress renderer as above, keyed on this browser's own column index.
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_moveConflictBrowser);
		    try
		    {
		    	m_moveConflictBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
		    }
		    catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
		}
				
		// set listener for enabling coactivity Browser to interact with other components wanting to be able to update themselves when coActivity structure evolves
		m_my4DPlanning.addListener(m_moveConflictBrowser);
		
		// Define Icons involved in my coactivity browsing mechanics
		m_moveConflictBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_moveConflictBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_moveConflictBrowser.setAutoCreateRowSorter(true);
		//searchBox definition
		String[] moveConflictFilterConditions =  defaultVolumeBrowserFilterConditions;
		// Configuration key for this tab's filter conditions. When it is absent, the single name
		// condition applies.
		String moveConflictBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningMoveConflictBrowserTableFilterConditions");
		if(moveConflictBrowserTableFilterConditions != null)
			moveConflictFilterConditions = moveConflictBrowserTableFilterConditions.split(";");
		
		RvFilterBox moveConflictPanelSearch = new RvFilterBox(m_appState, moveConflictFilterConditions);
		moveConflictPanelSearch.addListener(m_moveConflictBrowser);
		
		// create the middle panel components
		JPanel moveConflictViewer = new JPanel(new BorderLayout());
        // Filter box above the browser's scroll pane. This panel becomes the Conflits de Mouvement
        // tab.
        moveConflictViewer.add(moveConflictPanelSearch, BorderLayout.NORTH);
        moveConflictViewer.add(new JScrollPane(m_moveConflictBrowser), BorderLayout.CENTER);
        
        
        
        
		// INCONSISTENCY
		
		
		RvMy4DInconsistencyStructure inconsistencyStructure = m_my4DPlanning.getInconsistencyStructure();
		
		// Inconsistency tab: same sequence again. Its browser also listens to the planning
		// directly and is given no title renderer and no renderer manager.
		RvTreeTableUserObjectStructure myInconsistencyDataTree = inconsistencyStructure.toTreeTableUserObjectStructure();
		String[] inconsistencyTableStructure = RvMy4D.inconsistencyBrowserTableStructure();
		boolean bInconsistencySortable = RvMy4D.inconsistencyBrowserTableIsSortable();
		int inconsistencyTableRowHeight = RvMy4D.inconsistencyBrowserTableRowHeight();
		RvMy4D.inconsistencyBrowserTableTypeFieldName();
		RvConfigurationManager inconsistencyColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(inconsistencyTableStructure);
		RvConfigurationManager inconsistencyColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(inconsistencyTableStructure);
		RvMy4D.moveConflictBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();

		m_moveConflictModel = new RvTreeTableModel(myInconsistencyDataTree, inconsistencyTableStructure);
		m_moveConflictModel.addTreeModelListener(new RvTreeTableModelListener());
		m_inconsistencyBrowser = new RvMy4DInconsistencyBrowser(inconsistencyStructure, m_moveConflictModel, inconsistencyTableStructure, RvMy4D.paramManager, bInconsistencySortable, inconsistencyTableRowHeight, inconsistencyColumnRendererLinkManager, inconsistencyColumnWidthManager, null, null);
				
		// Build specific cell renderer and define it in concerned column
		taskProgressColInd = m_inconsistencyBrowser.taskProgressColumnIndex();
		// Optional progress renderer for the inconsistency browser; a missing column leaves the
		// default renderer.
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_inconsistencyBrowser);
		    try
		    {
		    	m_inconsistencyBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
		    }
		    catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
		}
				
		// set listener for enabling coactivity Browser to interact with other components wanting to be able to update themselves when coActivity structure evolves
		m_my4DPlanning.addListener(m_inconsistencyBrowser);
		
		// Define Icons involved in my coactivity browsing mechanics
		m_inconsistencyBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_inconsistencyBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_inconsistencyBrowser.setAutoCreateRowSorter(true);
		//searchBox definition
		String[] inconsistencyFilterConditions =  defaultVolumeBrowserFilterConditions;
		// Overrides come from planningInconsistencyBrowserTableFilterConditions. When the key is
		// absent, the name-only default is used.
		String inconsistencyBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningInconsistencyBrowserTableFilterConditions");
		if(inconsistencyBrowserTableFilterConditions != null)
			inconsistencyFilterConditions = inconsistencyBrowserTableFilterConditions.split(";");
		
		RvFilterBox inconsistencyPanelSearch = new RvFilterBox(m_appState, inconsistencyFilterConditions);
		inconsistencyPanelSearch.addListener(m_inconsistencyBrowser);
		
		// create the middle panel components
		JPanel inconsistencyViewer = new JPanel(new BorderLayout());
        inconsistencyViewer.add(inconsistencyPanelSearch, BorderLayout.NORTH);
        // This panel becomes the Incohérences tab.
        inconsistencyViewer.add(new JScrollPane(m_inconsistencyBrowser), BorderLayout.CENTER);

        
        
		// VOLUME
		
		// RvMy4DVolumeStructure
		RvMy4DVolumeStructure volumeStructure = m_my4DPlanning.getVolumeStructure();
		
		// From this tab onwards the chain changes: the structure listens to the planning, and the
		// browser is registered on the structure instead of on the planning.
		m_my4DPlanning.addListener(volumeStructure);
		
		RvTreeTableUserObjectStructure myVolumeDataTree = volumeStructure.toTreeTableUserObjectStructure();
		String[] volumeTableStructure = RvMy4D.volumeBrowserTableStructure();
		boolean bVolumeSortable = RvMy4D.volumeBrowserTableIsSortable();
		int volumeTableRowHeight = RvMy4D.volumeBrowserTableRowHeight();
		RvMy4D.volumeBrowserTableTypeFieldName();
		RvConfigurationManager volumeColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(volumeTableStructure);
		RvConfigurationManager volumeColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(volumeTableStructure);
		ArrayList<RvConfigurationManager> volumeTableTitleRenderer = RvMy4D.volumeBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();

		RvTreeTableModel volumeModel = new RvTreeTableModel(myVolumeDataTree, volumeTableStructure);
		volumeModel.addTreeModelListener(new RvTreeTableModelListener());
		// The volume browser receives its own title renderer list but no renderer manager.
		m_volumeBrowser = new RvMy4DVolumeBrowser(volumeStructure, volumeModel, volumeTableStructure, RvMy4D.paramManager, bVolumeSortable, volumeTableRowHeight, volumeColumnRendererLinkManager, volumeColumnWidthManager, volumeTableTitleRenderer, null);
				
		// Build specific cell renderer and define it in concerned column
		taskProgressColInd = m_volumeBrowser.taskProgressColumnIndex();
		// Optional progress renderer for the volume browser.
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_volumeBrowser);
		    try
		    {
		    	m_volumeBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
		    }
		    catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
		}
				
		// set listener for enabling coactivity Browser to interact with other coponents wanting to be able to update themselves when coActivity structure evolves
		volumeStructure.addListener(m_volumeBrowser);
		
		// Define Icons involved in my coactivity browsing mechanics
		m_volumeBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_volumeBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_volumeBrowser.setAutoCreateRowSorter(true);
		//searchBox definition
		String[] volumeFilterConditions =  defaultVolumeBrowserFilterConditions;
		// Volume filter overrides come from planningVolumeBrowserTableFilterConditions.
		String volumeBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningVolumeBrowserTableFilterConditions");
		if(volumeBrowserTableFilterConditions != null)
			volumeFilterConditions = volumeBrowserTableFilterConditions.split(";");
		
		RvFilterBox volumePanelSearch = new RvFilterBox(m_appState, volumeFilterConditions);
		volumePanelSearch.addListener(m_volumeBrowser);
		
		// create the middle panel components
		JPanel volumeViewer = new JPanel(new BorderLayout());
		volumeViewer.add(volumePanelSearch, BorderLayout.NORTH);
		// This panel becomes the Volumes tab.
		volumeViewer.add(new JScrollPane(m_volumeBrowser), BorderLayout.CENTER);
		
		
		
		// SCENARIO
		
		// RvMy4DynScenarioStructure
		RvMy4DynScenarioStructure scenarioStructure = m_my4DPlanning.getScenarioStructure();
		
		// Scenario structure listens to the planning, and its browser listens to the structure.
		// This browser is one of those given a renderer manager, here taken from
		// scenarioObjectBrowserTableRendererManager.
		m_my4DPlanning.addListener(scenarioStructure);
		
		RvTreeTableUserObjectStructure myScenarioDataTree = scenarioStructure.toTreeTableUserObjectStructure();
		String[] scenarioTableStructure = RvMy4D.scenarioBrowserTableStructure();
		boolean bScenarioSortable = RvMy4D.scenarioBrowserTableIsSortable();
		int scenarioTableRowHeight = RvMy4D.scenarioBrowserTableRowHeight();
		RvMy4D.scenarioBrowserTableTypeFieldName();
		RvConfigurationManager scenarioColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(scenarioTableStructure);
		RvConfigurationManager scenarioColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(scenarioTableStructure);
		ArrayList<RvConfigurationManager> scenarioTableTitleRenderer = RvMy4D.scenarioBrowserTableTitleRenderer();
		RvConfigurationManager scenarioRendererManager = RvMy4D.scenarioObjectBrowserTableRendererManager(); 
		RvTreeTableModel scenarioModel = new RvTreeTableModel(myScenarioDataTree, scenarioTableStructure);
		scenarioModel.addTreeModelListener(new RvTreeTableModelListener());
		m_scenarioBrowser = new RvMy4DynScenarioBrowser(scenarioStructure, scenarioModel, scenarioTableStructure, RvMy4D.paramManager, bScenarioSortable, scenarioTableRowHeight, scenarioColumnRendererLinkManager, scenarioColumnWidthManager, scenarioTableTitleRenderer, scenarioRendererManager);
				
		// Build specific cell renderer and define it in concerned column
		taskProgressColInd = m_scenarioBrowser.taskProgressColumnIndex();
		// Optional progress renderer for the scenario browser.
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_scenarioBrowser);
		    try
		    {
		    	m_scenarioBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
		    }
		    catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
		}
				
		// set listener for enabling coactivity Browser to interact with other coponents wanting to be able to update themselves when coActivity structure evolves
		scenarioStructure.addListener(m_scenarioBrowser);
		
		// Define Icons involved in my coactivity browsing mechanics
		m_scenarioBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_scenarioBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_scenarioBrowser.setAutoCreateRowSorter(true);
		//searchBox definition
		String[] scenarioFilterConditions =  defaultVolumeBrowserFilterConditions;
		// Scenario filter overrides; a null value keeps the name-only default.
		String scenarioBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningScenarioBrowserTableFilterConditions");
		
		if(scenarioBrowserTableFilterConditions != null)
			scenarioFilterConditions = scenarioBrowserTableFilterConditions.split(";");
		
		RvFilterBox scenarioPanelSearch = new RvFilterBox(m_appState, scenarioFilterConditions);
		scenarioPanelSearch.addListener(m_scenarioBrowser);
				
		// create the middle panel components
		JPanel scenarioViewer = new JPanel(new BorderLayout());
		scenarioViewer.add(scenarioPanelSearch, BorderLayout.NORTH);
		// This panel becomes the Scénarios tab.
		scenarioViewer.add(new JScrollPane(m_scenarioBrowser), BorderLayout.CENTER);
		
		
		// TASK
		
		// RvMy4DTaskStructure
		RvMy4DTaskStructure taskStructure = m_my4DPlanning.getTaskStructure();
		
		// Task structure uses the same chain: structure on the planning, browser on the structure.
		// The browser gets a title renderer and no renderer manager.
		m_my4DPlanning.addListener(taskStructure);
		
		RvTreeTableUserObjectStructure myTaskDataTree = taskStructure.toTreeTableUserObjectStructure();
		String[] taskTableStructure = RvMy4D.taskBrowserTableStructure();
		boolean bTaskSortable = RvMy4D.taskBrowserTableIsSortable();
		int taskTableRowHeight = RvMy4D.taskBrowserTableRowHeight();
		RvMy4D.taskBrowserTableTypeFieldName();
		RvConfigurationManager taskColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(taskTableStructure);
		RvConfigurationManager taskColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(taskTableStructure);
		ArrayList<RvConfigurationManager> taskTableTitleRenderer = RvMy4D.taskBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();

		RvTreeTableModel taskModel = new RvTreeTableModel(myTaskDataTree, taskTableStructure);
		taskModel.addTreeModelListener(new RvTreeTableModelListener());
		m_taskBrowser = new RvMy4DTaskBrowser(taskStructure, taskModel, taskTableStructure, RvMy4D.paramManager, bTaskSortable, taskTableRowHeight, taskColumnRendererLinkManager, taskColumnWidthManager, taskTableTitleRenderer, null);
				
		// Build specific cell renderer and define it in concerned column
		taskProgressColInd = m_taskBrowser.taskProgressColumnIndex();
		// Optional progress renderer for the task browser.
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_taskBrowser);
		    try
		    {
		    	m_taskBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
		    }
		    catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
		}
				
		// set listener for enabling coactivity Browser to interact with other coponents wanting to be able to update themselves when coActivity structure evolves
		taskStructure.addListener(m_taskBrowser);
		
		// Define Icons involved in my coactivity browsing mechanics
		m_taskBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_taskBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_taskBrowser.setAutoCreateRowSorter(true);
		//searchBox definition
		String[] taskFilterConditions =  defaultVolumeBrowserFilterConditions;
		// Task filter overrides come from planningTaskBrowserTableFilterConditions.
		String taskBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningTaskBrowserTableFilterConditions");
		
		if(taskBrowserTableFilterConditions != null)
			taskFilterConditions = taskBrowserTableFilterConditions.split(";");
		
		RvFilterBox taskPanelSearch = new RvFilterBox(m_appState, taskFilterConditions);
		taskPanelSearch.addListener(m_taskBrowser);
		
		// create the middle panel components
		JPanel taskViewer = new JPanel(new BorderLayout());
		taskViewer.add(taskPanelSearch, BorderLayout.NORTH);
		// This panel becomes the Tâches tab.
		taskViewer.add(new JScrollPane(m_taskBrowser), BorderLayout.CENTER);
		
		
		// KINEMATIC
		
		// RvKinematicStructure
		RvMy4DKinematicStructure kinematic = m_my4DPlanning.getKinematicStructure();
		
		// Kinematic structure and browser, wired through the same structure-then-browser chain,
		// with a title renderer and no renderer manager.
		m_my4DPlanning.addListener(kinematic);
		
		RvTreeTableUserObjectStructure myKinematicDataTree = kinematic.toTreeTableUserObjectStructure();
		String[] kinematicTableStructure = RvMy4D.kinematicBrowserTableStructure();
		boolean bKinematicSortable = RvMy4D.kinematicBrowserTableIsSortable();
		int kinematicTableRowHeight = RvMy4D.kinematicBrowserTableRowHeight();
		RvMy4D.kinematicBrowserTableTypeFieldName();
		RvConfigurationManager kinematicColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(kinematicTableStructure);
		RvConfigurationManager kinematicColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(kinematicTableStructure);
		ArrayList<RvConfigurationManager> kinematicTableTitleRenderer = RvMy4D.kinematicBrowserTableTitleRenderer();
		RvMy4D.coactivityBrowserTableRendererManager();

		RvTreeTableModel kinematicModel = new RvTreeTableModel(myKinematicDataTree, kinematicTableStructure);
		kinematicModel.addTreeModelListener(new RvTreeTableModelListener());
		m_kinematicBrowser = new RvMy4DKinematicBrowser(kinematic, kinematicModel, kinematicTableStructure, RvMy4D.paramManager, bKinematicSortable, kinematicTableRowHeight, kinematicColumnRendererLinkManager, kinematicColumnWidthManager, kinematicTableTitleRenderer, null);
				
		// Build specific cell renderer and define it in concerned column
		taskProgressColInd = m_kinematicBrowser.taskProgressColumnIndex();
		// Optional progress renderer for the kinematic browser.
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_kinematicBrowser);
		    try
		    {
		    	m_kinematicBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
		    }
		    catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
		}
				
		// set listener for enabling coactivity Browser to interact with other coponents wanting to be able to update themselves when coActivity structure evolves
		kinematic.addListener(m_kinematicBrowser);
		
		// Define Icons involved in my coactivity browsing mechanics
		m_kinematicBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_kinematicBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_kinematicBrowser.setAutoCreateRowSorter(true);
		//searchBox definition
		String[] kinematicFilterConditions =  defaultVolumeBrowserFilterConditions;
		// Kinematic filter overrides; when absent, the name-only default applies.
		String kinematicBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningKinematicBrowserTableFilterConditions");
		
		if(kinematicBrowserTableFilterConditions != null)
			kinematicFilterConditions = kinematicBrowserTableFilterConditions.split(";");
		
		RvFilterBox kinematickPanelSearch = new RvFilterBox(m_appState, kinematicFilterConditions);
		kinematickPanelSearch.addListener(m_kinematicBrowser);
		
		// create the middle panel components
		JPanel kinematicViewer = new JPanel(new BorderLayout());
		kinematicViewer.add(kinematickPanelSearch, BorderLayout.NORTH);
		// This panel becomes the Cinématiques tab.
		kinematicViewer.add(new JScrollPane(m_kinematicBrowser), BorderLayout.CENTER);
		
		// ANIMATED OBJECT
		
		// RvAnimatedObjectStructure
		RvMy4DAnimatedObjectStructure animatedObject = m_my4DPlanning.getAnimatedObjectStructure();
		
		// Animated-object structure and browser. This browser receives both a title renderer and
		// its own renderer manager.
		m_my4DPlanning.addListener(animatedObject);
		
		RvTreeTableUserObjectStructure myAnimatedObjectDataTree = animatedObject.toTreeTableUserObjectStructure();
		String[] animatedObjectTableStructure = RvMy4D.animatedObjectBrowserTableStructure();
		boolean bAnimatedObjectSortable = RvMy4D.animatedObjectBrowserTableIsSortable();
		int animatedObjectTableRowHeight = RvMy4D.animatedObjectBrowserTableRowHeight();
		RvMy4D.animatedObjectBrowserTableTypeFieldName();
		RvConfigurationManager animatedObjectColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(animatedObjectTableStructure);
		RvConfigurationManager animatedObjectColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(animatedObjectTableStructure);
		ArrayList<RvConfigurationManager> animatedObjectTableTitleRenderer = RvMy4D.animatedObjectBrowserTableTitleRenderer();
		RvConfigurationManager animatedObjectRendererManager = RvMy4D.animatedObjectBrowserTableRendererManager();

		RvTreeTableModel animatedObjectModel = new RvTreeTableModel(myAnimatedObjectDataTree, animatedObjectTableStructure);
		animatedObjectModel.addTreeModelListener(new RvTreeTableModelListener());
		m_animatedObjectBrowser = new RvMy4DAnimatedObjectBrowser(animatedObject, animatedObjectModel, animatedObjectTableStructure, RvMy4D.paramManager, bAnimatedObjectSortable, animatedObjectTableRowHeight, animatedObjectColumnRendererLinkManager, animatedObjectColumnWidthManager, animatedObjectTableTitleRenderer, animatedObjectRendererManager);
				
		// Build specific cell renderer and define it in concerned column
		taskProgressColInd = m_animatedObjectBrowser.taskProgressColumnIndex();
		// Optional progress renderer for the animated-object browser.
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_animatedObjectBrowser);
		    try
		    {
		    	m_animatedObjectBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
		    }
		    catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
		}
				
		// set listener for enabling coactivity Browser to interact with other coponents wanting to be able to update themselves when coActivity structure evolves
		animatedObject.addListener(m_animatedObjectBrowser);
		
		// Define Icons involved in my coactivity browsing mechanics
		m_animatedObjectBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
		m_animatedObjectBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
		m_animatedObjectBrowser.setAutoCreateRowSorter(true);
		// Of the browsers built here, only this one has setHorizontalScrollEnabled(true) called on
		// it.
		m_animatedObjectBrowser.setHorizontalScrollEnabled(true);
		//searchBox definition
		String[] animatedObjectFilterConditions =  defaultVolumeBrowserFilterConditions;
		// Animated-object filter overrides come from
		// planningAnimatedObjectBrowserTableFilterConditions.
		String animatedObjectBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningAnimatedObjectBrowserTableFilterConditions");
		
		if(animatedObjectBrowserTableFilterConditions != null)
			animatedObjectFilterConditions = animatedObjectBrowserTableFilterConditions.split(";");
		
		RvFilterBox animatedObjectPanelSearch = new RvFilterBox(m_appState, animatedObjectFilterConditions);
		animatedObjectPanelSearch.addListener(m_animatedObjectBrowser);
		
		// create the middle panel components
		JPanel animatedObjectViewer = new JPanel(new BorderLayout());
		animatedObjectViewer.add(animatedObjectPanelSearch, BorderLayout.NORTH);
		animatedObjectViewer.add(new JScrollPane(m_animatedObjectBrowser), BorderLayout.CENTER);

        // Stays null unless the extended feature is available. The matching tab is added under the
        // same feature check below.
        JPanel remoteControlObjectViewer = null;

        // Remote-controlled objects are built only with the MY4D_EXTENDED feature. Without it,
        // m_remoteControlObjectBrowser stays null and getRemoteControlObjectBrowser returns null.
        if (Feature.MY4D_EXTENDED.isAvailable()) {
            // REMOTE CONTROLLED AREA

            // RvRemoteControlObjectStructure
            RvMy4DRemoteControlObjectStructure remoteControlObject = m_my4DPlanning.getRemoteControlObjectStructure();

            m_my4DPlanning.addListener(remoteControlObject);

            RvTreeTableUserObjectStructure myRemoteControlObjectDataTree = remoteControlObject.toTreeTableUserObjectStructure();
            String[] remoteControlObjectTableStructure = RvMy4D.remoteControlObjectBrowserTableStructure();
            boolean bRemoteControlObjectSortable = RvMy4D.remoteControlObjectBrowserTableIsSortable();
            int remoteControlObjectTableRowHeight = RvMy4D.remoteControlObjectBrowserTableRowHeight();
            RvMy4D.remoteControlObjectBrowserTableTypeFieldName();
            RvConfigurationManager remoteControlObjectColumnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(remoteControlObjectTableStructure);
            RvConfigurationManager remoteControlObjectColumnWidthManager = RvTreeTableHelper.getColumnWidthManager(remoteControlObjectTableStructure);
            // The title renderer reuses the animated-object settings, while the column structure
            // and renderer manager come from the remote-control settings.
            ArrayList<RvConfigurationManager> remoteControlObjectTableTitleRenderer = RvMy4D.animatedObjectBrowserTableTitleRenderer();
            RvConfigurationManager remoteControlObjectRendererManager = RvMy4D.remoteControlObjectBrowserTableRendererManager();

            RvTreeTableModel remoteControlObjectModel = new RvTreeTableModel(myRemoteControlObjectDataTree, remoteControlObjectTableStructure);
            remoteControlObjectModel.addTreeModelListener(new RvTreeTableModelListener());
            m_remoteControlObjectBrowser = new RvMy4DRemoteControlObjectBrowser(remoteControlObject, remoteControlObjectModel, remoteControlObjectTableStructure, RvMy4D.paramManager, bRemoteControlObjectSortable, remoteControlObjectTableRowHeight, remoteControlObjectColumnRendererLinkManager, remoteControlObjectColumnWidthManager, remoteControlObjectTableTitleRenderer, remoteControlObjectRendererManager);

            // Build specific cell renderer and define it in concerned column
            taskProgressColInd = m_remoteControlObjectBrowser.taskProgressColumnIndex();
            // Optional progress renderer for the remote-control browser.
            if (taskProgressColInd != -1) {
                RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(m_remoteControlObjectBrowser);
                try
                {
                    m_remoteControlObjectBrowser.getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
                }
                catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
            }

            // set listener for enabling coactivity Browser to interact with other coponents wanting to be able to update themselves when coActivity structure evolves
            remoteControlObject.addListener(m_remoteControlObjectBrowser);

            // Define Icons involved in my coactivity browsing mechanics
            m_remoteControlObjectBrowser.setExpandedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("EXPANDED")), 20));
            m_remoteControlObjectBrowser.setCollapsedIcon(RvUtilJava2D.getIcon(Rv_Resourceloader.getResource((String) m_appState.configurationManager().getConfigurationItem("COLLAPSED")), 20));
            m_remoteControlObjectBrowser.setAutoCreateRowSorter(true);
            //searchBox definition
            String[] remoteControlObjectFilterConditions =  defaultVolumeBrowserFilterConditions;
            // Remote-control filter overrides; a null value keeps the name-only default.
            String remoteControlObjectBrowserTableFilterConditions = (String) RvMy4D.paramManager.getConfigurationItem("planningRemoteControlObjectBrowserTableFilterConditions");

            if(remoteControlObjectBrowserTableFilterConditions != null)
                remoteControlObjectFilterConditions = remoteControlObjectBrowserTableFilterConditions.split(";");

            RvFilterBox remoteControlObjectPanelSearch = new RvFilterBox(m_appState, remoteControlObjectFilterConditions);
            remoteControlObjectPanelSearch.addListener(m_remoteControlObjectBrowser);

            // create the middle panel components
            remoteControlObjectViewer = new JPanel(new BorderLayout());
            remoteControlObjectViewer.add(remoteControlObjectPanelSearch, BorderLayout.NORTH);
            remoteControlObjectViewer.add(new JScrollPane(m_remoteControlObjectBrowser), BorderLayout.CENTER);
        }

        // Layout management and associated elements build up
		
		// Define planning zone
		m_panelPlanning = new RvPanelTaskPlanning(this);
		
    	// Task timeline tab: a one-column MigLayout whose row 0 keeps its natural size and whose
    	// rows 1 and 2 grow. The panel's scroll pane goes in row 0 and the display toggle bar in
    	// row 1, and row 2 stays empty.
    	JPanel mainPanelPlanning = new JPanel();

		mainPanelPlanning.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));

		// No horizontal scrolling is offered, and the vertical bar is always shown. The panel's
		// preferred height therefore decides how far the user can scroll.
		m_panelPlanningScrollPane = new JScrollPane(m_panelPlanning);
		m_panelPlanningScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_panelPlanningScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		// The panel receives its scroll pane before its full height is queried and before any
		// import resizes it.
		m_panelPlanning.setScrollPane(m_panelPlanningScrollPane);
		int planningFullHeight = m_panelPlanning.getPlanningFullHeight();
		// The first preferred size is the frame size, 1000 by 1000. The toggle and the import
		// handlers later replace the height with getPlanningFullHeight.
		Dimension dim = new Dimension(getWidth(), getHeight());
    	m_panelPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(verticalScrollUnitIncrement);
		m_panelPlanningScrollPane.setSize(dim);

		mainPanelPlanning.add(m_panelPlanningScrollPane, "cell 0 0,grow");
    	
    	// Toggle between all tasks and My4D tasks only
		JToolBar panelPlanningBar = new JToolBar();
        panelPlanningBar.setFloatable(false);
		JButton button = new JButton("Afficher uniquement les tâches My4D");
		// Each click flips the planning's display-all flag and relabels the button to name the
		// mode the next click switches to. It then recompiles the planning and resets the panel's
		// preferred height to its new full height, so the scroll range matches the recompiled
		// layout.
		button.addActionListener(e1 -> {

			if (getMy4DPlanning().getDislayAllTaskStatus()) {
				getMy4DPlanning().setDislayAllTaskStatus(false);
				button.setText("Afficher toutes les tâches");
			} else {
				getMy4DPlanning().setDislayAllTaskStatus(true);
				button.setText("Afficher uniquement les tâches My4D");
			}
			// Every compile call in this class passes the same six RvPanelTaskPlanning constants,
			// which keeps the computed layout consistent with what the task panel draws.
			m_my4DPlanning.compile(RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS, RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2, RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS,
					RvPanelTaskPlanning.BUSINESS_LINE_SIZE, RvPanelTaskPlanning.ACTIVITY_LINE_SIZE, RvPanelTaskPlanning.ICONE_SIZE);
			int planningFullHeight1 = m_panelPlanning.getPlanningFullHeight();
			Dimension dim1 = new Dimension(getWidth(), planningFullHeight1);
			m_panelPlanning.setPreferredSize(dim1);
			repaint();
		});
        panelPlanningBar.add(button);
        mainPanelPlanning.add(panelPlanningBar, "cell 0 1,grow");
    	
		// Applies the frame-sized preferred size computed above.
		m_panelPlanning.setPreferredSize(dim);
		
		// Scenario Planning View
		panelScenarioPlanning = null;
		
		// Scenario positions are updated with a null argument before the scenario panel is
		// constructed and before its full height is read below.
		m_my4DPlanning.updateScenarioYPosition(null);
		
		panelScenarioPlanning = new RvPanelScenarioPlanning(this, null);
		
		JScrollPane panelScenarioPlanningScrollPane = new JScrollPane(panelScenarioPlanning);
		panelScenarioPlanningScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panelScenarioPlanningScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		panelScenarioPlanning.setScrollPane(panelScenarioPlanningScrollPane);
		
		// Unlike the task panel, the scenario panel takes its full planning height as preferred
		// height from the start, with the frame's width of 1000.
		planningFullHeight = panelScenarioPlanning.getPlanningFullHeight();
		dim = new Dimension(getWidth(), planningFullHeight);
		panelScenarioPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(verticalScrollUnitIncrement);
		
		panelScenarioPlanning.setPreferredSize(dim);

    	// build the toolbar
    	JToolBar toolbar = createToolBar();

    	// The FlowLayout passed here is replaced at once by a MigLayout: the tabs go in a growing
    	// row 0, the help button in a 35-pixel row 1, and row 2 stays empty.
    	JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

		centerPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));

    	m_tabbedPanes = new JTabbedPane();
		
    	// Each addTab is followed by recording its index under the same title. Inserting or
    	// reordering tabs means updating these numbers, or the help text will describe the wrong
    	// tab.
    	m_tabbedPanes.addTab("Planning", null, mainPanelPlanning, "planning tip");
    	m_tabbedPaneIdHashMap.put("Planning", 0);
		m_tabbedPanes.addTab("scenarioPlanning", null, panelScenarioPlanningScrollPane, "planning tip");
		m_tabbedPaneIdHashMap.put("scenarioPlanning", 1);
    	m_tabbedPanes.addTab("CoActivités", null, viewer, "coactivité tip");
    	m_tabbedPaneIdHashMap.put("CoActivités", 2);
    	m_tabbedPanes.addTab("Conflits de Mouvement", null, moveConflictViewer, "conflits de mouvement tip");
    	m_tabbedPaneIdHashMap.put("Conflits de Mouvement", 3);
    	m_tabbedPanes.addTab("Incohérences", null, inconsistencyViewer, "incohérences tip");
    	m_tabbedPaneIdHashMap.put("Incohérences", 4);
    	m_tabbedPanes.addTab("Volumes", null, volumeViewer, "volumes tip");
    	m_tabbedPaneIdHashMap.put("Volumes", 5);
    	m_tabbedPanes.addTab("Tâches", null, taskViewer, "tâches tip");
    	m_tabbedPaneIdHashMap.put("Tâches", 6);
		m_tabbedPanes.addTab("Scénarios", null, scenarioViewer, "scénarios tip");
		m_tabbedPaneIdHashMap.put("Scénarios", 7);
		m_tabbedPanes.addTab("Cinématiques", null, kinematicViewer, "cinématiques tip");
		m_tabbedPaneIdHashMap.put("Cinématiques", 8);
		m_tabbedPanes.addTab("Objets Animés", null,animatedObjectViewer, "Objets Animés tip");
		m_tabbedPaneIdHashMap.put("Objets Animés", 9);
		// Index 10 exists only when the extended feature is on. getPopupDescription has no branch
		// for it, so help for that tab shows only the heading.
		if (Feature.MY4D_EXTENDED.isAvailable()) {
            m_tabbedPanes.addTab("Objets Pilotés", null, remoteControlObjectViewer, "Objets Pilotés tip");
            m_tabbedPaneIdHashMap.put("Objets Pilotés", 10);
        }
		
		// Refreshes the help tooltip whenever the selected tab changes. The listener is added
		// after every tab, so the selection changes fired by addTab never reach it while
		// m_helpButton is still null.
		m_tabbedPanes.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{				
				m_helpButton.setToolTipText(getPopupDescription());
			}
		});
		
    	centerPanel.add(m_tabbedPanes, "cell 0 0,grow");
    	
		String iconName = ""; 
		String iconPath="";
		int iconSize = 32;
		
		// The help icon comes from a fixed resource folder rather than from configuration, and the
		// same image is used for all four button states.
		iconName="infos.png";
		iconPath="PROGRAMDATA/RESOURCES/icons/";
		String iconStd = iconName;
		String iconSelected = iconName;
		String iconHovered = iconName;
		String iconSelectedHovered = iconName;
		String actionCmd = null;
		// The tooltip is computed here for the tab selected at construction; the change listener
		// above replaces it later.
		RvTranslation tooltip = new RvTranslation(null, getPopupDescription());
		Action action = new AbstractAction("") {public void actionPerformed(ActionEvent e) {}};
				
		m_helpButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		m_helpButton.setSelected(false);		
    	
    	centerPanel.add(m_helpButton, "cell 0 1,grow");
    	
        // Converts the nanosecond period to whole milliseconds by integer division. About
        // 33,333,333 ns at 30 fps gives 33 ms, which serves both as the animation manager's step
        // and as the scheduler period.
        long dt = m_timeDelay / (long) 1E6;
        m_animationManager = new RvAnimationManager(dt);
        // Bounds are set from the active scenarios before the loop starts. The first tick
        // therefore sees the current date at the first scenario's start, or at the manager's own
        // start date when no scenario is active.
        setAnimationManagerBounds();
        
        // Gives the scheduler thread a fixed name so it can be identified among the application's
        // threads.
        ThreadFactory factory = new ThreadFactory()
        {

            @Override
            public Thread newThread(Runnable r)
            {
                Thread ret = new Thread(r);
                ret.setName("Adjust to viewer event thread");
                return ret;
            }
        };
        
        // A single-threaded scheduler runs m_animationManager every dt ms, starting at once. With
        // fixed-rate scheduling, a tick that overruns delays later ticks instead of overlapping
        // them. If a tick throws, the executor suppresses every later tick.
        ScheduledExecutorService s_gamingLoop = Executors.newSingleThreadScheduledExecutor(factory);
        s_gamingLoop.scheduleAtFixedRate(m_animationManager, 0L, dt, TimeUnit.MILLISECONDS);
        
        // The media player receives the animation manager and this frame; its toolbar button shows
        // it later.
        m_mediaPlayer = new RvMediaPlayer(m_animationManager, this, " Media Player");
        
        // Both timeline panels are registered with the animation manager, as is the clash manager
        // below when it applies.
        m_animationManager.register(getPanelPlanning());
        m_animationManager.register(getPanelScenarioPlanning());
        
		// clash
		RvProject activeProject = RvSelectionManager.getActiveProject();
		// Clash checking joins the animation only when the active project has a main campaign
		// octree. The active project itself must exist, since it is dereferenced directly.
		RvPointCloudOctree octree = activeProject.getMainCampaignOctree();
		if (octree != null)
		{
			RvClashManager rvClashManager = RvClashManager.getInstance();
			m_animationManager.register(rvClashManager);
		}
    	
    	// display elements
    	JPanel pane = new JPanel();
    	pane.setLayout(new BorderLayout());

    	// The string form of add places the components by BorderLayout constraint names: the
    	// toolbar on top and the tabs with the help button in the centre.
    	pane.add("North", toolbar);

    	pane.add("Center", centerPanel);

    	setContentPane(pane);
    	
    	m_tabbedPanes.getSelectedIndex();
    	
    	// Sets the preferred size to the current width and a height of 4000; the bounds set
    	// earlier are not changed here.
    	dim = new Dimension(getWidth(), 4000);
		setPreferredSize(dim);
		
		// Makes the frame focusable and asks for focus, so keyboard input can reach it.
		setFocusable(true);
		requestFocusInWindow();
	}
	
	/**
	 * Builds the help HTML for the selected tab: a heading, then groups of paragraphs separated by
	 * empty ones. The timeline tabs describe zoom and navigation gestures, and the browser tabs
	 * say which cells or rows open context menus. Each branch unboxes an Integer from
	 * m_tabbedPaneIdHashMap, so every title tested must have been put in the map. A tab without a
	 * branch gets only the heading, and m_tabbedPanes must exist before this is called.
	 */
	public String getPopupDescription()
	{

		String title = "Aide";
			
    	String content = "<HTML>";

	    content += "  <BODY>";
		// title is a literal here, so the heading is always written.
		if (title != null) {
            content += "<H2><font color=\"black\">" + title + "</H2></font>";
		}
		
		// Each else-if compares the same selected index with a different map entry; at most one
		// branch adds text.
		if(m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Planning")){		

			content += "<p>Pour changer de granularité:</p>";
			content += "<p>" + "- Ctrl + roulette souris." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Pour changer de granularité autour d'une position:</p>";
			content += "<p>" + "- Double Clic au niveau de la position." + "</p>";
			content += "<p>" + "- Ctrl + roulette souris." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Pour changer de granularité autour d'une activité:</p>";
			content += "<p>" + "- Sélectionner l'activité (Clic Gauche)." + "</p>";
			content += "<p>" + "- Ctrl + roulette souris." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Pour sélectionner une activité:</p>";
			content += "<p>" + "- Clic Gauche sur l'activité." + "</p>";
			content += "<p>" + "- Si présent, ses sucesseurs (trait discontinus) et prédecesseurs (traits continus) seront dessiner via des flèches." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Pour localiser et centrer la section d'une activité:</p>";
			content += "<p>" + "- Double clic Gauche sur l'activité." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Pour avoir des informations sur une activité:</p>";
			content += "<p>" + "- Survoler l'activité." + "</p>";
			content += "<p>" + "- Une bulle-info doit apparaître avec des informations sur l'activité." + "</p>";
			content += "<p>" + "" + "</p>";
		}
		
		else if(m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("scenarioPlanning")){		

			content += "<p>Pour changer de granularité:</p>";
			content += "<p>" + "- Ctrl + roulette souris." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Pour changer de granularité autour d'une position:</p>";
			content += "<p>" + "- Double Clic au niveau de la position." + "</p>";
			content += "<p>" + "- Ctrl + roulette souris." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Pour changer de granularité autour d'un scénario Element:</p>";
			content += "<p>" + "- Sélectionner le scénario Element (Clic Gauche)" + "</p>";
			content += "<p>" + "- Ctrl + roulette souris" + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Pour localiser et centrer la section d'un scénario ou scénario Element:</p>";
			content += "<p>" + "- Double clic Gauche sur le scénario ou scénario Element" + "</p>";
			content += "<p>" + "" + "</p>";
		}

		else if(m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("CoActivités")){
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des activités impliquées dans une coactivité :</p>";
			content += "<p>" + "- Clic Droit sur la cellule d'une \"activité1\" ou d'une \"activité2\"." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des volumes impliqués dans une coactivité :</p>";
			content += "<p>" + "- Clic Droit sur la cellule d'un \"volume1\" ou d'un \"volume2\"." + "</p>";
			content += "<p>" + "" + "</p>";

		}

		else if(m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Conflits de Mouvement")){

			content += "<p>Possibilité d'avoir accès au menu contextuel des scénarios impliqués dans un conflit de mouvement :</p>";
			content += "<p>" + "- Clic Droit sur la cellule d'une \"scénario1\" ou d'une \"scénario2\"." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des scénarioElement impliquées dans un conflit de mouvement :</p>";
			content += "<p>" + "- Clic Droit sur la cellule d'un \"scénarioElement1\" ou d'un \"scénarioElement2\"." + "</p>";
			content += "<p>" + "" + "</p>";
			
		}
		else if(m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Incohérences")){
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des activités impliquées dans une incohérence :</p>";
			content += "<p>" + "- Clic Droit sur la cellule d'un \"nom Source\"." + "</p>";
			content += "<p>" + "" + "</p>";

		}
		else if(m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Volumes")){
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des volumes/Items:</p>";
			content += "<p>" + "- Clic Droit sur une ligne d'un volume." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des activités liées aux volumes:</p>";
			content += "<p>" + "- Clic Droit sur une ligne d'une activité." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des coactivités liées à des activités:</p>";
			content += "<p>" + "- Clic Droit sur une ligne d'une coactivité." + "</p>";
			content += "<p>" + "" + "</p>";
		}
		else if(m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Tâches")){
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des Affaires:</p>";
			content += "<p>" + "- Clic Droit sur une ligne d'une affaire." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des activités liées aux affaires:</p>";
			content += "<p>" + "- Clic Droit sur une ligne d'une activité." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des scénarios attachés à des activités:</p>";
			content += "<p>" + "- Clic Droit sur une ligne d'un scénario." + "</p>";
			content += "<p>" + "" + "</p>";
		}
		else if(m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Scénarios")){
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des scénarios:</p>";
			content += "<p>" + "- Clic Droit sur la cellule \"Nom\" d'un scénario." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des activités liées aux scénarios:</p>";
			content += "<p>" + "- Clic Droit sur la cellule \"Tâche\" d'un scénario." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des scénarioElements attachés aux scénarios:</p>";
			content += "<p>" + "- Clic Droit sur la cellule \"Nom\" d'un scénarioElement." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des objets animés attachés aux scénarioElements:</p>";
			content += "<p>" + "- Clic Droit sur la cellule \"Objet Animé\" d'un scénarioElement." + "</p>";
			content += "<p>" + "" + "</p>";
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des cinématiques attachées aux scénarioElements:</p>";
			content += "<p>" + "- Clic Droit sur la cellule \"Cinématique\" d'un scénarioElement." + "</p>";
			content += "<p>" + "" + "</p>";
		}
		
		else if(m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Cinématiques")){
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des cinématiques:</p>";
			content += "<p>" + "- Clic Droit sur une ligne d'une cinématique." + "</p>";
			content += "<p>" + "" + "</p>";

		}
		else if(m_tabbedPanes.getSelectedIndex() == m_tabbedPaneIdHashMap.get("Objets Animés")){
			
			content += "<p>Possibilité d'avoir accès au menu contextuel des objets animés/Items:</p>";
			content += "<p>" + "- Clic Droit sur une ligne d'un objet animé." + "</p>";
			content += "<p>" + "" + "</p>";

		}

		// The document is closed the same way whether or not a branch matched.
		content += "  </BODY>";			

		content += "</HTML>";
		
		return content;
	}
	
	/**
	 * Builds the horizontal, non-floating toolbar. Most buttons take their icon folder and file
	 * name from configuration keys through getIconPath and getIconName, use one image for all four
	 * states, and wrap an Action. The file actions share a pattern: choose files with accept-all
	 * turned off, read or write through the planning inside try-with-resources, log exceptions
	 * with Rvlog, post a notification, then call setVisible(true) on this frame. Buttons guarded
	 * by MY4D_EXTENDED are added only if the feature is available when the toolbar is built.
	 */
	private JToolBar createToolBar()
	{
        JToolBar toolbar = new JToolBar(javax.swing.SwingConstants.HORIZONTAL);
        toolbar.setFloatable(false);

        // define refs
        RvMy4DModule thisFrame = this;

        int iconSize = 32;
		
		// Stick Frams On Top
		{
			// The always-on-top toggle uses fixed images: gray for off and green for on.
			String iconPath = "DAC/ICONS/";
			
			String iconStd = "pin_gray.png";
			String iconSelected = "pin_green.png";
			String iconHovered = "pin_gray.png";
			String iconSelectedHovered = "pin_green.png";
			String actionCmd = null;
			RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.stickframe");		
			// Swing changes the radio button's selection before firing its action, so the frame's
			// always-on-top state follows the button's new state.
			Action action = new AbstractAction("") { public void actionPerformed(ActionEvent e) { thisFrame.setAlwaysOnTop(btn_StickFrameOnTop.isSelected());} };

			btn_StickFrameOnTop = ButtonFeatures.createRadioButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			// The button starts in the frame's current always-on-top state.
			btn_StickFrameOnTop.setSelected(thisFrame.isAlwaysOnTop());		
			
			toolbar.add(btn_StickFrameOnTop);		
		}
		{
			// A disabled button with empty text and icons; it takes a slot in the bar but cannot
			// be clicked.
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, "", "", "", "", "", "", null, null, 32);
			
			button.setEnabled(false);
			
			toolbar.add(button);
			
		}
	
		// Import planning 4D
		{
			// ICON_IMPORT must be configured, because both lookups dereference its value.
			String iconName = getIconName("ICON_IMPORT"); 
			String iconPath = getIconPath("ICON_IMPORT");
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered = iconName;
			String iconSelectedHovered = iconName;
			String actionCmd = null;
			RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.planningImport");
			Action action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
					
					// choose a planning file
					RvFileChooser fdialog = new RvFileChooser();
					// set title
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					// set selection mode to files only
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// disable the "All files" option.
					fdialog.setAcceptAllFileFilterUsed(false);
					// define filters
					fdialog.addChoosableFileFilter(filter_My4DPlanning);
					// Setting the filter as well as adding it makes the planning filter the active
					// choice when the dialog opens.
					fdialog.setFileFilter(filter_My4DPlanning);
					
					// show dialog
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));
					//if returned ok, open
					if (returnValue == JFileChooser.APPROVE_OPTION)
					{
						// loadPlanning imports and recompiles, and its result becomes
						// m_bIsPlanningLoaded. The frame is shown after every approved import,
						// whether or not the load succeeded.
						m_bIsPlanningLoaded = loadPlanning(fdialog.getSelectedFile().getAbsolutePath());
						setVisible(true);
					}
				}
			};  
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
		
        // Import Donnees
		{
			String iconName = getIconName("ICON_IMPORT_MY4D"); 
			String iconPath = getIconPath("ICON_IMPORT_MY4D");
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered = iconName;
			String iconSelectedHovered = iconName;
			String actionCmd = null;
			RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.dataImport");
			Action action = new AbstractAction("") 		{
					
				// Lombok's SneakyThrows lets checked exceptions leave actionPerformed without a
				// throws clause; exceptions inside the try below are caught and logged instead.
				@SneakyThrows
				public void actionPerformed(ActionEvent e) { 
					
					// The active site structure is read before the dialog opens and is passed to
					// readBinary.
					RvSiteStructure activeSiteStructure = RvSelectionManager.getActiveSiteStructure();
					// choose a My4D data file
					RvFileChooser fdialog = new RvFileChooser();
					// set title
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					// set selection mode to files only
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// disable the "All files" option.
					fdialog.setAcceptAllFileFilterUsed(false);
					// define filters
					fdialog.addChoosableFileFilter(filter_My4DData);
					fdialog.setFileFilter(filter_My4DData);
					
					// show dialog
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));
					//if returned ok, open
					if (returnValue == JFileChooser.APPROVE_OPTION)
					{
						String filePath = fdialog.getSelectedFile().getAbsolutePath();
						
				        // try-with-resources closes the file stream even when reading fails; the
				        // counting wrapper around it is not closed separately.
				        try (FileInputStream os = new FileInputStream(filePath)) {
				        	CountingDataInputStream data_in = new CountingDataInputStream(os);
				        	// The import runs only when the task panel exists. The hovered
				        	// notification is posted first, then readBinary and compile run on the
				        	// thread that fired the action.
				        	if (m_panelPlanning != null) {
				        		MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
								IRvNotification maNotif =  mySurveyNotificationsManager.createAndAddNotification("Import MY4D en cours ... (Cette action peut prendre plusieurs minutes)");
				        		mySurveyNotificationsManager.makeNotificationHover(maNotif);
				        		// readBinary's result replaces m_bIsPlanningLoaded, and compile
				        		// runs whatever that result is. An exception from either skips the
				        		// remaining steps and is logged below.
				        		m_bIsPlanningLoaded = m_my4DPlanning.readBinary(data_in, null, activeSiteStructure);
				        		m_my4DPlanning.compile(RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS, RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2, RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS,
										RvPanelTaskPlanning.BUSINESS_LINE_SIZE, RvPanelTaskPlanning.ACTIVITY_LINE_SIZE, RvPanelTaskPlanning.ICONE_SIZE);
				        	}
				        } 
						catch (Exception e1) {
							Rvlog.logger.error("Error in importing planning 4D : " + Rvlog.toString(e1));
						}
						
						setVisible(true);
					}
				}
				};  
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
		
		// Export delta
		{
			String iconName = getIconName("ICON_EXPORT"); 
			String iconPath = getIconPath("ICON_EXPORT");
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered = iconName;
			String iconSelectedHovered = iconName;
			String actionCmd = null;
			RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.deltaExport");
			Action action = new AbstractAction("") 		{
					
				@SneakyThrows
				public void actionPerformed(ActionEvent e) { 
					
					// choose the export file
					RvFileChooser fdialog = new RvFileChooser();
					// set title
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					// set selection mode to files only
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// disable the "All files" option.
					fdialog.setAcceptAllFileFilterUsed(false);
					// define filters
					fdialog.addChoosableFileFilter(filter_ExportCSV);
					fdialog.addChoosableFileFilter(filter_ExportTxt);
					fdialog.setFileFilter(filter_ExportCSV);
					
					// show dialog
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.export"));
					//if returned ok, write
					if (returnValue == JFileChooser.APPROVE_OPTION)
					{
						String filePath = fdialog.getSelectedFile().getAbsolutePath();
						
						// The extension comes from the filter left selected: description CSV gives
						// csv, anything else gives txt. For a typed name report with CSV chosen,
						// the path becomes report.csv; report.CSV stays as it is, because the
						// check lowercases the path first.
						String ext = fdialog.getFileFilter().getDescription().equals("CSV")?"csv":"txt";
						
						// The extension is appended unless the user typed it.
						if (!filePath.toLowerCase().endsWith("." + ext))
							filePath += "." + ext;
				        // Opening the path with FileOutputStream replaces any existing file. The
				        // helper writes the column-name header first, then each task of the
				        // planning's task map writes its own row.
				        try (FileOutputStream os = new FileOutputStream(filePath)) {
				        	DataOutputStream data_out = new DataOutputStream(os);
				        	RvMy4DHelper.csvFileWriter(data_out, m_my4DPlanning.getColumnNames());
				            for (Map.Entry<String, My4DTask> mapentry : m_my4DPlanning.getTaskHashMap().entrySet()) {
				            	String key = mapentry.getKey();
				            	My4DTask task = mapentry.getValue();
				            	task.csvFileWriter(data_out);
				            }
				            // Closing the data stream also closes the file stream, so the close
				            // done by try-with-resources afterwards has no further effect.
				            data_out.flush();
				            data_out.close();
				            // The completion notice is posted only after the writes succeed; on an
				            // exception, only the log entry is made.
				            MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
							IRvNotification maNotif =  mySurveyNotificationsManager.createAndAddNotification("Export delta avec le planning initial done");
			        		mySurveyNotificationsManager.makeNotificationHover(maNotif);
				        } 
						catch (Exception e1) {
							Rvlog.logger.error("Error in: Exporter le delta avec le planning 4D initial : " + Rvlog.toString(e1));
						}
						
						setVisible(true);
					}
				}
				};  
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
		
		// Export Errors
		{
			String iconName = getIconName("ICON_ERROR_EXPORT"); 
			String iconPath = getIconPath("ICON_ERROR_EXPORT");
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered = iconName;
			String iconSelectedHovered = iconName;
			String actionCmd = null;
			RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.errorsExport");
			Action action = new AbstractAction("") 		{
					
				@SneakyThrows
				public void actionPerformed(ActionEvent e) { 
					
					// choose the export file
					RvFileChooser fdialog = new RvFileChooser();
					// set title
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					// set selection mode to files only
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// disable the "All files" option.
					fdialog.setAcceptAllFileFilterUsed(false);
					// define filters
					fdialog.addChoosableFileFilter(filter_ExportCSV);
					fdialog.addChoosableFileFilter(filter_ExportTxt);
					fdialog.setFileFilter(filter_ExportCSV);
					
					// show dialog
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.export"));
					//if returned ok, write
					if (returnValue == JFileChooser.APPROVE_OPTION)
					{
						String filePath = fdialog.getSelectedFile().getAbsolutePath();
						// Same extension rule as the delta export: CSV gives .csv, any other
						// filter gives .txt, and an extension already typed is kept.
						String ext = fdialog.getFileFilter().getDescription().equals("CSV")?"csv":"txt";
						if (!filePath.toLowerCase().endsWith("." + ext))
							filePath += "." + ext;
				        try (FileOutputStream os = new FileOutputStream(filePath)) {
				        	DataOutputStream data_out = new DataOutputStream(os);
				        	// The helper writes to the stream first; then each inconsistency in
				        	// the inconsistency structure's list appends its own rows, in list
				        	// order.
				        	RvMy4DHelper.inconsistencyExport(data_out);
				        	
				        	ArrayList<RvMy4DInconsistencyElement> inconsistencyList = m_my4DPlanning.getInconsistencyStructure().getInconsistencyList();				        	
				        	for(RvMy4DInconsistencyElement inconsistency: inconsistencyList)
				        		inconsistency.csvFileWriter(data_out);
					        
				            data_out.flush();
				            data_out.close();
				        	// Posted only when every write has succeeded.
				        	MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
							IRvNotification maNotif =  mySurveyNotificationsManager.createAndAddNotification("Export des erreurs done");
			        		mySurveyNotificationsManager.makeNotificationHover(maNotif);
				        } 
						catch (Exception e1) {
							Rvlog.logger.error("Error in exporting 4D errors: " + Rvlog.toString(e1));
						}
						
						setVisible(true);
					}
				}
				};  
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
		
		// Export Donnees
		{
			String iconName = getIconName("ICON_EXPORT_MY4D"); 
			String iconPath = getIconPath("ICON_EXPORT_MY4D");
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered = iconName;
			String iconSelectedHovered = iconName;
			String actionCmd = null;
			RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.dataExport");
			Action action = new AbstractAction("") 		{
					
				@SneakyThrows
				public void actionPerformed(ActionEvent e) { 
					
					// choose the export file
					RvFileChooser fdialog = new RvFileChooser();
					// set title
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					// set selection mode to files only
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// disable the "All files" option.
					fdialog.setAcceptAllFileFilterUsed(false);
					// define filters
					fdialog.addChoosableFileFilter(filter_My4DData);
					fdialog.setFileFilter(filter_My4DData);
					
					// show dialog
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.export"));
					//if returned ok, write
					if (returnValue == JFileChooser.APPROVE_OPTION)
					{
						// site.MY4D is kept unchanged, while site becomes site.my4D.
						String filePath = fdialog.getSelectedFile().getAbsolutePath();
						// ".my4D" is appended unless the name already ends with it.
						if (!filePath.toLowerCase().endsWith(".my4d"))
							filePath += ".my4D";
				        try (FileOutputStream os = new FileOutputStream(filePath)) {
				        	// The counting stream wraps the file stream; try-with-resources closes
				        	// only the file stream.
				        	CountingDataOutputStream data_out = new CountingDataOutputStream(os);
				        	{
				        		MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
								IRvNotification maNotif =  mySurveyNotificationsManager.createAndAddNotification("Export MY4D en cours ... (Cette action peut prendre plusieurs minutes)");
				        		mySurveyNotificationsManager.makeNotificationHover(maNotif);
				        	}
				        	// writeBinary receives two fixed version strings, nulls and false for
				        	// its other options. The done notification and the info log come only
				        	// after it returns normally.
				        	m_my4DPlanning.writeBinary(data_out, "v1.2", "v1.4", null, false, null, null);
							Rvlog.logger.info("Export MY4D done");
							{
								MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
								IRvNotification maNotif =  mySurveyNotificationsManager.createAndAddNotification("Export MY4D done");
			        			mySurveyNotificationsManager.makeNotificationHover(maNotif);
							}
				        } 
						catch (Exception e1) {
							Rvlog.logger.error("Error in exporting planning 4D : " + Rvlog.toString(e1));
						}
						
						setVisible(true);
					}
				}
				};  
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
		
		// Edit date
		{
			String iconName = getIconName("ICON_CLOCK"); 
			String iconPath = getIconPath("ICON_CLOCK");
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered = iconName;
			String iconSelectedHovered = iconName;
			String actionCmd = null;
			RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.date");
			Action action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
					// The picker's date is read right after the picker is constructed and given to
					// both timeline panels, so both show the same moment; repaint then redraws the
					// frame.
					RvDateTimePicker dateTimePicker = new RvDateTimePicker(JFrame.DISPOSE_ON_CLOSE);
					m_panelPlanning.setCalendar(dateTimePicker.getDate());
					panelScenarioPlanning.setCalendar(dateTimePicker.getDate());
					
					repaint();
				}
			};  
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
		
		// Import kinematics
		{
			String iconName = getIconName("ICON_KINEMATIC"); 
			String iconPath = getIconPath("ICON_KINEMATIC");
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered = iconName;
			String iconSelectedHovered = iconName;
			String actionCmd = null;
			RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.kinematicImport");
			Action action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
					
					// choose kinematic files
					RvFileChooser fdialog = new RvFileChooser();
					// set title
					fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
					// set selection mode to files only
					fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// disable the "All files" option.
					fdialog.setAcceptAllFileFilterUsed(false);
					// select multiple files
					fdialog.setMultiSelectionEnabled(true);
					// define filters
					fdialog.addChoosableFileFilter(filter_kinematic);
					fdialog.setFileFilter(filter_kinematic);
					
					// show dialog
					int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));
					//if returned ok, open
					if (returnValue == JFileChooser.APPROVE_OPTION)
					{
						// Multi-selection is on, so the files are imported one after another, each
						// by its absolute path, with one completion notification per file.
						File[] files = fdialog.getSelectedFiles();
						
						for(File file : files){
							m_my4DPlanning.importKinematic(file.getAbsolutePath());
							MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
							IRvNotification maNotif =  mySurveyNotificationsManager.createAndAddNotification("Import Cinématique done");
		        			mySurveyNotificationsManager.makeNotificationHover(maNotif);
						}
						setVisible(true);
					}
				}
			};  
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
		// The extended imports read binary streams rather than paths and are added only when
		// MY4D_EXTENDED is available.
		if (Feature.MY4D_EXTENDED.isAvailable()) {
			// Import kinematics extended
			{
				String iconName = getIconName("ICON_KINEMATIC");
				String iconPath = getIconPath("ICON_KINEMATIC");
				String iconStd = iconName;
				String iconSelected = iconName;
				String iconHovered = iconName;
				String iconSelectedHovered = iconName;
				String actionCmd = null;
				RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.kinematicImport2");
				Action action = new AbstractAction("") {
					@SneakyThrows
					public void actionPerformed(ActionEvent e) {

						// choose kinematic files
						RvFileChooser fdialog = new RvFileChooser();
						// set title
						fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
						// set selection mode to files only
						fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
						// disable the "All files" option.
						fdialog.setAcceptAllFileFilterUsed(false);
						// select multiple files
						fdialog.setMultiSelectionEnabled(true);
						// define filters
						fdialog.addChoosableFileFilter(filter_kinematic);
						fdialog.setFileFilter(filter_kinematic);

						// show dialog
						int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));
						//if returned ok, open
						if (returnValue == JFileChooser.APPROVE_OPTION) {
							File[] files = fdialog.getSelectedFiles();

							for (File file : files) {
								String filePath = file.getAbsolutePath();
								try (FileInputStream os = new FileInputStream(filePath)) {
									CountingDataInputStream data_in = new CountingDataInputStream(os);
									if (m_panelPlanning != null) {
										// Each file's result overwrites m_bIsPlanningLoaded, so
										// after several files it holds the last file's result. A
										// file that throws is logged, and the loop moves on to the
										// next.
										m_bIsPlanningLoaded = m_my4DPlanning.importKinematic(data_in, null);
										MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
										IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Import Cinématique done");
										mySurveyNotificationsManager.makeNotificationHover(maNotif);
									}
								} catch (Exception e1) {
									Rvlog.logger.error("Error in importing kinematic 4D : " + Rvlog.toString(e1));
								}
							}
							setVisible(true);
						}
					}
				};
				JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
				toolbar.add(button);
			}

			// Import scenarios
			{
				String iconName = getIconName("ICON_KINEMATIC");
				String iconPath = getIconPath("ICON_KINEMATIC");
				String iconStd = iconName;
				String iconSelected = iconName;
				String iconHovered = iconName;
				String iconSelectedHovered = iconName;
				String actionCmd = null;
				RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.scenarioImport");
				Action action = new AbstractAction("") {
					@SneakyThrows
					public void actionPerformed(ActionEvent e) {

						// choose scenario files
						RvFileChooser fdialog = new RvFileChooser();
						// set title
						fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
						// set selection mode to files only
						fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
						// disable the "All files" option.
						fdialog.setAcceptAllFileFilterUsed(false);
						// select multiple files
						fdialog.setMultiSelectionEnabled(true);
						// define filters
						fdialog.addChoosableFileFilter(filter_Scenario);
						fdialog.setFileFilter(filter_Scenario);

						// show dialog
						int returnValue = fdialog.showDialog(thisFrame, RvTranslation.getString("RvElementGCFrame.ttc.import"));
						//if returned ok, open
						if (returnValue == JFileChooser.APPROVE_OPTION) {
							File[] files = fdialog.getSelectedFiles();

							for (File file : files) {
								String filePath = file.getAbsolutePath();
								try (FileInputStream os = new FileInputStream(filePath)) {
									CountingDataInputStream data_in = new CountingDataInputStream(os);
									if (m_panelPlanning != null) {
										// Same per-file pattern for scenarios: the last file's
										// result stays in m_bIsPlanningLoaded, and a failing file
										// is logged and skipped.
										m_bIsPlanningLoaded = m_my4DPlanning.importScenario(data_in, null);
										MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
										IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification("Import scénario done");
										mySurveyNotificationsManager.makeNotificationHover(maNotif);
									}
								} catch (Exception e1) {
									Rvlog.logger.error("Error in: Import d'un scénario : " + Rvlog.toString(e1));
								}
							}
							setVisible(true);
						}
					}
				};
				JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
				toolbar.add(button);
			}
		}
		
		// Create kinematic
		{
			String iconName = getIconName("ICON_KINEMATIC_EDITION"); 
			String iconPath = getIconPath("ICON_KINEMATIC_EDITION");
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered = iconName;
			String iconSelectedHovered = iconName;
			String actionCmd = null;
			RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.kinematicCreation");
			Action action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
					// Opens the kinematic editor on this planning; it is made visible, then
					// packed, and the frame repaints.
					My4DKinematicSmartEditionPanel panel = new My4DKinematicSmartEditionPanel(m_my4DPlanning, null);
					panel.setVisible(true);
					panel.pack();
					repaint();
				}
			};  
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
		
		// Create scenario
		{
			String iconName = getIconName("ICON_SCENARIO"); 
			String iconPath = getIconPath("ICON_SCENARIO");
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered = iconName;
			String iconSelectedHovered = iconName;
			String actionCmd = null;
			RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.scenarioCreation");
			Action action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
					
					// A scenario needs at least one transformable item and at least one kinematic.
					// When either list is empty, the message names each missing kind instead of
					// opening the dialog, and with both empty the two sentences are joined by a
					// line break.
					if(m_my4DPlanning.getTransformableItemList().size()!=0 && m_my4DPlanning.getKinematics().size()!=0){
						My4DScenarioEdition_Dialog panel = new My4DScenarioEdition_Dialog("Créer un scénario", thisFrame, null);
						// The dialog is registered on the planning so it receives planning events
						// while it is in use.
						m_my4DPlanning.addListener(panel);
	
						panel.setVisible(true);
						panel.pack();
						repaint();
					}
					else{
						JOptionPane jif = new JOptionPane();
						String txt="";
						if(m_my4DPlanning.getTransformableItemList().size()==0)
							txt+="Aucun objet animé n'a été défini, veuillez en définir avant de créer un scénario.";
						if(m_my4DPlanning.getKinematics().size()==0)
							txt+="\nAucune cinématique n'a été crée, veuillez en créer avant de créer un scénario.";
						jif.showMessageDialog(thisFrame, txt,"Information", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			};  
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			toolbar.add(button);
		}
		
        // Export scenario VR
		{
	    	String iconName = getIconName("ICON_VR"); 
			String iconPath = getIconPath("ICON_VR");
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered = iconName;
			String iconSelectedHovered = iconName;
			String actionCmd = null;
			RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.vrExport");
		    Action action = new AbstractAction("") {
		        public void actionPerformed(ActionEvent e) {
		        	// Delegates the VR export to the planning, passing this frame as the parent
		        	// window.
		        	m_my4DPlanning.exportScenarioVR(thisFrame);
		        }
		    };
		    
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
	        
			toolbar.add(button);
		}
		
        // open m_mediaPlayer Button
		{
	    	String iconName = getIconName("ICON_PLAY"); 
			String iconPath = getIconPath("ICON_PLAY");
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered = iconName;
			String iconSelectedHovered = iconName;
			String actionCmd = null;
			RvTranslation tooltip = new RvTranslation("RvMy4DModule.toolbar.mediaPlayer");
		    Action action = new AbstractAction("") {
		        public void actionPerformed(ActionEvent e) {

		        	// Showing the player also recomputes the animation bounds, so scenarios
		        	// activated since construction are taken into account and playback restarts at
		        	// the first one.
		        	m_mediaPlayer.setVisible(true);
		        	setAnimationManagerBounds();
		        }
		    };
		    
			JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
	        
			toolbar.add(button);
		}

        return toolbar;
    } // createToolBar  

	/**
	 * Plain Swing button with text, tooltip and listener; the toolbar above builds its buttons
	 * through ButtonFeatures instead.
	 */
	private static JButton createButton(String title, String tooltip, ActionListener action)
	{

		JButton button = new JButton(title);
		button.setToolTipText(tooltip);
		button.addActionListener(action);

		return button;
	}
	
	/**
	 * Sets the animation window from the active scenarios. With none, both ends collapse to the
	 * manager's current start date; otherwise they run from the planning's first scenario start to
	 * its last scenario end. The current and start play dates are then both reset to the first
	 * end, so each call rewinds playback, and the frame repaints.
	 */
	public void setAnimationManagerBounds()
	{
		ArrayList<My4DynScenario> actifScenario = getMy4DPlanning().getActifScenarios();
		
		m_animationManager.setFirstScenarioStartDate(actifScenario.size() ==0?m_animationManager.getStartGamePlayDate():getMy4DPlanning().getFirstScenarioStartDate());
		m_animationManager.setLastScenarioStartDate(actifScenario.size() ==0?m_animationManager.getStartGamePlayDate():getMy4DPlanning().getLastScenarioEndDate());
		// The current play date is set before the start play date, both from the first-scenario
		// date stored just above.
		m_animationManager.setCurrentGamePlayDate(m_animationManager.getFirstScenarioStartDate().getTime());
		m_animationManager.setStartGamePlayDate(m_animationManager.getFirstScenarioStartDate().getTime());
		
		repaint();
	}
	
	/**
	 * Imports a text planning file into the planning and, when the task panel exists, recompiles
	 * it with the panel's layout constants. It returns importPlanning2's result unchanged, and
	 * compile runs even when that result is false.
	 */
	public boolean loadPlanning(String filePath)
	{
		
		boolean res = false;
		res = m_my4DPlanning.importPlanning2(filePath);
		if (m_panelPlanning != null) {
			m_my4DPlanning.compile( RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS, RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2, RvPanelTaskPlanning.VERTICAL_HEARDER_LINE_POS,
					RvPanelTaskPlanning.BUSINESS_LINE_SIZE, RvPanelTaskPlanning.ACTIVITY_LINE_SIZE, RvPanelTaskPlanning.ICONE_SIZE);
		}
		return res;
	}

	/**
	 * Opens a separate window with one row per coactivity stored under the CoActivity key of the
	 * given object, plus a checkbox column. Pressing Show displays the first volume item of each
	 * checked coactivity in the viewer and closes the window. concernedObject must be an
	 * RvConfigurationManager holding an ArrayList of coactivity elements under that key.
	 */
	public void openCoactivty(Object concernedObject) {
		
		System.out.println("openCoactivty!!!!!");
		
		RvConfigurationManager mgr = (RvConfigurationManager)concernedObject;
		ArrayList<RvMy4DCoActivityElement> coACtivityList = (ArrayList<RvMy4DCoActivityElement>)mgr.getConfigurationItem("CoActivity");

		String[] columnNames = {"CoActivity Name","Activity 1","Activity 2", "Item 1", "Item2", "Show"};
		DefaultTableModel m_model = new DefaultTableModel(null, columnNames );

		final JFrame frame = new JFrame("Fenetre de Linkage Item/Activity");

		// Column classes make JTable draw and edit column 5 as a checkbox and the first five as
		// text; indexes beyond 5 also report Boolean.
		final JTable table = new JTable(m_model){// For Checkboxes Columns
			private static final long serialVersionUID = 1L;
			@Override
			public Class<?> getColumnClass(int column) {
				switch (column) {
					case 0:return String.class;
					case 1:return String.class;
					case 2:return String.class;
					case 3:return String.class;
					case 4:return String.class;
					case 5:return Boolean.class;
					default:return Boolean.class;
				}
			}};

		// The window's size at pack comes mostly from the panel's 1000 by 1000 preferred size set
		// below.
		table.setPreferredScrollableViewportSize(table.getPreferredSize());
		JScrollPane scrollPane = new JScrollPane(table);
		JButton bouton = new JButton("Show");
		bouton.addActionListener(e -> {

			for (int i1 = 0; i1 < m_model.getRowCount(); i1++) {
				// Row i matches coACtivityList index i, because rows are added in list order and
				// this table has no row sorter. Every checked row is shown in turn; the first one
				// disposes the window, and the loop still continues through the remaining rows.
				boolean bLink = (Boolean)m_model.getValueAt(i1, 5);

				if (bLink) {
					RvDEItem item = coACtivityList.get(i1).getVolumeList().get(0).getItem();
					m_appState.showElementInPov(item, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
					frame.dispose();
				}
			}

		});


		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add("Center", scrollPane);
		panel.add("North", bouton);
		panel.setPreferredSize(new Dimension(1000, 1000));



		// Each coactivity needs at least two activities, each with a parent, and at least one
		// volume. When there is only one volume, the second item column repeats it: with a single
		// volume A, both item columns show A's name.
		for (int i = 0; i < coACtivityList.size(); i++)
		{

			RvMy4DCoActivityElement coActivity = coACtivityList.get(i);
			RvMy4DActivityNode activity = coActivity.getActivityList().get(0);
			RvMy4DActivityNode activity2 = coActivity.getActivityList().get(1);
			Object[] data = {coActivity.getName(), activity.getParent().getName() + " " + activity.getName(), activity2.getParent().getName() + " " + activity2.getName(), coActivity.getVolumeList().get(0).getItem().getName(), coActivity.getVolumeList().size() >= 2 ? coActivity.getVolumeList().get(1).getItem().getName() : coActivity.getVolumeList().get(0).getItem().getName(), false};

			m_model.addRow(data);
		}
		frame.add(panel);
		frame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setLocation(150, 150);
		frame.setVisible(true);

	}

	/**
	 * After a planning import, copies the year, month, day, hour, minute and second of the
	 * planning start into the task panel's own calendar; milliseconds are left unchanged. It then
	 * sets the panel's preferred height to its full planning height and revalidates so the scroll
	 * pane takes the new range. The planning start date must not be null here.
	 */
	@Override
	public void planningImported(RvMy4DPlanningEvent e)
	{
		Calendar planningStartDate = m_my4DPlanning.getDateStart();
		int hour = planningStartDate.get(Calendar.HOUR_OF_DAY);
		int minute = planningStartDate.get(Calendar.MINUTE); 
		int second = planningStartDate.get(Calendar.SECOND);
		int year = planningStartDate.get(Calendar.YEAR);
		int month = planningStartDate.get(Calendar.MONTH);
		int day = planningStartDate.get(Calendar.DAY_OF_MONTH);
		
		Calendar planningCal = m_panelPlanning.getCalendar();
		planningCal.set(year, month, day, hour, minute, second);
		
		int planningFullHeight = m_panelPlanning.getPlanningFullHeight();
		Dimension dim = new Dimension(getWidth(), planningFullHeight);
		m_panelPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(verticalScrollUnitIncrement);
		m_panelPlanning.setPreferredSize(dim);

		m_panelPlanning.revalidate();
	}

	/**
	 * Left empty, as are the other handlers below except my4DDataImported. The browsers and
	 * structures registered on the planning in the constructor receive these events as well.
	 */
	@Override
	public void activityModified(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void structureModified(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e)
	{
		
	}

	/**
	 * Same calendar copy and resizing as planningImported, after a binary data import. A missing
	 * planning start falls back to the current time, so the panel's calendar is still set.
	 */
	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e)
	{
		Calendar planningStartDate = m_my4DPlanning.getDateStart();
		
		if(planningStartDate==null)
			planningStartDate = Calendar.getInstance();
		
		int hour = planningStartDate.get(Calendar.HOUR_OF_DAY);
		int minute = planningStartDate.get(Calendar.MINUTE); 
		int second = planningStartDate.get(Calendar.SECOND);
		int year = planningStartDate.get(Calendar.YEAR);
		int month = planningStartDate.get(Calendar.MONTH);
		int day = planningStartDate.get(Calendar.DAY_OF_MONTH);
		
		Calendar planningCal = m_panelPlanning.getCalendar();
		planningCal.set(year, month, day, hour, minute, second);
		
		int planningFullHeight = m_panelPlanning.getPlanningFullHeight();
		Dimension dim = new Dimension(getWidth(), planningFullHeight);
		m_panelPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(verticalScrollUnitIncrement);
		
		m_panelPlanning.setPreferredSize(dim);

		m_panelPlanning.revalidate();
	}

	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e)
	{
		
	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e)
	{
		
	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e)
	{
		
	}

	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e)
	{
		
	}

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e)
	{
		
	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e)
	{
		
	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e)
	{}

	@Override
	public void itemModified(RvMy4DPlanningEvent e)
	{}

	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e)
	{
		
	}

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e)
	{

	}

    @Override
    public void remoteControlObjectCreated(RvMy4DPlanningEvent e)
    {

    }

    @Override
    public void remoteControlObjectModified(RvMy4DPlanningEvent e)
    {

    }

    @Override
    public void remoteControlObjectDeleted(RvMy4DPlanningEvent e)
    {

    }

    @Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e)
	{

	}
}
