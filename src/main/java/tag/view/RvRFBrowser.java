package tag.view;

import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.group.RvGroupBrowser;
import app.site.RvSiteStructure;

import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.treetable.TreeTableNode;

import pov.RvLocator;

import tag.object.RvRFItem;
import tag.orga.RvTag;

import util.RvTranslation;
import util.Rv_DefaultColors;
import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.IEventConsumer;
import view.gen.RvPanelActionHelper;

/**
 * RvRFBrowser is a special browser for RvRFItem
 * It inherits from RvTreeTable
 */
public class RvRFBrowser extends RvTreeTable implements RvRFStructureListener, RvStructureFilterListener, IEventConsumer, RvSelectionListener {

  private final static String COMMENTS = "comments";
  private final static String WORKFLOWSTATUS = "workflowstatus";
  private final static String taskProgressMethodName = "getTaskProgress";
  private RvRFStructure m_structure = null;
  private boolean m_isActionInitiator = false;
  private int m_taskProgressColumnId = -1;
  private boolean m_isEditionModeActive = false;
  private StringBuilder m_stringBeingEdited;

  /**
   * The edit-mode blink reschedules itself through this same Runnable, so the chain keeps one
   * instance for as long as edit mode lasts.
   */
  Runnable m_blinker = this::blinkingEffectWhenInEditMode;

  public void setActionInitiator(boolean val) {
    m_isActionInitiator = val;
  }

  public boolean isActionInitiator() {
    return m_isActionInitiator;
  }

  public int taskProgressColumnIndex() {
    return m_taskProgressColumnId;
  }

  /**
   * Construct the browser
   * @param structure the tag structure
   */
  public RvRFBrowser(RvRFStructure structure, RvTreeTableModel aModel, RvConfigurationManager resourceManager, boolean bSortable, int tableRowHeight,
                     RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager, List<RvConfigurationManager> tableTitleRenderer,
                     RvConfigurationManager rendererManager) {
    super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
    String[] fieldNames = aModel.getFieldNames();
    // If no field is named getTaskProgress, the index stays -1 and no progress renderer is
    // installed. If several match, the last one wins.
    for (int i = 0; i < fieldNames.length; i++) {
      if (fieldNames[i].equals(taskProgressMethodName)) {
        m_taskProgressColumnId = i;
      }
    }
    m_structure = structure;

    // specific renderer for task progress column
    int taskProgressColInd = taskProgressColumnIndex();
    if (taskProgressColInd != -1) {
      RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(this);
      // A failure here is only logged, and the column keeps the renderer the base table gave it.
      try {
        getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
      }
      catch(Exception e) {
        Rvlog.logger.error("Exception has occured: " + e.toString());
      }
    }
  }

  @Override
  public boolean testEnableDrag() {
    return false;
  }

  /**
   * Update yourself to display the reference to the structure
   * @param bRecalculateModel recalculate the model
   * @param bRemovePreviousSelectionPaths if it should remove the previously selection tree paths
   * @param nodeForNewSelectionPath start node for the new selection path
   */
  private void updateMe(boolean bRecalculateModel, boolean bRemovePreviousSelectionPaths, RvTreeTableNode nodeForNewSelectionPath) {
    if (bRecalculateModel)
      update(m_structure.toTreeTableUserObjectStructure(), true, true);

    TreeSelectionModel selectionModel = getTreeSelectionModel();
    if (bRemovePreviousSelectionPaths) {
      TreePath selectedPaths[] = selectionModel.getSelectionPaths();
      selectionModel.removeSelectionPaths(selectedPaths);
    }

    if (nodeForNewSelectionPath != null) {
      RvTreeTableModel model = getRvTreeTableModel();
      TreeTableNode[] pathToRoot = model.getPathToRoot(nodeForNewSelectionPath);
      TreePath path = new TreePath(pathToRoot);
      selectionModel.addSelectionPath(path);
    }
  }

