/*
 * Builds and runs the Swing window that lists anchor plates, rails and sleeves. It shows the
 * selected element in a 3D view and in a generic panel, and it launches import, detection,
 * fitting, refresh and Excel export on those elements. The constructor creates one
 * RvElementGCStructure, browser and filter box per family and records each bundle in the static
 * RvDUS.elementGCStructures list, which the toolbar actions later scan to collect items. Detection
 * runs through an RvTaskManager whose progress events come back to fireEvent, where they become
 * progress-bar, message and panel updates posted to the event thread. Selection and shape changes
 * reach the two 3D canvases through the acknowledge methods, and dispose removes the listener
 * registrations made in the constructor.
 */
package orys.view.platines;

import algo.detection.RvDetectionFactory;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import octree.RvOctreeContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import orys.io.RvIoElementGC;
import orys.object.RvElementGCItem;
import orys.object.RvHoleItem;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvDACOptionsDialog;

import pov.StationType;

import settings.RvGraphicalSettings;

import tasks.taskmanager.RvTaskManager;
import tasks.taskmanager.RvTaskManagerEvent;
import tasks.taskmanager.RvTaskManagerListener;

import util.HyperPath;
import util.RvFileChooser;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.ButtonFeatures;
import util.components.FileDrop;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.components.dialogs.RvMultiCheckBoxDialog;
import util.components.dialogs.RvMultiSliderDialog;
import util.components.dialogs.RvResultDialog;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.threed.RvPanel3D;

/**
 * Frame listing the DAC elements (anchor plates, rails, sleeves).
 *
 * The left area holds one browser per family; the right area displays the 3D view and the compliance panel on top,
 * and the generic panel of the selected element below.
 */
@SuppressWarnings("serial")
public class RvElementGCFrame extends JFrame implements RvTaskManagerListener, IEventConsumer
{
	/**
	 * Custom key handed to the front 3D panel through setCustomKey in the constructor.
	 */
	public static final String key_elementGcView3D = "ELEMENTS_GC_3D_VIEW";

	public static final int neighborPointsIndexInMiscGroupTG = 0;
	/**
	 * Set by each constructor call to the newest frame; manageDroppedInputPath and
	 * createDefaultExportFolder use it as the parent component of their dialogs.
	 */
	private static RvElementGCFrame s_current;

	public static RvElementGCFrame getCurrent()
	{
		return s_current;
	}

	private RvPanel3D m_panel3D;

	/**
	 * Export options dialog, created on the first export click and then kept, so every later
	 * export reuses the same instance.
	 */
	private RvDACOptionsDialog m_optionDialog;

	/**
	 * Used by the import file chooser; the .orys filter is only added, and made the default, when
	 * the application state flag isoldConfigOrysFile is set.
	 */
	private static final FileFilter filter_ORYS = new FileNameExtensionFilter("Eléments GC (TéléDUS)", "orys");
	private static final FileFilter filter_DAC = new FileNameExtensionFilter("Eléments GC (XML)", "xml");

	/**
	 * Filter conditions for each family's filter box, used unless
	 * RvDUS.browserTableFilterConditions returns a string for the browser type; each entry names
	 * the column header, the item field it reads, a CONTAINS match and a string value type.
	 */
	private static final String[] defaultFilterConditions = {
		"header:  NoM, \t\t\t\t\tfield: name,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Local, \t\t\t\tfield: localGEN,\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Voile, \t\t\t\tfield: voile,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Equipement, \t\t\tfield: equipment,\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Famille, \t\t\t\tfield: family,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Type,\t\t\t \t\tfield: typeGC,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Station, \t\t\t\tfield: sourceLocatorName,\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: C/NC, \t\t\t\t\tfield: isAllCompliantStr,\toperator: CONTAINS, \t\tvalueType: STRING",
		"header: Position, \t\t\t\tfield: position,\t\t\toperator: CONTAINS, \t\tvalueType: STRING"
	};

	private RvAppState			m_appState					= null;

	public RvAppState getAppState()
	{
		return m_appState;
	}

	/**
	 * Set partway through the constructor; getItem and getSelectedItem read the displayed element
	 * from it and return null while it is still null.
	 */
	private RvElementGCGenericPanel m_panelElementGCGeneric = null;

	public RvElementGCItem getSelectedItem()
	{
		return m_panelElementGCGeneric != null ? m_panelElementGCGeneric.getItem() : null;
	}

	private RvConfigurationManager	m_cursorManager					= null;
	/**
	 * Task manager of the current detection run; processActions deallocates the previous one
	 * before replacing it, and registers this frame as the listener of the new one.
	 */
	private RvTaskManager			m_taskManagerDetection			= null;
	/**
	 * Collects the messages of one detection or refresh run. The toolbar actions clear it,
	 * processActions clears it again and logs a start line, and fireEvent appends the duration and
	 * shows everything in a result dialog.
	 */
	private RvMessageManager		m_messageMgr					= new RvMessageManager();

	/**
	 * Passed to RvDUS.createAutoDetectionTask with every detection run and returned by
	 * acquisitionKey.
	 */
	private String					m_acquisitionKey				= "";

	/**
	 * Toolbar progress bar, hidden until a detection event arrives or automatic fitting starts.
	 */
	private RvProgressBar			m_globalProgressBar				= new RvProgressBar();

	private RvElementGCInfoPanel	m_infoPanel						= null;
	/**
	 * The initial instance is replaced by the constructor argument; the resulting manager is
	 * handed to every detection task in processActions.
	 */
	private RvConfigurationManager	m_paramManager					= new RvConfigurationManager();

	public RvConfigurationManager getParamManager()
	{
		return m_paramManager;
	}

	public String acquisitionKey()
	{
		return m_acquisitionKey;
	}

	/**
	 * Kept up to date by the window focus listener added in the constructor; consumeKeyEvent only
	 * swallows navigation keys while it is true.
	 */
	private boolean					iscurrentDialogFocused			= false;

	/**
	 * Pin toggle of the toolbar; its action reads the selected state to switch the frame's
	 * always-on-top mode.
	 */
	private JRadioButton			btn_StickFrameOnTop				= null;

	/**
	 * Set just before detection or fitting starts; fireEvent measures from it the duration it
	 * reports when the finished status arrives.
	 */
	private long					m_AutoDetectionStartTime;

	// map used to store the last used folder for each project
	private Map<IRvProject, Path>	m_lastUsedExportFolders	= new HashMap<>();

	/**
	 * Constructeur du composant.
	 * 
	 * Configure le composant.
	 * 
	 * @param paramManager the parameters manager
	 */
	public RvElementGCFrame(final RvAppState appState, final RvConfigurationManager cursorManager,
		String acquisitionKey, RvConfigurationManager paramManager)
	{
		// An active project must exist. Its data environment is loaded into every structure below,
		// and calling getDE on a null project throws a NullPointerException here.
		RvProject activeProject = RvSelectionManager.getActiveProject();

		RvDE activeDE = activeProject.getDE();

		// Published before any panel is built, so getCurrent returns this frame from this point
		// on.
		s_current = this;

		m_paramManager = paramManager;

		this.setAlwaysOnTop(false);

		m_appState = appState;
		m_acquisitionKey = acquisitionKey;
		m_cursorManager = cursorManager;

		this.addWindowFocusListener(new WindowFocusListener()
		{
			@Override
			public void windowGainedFocus(WindowEvent arg0)
			{
				iscurrentDialogFocused = true;
			}

			@Override
			public void windowLostFocus(WindowEvent arg0)
			{
				iscurrentDialogFocused = false;
			}
		});

		// Utiliser l'icone élément pour la fenêtre de détection
		URL im = Rv_Resourceloader.getResource("DAC/ICONS/conformity.png");
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(im));

		// preparing for creating Structures and their viewers
		ArrayList<String> families = new ArrayList<>();
		// The four lists are parallel: index i gives the family, browser type, tab title and tab
		// tooltip of one tab, so their order must match. Rails reuse the plate browser type, so
		// they get the same table layout, renderers and filter conditions as plates.
		families.add("PLATINE ANCRAGE");
		families.add("RAIL");
		families.add("SLEEVE");

		ArrayList<String> browserTypes = new ArrayList<>();
		browserTypes.add("platineBrowser");
		browserTypes.add("platineBrowser");
		browserTypes.add("sleeveBrowser");

		ArrayList<String> browserTitles = new ArrayList<>();
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.platines")); //$NON-NLS-1$
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.rails")); //$NON-NLS-1$
		browserTitles.add(RvTranslation.getString("RvElementGCFrame.ttc.sleeves")); //$NON-NLS-1$

		ArrayList<String> browserTips = new ArrayList<>();
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.platineTable")); //$NON-NLS-1$
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.railTable")); //$NON-NLS-1$
		browserTips.add(RvTranslation.getString("RvElementGCFrame.ttc.sleeveTable")); //$NON-NLS-1$

