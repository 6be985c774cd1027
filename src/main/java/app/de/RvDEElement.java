/*
 * Abstract base for editable scene elements, covering mouse-driven editing, pivots, coordinate
 * conversion, element properties and best visible locator bookkeeping. A mouse action enters
 * through updateStructure, which picks a stage key from the edit context, the best picked element
 * and the ghost flag. It then hands that key to updateStructureAtGivenStage, which runs the
 * prepare hook, one stage handler or the manipulator, and the finish hook. The selection copy in
 * m_selectedElements is shared state that drives both the stage choice and getBestPickPivot, so
 * setSelectedElements must run before an update that depends on a pick. Pivots are addressed by
 * one global index: the default pivot first, then structure pivots, then user defined ones. Best
 * visible locators are computed against the site structure and kept as metadata strings of the
 * form name, comma, coordinates, which later lookups parse back.
 */
package app.de;

import algo.IRvElement4D;
import algo.IRvRegion;
import algo.primitives.RvAlgoPolygon;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.IRvElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItem.ItemProperty;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;

import pov.BestVisibleLocatorHelper;
import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Matrices.Matd;
import tuples.Point3;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.IRvEditable;
import ui.edition.RvEditMode;
import ui.edition.RvEditMode.ActionType;
import ui.edition.RvEditionEvent;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;

import util.HyperPath;
import util.RvMutable;
import util.RvTranslation;
import util.components.BubbleEntry;
import util.components.RvPopupContent;
import util.components.RvProgressBar;
import util.gen.ILineWriter;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilFrom;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvPickElem;
import util.picking.RvPickingItemElements;
import util.text.RvUtilText;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteNodeContainer;

/**
 * Concrete subclasses supply geometry, transformation matrices, display flags, colour and export.
 * This class combines them into shared editing, pivot, property and locator logic.
 */
public abstract class RvDEElement extends RvDENode implements IRvEditable, IRvElement, IRvElement4D {

    // We keep a deep copy of selected elements (otherwise, the hovered elements would be saved, with the
    // 'selected hovered' status).
    // When something is selected, we always affect it to m_selectedElements using the method
    // setSelectedElements(RvPickingItemElements)
    // for the moment, we use only the 'best pick element'.
    // the elements are either on the scene or on the overlay plane.
    protected RvPickingItemElements m_selectedElements = new RvPickingItemElements();

    // ghost mode: the element already exists, so a new creation click moves its vertex instead of creating one
    private boolean m_ghostMode = false;

    /**
     * Only moves forward through setDateLastModified_DUM. When it is null, dateLastModified()
     * reports the creation date instead.
     */
    protected Date m_dateLastModified;
    protected Date m_dateCreation;

    /**
     * Position k in this list has global pivot index 1 + nbStructurePivots() + k. Pivot removal
     * and selection shifting depend on that layout. The methods below still guard against a null
     * list.
     */
    @NotNull
    protected List<RvPivot> m_localUserDefinedPivots = new ArrayList<>();

    /**
     * A stored locator string equal to this marker counts as calculated but not valid.
     * getStoredBestVisibleLocators therefore reports info as present while leaving that slot null.
     * The marker is also stripped from the name passed to the locator algorithm.
     */
    private static final String UNKNOWN_LOCATOR = "?";

    /**
     * Passes null to the parent node constructor. The related project is read later from the
     * inherited m_project field.
     */
    protected RvDEElement() {
        super(null);
    }

    /**
     * Returns the related project.
     *
     * @return - the related RvProject; may be null
     */
    @Override
    @Nullable
    public RvProject getRelatedProject() {
        // Callers such as the contains and distance helpers pass this value on unchecked, so a
        // null project reaches the project manager's transition-matrix lookup.
        return m_project;
    }

    // types of action mode possible: the creation ones in create mode, the standard ones otherwise.
    @Override
    public final ActionType[] getPossibleActionTypes() {
        // With no current application state, the standard action types are offered, as if create
        // mode were off.
        RvAppState appState = RvAppState.getCurrent();
        if (appState != null && appState.createMode()) {
            return getCreationActionTypes();
        }
        return getStandardActionTypes();
    }

    /**
     * Defaults to every manipulator action type. Overriding this narrows what allowsActionType and
     * therefore updateStructure will accept outside create mode.
     */
    protected ActionType[] getStandardActionTypes() {
        return RvEditMode.MANIPULATOR_ALL_ACTION_TYPES;
    }

    /**
     * Defaults to no action types, so in create mode allowsActionType accepts only what an
     * override returns here.
     */
    protected ActionType[] getCreationActionTypes() {
        return RvEditMode.NONE;
    }

    @Override
    public void dispatchEvent(RvEditionEvent event) {
        IRvEditable.super.dispatchEvent(event);
    }

    @Override
    public abstract boolean checkIfShouldBeDisplayed(RvPanel panel);