  /**
   * The focus has changed
   * @param e the focus event which has happened
   */
  @Override
  protected void processFocusEvent(FocusEvent e) {
    super.processFocusEvent(e);
    if (e.getID() == FocusEvent.FOCUS_LOST) {
      if (m_isEditionModeActive) {  // if the user clicked outside the browser, we force the edition mode to be 'off'.
        switchCommentEditionMode();
      }
      // The consumer is removed on every focus loss, even when edit mode was not active.
      RvAppState.getCurrent().removeConsumer(this);
    }
  }

  ////////////////////////////////////////////
  // IMPLEMENTS INTERFACE :: RvRFStructureListener
  ////////////////////////////////////////////

  @Override
  public void structureModified(RvRFStructureEvent e) {
    // This guard is set while this browser pushes its own selection out, so events triggered by
    // that push do not rebuild this browser.
    if (isActionInitiator())
      return;
    updateMe(true, true, null);
  }

  @Override
  public void structureModifiedLight(RvRFStructureEvent e) {
    if (isActionInitiator())
      return;
    repaint();
  }

  @Override
  public void RFItemAdded(RvRFStructureEvent e) {
    if (isActionInitiator())
      return;
    RvConfigurationManager mgr = e.dataManager();
    RvRFItem item = (RvRFItem) mgr.getConfigurationItem("ITEM");
    if (item == null) {
      return;
    }
    // The node is looked up after the rebuild, so the new model is used to select the added item.
    update(m_structure.toTreeTableUserObjectStructure(), true, true);
    updateMe(false, true, ((RvTreeTableModel) getTreeTableModel()).getTreeTableComponentNode(item, null));
  }

  @Override
  public void RFItemRemoved(RvRFStructureEvent e) {
    if (isActionInitiator())
      return;
    RvConfigurationManager mgr = e.dataManager();
    RvRFItem item = (RvRFItem) mgr.getConfigurationItem("ITEM");
    if (item == null) {
      return;
    }
    updateMe(true, true, null);
  }

  @Override
  public void RFItemModified(RvRFStructureEvent e) {
    if (isActionInitiator())
      return;
    repaint();
  }

  @Override
  public void RFItemGroupIdModified(RvRFStructureEvent e) {
    if (isActionInitiator())
      return;
    RvConfigurationManager mgr = e.dataManager();
    RvRFItem item = (RvRFItem) mgr.getConfigurationItem("ITEM");
    RvTreeTableModel model = getRvTreeTableModel();
    TreeSelectionModel selectionModel = getTreeSelectionModel();

    // The model must be rebuilt before the node lookup below, because the old nodes are no longer
    // in the tree after the group change.
    update(m_structure.toTreeTableUserObjectStructure(), true, true);

    RvTreeTableNode previouslySelectedNode = model.getTreeTableComponentNode(item, null);
    if (previouslySelectedNode != null) {
      TreeTableNode[] pathToRoot = model.getPathToRoot(previouslySelectedNode);
      TreePath path = new TreePath(pathToRoot);
      RvTreeTableNode parentNode = (RvTreeTableNode) previouslySelectedNode.getParent();
      TreeTableNode[] parentPathToRoot = model.getPathToRoot(parentNode);
      TreePath parentPath = new TreePath(parentPathToRoot);
      expandPath(parentPath); // Important, otherwise the objects (now in a group) will no more be in view
      selectionModel.addSelectionPath(path);
    }
  }

  ////////////////////////////////////////////
  // IMPLEMENTS INTERFACE :: TreeSelectionListener
  ////////////////////////////////////////////