		// creating Structures and their viewers: one for each family
		for (int i = 0; i < families.size(); i++)
		{
			String family = families.get(i);
			String browserType = browserTypes.get(i);

			// The structure is registered for item and group-structure events before load fills it
			// from the active data environment; dispose removes these same two listeners.
			RvElementGCStructure struct = new RvElementGCStructure(m_appState, this, family);

			m_appState.addDEItemListener(struct);
			RvProjectManager.getCurrent().addGroupStructureListener(struct);
			struct.load(activeDE);

			// The table model is built on the tree-table form of the structure and on the column
			// layout that RvDUS gives for this browser type.
			RvTreeTableUserObjectStructure myDataTree = struct.toTreeTableUserObjectStructure();

			// preparing to create the table
			String[] tableStructure = RvDUS.browserTableStructure(browserType);
			boolean bSortable = RvDUS.browserTableIsSortable(browserType);
			int tableRowHeight = RvDUS.browserTableRowHeight(browserType);

			RvConfigurationManager columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(tableStructure);
			RvConfigurationManager columnWidthManager = RvTreeTableHelper.getColumnWidthManager(tableStructure);
			ArrayList<RvConfigurationManager> tableTitleRenderer = RvDUS.browserTableTitleRenderer(browserType);
			RvConfigurationManager rendererManager = RvDUS.browserTableRendererManager(browserType);

			// creating the table
			RvTreeTableModel model = new RvTreeTableModel(myDataTree, tableStructure);
			model.addTreeModelListener(new RvTreeTableModelListener());

			// The browser listens to its structure and to the global selection; dispose later
			// removes the selection listener through the BROWSER entry of the bundle built below.
			RvElementGCBrowser browser = new RvElementGCBrowser(struct, model, RvDUS.paramManager, bSortable,
				tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
			struct.addListener(browser);
			RvSelectionManager.getCurrent().addSelectionListener(browser);
			browser.initWithStandardIcons(m_appState.configurationManager());

			browser.setAutoCreateRowSorter(true);

			// filters
			String[] filterConditions = defaultFilterConditions;
			// A non-null string from RvDUS replaces the defaults entirely. It is split on ';', so
			// for example 'a;b' gives two filter conditions.
			String browserTableFilterConditions = RvDUS.browserTableFilterConditions(browserType);
			if (browserTableFilterConditions != null)
			{
				filterConditions = browserTableFilterConditions.split(";");
			}

			RvFilterBox panelSearchPlatinesRails = new RvFilterBox(m_appState, filterConditions);
			panelSearchPlatinesRails.addListener(browser);

			JPanel viewer = new JPanel(new BorderLayout());
			viewer.add(panelSearchPlatinesRails, BorderLayout.NORTH);
			viewer.add(new JScrollPane(browser), BorderLayout.CENTER);

			// Bundles everything about one family under fixed string keys. The tab loop, the
			// toolbar actions and dispose read these entries back with casts, so the key names and
			// value types must stay the same everywhere.
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("FAMILY", family);
			mgr.setConfigurationItem("STRUCTURE", struct);
			mgr.setConfigurationItem("BROWSER", browser);
			mgr.setConfigurationItem("BROWSER TYPE", browserType);
			mgr.setConfigurationItem("VIEWER", viewer);
			mgr.setConfigurationItem("TITLE", browserTitles.get(i));
			mgr.setConfigurationItem("TIP", browserTips.get(i));

			// RvDUS.elementGCStructures is static. The tab loop and the toolbar actions iterate
			// every entry in it; dispose takes this frame's entries out.
			RvDUS.elementGCStructures.add(mgr);
		}
		// Called once, after all three family bundles have been added to
		// RvDUS.elementGCStructures.
		RvDUS.setMapCouplesElemsIsDirty();

		// Generic panel of the selected element
		RvEditContextManager.getCurrent();
		// The generic panel is wired to item events, to its own scene graph manager, to panel
		// registration, to selection changes and to detection events; dispose removes the item,
		// panel and selection registrations again.
		m_panelElementGCGeneric = new RvElementGCGenericPanel(this, appState, true);
		m_panelElementGCGeneric.setMinimumSize(new Dimension(20, 20));
		m_appState.addDEItemListener(m_panelElementGCGeneric);
		m_appState.addDEItemListener(m_panelElementGCGeneric.canvas().getSceneGraphManager());
		m_appState.registerPanel(m_panelElementGCGeneric);
		RvSelectionManager.getCurrent().addSelectionListener(m_panelElementGCGeneric);
		RvDUS.addDetectionListener(m_panelElementGCGeneric);

		// Panel routing et verification
		String fn = null;
		// The info panel holds the compliance view of the upper tabs; updateWith, automatic
		// fitting and the end of detection refresh it.
		m_infoPanel = new RvElementGCInfoPanel(fn, this, m_panelElementGCGeneric);

		// Panneau présentant la vue 3D en haut du panneau detection
		m_panel3D = new RvPanel3D(m_appState, RvAppState.PanelContentMode.MANUAL, true, null)
		{

			// octree context isolating the currently selected element
			RvOctreeContext m_octreeContext;

			// Overridden so that every manual display request on the front panel also isolates the
			// selected element in the 3D view.
			@Override
			public void setItemsToDisplayManual(final Set<RvDEItem> itemsToDisplayProjectSameProject,
				final RvProject project, final boolean bAddToCurrentlyDisplayedItems)
			{
				// Only the manual content mode is handled; in any other mode the request is
				// ignored and nothing is redrawn.
				if (m_contentMode != RvAppState.PanelContentMode.MANUAL) { return; }
				// remove all items in light mode
				m_canvas.getSceneGraphManager().getScenegraph(project).removeAllItemsAndOctreeContextsLight();
				// then proceed
				m_canvas.setItemsToDisplayManual(itemsToDisplayProjectSameProject, project, bAddToCurrentlyDisplayedItems);
				// add a context centered on selection
				RvElementGCItem item = RvElementGCFrame.this.getItem();
				// With no selection, nothing is isolated and only the requested items are shown.
				// Otherwise a new octree context on the project's main campaign octree clips the
				// view to the selected item's bounding geometry. A fresh context is built on each
				// call, after the removal call above.
				if (item != null)
				{
					m_octreeContext = new RvOctreeContext(project.getMainCampaignOctree(), null, true, "context for DAC"); //$NON-NLS-1$
					m_octreeContext.addVolumeClipping(item.getBoundingGeometry(), RvClippingManager.ClippingState.ISOLATE);
					m_canvas.getSceneGraphManager().getScenegraph(project).addOctreeContext(m_octreeContext, true);
				}
				// The look-at is left unadjusted here; acknowledgeItemSelectionChanged calls
				// autoAdjustLookAt(true) right after this method returns.
				m_canvas.autoAdjustLookAt(false);
			}
		};
		m_panel3D.setAllowAppearanceAttribute_DUM("TRANSPARENCY"); //$NON-NLS-1$
		m_panel3D.setEnableDisplayPointsOfView(false); // Deactivate button to display Locators
		m_panel3D.setShowPointsOfView(StationType.SCAN, false, true);
		m_panel3D.setShowPointsOfView(StationType.UHD, false, true);
		m_panel3D.setShowPointsOfView(StationType.SCANUHD, false, true);
		m_panel3D.setShowKeyPlan(false); // Deactivate button to display Key plans
		// force attribute to false
		m_panel3D.setWithDisplayedItemsInfo(false);
		// user may select an item in the 3d view
		m_panel3D.setAllowItemSelection(true);
		// but Panel cannot change the selection
		m_panel3D.setAllowItemSelectionChange(false);
		m_panel3D.setMinimumSize(new Dimension(20, 20));
		m_panel3D.setCustomKey(key_elementGcView3D);
		m_panel3D.setCustomName("VUE 3D ELEMENTS GC"); //$NON-NLS-1$
		m_panel3D.enableActionPanel(true);
		m_appState.addDEItemListener(m_panel3D);

		m_panel3D.canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);

		// by default, use Orthographic mode
		m_panel3D.canvas().setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
		// disable lookat adjustment when unique item is selected
		m_panel3D.canvas().setAutoAdjustLookAtWhenSingleItemDisplayed(false);
		// The canvas scene graph manager also receives item events, and the panel is registered
		// with the application state; dispose unregisters the panel again.
		m_appState.addDEItemListener(m_panel3D.canvas().getSceneGraphManager());
		m_appState.registerPanel(m_panel3D);

		final JTabbedPane topTabbedPane = new JTabbedPane();
		topTabbedPane.addTab(RvTranslation.getString("RvElementGCFrame.ttc.3dview"), null, m_panel3D, //$NON-NLS-1$
			RvTranslation.getString("RvElementGCFrame.ttc.3dviewTooltip")); //$NON-NLS-1$
		topTabbedPane.addTab(RvTranslation.getString("RvElementGCFrame.ttc.conform"), null, //$NON-NLS-1$
			new JScrollPane(m_infoPanel), RvTranslation.getString("RvElementGCFrame.ttc.conformTootltip")); //$NON-NLS-1$
		// Index 1 opens the frame on the compliance tab rather than on the 3D view.
		topTabbedPane.setSelectedIndex(1);

