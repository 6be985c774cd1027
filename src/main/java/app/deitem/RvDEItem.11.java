package app.deitem;
import algo.octree.RvModel3DOctree;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.group.RvGroupStructure;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import decision.IRvFilterable;
import io.project.IRvProject;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Set;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;
import org.jogamp.vecmath.SingularMatrixException;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;

import ui.edition.RvManipulatorManager;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickingManager;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

    @NotNull
    private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();
    protected Set<RvOctreeNode> m_octreeNodes = null;
    protected String m_srcLocatorName;
    private long m_itemGroupId = 0L;
    private RvDEItemGroup m_itemGroup = null;
    @NotNull
    private Matrices.Mat4f m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();
    private float m_transformationScale = 1.0F;
    private Matrices.Mat4f m_calculatedTransformationMatrixInverse = RvMatrixTransformation.createIdentityMatrix_4f();
    protected boolean deportDescriptionInAttachedFile = false;
    /**
     * The transient buffer indices stay -1 until a setter assigns them.
     */
    private long m_transiantBufferStartIndex = -1L;
    private long m_transiantBufferSpecificStartIndex = -1L;
    private long m_transiantBufferEndIndex = -1L;

    private int getHoveredOverlayPivotIndex(int mouse_x, int mouse_y, RvCanvas3D canvas, double pickingThresholdPix) {

        if (!hasPivots())
            return -1;

        Points.Point2i Ppix = new Points.Point2i(mouse_x, mouse_y);

        double dmin2pix = Double.POSITIVE_INFINITY;
        int imin = -1;

        // will be identity if no transform matrix
        final Matrices.Mat4f matInnerToData = getTransformationMatrixByRef();
        Points.Point3f PinDataSys = new Points.Point3f();
        Points.Point3d PinCommonSys = new Points.Point3d();

        for (int i = 0; i < nbPivots(); i++) {
            final RvPivot pivot = getPivot(i);
            PinDataSys.set(pivot.getPosition());
            // Pivot positions are stored in inner coordinates. They must go through the
            // inner-to-data matrix before data2Common, or pivots of a moved item would be tested
            // at their untransformed place.
            if (matInnerToData != null) {
                matInnerToData.transform(PinDataSys);
            }
            PinCommonSys = IRvProject.data2Common(PinDataSys, getRelatedProject());
            double d2pix = RvCanvas3DHelper.pointIsHovered(Ppix.x, Ppix.y, PinCommonSys, canvas, pickingThresholdPix);
            if (d2pix < dmin2pix) {
                dmin2pix = d2pix;
                imin = i;
            }
        }

        // d2pix is compared against the squared threshold, so it is treated as a squared pixel
        // distance. With a threshold of 5 pixels, only pivots under 25 are accepted. Returns -1
        // when there are no pivots or none is close enough.
        if (((imin == -1) || (dmin2pix >= pickingThresholdPix * pickingThresholdPix))) {
            return -1;
        }

        return imin;
    }

    // get the index of the vertex of the item, closest to the mouse cursor on the screen
    // if multiple vertices are on the line of sight, an arbitrary one is returned (not always the frontest one)
    public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, RvCanvas3D canvas) {

        double distMin = Double.POSITIVE_INFINITY;
        int indMin = -1;
        // Returns -1 when the item has no vertices. A vertex that throws is logged and skipped, so
        // the search still covers the others.
        for (int i = 0; i < nbVertices(); i++) {
            try {
                Points.Point3f vertex = getCopyVertex(i, false);
                if (vertex != null) {
                    double dist = getPixelDistance(vertex.x, vertex.y, vertex.z, mouseX, mouseY, canvas);
                    if (dist < distMin) {
                        distMin = dist;
                        indMin = i;
                    }
                }
            } catch (Exception ex) {
                Rvlog.logger.error(ex.getMessage());
            }
        }
        return indMin;
    }

    public double getPixelDistance(double xInDataSyst, double yInDataSyst, double zInDataSyst, int mouseX, int mouseY, RvCanvas3D canvas) {
        // This is the Euclidean distance on the image plate. A projection 3 pixels right of and 4
        // below the mouse gives 5.
        Points.Point2d vertexProjImagePlate = canvas.getImagePlateCoordinates(xInDataSyst, yInDataSyst, zInDataSyst, getRelatedProject());
        return Math.sqrt((vertexProjImagePlate.x - mouseX) * (vertexProjImagePlate.x - mouseX) + (vertexProjImagePlate.y - mouseY) * (vertexProjImagePlate.y - mouseY));
    }

    public String getBestVisibleLocatorStatus() {

        String calculationStatus = this.getStringMetadata("BEST VISIBLE LOCATOR STATUS");

        // Test 1. if last algo failed, return ASSIGNED_UNKNOWN
        if ("FAILED".toLowerCase().equalsIgnoreCase(calculationStatus)) {
            return "ASSIGNED_UNKNOWN";
        }

        // Test 2. if custom assignation, return custom 
        if ("CUSTOM".toLowerCase().equalsIgnoreCase(calculationStatus)) {
            return "ASSIGNED_CUSTOM";
        }

        // Test 3. if no stored bvl, return ASSIGNED_NONE
        RvLocator[] locators = getStoredBestVisibleLocators();
        if (locators == null) {
            return "ASSIGNED_NONE";
        }

        // Test 4. if missing bvl, return ASSIGNED_UNKNOWN
        if (locators[0] == null && locators[1] == null) {
            return "ASSIGNED_UNKNOWN";
        }

        // else
        return "ASSIGNED_AUTO";
    }

    @Override
    public RvLocator getBestVisibleLocator(boolean bCalculateIfMissing, boolean bCalculateLegacy, boolean bFireEvent) {
        // In both local modes the locator comes from the source locator name, with no calculation.
        // Null is returned when the project or site structure is missing, or the name is unknown.
        if ((showMode() == RvAppState.ItemShowMode.LOCAL) || (showMode() == RvAppState.ItemShowMode.LOCAL_AND_3D)) {
            RvSiteStructure siteStructure = (getRelatedProject() != null) ? getRelatedProject().getSiteStructure() : null;
            if (siteStructure == null) {
                return null;
            } else {
                return siteStructure.getLocator(m_srcLocatorName);
            }
        } else {
            return super.getBestVisibleLocator(bCalculateIfMissing, bCalculateLegacy, bFireEvent);
        }
    }

    @Override
    public void locateOnKeyPlan() {
        // in local mode the source locator is kept
        if (showMode() == RvAppState.ItemShowMode.LOCAL) {
            // In LOCAL mode the item stays on its source locator, so no key plan location is
            // calculated.
            return;
        }
        // otherwise calculate best locator on plan
        super.locateOnKeyPlan();
    }

    public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
        // default is no magnetization
        return false;
    }

    public void doneCreating_DUM() {
        // The shape is marked obsolete before the inner fields are recalculated, and the item is
        // flagged fully created only after both.
        makeShapeObsolete();
        calculateInnerFields();
        setFullyCreated(true);
    }

    public void updateModelOctreeLink() {
        final IRvProject relatedProject = getRelatedProject();
        if (relatedProject == null) {
            return;
        }
        if (isUnreferencedInModelOctree()) {
            return;
        }
        // An item with group id 0 is never linked into the model octree.
        if (m_itemGroupId == 0) {
            return;
        }
        final RvGroupStructure relatedGroupStructure = relatedProject.getGroupStructure();
        if (relatedGroupStructure == null) {
            return;
        }
        updateModelOctreeLink(relatedGroupStructure.getModel3DOctree());
    }

    public void updateModelOctreeLink(RvModel3DOctree modelOctree) {
        if (modelOctree == null) {
            return;
        }
        // Items without a valid influence box are left linked to whatever nodes they had before.
        if (!RvBoundingBox.isValid(getBoundingInfluence())) {
            return;
        }
        // The new node set is fetched before any removal, so the item is only detached from nodes
        // it no longer falls in. addModel then runs for every current node, including nodes that
        // already held the item.
        Set<RvOctreeNode> octreeNodes = modelOctree.getNodes(this, true, true);
        if (!RvUtil.isNullOrEmpty(m_octreeNodes)) {
            for (RvOctreeNode node : m_octreeNodes) {
                boolean bOldNodeHasJustChanged = (octreeNodes == null || !octreeNodes.contains(node));
                if (bOldNodeHasJustChanged) {
                    node.removeModel(this);
                }
            }
        }

        // The stored set is replaced even when the new one is null, which leaves the item linked
        // to no node.
        m_octreeNodes = octreeNodes;

        if (!RvUtil.isNullOrEmpty(m_octreeNodes)) {
            for (RvOctreeNode node : m_octreeNodes) {
                node.addModel(this);
            }
        }
    }

    public boolean deportDescriptionInAttachedFile() {
        return deportDescriptionInAttachedFile;
    }

    public void setDeportDescriptionInAttachedFile_DUM(boolean val) {
        deportDescriptionInAttachedFile = val;
    }

    public void setTransientBufferStartIndex(long ind) {
        m_transiantBufferStartIndex = ind;
    }

    public long getTransientBufferStartIndex() {
        return m_transiantBufferStartIndex;
    }

    public void setTransientBufferSpecificStartIndex(long ind) {
        m_transiantBufferSpecificStartIndex = ind;
    }

    public long getTransientBufferSpecificStartIndex() {
        return m_transiantBufferSpecificStartIndex;
    }

    public void setTransientBufferEndIndex(long ind) {
        m_transiantBufferEndIndex = ind;
    }

    public long getTransientBufferEndIndex() {
        return m_transiantBufferEndIndex;
    }

    public RvTransientData getRelatedTransientData() {
        // Null whenever the item has no group or its group has no transient data.
        return (m_itemGroup == null) ? null : m_itemGroup.relatedTransientData();
    }

    public byte[] getTransiantBuffer() {
        if (m_itemGroup == null) {
            return null;
        }
        if (m_itemGroup.relatedTransientData() == null) {
            return null;
        }
        return m_itemGroup.relatedTransientData().buffer;
    }

    private Path getTransiantPath() {
        if (m_itemGroup == null) {
            return null;
        }
        if (m_itemGroup.relatedTransientData() == null) {
            return null;
        }
        return m_itemGroup.relatedTransientData().getPathFull();
    }

    private Path getTextureRootPath() {
        // Transient items always take the transient data path. Others get a per-item folder named
        // by id under the DE directory, and only when the description is deported to an attached
        // file.
        if (RvDE.isTransient(this)) {
            return getTransiantPath();
        }
        if (getRelatedProject() == null) {
            Rvlog.logger.debug("Item " + getName() + " is attached to no project (not allowed)");
            return null;
        }

        if (deportDescriptionInAttachedFile) {
            return Paths.get(getRelatedProject().getDEDirectory(), String.valueOf(id()));
        }
        return null;
    }

    // By default center is built as the translation part of the transformation matrix
    @Override
    @NotNull
    public Points.Point3f getCenter() {
        // The center is the translation column of the matrix (m03, m13, m23). setCenter_raw writes
        // that same column.
        return new Points.Point3f(m_transformationMatrix.m03, m_transformationMatrix.m13, m_transformationMatrix.m23);
    }

    // return real coordinates (site dependent)
    public Tuple3 getCenterRealActive() {
        final Tuple3 center = this.getCenter();
        final Tuple3 realCenter = this.getCoordinateReal(center, true);
        return realCenter.toPoint3d();
    }

    // convert a point with Data coordinates into real coordinates
    // special case of transformed DE objects
    @Nullable
    protected Tuple3 getCoordinateReal(@NotNull Tuple3 ptDataMotor, boolean bActiveOut) {

        if (bActiveOut) {
            // The active output uses the current coordinate system from the selection manager and
            // needs a related project. The non-active branch converts from motor to real with no
            // project.
            IRvCoordinateSystem csActive = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            return getRelatedProject().getDataToDestReal(ptDataMotor.xd(), ptDataMotor.yd(), ptDataMotor.zd(), csActive);
        } else {
            return RvTransformations.motorToReal(ptDataMotor.toPoint3d());
        }
    }

    public Vectors.Vector3d getEulerAngles() {
        return RvMatrixTransformation.getRollPitchYaw(m_transformationMatrix);
    }

    // compute coordinates in inner local coordinates
    public void fromDataToInner(Points.Point3f result) {
        // The input point is left unchanged when no inverse is held.
        if (m_calculatedTransformationMatrixInverse == null) {
            return;
        }
        m_calculatedTransformationMatrixInverse.transform(result);
    }

    public void fromInnerToData(Points.Point3f result) {
        if (getTransformationMatrixByRef() == null) {
            return;
        }
        getTransformationMatrixByRef().transform(result);
    }

    // Data (local) to World transform
    @Override
    public Matrices.Mat4f getTransformationMatrixByRef() {
        return m_transformationMatrix;
    }

    // World to Data (local) transform
    @Override
    public Matrices.Mat4f getTransformationMatrixInverseByRef() {
        return m_calculatedTransformationMatrixInverse;
    }

    // set translation component in Data (local) coordinates
    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        // Only translation changes here, so the scale stays valid and only the inverse needs
        // recomputing.
        RvMatrixTransformation.setTranslation(m_transformationMatrix, x, y, z);
        calcInverse();
        return true;
    }

    // Calculate the inverse matrix of the Data (local) to World transform
    private void calcInverse() {
        // On a singular matrix the rotation of the forward matrix itself is reset, not just the
        // inverse, so the two matrices stay each other's inverse. The second invert has no catch,
        // so it relies on the restored rotation being invertible.
        m_calculatedTransformationMatrixInverse.set(m_transformationMatrix);
        try {
            m_calculatedTransformationMatrixInverse.invert();
        } catch (SingularMatrixException ex) {
            Rvlog.logger.error("Singular matrix inversion! Resetting to identity rotation.");
            RvMatrixTransformation.restoreRotation(m_transformationMatrix);
            m_calculatedTransformationMatrixInverse.set(m_transformationMatrix);
            m_calculatedTransformationMatrixInverse.invert();
        }
    }

    // set the transformation matrix / use copy by default
    // send a null object to reset to identity
    @Override
    public void setTransformationMatrix_DUM(Matrices.Mat4f mtx) {

        // A null argument replaces the matrix object, while a non-null argument copies into the
        // existing one. Callers holding the reference from getTransformationMatrixByRef see the
        // new values only in the non-null case.
        if (mtx == null) {
            m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();
        } else {
            getTransformationMatrixByRef().set(mtx);
        }

        // The scale and the inverse are derived from the matrix, so both must be refreshed after
        // every change to it.
        m_transformationScale = getTransformationMatrixByRef().getScale();

        // calculate inverse in both normal and scaled case
        calcInverse();
    }

    public void addTransform_DUM(Matrices.Mat4d mtx) {
        if (mtx == null) {
            return;
        }

        Matrices.Mat4d matrixToApply = new Matrices.Mat4d(mtx);
        // The new matrix is mtx times the current one, so mtx is applied after the existing
        // transform. calculateInnerFields runs afterwards because it depends on the final matrix.
        matrixToApply.mul(getTransformMatrix_4d());
        setTransformationMatrix_DUM(matrixToApply);

        // update inner data after the transform
        calculateInnerFields();
    }

    // for pivot manipulation
    @Override
    public Matrices.Mat4f getDefaultPivot(Points.Point3d relativePivot) {
        // Returns null when the bounding box is missing or invalid. Otherwise the pivot is a pure
        // translation to the box center plus relativePivot: center (1,2,3) and offset (0,0,1) give
        // (1,2,4).
        Matrices.Mat4f pivot = RvMatrixTransformation.getIdentity4f();
        RvBoundingBox bb = getBoundingBox();
        if (bb == null || !bb.isValid()) {
            return null;
        }
        Points.Point3d center = bb.center();
        pivot.m03 = (float) (center.x + relativePivot.x);
        pivot.m13 = (float) (center.y + relativePivot.y);
        pivot.m23 = (float) (center.z + relativePivot.z);
        return pivot;
    }

    @Override
    public Matrices.Mat4f applyTransform(Matrices.Mat4d mtx, Object referenceProperties, boolean isRelativeTransform, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {

        // referenceProperties must be an RvConfigurationManager, or the cast throws before any
        // change is made.
        RvConfigurationManager myReference = (RvConfigurationManager) referenceProperties;

        Matrices.Mat4f newLocalToWorldMtx = applyTransformForAnimation_DUM(mtx, myReference, isRelativeTransform, isInnerSystem);

        // The shape is made obsolete even when no event is fired, so silent transforms still
        // rebuild geometry.
        makeShapeObsolete();

        if (!bFireEvent) {
            return newLocalToWorldMtx;
        }

        fireEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, bLightOperation);
        // state modifications are skipped for light operations
        if (!bLightOperation) {
            RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
            RvConfigurationManager structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
            if (structureModificationManager != null) {
                structureModificationManager.removeAllConfigurationItems();
            }
            RvManipulatorManager.getInstance().clear();
            setDateModified(new Date(), false);
        }

        return newLocalToWorldMtx;
    }

    public RvPrimIndexedMesh getMesh() {
        return getMesh(false, false, 0, 0, 0, false, false);
    }

    public abstract RvPrimIndexedMesh getMesh(boolean bCalculate, boolean bLight, double chordError, int tesselationlevel,
            double scale, boolean bResultInOuterSystem, boolean bForceRealCoord);

    public abstract boolean canProvideMesh();

    public double overridePickingOffsetThreshold(double defaultVal) {
        return defaultVal;
    }

    public boolean allowCommentHandlerTargetModify() {
        return m_statusFlag.allowCommentHandlerTargetModify();
    }

    // To be overriden
    public boolean alwaysOverlayDrawComments() {
        return m_statusFlag.alwaysOverlayDrawComments();
    }

    public boolean alwaysOverlayDrawName() {
        return m_statusFlag.alwaysOverlayDrawName();
    }

    @Override
    public boolean setCommentOverlayShown(boolean bShow, boolean bInformWorld) {
        // The same flag is passed for both inform arguments of the overlay setter.
        return setDisplayOverlayComments(bShow, bInformWorld, bInformWorld);
    }

    @Override
    public boolean isCommentOverlayShown() {
        return m_statusFlag.isCommentOverlayShown();
    }

    @Override
    public void setNameOverlayShown(boolean bShow, boolean bInformWorld) {
        setDisplayOverlayName(bShow, bInformWorld, bInformWorld);
    }

    @Override
    public boolean isNameOverlayShown() {
        return m_statusFlag.isNameOverlayShown();
    }

    public boolean allowsEditingInTopView() {
        return m_statusFlag.allowsEditingInTopView();
    }

    public boolean allowsEditingInPovView() {
        return m_statusFlag.allowsEditingInPovView();
    }

    public boolean allowsEditingIn3DView() {
        return m_statusFlag.allowsEditingIn3DView();
    }

    @Override
    public boolean itemCanBeEdited(RvLocator locator) {

        // 2 is the modification operation
        if (!allowsOperation((byte) 2)) {
            return false;
        }
        

        // take the editable and hovered locator into account
        switch (showMode()) {
            case LOCAL:
                if (locator == null) {
                    return false;
                }
                if (m_srcLocatorName == null || !m_srcLocatorName.equals(locator.name())) {
                    return false;
                }
                break;
            case LOCAL_AND_3D:
                if (locator == null) {
                    return false;
                }
                if (m_srcLocatorName == null || m_srcLocatorName.equals(locator.name())) {
                    return false;
                }
                break;
        }
        
        if (!isGeometryConstrained()) {
            return true;
        }

        if (appState() == null) {
            return false;
        }
        if (locator == null) { // reference3D view is always the reference
            return true;
        }

        // only objects attached to a calibrated locator can be edited in plan view
        if (locator.isCalibrated()) {
            return true;
        }

        // objects attached to their source locator can also be edited in plan view
        if (locator.name().equals(m_srcLocatorName)) {
            return true;
        }
        return false;

    }

    @Override
    public boolean itemCanBeEdited() {

        // 2 is the modification operation
        if (!allowsOperation((byte) 2)) {
            return false;
        }
        if (isOrBelongsToAssembly()) {
            // An item inside an assembly is editable only when the assembly root is its own item
            // group, and that group has no children and exactly one related item.
            if (m_itemGroup != null && getAssemblyRoot() == m_itemGroup && !m_itemGroup.hasChildren() && m_itemGroup.nbRelatedItems() == 1) {
                // 1 single object, asembly is its identification group
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }
    

    @Override
    public boolean allowsEditingInFrameType(RvAppState.FrameType frameType) {

        if (!itemCanBeEdited()) {
            return false;
        }

        // A null frame type means no view restriction, so only the general edit check applies.
        if (frameType == null) {
            return true;
        }

        switch (frameType) {
            case TOP_2D_FRAME:
                return this.allowsEditingInTopView();
            case POV_2D_FRAME:
                return this.allowsEditingInPovView();
            case MODEL_3D_FRAME:
                return this.allowsEditingIn3DView();
            default:
                return false;
        }
    }

    public boolean isGeometryConstrained() {
        return m_statusFlag.isGeometryConstrained();
    }

    @Override
    public boolean isPointLike() {
        return m_statusFlag.isPointLike();
    }

    public boolean isHovered() {
        return RvSelectionManager.isElementHovered(this);
    }

    // test if an element belongs to an assembly which is hovered
    public boolean isHoveredOrBelongsToHoveredAssembly() {
        if (isHovered()) {
            return true;
        }

        RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
        if (selectionManager == null) {
            return false;
        }
        RvDEItemGroup hoveredAssembly = selectionManager.getMyHoveredAssembly();

        if (hoveredAssembly == null) {
            return false;
        }

        if (getAssemblyRoot() == hoveredAssembly) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isSelected() {
        return RvSelectionManager.isElementSelected(this);
    }

    // test if an element belongs to an assembly which is selected
    public boolean isSelectedOrBelongsToSelectedAssembly() {
        if (isSelected()) {
            return true;
        }

        RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
        if (selectionManager == null) {
            return false;
        }
        Set<RvDEItemGroup> selectedAssemblies = selectionManager.getMySelectedAssemblies();

        if (RvUtil.isNullOrEmpty(selectedAssemblies)) {
            return false;
        }

        return selectedAssemblies.contains(getAssemblyRoot());
    }

    public boolean allowsCommentsEditing() {
        return m_statusFlag.allowsCommentsEditing();
    }

    public boolean isDrawnByDefault() {
        return m_statusFlag.isDrawnByDefault();
    }

    @Override
    public boolean isDrawnOnTopView() {
        return m_statusFlag.isDrawnOnTopView();
    }

    @Override
    public boolean isDrawnOnPovView() {
        return m_statusFlag.isDrawnOnPovView();
    }

    @Override
    public boolean isDrawnOn3DView() {
        return m_statusFlag.isDrawnOn3DView();
    }

    public boolean isShown(RvPanel panel) {
        if (isInnerFieldSetAsDrawnInPanel(panel))
        {
            return true;
        }

        // An item still being created is shown in every panel, whatever its per-view flags say.
        if (!isFullyCreated()) {
            return true; // rubber mode
        }

        return false;
    }

    public boolean isInnerFieldSetAsDrawnInPanel(RvPanel panel) {
        if (panel == null) {
            return false;
        }

        switch (panel.frameType()) {
            case TOP_2D_FRAME:
                return this.isDrawnOnTopView();
            case POV_2D_FRAME:
                return this.isDrawnOnPovView();
            case MODEL_3D_FRAME:
                return this.isDrawnOn3DView();
        }
        return false;
    }

    @Override
    public void setDrawnAll(boolean val, boolean bFireEvent) {
        setDrawnOnPovView(val, bFireEvent);
        setDrawnOn3DView(val, bFireEvent);
        setDrawnOnTopView(val, bFireEvent);
    }

    public boolean isPickingContributor() {
        return m_statusFlag.isPickingContributor();
    }

    public boolean isUnreferencedInModelOctree() {
        boolean bRes = false;
        try {
            bRes = m_statusFlag.isUnreferencedInModelOctree();
        } catch (Exception ex) {
            Rvlog.logger.error("error in isUnreferencedInModelOctree");
            Rvlog.logger.error(Rvlog.toString(ex));
        }
        return m_statusFlag.isUnreferencedInModelOctree();
    }
}