  /**
   * TreeSelectionListener
   * Called whenever the value of the selection changes.
   * @param e the event that characterizes the change.
   */
  public void valueChanged(TreeSelectionEvent e) {
    m_selectedTreePath = e.getNewLeadSelectionPath();
    if (m_selectedTreePath == null) {
      m_selectedNode = null;
      return;
    }
    m_selectedNode = (RvTreeTableNode)m_selectedTreePath.getLastPathComponent();

    RvTreeTableUserObject userObject = m_selectedNode.getTreeTableUserObject();
    Object data = userObject.getTreeTableComponent();
    if (data == null) {
      return;	// root node
    }
    // The flag is cleared again below so that later structure events are handled normally.
    setActionInitiator(true); // avoid infinite loop between browser and group browser where interdependent selections may occur
    RvDEElement elementToSelect = null;
    // Any node that is not an RvRFItem, such as a structure node, passes null to the selection
    // manager.
    if (data instanceof RvRFItem) {
      elementToSelect = (RvRFItem) data;
    }
    RvSelectionManager.getCurrent().selectElement(elementToSelect);
    setActionInitiator(false);
  }

  @Override
  public boolean consumeKeyEvent(KeyEvent e) {
    // The buffer only exists once edit mode has been toggled, so keys that arrive earlier are not
    // consumed.
    if (m_stringBeingEdited == null) {
      Rvlog.logger.error("String editor is null");
      return false;
    }
    // Only KEY_PRESSED events are handled. Enter ends editing and leaves the comment as it was
    // after the last keystroke.
    if (m_isEditionModeActive && e.getID() == KeyEvent.KEY_PRESSED) {
      char keyChar = e.getKeyChar();
      int keyCode = e.getKeyCode();
      if (keyCode == KeyEvent.VK_ENTER) {
        switchCommentEditionMode();
        return true;
      }
      if (keyCode == KeyEvent.VK_BACK_SPACE) {
        // Backspace on an empty buffer changes nothing, but the comment is still written back
        // below.
        int length = m_stringBeingEdited.length();
        if (length > 0) {
          m_stringBeingEdited.deleteCharAt(length - 1);
        }
      }
      else if (Character.isDefined(keyChar)) {
        m_stringBeingEdited.append(keyChar);
      }
      // update the comments fields
      RvDEItem currentSelectedItem = getCurrentSelectedItem();
      if (currentSelectedItem != null) {
        // The whole buffer is written to the item on every keystroke, not only when editing ends.
        currentSelectedItem.setComments(m_stringBeingEdited.toString(), true, true);
      }
      return true;
    }
    return false;
  }

  @Override
  protected void actionToPerformBeforeFilter() {
    // Deselect all elements when filtering is occuring
    if (RvSelectionManager.getCurrent() != null) {
      RvSelectionManager.getCurrent().deselectAllElements();
    }
  }

  //////////////////////////////////////////////////////
  // IMPLEMENTS INTERFACE :: MouseListener
  //////////////////////////////////////////////////////
  /**
   * Called when the user presses a mouse button when the cursor is over the component
   * @param e The MouseEvent
   */
  @Override
  public void mousePressed(MouseEvent e) {
    // The view index is converted to the model index so the field lookup stays right after columns
    // are reordered.
    int realColumn = getRealColumnIndex(e);
    // A double click on the comments or workflow column returns early, so the base mouse handling
    // is skipped for it.
    if (e.getClickCount() > 1 && realColumn >= 0) {  // double click
      RvTreeTableModel model = getRvTreeTableModel();
      String[] fieldNames = model.getFieldNames();
      // COMMENTS :: OPEN AN EDITOR
      if (COMMENTS.equalsIgnoreCase(fieldNames[realColumn])) {
        switchCommentEditionMode();
        return;
      }
      // WORKFLOW STATUS :: CYCLE THROUGH THEM
      else if (WORKFLOWSTATUS.equalsIgnoreCase(fieldNames[realColumn])) {
        cycleThroughStatus();
        return;
      }
    }
    else if (m_isEditionModeActive) {
      switchCommentEditionMode();
    }
    super.mousePressed(e);
  }

