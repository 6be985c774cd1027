package view.gen;

import algo.IRvElement4D;

import app.RvEvent;
import app.RvPovChangedEvent;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvEditContextManager;
import app.appstate.RvFocusManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemListener;
import app.project.RvProject;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JLayeredPane;

import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;

import octree.OctreeTask;
import org.jogamp.java3d.Transform3D;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;
import ui.immediate.InteractionContext;

import util.HyperPath;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.RvPickElem;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingManager;
import util.picking.RvUtilPicking;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

public class RvPanel extends JLayeredPane implements
        MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener,
        Transferable, DragGestureListener, DropTargetListener, DragSourceListener,
        RvDEItemListener, RvAppStateListener, IRvActionnablePanel, IRvMenuProvider, IRvCanvasProvider,
        IRvElement4D, IEventConsumer, InteractionContext {

    /**
     * Shared by all panels and only gates debug logging on press.
     */
    public static boolean mousedebug = false;

    protected RvCursorManager m_cursorMgr = null;

    /** Item hooke au panel */
    private RvSiteStructureNode m_hookedNode = null;

    @Deprecated
    protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();

    /**
     * Bit flags for pending actions, reset to 0 on every release.
     */
    private long m_actionsToPerformFlag = 0;

    protected RvAppState m_appState = null;

    private RvAppState.FrameType m_frameType = RvAppState.FrameType.UNKNOWN;

    @NotNull
    protected RvCanvas3D m_canvas;

    /**
     * These flags gate picking, controls, selection and edition for this panel only.
     */
    private boolean m_bAllowScannedPointPicking = true;
    private boolean m_bAllowUserControls = true;
    private boolean m_bAllowItemSelection = true;
    private boolean m_bAllowItemSelectionChange = true;
    private boolean m_bAllowItemEdition = true;

    @NotNull
    private CameraManipulator m_currentManipulator;

    private boolean m_bAutoManageCursor = true;

    /**
     * Records the press state, picks under the cursor, and then either moves the rotation pivot or
     * selects the hovered element. Nothing happens when user controls are disabled.
     */
    protected void handleRvMouseEvent_mousePressed(RvPanelActionHelper.RvPanelMouseEvent me_) {
        MouseEvent es = me_.mouseEvent;
        if (!m_bAllowUserControls) {
            return;
        }
        // The panel becomes active before listeners receive the press event.
        RvFocusManager.getCurrent().setActivePanel(this);
        //a executer en premier
        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED, null, es);

        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        // Cleared before the right-button early return, so a right click on a selected element
        // also leaves the flag false. It is cleared again below once the press is recorded.
        editContextManager.bMouseActionAlreadyProcessed = false;
        RvDEElement selectedItem = RvSelectionManager.getSelectedElement();
        // clic droit sur un element selectionne : rien a faire ici
        if (me_.isRMBInvolved && selectedItem != null) {
            return;
        }
        editContextManager.mouseIsMoved = false;
        editContextManager.mouseEvent = me_;
        editContextManager.mousePressedX = me_.mouseX;
        editContextManager.mousePressedY = me_.mouseY;
        editContextManager.mouseIsPressed = true;
        editContextManager.bMouseActionAlreadyProcessed = false;

        Transform3D lookAtTransform = m_canvas.getLookAt();
        m_stateManager.lookAtWhenMouseWasPressed = lookAtTransform;
        // Transforming the origin by the look-at transform yields its translation part. The point
        // must be zeroed first because transform() overwrites it in place.
        m_stateManager.positionWhenMouseWasPressed.set(0.0F, 0.0F, 0.0F);
        m_stateManager.lookAtWhenMouseWasPressed.transform(m_stateManager.positionWhenMouseWasPressed);
        m_stateManager.clickedDirection = m_canvas.getClickedDirection(me_.mouseX, me_.mouseY, null);
        m_stateManager.selectedItemBeforeMousePressed = selectedItem;

        double pickTolerance = m_canvas.pickTolerance();

        // pick on structure
        RvPickingManager pickRes = new RvPickingManager();
        // A right click skips structure picking, leaving pickRes as an empty manager.
        if (!me_.isRMBInvolved) {
            // Bit value 1 of m_actionsToPerformFlag requests a cloud point. So does create mode
            // without constraint mode, or a selection listener waiting for click points.
            boolean bReallyNeedAPointOfTheCloudIfExists = RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag)
                    || (editContextManager.createModeIsOn() && !editContextManager.constraintModeIsOn());

            boolean bDoCheckcloud = bReallyNeedAPointOfTheCloudIfExists
                    || selectionManWantsPoint();

            pickRes = RvPanelActionHelper.getPickedStructurePoint(me_.mouseX, me_.mouseY, selectedItem, m_appState, m_canvas,
                    m_bAllowScannedPointPicking,
                    false, pickTolerance, bDoCheckcloud);
        }

        // MAJ StateManager	
        RvPickPointInfo info = pickRes.getPickedPointInfo();
        if (info != null) {
            // Ajoute le type de clic
            info.type = RvPickPointInfo.PickTypes.MOUSE_CLICK;
        }
        m_stateManager.setPickSituationWhenMouseWasPressed(info);

        if (selectedItem != null) {
            // At this point the before-press element set still holds what the previous press
            // stored. It is refreshed from the selected item further down.
            if (m_stateManager.getSelectedItemElementsBeforeMousePressed().isSomeElementPicked()) {
                // The raised tolerance is only used by the pivot pick below. The structure pick
                // above has already run with the canvas tolerance.
                pickTolerance = 20;
            }
            RvPickElem bestPick = pickRes.pickedElementsConcernedItem.getBestPickElem();
            m_stateManager.mouseWasOnSelectedItemWhenMouseWasPressed = ((bestPick != null)
                    || m_canvas.isItemUnderTheMouse(me_.mouseX, me_.mouseY, selectedItem));
        } else {
            m_stateManager.mouseWasOnSelectedItemWhenMouseWasPressed = false;
            //camembert					
            if (m_stateManager.highlightedPovItem != null) {
                Object pickedDetailStation = m_stateManager.pickManager.pickedDetailStation;
                if (pickedDetailStation instanceof RvPanelPointOfView) {
                    Rvlog.logger.debug("mousePressed => camembert : " + ((RvPanelPointOfView) pickedDetailStation).customName());
                }
            }
        }

        if (m_stateManager.selectedItemBeforeMousePressed != null) {
            // ICI On mat a jour ce qui etait selectionne entre le clic et le precedent relachement.
            m_stateManager.getSelectedItemElementsBeforeMousePressed().clone(m_stateManager.selectedItemBeforeMousePressed.getSelectedElements());
        }

        m_stateManager.getSelectedItemElementsBeforeMousePressed().setSrcCanvas(m_canvas);

        if (mousedebug) {
            Rvlog.logger.debug("mousePressed => selectedItemElementsWhenMouseWasPressed is being RESET");
        }
        // Reset on every press and filled from the pick only when an item is selected.
        m_stateManager.getSelectedItemElementsWhenMouseWasPressed().reset();
        m_stateManager.getSelectedItemElementsWhenMouseWasPressed().setSrcCanvas(m_canvas);
        if (selectedItem != null) {
            if (mousedebug) {
                Rvlog.logger.debug("mousePressed => selectedItemElementsWhenMouseWasPressed is being UPDATED with selected item");
            }
            m_stateManager.getSelectedItemElementsWhenMouseWasPressed().clone(pickRes.pickedElementsConcernedItem);
        }
        // Pivot rotation takes precedence over item edition for this press.
        if (frameType() == RvAppState.FrameType.VIEW3D
                && m_currentManipulator.isEngaged(ManipulatorFirstPerson.BIND_MOUSE_PICK_PIVOT_ROTATE_3D)) {

            boolean bFoundPoint = false;
            // the hovered point, if any, becomes the rotation pivot
            RvPickingManager pickingMgr = RvUtilPicking.getHoveredStructure(me_.mouseX, me_.mouseY,
                    m_canvas, selectedItem, m_bAllowScannedPointPicking,
                    true, editContextManager.isMagnetismUsed(),
                    20.0, pickTolerance,
                    RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality,
                    true);

            Points.Point3d aPointInCommonSystem = pickingMgr.pickedPointInCommonSystem;
            if (aPointInCommonSystem != null) {
                // A picked point at exactly (0,0,0) counts as no point, so clicking there leaves
                // the pivot and sighting distance unchanged.
                bFoundPoint = !(aPointInCommonSystem.x == 0 && aPointInCommonSystem.y == 0 && aPointInCommonSystem.z == 0);
            } else {
                bFoundPoint = false;
            }

            Points.Point3d eye = m_canvas.getCameraCoordinates(null);
            Vectors.Vector3d lookAtDirection;
            Points.Point3d lookAtCenter;
            Vectors.Vector3d up;
            switch (m_frameType) {
                case VIEW3D:
                    m_canvas.getClickedDirection(me_.mouseX, me_.mouseY, null);
                    //recupere le lookAt actuel
                    lookAtDirection = new Vectors.Vector3d();
                    lookAtCenter = new Points.Point3d();
                    up = new Vectors.Vector3d();
                    m_canvas.getLookAtParameters(lookAtDirection, lookAtCenter, up, null);
                    // pas de point contributeur : on prend le point non contributeur
                    if (!bFoundPoint) {
                        aPointInCommonSystem = pickingMgr.pickedNonContributorPointInCommonSystem;
                        if (aPointInCommonSystem != null) {
                            bFoundPoint = !(aPointInCommonSystem.x == 0 && aPointInCommonSystem.y == 0 && aPointInCommonSystem.z == 0);
                        } else {
                            bFoundPoint = false;
                        }
                    }
                    //verifie que ce lookat est modifie que s'il existe un objet a l'endroit cliqué
                    if (bFoundPoint) {
                        //redefinit la distance de visee
                        m_canvas.setDistVisee((float) RvUtilGeom.distance(eye, aPointInCommonSystem));//setDistVisee() attend un float
                        //redefinit le centre de rotation					
                        m_canvas.setRotationPivot(aPointInCommonSystem.x, aPointInCommonSystem.y, aPointInCommonSystem.z, null);
                    }
                    break;
                default:
                    break;
            }
            // The press is marked handled for the edit context.
            editContextManager.bMouseActionAlreadyProcessed = true;
        } else if (selectedItem != null && m_stateManager.allowItemEdition && selectedItem.isCurrentlyDisplayedAndEditable(this)) {

            boolean bCreateModeIsOn = editContextManager != null ? editContextManager.createModeIsOn() : false;
            boolean bInsertVertexModeIsOn = (m_stateManager.selectedItemBeforeMousePressed instanceof RvDEItem)
                    ? ((RvDEItem) m_stateManager.selectedItemBeforeMousePressed).insertVertexMode() : false;

            // Stays empty, so nothing happens, unless an item was selected, no vertex is being
            // inserted, create mode is off and nothing was picked on it.
            String actionType = "";
            if (m_stateManager.selectedItemBeforeMousePressed != null && !bInsertVertexModeIsOn) {
                if (!bCreateModeIsOn)
                {
                    if (!m_stateManager.getSelectedItemElementsBeforeMousePressed().isSomeElementPicked())
                    {
                        actionType = "SELECT HOVERED ELEMENT";
                    }
                }
            }

            String actionTypeName = actionType;
            // A string switch on hashCode. The case value must equal the hash of the compared
            // string, and equals() guards against another string with the same hash. An empty
            // actionType reaches default.
            switch (actionType.hashCode()) {
                case 751815507: {// "SELECT HOVERED ELEMENT" 
                    if (!actionTypeName.equals("SELECT HOVERED ELEMENT")) {
                        break;
                    }
                    RvPanelActionHelper.selectItemHoveredElement(m_appState, me_.mouseX, me_.mouseY, m_canvas, m_stateManager);
                }
                default:
                    break;
            }
        }
    }

    /**
     *
     * @return true si on a une fenetre ouverte qui veut des pointOfTheCloud
     */
    private boolean selectionManWantsPoint() {
        return (RvSelectionManager.getCurrent()).hasListeners(RvPickPointInfo.PickTypes.MOUSE_CLICK);
    }

    /**
     * Partie de la methode de mouseRealeased qui doit s'exectuer quel que soit
     * l'etat du manager RvSelectionManager.
     */
    protected void resumeMouseReleased() {
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        m_stateManager.allowItemEdition = m_bAllowItemEdition;
        editContextManager.bMouseActionAlreadyProcessed = true;
        editContextManager.mouseIsDragged = false;
        editContextManager.camembertIsDragged = false;
        editContextManager.mouseIsMoved = false;
        m_stateManager.mousePositionWhenDragBegan = null;
        m_stateManager.additionalDataWhenDragBegan = null;
        m_stateManager.selectedItemWasModifiedDuringMouseAction = false;
        // All action bits are dropped, so each press starts with no pending action.
        m_actionsToPerformFlag = 0;
        updateStationDisplay();
    }

    /**
     * Ignores consumed and right-button releases, which go through handleRightButtonClicked.
     */
    private void handleRvMouseEvent_mouseReleased(RvPanelActionHelper.RvPanelMouseEvent me_) {

        if (me_.isConsumed()) {
            return;
        }

        if (me_.isRMBInvolved) {
            return;
        }
        OctreeTask.setApplyQuality(true);

        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        // Both values are read before resumeMouseReleased can run below, because that call clears
        // mouseIsDragged. bMouseWasDragged therefore keeps the drag state for the left-button
        // branch.
        boolean bMouseWasDragged = editContextManager.mouseIsDragged;
        boolean bWasManipulated = (RvEditContextManager.getCurrentActionType() == RvEditMode.ActionType.ROTATE) || (RvEditContextManager.getCurrentActionType() == RvEditMode.ActionType.TRANSLATE)
                || isAnActionOn(editContextManager.constraintModeIsOn(), editContextManager.actionType, RvSelectionManager.getSelectedElement());
        RvProject activeProject = RvSelectionManager.getActiveProject();

        if (!m_bAllowUserControls) {
            // With user controls off, state is still cleared and the release event still
            // dispatched before the return below.
            resumeMouseReleased();
        }
        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);

        RvDEElement selectedItem = RvSelectionManager.getSelectedElement();
        if (selectedItem != null) {
            // With a selected item the state is cleared here already, so later reads of
            // mouseIsDragged see false.
            resumeMouseReleased();
        }
        editContextManager.mouseEvent = me_;
        editContextManager.mouseIsPressed = false;
        editContextManager.bMouseActionAlreadyProcessed = false;

        if (!m_bAllowUserControls) {
            return;
        }
        // CTRL in the 3D view marks the release handled, which skips the hyperlink, locator move
        // and left-button selection.
        if (frameType() == RvAppState.FrameType.VIEW3D && me_.isControlDown) {
            editContextManager.bMouseActionAlreadyProcessed = true;
        } else {
            // hyperlien avec CTRL
            RvDEItem hoveredItem = m_stateManager.hoveredItem;
            // Hyperlinks open only with CTRL held, for a non-empty link on a hovered item that is
            // neither a point-of-view nor a snapshot item.
            if ((hoveredItem != null)
                    && !(hoveredItem instanceof RvPovItem)
                    && !(hoveredItem instanceof RvSnapshotItem)
                    && (hoveredItem.hyperlink() != null)
                    && !(hoveredItem.hyperlink().equals(""))
                    && me_.isControlDown) {
                Rvlog.logger.debug("ACTIVER HYPERLINK");
                HyperPath.open(hoveredItem.getHyperlink().getURI());
            } else {
                if (me_.isConsumed() || editContextManager.mouseIsDragged) {
                    //si l'étape est déjà consommée, finir là!
                } else {
                    // The right-button part is always false here because of the early return
                    // above. A true result skips the selection step.
                    editContextManager.bMouseActionAlreadyProcessed
                            = moveToHighlightedLocator(me_.isRMBInvolved || me_.isControlDown);
                }
            }
        }
        if (me_.isLMBInvolved) {
            if (!editContextManager.bMouseActionAlreadyProcessed) {

                RvPickElem currentlySelectedElem = m_stateManager.getSelectedItemElementsBeforeMousePressed().getBestPickElem();
                // A plain click without drag or CTRL either edits the selected item or changes the
                // selection.
                if (!bMouseWasDragged && !me_.isRMBInvolved && !me_.isControlDown) {
                    // selection d'un element/creation point sur polyligne...
                    double pickTolerance = 20.0;

                    boolean bModified;
                    boolean bAcknowledgeStructureModificationDoneAtThisStage = false;
                    // Null when no node is hooked or it has no file name.
                    Path siteStructureNodePath = ((m_hookedNode != null) && m_hookedNode.filename() != null) ? m_hookedNode.path().resolve(m_hookedNode.filename()) : null;

                    bModified = RvPanelActionHelper.modifyItemOrUpdateSelection(me_, selectedItem, m_appState, m_canvas,
                            m_frameType, acquisitionKey(), m_stateManager,
                            m_stateManager.allowItemEdition,
                            m_bAllowItemSelection,
                            m_bAllowItemSelectionChange,
                            m_bAllowScannedPointPicking,
                            m_stateManager.pickManager,
                            siteStructureNodePath,
                            pickTolerance,
                            bAcknowledgeStructureModificationDoneAtThisStage,
                            activeProject);
                    if (bModified) {
                        m_stateManager.selectedItemWasModifiedDuringMouseAction = true;
                    }

                    Points.Point3d aPointInCommonSystem = m_stateManager.pickManager.pickedPointInCommonSystem;
                    boolean bFoundPoint = m_stateManager.pickManager.foundPoint;

                    // Null when no item is selected.
                    RvProject relatedProject = RvUtil.defaultIfNull(selectedItem, RvDEElement::getRelatedProject, null);

                    if (selectedItem != null) {
                        if (m_stateManager.selectedItemWasModifiedDuringMouseAction) {
                            m_appState.processChangeInApplication(RvAppState.OperationType.RELEASE_EDIT_CONSTRAINTS, null);
                            selectedItem.acknowledgeStructureModificationDone();
                        }
                        if (currentlySelectedElem != null && !editContextManager.mouseIsDragged) {
                            // Mise a jours des états avant évenements
                            RvPickElem newSelectedElem = m_stateManager.getSelectedItemElementsWhenMouseWasPressed().getBestPickElem();
                            // Clicking again on the element that was already selected empties both
                            // sets and applies the empty set to the item.
                            if ((currentlySelectedElem != null) && (newSelectedElem != null) && currentlySelectedElem.isSimilar(newSelectedElem)) {
                                m_stateManager.getSelectedItemElementsBeforeMousePressed().reset();
                                m_stateManager.getSelectedItemElementsWhenMouseWasPressed().reset();
                                selectedItem.setSelectedElements(m_stateManager.getSelectedItemElementsWhenMouseWasPressed());
                            }
                        }
                        // Index -1 means no selected vertex. Otherwise the vertex becomes the
                        // rotation pivot, given in data coordinates with its project. The distance
                        // is measured in the common system.
                        if (selectedItem.selectedVertexIndex() != -1) {
                            Points.Point3f selectedVertex = selectedItem.getCopyVertex(selectedItem.selectedVertexIndex(), false);
                            if (selectedVertex != null) {
                                m_canvas.setRotationPivot(selectedVertex.x, selectedVertex.y, selectedVertex.z, relatedProject);
                                Points.Point3d selectedVertexInCommonSyst = IRvProject.data2Common(selectedVertex, relatedProject);
                                m_canvas.setDistVisee((float) RvUtilGeom.distance(m_canvas.getCameraCoordinates(null), selectedVertexInCommonSyst));
                            }
                        }
                    } else {
                        m_stateManager.getSelectedItemElementsBeforeMousePressed().reset();
                        m_stateManager.getSelectedItemElementsWhenMouseWasPressed().reset();
                    }

                    // The pick event carries the point in the common system.
                    if (bFoundPoint && !editContextManager.mouseIsDragged) {
                        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_PICK, null, aPointInCommonSystem);
                    }
                } else // mouse is dragged & modification done on the polyline shape...
                {
                    // After a drag, a rotate, translate or other active action is acknowledged as
                    // a structure change.
                    if (bWasManipulated && (selectedItem != null)) {
                        selectedItem.acknowledgeStructureModificationDone();
                    }
                }
            }
        }
        //vide l'aspect "edition" du curseur
        if (m_bAutoManageCursor) {
            // Restores the default cursor, only when another one is shown.
            if (!m_cursorMgr.getRvCursorId(canvas().getCursor()).equals("")) {

                canvas().setCursor(m_cursorMgr.getRvCursorById("").cursor());
            }
        }
        optimizeRendering();

        if (m_bAllowUserControls) {
            resumeMouseReleased();
        }
    }

    private void handleRvMouseEventDoubleClicked(RvPanelActionHelper.RvPanelMouseEvent me_) {
        unsetActionAsDoubleClick();
    }

    private void handleRightButtonClicked(final RvPanelActionHelper.RvPanelMouseEvent me_) {
        RvDEElement selectedItem = RvSelectionManager.getSelectedElement();
        RvDEItem hoveredItem = m_stateManager.hoveredItem;

        IRvMenuProvider popupConcernedItem;
        // The popup goes to the selected item, or to this panel when nothing is selected.
        popupConcernedItem = (selectedItem != null) ? selectedItem : this;
        // Hovering a point-of-view item shows no popup.
        if (hoveredItem instanceof RvPovItem) {
            return;
        }

        // A selectable hovered item takes the selection, and the popup, unless the selected item
        // is itself under the mouse.
        if ((hoveredItem != null) && hoveredItem.canBeSelected(m_canvas)
                && !m_canvas.isItemUnderTheMouse(me_.mouseX, me_.mouseY, selectedItem)) {

            RvSelectionManager.getCurrent().selectElement(hoveredItem);
            popupConcernedItem = hoveredItem;
        }
        popupConcernedItem.showPopupMenu(me_.mouseEvent);
    }

    /**
     * The camera stays where it is and turns toward the point. On touch screens the field of view
     * is also changed.
     */
    protected void rotateToLookAt(Points.Point3d pointInSight, final RvDEElement element, boolean doZoom) {

        Points.Point3d pos = canvas().viewPositionInCommonSystem();
        canvas().setLookAt(pos, null, pointInSight, null, false, false);

        if (Feature.TOUCH_SCREEN.isAvailable()) {
            Points.Point2i point2i = new Points.Point2i((int) pos.x, (int) pos.y);
            final double scale = computeScaleZoomValue(8);
            changeCameraFOV(point2i, scale);
        }
    }

    @Override
    public void algoSettingChanged(RvEvent e) {
    }

    @Override
    public void createModeActivated(RvEvent e) {
        // The cursor is replaced only when it differs, which avoids redundant cursor changes.
        if (!(m_cursorMgr.getRvCursorId(m_canvas.getCursor())).equals(m_cursorMgr.getRvCursorById("EDIT").id())) {

            m_canvas.setCursor(m_cursorMgr.getRvCursorById("EDIT").cursor());
        }
    }

    @Override
    public void locatorChangedInPanelPointOfView(RvPovChangedEvent e) {

        // Only the point-of-view panel refreshes on locator changes.
        if (frameType() != RvAppState.FrameType.POV) {
            return;
        }

        List<Integer> classIdLst = new ArrayList<Integer>();
        // Only items whose type id is listed are refreshed.
        classIdLst.add(3202);
        canvas().updateAllItemsOfType(classIdLst);
    }

    @Override
    public void locatorMovedInPanelPointOfView(RvEvent e) {
    }

    @Override
    public void stationSizeModifiedIn3D(RvEvent e) {
        // Top views ignore station size changes.
        if (frameType() == RvAppState.FrameType.TOP_VIEW) {
            return;
        }
        List<Integer> classIdLst = new ArrayList<Integer>();
        classIdLst.add(1001);
        canvas().updateAllItemsOfType(classIdLst);
    }

    @Override
    public void iconSizeModifiedIn3D(RvEvent e) {
        // Top views ignore icon size changes.
        if (frameType() == RvAppState.FrameType.TOP_VIEW) {
            return;
        }
        List<Integer> classIdLst = new ArrayList<Integer>();
        classIdLst.add(3202);
        classIdLst.add(3201);
        classIdLst.add(3203);
        canvas().updateAllItemsOfType(classIdLst);
    }

    @Override
    public void allItemsDisplayDistanceThresholdModified(RvEvent e) {
        // Top views ignore display distance thresholds.
        if(frameType() == RvAppState.FrameType.TOP_VIEW){
            return ;
        }
        canvas().updateAutoDisplayedContent(false);

    }

    @Override
    public void allStationsDisplayDistanceThresholdModified(RvEvent e) {
        if(frameType() == RvAppState.FrameType.TOP_VIEW){
            return ;
        }
        canvas().updateAutoDisplayedContent(false);

    }

    @Override
    public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
        // Returns null, not an empty list, so this panel contributes no contextual items.
        return null;
    }

}