		// Splitter entre la vue 3d et le panel elementGCgeneric
		final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topTabbedPane,
			m_panelElementGCGeneric);
		// The resize weight of 0.25 gives the upper tabs a quarter of any extra height and the
		// generic panel the other three quarters.
		splitPane.setDividerLocation(0.3);
		splitPane.setOneTouchExpandable(true);
		splitPane.setResizeWeight(0.25);

		// bottom buttons panel
		final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

		// TOOL BAR
		final JToolBar toolbar = createToolBar();

		// Content panel gouvernant le panneau splitpane
		final JPanel content = new JPanel(new BorderLayout(8, 8));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(splitPane, BorderLayout.CENTER);
		content.add(buttonsPanel, BorderLayout.SOUTH);

		// creating list of browsers tabbedPane
		JTabbedPane elementGCViewers = new JTabbedPane();
		// Each bundle contributes one tab built from its TITLE, VIEWER and TIP entries; the other
		// values read here are not used to build the tab.
		for (RvConfigurationManager mgr : RvDUS.elementGCStructures)
		{
			String family = (String) mgr.getConfigurationItem("FAMILY");
			RvElementGCStructure struct = (RvElementGCStructure) mgr.getConfigurationItem("STRUCTURE");
			RvElementGCBrowser browser = (RvElementGCBrowser) mgr.getConfigurationItem("BROWSER");
			String browserType = (String) mgr.getConfigurationItem("BROWSER TYPE");
			JPanel viewer = (JPanel) mgr.getConfigurationItem("VIEWER");
			String browserTitle = (String) mgr.getConfigurationItem("TITLE");
			String browserTip = (String) mgr.getConfigurationItem("TIP");

			elementGCViewers.addTab(browserTitle, null, viewer, browserTip);
		}

		// The family browsers sit on the left and the 3D and generic content on the right; a
		// resize weight of 0.25 gives the browsers a quarter of any extra width.
		final JSplitPane splitPane2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, elementGCViewers, content);
		splitPane2.setOneTouchExpandable(true);
		splitPane2.setDividerLocation(0.6);
		splitPane2.setResizeWeight(0.25);

		// Ajouter la toolbar et le splitpane 2 au panneau principal
		getContentPane().add(BorderLayout.NORTH, toolbar);
		getContentPane().add(BorderLayout.CENTER, splitPane2);

		this.setTitle(RvTranslation.getString("RvElementGCFrame.ttc.title")); //$NON-NLS-1$

		// Closing the window disposes the frame, which runs the dispose override below and removes
		// its registrations.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.pack();
		// The fixed size set after pack replaces the packed size.
		this.setSize(1300, 800);
		this.setLocationRelativeTo(m_appState.getApplicationFrame());
	}

	/**
	 * Private twin of getSelectedItem, used by the 3D panel override and by
	 * acknowledgeItemSelectionChanged.
	 */
	private RvElementGCItem getItem()
	{
		return m_panelElementGCGeneric != null ? m_panelElementGCGeneric.getItem() : null;
	}

	/**
	 * Changer l'état 'hidden/shown' de la boite de dialogue de détection.
	 * 
	 * @param val boolean représentant le nouveau stat (true: visible, False:hidden)
	 */
	public void setShown(boolean val)
	{
		// The 3D panel is switched first and, when showing, loads the active project's group
		// structure before the frame becomes visible. The setVisible call here also adds or
		// removes this frame as a key-event consumer.
		RvProject activeProject = RvSelectionManager.getActiveProject();
		// then force 3d view group stucture and creation mode
		m_panel3D.setShown(val);
		if (val)
		{
			m_panel3D.loadGroupStructure(activeProject);
		}
		setVisible(val);

		if (m_panelElementGCGeneric != null)
		{
			m_panelElementGCGeneric.setShown(val);
		}

	}

	/**
	 * Construit la barre d'outils de la boite de dialogue
	 * 
	 * @return le composant jtoolbar avec ses boutons
	 */
	private JToolBar createToolBar()
	{
		RvProject activeProject = RvSelectionManager.getActiveProject();
		// activeProject and activeDE are captured here, so the import and export actions keep
		// using the project that was active when the toolbar was built.
		RvDE activeDE = activeProject.getDE();
		activeProject.getGroupStructure();
		activeProject.getSiteStructure();

		final JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
		toolbar.setFloatable(false);

		JButton button = null;
		String iconPath = "DAC/ICONS/";
		int iconSize = 32;
		String actionCmd = null;

		List<String> btnStickFrameOnTopIsonStates;
		List<String> btnImportIconStates;
		List<String> btnDetectIconStates;
		List<String> btnRefreshIconStates;
		List<String> btnExportIconStates;
		RvTranslation tooltip = new RvTranslation("RvElementGCFrame.ttc.stickframe");

		// The action toggles always-on-top from the pin button state; the button field is assigned
		// just below, before any click can run this code.
		Action action = new AbstractAction("")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				RvElementGCFrame.this.setAlwaysOnTop(btn_StickFrameOnTop.isSelected());
			}
		};
		btnStickFrameOnTopIsonStates = ButtonFeatures.createIconStates("pin_gray.png", "pin_green.png");
		this.btn_StickFrameOnTop = ButtonFeatures.createRadioButton(null, btnStickFrameOnTopIsonStates,
			iconPath, actionCmd, action, tooltip, iconSize);
		// The pin starts in the frame's current mode, which the constructor set to not on top.
		this.btn_StickFrameOnTop.setSelected(this.isAlwaysOnTop());
		toolbar.add(this.btn_StickFrameOnTop);

		Dimension dim = new Dimension(iconSize, iconSize);
		toolbar.addSeparator(dim);

		// IMPORT GC ELEMENTS BUTTON
		tooltip = new RvTranslation("RvElementGCFrame.ttc.importGCElement");
		// The user picks a single file. Only an approved choice is loaded, and it goes into the
		// data environment captured when the toolbar was built.
		action = new AbstractAction("")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Show a selection dialoge box to select a DAC file
				RvFileChooser fdialog = new RvFileChooser();
				fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection")); //$NON-NLS-1$
				fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fdialog.setAcceptAllFileFilterUsed(false);
				fdialog.addChoosableFileFilter(filter_DAC);
				fdialog.setFileFilter(filter_DAC);
				if (m_appState.isoldConfigOrysFile)
				{
					fdialog.addChoosableFileFilter(filter_ORYS);
					fdialog.setFileFilter(filter_ORYS);
				}
				// The return value can be :
				// APPROVE_OPTION, OPTION or CANCEL_OPTION (from JFileChooser)
				// Compare it with JFileChooser.APPROVE
				int returnValue = fdialog.showDialog(RvElementGCFrame.this,
					RvTranslation.getString("RvElementGCFrame.ttc.import")); //$NON-NLS-1$
				// If a choice has been done
				if (returnValue == JFileChooser.APPROVE_OPTION)
				{
					// We take the file path into string
					File selectedFile = fdialog.getSelectedFile();
					// load the selected file
					loadDacElementsXMLFile(activeDE, selectedFile);
				}
			}
		};
		btnImportIconStates = ButtonFeatures.createIconStates("import.png");
		button = ButtonFeatures.createButton(null, btnImportIconStates, iconPath, actionCmd, action, tooltip,
			iconSize);
		toolbar.add(button);

		// Separator
		toolbar.add(new JToolBar.Separator());

		// AUTO DETECTION BUTTON
		tooltip = new RvTranslation("RvElementGCFrame.ttc.launchAutodetection");
		// Asks which families and options to use, collects the unlocked items of the ticked
		// families, updates the RvDUS options, then runs detection on the collected items.
		action = new AbstractAction("")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				RvMultiCheckBoxDialog optionsDlg = new RvMultiCheckBoxDialog(
					RvTranslation.getString("RvElementGCFrame.ttc.autoDetect"), true,
					RvTranslation.getString("RvElementGCFrame.ttc.selectAction") + "\n", RvElementGCFrame.this);

				// Three parallel lists: familiesLst holds the key tested later, optionsLst the
				// text shown and checksLst the initial tick. The debug row is inserted only in
				// debug mode, which moves the locator row from index 5 to index 6, so every lookup
				// below uses indexOf on familiesLst rather than a fixed index.
				List<String> optionsLst = new ArrayList<>();
				List<String> familiesLst = new ArrayList<>();
				List<Boolean> checksLst = new ArrayList<>();

				familiesLst.add("PLATINE ANCRAGE");
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.identifyAndDetectPlatines"));
				checksLst.add(false);

				familiesLst.add("RAIL");
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.identifyRails"));
				checksLst.add(false);

				familiesLst.add("SLEEVE");
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.identifySleeves"));
				checksLst.add(false);

				familiesLst.add("RECALCULATE ALREADY DETECTED");
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.recalculateAlreadyDetected"));
				checksLst.add(false);

				familiesLst.add("RECALCULATE MANUALLY ADJUSTED"); 
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.recalculateManuallyAdjusted"));
				checksLst.add(false);
				// Display in Debug mode only
				if (Feature.DebugMode.isAvailable())
				{
					// DebugMode Only : questionning upon the need to save or not the algorithmic steps
					familiesLst.add("ALGO MODE DEBUG");
					optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.algoModeDebug"));
					checksLst.add(false);
				}

				familiesLst.add("DETECT USING LOCATOR POINTS");
				optionsLst.add(RvTranslation.getString("RvElementGCFrame.ttc.algousingLocators"));
				// Pre-ticked from the current RvDUS.bHighQuality; the user's answer is written
				// back to that field further down.
				checksLst.add(RvDUS.bHighQuality);

				// convert to table
				String[] options = new String[optionsLst.size()];
				optionsLst.toArray(options);

				// convert to table
				Boolean[] checks = new Boolean[checksLst.size()];
				checksLst.toArray(checks);

				Boolean[] userChecks = optionsDlg.show(options, checks);
				// A null result means the dialog was dismissed, so nothing is changed and nothing
				// runs.
				if (userChecks == null)
				{
					return;
				}

				// result starts at 0, the value of JOptionPane.YES_OPTION, so the first ticked
				// family with locked items asks the user once. A No answer (1) stops further
				// questions and also stops the run at the end.
				int result = 0;

				m_messageMgr.clear();

				List<RvElementGCItem> concernedItems = new ArrayList<>();
				for (RvConfigurationManager mgr : RvDUS.elementGCStructures)
				{
					String family = (String) mgr.getConfigurationItem("FAMILY");
					RvElementGCStructure struct = (RvElementGCStructure) mgr.getConfigurationItem("STRUCTURE");
					// Only bundles whose family is in the dialog list and ticked contribute items.
					// Option rows such as RECALCULATE ALREADY DETECTED never equal a bundle
					// family.
					int index = familiesLst.indexOf(family);
					if ((index != -1) && userChecks[index])
					{
						// count locked elems
						int nbLockedElems = 0;
						for (RvElementGCItem elem : struct.getItemsFlatList())
						{
							// Items for which allowsOperation((byte) 2) is true are queued; the
							// others are only counted in nbLockedElems.
							if (elem.allowsOperation((byte) 2))
							{
								concernedItems.add(elem);
							}
							else
							{
								nbLockedElems++;
							}
						}
						if (nbLockedElems > 0 && result == JOptionPane.YES_OPTION)
						{
							String dialogTitle = RvTranslation
								.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed");
							String msg = RvTranslation.getString("RvElementGCFrame.ttc.exists") + nbLockedElems + RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed");
							msg += "\n" + RvTranslation.getString("RvElementGCFrame.ttc.continue");
							// ask the user whether to continue
							result = JOptionPane.showConfirmDialog(RvElementGCFrame.this, msg, dialogTitle,
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						}
					}
				}

				// By default, already detected items and manually adjusted items are skipped, and
				// the two recalculate options turn these filters off. saveIntermediaryResults is
				// reset to false on every confirmed dialog, and only the debug option sets it.
				boolean bIgnoreIfAlreadyDetected = true;
				boolean bIgnoreIfManuallyAdjusted = true;
				RvDUS.saveIntermediaryResults = false;

				int index = familiesLst.indexOf("RECALCULATE ALREADY DETECTED");
				if ((index != -1) && userChecks[index])
				{
					bIgnoreIfAlreadyDetected = false;
				}
				index = familiesLst.indexOf("RECALCULATE MANUALLY ADJUSTED");
				if ((index != -1) && userChecks[index])
				{
					bIgnoreIfManuallyAdjusted = false;
				}
				// DebugMode Only: Updating the value of saveIntermediaryResults to save for debug only
				index = familiesLst.indexOf("ALGO MODE DEBUG");
				if ((index != -1) && userChecks[index])
				{
					RvDUS.saveIntermediaryResults = true;
				}

				// This row is always in the list, so RvDUS.bHighQuality always takes the user's
				// tick, even when the run is then cancelled at the lock question.
				index = familiesLst.indexOf("DETECT USING LOCATOR POINTS");
				if (index != -1)
				{
					RvDUS.bHighQuality = userChecks[index];
				}

				if (result == JOptionPane.YES_OPTION)
				{
					// The start time is set just before detection so that fireEvent can report the
					// duration when it receives the finished status.
					m_AutoDetectionStartTime = System.currentTimeMillis();
					processAutoDetection(concernedItems, bIgnoreIfAlreadyDetected, bIgnoreIfManuallyAdjusted);
				}
			}
		};

		btnDetectIconStates = ButtonFeatures.createIconStates("auto.png");
		button = ButtonFeatures.createButton(null, btnDetectIconStates, iconPath, actionCmd, action, tooltip,
			iconSize);
		toolbar.add(button);

		// Separator
		toolbar.add(new JToolBar.Separator());

		// Automatic fitting of Anchor Plates
		tooltip = new RvTranslation("RvElementGCFrame.ttc.launchAutoAdjustFit");
		// Fits every unlocked item of the PLATINE ANCRAGE bundles to the point cloud without
		// starting a detection task and without an option dialog.
		action = new AbstractAction("")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				List<RvElementGCItem> concernedItems = new ArrayList<>();
				int nbLockedElems = 0;
				// OK_OPTION and YES_OPTION are both 0. With no locked items the run proceeds, and
				// after the lock warning only a Yes answer keeps result at 0.
				int result = JOptionPane.OK_OPTION;	
					for (RvConfigurationManager mgr : RvDUS.elementGCStructures)
					{
						String family = (String) mgr.getConfigurationItem("FAMILY");
						if (family.equals("PLATINE ANCRAGE"))
						{
							RvElementGCStructure struct = (RvElementGCStructure) mgr.getConfigurationItem("STRUCTURE");
							for (RvElementGCItem elem : struct.getItemsFlatList())
							{
								if (elem.allowsOperation((byte) 2))
								{
									concernedItems.add(elem);
								}
								else
								{
									nbLockedElems++;
								}
							}
						}
					}
					if (nbLockedElems > 0)
					{
						String dialogTitle = RvTranslation
							.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed");
						String msg = RvTranslation.getString("RvElementGCFrame.ttc.exists") + nbLockedElems + RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed");
						msg += "\n" + RvTranslation.getString("RvElementGCFrame.ttc.continue");
						result = JOptionPane.showConfirmDialog(RvElementGCFrame.this, msg, dialogTitle,
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					}
				// Both filters are off, so every collected plate is fitted whether it is detected
				// or manually adjusted.
				boolean bIgnoreIfAlreadyDetected = false;
				boolean bIgnoreIfManuallyAdjusted = false;

				if (result == JOptionPane.OK_OPTION)
				{
					m_AutoDetectionStartTime = System.currentTimeMillis();
					processAutoAdjustFitting(concernedItems, bIgnoreIfAlreadyDetected, bIgnoreIfManuallyAdjusted);
				}
			}
		};

		btnDetectIconStates = ButtonFeatures.createIconStates("cloudfitselect48.png");
		button = ButtonFeatures.createButton(null, btnDetectIconStates, iconPath, actionCmd, action, tooltip,
			iconSize);
		toolbar.add(button);

		// Separator
		toolbar.add(new JToolBar.Separator());

		// Refresh Element
		tooltip = new RvTranslation("RvElementGCFrame.ttc.update");
		action = new AbstractAction("")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Asks each item which updates its theoretical data call for. A null answer means
				// the item has nothing to update and is neither queued nor counted as locked.
				int nbLockedElems = 0;

				m_messageMgr.clear();
				List<RvElementGCItem> concernedItems = new ArrayList<>();
				// concernedItems and actionsToPerform grow together, so index i of one matches
				// index i of the other; processActions relies on this pairing.
				List<RvConfigurationManager> actionsToPerform = new ArrayList<>();

				for (RvConfigurationManager mgr : RvDUS.elementGCStructures)
				{
					RvElementGCStructure struct = (RvElementGCStructure) mgr.getConfigurationItem("STRUCTURE");
					List<RvElementGCItem> elems = struct.getItemsFlatList();
					if (elems == null) { continue; }

					for (RvElementGCItem elem : elems)
					{
						RvConfigurationManager actionsToPerformForThisItem = elem
							.calculateTheoricDataUpdateAction(m_messageMgr);
						if (actionsToPerformForThisItem != null)
						{
							if (elem.allowsOperation((byte) 2))
							{
								boolean bUpdateVisibility = actionsToPerformForThisItem.getBoolean(
									"UPDATE VISIBILITY", false);
								boolean bOptimizeVisibility = actionsToPerformForThisItem.getBoolean(
									"OPTIMIZE VISIBILITY", false);
								// Two-sided items read one bounding-data key per side, suffixed 0
								// and 1, which the message labels FRONT and BACK; one-sided items
								// read the key without a suffix.
								boolean bGenerateBoundingRectangleDataOneSided = false;
								boolean[] bGenerateBoundingRectangleDataTwoSided = new boolean[2];
								for (int iSide = 0; iSide < 2; iSide++)
								{
									bGenerateBoundingRectangleDataTwoSided[iSide] = false;
								}
								if (elem.isTwoSided())
								{
									for (int iSide = 0; iSide < 2; iSide++)
									{
										bGenerateBoundingRectangleDataTwoSided[iSide] = actionsToPerformForThisItem
											.getBoolean("GENERATE BOUNDING RECTANGLE DATA " + iSide,
												false);
									}
								}
								else
								{
									bGenerateBoundingRectangleDataOneSided = actionsToPerformForThisItem.getBoolean(
										"GENERATE BOUNDING RECTANGLE DATA", false);
								}
								// These flags only build the log text. The item's own action
								// manager is passed on unchanged, so the forced false for other
								// families affects only the message.
								boolean bAutodetect = elem.detailedFamily().equals("PLATINE ANCRAGE") ? actionsToPerformForThisItem
									.getBoolean("AUTODETECT", false) : false;

								String msg = "Actions to perform for " + elem.getName() + ": ";
								msg += bUpdateVisibility ? "update visibility; " : "";
								msg += bOptimizeVisibility ? "optimize visibility; " : "";
								if (elem.isTwoSided())
								{
									msg += bGenerateBoundingRectangleDataTwoSided[0] ? "generate bounding data FRONT; " : "";
									msg += bGenerateBoundingRectangleDataTwoSided[1] ? "generate bounding data BACK; " : "";
								}
								else
								{
									msg += bGenerateBoundingRectangleDataOneSided ? "generate bounding data; " : "";
								}
								msg += bAutodetect ? "autodetect; " : "";
								// record message
								m_messageMgr.logMessage(elem.detailedFamily(), msg);

								// add for processing
								concernedItems.add(elem);
								actionsToPerform.add(actionsToPerformForThisItem);
							}
							else
							{
								nbLockedElems++;
							}
						}
					}
				}

				// The confirmation is asked even when no item needs an update; a Yes with nothing
				// collected still calls processActions with empty lists.
				String dialogmessage = RvTranslation.getString("RvElementGCFrame.ttc.recalcDialog");
				int result = JOptionPane.showConfirmDialog(RvElementGCFrame.this, dialogmessage,
					"Confirmer la mise à jour des objets", JOptionPane.YES_NO_OPTION);

				if (result == JOptionPane.YES_OPTION)
				{
					// The lock warning comes after the main confirmation, and a No answer here
					// cancels the whole refresh.
					if (nbLockedElems > 0)
					{
						String dialogTitle = RvTranslation
							.getString("RvElementGCFrame.ttc.lockedElements");
						String msg = RvTranslation.getString("RvElementGCFrame.ttc.exists") + nbLockedElems + RvTranslation.getString("RvElementGCFrame.ttc.objectsLockedNotProcessed");
						msg += "\n" + RvTranslation.getString("RvElementGCFrame.ttc.continue");
						result = JOptionPane.showConfirmDialog(RvElementGCFrame.this, msg, dialogTitle,
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					}
					if (result == JOptionPane.YES_OPTION)
					{
						processActions(concernedItems, actionsToPerform);
					}
				}
			}
		};
		btnRefreshIconStates = ButtonFeatures.createIconStates("refreshPointcloud.png");
		button = ButtonFeatures.createButton(null, btnRefreshIconStates, iconPath, actionCmd, action, tooltip,
			iconSize);
		toolbar.add(button);

		// Separator
		toolbar.add(new JToolBar.Separator());

		// ExportANalysis into excel file
		tooltip = new RvTranslation("RvElementGCFrame.ttc.exportAnalysisIntoExcel");
		action = new AbstractAction("")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The options dialog is created once and reused. Cancel stops the export, and only
				// the plate and sleeve families can be exported, so selecting neither also stops
				// it.
				if (m_optionDialog == null)
				{
					m_optionDialog = new RvDACOptionsDialog(RvElementGCFrame.this);
				}

				if (m_optionDialog.showDialog(RvElementGCFrame.this) == JOptionPane.CANCEL_OPTION) { return; }

				List<String> selectedFamiliesLst = new ArrayList<>();

				if (m_optionDialog.isFamilySelected("PLATINE ANCRAGE"))
				{
					selectedFamiliesLst.add("PLATINE ANCRAGE");
				}
				if (m_optionDialog.isFamilySelected("SLEEVE"))
				{
					selectedFamiliesLst.add("SLEEVE");
				}
				if (selectedFamiliesLst.isEmpty()) { return; }

				File fileToSave = null;
				// The proposed file name is the project name inside the last folder used for this
				// project, or inside the configured default folder on first use.
				Path suggestedExportFolder = getSuggestedExportFolder(activeProject);
				String suggestedFileName = activeProject.getName();
				fileToSave = suggestedExportFolder.resolve(suggestedFileName).toFile();

				RvFileChooser fileChooser = new RvFileChooser(suggestedExportFolder.toFile());
				fileChooser.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.specifyFile"));
				fileChooser.setMultiSelectionEnabled(false);
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

				// There are two modes: new workbooks with one file per family, or an existing
				// template that is filled in and saved under a new name.
				if (m_optionDialog.isExportIntoExistingTemplate() == false)
				{
					fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
					fileChooser.setSelectedFile(fileToSave);

					// Save Dialog (Please fill the name!)
					if (fileChooser.showSaveDialog(RvElementGCFrame.this) != JFileChooser.APPROVE_OPTION) { return; }
					fileToSave = fileChooser.getSelectedFile();
					// The chosen folder is remembered per project and proposed at the next export.
					m_lastUsedExportFolders.put(activeProject, fileToSave.toPath().getParent());

					// one file per selected family
					String fnPrefix = fileChooser.getSelectedFile().getAbsolutePath();
					// The chosen name serves as a prefix. Choosing 'Site.xlsx' gives the prefix
					// 'Site' and the files 'Site - PLATINES RAILS.xlsx' and 'Site - SLEEVES.xlsx';
					// a name without .xlsx is used whole as the prefix.
					String defaultextension = ".xlsx";
					if (fnPrefix.endsWith(defaultextension))
					{
						fnPrefix = fnPrefix.substring(0, fnPrefix.length() - defaultextension.length());
					}
					for (int index = 0; index < selectedFamiliesLst.size(); index++)
					{
						String fn = fnPrefix;
						String tableStructure[] = null;
						String sheetName = "RESULTS";
						// Each family has its own column layout from RvDUS; an unknown family
						// leaves fn empty and is skipped.
						switch (selectedFamiliesLst.get(index))
						{
							case "PLATINE ANCRAGE":
								fn += " - PLATINES RAILS" + defaultextension;
								tableStructure = RvDUS.exportTableStructure;
								break;
							case "SLEEVE":
								fn += " - SLEEVES" + defaultextension;
								tableStructure = RvDUS.sleeveExportTableStructure;
								break;
							default:
								fn = "";
								break;
						}
						if (fn.equals(""))
						{
							continue;
						}
						List<RvElementGCItem> allItems = RvElementGCItem
							.getElementsGCItems(selectedFamiliesLst.get(index));
						// The first failed write shows an error and returns, so later families are
						// not exported and no success message appears.
						if (exportResults(allItems, tableStructure, fn, sheetName) == false)
						{
							JOptionPane.showMessageDialog(RvElementGCFrame.this,
								RvTranslation.getString("RvElementGCFrame.ttc.exportError"));
							return;
						}
					}
				}
				else
				{
					fileChooser.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.selectExistingFile"));
					fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
					if (fileChooser.showSaveDialog(RvElementGCFrame.this) != JFileChooser.APPROVE_OPTION) { return; }

					fileToSave = fileChooser.getSelectedFile();
					m_lastUsedExportFolders.put(activeProject, fileToSave.toPath().getParent());

					// Items of all selected families go into the one template; an empty result is
					// reported as an export error.
					List<RvElementGCItem> allItems = RvElementGCItem.getElementsGCItems(selectedFamiliesLst);
					if (RvUtil.isNullOrEmpty(allItems))
					{
						JOptionPane.showMessageDialog(RvElementGCFrame.this,
							RvTranslation.getString("RvElementGCFrame.ttc.exportError"));
						return;
					}

					String srcPathStr = fileToSave.getAbsolutePath();
					// to complete the source file name (templage Excel)
					// a date+time signature must be added after the localisation name.
					Date dt = new Date();
					// The output gets a timestamp suffix, so 'Loader.xlsx' becomes
					// 'Loader_<yyyyMMdd-HHmm>.xlsx' in the same folder and the template itself is
					// only read.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");
					String fdt = sdf.format(dt);
					String extension = FilenameUtils.getExtension(srcPathStr);
					String baseName = FilenameUtils.removeExtension(srcPathStr);
					String destPathStr = baseName + "_" + fdt + "." + extension;

					// Essai d'ecriture
					if (RvUtilFile.isAvailableForWriting(destPathStr) == false)
					{
						String errMsg = "Unable to write in file " + destPathStr + ".\n";
						errMsg += "It seems this file is already open or locked...\n";
						errMsg += "Please unlock/close this file and try again";
						JOptionPane.showMessageDialog(RvElementGCFrame.this, errMsg);
						return;
					}
					if (exportIntoTemplate(allItems, srcPathStr, destPathStr) == false)
					{
						return;
					}
				}
				// fileToSave is the chosen name in new-file mode and the template in template
				// mode; its folder is logged and offered for opening.
				if (fileToSave != null)
				{
					Rvlog.logger.info("Succesfully exported file '" + fileToSave);
					Path exportedLocation = fileToSave.toPath().getParent();
					String msg = RvTranslation.getString("RvElementGCFrame.ttc.exportEnded") + exportedLocation + "\n" + RvTranslation.getString("RvElementGCFrame.ttc.openFolder"); //$NON-NLS-1$
					int openFolder = JOptionPane.showConfirmDialog(RvElementGCFrame.this, msg, "OK",
						JOptionPane.YES_NO_OPTION); //$NON-NLS-1$
					if (openFolder == JOptionPane.YES_OPTION)
					{
						HyperPath.open(exportedLocation);
					}
				}
			}
		};
		btnExportIconStates = ButtonFeatures.createIconStates("exportPlatine.png");
		button = ButtonFeatures.createButton(null, btnExportIconStates, iconPath, actionCmd, action, tooltip,
			iconSize);
		toolbar.add(button);

		// Separator
		toolbar.add(new JToolBar.Separator());

		// Spacing
		JLabel spacingLabel = new JLabel("");
		spacingLabel.setBorder(new EmptyBorder(0, 20, 0, 10));
		spacingLabel.setMinimumSize(new Dimension(200, 30));
		toolbar.add(spacingLabel);

		// Progress bar
		toolbar.add(m_globalProgressBar);
		// The progress bar sits at the right end of the toolbar; detection events and automatic
		// fitting make it visible.
		m_globalProgressBar.setVisible(false);

		// Enable file dragging on the JToolBar!
		String titleString = RvTranslation.getString("RvElementGCFrame.ttc.importGCElement");
		// Files dropped on the toolbar go to manageDroppedInputPath, with a blue titled border as
		// drop feedback.
		new FileDrop(toolbar, RvUtilComponent.createTitledColorBorder(Color.BLUE, titleString), true,
			files -> manageDroppedInputPath(files));

		return toolbar;
	}

	/**
	 * Import the content of dragged XML files as DAC elements.
	 * 
	 * @param files dragged files
	 */
	@SuppressWarnings("static-access")
	private void manageDroppedInputPath(File[] files)
	{
		// Asks once for the whole drop. On Yes, each file with an xml extension in any letter case
		// is loaded into the data environment of the project active at drop time, and other files
		// are ignored. An empty drop shows nothing.
		int nbfilesLoaded = 0;
		if (files.length > 0)
		{
			int result = JOptionPane.CANCEL_OPTION;
			String confirmDialog = RvTranslation.getString("RvElementGCFrame.ttc.importWarning");
			String confirmDialogTitle = RvTranslation.getString("RvElementGCFrame.ttc.importWarningTitle");
			result = JOptionPane.showConfirmDialog(s_current, confirmDialog, confirmDialogTitle,
				JOptionPane.YES_NO_OPTION);
			if (result == JOptionPane.YES_OPTION)
			{
				RvProject activeProject = RvSelectionManager.getActiveProject();
				RvDE activeDE = activeProject.getDE();

				for (File file : files)
				{
					String filename = file.getAbsolutePath();
					String extension = FilenameUtils.getExtension(filename).toLowerCase();
					if (extension.equals("xml"))
					{
						loadDacElementsXMLFile(activeDE, file);
						nbfilesLoaded++;
					}
				}
			}
		}
	}

	/**
	 * @param project For a given project, get the last used folder to export files
	 */
	private Path getSuggestedExportFolder(IRvProject project)
	{
		// The cache is filled on the first request for a project with the configured default, and
		// each export then replaces the entry with its chosen folder. A folder that no longer
		// exists is recreated; if that fails, a warning is logged and the path is returned anyway.
		RvConfiguration config = RvConfiguration.getcurrent();
		Path path = m_lastUsedExportFolders.computeIfAbsent(project,
			proj -> createDefaultExportFolder(project, config));

		// check that this folder exists, else try to create it
		File lastUsedFolderfile = path.toFile();
		if (lastUsedFolderfile.exists() == false)
		{
			if (lastUsedFolderfile.mkdirs() == false)
			{
				Rvlog.logger.warn("error trying to export to " + path + " : folder couldn't be created");
			}
		}
		return path;
	}

	/**
	 * get the default export folder as specified in RvConfiguration
	 * if it cannot be created, switch back to the user specific path
	 * @param project
	 * @param config
	 * @return the export folder
	 */
	private Path createDefaultExportFolder(IRvProject project, RvConfiguration config)
	{
		// Runs inside computeIfAbsent, so its result, including the user-path fallback, is cached
		// for the project. When the configured folder cannot be created, the user is warned and
		// the computed user path is returned without checking it; getSuggestedExportFolder then
		// tries to create that folder.
		File defaultFolderfile = config.get_EXPORTFOLDER_PATH(project).toFile();
		// verifier que ce dossier existe bien!
		if (defaultFolderfile.exists() == false)
		{
			if (defaultFolderfile.mkdirs() == false)
			{
				String errorMessage = "Impossible de créer le dossier par défaut pour les Exports : "
					+ defaultFolderfile.getAbsolutePath();
				Rvlog.logger.error(errorMessage);
				String msg = "Impossible de créer le dossier par défaut pour les Exports : \n"
					+ defaultFolderfile.getAbsolutePath();
				JOptionPane.showMessageDialog(RvElementGCFrame.getCurrent(), msg, "Création de dossier",
					JOptionPane.WARNING_MESSAGE);
				return config.get_COMPUTED_USER_PATH(project, false);
			}
		}
		return defaultFolderfile.toPath();
	}

	/**
	 * @param activeDE
	 * @param selectedFile
	 */
	private void loadDacElementsXMLFile(RvDE activeDE, File selectedFile)
	{
		// Only xml and orys extensions, in any letter case, are accepted; other files return
		// silently. A name without a dot is taken whole as the extension, for example 'plates'
		// gives 'plates', so such a file is ignored.
		System.out.println("loading file: " + selectedFile.getName());
		RvMessageManager messageMgr = new RvMessageManager();
		// Select File Extension
		String currentfilename = selectedFile.getName().trim();
		String extension = currentfilename.substring(currentfilename.lastIndexOf(".") + 1);
		// parameter XML file
		extension = extension.toLowerCase();
		switch (extension)
		{
			case "xml":
				break;
			case "orys":
				break;
			default:
				return;
		}
		// Get 'Dac' existing  group, or create it
		RvSystemDef.SystemGroup systemGroupDacElements = RvSystemDef.SystemGroup.DacElements;
		// The DacElements system group is fetched or created with its system capabilities. The
		// five family root groups are then requested below it, using its id as parent, before any
		// item is imported.
		RvConfigurationManager capabilities = RvSystemDef.getSystemGroupCapabilities(systemGroupDacElements);
		RvDEItemGroup DacElementsgroup = activeDE.getGroup_createIfNeeded(systemGroupDacElements.groupName(),
			systemGroupDacElements.id(), 0, capabilities);
		RvGroupStructureNode fatherGroupNode = DacElementsgroup.getGroupStructureNode();

		// create the division groups below GroupeStructure tree node
		long elementGCRootGroupId = DacElementsgroup.id();
		RvDEItemGroup group = null;
		// Create structure under "DacElements" empty Group
		group = activeDE.getGroup_createIfNeeded(RvDUS.platinesRootGroupName, 0, elementGCRootGroupId,
			RvSystemDef.getSystemGroupCapabilities(RvSystemDef.SystemGroup.NULL));
		group = activeDE.getGroup_createIfNeeded(RvDUS.railsRootGroupName, 0, elementGCRootGroupId,
			RvSystemDef.getSystemGroupCapabilities(RvSystemDef.SystemGroup.NULL));
		group = activeDE.getGroup_createIfNeeded(RvDUS.tremiesRootGroupName, 0, elementGCRootGroupId,
			RvSystemDef.getSystemGroupCapabilities(RvSystemDef.SystemGroup.NULL));
		group = activeDE.getGroup_createIfNeeded(RvDUS.fourreauxRootGroupName, 0, elementGCRootGroupId,
			RvSystemDef.getSystemGroupCapabilities(RvSystemDef.SystemGroup.NULL));
		group = activeDE.getGroup_createIfNeeded(RvDUS.sleevesRootGroupName, 0, elementGCRootGroupId,
			RvSystemDef.getSystemGroupCapabilities(RvSystemDef.SystemGroup.NULL));
		// Now, import the XML file into the given structure
		RvIoElementGC io = new RvIoElementGC(m_appState, messageMgr);
		// The file is parsed under the DacElements group node. Messages go into this method's own
		// message manager, which the result dialog then shows and saves as an Import_ElementsGC
		// log.
		io.load(selectedFile.getAbsolutePath(), fatherGroupNode, null);

		// indicate to user the result of the import
		RvResultDialog dialog = new RvResultDialog(RvTranslation.getString("RvElementGCFrame.ttc.statutImport"),
			RvTranslation.getString("RvElementGCFrame.ttc.importFinished"), // $NON-NLS-1$
			messageMgr.getAllMessagesAsString(), this);
		dialog.saveContentAsLog("Import_ElementsGC");
		dialog.setVisible(true);
	}

	/** Appeler une boite dialoge pour lire les nouvelles données de configuration */
	private void configureGradient()
	{
		// configure the grey/color gradient of discretized color values (Changer les valeurs du slider de la textfield)
		String[] titles = { RvTranslation.getString("RvElementGCFrame.ttc.mediumIntensityDelta"),
			RvTranslation.getString("RvElementGCFrame.ttc.localGapDelta") };
		Integer[] startValues = { RvDUS.colorDeltaAllowed, RvDUS.colorDeviationAllowed };
		Integer[] minValues = { 0, 0 };
		Integer[] maxValues = { 100, 100 };
		RvMultiSliderDialog multiSlide = new RvMultiSliderDialog(
			RvTranslation.getString("RvElementGCFrame.ttc.ConfigureDetectionParameters"), true, "", this); //$NON-NLS-1$

		Integer[] returnValues = multiSlide.show(titles, startValues, minValues, maxValues);

		// si l'utilisateur appuie sur OK ok alors l'execution va se poursuivre
		if (returnValues != null)
		{
			RvDUS.colorDeltaAllowed = returnValues[0];
			RvDUS.colorDeviationAllowed = returnValues[1];
		}
	}

	/**
	 * Fills an existing workbook. It finds the data sheet and the header row that holds the ID
	 * column, maps header texts to columns and IDs to rows, writes each item's values into the
	 * matching cells, and saves the workbook to destPathStr. It returns false after informing the
	 * user when the sheet or header is missing or an exception occurs.
	 */
	private boolean exportIntoTemplate(List<RvElementGCItem> allItems, String srcPathStr, String destPathStr)
	{
		try (FileInputStream file = new FileInputStream(srcPathStr);
			XSSFWorkbook workbook = new XSSFWorkbook(file))
		{
			List<String> possibleSrcDataSheetNames = new ArrayList<>();
			possibleSrcDataSheetNames.add("Document Loader");
			possibleSrcDataSheetNames.add("Données d'entrée");
			List<String> possibleIDfieldNames = new ArrayList<>();
			possibleIDfieldNames.add("Unique Reference (ECS)");
			possibleIDfieldNames.add("Reference unique");

			// Cross-references to bind DAC fields to TeleDUS (source files)
			Map<String, Integer> mapFieldColIndex = new HashMap<>();
			// mapFieldsDAC maps a template header to an accessor spec, and the part after '#' is
			// the value key used both for writing and for the compliance colour. Several headers
			// share one spec: 'ABP: X (m)' and 'ABP: X (mm)' both read ASK_P_X_MES. Headers put a
			// second time only replace the entry with the same value.
			Map<String, String> mapFieldsDAC = new HashMap<>();

			mapFieldsDAC.put("ABP: X (m)", "getUniqueRefValueDACNoUnit#ASK_P_X_MES");
			mapFieldsDAC.put("ABP: Y (m)", "getUniqueRefValueDACNoUnit#ASK_P_Y_MES");
			mapFieldsDAC.put("ABP: Z (m)", "getUniqueRefValueDACNoUnit#ASK_P_Z_MES");
			mapFieldsDAC.put("ABRP: X (m)", "getUniqueRefValueDACNoUnit#ASK_RP_X_MES");
			mapFieldsDAC.put("ABRP: Y (m)", "getUniqueRefValueDACNoUnit#ASK_RP_Y_MES");
			mapFieldsDAC.put("ABRP: Z (m)", "getUniqueRefValueDACNoUnit#ASK_RP_Z_MES");

			mapFieldsDAC.put("ABP: X (mm)", "getUniqueRefValueDACNoUnit#ASK_P_X_MES");
			mapFieldsDAC.put("ABP: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_P_Y_MES");
			mapFieldsDAC.put("ABP: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_P_Z_MES");
			mapFieldsDAC.put("ABRP: X (mm)", "getUniqueRefValueDACNoUnit#ASK_RP_X_MES");
			mapFieldsDAC.put("ABRP: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_RP_Y_MES");
			mapFieldsDAC.put("ABRP: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_RP_Z_MES");

			mapFieldsDAC.put("ABD L DIR", "getUniqueRefValueDACNoUnit#ASK_L_DIR_MES");
			mapFieldsDAC.put("ABD F DIR", "getUniqueRefValueDACNoUnit#ASK_F_DIR_MES");
			mapFieldsDAC.put("D: X (mm)", "getUniqueRefValueDACNoUnit#ASK_D_X_MILLI");
			mapFieldsDAC.put("D: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_D_Y_MILLI");
			mapFieldsDAC.put("D: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_D_Z_MILLI");
			mapFieldsDAC.put("DR: X (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_X_MILLI");
			mapFieldsDAC.put("DR: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_Y_MILLI");
			mapFieldsDAC.put("DR: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_Z_MILLI");

			mapFieldsDAC.put("D: U (mm)", "getUniqueRefValueDACNoUnit#ASK_D_U_MILLI");
			mapFieldsDAC.put("D: V (mm)", "getUniqueRefValueDACNoUnit#ASK_D_V_MILLI");
			mapFieldsDAC.put("D: IR (mm)", "getUniqueRefValueDACNoUnit#ASK_D_UV_MILLI");
			mapFieldsDAC.put("D: N (mm)", "getUniqueRefValueDACNoUnit#ASK_D_N_MILLI");
			mapFieldsDAC.put("DR: U (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_U_MILLI");
			mapFieldsDAC.put("DR: V (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_V_MILLI");
			mapFieldsDAC.put("DR: IR (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_UV_MILLI");
			mapFieldsDAC.put("DR: N (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_N_MILLI");
			mapFieldsDAC.put("D: L DIR (deg)", "getUniqueRefValueDACNoUnit#ASK_ANGLE_UV");

			mapFieldsDAC.put("Slope (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_AS_PLANNED_MILLI");
			mapFieldsDAC.put("Slope U (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_U_AS_PLANNED_MILLI");
			mapFieldsDAC.put("Slope V (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_V_AS_PLANNED_MILLI");

			mapFieldsDAC.put("D: Rail Rot (mm)", "getUniqueRefValueDACNoUnit#ASK_MISALIGNMENT_MILLI");
			mapFieldsDAC.put("D: DbC (mm)", "getUniqueRefValueDACNoUnit#ASK_OFFSET_SPACING_P_MILLI");
			mapFieldsDAC.put("DR: DbC (mm)", "getUniqueRefValueDACNoUnit#ASK_OFFSET_SPACING_RP_MILLI");

			mapFieldsDAC.put("PASS / FAIL", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("Conform / Not Comform", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("Conform/Non Conform", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("MySurvey Status", "getUniqueRefWorkflowStatus");
			mapFieldsDAC.put("MySurvey Comments", "getUniqueRefComments");
			mapFieldsDAC.put("MySurevy Comments", "getUniqueRefComments");
			mapFieldsDAC.put("Room / Section", "getUniqueRefLocalGEN");
			mapFieldsDAC.put("P Update Date", "getUniqueRefUpdateDateP");
			mapFieldsDAC.put("RP Update Date", "getUniqueRefUpdateDateRP");

			mapFieldsDAC.put("RP1: X (m)", "getUniqueRefValueDACNoUnit#ASK_P_X_MES");
			mapFieldsDAC.put("RP1: Y (m)", "getUniqueRefValueDACNoUnit#ASK_P_Y_MES");
			mapFieldsDAC.put("RP1: Z (m)", "getUniqueRefValueDACNoUnit#ASK_P_Z_MES");
			mapFieldsDAC.put("RP2: X (m)", "getUniqueRefValueDACNoUnit#ASK_RP_X_MES");
			mapFieldsDAC.put("RP2: Y (m)", "getUniqueRefValueDACNoUnit#ASK_RP_Y_MES");
			mapFieldsDAC.put("RP2: Z (m)", "getUniqueRefValueDACNoUnit#ASK_RP_Z_MES");
			mapFieldsDAC.put("RD L DIR", "getUniqueRefValueDACNoUnit#ASK_L_DIR_MES");
			mapFieldsDAC.put("RD F DIR", "getUniqueRefValueDACNoUnit#ASK_F_DIR_MES");
			mapFieldsDAC.put("D1: X (mm)", "getUniqueRefValueDACNoUnit#ASK_D_X_MILLI");
			mapFieldsDAC.put("D1: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_D_Y_MILLI");
			mapFieldsDAC.put("D1: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_D_Z_MILLI");
			mapFieldsDAC.put("D2: X (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_X_MILLI");
			mapFieldsDAC.put("D2: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_Y_MILLI");
			mapFieldsDAC.put("D2: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_Z_MILLI");
			mapFieldsDAC.put("D1: U (mm)", "getUniqueRefValueDACNoUnit#ASK_D_U_MILLI");
			mapFieldsDAC.put("D1: V (mm)", "getUniqueRefValueDACNoUnit#ASK_D_V_MILLI");
			mapFieldsDAC.put("D1: N (mm)", "getUniqueRefValueDACNoUnit#ASK_D_N_MILLI");
			mapFieldsDAC.put("D2: U (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_U_MILLI");
			mapFieldsDAC.put("D2: V (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_V_MILLI");
			mapFieldsDAC.put("D2: N (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_N_MILLI");
			mapFieldsDAC.put("Pente (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_AS_PLANNED_MILLI");
			mapFieldsDAC.put("Pente U (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_U_AS_PLANNED_MILLI");
			mapFieldsDAC.put("Pente V (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_V_AS_PLANNED_MILLI");
			mapFieldsDAC.put("D: Rail Rot (mm)", "getUniqueRefValueDACNoUnit#ASK_MISALIGNMENT_MILLI");
			mapFieldsDAC.put("D: DbC (mm)", "getUniqueRefValueDACNoUnit#ASK_OFFSET_SPACING_P_MILLI");
			mapFieldsDAC.put("DR: DbC (mm)", "getUniqueRefValueDACNoUnit#ASK_OFFSET_SPACING_RP_MILLI");
			mapFieldsDAC.put("PASS / FAIL", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("Conform / Not Comform", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("Conform/Non Conform", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("MySurvey Status", "getUniqueRefWorkflowStatus");
			mapFieldsDAC.put("MySurvey Comments", "getUniqueRefComments");
			mapFieldsDAC.put("MySurevy Comments", "getUniqueRefComments");
			mapFieldsDAC.put("Room / Section", "getUniqueRefLocalGEN");
			mapFieldsDAC.put("P Update Date", "getUniqueRefUpdateDateP");
			mapFieldsDAC.put("RP Update Date", "getUniqueRefUpdateDateRP");

			mapFieldsDAC.put("Conformité", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("Statut", "getUniqueRefWorkflowStatus");
			mapFieldsDAC.put("Commentaires", "getUniqueRefComments");

			// flags to activate or not the fields in the Excel template file
			Map<String, Map<String, Boolean>> mapFlagFieldsDAC_perEnhancedFamily = new HashMap<>();
			// For each enhanced family, a flag table says which headers may be written: every
			// header starts enabled and the puts below disable some. A family missing from
			// mapFlagFieldsDAC_perEnhancedFamily gets nothing written.
			Map<String, Boolean> mapFlagFieldsDAC_platines = new HashMap<>();
			mapFlagFieldsDAC_perEnhancedFamily.put("PLATINE ANCRAGE", mapFlagFieldsDAC_platines);
			// convert to flag table
			for (Map.Entry<String, String> entry : mapFieldsDAC.entrySet())
			{
				mapFlagFieldsDAC_platines.put(entry.getKey(), true);
			}
			// remove a few, whitch are not in the usual Excel file
			mapFlagFieldsDAC_platines.put("D: IR (mm)", false);
			mapFlagFieldsDAC_platines.put("DR: IR (mm)", false);
			mapFlagFieldsDAC_platines.put("Slope (mm)", false);
			mapFlagFieldsDAC_platines.put("D: Rail Rot (mm)", false);
			mapFlagFieldsDAC_platines.put("D: DbC (mm)", false);
			mapFlagFieldsDAC_platines.put("DR: DbC (mm)", false);
			mapFlagFieldsDAC_platines.put("RP Update Date", false);
			mapFlagFieldsDAC_platines.put("Room / Section", false);

			// set the fame table for rails as well
			Map<String, Boolean> mapFlagFieldsDAC_rails = new HashMap<>();
			// RAIL and COUPLE RAIL share one table instance, so any flag change applies to both.
			mapFlagFieldsDAC_perEnhancedFamily.put("RAIL", mapFlagFieldsDAC_rails);
			mapFlagFieldsDAC_perEnhancedFamily.put("COUPLE RAIL", mapFlagFieldsDAC_rails);
			// convert to flag table
			for (Map.Entry<String, String> entry : mapFieldsDAC.entrySet())
			{
				mapFlagFieldsDAC_rails.put(entry.getKey(), true);
			}
			// remove a few, whitch are not in the usual Excel file
			mapFlagFieldsDAC_rails.put("D: IR (mm)", false);
			mapFlagFieldsDAC_rails.put("D: N (mm)", false);
			mapFlagFieldsDAC_rails.put("DR: IR (mm)", false);
			mapFlagFieldsDAC_rails.put("DR: N (mm)", false);
			mapFlagFieldsDAC_rails.put("Slope (mm)", false);
			mapFlagFieldsDAC_rails.put("Slope U (mm)", false);
			mapFlagFieldsDAC_rails.put("Slope V (mm)", false);
			mapFlagFieldsDAC_rails.put("RP Update Date", false);
			mapFlagFieldsDAC_rails.put("Room / Section", false);

			// set the fame table for FIXED POINT SLEEVES
			Map<String, Boolean> mapFlagFieldsDAC_fixedpointSleeves = new HashMap<>();
			mapFlagFieldsDAC_perEnhancedFamily.put("FIXED POINT SLEEVE", mapFlagFieldsDAC_fixedpointSleeves);
			// convert to flag table
			for (Map.Entry<String, String> entry : mapFieldsDAC.entrySet())
			{
				mapFlagFieldsDAC_fixedpointSleeves.put(entry.getKey(), true);
			}
			// remove a few, whitch are not in the usual Excel file
			mapFlagFieldsDAC_fixedpointSleeves.put("ABD L DIR", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("ABD F DIR", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("D: N (mm)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("DR: N (mm)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("D: L DIR (deg)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("Slope (mm)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("D: Rail Rot (mm)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("D: DbC (mm)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("DR: DbC (mm)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("Room / Section", false);

			// set the fame table for STANDARD SLEEVES
			Map<String, Boolean> mapFlagFieldsDAC_sleeves = (HashMap) ((HashMap) mapFlagFieldsDAC_fixedpointSleeves)
				.clone();
			// The clone copies the fixed-point sleeve flags, so the two extra Slope U and V
			// disables below apply only to SLEEVE and STANDARD SLEEVE. A shallow copy is enough
			// because the values are Booleans.
			mapFlagFieldsDAC_perEnhancedFamily.put("SLEEVE", mapFlagFieldsDAC_sleeves);
			mapFlagFieldsDAC_perEnhancedFamily.put("STANDARD SLEEVE", mapFlagFieldsDAC_sleeves);
			// remove a few more, whitch are not in the usual Excel file
			mapFlagFieldsDAC_sleeves.put("Slope U (mm)", false);
			mapFlagFieldsDAC_sleeves.put("Slope V (mm)", false);

			// obtenir un Hashtable (Map) dont les Clefs sont toutes les vues possibles du tableau, et Les contenus sont les numéros de colonnes associées
			// cela suppose que les entêtes sont uniques...

			// === Search for the correct Excel Data Sheet that contains useful data (among others header titles, especially 'Reference unique')====

			XSSFSheet srcDataSheet = null;
			// Sheets are scanned in workbook order, and the first sheet whose trimmed name equals
			// one of the known names is used.
			for (int i = 0; i < workbook.getNumberOfSheets(); i++)
			{
				for (String shname : possibleSrcDataSheetNames)
				{
					if (shname.equals(workbook.getSheetName(i).trim()))
					{
						srcDataSheet = workbook.getSheetAt(i);
						break;
					}
				}
				if (srcDataSheet != null) { break; }
			}

			int rowIndex_TITLE = -1;
			int colIndex_ID = -1;
			boolean bSomethingWasDone = false;
			String fieldName_ID = null;

			if (srcDataSheet != null)
			{
				Rvlog.logger.info(
					"Read Excel file and search for header row and ID field");
				// Decode file content, updating column field name map and get Hashtable <ID, rows>

				// select the sheet
				int firstRow = srcDataSheet.getFirstRowNum();
				int lastRow = srcDataSheet.getLastRowNum();

				// The header search covers rows from the first row up to row 20 and columns 0 to
				// 255; an ID header outside this window is not found.
				final int MAXCOLUMNS_TITLE_SEARCH = 256;
				final int MAXROWS_TITLE_SEARCH = 20;
				for (int iRow = firstRow; iRow <= MAXROWS_TITLE_SEARCH; iRow++)
				{
					boolean bFoundColID = false;
					XSSFRow titleRow = srcDataSheet.getRow(iRow);
					if (titleRow == null) { continue; }

					// parcourir chaque row pour chercher le  de la clef d'itdentification dans la première colonne
					for (int iCol = 0; iCol < MAXCOLUMNS_TITLE_SEARCH; iCol++)
					{
						// CREATE_NULL_AS_BLANK returns a blank cell for missing ones, so the null
						// test always passes. A numeric cell makes getStringCellValue throw; the
						// exception is logged and str stays null.
						Cell cell = titleRow.getCell(iCol, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
						if (cell != null)
						{
							String str = null;
							try
							{
								str = cell.getStringCellValue();
							}
							catch (Exception e1)
							{
								Rvlog.logger.error("error while reading Excel file");
								Rvlog.logger.error(Rvlog.toString(e1));
							}
							if (str != null)
							{
								for (String fldNameID : possibleIDfieldNames)
								{
									// The first header cell whose trimmed text equals a known ID
									// name fixes the header row and the ID column.
									if (fldNameID.equals(str.trim()))
									{
										rowIndex_TITLE = iRow;
										colIndex_ID = iCol;
										bFoundColID = true;
										fieldName_ID = fldNameID;
										break;
									}
									// once the ID column is found, the remaining columns are only matched against the first name
									if (bFoundColID) { break; }
								}
							}
						}
					}
					if (bFoundColID) { break; }
				}
				// Once found, every header text of that row is mapped to its column; with
				// duplicate headers the leftmost column wins.
				if ((colIndex_ID != -1) && (rowIndex_TITLE != -1))
				{
					// récupérer le contenu de cette ligne pour en déduire la correspondance
					for (int iCol = 0; iCol < MAXCOLUMNS_TITLE_SEARCH; iCol++)
					{
						XSSFRow row = srcDataSheet.getRow(rowIndex_TITLE);
						if (row == null) { continue; }
						Cell cell = row.getCell(iCol, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
						if (cell != null)
						{
							String str = null;
							try
							{
								str = cell.getStringCellValue();
							}
							catch (Exception e1)
							{
								Rvlog.logger.error("error in actionPerformed");
								Rvlog.logger.error(Rvlog.toString(e1));
							}
							if (str != null)
							{
								if (mapFieldColIndex.containsKey(str.trim()) == false)
								{
									mapFieldColIndex.put(str.trim(), iCol);
								}
							}
						}
					}
					// Rows below the header are indexed by trimmed ID. Empty IDs are skipped, and
					// a repeated ID points to its last row.
					Map<String, Integer> mapNameIndex = new HashMap<>();
					// lire toutes les lignes
					for (int iRow = rowIndex_TITLE + 1; iRow <= lastRow; iRow++)
					{
						XSSFRow row = srcDataSheet.getRow(iRow);
						if (row == null) { continue; }
						Cell cell = row.getCell(colIndex_ID, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
						if (cell != null)
						{
							String str = null;
							try
							{
								str = cell.getStringCellValue();
							}
							catch (Exception e1)
							{
								Rvlog.logger.error("error in actionPerformed");
								Rvlog.logger.error(Rvlog.toString(e1));
							}
							if (str != null && ("".equals(str) == false))
							{
								mapNameIndex.put(str.trim(), iRow);
							}
						}
					}
					// An empty index is only logged; the export continues but writes no item
					// values.
					if (mapNameIndex.size() == 0)
					{
						Rvlog.logger.error("file seems to be empty...");
					}

					for (RvElementGCItem elem : allItems)
					{
						String family = elem.getEnhancedDetailedFamily(); // attention c'est bien le DAC!!

						// si l'on ne reconnassiat pas la famille de l'objet:on ne va rien écrire
						Map<String, Boolean> mapFlagsThisFamily = mapFlagFieldsDAC_perEnhancedFamily.get(family);
						if (mapFlagsThisFamily == null) { continue; }

						// chercher la ligne qui correspond à l'objet
						String elemUID = elem.getUniqueReference().trim();
						// Items whose trimmed unique reference has no row in the template are
						// skipped, so no rows are ever added.
						if (mapNameIndex.containsKey(elemUID) == false) { continue; }

						// si elle existe on la retrouve ici a partir de l'uniqueKey
						int iRow = mapNameIndex.get(elemUID);
						//debug
						if (iRow == 3 || iRow == 2) { int i = 2; }

						// ecrire les contenus avec ceux de l'objet (voir quel DUS correspond a quoi!) pour écrire des données 
						// ne pas recréer des lignes si elles existent déjà...
						for (Map.Entry<String, String> entry : mapFieldsDAC.entrySet())
						{
							String fieldKey = entry.getKey();
							String fieldType = entry.getValue();
							// A field is written only if its header exists in the template and its
							// flag for this family is true.
							if ((mapFieldColIndex.containsKey(fieldKey) == false)
								|| (mapFlagsThisFamily.containsKey(fieldKey) == false)
								|| (mapFlagsThisFamily.get(fieldKey) == false)) { continue; }
							int colIndex = mapFieldColIndex.get(fieldKey);
							String fieldDACName = entry.getValue();
							XSSFRow row = srcDataSheet.getRow(iRow);
							if (row == null) { continue; }
							Cell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
							// The style is applied before the value is written.
							setCellStyleVersusCompliance(workbook, cell, elem, fieldDACName);
							elem.writeCellXLS(cell, fieldDACName);
						}
					}
					// Set as soon as the header row is found, even if no item matched a row, so
					// the workbook is then saved.
					bSomethingWasDone = true;
				}
				else
				{
					Rvlog.logger.error(
						"Couldn't find title line");
				}
			}
			file.close();
			// if the sheet was not empty: change it.
			if (bSomethingWasDone == false)
			{
				if (colIndex_ID == -1)
				{
					String msg = "Unable to find the header cell containing [ " + fieldName_ID
						+ " ] in the Excel file !";
					Rvlog.logger.error(msg);
					JOptionPane.showMessageDialog(this, msg);
				}
				else if (rowIndex_TITLE == -1)
				{
					String msg = "Unable to find the header row in the Excel file !";
					Rvlog.logger.error(msg);
					JOptionPane.showMessageDialog(this, msg);
				}
				else
				{
					JOptionPane.showMessageDialog(this, RvTranslation.getString("RvElementGCFrame.ttc.exportError"));
				}
				return false;
			}

			// Write the target output file
			File destFile = new File(destPathStr);
			// The output goes to the new timestamped path; the template file opened above is only
			// read.
			try (FileOutputStream outFile = new FileOutputStream(destFile))
			{
				workbook.write(outFile);
			}
			return true;
		}
		catch (Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
			JOptionPane.showMessageDialog(this, RvTranslation.getString("RvElementGCFrame.ttc.exportError"));
		}

		return false;
	}

	/**
	 * Each call creates a new workbook style copied from the cell's current style and centered, so
	 * cells that shared a style no longer do. For specs containing '#', the text after it builds a
	 * compliance request: 'getUniqueRefValueDACNoUnit#ASK_D_X_MILLI' gives ASK_D_X_MILLI. A result
	 * of 0 fills the cell red, while -1 or any other value keeps only the centering.
	 */
	private void setCellStyleVersusCompliance(XSSFWorkbook workbook, Cell cell, RvElementGCItem elem, String fieldDACName)
	{
		CellStyle existingStyle = workbook.createCellStyle();
		existingStyle.cloneStyleFrom(cell.getCellStyle());
		existingStyle.setAlignment(HorizontalAlignment.CENTER);
		existingStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		cell.setCellStyle(existingStyle);

		// check for a '#' in the fieldDACName: ex: "getUniqueRefValueDACNoUnit#ASK_SC_NOT_ALL_OK_SHORTSTRING" triggers a compliance check
		if (fieldDACName.contains("#") == false) { return; }

		String keyDAC = fieldDACName.split("#")[1].trim();
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(keyDAC);
		int isCompliant = elem.isUniqueKeyCompliant(
			RvComplianceRequestDUS.askedComplianceKey(request.fieldKey, 1, -1));
		if (isCompliant == -1) { return; }
		if (isCompliant == 0)
		{
			existingStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			existingStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
		}
		cell.setCellStyle(existingStyle);
	}

	private static void POC_writeXLSXFile(int row, int col) throws IOException
	{
		try
		{
			// below code to open excel file stored in the workstation in root path C:
			try (FileInputStream file = new FileInputStream("C:\\Sample\\Data\\Data.xlsx"); XSSFWorkbook workbook = new XSSFWorkbook(file);)
			{
				try (FileOutputStream outFile = new FileOutputStream(new File("C:\\Sample\\Data\\Data.xlsx")))
				{
					XSSFSheet sheet = workbook.getSheetAt(0);

					Cell cell = null;
					cell = sheet.getRow(row).getCell(col);
					cell.setCellValue("Pass");

					workbook.write(outFile);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Write a list of items GC items in an excel file
	 * 
	 * @param items
	 * @param tableStructure
	 * @param filename
	 * @param sheetName
	 * @return true if the file was written
	 */
	private boolean exportResults(List<RvElementGCItem> items, String[] tableStructure, String filename,
		String sheetName)
	{
		// Builds a new workbook with one sheet. Row 0 holds the headers from tableStructure, and
		// each item writes its own rows from row 1 on through writeXLS, which returns the next
		// free row, so one item may take several rows. Any exception is logged at debug level and
		// gives false.
		try
		{
			// geting information from treetable structure
			String[] headers = RvTreeTableHelper.getHeadingsArray(tableStructure);
			String[] fieldNames = RvTreeTableHelper.getFieldNamesArray(tableStructure);

			// Blank workbook
			XSSFWorkbook wb = new XSSFWorkbook();

			// Create a blank sheet
			XSSFSheet sheet = wb.createSheet(sheetName);
			int startRowId = 0;
			int startColId = 0;
			int currRowId = startRowId;

			// Write table structurure to sheet
			Row row = sheet.createRow(currRowId);
			currRowId++;
			int ctr = 0;
			for (String str : headers)
			{
				Cell cell = row.createCell(startColId + ctr);
				cell.setCellValue(str);
				ctr++;
			}
			// Write objects to sheet
			for (RvElementGCItem elem : items)
			{
				currRowId = elem.writeXLS(sheet, fieldNames, currRowId, startColId);
			}

			// Write the workbook in file system
			File excel = new File(filename);
			try (FileOutputStream os = new FileOutputStream(excel))
			{
				wb.write(os);
			}
			finally
			{
				wb.close();
			}
			return true;
		}
		catch (Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return false;
	}

	/**
	 * Method to initialize an element from its theoric data
	 */
	public void initializeRealStructureFromTheoric(RvElementGCItem elementGC)
	{
		// Null is ignored, and updateWith runs only when the item reports that something changed.
		if (elementGC == null) { return; }
		boolean bSomethingWasDone = elementGC.initializeRealStructureFromTheoric_DUM();
		if (bSomethingWasDone)
		{
			updateWith(elementGC);
		}
	}

	/**
	 * Method to fit an element to the point cloud
	 */
	public void fitToPointCloud(RvElementGCItem elementGC)
	{
		// Same pattern as initializeRealStructureFromTheoric, applied to a point-cloud fit.
		if (elementGC == null) { return; }
		boolean bSomethingWasDone = elementGC.fitToPointCloud();
		if (bSomethingWasDone)
		{
			updateWith(elementGC);
		}
	}

	/**
	 * Marks the item's shape obsolete, stamps its modification date and fires its data and
	 * RECALCULATE_SHAPE events. It then refreshes the generic panel only when that panel shows
	 * this very instance, and always refreshes the info panel. With null, the item steps are
	 * skipped and the generic panel refreshes only if it shows no item.
	 */
	public void updateWith(RvElementGCItem elementGC)
	{
		if (elementGC != null)
		{
			elementGC.makeShapeObsolete();
			elementGC.setDateModified(new Date(), true);
			elementGC.fireEventSpecificDataModified(false);
			elementGC.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		}
		// refresh of generic panel if relevant
		if (m_panelElementGCGeneric != null && m_panelElementGCGeneric.getItem() == elementGC)
		{
			m_panelElementGCGeneric.updateMe();
		}
		// refresh of info panel
		if (m_infoPanel != null)
		{
			m_infoPanel.refresh();
		}
	}

	/**
	 * elementsGC and actionsToPerform must have the same length and order, because index i of each
	 * describes one item. Visibility is updated on the calling thread first; then a new detection
	 * task is created and started, after any previous one has been deallocated.
	 */
	public void processActions(List<RvElementGCItem> elementsGC, List<RvConfigurationManager> actionsToPerform)
	{
		// clear potential existing messages
		if (m_messageMgr != null)
		{
			m_messageMgr.clear();
			m_messageMgr.logMessage("info", "Auto detection started at " + (new Date().toString()));
		}
		
		// update visibilities where requested
		int ctr = 0;
		for (RvElementGCItem elem : elementsGC)
		{
			// retrieving command parameters
			RvConfigurationManager actionsToPerformForThisItem = actionsToPerform.get(ctr);
			// VISIBILITY MANAGER is read from each action set but used only when UPDATE VISIBILITY
			// is true; processAutoDetection always sets that flag to false.
			RvConfigurationManager visibilityManager = (RvConfigurationManager) actionsToPerformForThisItem.getConfigurationItem("VISIBILITY MANAGER");
			boolean bUpdateVisibility = actionsToPerformForThisItem.getBoolean("UPDATE VISIBILITY", false);
			if (bUpdateVisibility)
			{
				elem.updateVisibilities(visibilityManager, bUpdateVisibility);
			}
			ctr++;
		}

		if (m_taskManagerDetection != null)
		{
			m_taskManagerDetection.deallocate();
		}
		m_taskManagerDetection = RvDUS.createAutoDetectionTask(elementsGC, actionsToPerform, m_acquisitionKey,
			m_paramManager, m_messageMgr);
		// If RvDUS returns no task, nothing starts and no progress events arrive.
		if (m_taskManagerDetection != null)
		{
			m_taskManagerDetection.addListener(this);
			RvTranslation msg = new RvTranslation("RvElementGCFrame.ttc.detecting");
			m_appState.setWarningText(msg, 0, RvTranslation.EMPTY);
			m_taskManagerDetection.start();
		}

	}

	/**
	 * Filters the items and builds a default action set for each one kept. The set turns off
	 * visibility work, requests bounding data for each side (keys ending in 0 and 1 for two-sided
	 * items), and requests autodetection only for PLATINE ANCRAGE. Both parallel lists then go to
	 * processActions.
	 */
	public void processAutoDetection(List<RvElementGCItem> elementsGC, boolean bIgnoreIfAlreadyDetected,
		boolean bIgnoreIfManuallyAdjusted)
	{
		// possibly change the list of elements to be processed from user options
		List<RvElementGCItem> itemsToProcess = new ArrayList<>();
		List<RvConfigurationManager> actionsToPerform = new ArrayList<>();

		for (RvElementGCItem item : elementsGC)
		{
			boolean bProcessThisItem = true;
			boolean bIsAlreadyDetected = item.isDetected();
			if (bIgnoreIfAlreadyDetected && bIsAlreadyDetected)
			{
				continue;
			}
			// With the manual filter on, items whose realDataCreationMode() is 0 are skipped,
			// except RvHoleItem instances, which are kept whatever their mode.
			if (bIgnoreIfManuallyAdjusted)
			{
				// holes are always processed
				if (item instanceof RvHoleItem)
				{
					bProcessThisItem = true;
				}
				else if (item.realDataCreationMode() == 0)
				{
					bProcessThisItem = false;
				}
			}
			if (bProcessThisItem == false) { continue; }

			// item to be processed
			itemsToProcess.add(item);

			RvConfigurationManager actionsToPerformForThisitem = new RvConfigurationManager();
			actionsToPerformForThisitem.setConfigurationItem("UPDATE VISIBILITY", false);
			actionsToPerformForThisitem.setConfigurationItem("OPTIMIZE VISIBILITY", false);
			if (item.isTwoSided())
			{
				for (int iSide = 0; iSide < 2; iSide++)
				{
					actionsToPerformForThisitem.setConfigurationItem(
						"GENERATE BOUNDING RECTANGLE DATA " + iSide, true);
				}
			}
			else
			{
				actionsToPerformForThisitem.setConfigurationItem("GENERATE BOUNDING RECTANGLE DATA",
					true);
			}
			actionsToPerformForThisitem.setConfigurationItem("AUTODETECT",
				item.detailedFamily().equals("PLATINE ANCRAGE"));
			actionsToPerform.add(actionsToPerformForThisitem);
		}
		processActions(itemsToProcess, actionsToPerform);
	}

	/**
	 * Runs detection on all given items, whether detected or adjusted, and sets the start time
	 * used for the duration report.
	 */
	public void processAutoDetectionForced(List<RvElementGCItem> elementsGC)
	{
		m_AutoDetectionStartTime = System.currentTimeMillis();
		processAutoDetection(elementsGC, false, false);
	}
	/**
	 * Applies the same two filters as processAutoDetection, but fits each item directly on the
	 * calling thread instead of starting a task. Each item that reports a change is counted and
	 * passed to updateWith, and the count is shown at the end. m_infoPanel must be set, as the
	 * constructor does.
	 */
	public void processAutoAdjustFitting(List<RvElementGCItem> elementsGC, boolean bIgnoreIfAlreadyDetected,
		boolean bIgnoreIfManuallyAdjusted)
	{
		m_globalProgressBar.setVisible(true);
		m_globalProgressBar.setInfoLabel("Ajustement des platines sur le nuage en cours ");
		m_globalProgressBar.setInfoLabelVisible(true);
		Rvlog.logger.info("Adjust anchor plates to the pointcloud : Started");
		int nbelementsAdjusted = 0;
		for (RvElementGCItem item : elementsGC)
		{
			boolean bProcessThisItem = true;
			boolean bIsAlreadyDetected = item.isDetected();
			if (bIgnoreIfAlreadyDetected && bIsAlreadyDetected)
			{
				continue;
			}
			if (bIgnoreIfManuallyAdjusted)
			{
				// holes are always processed
				if (item instanceof RvHoleItem)
				{
					bProcessThisItem = true;
				}
				else if (item.realDataCreationMode() == 0)
				{
					bProcessThisItem = false;
				}
			}
			if (bProcessThisItem == false) { continue; }

			// item to be processed
			boolean bSomethingWasDone = item.fitToPointCloud();
			if (bSomethingWasDone)
			{
				nbelementsAdjusted++;
				updateWith(item);
			}
		}
		// refresh of infos
		m_infoPanel.refresh();
		Rvlog.logger.info("Adjust anchor plates to the pointcloud : Done");
		// update the Info
		m_globalProgressBar.setVisible(false);
		m_globalProgressBar.setInfoLabel("");

		//JOptionPane message dialog to inform the engineer the number of elements adjusted
		RvTranslation msg = new RvTranslation("RvElementGCFrame.ttc.fitresult", nbelementsAdjusted);
		JOptionPane.showMessageDialog(this, msg, RvTranslation.getString("RvElementGCFrame.ttc.fitresulttitle"),
			JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * fire the event to manage the bar progress of parallel thread and add information on the state
	 */
	@Override
	public void fireEvent(RvTaskManagerEvent e)
	{
		// The event's data manager must hold TASK MANAGER, EVENT TYPE, EVENT STATUS, MILESTONE
		// INDEX and GLOBAL PROGRESS, since unboxing a missing value throws. Every UI change below
		// is posted with SwingUtilities.invokeLater, so it runs on the event dispatch thread
		// whatever thread sends the event.
		RvConfigurationManager dataMgr = e.dataManager();
		RvTaskManager taskManager = (RvTaskManager) dataMgr.getConfigurationItem("TASK MANAGER");
		int eventType = (Integer) dataMgr.getConfigurationItem("EVENT TYPE");
		int eventStatus = (Integer) dataMgr.getConfigurationItem("EVENT STATUS");
		int milestoneIndex = (Integer) dataMgr.getConfigurationItem("MILESTONE INDEX");

		double globalProgress = (Double) dataMgr.getConfigurationItem("GLOBAL PROGRESS");

		if (m_globalProgressBar != null)
		{
			// status 3: processing finished
			if (eventStatus == 3)
			{
				// Runnables posted with invokeLater run in order, so the result dialog is queued
				// before the info panel refresh posted below.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						m_globalProgressBar.setVisible(false);

						// communicate message
						RvTranslation msg = new RvTranslation("RvElementGCFrame.ttc.processingFinished");
						m_appState.InformationStateLabel().setWarningText(msg, 3,
							null);
						// collect time
						long duration = RvUtilDate.getTimeElapsedSeconds(m_AutoDetectionStartTime);
						String str = RvUtilDate.getTimeShortString(duration);

						m_messageMgr.logMessage("info", "Auto detection finished : " + str);
						Rvlog.logger.info("DAC Auto detection finished : " + str);
						// collect detection parameters
						m_messageMgr.logMessage("info", "(SEARCH_POINTS_NB_ANCESTORS_FROM_LEAF= 3)");
						// present detection results
						String details = m_messageMgr.getAllMessagesAsString();

						RvResultDialog dialog = new RvResultDialog(
							RvTranslation.getString("RvElementGCFrame.ttc.autoDetect"), msg.toString(), details,
							RvElementGCFrame.this);
						dialog.saveContentAsLog("Detection_ElementsGC");
						dialog.setVisible(true);

						// refresh of generic panel
						if (m_panelElementGCGeneric != null)
						{
							m_panelElementGCGeneric.updateMeForced();
						}
					}
				});

				// refresh of panel on wait:it is compliance check and routing check
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						m_infoPanel.refresh();
					}
				});
			}
			else
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						// The bar is shown on the first event that is not final; later events only
						// move it.
						if (m_globalProgressBar.isVisible() == false)
						{
							m_globalProgressBar.setVisible(true);
							m_globalProgressBar.setInfoLabel("Détection en cours ");
							m_globalProgressBar.setInfoLabelVisible(true);
						}
					}
				});

				// update the progress bar
				int val = (int) (100. * globalProgress);
				// globalProgress is a fraction, and the cast truncates: 0.42 gives 42 and 0.999
				// gives 99.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						m_globalProgressBar.progressBar().setValue(val);
					}
				});
			}
		}
		// The progress value is written back into the event's data manager.
		dataMgr.setConfigurationItem("GLOBAL PROGRESS", globalProgress);
	}

	/**
	 * Showing the frame pushes it onto the application's key-event consumers and hiding removes
	 * it, so the frame is a consumer only while visible.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			RvAppState.getCurrent().pushConsumer(this);
		}
		else
		{
			RvAppState.getCurrent().removeConsumer(this);
		}
		super.setVisible(visible);
	}

	/**
	 * The structures of a closed frame leave RvDUS.elementGCStructures and stop listening, so a
	 * frame opened later lists (and detects) each element once, in its own three tabs. Its
	 * browsers, panels and the frame itself stop listening too, and the panels are closed.
	 */
	@Override
	public void dispose()
	{
		// Iterates over a copy because matching bundles are removed during the loop; bundles whose
		// structure has another master frame are left untouched.
		for (RvConfigurationManager mgr : new ArrayList<>(RvDUS.elementGCStructures))
		{
			RvElementGCStructure struct = (RvElementGCStructure) mgr.getConfigurationItem("STRUCTURE");
			if (struct.masterFrame() != this)
				continue;
			m_appState.removeDEItemListener(struct);
			RvProjectManager.getCurrent().removeGroupStructureListener(struct);
			RvSelectionManager.getCurrent().removeSelectionListener((RvElementGCBrowser) mgr.getConfigurationItem("BROWSER"));
			RvDUS.elementGCStructures.remove(mgr);
		}
		// Both panels lose their item and general listeners and their registration, then run their
		// closure operations.
		for (RvPanel panel : new RvPanel[] { m_panelElementGCGeneric, m_panel3D })
		{
			m_appState.removeDEItemListener(panel);
			m_appState.removeListener(panel);
			m_appState.unregisterPanel(panel);
			panel.processClosureOperations();
		}
		RvSelectionManager.getCurrent().removeSelectionListener(m_panelElementGCGeneric);
		RvDetectionFactory.removeDetectionListener(m_panelElementGCGeneric);
		m_appState.removeConsumer(this);
		super.dispose();
	}

	/**
	 * While this window has focus, End, Home and the four arrow keys are reported as consumed by
	 * returning true. Every other key, and every key when the window is unfocused, returns false.
	 */
	@Override
	public boolean consumeKeyEvent(KeyEvent e)
	{
		if (iscurrentDialogFocused)
		{
			switch (e.getKeyCode())
			{
				case KeyEvent.VK_END:
				case KeyEvent.VK_HOME:
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_UP:
				case KeyEvent.VK_RIGHT:
				case KeyEvent.VK_DOWN:
					return true;
				default:
					return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Shows only the selected item, or nothing, in both 3D views. The project is the item's own,
	 * or the active project when nothing is selected. The front panel's override adds the
	 * isolation context, and this method then adjusts the look-at.
	 */
	public void acknowledgeItemSelectionChanged()
	{
		RvDEItem item = getItem();

		Set<RvDEItem> itemsToDisplay = new HashSet<>();
		if (item != null)
		{
			itemsToDisplay.add(item);
		}

		// update 3d views
		RvProject project = item != null ? item.getRelatedProject() : RvSelectionManager.getActiveProject();

		// Front panel
		m_panel3D.setItemsToDisplayManual(itemsToDisplay, project, false);
		m_panel3D.canvas().autoAdjustLookAt(true);

		// Generic panel
		if (m_panelElementGCGeneric != null)
			m_panelElementGCGeneric.setItemsToDisplayManual(itemsToDisplay, project, false);
	}

	/**
	 * Redraws the modified item in both canvases with the LOOKAT redraw method; the generic canvas
	 * is skipped while its panel is null.
	 */
	public void acknowledgeItemShapeModified(RvElementGCItem item)
	{
		// Front panel
		m_panel3D.canvas().processSingleModification(item, null, true, RvGraphicalSettings.RedrawMethod.LOOKAT);
		// Generic panel
		if (m_panelElementGCGeneric != null)
			m_panelElementGCGeneric.canvas().processSingleModification(item, null, true, RvGraphicalSettings.RedrawMethod.LOOKAT);
	}
}