  /**
   * Cycle between workflow status
   */
  private void cycleThroughStatus() {
    RvDEItem currentSelectedItem = getCurrentSelectedItem();
    if (currentSelectedItem instanceof RvRFItem item) {
      item.moveToNextWorkflowStatus(0);
      this.revalidate();
      this.repaint();
    }
  }

  /**
   * Switch from Comment edition mode ("on") to ("off")
   */
  private void switchCommentEditionMode() {
    // The buffer is reset on both entering and leaving edit mode. On entry it is then filled with
    // the item's current comments.
    m_stringBeingEdited = new StringBuilder();
    m_isEditionModeActive = !m_isEditionModeActive;
    if (m_isEditionModeActive) {
      // With nothing selected the flag still turns on, but no consumer is pushed and nothing
      // blinks. The next click or focus loss turns it off again.
      RvDEItem currentSelectedItem = getCurrentSelectedItem();
      if (currentSelectedItem != null) {
        RvAppState.getCurrent().pushConsumer(this);
        setSelectionBackground(Rv_DefaultColors.BlueLight);
        m_blinker.run();
        m_stringBeingEdited.append(currentSelectedItem.comments());
      }
    }
    else {
      setSelectionBackground(Rv_DefaultColors.selectedColor);
      RvAppState.getCurrent().removeConsumer(this);
    }
  }

  /**
   * While the comment edition mode is activated, the selection background is blinking
   */
  private void blinkingEffectWhenInEditMode() {
    // Entry sets BlueLight, so the first tick goes to selectedColor. After that the ticks
    // alternate between Orange and selectedColor.
    if (getSelectionBackground().equals(Rv_DefaultColors.selectedColor)) {
      setSelectionBackground(Rv_DefaultColors.Orange);
    }
    else {
      setSelectionBackground(Rv_DefaultColors.selectedColor);
    }
    // The chain stops by itself once edit mode is off, and it leaves the normal selection color in
    // place.
    if (m_isEditionModeActive) {
      RvPanelActionHelper.callLater(m_blinker, 200000000L, 0L);
    }
    else {
      setSelectionBackground(Rv_DefaultColors.selectedColor);
    }
  }

  /**
   * Get the RvDEItem currently selected in the browser
   * @return the RvDEItem
   */
  private RvDEItem getCurrentSelectedItem() {
    if (m_selectedNode == null) {
      return null;
    }
    RvTreeTableUserObject userObject = m_selectedNode.getTreeTableUserObject();
    Object data = userObject.getTreeTableComponent();
    if (data == null) {
      return null;
    }
    if (data instanceof RvRFItem item) {
      return item;
    }
    else if (data instanceof RvRFStructureNode) {
      return null;
    }
    return null;
  }

  /**
   * Get the real column index
   * @param e the mouse event
   * @return the real column index
   */
  private int getRealColumnIndex(MouseEvent e) {
    int column = columnAtPoint(new Point(e.getX(), e.getY())); // Get the column number
    return convertColumnIndexToModel(column);
  }

  public List<IRvMenuItem> getContextualMenuItems_RvRFItem(RvConfigurationManager configMgr) {     // by convention a method starting with getContextualMenuItems_xxxx will be used to feed the context menu associated with a RvObject
    RvRFItem item = (RvRFItem)configMgr.getConfigurationItem("ITEM");
    List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
    if (item == null)
      return contextualMenuItems;
    var appState = item.appState();

    // With an empty UHD locator list, the loop never runs and this stays false.
    boolean isDefaultTaken = false;
    List<String> standardLocators = item.getAllSourceStandardLocatorNames();
    List<RvLocator> uhdLocators = item.getAllSourceUHDLocator();
    isDefaultTaken = false;
    // true only when every uhd locator has a standard locator of the same name
    for (RvLocator loc : uhdLocators) {
      if (!standardLocators.contains(loc.name())) {
        isDefaultTaken = false;
        break;
      }
      else {
        isDefaultTaken = true;
      }
    }
    // 1st option :: localize in 360
    if (!"".equals(item.sourceLocatorName()) && !isDefaultTaken) { // "" means no source locator
      String itemText = RvTranslation.getString("RvRFStructureNode.ttc.localizeIn360");
      RvSiteStructure siteStructure = item.getRelatedSiteStructure();
      if (siteStructure != null) {
        RvLocator locator = siteStructure.getLocator(item.sourceLocatorName());
        if (locator != null) {
          RvLocator imposedLocator = locator.getPreferStandardVersion();
          RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, !isDefaultTaken, "DAC/contextmenu/localize_front.png", () -> appState.showElementInImposedPov(item, imposedLocator, null));
          menuItem.noTranslate();
          contextualMenuItems.add(menuItem);
          contextualMenuItems.add(new RvPopupMenu.Separator());
          isDefaultTaken = true;
        }
      }
    }
    // When the 360 entry was added, this gives two separators in a row.
    contextualMenuItems.add(new RvPopupMenu.Separator());