    public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
        return true;
    }

    public RvManipulatorManager.RvManipulatorParams getManipulatorInput(ActionType actionType,
            RvPanelActionHelper.RvPanelMouseEvent me) {
        // Bundles a snapshot of the current properties, the requested action and the mouse event
        // into the parameter object that the manipulator manager consumes.
        RvManipulatorManager.RvManipulatorParams manipulatorInput = new RvManipulatorManager.RvManipulatorParams();
        manipulatorInput.setProps(getCurrentProperties());
        manipulatorInput.setActionType(actionType);
        manipulatorInput.setMe(me);
        return manipulatorInput;
    }

    public abstract void finishMatrixModified();

    // the manipulator size is proportional to the bounding radius of the element
    public float getManipulatorSize() {
        // An invalid bounding box gives size 0. Otherwise the radius is the distance from the box
        // centre to corner 0. For a 2×2×2 box the radius is √3 ≈ 1.732, so the size is 2.2 × 1.732
        // ≈ 3.81.
        RvBoundingBox bb = getBoundingBox();
        if (!RvBoundingBox.isValid(bb)) {
            return 0.0F;
        }
        double boundingRadius = RvUtilGeom.distance(bb.center(), bb.corner(0, false));
        return 2.2F * (float) boundingRadius;
    }

    public Point3d getCenterCommonBB() {
        // The box centre is in the data system and is converted only when the project has a
        // data-to-common matrix. Without a project or matrix, the data-system point is returned
        // unchanged.
        RvProject relatedProject = getRelatedProject();
        Point3d point3d = getCenterBB().toPoint3d();
        if (relatedProject != null && relatedProject.matrixDataToCommonExists()) {
            Mat4d matDataToCommon = relatedProject.getMatDataToCommon(false);
            matDataToCommon.transform(point3d);
        }
        return point3d;
    }

    /**
     * Whether the action is one the element offers now (creation or standard ones) and the element
     * can be edited in the view of the canvas (in any view when there is no canvas).
     */
    public boolean allowsActionType(ActionType actionType, RvCanvas3D canvas) {
        // ORs a match over the currently offered types, so the answer follows create mode through
        // getPossibleActionTypes. An action absent from that list is refused before any panel
        // check runs.
        boolean bOffered = false;
        for (ActionType type : getPossibleActionTypes()) {
            bOffered |= (type == actionType);
        }
        if (!bOffered) {
            return false;
        }
        // A null canvas, or a canvas without a panel, falls back to the general itemCanBeEdited()
        // check. Otherwise the panel's frame type decides.
        RvPanel panel = (canvas != null) ? canvas.panel() : null;
        return (panel == null) ? itemCanBeEdited() : allowsEditingInFrameType(panel.frameType());
    }

    public boolean allowsActionTypeManipulatorAxis(ActionType actionType, int index) {
        return true;
    }

    public boolean hasCartesianSystemForEdition() {
        return true;
    }

    public boolean allowsEditingInPanel(RvPanel inThisPanel) {
        // A null panel means there is no view to restrict editing, so it is allowed.
        // isCurrentlyDisplayedAndEditable treats a null panel the opposite way.
        if (inThisPanel == null) {
            return true;
        }
        return allowsEditingInFrameType(inThisPanel.frameType());
    }

    public boolean isCurrentlyDisplayedAndEditable(RvPanel inThisPanel) {
        // Requires a panel whose canvas currently displays this element. It then applies the full
        // editability check with the overlay shortcut and the lock test both enabled.
        if (inThisPanel == null) {
            return false;
        }
        if (!inThisPanel.canvas().isCurrentlyDisplayed(this)) {
            return false;
        }
        return isCurrentlyEditable(inThisPanel, true, true);
    }

    public boolean isCurrentlyEditable(RvPanel inThisPanel, boolean bIncludeOverlay, boolean bCheckIfLocked) {
        // The checks run in a fixed order: lock, then locator permission, then the overlay
        // shortcut, then the panel frame type. The overlay shortcut therefore cannot override a
        // lock or a locator refusal.
        if (bCheckIfLocked && isLocked()) {
            return false;
        }
        // The locator comes from the panel's point of view. It is null when the panel or its point
        // of view is missing, and that null is passed to itemCanBeEdited(locator).
        RvPov pov = (inThisPanel != null) ? inThisPanel.canvas().getPointOfView() : null;
        RvLocator locator = (pov != null) ? pov.usedLocator() : null;
        if (!itemCanBeEdited(locator)) {
            return false;
        }
        if (bIncludeOverlay) {
            // an element picked on the overlay plane is always editable
            RvPickElem bestPickElem = getSelectedBestElement();
            // Only the best picked element is examined. An overlay pick skips the frame-type test
            // that allowsEditingInPanel would otherwise apply.
            boolean bBestPickElemConcernsOverlay = (bestPickElem != null)
                    ? bestPickElem.containerType == RvPickElem.ContainerType.OVERLAY : false;
            if (bBestPickElemConcernsOverlay) {
                return true;
            }
        }
        return allowsEditingInPanel(inThisPanel);
    }

    @Override
    public abstract boolean isPointLike();

    /**
     * Default radius used for elements reporting isPointLike().
     */
    public double radiusWhenPointLike() {
        return 0.1;
    }

    @Override
    public abstract boolean insertVertexMode();

    @Override
    public abstract void setInsertVertexMode(boolean bInsertVertexMode);

    @Override
    public abstract void makeShapeObsolete();

    @Override
    public abstract boolean allowsEditingInFrameType(RvAppState.FrameType frameType);

    @Override
    public abstract boolean itemCanBeEdited();

    @Override
    public abstract boolean itemCanBeEdited(RvLocator locator);

    @Override
    public abstract int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d pickedPoint,
            double tolerance);

    @Override
    public abstract int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d pickedPoint,
            double tolerance);

    @Override
    public abstract int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d pickedPoint,
            double tolerance);

    @Override
    public abstract int getHoveredOverlayVertexIndex(int mouseX, int mouseY, RvPov pov, RvCanvas3D canvas,
            Point3d pickedPoint, Vector3d direction, double tolerance);

    @Override
    public abstract int nbVerticesOverlay();

    @Override
    public abstract Point2i vertexOverlay(int index, RvCanvas3D canvas);

    @Override
    public abstract int selectedVertexOverlayIndex(Canvas3D canvas);

    @Override
    public abstract boolean selectOverlay(int mouseX, int mouseY, RvCanvas3D canvas);

    public RvCartesianSystem getCartesianSystemForEdition() {
        // Works on a copy of the transformation, so resetting its scale to 1 leaves the stored
        // matrix untouched. The edition axes then carry only rotation and translation.
        Mat4f matInnerToDataUnitScaled = getTransformationMatrix();
        matInnerToDataUnitScaled.setScale(1.0F);
        return new RvCartesianSystem(matInnerToDataUnitScaled);
    }

    // applies the delta matrix to the matrix memorized by the manipulator
    public void multiplyMatrix(RvManipulatorManager.RvManipulatorParams params, Mat4d mtxDelta) {
        // The matrix stored under "MYMTX" is the one memorized by the manipulator. The result is
        // delta × memorized, written to MATRIX without informing the world. Each call therefore
        // replaces the matrix from the same starting point instead of compounding successive
        // deltas. Without a memorized matrix nothing changes.
        Mat4f pivotMatrix = (Mat4f) params.getConfigurationItem("MYMTX");
        if (pivotMatrix == null) {
            return;
        }
        // Multiplying a copy keeps the caller's delta matrix unmodified, because mul works in
        // place.
        Mat4d mtxcpy = new Mat4d(mtxDelta);
        mtxcpy.mul(new Mat4d(pivotMatrix));
        setValueDirect(RvDEItem.ItemProperty.MATRIX, mtxcpy, false);
    }

    public boolean restrainManipulatorToLocalItemSystem(RvCanvas3D canvas) {
        return false;
    }

    @Override
    public void applyEditAction(ActionType type, RvConfigurationManager params) {
    }

    public boolean contains(double x, double y, double z, IRvProject refProject) {
        // Each of the project-relative geometry queries below follows the same steps. It fetches
        // the transition matrix from refProject to this element's project, then delegates to the
        // matrix-taking overload of the same test.
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        return contains(x, y, z, mat);
    }

    public boolean containsFast(double x, double y, double z, IRvProject refProject) {
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        return containsFast(x, y, z, mat);
    }

    public boolean contains(Point3d pt3d, IRvProject refProject) {
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        return contains(pt3d, mat);
    }

    public boolean containsPossibly(RvBoundingBox bb, IRvProject refProject) {
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        return containsPossibly(bb, mat);
    }

    public double planarDistanceToApprox(Point3d position, IRvProject refProject) {
        // Delegates to planarDistanceToItem, the only planar variant here.
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        return planarDistanceToItem(position, mat);
    }

    public double distanceToApprox(Point3d position, IRvProject refProject) {
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        return distanceToApprox(position, mat);
    }

    public double distanceToApprox(double x, double y, double z, IRvProject refProject) {
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        // This coordinate variant delegates to distanceTo. The Point3d variant and the Fast
        // coordinate variant use distanceToApprox instead.
        return distanceTo(x, y, z, mat);
    }

    public double distanceToApproxFast(Point3d position, IRvProject refProject) {
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        // Delegates exactly as distanceToApprox(Point3d, IRvProject) does.
        return distanceToApprox(position, mat);
    }

    public double distanceToApproxFast(double x, double y, double z, IRvProject refProject) {
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        return distanceToApprox(x, y, z, mat);
    }

    public boolean intersectsPossibly(RvBoundingBox bb, IRvProject refProject) {
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        // Delegates to intersects with the transition matrix. The Fast variant below uses
        // intersectsApprox.
        return intersects(bb, mat);
    }

    public boolean intersectsPossiblyFast(RvBoundingBox bb, IRvProject refProject) {
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        return intersectsApprox(bb, mat);
    }

    public IRvRegion.IntersectState contains3(RvBoundingBox bb, IRvProject refProject) {
        // Returns the three-way IRvRegion.IntersectState instead of a boolean, for the box
        // expressed in refProject's system.
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        return contains3(bb, mat);
    }

    public IRvRegion.IntersectState contains3Fast(RvBoundingBox bb, IRvProject refProject) {
        Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
        return contains3Fast(bb, mat);
    }

    public boolean ghostMode() {
        // Read by updateStructure to choose between moving the existing vertex and creating a new
        // one.
        return m_ghostMode;
    }

    public void setGhostMode(boolean val) {
        m_ghostMode = val;
    }

    @Override
    public abstract void resumeGhostMode();

    public RvPickingItemElements getSelectedElements() {
        // Returns the internal instance, so changes made by the caller affect this element's
        // selection state.
        return m_selectedElements;
    }

    public void setSelectedElements(RvPickingItemElements pickElem) {
        // Copies the pick first, so the overlay and scene vertex indices pushed to the subclass
        // come from this element's own copy. The details hook then runs with event firing
        // disabled.
        m_selectedElements.clone(pickElem);
        setSelectedVertexOverlayIndex_DUM(m_selectedElements.getOverlayVertexIndex(), m_selectedElements.getSrcCanvas());
        setSelectedVertexIndex(m_selectedElements.getVertexIndex());
        updateSelectedElementsAccordingToDetails(pickElem.getDetail(), false);
    }

    @Override
    public abstract void setSelectedVertexOverlayIndex_DUM(int index, Canvas3D canvas);

    @Override
    public abstract boolean setSelectedVertexIndex(int index);

    /**
     * Hook for reacting to pick details. It does nothing by default.
     */
    public void updateSelectedElementsAccordingToDetails(Object details, boolean bFireEvent) {
    }

    public boolean isSomeElementSelected() {
        return m_selectedElements.isSomeElementPicked();
    }

    public boolean isSomeElementSelectedInTheScene() {
        return m_selectedElements.isSomeElementPickedInTheScene();
    }

    public boolean isSomeElementSelectedOnTheOverlayPlane() {
        return m_selectedElements.isSomeElementPickedOnTheOverlayPlane();
    }

    public RvPickElem getSelectedBestElement() {
        // The best pick drives both the stage chosen in updateStructure and the pivot returned by
        // getBestPickPivot.
        return m_selectedElements.getBestPickElem();
    }

    // the date is only updated when it is more recent than the current one
    public boolean setDateLastModified_DUM(Date aDate) {
        // Accepts only a strictly later date. With a stored 10:00, passing 09:00 or 10:00 returns
        // false and keeps 10:00. A null argument is ignored.
        if (aDate != null && (m_dateLastModified == null || aDate.after(m_dateLastModified))) {
            m_dateLastModified = aDate;
            return true;
        }
        return false;
    }

    @Override
    public boolean setDateCreated(Date aDate) {
        // Overwrites unconditionally, including with null, and reports success.
        m_dateCreation = aDate;
        return true;
    }

    @Override
    public Date getDateCreated() {
        return m_dateCreation;
    }

    @Override
    @Reflect
    public Date dateLastModified() {
        // Falls back to the creation date, so the result is null only when neither date is set.
        if (m_dateLastModified == null) {
            return m_dateCreation;
        }
        return m_dateLastModified;
    }

    @Reflect
    public String dateLastModifiedString(String format) {
        return RvUtilDate.getDateTimeString(dateLastModified(), format);
    }

    @Override
    public abstract boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas);

    @Override
    public abstract void setFullyCreated(boolean bFullyCreated);

    @Override
    public abstract boolean isFullyCreated();

    public void fireEvent(@NotNull RvDEItemEvent.Type typeEvent, boolean bLightOperation) {
        // Convenience form that fires without details.
        fireEvent(typeEvent, bLightOperation, null);
    }

    @Override
    public abstract void fireEvent(RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object details);

    /**
     * Updates the item, depending on the action modes and the mouse actions.
     * rules (1) outside of the creation mode, if action type Translate or
     * Rotate is set and allowed, the manipulator action is applied. (2)
     * otherwise, if a vertex, an edge or a face of the scene is selected, we
     * modify the structure. (3) if nothing is selected, we create a vertex (or
     * move it if the element is in ghost mode).
     *
     * @param bClicked - true if the left mouse button was clicked and released
     * @param srcCanvas - the source canvas
     * @param me - a mouse event (the pressed or released or dragged...
     * object). null if no such event exists
     * @param mousePosPivotX - the pivot x value in the source canvas. this is
     * the position of the pointer at the moment the mouse button has been
     * pressed
     * @param mousePosPivotY - the pivot y value in the source canvas. this is
     * the position of the pointer at the moment the mouse button has been
     * pressed
     * @param clickedPoint - the clicked point (see the next parameter). null if
     * not calculated or no point
     * @param bIsAPointOfTheCloud - true if the clicked point is a point of the
     * cloud
     * @param bSetGhostMode - true if the object has to be set as ghost=true
     * @return true of there is a big chance a real point of the cloud has been
     * used (a calculated point based on an element of the cloud, for instance)
     */
    public boolean updateStructure(boolean bClicked,
            RvCanvas3D srcCanvas,
            RvPanelActionHelper.RvPanelMouseEvent me,// the pressed or released or dragged... object
            int mousePosPivotX,
            int mousePosPivotY,
            Point3d clickedPoint,
            boolean bIsAPointOfTheCloud,
            boolean bSetGhostMode
    ) {
        // The click counter advances before the stage is chosen, and only on a completed click.
        // The default hook does nothing.
        if (bClicked) {
            incrementNbClicks();
        }
        RvPov pov = null;
        if (srcCanvas != null) {
            pov = srcCanvas.getPointOfView();
        }
        RvLocator locator = null;
        if (pov != null) {
            locator = pov.usedLocator();
        }
        // get the edit context
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        // by default, we send this ref; modified if necessary
        boolean bUpdateRequiresARealPointOfTheCloud = currentStateRequiresAPointOfTheCloud(editContextManager, srcCanvas);
        // depending on the actionType:
        // decision: updateStage
        ActionType actionType = (editContextManager != null) ? editContextManager.actionType : ActionType.DEFAULT;
        String stageKey;
        // manipulator mode (outside of the creation mode).
        if (editContextManager != null && !editContextManager.createModeIsOn() && actionType != ActionType.DEFAULT) {
            stageKey = "";
            switch (actionType) {
                case TRANSLATE:
                    if (allowsActionType(actionType, srcCanvas)) {
                        stageKey = "TRANSLATE";
                    }
                    break;
                case ROTATE:
                    if (allowsActionType(actionType, srcCanvas)) {
                        stageKey = "ROTATE";
                    }
                    break;
                default:
                    break;
            }
        } else {
            // if the clicked point is a point of the cloud, we can be in a creation stage or a modification stage.
            String stageKeyModification = "";
            // When the state needs a real cloud point and none was clicked, the key stays empty
            // and no stage runs. For example, a click on empty space while a cloud point is
            // required does nothing.
            if (bIsAPointOfTheCloud || !bUpdateRequiresARealPointOfTheCloud) {
                // item (2)
                setDateLastModified_DUM(new Date());
                RvPickElem pickElem = getSelectedBestElement();
                if (pickElem != null) {
                    // Only scene picks with a real index select a modification stage. Overlay
                    // picks, index -1 or other pick types fall through to vertex creation or
                    // moving.
                    if (pickElem.containerType == RvPickElem.ContainerType.SCENE && pickElem.index != -1) {
                        switch (pickElem.type) {
                            case VERTEX:
                                stageKeyModification = "MODIFICATION VERTEX";
                                break;
                            case EDGE:
                                stageKeyModification = "MODIFICATION EDGE";
                                break;
                            case FACE:
                                stageKeyModification = "MODIFICATION FACE";
                                break;
                            default:
                                break;
                        }
                    }
                }

                // item (3) (or: we create elements)
                if (stageKeyModification.equals("")) {
                    // The old ghost flag must be read before it is overwritten. With ghost true
                    // and bSetGhostMode false, this call moves the vertex and the next call
                    // creates one.
                    boolean bVertexAlreadyExists = ghostMode();
                    // if true, the object was already here and we have not to create a vertex, else we create it...
                    setGhostMode(bSetGhostMode);
                    if (bVertexAlreadyExists) {
                        stageKeyModification = "CREATE_MODE_MOVE_VERTEX";
                    } else {
                        stageKeyModification = "CREATE_MODE_CREATE_VERTEX";
                    }
                }
            }
            stageKey = stageKeyModification;
        }

        // An empty key skips the stage, the fully-created update and the event.
        if (!stageKey.equals("")) {
            boolean bItemFinished = updateStructureAtGivenStage(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
            // Only a true result marks the element as fully created. This method never clears the
            // flag.
            if (bItemFinished) {
                setFullyCreated(true);
            }
            // Manipulator stages report a light MATRIX_MODIFIED event. Every other stage reports a
            // light STRUCTURE_MODIFIED event.
            switch (stageKey) {
                case "TRANSLATE":
                case "ROTATE": {
                    fireEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, true);
                    return bUpdateRequiresARealPointOfTheCloud;
                }
                default: {
                    fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
                    return bUpdateRequiresARealPointOfTheCloud;
                }
            }
        } else {
            // nothing set or no point of the cloud was necessary for that current case
            return bUpdateRequiresARealPointOfTheCloud;
        }
    } // end updateStructure()

    // basic method for nbClicks incrementation
    public void incrementNbClicks() {
        // default: nothing
    }

    /**
     * Runs the given stage: the matching stage handler is called, or the
     * manipulator action is applied for the other stages.
     *
     * @return true if the element is now fully created by this action
     */
    public final boolean updateStructureAtGivenStage(String stage,
            RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas,
            RvPanelActionHelper.RvPanelMouseEvent me,// the pressed or released or dragged... object
            int mousePosPivotX,
            int mousePosPivotY,
            Point3d clickedPoint,
            boolean bIsAPointOfTheCloud,
            RvLocator locator
    ) {
        // The prepare hook runs for every stage, manipulator stages included, before any change is
        // applied.
        updateStructureAtGivenStage_prepare(stage, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
        boolean bSomethingWasDoneBesidesManipulatorAction = false;
        // Any key not matched here, including TRANSLATE and ROTATE, goes to the manipulator. That
        // path reads the mouse coordinates from me, so me must be non-null for manipulator stages.
        switch (stage) {
            case "CREATE_MODE_MOVE_VERTEX":
                bSomethingWasDoneBesidesManipulatorAction = updateStructureAtGivenStage_createModeMoveVertex
                        (editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
                break;
            case "CREATE_MODE_CREATE_VERTEX":
                bSomethingWasDoneBesidesManipulatorAction = updateStructureAtGivenStage_createModeCreateVertex
                        (editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
                break;
            case "MODIFICATION VERTEX":
                bSomethingWasDoneBesidesManipulatorAction = updateStructureAtGivenStage_modificationVertex
                        (editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
                break;
            case "MODIFICATION EDGE":
                bSomethingWasDoneBesidesManipulatorAction = updateStructureAtGivenStage_modificationEdge
                        (editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
                break;
            case "MODIFICATION FACE":
                bSomethingWasDoneBesidesManipulatorAction = updateStructureAtGivenStage_modificationFace
                        (editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
                break;
            default: {
                RvManipulator.applyManipulatorAction(this, stage, srcCanvas, me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY);
            }
        }

        // maybe the shape was fully created? False by default
        boolean bIsNowFullyCreatedByThisAction = false;
        // The finish hook runs only when a stage handler reports that it did something. The
        // manipulator path leaves the flag false, so it cannot complete a creation.
        if (bSomethingWasDoneBesidesManipulatorAction) {
            bIsNowFullyCreatedByThisAction = updateStructureAtGivenStage_finish(stage, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
        }
        return bIsNowFullyCreatedByThisAction;
    }

    @Override
    @Deprecated
    public abstract Point3f getCopyVertex(int index, boolean bInLocalSystem);

    /**
     * Reads the vertex in the data system, then converts it to the common system through the
     * related project.
     */
    public Point3d getCopyVertexInCommonSystem(int i) {
        Point3f pInDataSystem = getCopyVertex(i, false);
        return IRvProject.data2Common(pInDataSystem, getRelatedProject());
    }

    public List<Point3d> getCopyVerticesInCommonSystem() {
        // Returns null rather than an empty list when there are no vertices. Missing vertices stay
        // as null entries, so list positions keep matching vertex indices.
        int nbVertices = nbVertices();
        if (nbVertices == 0) {
            return null;
        }
        // One inner-to-common matrix is built once and applied to the local-system vertices.
        Mat4d mtx = getInnerToCommonMatrix();
        List<Point3d> lst = new ArrayList<>();
        for (int i = 0; i < nbVertices; i++) {
            Point3f P = getCopyVertex(i, true);
            if (P == null) {
                lst.add(null);
            } else {
                Point3d pInCommon = new Point3d(P);
                mtx.transform(pInCommon);
                lst.add(pInCommon);
            }
        }
        return lst;
    }

    public Mat4d getInnerToCommonMatrix() {
        IRvProject proj = getRelatedProject();
        // The product order sends a point inner → data → common: the element transform is applied
        // first, then the project's data-to-common matrix.
        return RvMatrixTransformation.prod(new Mat4d[]{(proj == null) ? null : proj.getMatDataToCommon(false),
                getTransformMatrix_4d()});
    }

    public Mat4d getCommonToInnerMatrix() {
        IRvProject proj = getRelatedProject();
        // Mirror of getInnerToCommonMatrix, sending a point common → data → inner.
        return RvMatrixTransformation.prod(new Mat4d[]{getTransformMatrixInverse_4d(),
                (proj == null) ? null : proj.getMatCommonToData(false)});
    }

    public List<Point3d> getCopyVerticesInCommonSystem(List<Point3f> list) {
        // Null or empty input gives null. Each point is converted from data to common through this
        // element's project.
        if (RvUtil.isNullOrEmpty(list)) {
            return null;
        }
        List<Point3d> lstResult = new ArrayList<>();
        IRvProject myProject = getRelatedProject();
        for (Point3f p : list) {
            lstResult.add(IRvProject.data2Common(p, myProject));
        }
        return lstResult;
    }

    /**
     * Keeps null points as null entries. A null matrix only widens the points from float to
     * double.
     */
    public static List<Point3d> getCopyVertices(List<Point3f> list, Mat4d mtx) {
        if (RvUtil.isNullOrEmpty(list)) {
            return null;
        }
        List<Point3d> lstResult = new ArrayList<>();
        for (Point3f p : list) {
            Point3d P = (p != null) ? new Point3d(p) : null;
            if (P != null && mtx != null) {
                mtx.transform(P);
            }
            lstResult.add(P);
        }
        return lstResult;
    }

    @Override
    @Deprecated
    public abstract int nbVertices();

    /**
     * Default has no edges. getBestPickPivot then falls through to the face lookup.
     */
    public Point3f[] getEdge(int index, boolean bInLocalSystem) {
        return null;
    }

    /**
     * Default has no faces. getBestPickPivot then keeps the baseline pivot.
     */
    public List<Point3f> getFace(int index, boolean bInLocalSystem) {
        return null;
    }

    // -------------------- pivots ---------------

    public RvPivot getPivotOfType(int i, RvPivot.TypePivot eType) {
        // i is an index within the requested type. It is ignored for DEFAULT, which has a single
        // pivot.
        if (!hasPivots()) {
            return null;
        }
        switch (eType) {
            case DEFAULT:
                return getDefaultPivot();
            case STRUCTURE:
                return getStructurePivot(i);
            case USER_DEFINED:
                return getUserDefinedPivot(i);
            default:
                return null;
        }
    }

    public RvPivot getDefaultPivot() {
        // The default pivot is the shared one provided by RvPivot, not a per-element instance.
        return hasPivots() ? RvPivot.getDefaultPivot() : null;
    }

    public RvPivot getStructurePivot(int i) {
        return null;
    }

    public RvPivot getUserDefinedPivot(int i) {
        // Indices at or beyond the list size give null.
        return (m_localUserDefinedPivots != null && i < m_localUserDefinedPivots.size()) ? m_localUserDefinedPivots.get(i)
                : null;
    }

    // global index: the default pivot first, then the structure pivots, then the user defined ones
    @Nullable
    public RvPivot getPivot(int i) {
        // Worked example with 2 structure and 3 user pivots: index 0 is the default, 1–2 are
        // structure, 3–5 are user, and 6 is null. For i=4: ind=3, which is not below 2, so ind
        // becomes 1 and user pivot 1 is returned.
        if (!hasPivots()) {
            return null;
        }
        int ind = i;
        if (ind == 0) {
            return getDefaultPivot();
        }
        int offset = 1;
        ind -= offset;
        if (ind < nbStructurePivots()) {
            return getStructurePivot(ind);
        }
        offset = nbStructurePivots();
        ind -= offset;
        if (ind < nbUserDefinedPivots()) {
            return getUserDefinedPivot(ind);
        }
        return null;
    }

    public Mat4d getMatDataToUser(long idPivot, Point3d targetInCommonSys, IRvProject destProject,
            boolean bInvertYZ, double scaleToMeters) {
        // A pivot id of 2 starts from the box centre; any other id starts from the origin. The
        // start point is converted to meters, with YZ inverted if asked, and the target is
        // converted from common to destProject's data. The result is translation(target − start) ×
        // srcToMeters. If the start maps to (1,0,0) and the target is (5,0,0), the translation is
        // (4,0,0), so the start lands exactly on the target.
        RvBoundingBox bb = getBoundingBox();
        if (!RvBoundingBox.isValid(bb)) {
            return null;
        }
        Mat4d matInvertYZIfAsked = bInvertYZ ? RvTransformations.MATRIX_MOTOR2REAL : null;
        Point3d pointDeDepartInSrcUnits;
        switch ((int) idPivot) {
            case 2:
                pointDeDepartInSrcUnits = bb.center();
                break;
            default:
                pointDeDepartInSrcUnits = new Point3d();
                break;
        }
        Mat4d matFromSrcToMeters = RvMatrixTransformation.scale(matInvertYZIfAsked, scaleToMeters);
        Point3d pointDeDepart = RvMatrixTransformation.getTransformed(pointDeDepartInSrcUnits, matFromSrcToMeters);
        Point3d pointDArrivee = IRvProject.common2Data(targetInCommonSys, destProject);
        Vector3d translationToApply = RvUtilGeom.vecteur(pointDeDepart, pointDArrivee);
        Mat4d matTranslation = RvMatrixTransformation.createIdentityMatrix();
        matTranslation.setTranslation(translationToApply);
        Mat4d matDataToPivot = RvMatrixTransformation.prod(new Mat4d[]{matTranslation, matFromSrcToMeters});
        return matDataToPivot;
    }

    public List<RvPivot> getPivots() {
        // Walks global indices 0..nbPivots()−1 through getPivot and returns copies, so callers
        // cannot alter the stored pivots. When hasPivots() is false the list is empty.
        IntStream indices = IntStream.range(0, nbPivots());
        Stream<RvPivot> pivots = indices.mapToObj(this::getPivot);
        pivots = pivots.map(RvPivot::getCopy);
        return pivots.collect(Collectors.toList());
    }

    public int nbPivots() {
        // The total is 1 default + structure + user, matching the global layout used by getPivot.
        if (!hasPivots()) {
            return 0;
        }
        return nbPivotsOfType(RvPivot.TypePivot.DEFAULT) + nbPivotsOfType(RvPivot.TypePivot.STRUCTURE)
                + nbPivotsOfType(RvPivot.TypePivot.USER_DEFINED);
    }

    public int nbStructurePivots() {
        return 0;
    }

    public int nbUserDefinedPivots() {
        return (m_localUserDefinedPivots != null) ? m_localUserDefinedPivots.size() : 0;
    }

    public int nbPivotsOfType(RvPivot.TypePivot type) {
        if (!hasPivots()) {
            return 0;
        }
        switch (type) {
            case DEFAULT:
                return 1;
            case STRUCTURE:
                return nbStructurePivots();
            case USER_DEFINED:
                return nbUserDefinedPivots();
            default:
                return 0;
        }
    }

    public boolean hasPivots() {
        return true;
    }

    public boolean canEditPivots() {
        return false;
    }

    public void addLocalUserDefinedPivot_DUM(RvPivot pivotLocal) {
        // Recreates the list if it was nulled. An already-contained pivot (by equals) is not added
        // again, but its type is still forced to USER_DEFINED.
        if (m_localUserDefinedPivots == null) {
            m_localUserDefinedPivots = new ArrayList<>();
        }
        if (!m_localUserDefinedPivots.contains(pivotLocal)) {
            m_localUserDefinedPivots.add(pivotLocal);
        }
        pivotLocal.setType(RvPivot.TypePivot.USER_DEFINED);
    }

    // converts an index among the pivots of the given type into the global index used by getPivot()
    public int getGlobalPivotIndex(int index, RvPivot.TypePivot type) {
        // Inverse of getPivot's layout; an index at or beyond the type's count gives -1. With 2
        // structure pivots, user index 1 maps to 1 + 1 + 2 = 4, and getPivot(4) returns that same
        // pivot.
        int ind = index;
        if (ind >= nbPivotsOfType(type)) {
            return -1;
        }
        int structures = nbPivotsOfType(RvPivot.TypePivot.STRUCTURE);
        switch (type) {
            case DEFAULT:
                return 0;
            case STRUCTURE:
                return ind + 1;
            case USER_DEFINED:
                return ind + 1 + structures;
            default:
                return -1;
        }
    }

    public void trimUserDefinedPivots(int userDefinedSize) {
        // Repeatedly removes the element at position userDefinedSize. Trimming a list of 5 to 2
        // removes position 2 three times and keeps the first two pivots.
        while (m_localUserDefinedPivots.size() > userDefinedSize) {
            m_localUserDefinedPivots.remove(userDefinedSize);
        }
    }

    // keeps the selected pivot index consistent with the removal
    public void removeLocalUserDefinedPivot_DUM(int index) {
        // The global index is taken before removal because it depends on the current list size.
        // Example with 1 structure pivot, 3 user pivots and global 4 selected: removing user 0
        // (global 2) shifts the selection to 3, which is still the same pivot. Removing the
        // selected pivot resets the selection to the default pivot.
        int globalInd = getGlobalPivotIndex(index, RvPivot.TypePivot.USER_DEFINED);
        int selectedPivotIndex = selectedPivotIndex();
        if (selectedPivotIndex != -1) {
            if (globalInd == selectedPivotIndex) {
                setSelectedPivotIndex(0);
            } else if (globalInd < selectedPivotIndex) {
                setSelectedPivotIndex(selectedPivotIndex - 1);
            }
        }
        m_localUserDefinedPivots.remove(index);
    }

    public RvPivot getSelectedPivot() {
        // selectedPivotIndex() is a global index, resolved through the default/structure/user
        // layout of getPivot.
        return getPivot(selectedPivotIndex());
    }

    @NotNull
    public Point3f getSelectedPivotPosInner() {
        // Without a selected pivot, the origin of the inner system is used.
        RvPivot pivot = getSelectedPivot();
        if (pivot == null) {
            return new Point3f();
        }
        return new Point3f(pivot.getPosition());
    }

    @Override
    public abstract int selectedPivotIndex();

    @NotNull
    public Point3f getSelectedPivotPosData() {
        // Applying the pivot-to-data matrix to the origin yields the selected pivot's position in
        // the data system.
        Mat4f matInnerToData = getMatPivotToData();
        Point3f vPos = new Point3f();
        matInnerToData.transform(vPos);
        return vPos;
    }

    @NotNull
    public boolean setSelectedPivotPosData(@Nullable Point3f posData) {
        if (posData == null) {
            return false;
        }
        // posData is modified in place. It goes through the inverse of the pivot-to-data matrix
        // and then the element transform before being used as the new raw centre.
        Mat4f matDataToPivot = RvMatrixTransformation.invert(getMatPivotToData());
        matDataToPivot.transform(posData);
        getTransformationMatrixByRef().transform(posData);
        return setCenter_raw(posData, false);
    }

    /**
     * Replaces the rotation of the pivot-to-data matrix and writes it back through
     * setMatPivotToData. The pivot's data position is kept, so the element rotates about the
     * selected pivot.
     */
    private void setEulerAngles(Vector3d rollPitchYaw) {
        Matd matRot = RvMatrixTransformation.getRotationMatrix(rollPitchYaw);
        Mat4f matPivot = getMatPivotToData();
        matPivot.setRotation(matRot);
        setMatPivotToData(matPivot);
    }

    /**
     * Writes the rotation straight into the by-reference matrix and then commits it, so the
     * rotation is about the inner origin, not the pivot.
     */
    private void setEulerAnglesPivot(Vector3d rollPitchYaw) {
        Matd matRot = RvMatrixTransformation.getRotationMatrix(rollPitchYaw);
        getTransformationMatrixByRef().setRotation(matRot);
        setTransformationMatrix_DUM(getTransformationMatrixByRef());
    }

    public Vector3d getEulerAnglesPivot() {
        // The pivot matrix differs from the element transform only by a translation, so the angles
        // equal the element's rotation.
        Mat4f matInnerToProj = getMatPivotToData();
        return RvMatrixTransformation.getRollPitchYaw(matInnerToProj);
    }

    @NotNull
    protected Mat4f getMatPivotToData() {
        // Element transform × pivot translation maps pivot-local coordinates into the data system.
        return RvMatrixTransformation.prod(new Mat4f[]{getTransformationMatrixByRef(), getMatPivotToInner()});
    }

    @NotNull
    private Mat4f getMatPivotToInner() {
        // A pure translation by the selected pivot position, or identity when there is no pivot.
        Point3f vPivotToInner = getSelectedPivotPosInner();
        Mat4f matPivotToInner = RvMatrixTransformation.createIdentityMatrix_4f();
        matPivotToInner.setTranslation(vPivotToInner.toVector3f());
        return matPivotToInner;
    }

    @NotNull
    protected Mat4f getMatInnerToPivot() {
        return RvMatrixTransformation.invert(getMatPivotToInner());
    }

    protected void setMatPivotToData(Mat4f matPivotToData) {
        // Inverts getMatPivotToData: transform = pivotToData × innerToPivot. Setting a new pivot
        // frame therefore keeps the pivot offset.
        setTransformationMatrix_DUM(RvMatrixTransformation.prod(new Mat4f[]{matPivotToData, getMatInnerToPivot()}));
    }

    // pivot of the selected vertex, edge or face; otherwise the selected pivot or the bounding box center
    public Point3f getBestPickPivot(boolean bInLocalSystem) {
        // Baseline first. A selected pivot, stored in inner coordinates, is moved to data unless
        // local output is asked. Otherwise the box centre, which is in data coordinates, is moved
        // to local if asked. A valid scene pick then overrides it with the vertex, the edge
        // midpoint or the face polygon centre.
        Mat4f myMtxInverse = getTransformationMatrixInverseByRef();
        Mat4f myMtx = getTransformationMatrixByRef();
        RvBoundingBox BB = getBoundingBox();
        if (!RvBoundingBox.isValid(BB)) {
            return null;
        }
        RvPickElem bestPick = getSelectedBestElement();
        RvPivot selectedPivot = getSelectedPivot();
        Point3f pivot;
        if (selectedPivot != null) {
            pivot = new Point3f(selectedPivot.getPosition());
            if (!bInLocalSystem && myMtx != null) {
                myMtx.transform(pivot);
            }
        } else {
            pivot = new Point3f(BB.center());
            if (bInLocalSystem && myMtxInverse != null) {
                myMtxInverse.transform(pivot);
            }
        }
        if (bestPick != null && bestPick.index != -1 && bestPick.containerType == RvPickElem.ContainerType.SCENE) {
            switch (bestPick.type) {
                case VERTEX:
                    return new Point3f(getCopyVertex(bestPick.index, bInLocalSystem));
                case EDGE: {
                    Point3f[] edge = getEdge(bestPick.index, bInLocalSystem);
                    if (edge != null) {
                        return RvUtilGeom.centre(edge[0], edge[1]);
                    }
                    break;
                }
                case FACE:
                    break;
                default:
                    return pivot;
            }
            List<Point3f> face = getFace(bestPick.index, bInLocalSystem);
            if (face != null) {
                Point3d pt = RvAlgoPolygon.centreDuPolygone(face);
                pivot = (pt != null) ? new Point3f(pt) : null;
                if (pivot != null) {
                    return pivot;
                }
            }
        }
        return pivot;
    }

    public boolean needsManipulator() {
        // Unlike updateStructure, this reads the edit context without a null check, so a current
        // RvEditContextManager must exist whenever the element is selected.
        if (!isSelected()) {
            return false;
        }
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        ActionType actionType = editContextManager.actionType;
        if (!editContextManager.createModeIsOn() && actionType != ActionType.DEFAULT) {
            return true;
        }
        return false;
    }

    /**
     * Prepare the update of the DE element
     *
     * @param stage - the stage, to choose from (CREATE.., MODIFICATION, ...)
     * @param editContextManager - access to the current edition context
     * @param srcCanvas - the canvas containing the clicked point
     * @param me
     * @param mousePosPivotX - the previous X value of the mouse pointer position (which has been memorized when the mouse was pressd)
     * @param mousePosPivotY - the previous Y value of the mouse pointer position (which has been memorized when the mouse was pressd)
     * @param clickedPoint - the clicked point
     * @param bIsAPointOfTheCloud - true if the clicked point is a point of the cloud, or has been evaluated (intersection method) as if it was one, false otherwise
     */
    public void updateStructureAtGivenStage_prepare(String stage,
            RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas,
            RvPanelActionHelper.RvPanelMouseEvent me,
            int mousePosPivotX,
            int mousePosPivotY,
            Point3d clickedPoint,
            boolean bIsAPointOfTheCloud,
            RvLocator locator
    ) {
    }

    /**
     * Default finish hook reports no completion, so updateStructure leaves the fully-created flag
     * alone.
     */
    public boolean updateStructureAtGivenStage_finish(String stage,
            RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas,
            RvPanelActionHelper.RvPanelMouseEvent me,
            int mousePosPivotX,
            int mousePosPivotY,
            Point3d clickedPoint,
            boolean bIsAPointOfTheCloud,
            RvLocator locator
    ) {
        // maybe the shape was fully created? False by default
        boolean bIsNowFullyCreatedByThisAction = false;
        return bIsNowFullyCreatedByThisAction;
    }

    /**
     * Stage handlers default to false, meaning nothing was done, which also skips the finish hook.
     * An override should return true when it changed the structure so that finish can decide on
     * completion.
     */
    public boolean updateStructureAtGivenStage_createModeCreateVertex(
            RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas,
            RvPanelActionHelper.RvPanelMouseEvent me,// the pressed or released or dragged... object
            int mousePosPivotX,
            int mousePosPivotY,
            Point3d clickedPoint,
            boolean bIsAPointOfTheCloud,
            RvLocator locator
    ) {
        return false;
    }

    public boolean updateStructureAtGivenStage_createModeMoveVertex(
            RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas,
            RvPanelActionHelper.RvPanelMouseEvent me,// the pressed or released or dragged... object
            int mousePosPivotX,
            int mousePosPivotY,
            Point3d clickedPoint,
            boolean bIsAPointOfTheCloud,
            RvLocator locator
    ) {
        return false;
    }

    public boolean updateStructureAtGivenStage_modificationVertex(
            RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas,
            RvPanelActionHelper.RvPanelMouseEvent me,// the pressed or released or dragged... object
            int mousePosPivotX,
            int mousePosPivotY,
            Point3d clickedPoint,
            boolean bIsAPointOfTheCloud,
            RvLocator locator
    ) {
        return false;
    }

    public boolean updateStructureAtGivenStage_modificationEdge(
            RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas,
            RvPanelActionHelper.RvPanelMouseEvent me,// the pressed or released or dragged... object
            int mousePosPivotX,
            int mousePosPivotY,
            Point3d clickedPoint,
            boolean bIsAPointOfTheCloud,
            RvLocator locator
    ) {
        return false;
    }

    public boolean updateStructureAtGivenStage_modificationFace(
            RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas,
            RvPanelActionHelper.RvPanelMouseEvent me,// the pressed or released or dragged... object
            int mousePosPivotX,
            int mousePosPivotY,
            Point3d clickedPoint,
            boolean bIsAPointOfTheCloud,
            RvLocator locator
    ) {
        return false;
    }

    // called once the structure modification is done: clears the modification context and informs the world.
    public void acknowledgeStructureModificationDone() {
        // Clears the modification configuration and the manipulators before finalizing the matrix.
        // The non-light STRUCTURE_MODIFIED event comes last, so listeners observe the final state.
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        RvConfigurationManager structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
        if (structureModificationManager != null) {
            structureModificationManager.removeAllConfigurationItems();
        }

        RvManipulatorManager.getInstance().clear();

        finishMatrixModified();

        fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
    }

    // -------------------- coordinates system ---------------

    /**
     * returns the transformation matrix; we do not return a reference.
     *
     * @return the matrix described above
     */
    @Override
    public Mat4f getTransformationMatrix() {
        // Returns a copy, so callers may modify it freely, unlike getTransformationMatrixByRef().
        return new Mat4f(getTransformationMatrixByRef());
    }

    /**
     * returns the inverse of the transformation matrix; we do not return a
     * reference.
     *
     * @return the inverse matrix described above
     */
    @Override
    public Mat4f getTransformationMatrixInverse() {
        return new Mat4f(getTransformationMatrixInverseByRef());
    }

    /**
     * returns the transformation matrix; we return a reference. STRONG
     * RECOMMENDATION: DO not modify the reference.
     *
     * @return the matrix described above; not a deep copy
     */
    @Override
    public abstract Mat4f getTransformationMatrixByRef();

    /**
     * returns the inverse of the transformation matrix; we return a reference.
     * STRONG RECOMMENDATION: NO modification of the reference.
     *
     * @return the matrix described above; not a deep copy
     */
    @Override
    public abstract Mat4f getTransformationMatrixInverseByRef();

    /**
     * Transform of the bounding box of the item, centered on the center of
     * the bounding box.
     *
     * @return an instance of the new Transform3D; null if the bounding box is
     * not valid
     */
    public Transform3D getBoxLocalToDataSystem() {
        // return an instance of the new transform
        RvBoundingBox bb = getBoundingBox();
        // An invalid bounding box gives null. Otherwise the box is centred on the bounding box
        // centre.
        if (!RvBoundingBox.isValid(bb)) {
            return null;
        }
        return getBoxLocalToDataSystem(bb.center());
    }

    // the order of operations is:
    // [local cartesian system]-->[absolute cartesian system]-->[data system]
    // so we have to apply: translation, the matrix.
    protected Transform3D getBoxLocalToDataSystem(Point3d center) {
        // Each axis scale is the box extent in the element's cartesian system, clamped to at least
        // geometryEpsilon so a flat box keeps a non-zero scale. Extents 4, 2 and 0 give (4, 2,
        // epsilon). The rotation comes from the element matrix, and a non-null centre replaces its
        // translation.
        RvCartesianSystem cartesian = getLocalToDataCartesianSystem();
        if (cartesian == null) {
            return null;
        }
        // apply the matrix from the inner to the data system
        Mat4f myMtx = getTransformationMatrixByRef();
        if (myMtx == null) {
            return null;
        }
        // the box is scaled to fit the bounding box in the cartesian system
        RvBoundingBox BB = getCartesianBoundingBox(cartesian);
        if (!RvBoundingBox.isValid(BB)) {
            return null;
        }
        Point3d minInCartesian = BB.min();
        Point3d maxInCartesian = BB.max();
        double scaleX = Math.max(maxInCartesian.x - minInCartesian.x, RvAlgoSettings.geometryEpsilon);
        double scaleY = Math.max(maxInCartesian.y - minInCartesian.y, RvAlgoSettings.geometryEpsilon);
        double scaleZ = Math.max(maxInCartesian.z - minInCartesian.z, RvAlgoSettings.geometryEpsilon);
        // null means the translation of the matrix is kept.
        Transform3D t = new Transform3D();
        t.set(myMtx);
        if (center != null) {
            t.setTranslation(new Vector3f((float) center.x, (float) center.y, (float) center.z));
        }
        t.setScale(new Vector3d(scaleX, scaleY, scaleZ));
        return t;
    }

    /**
     * Cartesian system defined by the transformation matrix.
     *
     * @return the cartesian system; null if the matrix or the bounding boxes
     * are not valid
     */
    private RvCartesianSystem getLocalToDataCartesianSystem() {
        // Returns a system only when both the local and the data bounding boxes are valid, so
        // getBoxLocalToDataSystem yields null for an element without geometry.
        Mat4f myMtx = getTransformationMatrixByRef();
        if (myMtx == null) {
            return null;
        }
        RvBoundingBox innerBB = getLocalBoundingBox();
        RvBoundingBox BB = getBoundingBox();
        if (RvBoundingBox.isValid(innerBB) && RvBoundingBox.isValid(BB)) {
            return new RvCartesianSystem(myMtx);
        }
        return null;
    }

    @Override
    public void calculateInnerFields() {
    }

    public void showOnlyOn3DView(boolean bFireGroupDrawnModifiedEvent) {
        // Hides every group under the root in the 3D view, then shows this element. Hiding first
        // makes showing this element the last change.
        RvDE myDE = getRelatedDE();
        if (myDE == null) {
            return;
        }
        RvGroupStructure groupStructure = myDE.getGroupStructure();
        if (groupStructure == null) {
            return;
        }
        RvGroupStructureNode root = groupStructure.root();
        if (root == null) {
            return;
        }
        root.forAllChildren(group -> {
            group.setDrawnOn3DView(false, bFireGroupDrawnModifiedEvent);
        });
        setDrawnOn3DView(true, bFireGroupDrawnModifiedEvent);
    }

    /**
     * Per-view display flags. setDrawnOnViews and the DRAWN* properties route through these.
     */
    public abstract boolean isDrawnOn3DView();

    public abstract void setDrawnOn3DView(boolean value, boolean bInformWorld);

    public abstract boolean isDrawnOnTopView();

    public abstract void setDrawnOnTopView(boolean value, boolean bInformWorld);

    public abstract boolean isDrawnOnPovView();

    public abstract void setDrawnOnPovView(boolean value, boolean bInformWorld);

    /**
     * Sets the drawn variables.
     *
     * @param value - the common value of all local variables m_bDrawnInPov,
     * m_bDrawnIn3DView, m_bDrawnInMap
     * @param bInformWorld - true if we do inform the world
     */
    public void setDrawnOnViews(boolean value, boolean bInformWorld) {
        // Sets the three views in turn, and each setter may inform the world separately.
        setDrawnOn3DView(value, bInformWorld);
        setDrawnOnPovView(value, bInformWorld);
        setDrawnOnTopView(value, bInformWorld);
    }

    public abstract boolean isCommentOverlayShown();

    public abstract boolean setCommentOverlayShown(boolean aShow, boolean bInformWorld);

    @Override
    public boolean isCommentShown() {
        // The generic comment state is mapped onto the overlay comment flag.
        return isCommentOverlayShown();
    }

    @Override
    public boolean setShowComment(boolean bShow, boolean bInformWorld) {
        return setCommentOverlayShown(bShow, bInformWorld);
    }

    @Override
    public abstract HyperPath getHyperlink();

    public abstract void setHyperlink(HyperPath hyperlink, boolean bInformWorld);

    @Override
    public boolean openHyperPath() {
        // Opens whatever link is currently set.
        return HyperPath.open(getHyperlink());
    }

    // -------------------- properties ---------------

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Element properties are appended after the inherited ones.
        return Stream.concat(super.getAllPropertiesStream(), Stream.of(ElementProperty.values()));
    }

    /**
     * Each value declares its field type for the property editors. HYPERLINK and COLOR also carry
     * the Scriptable annotation.
     */
    public enum ElementProperty implements IProperty {
        DRAWN(TypeField.BOOLEAN),
        DRAWN_IN_3D(TypeField.BOOLEAN),
        DRAWN_IN_MAP(TypeField.BOOLEAN),
        @Scriptable(aliases = "HYPERLINK", providerClass = RvDEElement.class)
        HYPERLINK(TypeField.HYPERPATH),
        @Scriptable(aliases = "COLOR", providerClass = RvDEElement.class)
        COLOR(TypeField.COLOR),
        CENTER_TRANSLATE(TypeField.BUTTON),
        CENTER_PIVOT(TypeField.POSITION3),
        EULER_ANGLES_PIVOT(TypeField.ANGLE3);

        private TypeField m_typeField;

        ElementProperty(TypeField typeField) {
            m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }
    }

    @Override
    public Object getValue(IProperty prop) {
        // Properties that are not element properties are answered by the parent class.
        ElementProperty propNode = prop.as(ElementProperty.class);
        if (propNode == null) {
            return super.getValue(prop);
        }
        switch (propNode) {
            case DRAWN:
                // DRAWN maps to the point-of-view display, DRAWN_IN_3D to the 3D view and
                // DRAWN_IN_MAP to the top view.
                return isDrawnOnPovView();
            case DRAWN_IN_3D:
                return isDrawnOn3DView();
            case DRAWN_IN_MAP:
                return isDrawnOnTopView();
            case HYPERLINK:
                return getHyperlink();
            case COLOR:
                return getBasisColor();
            case CENTER_TRANSLATE:
                // CENTER_TRANSLATE is a button type and carries no value.
                return null; // no value
            case CENTER_PIVOT:
                return getSelectedPivotPosData();
            case EULER_ANGLES_PIVOT:
                return getEulerAnglesPivot();
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
                return null;
        }
    }

    public abstract Color getBasisColor();

    @Override
    public String getValueAsString(IProperty prop) {
        ElementProperty propElem = prop.as(ElementProperty.class);
        if (propElem == null) {
            return super.getValueAsString(prop);
        }

        // Only HYPERLINK and COLOR have string forms. Other element properties give null and are
        // not passed to the parent.
        switch (propElem) {
            case HYPERLINK:
                return getHyperlink().toString();
            case COLOR: {
                Color color = getBasisColor();
                return RvUtilFrom.toString(color);
            }
            default:
                // no string value for the other properties
                return null;
        }
    }

    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
        ElementProperty propElem = prop.as(ElementProperty.class);
        if (propElem == null) {
            return super.setValueDirect(prop, newValue, bInformWorld);
        }
        // The old value is read before any change so the final dispatch can report it.
        Object oldValue = getValue(prop);

        switch (propElem) {
            case DRAWN:
            case DRAWN_IN_3D:
            case DRAWN_IN_MAP:
                // A non-Boolean value is rejected without dispatching any change.
                if (newValue instanceof Boolean) {
                    boolean value = (boolean) newValue;
                    if (prop == ElementProperty.DRAWN) {
                        setDrawnOnPovView(value, bInformWorld);
                    } else if (prop == ElementProperty.DRAWN_IN_MAP) {
                        setDrawnOnTopView(value, bInformWorld);
                    } else {
                        setDrawnOn3DView(value, bInformWorld);
                    }
                } else {
                    return false;
                }
                break;
            case HYPERLINK:
                // A string is wrapped as a URI-typed HyperPath. An existing HyperPath is used
                // directly.
                if (newValue instanceof String) {
                    setHyperlink(new HyperPath((String) newValue, URI.class), bInformWorld);
                } else if (newValue instanceof HyperPath) {
                    setHyperlink((HyperPath) newValue, bInformWorld);
                } else {
                    return false;
                }
                break;
            case COLOR:
                if (newValue instanceof Color color) {
                    // The group PROPAGATE flag drives both propagation to children and informing
                    // the world; an item, which has no such flag, informs the world.
                    boolean b = !Boolean.FALSE.equals(getValue(RvDEItemGroup.GroupProperty.PROPAGATE)); // define propagation
                    setColor(color, b, b);
                } else {
                    return false;
                }
                break;
            case CENTER_PIVOT: {
                // setCenter already dispatches and recomputes. The general post-effect below still
                // runs after it.
                if (!setCenter(newValue, propElem, bInformWorld, oldValue)) {
                    return false;
                }
                break;
            }
            case EULER_ANGLES_PIVOT: {
                if (!setEulerAngles(newValue, prop, bInformWorld, oldValue)) {
                    return false;
                }
                break;
            }
            // CENTER_TRANSLATE lands here: nothing changes, but the change is still dispatched and
            // true is returned.
            default:
        }
        // general post-effect
        dispatchPropertyChange(prop, oldValue);
        return true;
    }

    public boolean setCenter(Object newValue, IProperty propItem, boolean bInformWorld, Object oldValue) {
        // The point moves either the selected pivot or the element centre. Any value that is not a
        // Point3 is rejected. Both MATRIX and the sibling centre property are dispatched with the
        // old matrix, so views of both refresh before the shape is recompiled.
        boolean bPivot = propItem == ElementProperty.CENTER_PIVOT;
        Mat4f oldMatrix = getTransformationMatrix();
        if (newValue instanceof Point3 pData) {
            if (bPivot) {
                setSelectedPivotPosData(pData.toPoint3f());
            } else {
                setCenter_raw(pData, false);
            }
            // update element placement, dispatch property change
            dispatchPropertyChange(RvDEItem.ItemProperty.MATRIX, oldMatrix);
            dispatchPropertyChange(bPivot ? RvDEItem.ItemProperty.CENTER : ElementProperty.CENTER_PIVOT, oldMatrix);
            compileAndInformWorld(propItem, oldValue, true, bInformWorld, bInformWorld);
            return true;
        }
        return false;
    }

    public boolean setEulerAngles(Object newValue, IProperty prop, boolean bInformWorld, Object oldValue) {
        // Copies the angles and replaces the rotation either about the pivot, through the
        // pivot-to-data matrix, or about the inner origin. The pivot case converts back to the
        // element transform, so the change always goes through the MATRIX property handling. Any
        // other value type is logged and rejected.
        if (newValue instanceof Vector3d) {
            boolean bPivot = prop == ElementProperty.EULER_ANGLES_PIVOT;
            Vector3d rollPitchYawInDataSys = new Vector3d((Vector3d) newValue);
            Mat4f matPivotToData = bPivot ? getMatPivotToData() : getTransformationMatrix();
            Matd matRot = RvMatrixTransformation.getRotationMatrix(rollPitchYawInDataSys);
            matPivotToData.setRotation(matRot);
            if (bPivot) {
                setMatPivotToData(matPivotToData);
                matPivotToData = getTransformationMatrix();
            }
            setValueDirect(ItemProperty.MATRIX, matPivotToData, bInformWorld);
            // view effect
            dispatchPropertyChange(bPivot ? ItemProperty.EULER_ANGLES : ElementProperty.EULER_ANGLES_PIVOT, null);
            compileAndInformWorld(prop, oldValue, true, bInformWorld, bInformWorld);
            return true;
        } else {
            Rvlog.logger.error("Unhandled set " + prop + " of RvDEItem value: " + newValue);
            return false;
        }
    }

    protected void compileAndInformWorld(IProperty prop, Object oldValue, boolean bMakeShapeObsolete, boolean bFireEventRecalc, boolean bFireEventDataMod) {
        // Inner fields are recalculated before the shape is marked obsolete and the events fire,
        // so listeners see updated fields. A null property skips the final dispatch.
        calculateInnerFields();
        if (bMakeShapeObsolete) {
            makeShapeObsolete();
        }
        if (bFireEventRecalc) {
            fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
        }
        if (bFireEventDataMod) {
            fireEventSpecificDataModified(false);
        }

        if (prop != null) {
            dispatchPropertyChange(prop, oldValue);
        }
    }

    /**
     * Hook for a subclass-specific data-modified event. It does nothing by default.
     */
    public void fireEventSpecificDataModified(boolean bLightOperation) {
    }

    protected abstract void setColor(Color aCol, boolean bPropagateToChildren, boolean bInformWorld);

    @Override
    @Deprecated
    public String printValue(IProperty prop, ILineWriter writer) {
        ElementProperty propNode = prop.as(ElementProperty.class);
        if (propNode == null) {
            return super.printValue(prop, writer);
        }

        // Element properties have no printed form and give "Undefined".
        return "Undefined";

    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        ElementProperty propNode = prop.as(ElementProperty.class);
        if (propNode == null) {
            return super.isPropertyEditable(prop, context);
        }

        // DRAWN and DRAWN_IN_MAP stay enabled even when the element is locked. DRAWN_IN_3D depends
        // on the app being able to show a 3D panel. COLOR follows isColorEditable(), and the rest
        // follow the lock state.
        switch (propNode) {
            case DRAWN:
            case DRAWN_IN_MAP:
                return IProperty.EditableState.ENABLED;
            case DRAWN_IN_3D: {
                RvAppState appState = RvAppState.getCurrent();
                return (appState != null && appState.canDisplay3DPanel()) ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
            }
            case COLOR:
                return isColorEditable();
            default:
                return getEditable();
        }
    }

    @Override
    public IProperty.EditableState getEditable() {
        return (isLocked()) ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
    }

    public IProperty.EditableState isColorEditable() {
        return IProperty.EditableState.READ_ONLY;
    }

    /**
     * Creates a popup content from properties of interest.
     *
     * @param prov
     * @return
     */
    @Override
    public RvPopupContent createPopupContent(IRvPropertyProvider prov) {
        // Adds the link section only for a non-empty HyperPath; any other value counts as empty.
        // The link text is the file name for a path, otherwise "Link". A click action is attached
        // only when the provider is itself an element.
        RvPopupContent popupContent = super.createPopupContent(prov);

        // add links/ hyperlink properties
        Object hyperlink = prov.getValue(ElementProperty.HYPERLINK);
        HyperPath hyperPath = (hyperlink instanceof HyperPath) ? (HyperPath) hyperlink : new HyperPath();
        if (!hyperPath.isEmpty()) {
            popupContent.addContent(RvUtilText.wrapHTML(RvTranslation.getString("Items.ttc.MoreDetails"), false));
            String sLeaf = hyperPath.isPath() ? hyperPath.getPath().getFileName().toString() : "Link";
            String text = RvUtilText.wrapHTML("<a href=\"" + hyperPath.toString() + "\">" + sLeaf + "</a>", false);
            Runnable r = (prov instanceof RvDEElement) ? ((RvDEElement) prov)::openHyperPath : null;
            popupContent.addContent(new BubbleEntry(text, r, false));
        }
        return popupContent;
    }
    // -------------------- bubble manager -------------------

    private static boolean isValidLocatorInfo(String locStr) {
        // Valid means non-null, non-empty and not the unknown marker. null, "" and "?" are
        // invalid, while "NAME,coords" is valid.
        if (isCalculatedLocatorInfo(locStr) && !isUnknownLocator(locStr)) {
            return true;
        }
        return false;
    }

    private static boolean isUnknownLocator(String locStr) {
        if (locStr != null && UNKNOWN_LOCATOR.equals(locStr)) {
            return true;
        }
        return false;
    }

    private static boolean isCalculatedLocatorInfo(String locStr) {
        if (locStr != null && !"".equals(locStr)) {
            return true;
        }
        return false;
    }

    private static String getLocatorName(String locStr) {
        // The name is the trimmed text before the first comma, matching the name-comma-coordinates
        // format written by setBestVisibleLocators. For example, " A , 1 2 3" gives "A". Text
        // without a comma is trimmed whole, and null gives "".
        return (locStr == null) ? "" : (locStr.contains(",") ? locStr.split(",")[0].trim() : locStr.trim());
    }

    public RvLocator getBestVisibleLocator(boolean bCalculateIfMissing, boolean bCalculateLegacy, boolean bFireEvent) {
        // Whether UHD locators are allowed follows isDisplayableInUHD(), which is false by
        // default.
        return getBestVisibleLocator(isDisplayableInUHD(), bCalculateIfMissing, bCalculateLegacy, bFireEvent);
    }

    public RvLocator getStoredBestVisibleLocator() {
        // Reads only stored metadata: no calculation and no event.
        return getBestVisibleLocator(isDisplayableInUHD(), false, false, false);
    }

    public RvLocator getBestVisibleLocator(boolean bAllowUHDs, boolean bCalculateIfMissing, boolean bCalculateLegacy, boolean bFireEvent) {
        // Recalculates only when nothing is stored and calculation is asked. The recalculated
        // array then replaces the stored one for the choice. A failed non-legacy calculation
        // yields its own null or empty result, even though the closest locators are stored as a
        // fallback.
        RvLocator[] bestLocators = getStoredBestVisibleLocators();
        if (!hasBestVisibleLocatorInfo() && bCalculateIfMissing) {
            bestLocators = recalculateBestVisibleLocator(bCalculateLegacy, bFireEvent);
        }
        return getBestVisibleLocator(bAllowUHDs, bestLocators);
    }

    /**
     * Calculates best visible locator for current element, or not if already
     * existing.
     *
     * @param bForceCalculation - force calculation (even if locator already
     * exists)
     * @param bCalculateLegacy
     * @param progressBar
     */
    public void calculateBestVisibleLocators(
                boolean bForceCalculation
            ,   boolean bCalculateLegacy
            ,   RvProgressBar progressBar
            ) {
        // Needs a site structure with a root and a valid box. Existing info is reused unless
        // forced. The longest box side decides the class: 0.3 is point-like, while 0.5 or more is
        // handled as an ordinary item.
        RvProject project = getRelatedProject();
        RvSiteStructure siteStructure = project != null ? project.getSiteStructure() : null;
        if (siteStructure == null || siteStructure.getRoot() == null) {
            return;
        }
        RvBoundingBox bb = getBoundingBox();
        if (!RvBoundingBox.isValid(bb)) {
            return;
        }
        if (!bForceCalculation && hasBestVisibleLocatorInfo()) {
            return;
        }
        List<RvDEElement> pointLikeItems = new ArrayList<>();
        List<RvDEElement> otherItems = new ArrayList<>();
        double sizeThreshold = 0.5;
        if (bb.lengthMax() < sizeThreshold) {
            pointLikeItems.add(this);
        } else {
            otherItems.add(this);
        }
        recalculateBestVisibleLocators(
            siteStructure
            , pointLikeItems, otherItems, bCalculateLegacy, progressBar);
    }

    public static void recalculateBestVisibleLocators(RvSiteStructure siteStructure, List<RvDEElement> pointLikeItems, List<RvDEElement> otherItems, boolean bCalculateLegacy, RvProgressBar progressBar) {
        if (siteStructure == null) {
            return;
        }
        // Progress is split by count. With 3 point-like and 1 other item, point-like work fills
        // 0–75 and the others 75–100.
        RvProject locProject = siteStructure.getProject();
        if (locProject == null) {
            return;
        }
        RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("ContextualMenuManager.ttc.bestLocator_Calculate"));
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            if (progressBar.cancelButton() != null) {
                progressBar.cancelButton().setVisible(false);
            }
        }
        // determine progress going to points-like items
        int nbItems = pointLikeItems.size() + otherItems.size();
        if (nbItems == 0) {
            return;
        }
        double progressPointLike = 100.0 * pointLikeItems.size() / nbItems;
        double progressOthers = 100.0 - progressPointLike;

        if (!RvUtil.isNullOrEmpty(pointLikeItems)) {
            // Legacy mode processes each point-like item on its own through
            // recalculateBestVisibleLocator.
            if (bCalculateLegacy) {
                int ctrItem = 0;
                for (RvDEElement item : pointLikeItems) {
                    if (RvProgressBar.isActionCancelled(progressBar)) {
                        break;
                    }
                    item.recalculateBestVisibleLocator(true, true);
                    ctrItem++;
                    RvProgressBar.setProgress(progressBar, progressPointLike * ctrItem / pointLikeItems.size());
                }
            } else {
                // Centres are converted into the locator project's system so that their distances
                // to locator positions are measured in one frame.
                List<Point3d> pointLikeCentersInLocSystem = new ArrayList<>();
                for (RvDEElement elem : pointLikeItems) {
                    Point3d pointAtInLocSys = RvProjectManager.getPoint(elem.getBoundingBox().center(), elem.getRelatedProject(), locProject);
                    pointLikeCentersInLocSystem.add(pointAtInLocSys);
                }
                // keep only the locators close to at least one element
                List<RvLocator> locators = new ArrayList<>();
                // A locator is kept only when its position lies strictly within 10.0 of at least
                // one item centre. The traversal continues over every point-of-view node.
                siteStructure.getRoot().forAllPOVNodesRecursive(povNode -> {
                    RvLocator locator = povNode.locator();
                    Point3d C = (locator == null) ? null : locator.position();
                    if (C != null) {
                        boolean bCloseToAtLeastOneElement = false;
                        for (Point3d elemC : pointLikeCentersInLocSystem) {
                            if (RvUtilGeom.distance(C, elemC) < 10.0) {
                                bCloseToAtLeastOneElement = true;
                                break;
                            }
                        }
                        if (bCloseToAtLeastOneElement) {
                            locators.add(locator);
                        }
                    }
                    return true;
                });
                List<RvLocator> locList = locators;
                // re-sort locators by distance closest to points
                if (pointLikeItems.size() == 1) {
                    Point3d P = pointLikeCentersInLocSystem.get(0);
                    List<RvLocator> sortedLocators = new ArrayList<>();
                    List<Double> sortedDistances = new ArrayList<>();
                    for (RvLocator locator : locators) {
                        double d = RvUtilGeom.distance(locator.position(), P);
                        int ind = -1;
                        for (int i = 0; i < sortedDistances.size(); i++) {
                            double sortedD = sortedDistances.get(i);
                            if (d < sortedD) {
                                ind = i;
                                break;
                            }
                        }
                        if (ind != -1) {
                            sortedLocators.add(ind, locator);
                            sortedDistances.add(ind, d);
                        } else {
                            sortedLocators.add(locator);
                            sortedDistances.add(d);
                        }
                    }
                    locList = sortedLocators;
                }

                // Results are applied only when the helper returns one entry per centre. Otherwise
                // no item metadata is changed.
                List<RvLocator[]> bestLocPointLikeList = BestVisibleLocatorHelper.calculateBestVisibleLocator(
                    locList, pointLikeCentersInLocSystem, 0.01, progressBar, progressPointLike);
                if (bestLocPointLikeList != null && bestLocPointLikeList.size() == pointLikeCentersInLocSystem.size()) {
                    // update items
                    for (int i = 0; i < bestLocPointLikeList.size(); i++) {
                        RvDEElement item = pointLikeItems.get(i);
                        // The closest locators are computed before clearing. They are stored with
                        // a FAILED status when the helper found neither a normal nor a UHD
                        // locator.
                        RvLocator[] closestLocator = item.calculateClosestLocator();
                        RvLocator[] bestLocator = bestLocPointLikeList.get(i);
                        item.clearBestVisibleLocators(false, null, 0.0);
                        if (bestLocator != null && (bestLocator[0] != null || bestLocator[1] != null)) {
                            item.setBestVisibleLocators(bestLocator, true);
                        } else {
                            item.addMetadata("BEST VISIBLE LOCATOR STATUS", "FAILED", true);
                            item.setBestVisibleLocators(closestLocator, true);
                        }
                    }
                }
            }
        }

        if (!RvUtil.isNullOrEmpty(otherItems)) {
            int ctrItem = 0;
            for (RvDEElement item : otherItems) {
                if (RvProgressBar.isActionCancelled(progressBar)) {
                    break;
                }
                // Other items are recalculated one by one, with progress offset by the point-like
                // share.
                item.recalculateBestVisibleLocator(bCalculateLegacy, true);
                ctrItem++;
                RvProgressBar.setProgress(progressBar, progressPointLike + progressOthers * ctrItem / otherItems.size());
            }
        }
        RvProgressBar.undisplay(progressBar);
    }

    /**
     * Two slots are read: index 0 is treated as the normal locator and index 1 as UHD by
     * getBestVisibleLocator. Null is returned only when both strings are null or empty. A "?"
     * entry counts as calculated but leaves its slot null.
     */
    public RvLocator[] getStoredBestVisibleLocators() {
        RvProject project = getRelatedProject();
        RvSiteStructure siteStructure = project.getSiteStructure();
        String[] locInfos = new String[2];
        boolean[] calculatedFlag = new boolean[2];
        boolean[] unknownFlag = new boolean[2];
        RvLocator[] locators = new RvLocator[2];
        for (int i = 0; i < locInfos.length; i++) {
            String locStr = getStringMetadata(BestVisibleLocatorHelper.bestVisibleLocatorKeys[i]);
            locInfos[i] = locStr;
            calculatedFlag[i] = isCalculatedLocatorInfo(locStr);
            unknownFlag[i] = isUnknownLocator(locStr);
            if (isValidLocatorInfo(locStr)) {
                String locName = getLocatorName(locStr);
                if (!RvUtil.isNullOrEmpty(locName)) {
                    locators[i] = siteStructure.getLocator(locName);
                }
            }
        }
        return (!calculatedFlag[0] && !calculatedFlag[1]) ? null : locators;
    }

    public boolean hasBestVisibleLocatorInfo() {
        // True even when both resolved slots are null, for example when both strings are "?".
        if (getStoredBestVisibleLocators() != null) {
            return true;
        }
        return false;
    }

    public RvLocator getBestVisibleLocator(boolean bAllowUHD, RvLocator[] bestLocators) {
        // The normal locator is used unless UHD is allowed and present. With both present, the
        // smaller signed distance to the element wins: d1=3 and d2=1.5 pick UHD, and a tie also
        // picks UHD.
        if (bestLocators == null) {
            return null;
        }
        RvLocator bestVisibleLocator = bestLocators[0]; // normal one
        // compare with UHD
        if (bAllowUHD && bestLocators[1] != null) {
            if (bestVisibleLocator == null) {
                bestVisibleLocator = bestLocators[1];
            } else {
                // keep the closest to the element
                double d1 = distanceToSigned_raw(bestLocators[0].getCenter());
                double d2 = distanceToSigned_raw(bestLocators[1].getCenter());
                bestVisibleLocator = (d1 < d2) ? bestLocators[0] : bestLocators[1];
            }
        }
        return bestVisibleLocator;
    }

    public String getBestVisibleLocatorName() {
        RvLocator loc = getStoredBestVisibleLocator();
        // Gives "" when no locator is stored or resolvable.
        return (loc != null) ? loc.name() : "";
    }

    public boolean isDisplayableInUHD() {
        return false;
    }

    public RvBoundingBox getInnerBoundingBoxForBestVisibleLocator() {
        // By default the locator search uses the scaled local bounding box.
        return getScaledLocalBoundingBox();
    }

    public RvLocator[] recalculateBestVisibleLocator(boolean bCalculateLegacy, boolean bFireEvent) {
        // Needs a site structure and a box centre. The closest locators are computed first. In
        // legacy mode they are returned without clearing or storing any metadata.
        Rvlog.logger.debug("Calling recalculateBestVisibleLocator for element " + getName());
        RvProject project = getRelatedProject();
        RvSiteStructure siteStructure = (project != null) ? project.getSiteStructure() : null;
        if (siteStructure == null || siteStructure.getRoot() == null) {
            return null;
        }
        Point3f myCenter;
        if ((myCenter = getCenterBB()) == null) {
            return null;
        }
        RvLocator[] closestLocators = calculateClosestLocator();
        if (closestLocators == null) {
            return null;
        }
        if (bCalculateLegacy) {
            return closestLocators;
        }

        List<RvLocator> retainedLocators = new ArrayList<>();

        siteStructure.getRoot().forAllPOVNodesRecursive(povNode -> {
            RvLocator locator = povNode.locator();
            Point3d C = (locator == null) ? null : locator.position();
            if (C != null) {
                // Keeps locators whose signed distance is strictly between 0 and 10.0, so a zero
                // or negative distance is excluded.
                double d = distanceToSigned_raw(C);
                if (d > 0 && d < 10.0) {
                    retainedLocators.add(locator);
                }
            }
            return true;
        });

        // Old locator metadata is cleared before the calculation, so a failed run ends with the
        // closest locators and a FAILED status rather than stale values.
        clearBestVisibleLocators(false, null, 0.0);
        RvLocator[] bestLocator = null;
        // A result directory is passed only when the helper's save setting is on. The element name
        // has the unknown marker removed.
        Path algoResultDirectory = BestVisibleLocatorHelper.SETTING_SAVE_ALGO_RESULTS ? Paths.get(project.getDEDirectory(), "BEST_VISIBLE_LOCATOR") : null;
        bestLocator = BestVisibleLocatorHelper.calculateBestVisibleLocator(
            retainedLocators, getInnerBoundingBoxForBestVisibleLocator(), getTransformationMatrix()
            , project, algoResultDirectory, name().replace(UNKNOWN_LOCATOR, ""));

        // update and fire update events
        if (bestLocator == null || (bestLocator[0] == null && bestLocator[1] == null)) {
            // give closest locator but mark the calculation as failed
            addMetadata("BEST VISIBLE LOCATOR STATUS", "FAILED", bFireEvent);
            setBestVisibleLocators(closestLocators, bFireEvent);
        } else {
            setBestVisibleLocators(bestLocator, bFireEvent);
        }
        return bestLocator;
    }

    public RvLocator[] calculateClosestLocator() {
        RvProject project = getRelatedProject();
        RvSiteStructure siteStructure = (project != null) ? project.getSiteStructure() : null;
        if (siteStructure == null || siteStructure.getRoot() == null) {
            return null;
        }
        Point3f myCenter;
        if ((myCenter = getCenterBB()) == null) {
            return null;
        }
        // Keeps one nearest locator per class: slot 1 for UHD, slot 0 for the others. Starting
        // from infinity means the first locator found in a class is taken. A class with no locator
        // stays null.
        RvLocator[] closestLocators = new RvLocator[]{null, null};
        double[] closestDistances = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        siteStructure.getRoot().forAllPOVNodesRecursive(povNode -> {
            RvLocator locator = povNode.locator();
            Point3d C = (locator == null) ? null : locator.position();
            if (C != null) {
                double d = RvUtilGeom.distance(C, myCenter);
                int ind = (locator.isUHD() ? 1 : 0);
                if (d < closestDistances[ind]) {
                    closestDistances[ind] = d;
                    closestLocators[ind] = locator;
                }
            }
            return true;
        });
        return closestLocators;
    }

    public void clearBestVisibleLocators(boolean bFireEvent, RvProgressBar progressBar, double dedicatedProgressRange) {
        // The two locator keys are removed silently, and only the status removal may fire the
        // event. Progress grows by 100 × range, so a range of 0.05 adds 5.
        removeMetadata("BEST VISIBLE LOCATOR UHD", false);
        removeMetadata("BEST VISIBLE LOCATOR", false);
        removeMetadata("BEST VISIBLE LOCATOR STATUS", bFireEvent);
        RvProgressBar.incrementProgress(progressBar, 100 * (dedicatedProgressRange));
    }

    public void assignBestVisibleLocators(RvLocator[] locators, boolean bFireEvent) {
        // Clears, stores the given locators, then marks the status as "CUSTOM".
        clearBestVisibleLocators(false, null, 0);
        setBestVisibleLocators(locators, "CUSTOM", bFireEvent);
    }

    public void setBestVisibleLocators(RvLocator[] locators, boolean bFireEvent) {
        if (locators == null) {
            return;
        }
        // only the last stored locator fires the event
        boolean[] fireEvents = new boolean[2];
        // If both locators are set, only the UHD write fires. If only one is set, that one fires.
        // If neither is set, nothing is written and no event fires.
        if (locators[0] != null) {
            if (locators[1] != null) {
                fireEvents[0] = false;
                fireEvents[1] = true;
            } else {
                fireEvents[0] = true;
                fireEvents[1] = false;
            }
        } else {
            fireEvents[0] = false;
            fireEvents[1] = locators[1] != null;
        }
        String[] keys = new String[]{"BEST VISIBLE LOCATOR", "BEST VISIBLE LOCATOR UHD"};
        for (int i = 0; i < fireEvents.length; i++) {
            RvLocator loc = locators[i];
            if (loc != null) {
                // The stored value is the locator name, a comma, then its position converted into
                // this element's project. getLocatorName later reads back the part before the
                // comma.
                Point3d position = RvProjectManager.getPoint(loc.position(), loc.getRelatedProject(), getRelatedProject());
                addMetadata(keys[i], loc.name() + "," + RvIoBinaryRV3D.writeCoordinatesMotorToReal(position), fireEvents[i] && bFireEvent);
            }
        }
    }

    public void setBestVisibleLocators(RvLocator[] locators, String status, boolean bFireEvent) {
        // Stores the locators without events, so the single event comes from the status write.
        setBestVisibleLocators(locators, false);
        addMetadata("BEST VISIBLE LOCATOR STATUS", status, bFireEvent);
    }

    /**
     * Gives informations to create a locate action
     *
     * @param imposedLocator - the locator to use; null gives no information
     * @param imposedPointInSightInDataSys - the point the view has to consider,
     * given the imposedLocator; null to use the center of the item
     * @return the locate information; null if it cannot be determined
     */
    public LocateInfo getBestLocateInfo(RvLocator imposedLocator, Point3d imposedPointInSightInDataSys) {
        // Gives null for a null locator or for a locator project that is missing, restricted or
        // invalid. The target defaults to the box centre. The field of view is left null.
        if (imposedLocator == null) {
            return null;
        }
        RvLocator locator = imposedLocator;
        IRvProject locatorProject = locator.getProject();
        if (locatorProject == null || locatorProject.isRestrictedAccess() || !locatorProject.isValid()) {
            return null;
        }
        Point3d pointAt = imposedPointInSightInDataSys;
        if (pointAt == null) {
            Point3f pt = getCenterBB();
            if (pt == null) {
                Rvlog.logger.error("item " + getName() + ": unable to show item in pov because item bounding box is not correctly set");
                return null;
            }
            pointAt = new Point3d(getCenterBB());
        }
        Double fov = null;
        LocateInfo locateInfo = new LocateInfo();
        locateInfo.m_locator = locator;
        locateInfo.m_dFOV = fov;
        locateInfo.m_ptTarget = pointAt;
        locateInfo.m_project = getRelatedProject();
        return locateInfo;
    }

    /**
     * Locates the item on the key plan of the lowest site node having points
     * of view and intersecting the item, or on the current key plan otherwise.
     */
    public void locateOnKeyPlan() {
        // Forces top-view drawing first, then looks for a key plan node that can show the element.
        RvAppState as = RvAppState.getCurrent();
        if (!isDrawnOnTopView()) {
            setDrawnOnTopView(true, true);
        }

        RvSiteStructureNode parentNode = null;
        RvSiteStructure siteStructure = getRelatedSiteStructure();
        if (siteStructure == null || siteStructure.getRoot() == null) {
            return;
        }
        RvBoundingBox bb = getBoundingBox();
        if (!RvBoundingBox.isValid(bb)) {
            return;
        }
        // Array and mutable holders let the traversal lambda update results it cannot reassign.
        RvSiteStructureNode[] lowestAltiNodePtr = new RvSiteStructureNode[]{null};
        RvMutable.Double lowestAlti = new RvMutable.Double(Double.POSITIVE_INFINITY);
        siteStructure.getRoot().forAllNodesRecursiveIncludingMe(node -> {
            RvBoundingBox nodeBB = node.getBoundingBox();
            if (node.nbPointOfViewItems() > 0 && RvBoundingBox.isValid(nodeBB)) {
                if (bb.intersectsApprox_raw(nodeBB)) {
                    // Among nodes with points of view whose box intersects the element's box, the
                    // lowest minimum y wins. With min y 3.0 and −1.5, the second node is chosen,
                    // and on a tie the first found is kept.
                    double alti = nodeBB.min().y;
                    if (alti < lowestAlti.get()) {
                        lowestAlti.set(alti);
                        lowestAltiNodePtr[0] = node;
                    }
                }
            }
            return true;
        });
        parentNode = lowestAltiNodePtr[0];
        if (parentNode == null) {
            // use default key plan
            RvPanelOrtho pnlOrtho = RvUtil.defaultIfNull(as.siteNodeContainer(), RvSiteNodeContainer::panelOrtho, null);
            if (pnlOrtho != null) {
                parentNode = pnlOrtho.siteStructureNode();
            }
        }
        if (parentNode == null) {
            return;
        }
        Point3d objectCenter = null;
        RvBoundingBox itemBB = getBoundingBox();
        if (!RvBoundingBox.isValid(itemBB)) {
            String string = MessageFormat.format("item {0}: unable to locate item in keyplan because item bounding box is not correctly set", getName());
            Rvlog.logger.error(string);
            return;
        }
        objectCenter = itemBB.center();
        RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
        // Everything is deselected before the node is selected and the view moves. This element is
        // selected last, after the site-node selection event.
        RvSelectionManager.getCurrent().deselectAllElements();
        selectionManager.setSelectedSiteStructureNode(parentNode);
        IRvProject relatedProject = RvProjectManager.getRelatedProject(parentNode);
        if (as.siteNodeContainer() != null) {
            as.siteNodeContainer().goToSiteLevel(parentNode, objectCenter, getRelatedProject(), true);
        }
        relatedProject.getSiteStructure().fireEventSiteStructureNodeSelectionModified(parentNode);
        RvSelectionManager.getCurrent().selectElement(this);
    }

    /**
     * Plain holder filled by getBestLocateInfo, where m_dFOV is left null.
     */
    public static class LocateInfo {

        public RvLocator m_locator;
        public Double m_dFOV;
        public Point3d m_ptTarget;
        public IRvProject m_project;
    }

    // -------------------- export -------------------
    
    public abstract void exportPDMS(List<String> arr, int level, RvDEElement parent, Mat4d matPath, String type, boolean setPrevious, boolean setNext);
    
    /**
     * Export hooks that each subclass implements to append its own lines or colours.
     */
    public abstract void exportRVM(List<String> arr, int level, RvDEElement parent, ArrayList<Color> arrColors, Mat4d matPath);
    
    /**
     * By default there are no extra export properties, and null is returned.
     */
    public List<Pair<String, String>> getExportProperties(String stype) {
        return null;
    }
    
}
