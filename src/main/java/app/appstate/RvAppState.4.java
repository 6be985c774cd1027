package app.appstate;

import algo.detection.RvDetectionListener;
import app.RvGenericEvent;
import app.deitem.RvDEItemListener;
import app.group.RvGroupBrowser;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteBrowser;
import app.site.RvSiteStructure;
import calibration.RvImagePanelListener;
import io.project.IRvProject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JTable;
import rv3D.Nullable;
import settings.RvGraphicalSettings;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteNodeContainer;

import lorranix.RvGPUManListener;

/**
 * Abstract application state. It holds the configuration manager, the site and group browsers and
 * the set of panels, and it receives panel, image-panel, project and detection events. Subclasses
 * supply model and annotation loading.
 */
abstract public class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener {
  // les variables suivantes peuvent être modifiées artificiellement pour supprimer les browser de groupe et/ou site
  public static boolean SETTING_WITH_GROUP_BROWSER = true;
  /**
   * When either flag is false, the matching create method returns null. The browser field then
   * stays null, so every synchronize call tries to create it again.
   */
  public static boolean SETTING_WITH_SITE_BROWSER = true;

  //////////////////////////////////////////////////////////////////////////////
  // GESTION DE LA CONFIGURATION
  /**
   * Quelques définitions par défaut pour les tables utilisées dans les
   * browsers (paramètres d'affichage et apparence).
   */

  protected String[] m_siteBrowserTableStructure = RvSiteBrowser.defaultSiteBrowserTableStructure;
  protected String[] m_groupBrowserTableStructure = RvGroupBrowser.defaultGroupBrowserTableStructure;
  protected String m_groupBrowserTableParameters = "rowHeight: 20, sortable: true, typeFieldName: type";
  protected String[] m_siteBrowserFilterConditions = RvSiteBrowser.defaultSiteBrowserFilterConditions;
  protected String[] m_groupBrowserFilterConditions = RvGroupBrowser.defaultGroupBrowserFilterConditions;
  protected RvConfigurationManager m_groupBrowserTableManager = null;
  protected ArrayList<RvConfigurationManager> m_groupBrowserTableTitleRenderer = null;
  protected RvConfigurationManager m_groupBrowserRendererManager = null;
  protected RvConfigurationManager m_siteBrowserTableManager = null;
  protected ArrayList<RvConfigurationManager> m_siteBrowserTableTitleRenderer = null;
  protected RvConfigurationManager m_siteBrowserRendererManager = null;

  //////////////////////////////////////////////////////////////////////////////
  // GESTIONNAIRE DE LA CONFIGURATION DE L'APPLICATION
  //////////////////////////////////////////////////////////////////////////////

  // Cette propriété définit la configuration de l'application
  protected RvConfigurationManager m_configManager = new RvConfigurationManager();

  /**
   * Copy-on-write lists give notification loops a snapshot, so a listener can add or remove
   * listeners while being notified without a ConcurrentModificationException.
   */
  private List<RvDEItemListener> m_itemListeners = new CopyOnWriteArrayList<>();
  private List<RvGPUManListener> m_GPUManListeners = new CopyOnWriteArrayList<>();
  //////////////////////////////////////////////////////////////////////////////
  /* tous les panels présents dans le système */
  private final Set<RvPanel> m_panels = new HashSet<>();


  //////////////////////////////////////////////////////////////////////////////
  // PROPRIETES DES NODE ACTIFS : PANELS, ...
  //////////////////////////////////////////////////////////////////////////////

  // contenant de niveau global (state)
  @Nullable
  private RvSiteNodeContainer m_contSiteNode = null;


  //////////////////////////////////////////////////////////////////////////////
  // GESTION DU MENU GAUCHE

  protected RvSiteBrowser m_siteBrowser = null;
  protected RvGroupBrowser m_groupBrowser = null;