    // 2nd option :: localize in UHD
    List<RvLocator> allSourceLocatorNames = item.getAllSourceUHDLocator();
    for (RvLocator loc : allSourceLocatorNames) {
      // The leading space separates the translated label from the locator name.
      String locatorName = " " + loc.name();
      String itemText = RvTranslation.getString("RvRFStructureNode.ttc.SeeInUHD") + locatorName;
      RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, !isDefaultTaken, "icons/contextmenu/UHD.png", () -> appState.showElementInImposedPov(item, loc, null));
      isDefaultTaken = true;
      menuItem.noTranslate();
      contextualMenuItems.add(menuItem);
    }
    contextualMenuItems.add(new RvPopupMenu.Separator());

    // 3rd option :: workflow status
    List<RvPopupMenu.RvMenuItem> statusMenuItems = getStatusMenuItems(item);
    for (RvPopupMenu.RvMenuItem menuItem : statusMenuItems) {
      contextualMenuItems.add(menuItem);
    }
    return contextualMenuItems;
  }

  /**
   * Get the status menu items for a RF item
   * @param item the RF item
   * @return the status menu items
   */
  private static List<RvPopupMenu.RvMenuItem> getStatusMenuItems(RvRFItem item) {
    if (item == null) {
      return null;
    }
    String[] statusTable = RvTag.statusTable;
    if (statusTable == null) {
      return null;
    }
    List<RvPopupMenu.RvMenuItem> list = null;
    list = new ArrayList<>(statusTable.length);
    for (String s : statusTable) {
      // Empty entries in the status table produce no menu item.
      if (s.equals("")) {
        continue;
      }
      String status = s.trim();
      // The text is a translation key. Unlike the localize entries, noTranslate is not called
      // here.
      String itemText = "RvElementGCFrame.ttc." + status;
      String icontext = "icons/contextmenu/smalldot_gray.png";
      // The item's current status is marked with the arrow icon, and all other statuses get the
      // gray dot.
      if (status.equals(item.getWorkflowStatus()) && (!status.equals(""))) {
        icontext = "icons/contextmenu/arrowblueright.png";
      }
      // Each lambda captures the status of its own iteration.
      RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, icontext, () -> item.setWorkflowStatusAndFireEvent(status));
      menuItem.setEnabled(item.allowsOperation((byte) 2));
      list.add(menuItem);
    }
    return list;
  }

  @Override
  public void onEventSelection(RvSelectionEvent event) {
    RvSelectionEvent.SelectionEventType type = event.type();

    switch (type) {
      // Selection event types other than SELECTION_CHANGED are ignored.
      case SELECTION_CHANGED:
        // reflect the new selection in this browser
        RvGroupBrowser.acknowledgeSelectionModification(event, this, null, null);
        break;
      default:
    }
  }

  @Override
  protected Runnable updateSelectionPathFunction() {
    // Return an empty function. No need to update the TreePath in the case of RvRFBrowser.
    return () -> {};
  }
}
