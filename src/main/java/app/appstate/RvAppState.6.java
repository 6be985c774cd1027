package app.appstate;
import algo.detection.RvDetectionListener;
import app.RvGenericEvent;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import calibration.RvImagePanelListener;

import campaign.RvAcquisitionCampaign;

import clash.ClashContainer;
import clash.RvClashManager;
import io.project.IRvProject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import octree.RvPointCloudOctree;
import pov.RvLocator;
import rv3D.Nullable;
import tuples.Points;

import ui.edition.RvEditMode;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;
import util.picking.RvPickElem;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;
import view.threed.RvPanel3D;

/**
 * Base application state shared by panels, image panels, projects and detection. Deletions go
 * through two steps: a BEFORE_ operation asks for confirmation, and the matching operation runs
 * only if that returns true.
 */
public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener {

  public enum ItemShowMode {
    GLOBAL,
    LOCAL,
    LOCAL_INVERSE,
    LOCAL_AND_3D,
    TOPVIEW_AND_3D,
    ONLY_3D
  }

  public enum FrameType {
    POV,
    TOP_VIEW,
    VIEW3D,
    UNKNOWN
  }

  protected RvManipulator m_currentManipulator = null;
  
  private HashMap<FrameType, RvConfigurationManager> m_keyEventManagerHM = new HashMap<>();
  private RvConfigurationManager   m_popupEventManager = new RvConfigurationManager();

  private RvDEItem m_itemCreateModeClass = null;

  // The panels managed by the application state
  private final Set<RvPanel> m_panels = new HashSet<>();

  // Attribute to memorize the container of the SiteNode
  @Nullable
  private RvSiteNodeContainer m_contSiteNode = null;

  private static volatile int[] $SWITCH_TABLE$ui$edition$RvEditMode$ActionType;
  private static volatile int[] $SWITCH_TABLE$util$picking$RvPickElem$ElemType;

  /**
   * Returns null for an unknown key. Arguments are passed only when configured. A new handler is
   * built on every call.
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
   * Returns null when the frame type has no manager, the key is unbound, or it is bound to a null
   * or empty method name. The same key can therefore call different methods in different frame
   * types.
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

    // Each panel with a canvas refreshes its manipulator. For a POV panel, the key plan's ortho
    // site-level panel is refreshed as well.
    RvPanelKeyPlan plan;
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

    // The site node container's ortho panel is refreshed last. The instanceof test also rejects
    // null.
    RvPanelOrtho sitelevel = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
    if (sitelevel instanceof RvPanelOrtho)
      sitelevel.canvas().updateManipulatorWithCurrentSelection();
  }

  /**
   * The selection is updated before the redraw, so panels draw the new picking.
   */
  public void onCurrentCoordinateSystemChanged() {
    // The selection has to be updated
    RvSelectionManager.getCurrent().onCurrentPickingChanged();
    refreshAllPanels();
  }


  /**
   * Switches create mode on with itemType as template. Listeners get an event whose configuration
   * holds the edit context manager under "EDIT CONTEXT MANAGER".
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
   * No-op when "ITEM" is missing or the item cannot take part in clash detection.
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
   * Returns false only for a null group or a group with no node in its structure. It returns true
   * whenever the node is found, even if deletion is then declined. Both steps receive the same
   * mgr, holding "GROUP NODE" and "FORCE DELETION".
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
    // BEFORE_ operations must return a non-null Boolean here and in the other callers, because the
    // result is unboxed.
    bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_ITEM_GROUP, mgr);

    if (bConfirm) {
      processChangeInApplication(OperationType.DELETE_ITEM_GROUP, mgr);
    }
    return true;
  }

  public void callLocatorDeletion(RvSiteStructurePov povNode) {
    if (povNode == null)
      return;
    boolean bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_LOCATOR, povNode);
    if (bConfirm)
      processChangeInApplication(OperationType.DELETE_LOCATOR, povNode);
  }

  public void callNodeDeletion(RvSiteStructureNode node) {
    if (node == null)
      return;
    boolean bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_NODE, node);
    if (bConfirm)
      processChangeInApplication(OperationType.DELETE_NODE, node);
  }

  public RvConfigurationManager deleteGroup(RvConfigurationManager mgr) {
    return deleteGroup(mgr, (i, j) -> {});
  }

  /**
   * Returns null when there is no group node or the node has no item group. Otherwise returns mgr
   * after the owning project's DE has deleted the group. The node must belong to a project, since
   * getDE is called without a check.
   */
  public RvConfigurationManager deleteGroup(RvConfigurationManager mgr, BiConsumer<Integer, Integer> progressHandler) {
    RvGroupStructureNode groupNode = (RvGroupStructureNode) mgr.getConfigurationItem("GROUP NODE");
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

  /**
   * Items are grouped by owning RvProject so each DE deletes only its own items. Items with no
   * related RvProject are dropped. With no items, returns before writing "ITEMS DELETED".
   * Otherwise that key lists only what the DEs report as really deleted.
   */
  public void deleteItems(RvConfigurationManager mgr) {
    List<RvDEItem> allItems = mgr.getAsList("ITEMS", RvDEItem.class);
    if (RvUtil.isNullOrEmpty(allItems))
      return;

    // Missing key means non-forced deletion.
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

  /**
   * Items with group id -1 are never deleted here.
   */
  public void askToDeleteItem(RvDEItem item) {
    if (item == null)
      return;
    long groupid = item.getItemGroupId();
    if (groupid == -1)
      return;

    List<RvDEItem> itemsToDelete = new ArrayList<>();
    itemsToDelete.add(item);

    // After confirmation, deletion goes straight to deleteItemForced rather than through the
    // DELETE_ITEMS operation.
    boolean bMustDelete = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_ITEMS, itemsToDelete);
    if (bMustDelete)
      deleteItemForced(item);
  }

  /**
   * Skips the BEFORE_DELETE_ITEMS confirmation and passes FORCE DELETION as false.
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
   * Anything other than a group or an item, null included, is only logged.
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
    // A selected group takes priority over a selected item. Nothing is deleted when the owning
    // project is not loaded.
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
        if (pickElem.index != -1 && pickElem.containerType == RvPickElem.ContainerType.SCENE) {
          switch ($SWITCH_TABLE$util$picking$RvPickElem$ElemType()[pickElem.type.ordinal()]) {
            case 1:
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
      case "ITEM": {
        bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_ITEMS, selectedItems);
        if (bConfirm) {
          processChangeInApplication(OperationType.DELETE_ITEMS, selectedItems);
        }
        break;
      }
      // VERTEX, EDGE and FACE pass only the single item, not the list.
      case "VERTEX":
        bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_VERTEX, selectedItems.get(0));
        if (bConfirm) {
          processChangeInApplication(OperationType.DELETE_VERTEX, selectedItems.get(0));
        }
        break;
      case "EDGE":
        bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_EDGE, selectedItems.get(0));
        if (bConfirm) {
          processChangeInApplication(OperationType.DELETE_EDGE, selectedItems.get(0));
        }
        break;
      case "FACE":
        bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_DELETE_FACE, selectedItems.get(0));
        if (bConfirm) {
          processChangeInApplication(OperationType.DELETE_FACE, selectedItems.get(0));
        }
        break;
      default:
        break;
    }
  }

  /**
   * Create mode is aborted first, then the still-selected item is reselected.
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
    // Items in LOCAL show mode are not located. Otherwise the item is switched to 3D drawing
    // before its box is read.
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

  /**
   * The point is turned into a cube of half-size 2. For example, (10,5,0) gives corners (8,3,-2)
   * and (12,7,2), 4 units per side.
   */
  public void locateOn3DView(Points.Point3d pointInSight, IRvProject refProject, RvPanel3D inThisPanel) {
    if (pointInSight == null)
      return;
    if (inThisPanel == null)
      return;

    double hsize = 2;
    RvBoundingBox BB = new RvBoundingBox();
    BB.add(pointInSight.x - hsize, pointInSight.y - hsize, pointInSight.z - hsize);
    BB.add(pointInSight.x + hsize, pointInSight.y + hsize, pointInSight.z + hsize);
    locateOn3DView(BB, refProject, inThisPanel);
  }

  /**
   * The main campaign cloud is made visible in 3D before framing, so the view lands on a shown
   * cloud.
   */
  public void locateMainCampaignPointCloudOctreeOn3DView(IRvProject project, RvPanel3D inThisPanel) {
    if (project == null)
      return;
    RvAcquisitionCampaign campaign = project.getMainAcquisitionCampaign();
    RvPointCloudOctree octree = campaign != null ? campaign.getOctree() : null;
    if (octree == null || inThisPanel == null)
      return;

    RvBoundingBox octreeBB = octree.getOctreeBoundingBox(true);

    if (!RvBoundingBox.isValid(octreeBB))
      return;

    doDisplayMainCampaignPointCloud(project, true, FrameType.VIEW3D);
    locateOn3DView(octreeBB, octree.getProject(), inThisPanel);
  }

  // this is the generic method that will be called by all 3D view locations
  public void locateOn3DView(RvBoundingBox BB, IRvProject refProject, RvPanel3D inThisPanel) {
    if (!RvBoundingBox.isValid(BB) || inThisPanel == null)
      return;

    inThisPanel.canvas().useSuggestedLookAt(BB, refProject, true);
    inThisPanel.canvas().setRotationPivot(BB.getAbsoluteCenter(), refProject);
    performAfterAction(OperationType.FORCE_SHOW_3DVIEW, inThisPanel);
  }

  /**
   * Group display settings are applied before the box is read. The rotation pivot is left
   * unchanged here.
   */
  public void locateGroupItemsOn3DView(RvDEItemGroup grp, RvPanel3D inThisPanel) {
    if (grp == null)
      return;
    if (inThisPanel == null)
      return;
    grp.setDisplaySettings(null, null, true, null, null, true);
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
   * Returns false for a null locator, no site container, or no parent site node. Otherwise returns
   * the goToSiteLevel result. bShow opens the ortho dock only when it is hidden. bImmediate
   * centres the zoom at once and shows the plan.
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

}