  /**
   * Initialise les tables (définition des colonnes, formats, ...) des browsers
   * (global de site, et global de groupes) suivant la configuration de
   * l'application.
   */
  private void initBrowserParams() {
    // Each parameter is reset to its default before the configuration is read. Calling this again
    // after the configuration changes therefore drops earlier overrides instead of keeping them.
    // List values are separated by ';', so "a;b;c" gives three column descriptors, and trailing
    // empty entries are dropped by split.
    m_groupBrowserTableStructure = RvGroupBrowser.defaultGroupBrowserTableStructure;
    if (m_configManager.containsConfigurationItem("groupBrowserTableStructure")) {
      // The configuration item must be a String; any other type throws ClassCastException here.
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

    m_groupBrowserTableManager = new RvConfigurationManager(m_groupBrowserTableParameters);
    // The format is "iconField: <field>, iconManager: value=icon#value=icon...". A row whose type
    // field equals a value gets that icon, so "Ligne" shows the Polyline icon.
    m_groupTableTitleRendererDescription = "iconField: type, iconManager: Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Ligne=Polyline#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Extruded polygon=Extruded polygon#Trihedron=Trihedron#Rectangular torus=Rectangular torus";
    if (m_configManager.containsConfigurationItem("groupBrowserTableTitleRenderer")) {
      m_groupTableTitleRendererDescription = (String) m_configManager.getConfigurationItem("groupBrowserTableTitleRenderer");
    }
    m_groupBrowserTableTitleRenderer = RvTreeTableHelper.getTableTitleRenderer(m_groupTableTitleRendererDescription);

    String rendererManagerDescription = null;
    m_groupBrowserRendererManager = RvTreeTableHelper.getTableRendererManager(rendererManagerDescription);
    if (m_configManager.containsConfigurationItem("groupBrowserTableRenderers")) {
      m_groupBrowserRendererManager = RvTreeTableHelper.getTableRendererManager((String) m_configManager.getConfigurationItem("groupBrowserTableRenderers"));
    }

    // ================= SITE BROWSER ================= //

    m_siteBrowserTableStructure = RvSiteBrowser.defaultSiteBrowserTableStructure;
    if (m_configManager.containsConfigurationItem("siteBrowserTableStructure")) {
      m_siteBrowserTableStructure = ((String) m_configManager.getConfigurationItem("siteBrowserTableStructure")).split(";");
    }

    // Site rows default to 18 pixels and read their type through getAttribute#type, unlike the
    // plain "type" field of the group browser. This value is only used to build
    // m_siteBrowserTableManager.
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
    // The two view entries are appended after any configured override, so they are present in both
    // cases. For example, a VIEW 1 NAME of "Front" adds "#Front=VIEW 1 ICON".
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

    // Runs last, once every browser parameter is in place.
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
    // A listener registered twice is kept once, so it is notified once per event.
    if (m_itemListeners.contains(listener)) return;
    m_itemListeners.add(listener);
  }

  public void removeDEItemListener(RvDEItemListener listener) {
    // Removing a listener that is not registered does nothing.
    if (!m_itemListeners.contains(listener)) return;
    m_itemListeners.remove(listener);
  }

  public void addGPUManListener(RvGPUManListener listener) {
    if (m_GPUManListeners.contains(listener)) return;
    m_GPUManListeners.add(listener);
  }

  /**
   * Returns the live list, not a copy. Additions made through it bypass the duplicate check.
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
    // The first call only creates the browser, which reads the tree itself. Later calls swap in a
    // new model built with the previous headings and field names, so the column layout chosen at
    // creation (touch or configured) survives project changes. Any exception is logged and not
    // rethrown, and the browser keeps its former model.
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
      Rvlog.logger.error(Rvlog.toString(e));
    }

    Rvlog.logger.info("synchronizeSiteBrowser terminé");
  }

  /**
   * Each call registers the new browser with the project, site, group and selection managers.
   * Calling it more than once leaves several browsers registered.
   */
  public RvSiteBrowser createSiteBrowser() {
    if (!SETTING_WITH_SITE_BROWSER) {
      return null;
    }

    RvTreeTableUserObjectStructure myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE);
    RvTreeTableModel model = null;

    RvConfigurationManager columnRendererLinkManager, columnWidthManager;
    // On touch screens, one "Nom" column 150 pixels wide replaces the configured structure.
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
    // "25" applies only when rowHeight is absent. With the defaults set in initBrowserParams it is
    // 18. A non-numeric value throws NumberFormatException.
    int tableRowHeight = Integer.parseInt(m_siteBrowserTableManager.getString("rowHeight", "25"));
    if (Feature.TOUCH_SCREEN.isAvailable()) {
      // The compound assignment keeps the result an int, so any fractional part is truncated.
      tableRowHeight *= RvGraphicalSettings.TOUCH_PANEL_ROW_INCREASE;
    }
    String defaultValue = "false";
    String str = m_siteBrowserTableManager.getString("sortable", defaultValue);
    // Any value other than "false", in any case, enables sorting; "yes" counts as sortable.
    boolean bSortable = !str.equalsIgnoreCase(defaultValue);

    RvSiteBrowser siteBrowser = new RvSiteBrowser(this, model, m_configManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, m_siteBrowserTableTitleRenderer, m_siteBrowserRendererManager);
    // With auto-resize off, the widths from the width manager are kept instead of being stretched
    // to fill the viewport.
    siteBrowser.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    // Ajout du site browser en tant que listener sur le manager de la
    // structure de site
    // et sur le changement de projet
    RvProjectManager.getCurrent().addSiteStructureListener(siteBrowser);
    RvProjectManager.getCurrent().addProjectListener(siteBrowser);
    // The site browser also listens to the group structure, not only the site structure.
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
    int tableRowHeight = Integer.parseInt(m_groupBrowserTableManager.getString("rowHeight", "25"));
    boolean bSortable = true;
    // Same rule as the site browser: only "false", in any case, disables sorting.
    String str = m_groupBrowserTableManager.getString("sortable", "false");
    if (str.equalsIgnoreCase("false")) {
      bSortable = false;
    }
    RvGroupBrowser groupBrowser = new RvGroupBrowser(this, model, m_configManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, m_groupBrowserTableTitleRenderer, m_groupBrowserRendererManager);

    groupBrowser.setSortable(bSortable);
    // Initialisation de la largeur de colonne
    groupBrowser.getColumnModel().getColumn(0).setPreferredWidth(160);
    // The 160-pixel preferred width of the first column only holds because auto-resize is off.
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
    // Same pattern as synchronizeSiteBrowser: create on the first call, otherwise rebuild the
    // model with the existing columns. Failures are only logged.
    RvTreeTableUserObjectStructure myDataTree;
    RvTreeTableModel model;
    try {
      Rvlog.logger.info("Préparation de l'arborescence du group structure...");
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
    // Stored as a Double, but items receive a float. Each item's shape is marked obsolete before
    // the new threshold is set, and items are told not to fire their own events, so listeners get
    // one aggregate event below.
    m_configManager.setConfigurationItem("ITEM DISPLAY DISTANCE THRESHOLD", Double.valueOf(val));
    // mise à jour de tous les items de tous les projets
    RvProjectManager projectManager = RvProjectManager.getCurrent();
    List<IRvProject> projects = projectManager.getProjects();
    // A null or empty project list and projects without a group structure are skipped, but the
    // configuration value is still stored.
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
    // The event carries an empty configuration manager. Listeners learn only that the threshold
    // changed and must read the value from the configuration.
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
    // With no project manager, only the configuration is updated and listeners are notified.
    List<IRvProject> projects = projectManager != null ? projectManager.getProjects() : null;
    if (!RvUtil.isNullOrEmpty(projects)) {
      for (IRvProject project : projects) {
        RvSiteStructure activeSiteStructure = project.getSiteStructure();
        if (activeSiteStructure != null) {
          // Stations are told not to fire their own events; one aggregate event follows.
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

  /**
   * Indique si on autorise l'affichage des stations étrangères (aka
   * foreigners) sur les cartes plan.
   */
  private boolean m_bAllowForeignStationsDisplay = true;

  public boolean allowForeignStationsDisplay() {
    return m_bAllowForeignStationsDisplay;
  }

  public void setAllowForeignStationsDisplay(boolean val, boolean bFireEvent) {
    // The value is stored in every case. Key plans are refreshed only when bFireEvent is true.
    m_bAllowForeignStationsDisplay = val;
    if (bFireEvent) {
      synchronizeStationsOnAllKeyPlans();
    }
  }

  /**
   * Indique si on rend toujours visibles les stations étrangères
   */
  @Deprecated
  private boolean m_bForceForeignStationsDisplay = false;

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

  private void synchronizeStationsOnAllKeyPlans() {
    // The site-level ortho panel is refreshed only while it is the container's main component.
    RvPanelOrtho panelSiteLevel2D = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
    if (panelSiteLevel2D != null && m_contSiteNode.getMainComponent() == panelSiteLevel2D) {
      panelSiteLevel2D.synchronizeStations();
    }
    // Every panel reloads its stations, whether or not it has a key plan. Adding or removing a
    // panel during this loop throws ConcurrentModificationException.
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

    // The same operation type is reported whether the allow flag or the force flag changed.
    processChangeInApplication(RvAppState.OperationType.CHANGE_ALLOW_FOREIGN_STATION_DISPLAY, null);
  }


  /**
   * Paramètre ITEM SELECTED VERTEX TRANSPARENCY
   *
   * @param val
   */
  public void setItemSelectedVertexTransparency_DUM(double val) {
    // Only stores the value; nothing is refreshed or notified.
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

}
