package app.deitem;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import decision.IRvFilterable;
import io.obj.RvWriterOBJ;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import octree.IRvOctreeComponent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;

import pov.RvLocator;
import properties.IRvPropertyProvider;
import rv3D.Nullable;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.RvPopupContent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvColorHelper;
import util.graphics.RvGeometryInstance;
import util.graphics.RvGeometryManager;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.pov.IRvMenuProvider;

/**
 * Abstract parent class for items
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

    /**
     * Holds the bounding box of the (calculated, inner) geometry, if it makes sense for the item type (usually when holds dimensions)
     */
    protected RvBoundingBox m_innerBB = null;

    /**
     * Color used to override the default color (null if none)
     */
    @Nullable
    protected Color m_overrideColor = null;

    //////////// START 3D ASSEMBLY ////////////
    /**
     * Main BranchGroup node (calculated inner geometry is stored in its child(ren))
     */
    public static class RvDEItemBranchGroup extends BranchGroup {
        
        /**
         * Stores the ID of the item holding this BG
         */
        private final long m_itemId;

        /**
         * Stores any additional data
         */
        private Object m_additionalData;

        public long getItemId() {return m_itemId;}

        public void setAdditionalData(Object data) {m_additionalData = data;}

        public Object getAdditionalData() {return m_additionalData;}

        /**
         * Default constructor
         * @param itemId  The ID of the item holding this BG
         */
        public RvDEItemBranchGroup(long itemId) {
            m_itemId = itemId;
        }
    }
    /**
     * Adds/updates geometries as Shape3D nodes as children of a Group
     * @param tg  The Group node
     * @param geomInstance  The geometry (either an {@link RvGeometryInstance} or a {@link List} of {@link RvGeometryInstance}s)
     * @param appearanceIfNotSet  The Appearance node to apply when none explicitly given by in <b>geomInstance</b>
     * @param canvas  The canvas
     * @param sourceElement  The object holding the geometry (userData of the Shape3D)
     * @param actionMask  'create' (1) or 'update' (4)
     */
    @SuppressWarnings("null")
    private void doActionOnEmbeddedGeometries(Group tg, Object geomInstance, Appearance appearanceIfNotSet, RvCanvas3D canvas, Object sourceElement, int actionMask) {

        Shape3D shp = null;
        if (geomInstance == null) return;
        // Bit 1 means create and bit 4 means update. If both are set, create wins. If neither is
        // set, the method returns without touching the group.
        boolean bCreate = ((actionMask&1) != 0);
        if (!bCreate) {
            boolean bUpdateGeometry = ((actionMask&4) != 0);
            if (!bUpdateGeometry) return;
        }
        
        boolean isGeometryWithEmbeddedAppearances=false;
        // Only a list whose first element has exactly the class RvGeometryInstance is scanned; a
        // subclass does not count. An empty list, a single instance, or a list with no descriptor
        // takes the single-shape branch below.
        if (geomInstance instanceof List<?>) {
            List<?> theList = (List<?>) geomInstance;
            if (theList.size() > 0) {
                Class<?> srcDataType = theList.get(0).getClass();
                if (srcDataType == RvGeometryInstance.class) {
                    @SuppressWarnings("unchecked")
                    List<RvGeometryInstance> theListOfGeomInstances = (List<RvGeometryInstance>) geomInstance;
                    for(RvGeometryInstance geom : theListOfGeomInstances) {
                        // retrieve the appearance descriptor embedded in this geometry instance
                        if (geom.getAppearanceDescriptor() != null) {
                            isGeometryWithEmbeddedAppearances = true;
                            break;
                        }
                    }
                }
            }
        }
        
        if (isGeometryWithEmbeddedAppearances) {
            if (!tg.getCapability(13)) tg.setCapability(13);
            // The "PRIMARY" marker in the user data is what removeAllSecondaryBranchGroups
            // matches, case-insensitively, to keep a child.
            tg.setUserData("PRIMARY;GEOMETRY;WITH APPEARANCES");
            
            List<RvGeometryInstance> geomInstancesWithAppearances = (List<RvGeometryInstance>) geomInstance;
            int indexInTG = 0;
            for (RvGeometryInstance geomElem : geomInstancesWithAppearances) {
                Geometry geom = geomElem.getGeometry();
                // A null geometry is skipped before indexInTG advances. Update therefore counts
                // only non-null entries, as create did when it added one shape per non-null
                // geometry.
                if (geom == null) continue;
                RvAppearanceDescriptor appDesc = geomElem.getAppearanceDescriptor();
                // A descriptor builds a new Appearance on every call. Without one, the fallback is
                // used, and it may be null.
                Appearance appToApply = (appDesc != null) ? appDesc.createAppearanceInstance(canvas, getTextureRootPath()) : appearanceIfNotSet;

                if (bCreate) {
                    shp = new Shape3D();
                    RvGeometryManager.assignGeometryToShape(shp, geom);
                    shp.setCapability(13);
                    shp.setCapability(15);
                    shp.setUserData(sourceElement);
                    shp.setPickable(isPickable());
                    if (appToApply != null) {
                        shp.setAppearance(appToApply);
                    }
                    tg.addChild(shp);
                } else {
                    // update the existing shape at the same position
                    Object node = (indexInTG < tg.numChildren()) ? tg.getChild(indexInTG) : null;
                    shp = (node != null && node instanceof Shape3D) ? (Shape3D) node : null;
                    if (shp != null) {
                        RvGeometryManager.assignGeometryToShape(shp, geom);
                        // On update a null appearance leaves the shape's current appearance in
                        // place.
                        if (appToApply != null) {
                            shp.setAppearance(appToApply);
                        }
                    }
                    indexInTG++;
                }
            }
            
        } else {
            // A list without embedded appearances is handled like a single geometry: one shape
            // receives the whole geomInstance object.
            tg.setUserData("PRIMARY;GEOMETRY;WITHOUT APPEARANCES");
            if (bCreate) {
                shp = new Shape3D();
                shp.setCapability(13);
                shp.setCapability(15);
                shp.setUserData(sourceElement);
                shp.setPickable(isPickable());
                shp.setAppearance(appearanceIfNotSet);
                tg.addChild(shp);
            } else {
                // Update in this branch requires child 0 to exist and to be a Shape3D; otherwise
                // the call throws.
                shp = (Shape3D) tg.getChild(0);
            }
            RvGeometryManager.assignGeometryToShape(shp, geomInstance);
        }
    }
    /**
     * Removes all children without a primary indication from the BranchGroup of a shape manager
     * @param mgrShapeBG  The shape manager holding the BranchGroup
     * @return False if the manager is null or its BranchGroup has no children, true otherwise
     */
    private static boolean removeAllSecondaryBranchGroups(RvDEItemShapeManager mgrShapeBG) {
        
        // The shape manager's itemBranchGroup must be non-null here.
        if (mgrShapeBG == null) return false;
        RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
        if (bg.numChildren() == 0) return false;
        
        // The index advances only when a child is kept. After a removal, the next child shifts
        // into the same index. The result is true even when nothing was removed.
        boolean bDone = false;
        int currChildInd = 0;
        while (!bDone) {
            if (currChildInd < bg.numChildren()) {
                Node node = bg.getChild(currChildInd);
                // Children without String user data containing "primary" are treated as secondary
                // and removed.
                if (node.getUserData() instanceof String && ((String) node.getUserData()).toLowerCase().contains("primary")) {
                    // don't remove it
                    currChildInd++;
                } else {
                    // remove it
                    try {
                        bg.removeChild(currChildInd);
                    } catch (Exception e) {
                        Rvlog.logger.error("error trying to remove child in mgrShapeBG for item "+(mgrShapeBG.item!=null?mgrShapeBG.item.getName():"?")+" of type "+(mgrShapeBG.item!=null?mgrShapeBG.item.type():"?"));
                        Rvlog.logger.error(Rvlog.toString(e));
                    }
                }
            } else {
                // nothing else to do
                bDone = true;
            }
        }
        
        return true;
    }
    //////////// END 3D ASSEMBLY ////////////

    /**
     * Returns the vertices, all in the "common" coordinate system
     * @return The list containing all the vertices or null
     */
    @Override
    public List<Points.Point3d> getCopyVerticesInCommonSystem() {
        // With no vertices the result is null, not an empty list.
        int nbVertices = nbVertices();
        if (nbVertices == 0) return null;
        
        Matrices.Mat4d mtx = getInnerToCommonMatrix();
        List<Points.Point3d> lst = new ArrayList<>();
        for (int i=0; i<nbVertices; i++) {
            Points.Point3f P = getCopyVertex(i, true);
            // A null vertex is kept as a null entry, so list indices stay equal to vertex indices.
            if (P == null) {
                lst.add(null);
            } else {
                // The float vertex is widened to double before the inner-to-common matrix is
                // applied.
                Points.Point3d PinCommon = new Points.Point3d(P);
                mtx.transform(PinCommon);
                lst.add(PinCommon);
            }
        }
        
        return lst;
    }
    public int nbHandles() {
        // By default there is one handle per vertex.
        return nbVertices();
    }
    /**
     * The vertex editing operations do nothing unless a subclass overrides them.
     */
    public void moveVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Points.Point3d toThisPosition, int i, RvLocator locator, boolean bRecalculateShape) {}
    public void insertVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Points.Point3d vertex, Vectors.Vector3d clickedDirection, int i, RvLocator locator, boolean bRecalculateShape) {}
    public void removeVertex(RvEditContextManager editContextManager, int i, boolean bRecalculateShape) {}
    public void removeEdge(RvEditContextManager editContextManager, int i, boolean bRecalculateShape) {}
    public void addVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Points.Point3d pt, Vectors.Vector3d clickedDirection, RvLocator locator, boolean bRecalculateShape) {}
    //////////////////////////////////////////////////////////
    // Geometry
    //////////////////////////////////////////////////////////
    public void write3D(RvWriterOBJ writer) {
        write3D(writer, null);
    }
    /**
     * Fills a writer with the 3D model and optional transformation matrix to apply to the data system
     * @param writer  The writer
     * @param mtxDataToCS  Optional transformation matrix to apply to the data system (null if none)
     */
    public void write3D(RvWriterOBJ writer, Matrices.Mat4d mtxDataToCS) {
        // No canvas is available when exporting, so null is passed.
        RvDEItemShapeManager mgrShapeBG = createAndFillShapeManager(/*canvas*/null, this);
        // The item must be set, or the static write3D returns without writing anything.
        mgrShapeBG.item = this;
        RvDEItemGroup group = getGroup();
        // An item with no group is written under an empty group name.
        write3D(writer, mgrShapeBG, getName(), (group != null) ? group.name() : "", mtxDataToCS);
    }
    /**
     * Fills a writer with the 3D model and optional transformation matrix to apply to the data system
     * @param writer  The writer
     * @param mgrShapeBG  The RvDEItemShapeManager holding the node, in the element coordinates system
     * @param itemName  The name of the item
     * @param fatherGroupName  The name of the father group
     * @param mtxDataToCS  Optional transformation matrix to apply to the data system (null if none)
     */
    public static void write3D(RvWriterOBJ writer, RvDEItemShapeManager mgrShapeBG, String itemName, String fatherGroupName, Matrices.Mat4d mtxDataToCS) {
        if (mgrShapeBG == null || mgrShapeBG.itemBranchGroup == null || mgrShapeBG.item == null) return;

        BranchGroup bg = mgrShapeBG.itemBranchGroup;
        if (bg == null) return;
        
        // Write errors are logged and not rethrown, so callers get no failure signal.
        try {
            writer.writeNode(bg, fatherGroupName, mtxDataToCS);
        } catch (Exception e) {
            Rvlog.logger.error(itemName+": to calculate or write a 3D model => "+e.getMessage());
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }
    /**
     * Export OBJ file
     * @param file  The destination file
     * @param mtx  The transformation matrix to apply (ie matrix from the element coordinates system to some other system)
     */
    public void exportOBJ(File file, Matrices.Mat4d mtx) {
        RvWriterOBJ writer=null;
        try {
            // If the file cannot be opened, the error is logged at debug level and nothing is
            // exported.
            writer=new RvWriterOBJ(file);
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        if (writer == null) return;
        
        write3D(writer, mtx);
        
        try {
            writer.close();
        } catch (InterruptedIOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }
    /////////////////////////////////////
    // popup
    /////////////////////////////////////
    @Override
    public RvPopupContent createPopupContent(IRvPropertyProvider prov) {
        // The parent's popup content is returned unchanged.
        RvPopupContent menu = super.createPopupContent(prov);

        return menu;
    }
    //////////////////////////////////////////////////////////
    // Display, etc.
    //////////////////////////////////////////////////////////
    public abstract int classId();
    
    @Override
    public String printType() {return type();}
    /**
     * Get translated name based on class ID
     * @param id  Class ID
     * @return  The translated text
     */
    public static String getTranslatedNameForID(int id) {
        // The translation key is built from the class ID; for example, ID 12 gives
        // "RvSystem.items.12".
        String mykey = "RvSystem.items."+id;
        return RvTranslation.getString(mykey);
    }
    /**
     * Get translated name
     * @return  The translated text
     */
    @Reflect
    public String getTranslatedName() {return getTranslatedNameForID(classId());}
    /////////////////////////////////////////////////////////////
    // PDMS-like 
    /////////////////////////////////////////////////////////////
    /**
     * PDMS-like string representation (overloaded method)
     * @param coordInDataSys  Coordinates in the data (<b>common</b>) system
     * @param mtxDelta  Matrix from the inner system to the <b>PDMS</b> system
     * @param relativeTo  Possible name of the relation element (null if none)
     * @return The PDMS-like string representation
     */
    protected String toStringPDMS(Points.Point3f coordInDataSys, Matrices.Mat4d mtxDelta, String relativeTo) {
        // Float coordinates are widened to double and formatted by the double overload.
        return toStringPDMS(new Points.Point3d(coordInDataSys), mtxDelta, relativeTo);
    }
    /**
     * PDMS-like string representation
     * @param coordInDataSys  Coordinates in the data (<b>common</b>) system
     * @param mtxDelta  Matrix from the inner system to the <b>PDMS</b> system
     * @param relativeTo  Possible name of the relation element (null if none)
     * @return The PDMS-like string representation
     */
    protected String toStringPDMS(Points.Point3d coordInDataSys, Matrices.Mat4d mtxDelta, String relativeTo) {
        return RvUtilFormat.toStringPDMS(coordInDataSys, getRelatedProject(), mtxDelta, relativeTo);
    }
    /**
     * Sub-item can overload this, returning the matrix which allows to transform the inner data in a "PDMS" coordinates system from which the direction can be calculated
     * @return The matrix or null (null by default)
     */
    @Nullable
    protected Matrices.Mat4f getMatInnerToPDMS() {return null;}
    /**
     * PDMS-like string representation of the orientation derived from a transformation matrix (ie matrix coeffs)
     * @param mtxDelta  Matrix from the inner system to the <b>PDMS</b> system
     * @return The PDMS-like string representation
     */
    protected String toStringOrientationPDMS(Matrices.Mat4d mtxDelta) {
        Matrices.Mat4f mtxToData = getTransformationMatrixByRef();
        // The product is taken in array order: the item's transformation first, then the
        // inner-to-PDMS matrix.
        Matrices.Mat4f mat = RvMatrixTransformation.prod(new Matrices.Mat4f[]{mtxToData, getMatInnerToPDMS()});
        return RvUtilFormat.toStringOrientationPDMS(mat, mtxDelta, getRelatedProject());
    }
    /**
     * Returns the collection of lines describing the item for a PDMS export
     * @param rootNode  The first node of the data tree
     * @param mtxDelta  Matrix from common system to the PDMS system
     * @param levelType  {SITE | ZONE | EQUIPMENT}
     * @param exportFullPath  True to have the full path exported; false for a name only export
     * @param bModePDMSRF  True to have a *PDMS-RF export; false for a more friendly and complete *PDMS-SF export
     * @return The collection of lines describing the current item
     */
    public List<String> getDescriptionExportPDMS(RvDEElement rootNode, Matrices.Mat4d mtxDelta, String levelType, boolean exportFullPath, boolean bModePDMSRF) {
        // rootNode and exportFullPath are not used here, and a null path is passed to the specific
        // export.
        return stringForExportPDMS_Specific(mtxDelta, bModePDMSRF, levelType, null);
    }
    /**
     * Returns the PDMS-like path (ie names from root to the current item)
     * @param rootNode  The root node (if needed)
     * @param exportFullPath  True to have the full path; false for the name only
     * @return The path
     */
    public String getPathPDMS(RvDEElement rootNode, boolean exportFullPath) {
        return RvUtilFormat.getPathPDMS(getName(), classId(), rootNode, exportFullPath);
    }
    /**
     * Generate the lines of text for a PDMS export of this item using its <b>specific fields</b>
     * @param matrixToApply  Matrix you want to apply
     * @param bModePDMSRF  True to have a *PDMS-RF export; false for a more friendly and complete *PDMS-SF export
     * @param levelType  {SITE | ZONE | EQUIPMENT}
     * @param path  The PDMS-like path (may be null)
     * @return The lines of text or null (null by default)
     */
    @Nullable
    public List<String> stringForExportPDMS_Specific(Matrices.Mat4d matrixToApply, boolean bModePDMSRF, String levelType, String path) {
        return null;
    }
    //////////////////////////////////////////////////////////
    // RVM Export
    //////////////////////////////////////////////////////////
    /**
     * Primitive type in RVM. With the default primitive type (-1) nothing will be written for this item.
     * @return The primitive type in RVM
     */
    public int getPrimitiveTypeRVM() {return -1;}
    /**
     * Lines describing the item for an RVM export
     * @return The lines describing the item for an RVM export or null (the simplest way the return null is to not overload this method)
     */
    @Nullable
    public List<String> stringForExportRVM_Specific() {
        return null;
    }
    /**
     * Returns the collection of lines describing the item for an RVM export
     * @return The collection of lines describing the current item
     */
    public List<String> getDescriptionExportRVM(Matrices.Mat4d mtxDelta) {
        // Each check below returns the same empty list, never null, after logging why the item is
        // skipped. The checks run in this order: primitive type, inner box, box, specific lines.
        List<String> lines = new ArrayList<>();
        
        if (getPrimitiveTypeRVM() == -1) {
            Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : no primitive defined", name(), id()));
            return lines;
        }
        if (!RvBoundingBox.isValid(m_innerBB)) {
            // Return empty
            Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : has an invalid inner bounding box", name(), id()));
            return lines;
        }
        RvBoundingBox bb = getBoundingBox();
        if (!RvBoundingBox.isValid(bb)) {
            // Return empty
            Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : has an invalid bounding box", name(), id()));
            return lines;
        }
        List<String> linesSpecific = stringForExportRVM_Specific();  // ...can return NULL ...
        if (RvUtil.isNullOrEmpty(linesSpecific)) {
            // nothing specific to write, so skip this item
            Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : wasn't able to get specific export data", name(), id()));
            return lines;
        }
        // The CNTB header line is followed by the fixed "1 2" line. The block is closed by CNTE
        // and the same line at the end.
        lines.add("CNTB");
        lines.add("\t 1 \t 2");
        
        // An unnamed item is written under its translated type name. Accents are stripped in both
        // cases.
        if (getName().equals("")) {
            // unnamed item: use the translated type name instead
            lines.add(RvUtil.withoutAccent(getTranslatedName()));
        } else {
            lines.add(RvUtil.withoutAccent(getName()));
        }
        
        float scaleInnerToData = getTransformationScale();
        float unitExport = 0.001f;  // exporting in MM
        // Inner lengths are converted to millimetres. For example, a transformation scale of 1
        // gives 1/0.001 = 1000, so 0.25 becomes 250.
        float scaleInnerToExport = scaleInnerToData/unitExport;
        
        Matrices.Mat4d cartesianForExport = new Matrices.Mat4d(getCartesianForExportRVM());
        // mtxDelta is multiplied before the export frame. The scale is then set to the export
        // unit, which pairs with box coordinates multiplied by 1/unit below.
        Matrices.Mat4d mtxAfter = RvMatrixTransformation.prod(new Matrices.Mat4d[]{mtxDelta, cartesianForExport});
        // scale
        mtxAfter.setScale(unitExport);

        // The center comes from the full bounding box, not the inner one. It is converted to real
        // coordinates before being multiplied by 1000.
        Points.Point3d center = bb.center();
        // convert from motor to real coordinates
        center = RvTransformations.motorToReal(center);
        
        // Locale.US keeps '.' as the decimal separator whatever the default locale is.
        lines.add("\t "+String.format(Locale.US,"%.2f",center.x*1E3)+"    "+String.format(Locale.US,"%.2f",center.y*1E3)+"    "+String.format(Locale.US,"%.2f",center.z*1E3));
        lines.add("\t 1");
        lines.add("PRIM");
        lines.add("\t 1\t 1");
        lines.add("\t "+getPrimitiveTypeRVM());
        
        // Only the first three matrix rows are written, each with seven decimals.
        lines.add("\t "+String.format(Locale.US,"%.7f",mtxAfter.m00)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m01)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m02)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m03));
        lines.add("\t "+String.format(Locale.US,"%.7f",mtxAfter.m10)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m11)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m12)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m13));
        lines.add("\t "+String.format(Locale.US,"%.7f",mtxAfter.m20)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m21)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m22)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m23));
        
        RvBoundingBox BBinnerInCart = getInnerBoundingBoxForExportRVM();
        Points.Point3d bbminInCart = BBinnerInCart.min();
        Points.Point3d bbmaxInCart = BBinnerInCart.max();
        // The scaled corners are reordered per axis because a negative scale swaps them. With
        // -1000, min.x 0.1 and max.x 0.3 give -100 and -300, so -300 is written as the minimum.
        float x1 = (float) (bbminInCart.x * scaleInnerToExport);
        float y1 = (float) (bbminInCart.y * scaleInnerToExport);
        float z1 = (float) (bbminInCart.z * scaleInnerToExport);
        float x2 = (float) (bbmaxInCart.x * scaleInnerToExport);
        float y2 = (float) (bbmaxInCart.y * scaleInnerToExport);
        float z2 = (float) (bbmaxInCart.z * scaleInnerToExport);

        lines.add("\t "+String.format(Locale.US,"%.7f",Math.min(x1, x2))+"    "+String.format(Locale.US,"%.7f",Math.min(y1, y2))+"    "+String.format(Locale.US,"%.7f",Math.min(z1, z2)));
        lines.add("\t "+String.format(Locale.US,"%.7f",Math.max(x1, x2))+"    "+String.format(Locale.US,"%.7f",Math.max(y1, y2))+"    "+String.format(Locale.US,"%.7f",Math.max(z1, z2)));
        
        // The item's own lines come after the box and before the closing CNTE.
        lines.addAll(linesSpecific);
        lines.add("CNTE");
        lines.add("\t 1\t 2");
        
        return lines;
    }
    /////////////////////////
    // main description (inner specifics + display overloadings)
    /////////////////////////
    public final String getMyDescription() {
        List<String> lines = getMyDescriptionAsList();
        // A null description list yields an empty string. Lines are joined with "\n".
        return (lines != null) ? String.join("\n", lines) : "";
    }
    private final List<String> getMyDescriptionAsList() {
        // The list returned by getMyInnerDescription is extended in place. A null list is replaced
        // only when there is display information to add.
        List<String> lines = getMyInnerDescription();
        // add display information overridden here
        List<String> displayInfo = getMyDisplayDescription();
        if (!RvUtil.isNullOrEmpty(displayInfo)) {
            if (lines == null) lines = new ArrayList<String>();
            lines.addAll(displayInfo);
        }
        return lines;
    }
    /**
     * Returns the info related to display, if relevant (like colors, transparency...)
     * @return The list of string tokens
     */
    public List<String> getMyDisplayDescription() {
        
        List<String> lines = new ArrayList<>();

        // Color override
        if (m_overrideColor != null) {
            // Only red, green and blue (0 to 255) are written. Transparency is written only with
            // an override color, and only when it is not opaque.
            lines.add("COLOR:: "+m_overrideColor.getRed()+" "+m_overrideColor.getGreen()+" "+m_overrideColor.getBlue());
            float overridenTransparency = overridenTransparency();
            if (!RvColorHelper.isOpaqueConsistency(overridenTransparency)) {
                lines.add("TRANSPARENCY:: "+overridenTransparency);
            }
        }
        
        // Comment overlay overload
        RvOverlayCommentHandler handler = overlayCommentHandler();
        if (handler != null) {
            handler.appendMyDescription(lines);
        }
        
        // Overlay display flags
        lines.add("DISPLAY_OVERLAY_NAME:: "+(isNameOverlayShown() ? "1" : "0"));
        lines.add("DISPLAY_OVERLAY_COMMENTS:: "+(isCommentOverlayShown() ? "1" : "0"));

        return lines;
    }
    /**
     * Returns the item information as a list of string <b>tokens</b>
     * @return The list of lines
     */
    public abstract List<String>getMyInnerDescription();

    public final void instantiateSpecificFieldsWithThisDescription(String description, RvSiteStructure siteStructure) {
        
        List<String> displayInfo = new ArrayList<>(), innerFields = new ArrayList<>();
        // The description is split into display tokens and inner tokens. Inner fields are applied
        // before display information.
        dispatchInfo(description, displayInfo, innerFields);
        
        // add info not related with display
        instantiateInnerFieldsWithThisDescription(innerFields, siteStructure);
        // add info related with display
        instantiateDisplayInfoWithThisDescription(displayInfo);
    }
}
