package object.obj3d.lines;

import algo.detection.RvAlgoPlaneDetection;
import algo.detection.RvMeanSquareFitParameters;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvAlgoPolyline;
import algo.primitives.RvAlgoSegment;

import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import demolition.ClippingContainer;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.swing.JOptionPane;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;

import octree.RvPointCloudOctreeNode;

import org.apache.commons.lang3.ArrayUtils;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;

import pov.RvLocator;

import properties.IProperty;
import properties.PM_Helper;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Reflect;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode;
import ui.edition.RvEditMode.ActionType;
import ui.edition.RvManipulatorManager;

import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvPointPanel.TupleProperty;
import util.components.dialogs.RvFloatFieldDialog;
import util.gen.ILineWriter;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvCartesianSystem;
import util.geom.RvCartesianSystem.AxisIndex;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickElem;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;
import util.units.IRvUnit;
import util.units.Measurable;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

import lorranix.RegionContainer;

/**
 * Selection and the deprecated vertex accessors use a global vertex index that interleaves the two
 * lists of the vertex manager: even index 2k is real vertex k and odd index 2k+1 is calculated
 * vertex k, so nbVertices() reports twice the calculated count. Most measurement, drawing and
 * export code reads only the calculated vertices; the real ones appear in the offset labels, the
 * winding flip and the deprecated accessor.
 */
public
class RvLineItem extends RvDEItem
{
    /**
     * Identifier returned by classId() for this item class.
     */
    public static final int classId =3105;

    /*************************************/
    /* intrinsic not projectable fields */
    /***********************************/

    /** ratio between the size of the manipulator (red disc) and the largest dimension of the element */
    protected static final float manipulatorSizeRatio =0.15f;

    /** constant defining the number of clicks needed to create a Rectangle */
    protected static final int nbClicksNeededForCreation_rectangle =3;

    /** constant defining the number of clicks needed to create a Segment */
    protected static final int nbClicksNeededForCreation_segment =2;

    /**************/
    /* Transform */
    /************/

    /** local to world transformation matrix */
    protected Mat4f m_localToWorldTransformationMatrix =RvMatrixTransformation.createIdentityMatrix_4f();
    /** inverse matrix of m_localToWorldTransformationMatrix */
    protected Mat4f m_calculatedLocalToWorldTransformationMatrixInverse =RvMatrixTransformation.createIdentityMatrix_4f();
    /** adaptor matrix calculated from the inner bounding box */
    protected Mat4f m_centricAdaptor =RvMatrixTransformation.createIdentityMatrix_4f();

    /**
     * Returns the stored matrix itself, not a copy; it is replaced by calculateInnerFields from
     * the computed matrices and overwritten by setLocalToWorldTransformMatrix_DUM, so a caller
     * that modifies it changes the item's state.
     */
    public Mat4f getCalculatedLocalToWorldTransformationMatrixInverse() {
        return m_calculatedLocalToWorldTransformationMatrixInverse;
    }

    protected boolean m_bDisplayRealVertices =true;		//should the linear distance of each vertex with its real position be written
    /**
     * The four flags are tied by rules applied in doneCreating_DUM and in both readers: a
     * rectangle is forced to be a surface and a surface is forced to be closed, while the segment
     * flag is derived from the vertex count only in doneCreating_DUM. The order in which type()
     * tests them decides the reported kind.
     */
    protected boolean m_bisSegment =false; 			//rather polyline or segment
    protected boolean m_bisSurface =false; 			//rather polyline or polygon
    protected boolean m_bisRectangle =false; 		//rather polygon or rectangle
    protected boolean m_bCloseLine =false; 			// si vrai, il y a une arête allant du dernier point au premier

    /** number of clicks done in creation mode (used to stop automatically the creation) */
    protected int m_nbClicks =0;

    /************************/
    /* inner calculations */
    /**********************/

    /** the vertex managers knows all the calculations on points, and manages all  real and calculated vertices */
    protected RvLineEigenVertexManager m_vertexManagers =new RvLineEigenVertexManager();
    /** cartesian system associated to this element */
    protected RvCartesianSystem m_cartesianInner =null;

    public boolean isSurface() {
        return m_bisSurface;
    }

    public boolean isRectangle() {
        return m_bisRectangle;
    }

    public boolean isCloseLine() {
        return m_bCloseLine;
    }

    public boolean isSegment() {
        return m_bisSegment;
    }

    @Override
    public boolean isVolume() {
        return false;
    }

    /*********************/
    /*     shapes        */
    /*********************/

    /** set to true to skip the line level shapes */
    protected boolean m_bIgnoreLineLevelShapes =false;
    /** set to true to skip the display of the vertices in the overlay */
    protected boolean m_bIgnoreLineLevelOverlayVertices =false;

    /*********************/
    /*     Intermediary  */
    /*********************/

    protected RvAlgoPolygonParameters m_polygonParamInner =null;

    /************************/
    /*   inner dimensions   */
    /************************/

    /** length of this dimension in the local cartesian system, not serialized/deserialized  */
    protected float m_lengthU;
    /** width of this dimension in the local cartesian system, not serialized/deserialized  */
    protected float m_lengthV;
    /** height of this dimension in the local cartesian system, not serialized/deserialized  */
    protected float m_lengthN;

    /** size of the manipulator (red disc) */
    protected float m_manipulatorSize;


    /************************/
    /*   bounding box       */
    /************************/

    @Override
    public RvBoundingBox getInnerBoundingBoxForBestVisibleLocator() {
        // Without vertices there is nothing to frame, so no box is offered.
        if(!hasVertices())return null;

        // Only lines that are neither surface nor rectangle and have three or more vertices get a
        // single-edge box; surfaces, rectangles and lines of up to two vertices use the whole
        // inner box from the base class.
        if(!isSurface() && !isRectangle() && nbCalculatedVertices()>2) {

            List<Point3f> verticesInner=getCopyCalculatedVertices(true);
            // Edge count: n-1 for an open line, n when closed, the extra edge wrapping from the
            // last vertex back to vertex 0 through the modulo below.
            int nbPts=nbCalculatedVertices()-1+((isCloseLine())? 1 : 0);
            // Target edge length in local units; the edge whose length is nearest to it is chosen.
            // With edges of length 1, 2.5 and 6 the scores are 2, 0.5 and 3, so edge 1 wins.
            double segLengthIdeal=3.0;

            int iBestCandidate=-1;
            double bestScore=Double.POSITIVE_INFINITY;
            for(int i=0; i<nbPts; i++)
            {
                Point3f P1=verticesInner.get(i);
                Point3f P2=verticesInner.get((i+1)%nbCalculatedVertices());
                double segLength=RvUtilGeom.distance(P1, P2);
                double score=Math.abs(segLengthIdeal - segLength);
                if(score<bestScore) {
                    bestScore=score;
                    iBestCandidate=i;
                }
            }
            if(iBestCandidate==-1) return null;

            // The chosen edge's two endpoints, in local coordinates, form the returned box.
            return getSegmentInnerBoundingBox(iBestCandidate);
        }else
            return super.getInnerBoundingBoxForBestVisibleLocator();
    }

    public RvBoundingBox getSegmentInnerBoundingBox(int i) {
        // Indices wrap modulo the vertex count, so i = n-1 gives the closing edge from the last
        // vertex to vertex 0; a null from either lookup, as on an empty item, yields no box.
        Point3f P1=getCopyCalculatedVertex(i%nbCalculatedVertices(), true);
        Point3f P2=getCopyCalculatedVertex((i+1)%nbCalculatedVertices(), true);
        if(P1==null || P2 ==null)return null;
        RvBoundingBox bbInner=new RvBoundingBox();
        bbInner.add(P1);
        bbInner.add(P2);
        return bbInner;
    }

    /************************/
    /*    Vertex managers   */
    /************************/

    /** getter for vertex managers */
    protected RvLineEigenVertexManager getVertexManager() {
        return m_vertexManagers;
    }

    /************************/
    /*    dimensions        */
    /************************/

    /** @return the lengthU (longueur) @param bInLocalSystem = ignore parent transformation */
    public float getDimensionU(boolean bInLocalSystem){return m_lengthU*((bInLocalSystem)?1f:getTransformationScale());}

    /** @return the widthV (largeur) @param bInLocalSystem = ignore parent transformation */
    public float getDimensionV(boolean bInLocalSystem){return m_lengthV*((bInLocalSystem)?1f:getTransformationScale());}

    /** @return the heightN @param bInLocalSystem = ignore parent transformation */
    public float getDimensionN(boolean bInLocalSystem){return m_lengthN*((bInLocalSystem)?1f:getTransformationScale());}

    /************************/
    /*     accessors        */
    /************************/

    /** @return all calculated vertices (copy) @param bInLocalSystem true when we should remove transform */
    public List<Point3f> getCopyCalculatedVertices(boolean bInLocalSystem)
    {
        // A null matrix asks the manager for untransformed local coordinates; otherwise the item
        // transform is applied and the copies are in the data system.
        return m_vertexManagers.getCopyVertices("CALCULATED VERTEX",(bInLocalSystem)? null : getTransformationMatrixByRef());
    }

    /** @return copy of the ith calculated vertex, null otherwise @param bInLocalSystem true when we should remove transform */
    public Point3f getCopyCalculatedVertex(int i, boolean bInLocalSystem)
    {
        // Out-of-range indices, including -1 and any index on an empty item, return null instead
        // of reaching the manager.
        if(i<0 || i>=nbCalculatedVertices()) return null;
        return m_vertexManagers.getCopyVertex("CALCULATED VERTEX", i, (bInLocalSystem)? null : getTransformationMatrixByRef());
    }

    /** @return the number of calculated vertices */
    public int nbCalculatedVertices(){return m_vertexManagers.nbCalculatedVertices();}

    /** has a valid list of real and calculated vertices */
    public boolean hasVertices() {return m_vertexManagers.hasVertices();}

    /** @return the total number of appearing vertices */
    @Deprecated
    @Override
    public int nbVertices(){return 2*nbCalculatedVertices();}

    /***************/
    /* constructor */
    /***************/
    public RvLineItem()
    {
        super();
        m_bIsPickableByJava =true;
    }
    /**
     * given a Site and a parent
     * @param app the application state
     * @param p the project to which the item belongs
     */
    public RvLineItem(RvAppState app, RvProject p)
    {
        super(app, p);
        setItemGroupId_insideCurrentProject(0,false);
        m_bIsPickableByJava=true;
    }

    /*******************/
    /*   Creation      */
    /*******************/

    @Deprecated
    @Override
    public boolean setParameters_DUM(String params)
    {
        // Null or empty parameters count as fully analysed, and so does a string the helper cannot
        // parse into a configuration.
        if(params==null || "".equals(params))return true;

        boolean bEverythingCouldBeAnalyzed=true;
        RvConfigurationManager paramMgr=RvDEItemHelper.parseItemParameters(params);
        if(paramMgr ==null) {
            return true;
        }

        // Each key/value pair is matched case-insensitively; values other than "true" or "1" leave
        // the flags unchanged rather than clearing them.
        Set<Map.Entry <Object, Object>> set= paramMgr.getiterableSet();
        for(Map.Entry<Object, Object> entry: set) {
            String tag=(String)entry.getKey();
            String valStr=(String)entry.getValue();

            switch(tag.toLowerCase()) {
                // issegment only raises the segment flag, while issurface and isrectangle clear it
                // again, so with mixed entries the final flags depend on the order in which the
                // set yields them.
                case "issegment":
                    switch(valStr.toLowerCase()) {
                        case "true":
                        case "1"		:
                            m_bisSegment =true;
                            break;
                        default		: break;
                    }
                    break;
                // issurface makes a closed polygon and clears the segment and rectangle flags.
                case "issurface":
                    switch(valStr.toLowerCase()) {
                        case "true":
                        case "1"		:
                            m_bCloseLine =true;
                            m_bisSegment =false;
                            m_bisSurface =true;
                            m_bisRectangle =false;
                            break;
                        default		: break;
                    }
                    break;
                // isrectangle sets every flag a rectangle needs, closed, surface and rectangle,
                // with segment cleared.
                case "isrectangle":
                    switch(valStr.toLowerCase()) {
                        case "true":
                        case "1"		:
                            m_bCloseLine =true;
                            m_bisSegment =false;
                            m_bisSurface =true;
                            m_bisRectangle =true;
                            break;
                        default		: break;
                    }
                    break;
                default:
                    // An unknown tag does not stop the loop; the remaining entries are still
                    // applied and only the return value reports that something was not understood.
                    bEverythingCouldBeAnalyzed=false;
            }
        }
        return bEverythingCouldBeAnalyzed;
    }

    /** @see RvDEItem */
    @Override
    public Stream<IProperty> getAllPropertiesStream(){
        // The line properties are appended after the base item's properties.
        return Stream.concat(super.getAllPropertiesStream(), Stream.of(LineProperty.values()));
    }

    /**
     * Get the measure in meter of thew axis of the component
     * @param eAxis U V or W
     * @return result
     */
    public RvMeasurement<IRvUnit> getAxisLength(LineProperty eAxis)
    {
        {
            // Segments take their axis lengths from the projections built by
            // RvSegmentSupportFields, expressed through the inner-to-common matrix; a helper that
            // is not valid, meaning the item does not have exactly two vertices, falls through to
            // null.
            if(isSegment()) {
                RvSegmentSupportFields ssf=new RvSegmentSupportFields(this);
                if(ssf.isValid) {
                    Vector3d axisLength =ssf.getAxisLength(getInnerToCommonMatrix());
                    double fLen =0;
                    switch (eAxis){
                        case LENGTH_U: fLen = axisLength.x; break;
                        case LENGTH_V: fLen = axisLength.y; break;
                        case LENGTH_W: fLen = axisLength.z; break;
                        default:
                            return null;
                    }
                    return RvUtilUnits.metersToUser(fLen);
                }
            }
            else if(isRectangle()) {
                // Rectangles have only U and V, so W returns null. The dimensions are taken in
                // world scale (local extent times the transformation scale) before conversion from
                // metres to the user's unit.
                double fLen =0;
                switch (eAxis){
                    case LENGTH_U: fLen = getDimensionU(false); break;
                    case LENGTH_V: fLen = getDimensionV(false); break;
                    default: return null;
                }
                return RvUtilUnits.metersToUser(fLen);
            }
        }
        // Polylines, polygons and invalid segments have no axis length.
        return null;
    }

    public double getVertexReal(int i, AxisIndex eAxis)
    {
        // All calculated vertices are copied with the item transform applied and the i-th one is
        // converted to GUI coordinates; i must be a valid calculated index because the list is
        // indexed directly.
        List<Point3f> calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());

        Tuple3 pReal=RvTransformations.providerToGUI(TupleProperty.POINT3,calculatedVertices.get(i), getRelatedProject(), null);
        switch (eAxis){
            case U: return pReal.xd();
            case V: return pReal.yd();
            case W: return pReal.zd();
            default: return 0;
        }

    }

    /**
     * Get the value of the given property.
     * @param prop property to retrieve
     * @return property value
     */
    @Override
    public Object getValue(IProperty prop) {
        // Every value is reported with the item transform applied, never in the local system.
        boolean bInLocalSystem=false;
        LineProperty propLine = prop.as(LineProperty.class);
        if(propLine == null)
            return super.getValue(prop);
        switch(propLine) {
            case NUM_POINTS:
                return nbCalculatedVertices();
            case START_VERTEX:
            case END_VERTEX:
                // END_VERTEX uses index n-1; on an empty item that is -1, for which
                // getCopyCalculatedVertex returns null.
                return getCopyCalculatedVertex(propLine == LineProperty.START_VERTEX ? 0 : nbCalculatedVertices()-1, bInLocalSystem);
            case VERTEX_TABLE:
                // The table value carries the transformed vertex list together with the selected
                // calculated vertex index.
                return new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.FULL_LIST, getSelectedList(bInLocalSystem));
            case COMPONENTS:
                // Non-segments report a zero vector; segments report the vector between their
                // first two vertices from getAxes.
                if(!isSegment())
                    return new Vector3d();
                return getAxes();
            case AREA:
                // Area is computed in square metres and then converted to the user's surface unit;
                // it is 0 for non-surfaces.
                return RvUtilUnits.unitToUser(UnitOfSurface.METRE2, area());
            case LENGTH:
                return RvUtilUnits.metersToUser(getTotalLength());
            case LENGTH_U:
            case LENGTH_V:
            case LENGTH_W:
                // Null for kinds that have no such axis, as decided in getAxisLength.
                return getAxisLength(propLine);
            case VERTEX1_X:
                // The VERTEX1 and VERTEX2 properties read calculated vertices 0 and 1, the two
                // ends that the segment CSV columns list.
                return getVertexReal(0, AxisIndex.U);
            case VERTEX1_Y:
                return getVertexReal(0, AxisIndex.V);
            case VERTEX1_Z:
                return getVertexReal(0, AxisIndex.W);
            case VERTEX2_X:
                return getVertexReal(1, AxisIndex.U);
            case VERTEX2_Y:
                return getVertexReal(1, AxisIndex.V);
            case VERTEX2_Z:
                return getVertexReal(1, AxisIndex.W);
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue("+prop+")");
                return null;
        }
    }


    /**
     * Get formatted object value.
     * @param prop property to retrieve
     * @return formatted object value
     */
    @Override
    public String getValueAsString(IProperty prop) {
        LineProperty propLine = prop.as(LineProperty.class);
        if(propLine == null)
            return super.getValueAsString(prop);
        switch(propLine) {
            case NUM_POINTS:
            case AREA:
            case LENGTH:
            case LENGTH_U:
            case LENGTH_V:
            case LENGTH_W:
            case VERTEX1_X:
            case VERTEX1_Y:
            case VERTEX1_Z:
            case VERTEX2_X:
            case VERTEX2_Y:
            case VERTEX2_Z:
                // Numeric values are formatted with Objects.toString, so a null value such as a
                // missing axis length becomes the text "null".
                return Objects.toString(getValue(propLine));
            case START_VERTEX:
            case END_VERTEX:
                // Start and end vertices are printed through the base item's real-tuple formatter.
                return printTupleReal(propLine);
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValueAsString("+prop+")");
                return null;
        }
    }
    /**
     * Set the value of the given property
     * @param prop property to set
     * @param newValue new value of the property
     * @param bFireEventRecalc should recalculate geometry and produce record calculation event
     * @return true if the set was ok
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEventRecalc) {
        LineProperty prop_line = prop.as(LineProperty.class);
        if(prop_line == null) {
            return super.setValueDirect(prop,newValue, bFireEventRecalc);
        }
        // The old value is captured before any change so listeners receive the previous state with
        // the notification.
        Object oldValue = getValue(prop);
        switch(prop_line) {
            case VERTEX_TABLE:
                if(newValue instanceof PM_Helper.PropertyList) {
                    // A full list replaces the geometry by handing it to the vertex manager as is;
                    // inner fields are not recomputed here.
                    setGeometry_DUM((PM_Helper.PropertyList<Point3f>) newValue);
                }else if(newValue instanceof PM_Helper.ListAction){
                    PM_Helper.ListAction action = (PM_Helper.ListAction) newValue;
                    switch (action.type()){
                        case SELECT_INDEX:
                            // The table works in calculated indices while selection uses the
                            // interleaved global index, so row k becomes 2k+1; for example row 2
                            // selects global vertex 5.
                            int indVertex=calculatedVertexIndexToGlobalVertexIndex(action.getIndex());
                            setSelectedVertexIndex(indVertex,true);
                            break;
                        default:
                            Rvlog.logger.error("Unhandled LineItem action: " + action.type());
                    }

                }else
                    return false;
                // Derived properties are announced only after a handled change: components for
                // segments, area for surfaces, then the table itself with its old value.
                if(isSegment())dispatchPropertyChange(LineProperty.COMPONENTS, null);
                if(isSurface())dispatchPropertyChange(LineProperty.AREA, null);
                dispatchPropertyChange(prop, oldValue);
                return true;
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue("+prop+")");
                return false;
        }
    }

    @Override
    public void setSelectedVertexIndex(int s,boolean bFireEvent) {
        // The list is captured before the base class changes the selection so that onVertexChanged
        // can pass the previous state to listeners.
        PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
        super.setSelectedVertexIndex(s,bFireEvent);
        if(bFireEvent){
            // Without an event the selection changes silently and onVertexChanged is not called.
            onVertexChanged(listOld);
        }
    }

    public void setGeometry_DUM(List<?> polygon )
    {
        // Geometry setters hand the data to the vertex manager without recomputing inner fields;
        // cached boxes, axes and dimensions keep their old values until calculateInnerFields runs,
        // for example through doneCreating_DUM.
        m_vertexManagers.setGeometry_DUM(polygon);
    }

    public void setGeometry_DUM(List<?> polygon,List<RvArrayPoint3f> holes)
    {
        m_vertexManagers.setGeometry_DUM(polygon,holes);
    }

    public void setGeometry_DUM(RvArrayPoint3f polygon )
    {
        m_vertexManagers.setGeometry_DUM(polygon);
    }

    public void setGeometry_DUM( double Lu, double Lv)
    {
        // The type flags are set here but closing is left to doneCreating_DUM, which closes every
        // surface.
        m_bisSurface =true;
        m_bisRectangle =true;

        // Corners lie in the local XZ plane (y = 0), centred on the origin and listed in turn
        // around the rectangle; for Lu = 4 and Lv = 2 they are (-2,0,-1), (2,0,-1), (2,0,1),
        // (-2,0,1).
        List<Point3f> square=new ArrayList<>();
        float halfLu=(float)(0.5*Lu);
        float halfLv=(float)(0.5*Lv);
        square.add(new Point3f( -halfLu, 0f, -halfLv ));
        square.add(new Point3f( halfLu, 0f, -halfLv ));
        square.add(new Point3f( halfLu, 0f, halfLv ));
        square.add(new Point3f( -halfLu, 0f, halfLv ));
        m_vertexManagers.setGeometry_DUM(square);
    }

    public void setGeometry_DUM(RvCartesianSystem cartesian, double Lu, double Lv)
    {
        m_bisSurface =true;
        m_bisRectangle =true;

        List<Point3f> square=new ArrayList<>();
        float halfLu=(float)(0.5*Lu);
        float halfLv=(float)(0.5*Lv);
        // This variant builds the rectangle in the local XY plane (z = 0), e.g. (-2,-1,0),
        // (2,-1,0), (2,1,0), (-2,1,0) for Lu = 4 and Lv = 2, and then takes its placement from the
        // cartesian system's matrix, replacing the item transform.
        square.add(new Point3f( -halfLu, -halfLv, 0f));
        square.add(new Point3f( halfLu, -halfLv, 0f));
        square.add(new Point3f( halfLu, halfLv, 0f ));
        square.add(new Point3f( -halfLu, halfLv, 0f ));
        m_vertexManagers.setGeometry_DUM(square);

        Mat4f mtx=cartesian.getTransformationMatrix();
        setTransformationMatrix(mtx);
    }

    @Override
    public void doneCreating_DUM()
    {
        // The cached shape is dropped first so it is rebuilt from the final vertices and flags.
        makeShapeObsolete();
        // Flag normalization: a surface is closed, and a rectangle is both a surface and closed.
        if(m_bisSurface)m_bCloseLine =true;
        if(m_bisRectangle)
        {
            m_bisSurface =true;
            m_bCloseLine =true;
        }
        // The segment flag is recomputed from the vertex count and overrides any earlier value, so
        // a two-vertex polyline becomes a segment and a line with three or more vertices is not
        // one.
        m_bisSegment =(m_vertexManagers.nbCalculatedVertices()==2);
        // Inner fields are rebuilt only after the flags are final, because the axis construction
        // in calculateInnerFields depends on the segment flag.
        calculateInnerFields();
        setFullyCreated(true);
    }

    /*****************************/
    /*  Vertex Index Conversion */
    /***************************/

    /** @return the global vertex index in the mixed list given a vertex index in the calculatedVertex only list */
    public int calculatedVertexIndexToGlobalVertexIndex(int calculatedVertexInd){
        // Maps calculated vertex k to its odd slot in the interleaved list: 0 gives 1, 2 gives 5.
        return 2*calculatedVertexInd+1;
    }

    /** @return the calculated vertex index in the calculatedVertex only list given a global vertex index*/
    public int globalVertexIndexToCalculatedVertexIndex(int globalVertexInd){
        if(globalVertexInd==-1) return -1;
        int val=globalVertexInd;
        // For non-negative indices both branches equal integer division by 2, so the real slot 2k
        // and the calculated slot 2k+1 both map to k, e.g. 4 and 5 give 2; -1, meaning no
        // selection, is passed through.
        return (val % 2==0)? val/2 : (val-1)/2;
    }

    /** @return the calculated vertex index in the calculatedVertex only list of the currently selected element */
    public int selectedCalculatedVertexIndex()
    {
        int selInd=selectedVertexIndex();
        if(selInd==-1) return selInd;
        int val=selInd;
        // Same mapping as globalVertexIndexToCalculatedVertexIndex, applied to the current
        // selection.
        return (val % 2==0)? val/2 : (val-1)/2;
    }

    /** @return the exact vertex index in the real vertex only list of the currently selected element */
    public int selectedRealVertexIndex()
    {
        int selInd=selectedVertexIndex();
        if(selInd==-1) return selInd;
        // Either slot of pair k gives k here as well, so this returns the same number as
        // selectedCalculatedVertexIndex.
        return selInd/2;
    }

    /** @return true if i is an index of a real vertex, false for corresponding calculated vertex */
    protected boolean isRealVertexIndex(int i){
        if(i==-1) return false;
        // Even slots hold real vertices; -1 and odd slots do not.
        if(i%2==0) return true;
        return false;
    }

    protected int vertexManagerIndex(int i)
    {
        if(i<0) return -1;
        // Negative indices map to -1; otherwise the result is the pair number k = i/2 used by the
        // vertex manager.
        return i/2;
    }

    /**
     * Get the vertex at the given index
     * @param i the point's index
     * @return Point3f the found vertex
     */
    @Deprecated
    @Override
    public Point3f getCopyVertex(int i,boolean bInLocalSystem) {
        // An even index reads the real vertex and an odd one the calculated vertex of pair i/2.
        if(i%2==0)
        {
            return m_vertexManagers.getCopyVertex("REAL VERTEX", vertexManagerIndex(i),(bInLocalSystem)? null : getTransformationMatrixByRef());
        }else
        {
            return m_vertexManagers.getCopyVertex("CALCULATED VERTEX", vertexManagerIndex(i),(bInLocalSystem)? null : getTransformationMatrixByRef());
        }
    }

    /**
     * @return true if the inner fields are well setup (item is actually filled with something useful)
     */
    @Override
    public boolean isValid()
    {
        // An item without vertices is never valid.
        if(!hasVertices())return false;
        if(isSurface() || isRectangle()) {
            // Surfaces and rectangles also need the inner cartesian system, which
            // calculateInnerFields builds only from at least two vertices when an axis can be
            // derived; polylines and segments only need vertices.
            return (m_cartesianInner!=null);
        }
        return true;
    }

    /**
     * Calculates the inner fields and updates the model octree link
     */
    @Override
    public void calculateInnerFields()
    {
        // The public entry point always refreshes the model octree link as well.
        calculateInnerFields(true);
    }

    /**
     * Calculates the bounding boxes, the inner cartesian system and the dimensions of the item
     * @param bUpdateModelOctreeLink whether the model octree link should be updated
     */
    public void calculateInnerFields(boolean bUpdateModelOctreeLink)
    {
        // The cartesian system, manipulator size and both boxes are reset first, so an early
        // return leaves them empty rather than describing an earlier geometry.
        m_manipulatorSize =0;
        m_cartesianInner =null;

        Mat4f myMtx=getTransformationMatrix();
        m_innerBB =new RvBoundingBox();
        m_BB=new RvBoundingBox();

        // Without vertices the item keeps empty boxes and no cartesian system, and the octree link
        // is not refreshed.
        if(!hasVertices()) return;

        /* calculate the bounding boxes */
        List<Point3f> calculatedVerticesLocal=m_vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
        // The inner box collects local coordinates and the outer box the same points after the
        // item transform.
        for(Point3f Plocal : calculatedVerticesLocal)
        {
            m_innerBB.add(Plocal);
            Point3f Pabs=new Point3f(Plocal);
            myMtx.transform(Pabs);
            m_BB.add(Pabs);
        }
        // The helper returns three matrices in a fixed order: the adaptor derived from the inner
        // box, the local-to-world matrix and its inverse; when it returns null the previous
        // matrices are kept.
        Mat4f[] matrices=calculateItemInnerSystemToWorldMatrices(myMtx, m_innerBB);
        if(matrices!=null) {
            m_centricAdaptor= matrices[0];
            m_localToWorldTransformationMatrix =matrices[1];
            m_calculatedLocalToWorldTransformationMatrixInverse =matrices[2];
        }

        // One vertex gives no direction to build axes from, so only the boxes are kept before
        // returning.
        if(nbCalculatedVertices()<=1)
        {
            if(bUpdateModelOctreeLink)updateModelOctreeLink();
            return;
        }

        Point3f P1local=calculatedVerticesLocal.get(0);
        Point3f P2local=calculatedVerticesLocal.get(1);

        Vector3f localAxisX=null;
        Vector3f localAxisY=null;
        Vector3f n=null;

        // Two vertices, or the segment flag, take the segment path: N is the unit direction from
        // vertex 0 to vertex 1 and setVerticalAxis completes X and Y around it.
        if(m_bisSegment ||  m_vertexManagers.nbCalculatedVertices()==2)
        {
            n=RvUtilGeom.vecteurUnitaire(P1local, P2local);
            if(n!=null) {
                RvCartesianSystem cart=new RvCartesianSystem();
                cart.setVerticalAxis(n, false);
                localAxisX=cart.axisX();
                localAxisY=cart.axisY();
                m_vertexManagers.setLocalAxisX(localAxisX);
                m_vertexManagers.setLocalAxisY(localAxisY);
                m_vertexManagers.setLocalAxisZ(n);
            }
        }else
        {
            // Three or more vertices take the polygon path: N is the normalized polygon normal, X
            // the unit direction from vertex 0 to vertex 1, and Y = N × X, which gives a
            // right-handed frame X, Y, N when X lies in the polygon plane.
            Vector3d n3d= RvAlgoPolygon.normaleAuPolygone(calculatedVerticesLocal);
            if(n3d!=null) {
                n=new Vector3f(n3d);
                n.normalize();
                localAxisX= RvUtilGeom.vecteurUnitaire(P1local, P2local);
                // If vertices 0 and 1 coincide X is null, and the normal alone then defines the
                // cartesian system below.
                if(localAxisX!=null){
                    localAxisY= RvUtilGeom.produitVectoriel(n, localAxisX);
                    m_vertexManagers.setLocalAxisX(localAxisX);
                    m_vertexManagers.setLocalAxisY(localAxisY);
                    m_vertexManagers.setLocalAxisZ(n);
                }
            }
        }

        // A cartesian system is built when a full X/Y pair or at least the normal was found;
        // otherwise none exists and the item is invalid as a surface.
        if((localAxisX!=null && localAxisY!=null ) || n!=null)
        {
            m_cartesianInner =new RvCartesianSystem();
            // The origin starts at vertex 0 only to measure the extents; it is moved to the centre
            // of those extents afterwards.
            m_cartesianInner.setOrigin(P1local);
            if(localAxisX!=null && localAxisY!=null)
            {
                m_cartesianInner.setAxis(localAxisX, localAxisY, false, false);
            }else{
                m_cartesianInner.setVerticalAxis(n, false);
            }

            // Extents of all vertices along the three inner axes, measured from vertex 0.
            float umin=Float.POSITIVE_INFINITY;
            float vmin=Float.POSITIVE_INFINITY;
            float nmin=Float.POSITIVE_INFINITY;
            float umax=Float.NEGATIVE_INFINITY;
            float vmax=Float.NEGATIVE_INFINITY;
            float nmax=Float.NEGATIVE_INFINITY;
            for(Point3f P:calculatedVerticesLocal) {
                Point3f Plocal=m_cartesianInner.globalToLocal(P);
                if(Plocal.x<umin)umin=Plocal.x;
                if(Plocal.y<vmin)vmin=Plocal.y;
                if(Plocal.z<nmin)nmin=Plocal.z;
                if(Plocal.x>umax)umax=Plocal.x;
                if(Plocal.y>vmax)vmax=Plocal.y;
                if(Plocal.z>nmax)nmax=Plocal.z;
            }

            // The midpoint of the extents on each axis, converted back to local coordinates,
            // becomes the new origin; with u in [0,4], v in [0,2] and n at 0 the inner centre is
            // (2,1,0).
            Point3f centerInCartesian=new Point3f(0.5f*(umin+umax),0.5f*(vmin+vmax),0.5f*(nmin+nmax) );
            Point3f center=m_cartesianInner.localToGlobal(centerInCartesian);
            m_cartesianInner.setOrigin(center);

            umin=Float.POSITIVE_INFINITY;
            vmin=Float.POSITIVE_INFINITY;
            nmin=Float.POSITIVE_INFINITY;
            umax=Float.NEGATIVE_INFINITY;
            vmax=Float.NEGATIVE_INFINITY;
            nmax=Float.NEGATIVE_INFINITY;

            // The extents are measured again from the new centre, and their widths give the U, V
            // and N dimensions in local units.
            for(Point3f P:calculatedVerticesLocal) {
                Point3f Plocal=m_cartesianInner.globalToLocal(P);
                if(Plocal.x<umin)umin=Plocal.x;
                if(Plocal.y<vmin)vmin=Plocal.y;
                if(Plocal.z<nmin)nmin=Plocal.z;
                if(Plocal.x>umax)umax=Plocal.x;
                if(Plocal.y>vmax)vmax=Plocal.y;
                if(Plocal.z>nmax)nmax=Plocal.z;
            }
            m_lengthU=umax-umin;
            m_lengthV=vmax-vmin;
            m_lengthN=nmax-nmin;
            // The manipulator disc is 15% of the largest dimension: a 4 × 2 rectangle gives 0.15 ×
            // 4 = 0.6.
            m_manipulatorSize =manipulatorSizeRatio*Math.max(m_lengthU, Math.max(m_lengthV, m_lengthN));

            // Polygon parameters need at least three vertices and are otherwise null, which
            // surface distance, intersection and ray-cast queries treat as no result.
            m_polygonParamInner = (calculatedVerticesLocal.size()<3)?null: new RvAlgoPolygonParameters(calculatedVerticesLocal, false);

            if(bUpdateModelOctreeLink)updateModelOctreeLink();
            return;
        }
        // Reached when no axis could be derived; the boxes are still fresh, so the octree link is
        // refreshed from them.
        if(bUpdateModelOctreeLink)updateModelOctreeLink();
    }

    @Override
    public Point3f getCenter()
    {
        // Null until calculateInnerFields has built the cartesian system.
        if(m_cartesianInner==null) return null;
        Mat4f myMtx=getTransformationMatrixByRef();
        // The inner origin is the centre of the vertex extents in local coordinates; the item
        // transform moves it into the data system.
        Point3f center=new Point3f(m_cartesianInner.origin());
        myMtx.transform(center);
        return center;
    }

    /*********************/
    /*     Interactions  */
    /*********************/

    /** @see RvDEItem */
    @Override
    public void incrementNbClicks(){m_nbClicks++;}

    /** @see RvDEItem
     * @param editContextManager item selected in the project tree
     * @param srcCanvas canvas on which user has clicked (or null)
     * @param me last mouse event information
     * @param mousePosPivotX x position of the pivot in canvas coordinates
     * @param mousePosPivotY y position of the pivot in canvas coordinates
     * @param clickedPoint coordinates of the clicked point when clicked on the canvas, else null
     * @param bIsAPointOfTheCloud boolean to indicate whether the picked vertex is part of a pointcloud
     * @param locator the nearest locator
     * @return true when the item is now fully created
     * */
    @Override
    public boolean updateStructureAtGivenStage_finish(String key, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
    {
        // Creation ends automatically only for fixed-size shapes: a rectangle on its third click
        // and a segment on its second; any other line gets false from this method.
        boolean bIsNowFullyCreatedByThisAction =false;

        if(m_bisRectangle && m_nbClicks ==nbClicksNeededForCreation_rectangle)bIsNowFullyCreatedByThisAction =true;
        else if(m_bisSegment && m_nbClicks ==nbClicksNeededForCreation_segment){
            bIsNowFullyCreatedByThisAction =true;
            // A completing segment notifies with no previous vertex table.
            onVertexChanged(null);
        }
        // A completing rectangle has its winding checked against the last eye position, converted
        // from the common to the data system, so its normal faces the viewer.
        if(bIsNowFullyCreatedByThisAction && !isSegment()){
            Point3d eyeInDataSys=IRvProject.common2Data(RvEditContextManager.getCurrent().getLastEye(),getRelatedProject());
            flipNormalTowardEye(eyeInDataSys);
        }
        return bIsNowFullyCreatedByThisAction;
    }

    private void flipNormalTowardEye(Point3d eye){
        // Normal and eye direction both come from the untransformed calculated vertices, the
        // direction running from vertex 0 toward the eye.
        List<Point3d> vPointsCalc= getVertexManager().getCopyVertices3d("CALCULATED VERTEX",null);
        Vector3d normal= RvAlgoPolygon.normaleAuPolygone(vPointsCalc);
        Vector3d vDist= RvUtilGeom.vecteurUnitaire(vPointsCalc.get(0),eye);

        if(normal==null||vDist==null){
            Rvlog.logger.error("null normal flip!");
            return;
        }
        // A positive dot product means the normal already points to the eye's side and nothing
        // changes.
        if(RvUtilGeom.produitScalaire(normal,vDist)>0.0)return; //nothing to do
        Rvlog.logger.debug("Flipping the plane to keep its normal facing the camera eye!");
        // Reversing both lists flips the polygon's winding and therefore its normal; position i
        // goes to iTot-i-1, which swaps 0 with 3 and 1 with 2 for four vertices. Both lists are
        // indexed with the real-vertex count, so they must have the same length.
        List<Point3d> vPoints= getVertexManager().getCopyVertices3d("REAL VERTEX",null);
        int iTot=vPoints.size();
        for(int i=0;i<iTot;i++){
            getVertexManager().setVertex(iTot-i-1,"REAL VERTEX",vPoints.get(i),null,null);
            getVertexManager().setVertex(iTot-i-1,"CALCULATED VERTEX",vPointsCalc.get(i),null,null);
        }
        // Axes, centre and extents depend on vertex order, so they are rebuilt after the reversal.
        calculateInnerFields();
    }

    /** @see RvDEItem
     * @param editContextManager item selected in the project tree
     * @param srcCanvas canvas on which user has clicked (or null)
     * @param me last mouse event information
     * @param mousePosPivotX x position of the pivot in canvas coordinates
     * @param mousePosPivotY y position of the pivot in canvas coordinates
     * @param clickedPoint coordinates of the clicked point when clicked on the canvas, else null
     * @param bIsAPointOfTheCloud boolean to indicate whether the picked vertex is part of a pointcloud
     * @param locator the nearest locator
     * @return "true" when something has been changed in the item
     * */
    @Override
    public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
    {
        // Captured before the manager changes anything, so listeners receive the previous vertex
        // table.
        PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
        boolean bSomethingWasDone;

        // The manager gets the transform and its inverse to move between clicked data coordinates
        // and local vertices, together with the three type flags.
        bSomethingWasDone=m_vertexManagers.updateStructureAtGivenStage_createModeCreateVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator, this, getTransformationMatrix(), getTransformationMatrixInverse(), m_bisSegment, m_bisRectangle, m_bisSurface);

        if(bSomethingWasDone) {
            // Compilation and property notifications happen only when the manager reports a
            // change.
            onVertexChanged(listOld);
        }
        return bSomethingWasDone;
    }

    /** @see RvDEItem
     * @param editContextManager item selected in the project tree
     * @param srcCanvas canvas on which user has clicked (or null)
     * @param me last mouse event information
     * @param mousePosPivotX x position of the pivot in canvas coordinates
     * @param mousePosPivotY y position of the pivot in canvas coordinates
     * @param clickedPoint coordinates of the clicked point when clicked on the canvas, else null
     * @param bIsAPointOfTheCloud boolean to indicate whether the picked vertex is part of a pointcloud
     * @param locator the nearest locator
     * @return "true" when something has been changed in the item
     * */
    @Override
    public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
    {
        PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
        boolean bSomethingWasDone;

        // Same pattern as vertex creation, except that the manager receives the project instead of
        // this item.
        bSomethingWasDone=m_vertexManagers.updateStructureAtGivenStage_createModeMoveVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator, getRelatedProject(), getTransformationMatrix(), getTransformationMatrixInverse(), m_bisSegment, m_bisRectangle, m_bisSurface);

        if(bSomethingWasDone) {
            onVertexChanged(listOld);
        }
        return bSomethingWasDone;
    }

    /** @see RvDEItem
     * @param editContextManager item selected in the project tree
     * @param srcCanvas canvas on which user has clicked (or null)
     * @param me last mouse event information
     * @param mousePosPivotX x position of the pivot in canvas coordinates
     * @param mousePosPivotY y position of the pivot in canvas coordinates
     * @param clickedPoint coordinates of the clicked point when clicked on the canvas, else null
     * @param bIsAPointOfTheCloud boolean to indicate whether the picked vertex is part of a pointcloud
     * @param locator the nearest locator
     * @return "true" when something has been changed in the item
     * */
    @Override
    public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
    {
        // Vertex modification needs the structure modification manager of the edit context;
        // without it the call changes nothing and returns false.
        RvConfigurationManager structureModificationManager= editContextManager!=null ? editContextManager.getStructureModificationManager() : null;

        if(structureModificationManager ==null) return false;
        PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
        boolean bSomethingWasDone;

        // Unlike the creation calls, this one also passes the closing flag, the inner cartesian
        // system and the currently selected calculated vertex.
        bSomethingWasDone=m_vertexManagers.updateStructureAtGivenStage_modificationVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator, getRelatedProject(), getTransformationMatrix(), getTransformationMatrixInverse(), m_bisSegment, m_bisRectangle, m_bisSurface, m_bCloseLine, m_cartesianInner, selectedCalculatedVertexIndex());

        if(bSomethingWasDone) {
            onVertexChanged(listOld);
        }
        return bSomethingWasDone;
    }

    protected void onVertexChanged(PM_Helper.PropertyList<Point3f> listOld){
        // Compiles the item for the VERTEX_TABLE change with the old table, then announces the
        // values the edit may have altered: length always, components for segments, area for
        // surfaces and both dimensions for rectangles.
        compileAndInformWorld(LineProperty.VERTEX_TABLE, listOld,true, false, false);

        dispatchPropertyChange(LineProperty.LENGTH, null);
        if(isSegment())dispatchPropertyChange(LineProperty.COMPONENTS,null);
        if(isSurface())dispatchPropertyChange(LineProperty.AREA,null);
        if(isRectangle())
        {
            dispatchPropertyChange(LineProperty.LENGTH_U,null);
            dispatchPropertyChange(LineProperty.LENGTH_V,null);
        }
    }

    /** @see RvDEItem
     * @param editContextManager item selected in the project tree
     * @param srcCanvas canvas on which user has clicked (or null)
     * @param me last mouse event information
     * @param mousePosPivotX x position of the pivot in canvas coordinates
     * @param mousePosPivotY y position of the pivot in canvas coordinates
     * @param clickedPoint coordinates of the clicked point when clicked on the canvas, else null
     * @param bIsAPointOfTheCloud boolean to indicate whether the picked vertex is part of a pointcloud
     * @param locator the nearest locator
     * @return "true" when something has been changed in the item
     * */
    @Override
    public boolean updateStructureAtGivenStage_modificationEdge(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
    {

        // Edge drags leave a line item unchanged and report false.
        boolean bSomethingWasDone=false;
        return bSomethingWasDone;
    }

    /**
     * Remove vertex i
     * @param i index of the point in the manipulated polygon
     */
    @Override
    public void removeVertex(RvEditContextManager editContextManager, int i,boolean bRecalculateShape)
    {
        // Rectangles and segments keep a fixed vertex count, so removal is refused.
        if(m_bisRectangle || m_bisSegment) return;
        // i is an interleaved global index; either slot of pair k removes calculated vertex k,
        // e.g. i = 5 removes vertex 2.
        int ind=vertexManagerIndex(i);
        int numVert = m_vertexManagers.nbCalculatedVertices();
        if(ind<0 || ind>=numVert)return;
        // At least two vertices must remain, so removal is refused at two or fewer.
        if(numVert<=2)return;
        PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
        m_vertexManagers.removeVertex(ind);
        onVertexChanged(listOld);
    }

    public void removeLastVertexIfRelevant()
    {
        // Same guards as removeVertex applied to the last vertex: a three-vertex polyline drops to
        // two, a two-vertex one is left alone.
        if(m_bisRectangle || m_bisSegment) return;
        int numVert= m_vertexManagers.nbCalculatedVertices();
        if(numVert<=2) return;
        PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
        m_vertexManagers.removeVertex(numVert-1);
        onVertexChanged(listOld);
    }

    /************************/
    /* Selection visual aid */
    /************************/
    /** @see app.deitem.RvDEItem */

    @Override
    public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
        // When the flag is set no satellite shapes are produced at all.
        if(m_bIgnoreLineLevelShapes)return null;
        if(canvas==null)return null;

        BranchGroup satelliteBG=new BranchGroup();
        Shape3D shp=null;
        RvDEItem userData=this;
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        RvEditMode.ActionType actionType =editContextManager.actionType;
        RvPickElem pickElem=null;

        boolean isSelected=this.isSelectedOrBelongsToSelectedAssembly();
        boolean isHovered=this.isHoveredOrBelongsToHoveredAssembly();

        // The best picked element is consulted only for a selected item in create mode or in the
        // default action, where it decides whether the surface uses its picked-face style.
        if(isSelected && (editContextManager==null || editContextManager.createModeIsOn() || actionType ==RvEditMode.ActionType.DEFAULT ))
        {
            pickElem=getSelectedBestElement();
        }
        // Edges are drawn for every line kind from the untransformed calculated vertices.
        RvLineItem.addLineShapes(satelliteBG,canvas, m_vertexManagers, m_bCloseLine, isSelected, isHovered, isPickable(), getBehaviorType(canvas.panel()), getBasisColor());
        // Two-vertex segments add their per-axis projection lines.
        if(m_bisSegment  && nbCalculatedVertices()==2) {
            RvSegmentSupportFields segmentSupportFields=new RvSegmentSupportFields(this);
            segmentSupportFields.addShape(satelliteBG,canvas, getBehaviorType(canvas.panel()), getBasisColor(), isSelected, isHovered);
        }
        else if(m_bisSurface){
            // A picked face switches the surface to the picked draw style.
            String paramDrawStyle= (pickElem!=null && pickElem.type== RvPickElem.ElemType.FACE)? "PICKED FACE" : "SURFACE";
            boolean bSetPickable=true;
            // Fewer than three vertices give no fillable polygon, so no surface shape is added.
            if(m_vertexManagers.nbCalculatedVertices()>=3)
            {
                Appearance app1=RvCanvas3D.getAppearanceInstance(paramDrawStyle, isSelected, isHovered, overridenTransparency(), getBehaviorType(canvas.panel()), null, getBasisColor(), canvas, true);
                shp=new Shape3D();
                RvGeometryManager.assignGeometryToShape(shp, getGeometryInstance());
                shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
                // The item is stored as user data so a pick on the surface resolves to this item.
                shp.setUserData(userData);
                shp.setPickable(bSetPickable);
                shp.setAppearance(app1);
                satelliteBG.addChild(shp);
            }
        }
        else if(selectedVertexIndex()!=-1)
        {
            // Lines that are neither segment nor surface get magnet support shapes for the
            // selected vertex, converted from its interleaved index to its calculated index.
            int selectedCalculatedVertexInd=globalVertexIndexToCalculatedVertexIndex(selectedVertexIndex());
            editContextManager.addMagnetSupportShapes_RvLineEigenVertexManagerModification(m_vertexManagers, selectedCalculatedVertexInd,m_bCloseLine, satelliteBG,getBasisColor(), canvas);
        }

//Transformation

        Mat4f matFromShapeToData=getCopyMatrixFromShapeToData();
        // The data-to-shape matrix is the inverse of the shape-to-data copy and places the
        // item-level magnet support shapes in the shape's frame.
        Mat4f matFromDataToShape=new Mat4f(matFromShapeToData);
        matFromDataToShape.invert();

        RvEditContextManager.addMagnetSupportShapes(satelliteBG, canvas, isSelected, isHovered, getBehaviorType(canvas.panel()), getBasisColor(), matFromDataToShape,getRelatedProject());

        return satelliteBG;
    }

    public static void addLineShapes(BranchGroup satelliteBG, RvCanvas3D canvas, RvLineEigenVertexManager vertexManagers, boolean bCloseLine, boolean isSelected, boolean isHovered, boolean isPickable, String behaviorType, Color basisCol){
        // Overload that draws the manager's untransformed calculated vertices.
        addLineShapes(satelliteBG,canvas,vertexManagers.getCopyVertices("CALCULATED VERTEX",null),bCloseLine,isSelected,isHovered,isPickable,behaviorType,basisCol);
    }

    public static void addLineShapes(BranchGroup satelliteBG, RvCanvas3D canvas, List<Point3f> calculatedVerticesLocal, boolean bCloseLine, boolean isSelected, boolean isHovered, boolean isPickable, String behaviorType, Color basisCol){

        // No canvas or no target group means there is nothing to draw into.
        if(canvas==null || satelliteBG==null) return;

        Shape3D shp=null;
        int nbCalculatedVertices= (calculatedVerticesLocal!=null)? calculatedVerticesLocal.size() : 0;
        if(nbCalculatedVertices <= 0) return;

        // A single vertex draws nothing; two or more draw one line shape per edge.
        if(nbCalculatedVertices > 1) //Polylignes
        {
            // les segments
            for(int i=0; i<nbCalculatedVertices-1+((bCloseLine)? 1:0); i++) //On peut aller 1 fois (vers 0) plus loin que la fin si c'est fermé
            {
                // Edge i joins vertices i and (i+1) mod n, so a closed line of four vertices draws
                // 0-1, 1-2, 2-3 and the closing edge 3-0.
                Point3f P1=calculatedVerticesLocal.get(i);
                Point3f P2=calculatedVerticesLocal.get((i+1)%nbCalculatedVertices);
                String edgeType ="";

                shp = RvDEItemHelper.getShapeLineAsLineArray(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z,basisCol, edgeType,isPickable,  0.0f, false, canvas, isSelected, isHovered, behaviorType);

                if(shp!=null) satelliteBG.addChild(shp);
                else Rvlog.logger.error("shp is null");
            }
        }
    }

    public List<RvArrayPoint3f> getHolesCopy(boolean bInLocalSystem)
    {
        // An item without holes returns null rather than an empty list.
        if(m_vertexManagers==null || m_vertexManagers.nbHoles()==0) return null;

        // A null matrix keeps local coordinates; otherwise each hole is transformed to the data
        // system.
        Mat4f mtxToApply=(bInLocalSystem)? null : getTransformationMatrixByRef();
        List<RvArrayPoint3f> holes=new ArrayList<>();
        for(int i=0; i<m_vertexManagers.nbHoles(); i++)
        {
            holes.add(new RvArrayPoint3f(m_vertexManagers.getHoleCopyVertices(i, mtxToApply)));
        }
        return holes;
    }



    public void addHole_DUM(RvArrayPoint3f hole)
    {
        m_vertexManagers.addHole_DUM(hole);
    }

    public void setContourAndHoles_DUM(ArrayList<RvArrayPoint3f> contourAndHoles)
    {
        // The whole list, contour and holes together, is handed to the manager's list setter.
        m_vertexManagers.setGeometry_DUM(contourAndHoles);
    }

    /************/
    /* Shapes   */
    /************/

    /**
     * @return mesh node representing this item's geometry
     */
    @Override
    public Object createGeometryInstance() {
        return createGeometryInstance(m_bisSurface,m_vertexManagers);
    }

    public static Object createGeometryInstance(boolean bisSurface, RvLineEigenVertexManager vertexManagers){
        // Only surfaces produce a geometry instance; other lines are drawn as edges only.
        if(!bisSurface || vertexManagers==null) return null;

        Object geomInstance=null;
        List<Point3f> calculatedVertices=vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
        // Fewer than three vertices cannot be triangulated.
        if(calculatedVertices==null || calculatedVertices.size()<3) return null;

        // Holes are copied in local coordinates and triangulated together with the contour.
        if(vertexManagers.nbHoles()!=0)
        {
            List<RvArrayPoint3f> holes=new ArrayList<>();
            for(int i=0; i<vertexManagers.nbHoles(); i++)
            {
                holes.add(new RvArrayPoint3f(vertexManagers.getHoleCopyVertices(i, null)));
            }
            geomInstance= RvGeometryManager.getTriangulatedPolygon(calculatedVertices, holes);
        }else
        {
            geomInstance=RvGeometryManager.getTriangulatedPolygon(calculatedVertices, null);
        }
        return geomInstance;
    }

    public Vector3d getAxes() {
        // Uses the first two calculated vertices in the common system; fewer than two give a zero
        // vector.
        List<Point3d> calculatedVertices = getCopyVerticesInCommonSystem("CALCULATED VERTEX");
        if(calculatedVertices==null || calculatedVertices.size()<2) return new Vector3d();

        Point3d ptTop=calculatedVertices.get(0);
        Point3d ptBottom=calculatedVertices.get(1);
        Vector3d disp=new Vector3d();
        // The vector always points toward increasing y: vertices (0,5,0) and (1,2,0) give (-1,3,0)
        // in either order. Equal heights give vertex 1 minus vertex 0.
        if(ptTop.y>ptBottom.y) {
            disp.set(ptTop);
            disp.sub(ptBottom);
        }
        else
        {
            disp.set(ptBottom);
            disp.sub(ptTop);
        }
        return disp;
    }

    /** @see app.deitem.RvDEItem */
    @Override
    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
    {
        RvSelectionManager selectionManager=RvSelectionManager.getCurrent();
        boolean bIsEditable=isCurrentlyEditable(canvas.panel(), false, true);
        // Overlay labels work in the common system through the inner-to-common matrix.
        Mat4d matRelativeToCommon=getInnerToCommonMatrix();

        int nbPts=nbCalculatedVertices();
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

        boolean isSelected= isSelected();

        // Measurement labels appear only for a selected item with at least two vertices.
        if(isSelected && nbPts >1)
        {
            // Vertex markers are hidden while the mouse is dragged or when the item suppresses
            // them.
            if(!m_bIgnoreLineLevelOverlayVertices && !editContextManager.mouseIsDragged)
            {
                m_vertexManagers.drawOverlay(canvas, draw, matRelativeToCommon, selectedCalculatedVertexIndex(), getBasisColor(), bIsEditable);	//vertices, segments and magnet icons calculated polygon
            }
            List<Point3d> calculatedVertices=getCopyVerticesInCommonSystem("CALCULATED VERTEX");

            // Non-rectangles label every edge length, the offset between each calculated vertex
            // and its real counterpart, and the closing edge when closed.
            if(!m_bisRectangle)	//mode polyligne
            {
                for(int i=0; i<nbPts-1; i++)
                {
                    RvUtilJava2D.drawDistanceInfo(calculatedVertices.get(i), calculatedVertices.get(i+1), 0.01, Color.white, canvas, draw);
                }
                if(m_bDisplayRealVertices)
                {
                    List<Point3d> realVertices=getCopyVerticesInCommonSystem("REAL VERTEX");

                    for(int i=0; i<nbPts; i++)
                    {
                        // Vertices without a real counterpart are null in the list and get no
                        // offset label.
                        if(realVertices.get(i)!=null) {
                            RvUtilJava2D.drawDistanceInfo(calculatedVertices.get(i), realVertices.get(i), 0.01, Color.white, canvas, draw);
                        }
                    }
                }
                if(m_bCloseLine) RvUtilJava2D.drawDistanceInfo(calculatedVertices.get(calculatedVertices.size()-1), calculatedVertices.get(0), 0.01, Color.white, canvas, draw);
            }else  //Rectangle
            {
                // A rectangle labels only the two edges meeting at the corner nearest the camera,
                // (i+1) mod 4 and (i+3) mod 4, so corner 0 labels its edges to corners 1 and 3.
                if(nbPts==4)
                {
                    Point3d C=canvas.getCameraCoordinates(null);
                    int closestPointIndex=-1;
                    double d2;
                    double dist2Min=Double.POSITIVE_INFINITY;

                    for(int i=0; i<4; i++)
                    {
                        // Null corners count as infinitely far, so they are never chosen.
                        d2=(calculatedVertices.get(i)!=null)? RvUtilGeom.distanceCarree( C,calculatedVertices.get(i)) : Double.POSITIVE_INFINITY;
                        if(d2<dist2Min)
                        {
                            dist2Min=d2;
                            closestPointIndex=i;
                        }
                    }
                    if(closestPointIndex!=-1)
                    {
                        RvUtilJava2D.drawDistanceInfo(calculatedVertices.get(closestPointIndex), calculatedVertices.get((closestPointIndex+1)%4), 0.01, Color.white, canvas, draw);
                        RvUtilJava2D.drawDistanceInfo(calculatedVertices.get(closestPointIndex), calculatedVertices.get((closestPointIndex+3)%4), 0.01, Color.white, canvas, draw);
                    }
                }
                if(m_bDisplayRealVertices)
                {
                    List<Point3d> realVertices=getCopyVerticesInCommonSystem("REAL VERTEX");

                    for(int i=0; i<nbPts; i++)
                    {
                        if(realVertices.get(i)!=null) {
                            RvUtilJava2D.drawDistanceInfo(calculatedVertices.get(i), realVertices.get(i), 0.01, Color.white, canvas, draw);
                        }
                    }
                }
            }

            // The selected vertex, converted to its calculated index, also shows its coordinates
            // in the current coordinate system.
            if(selectedVertexIndex()!=-1 && selectedVertexIndex()<nbVertices())
            {
                int		selectedCalcVertexInd=globalVertexIndexToCalculatedVertexIndex(selectedVertexIndex());

                if(selectedCalcVertexInd!=-1 && selectedCalcVertexInd<calculatedVertices.size()) {
                    Point3d P=calculatedVertices.get(selectedCalcVertexInd);
                    if(P!=null) RvUtilJava2D.drawCoordinatesInfo(P, null, selectionManager.getCopyCurrentCoordinateSystem(), paramDraw2D(RvAppState.ElementStatus.SELECTED), canvas, draw);
                }
            }
        }

        // Selected two-vertex segments add their per-axis projection labels.
        if(m_bisSegment  && isSelected && nbCalculatedVertices()==2) {
            RvSegmentSupportFields segmentSupportFields=new RvSegmentSupportFields(this);
            if(segmentSupportFields.isValid)segmentSupportFields.drawOverlay(canvas,draw,matRelativeToCommon);
        }

        //Action de l'utilisateur
        RvConfigurationManager structureModificationManager= editContextManager!=null ? editContextManager.getStructureModificationManager() : null;
        // The in-progress action indicator is drawn only for the item the edit context is working
        // on.
        if(editContextManager.concernedDENode()==this && structureModificationManager !=null)
        {//indicateur d'action en cours
            String currAction=(structureModificationManager !=null)? (String)structureModificationManager.getConfigurationItem("ACTION") : null;
            if(currAction!=null)switch(currAction)
            {
                // While a vertex is moved in its plane, an arc is drawn at the pivot between its
                // two neighbours, with a radius of half the shorter adjacent edge.
                case "MOVE VERTEX IN PLANE":	 //Cercle de coupe
                    int pivotInd= structureModificationManager.getInt("PIVOT VERTEX INDEX",-1);
                    int nbVertices=m_vertexManagers.nbCalculatedVertices();
                    // Rectangles draw no arc, and open lines skip their two end vertices, which
                    // have only one neighbour.
                    if(!m_bisRectangle && (m_bCloseLine || (pivotInd!=0 && pivotInd!=nbVertices-1)))
                    {
                        List<Point3d> calculatedVertices=getCopyVerticesInCommonSystem("CALCULATED VERTEX");
                        // Neighbour indices wrap around: pivot 0 of a closed five-vertex line uses
                        // vertices 4 and 1.
                        int indBefore=pivotInd-1;
                        if(indBefore<0)indBefore+=nbVertices;
                        int indAfter=pivotInd+1;
                        if(indAfter>=nbVertices)indAfter-=nbVertices;
                        Point3d P0=calculatedVertices.get(pivotInd);
                        Point3d P1=calculatedVertices.get(indBefore);
                        Point3d P2=calculatedVertices.get(indAfter);
                        double size=0.5*Math.min(RvUtilGeom.distance(P0, P1), RvUtilGeom.distance(P0, P2));
                        RvManipulatorManager.drawArcCercleOverlay(P0, P1, P2, size, Color.RED, null, canvas, draw);
                    }
                    break;
            }
        }

        // The base overlay is drawn last, on top of the line labels.
        this.superDrawOverlay( canvas, draw);
    }

    public void superDrawOverlay(RvCanvas3D canvas, Graphics2D draw)
    {
        // Lets callers draw only the base item overlay, bypassing the line labels of drawOverlay.
        super.drawOverlay( canvas, draw);
    }

    /*************/
    /*  reader   */
    /*************/

    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
    {
        // The vertex manager reads its own lines first; this method then scans the same lines for
        // the flags and the matrix.
        m_vertexManagers.instantiateInnerFieldsWithThisDescription(lines,siteStructure);
        // Flags start cleared, so a description without flag lines yields an open polyline.
        m_bCloseLine =false;
        m_bisSegment =false;
        m_bisSurface =false;
        m_bisRectangle =false;
        Matrices.Mat4f mtx=new Matrices.Mat4f();
        mtx.setIdentity();
        String tag,dataStr,locname="";
        for(String line : lines)
        {
            // Lines have the form TAG::value; a line without exactly one separator gets an empty
            // value.
            String[] tmpSplit=line.split("::");
            tag=tmpSplit[0];
            if(tmpSplit.length==2)dataStr=tmpSplit[1];	else	dataStr="";
            switch(tag)
            {
                case "CLOSED":
                    // Integer.parseInt is given the trimmed value, so the space written after "::"
                    // by getMyInnerDescription is accepted; only the value 1 sets a flag.
                    if(Integer.parseInt(dataStr.trim())==1) m_bCloseLine =true;
                    break;
                case "SEGMENT":
                    if(Integer.parseInt(dataStr.trim())==1) m_bisSegment =true;
                    break;
                case "SURFACE":
                    if(Integer.parseInt(dataStr.trim())==1) m_bisSurface =true;
                    break;
                case "RECTANGLE":
                    if(Integer.parseInt(dataStr.trim())==1) m_bisRectangle =true;
                    break;
                case "AXIS X":
                case "AXIS Y":
                case "AXIS Z":
                case "TRANSLATION":
                    // Axis and translation lines fill a matrix that starts as identity, so missing
                    // lines leave identity parts.
                    RvMatrixTransformation.feedMatrix(tmpSplit,mtx);
                    break;
            }
        }
        // Same normalization as doneCreating_DUM, except that the segment flag is kept as read
        // rather than derived from the vertex count.
        if(m_bisSurface)m_bCloseLine =true;
        if(m_bisRectangle)
        {
            m_bisSurface =true;
            m_bCloseLine =true;
        }
        // The transform is set before inner fields are computed because the outer bounding box
        // depends on it.
        setTransformationMatrix_DUM(mtx);
        calculateInnerFields();
        setFullyCreated(true);
    }

    @Override
    public List<String> getMyInnerDescription()
    {
        // Matrix lines come first, then the manager's vertex lines and finally the four flags; the
        // reader matches tags, not positions.
        List<String> lines=RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
        RvSiteStructure structure=getRelatedSiteStructure();
        List<String> vertexMgrDescription=m_vertexManagers.getMyDescriptionAsLines(structure);
        if(vertexMgrDescription!=null)lines.addAll(vertexMgrDescription);
        // Each flag is written as 1 or 0 after its tag, matching the reader's switch.
        lines.add("CLOSED:: "+((m_bCloseLine)? "1" : "0"));
        lines.add("SEGMENT:: "+((m_bisSegment)? "1" : "0"));
        lines.add("SURFACE:: "+((m_bisSurface)? "1" : "0"));
        lines.add("RECTANGLE:: "+((m_bisRectangle)? "1" : "0"));
        return lines;
    }

    /*************/
    /* Standards */
    /*************/


    @Override
    public void resumeGhostMode()
    {
        if(ghostMode())	setGhostMode(false);
    }

    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
    {
        // Checks run in order and the first match wins: an empty item needs a cloud point, and so
        // does a segment in the default action.
        if(nbVertices()==0) return true;
        if(m_bisSegment && editContextManager.actionType == RvEditMode.ActionType.DEFAULT ) return true;

        // An active axis constraint frees the point from the cloud even when Control is held.
        if(editContextManager.superConstraintOnAxisX() ) return false;
        if(editContextManager.superConstraintOnAxisY() ) return false;
        if(editContextManager.superConstraintOnAxisZ() ) return false;
        // Holding Control requests a cloud point; otherwise one is needed only in create mode.
        if(editContextManager.mouseEvent!=null && editContextManager.mouseEvent.isControlDown) return true;

        return editContextManager.createModeIsOn();

    }

    /**
     * Distance between this item's geometry and the given point in 3 dimensions
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     * @return the distance, or positive infinity when it cannot be calculated
     */
    @Override
    public double distanceToSigned_raw(double x, double y, double z) {
        // An item without vertices is infinitely far from any point.
        if(m_vertexManagers.nbCalculatedVertices()==0) return Double.POSITIVE_INFINITY;

        if(m_bisSurface) {
            // Surfaces need valid polygon parameters, which calculateInnerFields builds from three
            // or more vertices.
            if(m_polygonParamInner ==null || !m_polygonParamInner.isValid() ) return Double.POSITIVE_INFINITY;

            // The query point is moved into the local system with the inverse transform (w = 1, so
            // translation applies) and the local distance is scaled back by a single scale factor:
            // with scale 2 a local distance of 0.5 becomes 1.0.
            double xLocal=RvMatrixTransformation.getTransformedX(x, y, z, 1, getTransformationMatrixInverseByRef());
            double yLocal=RvMatrixTransformation.getTransformedY(x, y, z, 1, getTransformationMatrixInverseByRef());
            double zLocal=RvMatrixTransformation.getTransformedZ(x, y, z, 1, getTransformationMatrixInverseByRef());
            double d=m_polygonParamInner.distanceTo(xLocal, yLocal, zLocal);
            return  d*getTransformationScale();
        }

        // Lines measure to the polyline through their transformed vertices; the second element of
        // the result triple is the distance.
        List<Point3f> calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
        if(calculatedVertices==null) return Double.POSITIVE_INFINITY;

        RvTriplet<Integer, Double, Double> distResult=RvAlgoPolyline.getDistanceInfo(x, y, z, calculatedVertices);

        return (distResult!=null)? distResult.getSecond() : Double.POSITIVE_INFINITY;
    }

    /******************/
    /* Export OBJ 3D  */
    /******************/

    public BranchGroup getModel3DForExport()
    {
        BranchGroup bg=new BranchGroup();
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
        bg.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);

        List<Point3f> calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX",getTransformationMatrixByRef());

        // Lines are exported as cylinders along the transformed calculated vertices, with radius
        // lineRadiusFor3DExport.
        RvDEItemHelper.createLinesAsCylinders(bg, calculatedVertices, getBasisColor(), lineRadiusFor3DExport, 3, 0, "", false, false, false, null, false, false, "");
        return bg;
    }


    @Override
    public void write3D(RvWriterOBJ writer, Mat4d matDataToCS)
    {
        // A null matrix is passed on to the writer as null.
        Mat4d matDataToNatifReal=(matDataToCS!=null)? matDataToCS : null;

        // Surfaces are written from their compiled shape under their group's name; other lines
        // from the cylinder model.
        if(m_bisSurface)
        {
            RvDEItemShapeManager mgrShapeBG=createAndFillShapeManager(null, this);
            if(mgrShapeBG!=null && mgrShapeBG.itemBranchGroup!=null)
            {
                BranchGroup bg=mgrShapeBG.itemBranchGroup;

                if(bg!=null)
                {
                    try {
                        // Write errors are logged at debug level and do not propagate to the
                        // caller.
                        writer.writeNode(bg,getGroup().name(), matDataToNatifReal);
                    } catch(IOException e) {Rvlog.logger.debug(Rvlog.toString(e));}
                }
                mgrShapeBG=null;
            }
        }else  {
            try {

                BranchGroup bg=getModel3DForExport();
                if(bg!=null && bg.numChildren()>0)writer.writeNode(bg,  matDataToNatifReal);
                bg.removeAllChildren();
                bg=null;
            } catch ( InterruptedIOException e) {Rvlog.logger.debug(Rvlog.toString( e));}
            catch ( IOException e) {Rvlog.logger.debug(Rvlog.toString(e));}
        }

    }

    /************/
    /* Queries  */
    /************/

    /**
     * Intersection test between the given bounding box and that item
     * @return true if BB intersects this item, false otherwise
     * @param BB the bounding box to test
     */
    @Override
    public boolean intersects_raw(RvBoundingBox BB)
    {
        // Invalid boxes and empty items never intersect.
        if(!RvBoundingBox.isValid(BB))return false;
        if(m_vertexManagers.nbCalculatedVertices()==0) return false;

        List<Point3f> calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
        if(m_bisSurface) {
            // Surfaces are tested through the polygon parameters; other lines test the box against
            // their transformed edges, including the closing edge when closed.
            if(m_polygonParamInner==null ||  !m_polygonParamInner.isValid()) return false;
            return m_polygonParamInner.intersectsBoundingBox(BB);
        }else{

            return BB.intersects_raw(calculatedVertices, m_bCloseLine);
        }
    }

    /** @see RvDEItem */
    @Override
    public String type()
    {
        // The order of tests fixes the reported kind: animated metadata wins over every flag, and
        // a segment is named before a rectangle or polygon. These exact strings are also the keys
        // used by getHeadersCSV and feedSpecificFields.
        if (getMetadata("KEY_ANIMATED_OBJECT") != null)
            return "ANIMATED OBJECT";
        if(m_bisSegment) return "Segment";
        if(m_bisRectangle) return "Rectangle";
        if(m_bisSurface) return "Polygon";
        return "Polyline";
    }

    /** @see RvDEItem */
    @Override
    public String contextDependentType(){return type();}

    @Reflect
    @Override
    public String getTranslatedName()
    {
        // Same precedence as type().
        if(m_bisSegment) return getTranslatedNameForID(3420);
        if(m_bisRectangle) return getTranslatedNameForID(3422);
        if(m_bisSurface) return getTranslatedNameForID(3421);
        return super.getTranslatedName();
    }

    @Override
    public boolean abortFullCreation()
    {
        // Rectangles, segments and lines of up to two vertices are deleted outright; the return
        // value tells the caller whether that happened.
        boolean bMustDelete=(m_bisRectangle || m_bisSegment || nbCalculatedVertices()<=2);
        if(bMustDelete)
        {
            appState().deleteItemForced(this);
        }else{
            // Otherwise the last vertex is dropped, a surface's normal is turned toward the eye,
            // inner fields and shape are refreshed, a structure event is fired and the item is
            // reselected.
            m_vertexManagers.removeLastVertex();
            if(m_bisSurface)flipNormalTowardEye(IRvProject.common2Data(RvEditContextManager.getCurrent().getLastEye(),getRelatedProject()));
            calculateInnerFields();
            makeShapeObsolete();

            fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
            RvSelectionManager.getCurrent().selectElement(this);
        }
        return bMustDelete;
    }

    @Override
    public int nbPoints3DHR(){return m_vertexManagers.nbCalculatedVertices();}

    @Override
    public int nbTriangles3DHR()
    {
        if(!m_bisSurface)return 0;
        // A polygon of n vertices counts as n - 2 triangles, 3 for a pentagon, never below 0;
        // holes are not counted.
        return Math.max(m_vertexManagers.nbCalculatedVertices()-2,0);
    }

    @Override
    public int nbPoints3DInShape(){return m_vertexManagers.nbCalculatedVertices();}

    @Override
    public int nbTriangles3DInShape()
    {
        if(!m_bisSurface)return 0;
        return Math.max(m_vertexManagers.nbCalculatedVertices()-2,0);
    }
    /** @see RvDEItem */
    @Override
    public int classId(){return classId;}

    @Override
    public void insertVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d vertex, Vector3d clickedDirection, int i, RvLocator locator, boolean bRecalculateShape)
    {
        // Rectangles and segments keep a fixed vertex count, and a null point inserts nothing.
        if(m_bisRectangle)return;
        if(m_bisSegment) return;
        if(vertex==null) return;
        PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
        Mat4f myMtx=getTransformationMatrix();
        Mat4f myMtxInverse=getTransformationMatrixInverse();

        // An empty slot is opened at calculated index i before its coordinates are set, so i = n
        // appends.
        m_vertexManagers.addVertex(i);

        // The point and click direction arrive in the common system and are converted to the data
        // system; the manager then uses the transform and its inverse to store the vertex locally.
        Point3d vertexInDataSystem=IRvProject.common2Data(vertex,getRelatedProject());
        Vector3d clickedDirectionInDataSystem=IRvProject.common2Data(clickedDirection,getRelatedProject());
        m_vertexManagers.setVertexCoordinates(editContextManager, i, myMtx, myMtxInverse, clickedDirectionInDataSystem, vertexInDataSystem, true, m_bisSurface, m_bisRectangle, appState(), (locator!=null)? locator.name() : null,getRelatedProject());

        onVertexChanged(listOld);
    }

    @Override
    public void addVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d pt, Vector3d clickedDirection, RvLocator locator, boolean bRecalculateShape)
    {
        // Appends by inserting at the current vertex count.
        insertVertex(editContextManager, canvas, pt, clickedDirection, nbCalculatedVertices(), locator, bRecalculateShape);
    }

    @Override
    public void setInsertVertexMode(boolean val){	m_bInsertVertexModeIsOn=val;	}

    private  List<Point3d> getCopyVerticesInCommonSystem(String key)
    {
        // Null on an empty item.
        if(m_vertexManagers.nbCalculatedVertices()==0) return null;

        Mat4d mtx= getInnerToCommonMatrix();

        List<Point3d> lst=new ArrayList<>();
        Point3f P;
        Point3d PinCommon;
        for(int i=0; i<m_vertexManagers.nbCalculatedVertices(); i++)
        {
            // Reads local coordinates and keeps null entries, so list positions stay equal to
            // calculated indices even when a real vertex is missing; the loop runs over the
            // calculated count for both keys.
            P=m_vertexManagers.getCopyVertex(key, i, null);	//le transformer vers le common system pour ça faut un pt3d

            if(P==null) lst.add(null);
            else
            {
                PinCommon=new Point3d(P);
                mtx.transform(PinCommon);
                lst.add(PinCommon);
            }
        }
        return lst;
    }

    /**
     * Finds the segment closest to the mouse position on screen
     * @param mouseX current mouse position
     * @param mouseY current mouse position
     * @param localRefToVW local transformation applied on the item
     * @param canvas 3d canvas on which the calculation is done
     * @return the closest segment index
     */
    @Override
    public int getClosestSegmentIndexOnScreen(int mouseX, int mouseY,Transform3D localRefToVW, RvCanvas3D canvas)
    {
        List<Point3d> calculatedVertices=getCopyVerticesInCommonSystem("CALCULATED VERTEX");
        if(calculatedVertices==null) return -1;

        double distMin=Double.POSITIVE_INFINITY;
        int indMin=-1;

        // Edge i runs from vertex i to (i+1) mod n; the last index is the closing edge and is
        // tested only when the line is closed.
        for(int i=0; i<nbCalculatedVertices(); i++) {

            boolean bProceed=true;
            if(i==nbCalculatedVertices()-1 && ! m_bCloseLine)
            {
                bProceed=false;		//Il ne faut pas tester le dernier s'il n'est pas fermé puisque indMin+1 n'existe pas
            }
            if(bProceed){
                Point3d P1=calculatedVertices.get(i);
                Point3d P1_VW =new Point3d(P1.x, P1.y, P1.z);
                localRefToVW.transform(P1_VW);
                // Both ends go through localRefToVW and the canvas projection, so the distance is
                // measured on screen from the mouse to the projected edge.
                Point2d P1ProjImagePlate=canvas.get3DTo2DPoint(P1_VW);

                Point3d P2=calculatedVertices.get((i+1)% nbCalculatedVertices() );
                Point3d  P2_VW =new Point3d(P2.x, P2.y, P2.z);
                localRefToVW.transform(P2_VW);
                Point2d P2ProjImagePlate=canvas.get3DTo2DPoint(P2_VW);

                final double dist = RvAlgoSegment.distanceAuSegment(mouseX, mouseY, P1ProjImagePlate, P2ProjImagePlate);
                if(dist<distMin) {
                    distMin=dist;
                    indMin=i;
                }
            }
        }
        // Stays -1 when no edge was tested, e.g. an open line of a single vertex.
        return indMin;
    }

    /** @see RvDEItem */
    @Override
    public int getClosestNextPointIndexOnScreen(Point3d pointCoordsVW, Transform3D localRefToVW,RvCanvas3D canvas)
    {
        // Returns the calculated index at which a new vertex would be inserted near the given
        // point.
        Point2d pointProjImagePlate=canvas.get3DTo2DPoint(pointCoordsVW);

        int closestSegmentInd=getClosestSegmentIndexOnScreen((int)pointProjImagePlate.x, (int)pointProjImagePlate.y, localRefToVW, canvas);

        List<Point3d> calculatedVertices=getCopyVerticesInCommonSystem("CALCULATED VERTEX");
        if(calculatedVertices==null) return -1;

        int index=-1;
        // No edge found gives index n-1.
        if(closestSegmentInd==-1)
        {
            index = nbCalculatedVertices()-1;
        }
        else if(closestSegmentInd==(nbCalculatedVertices()-2))
        {
            // When the nearest edge is the last edge of an open line, a position result of 1
            // appends at n; any other result inserts at n-1, before the last vertex.
            int posInfo= RvAlgoSegment.positionParRapportAuSegment(pointCoordsVW, calculatedVertices.get(closestSegmentInd), calculatedVertices.get(closestSegmentInd+1));

            if(posInfo== 1) index = nbCalculatedVertices();
            else
            {
                index = nbCalculatedVertices()-1;
            }
        }
        else index =  closestSegmentInd+1;
        // Other edges insert right after their start vertex: nearest edge 1 gives index 2.
        return index;
    }

    /**
     * Magnetize point on vertexes
     * @param pickedPointMgr the picking manager
     */
    @Override
    public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr)
    {
        List<Point3d> calculatedVertices=getCopyVerticesInCommonSystem("CALCULATED VERTEX");

        // Snapping uses the edges in the common system, including the closing edge when closed.
        return pickedPointMgr.magnetizeOnLine(calculatedVertices, m_bCloseLine);
    }

    @Override
    public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye,double distanceThresholdPix )
    {
        List<Point3d> calculatedVertices=getCopyVerticesInCommonSystem("CALCULATED VERTEX");
        if(calculatedVertices==null) return -1;

        int ind=RvCanvas3DHelper.getHoveredEdgeIndex(mouseX, mouseY, calculatedVertices, null, m_bCloseLine, canvas, distanceThresholdPix);

        return ind;
    }

    @Override
    public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
    {
        List<Point3d> calculatedVertices=getCopyVerticesInCommonSystem("CALCULATED VERTEX");
        if(calculatedVertices==null) return -1;
        int hoveredCalculatedVertexIndex=RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, calculatedVertices, null, canvas, distanceThresholdPix);
        if(hoveredCalculatedVertexIndex==-1) return -1;
        // Hover works in calculated indices and is returned as the odd global index 2k+1.
        return calculatedVertexIndexToGlobalVertexIndex(hoveredCalculatedVertexIndex);
    }

    @Override
    public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eyeInCommonSystem, double distanceThresholdPix)
    {
        // Only surfaces have a face, and the ray cast needs the polygon parameters.
        if(!m_bisSurface || m_polygonParamInner==null)return -1;

        Pair<Point3d, Vector3d> eyeDirInner=getEyeDirInInnerSystem(mouseX, mouseY,  canvas);
        IRvMutableSpatialIndexingRecord surfel = m_polygonParamInner.getRayCastedSurfaceElement_raw(eyeDirInner.getKey(), eyeDirInner.getValue(),false, Double.POSITIVE_INFINITY);
        // A surface has a single face, so any hit returns 0.
        return (surfel==null)? -1 : 0;
    }

    /****************/
    /*     CSV      */
    /****************/

    /**
     * @return Map.Entry which maps Enum property to String (column title)
     */
    @Override
    public Map<IProperty, String> getHeadersCSV() {
        // Columns are added per kind using the type() strings; an animated object adds none.
        Map<IProperty, String> vHeaders = super.getHeadersCSV();
        switch (type()) {
            case "ANIMATED OBJECT":
                break;
            case "Segment":
                vHeaders.put(LineProperty.VERTEX1_X, RvTranslation.getString("Items.ttc.Pt1X"));
                vHeaders.put(LineProperty.VERTEX1_Y, RvTranslation.getString("Items.ttc.Pt1Y"));
                vHeaders.put(LineProperty.VERTEX1_Z, RvTranslation.getString("Items.ttc.Pt1Z"));
                vHeaders.put(LineProperty.VERTEX2_X, RvTranslation.getString("Items.ttc.Pt2X"));
                vHeaders.put(LineProperty.VERTEX2_Y, RvTranslation.getString("Items.ttc.Pt2Y"));
                vHeaders.put(LineProperty.VERTEX2_Z, RvTranslation.getString("Items.ttc.Pt2Z"));
                vHeaders.put(LineProperty.LENGTH, RvTranslation.getString("Items.ttc.LinearLength"));
                vHeaders.put(LineProperty.LENGTH_U, RvTranslation.getString("Items.ttc.Longueur"));
                vHeaders.put(LineProperty.LENGTH_V, RvTranslation.getString("Items.ttc.Largeur"));
                vHeaders.put(LineProperty.LENGTH_W, RvTranslation.getString("Items.ttc.Hauteur"));
                break;
            case "Rectangle":
                vHeaders.put(LineProperty.LENGTH_U, RvTranslation.getString("Items.ttc.Longueur"));
                vHeaders.put(LineProperty.LENGTH_V, RvTranslation.getString("Items.ttc.Largeur"));
                vHeaders.put(LineProperty.AREA, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface"));
                break;
            case "Polygon":
                vHeaders.put(LineProperty.NUM_POINTS, RvTranslation.getString("Items.ttc.NbPoints"));
                vHeaders.put(LineProperty.AREA, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface"));
                break;
            case "Polyline":
                vHeaders.put(LineProperty.NUM_POINTS, RvTranslation.getString("Items.ttc.NbPoints"));
                vHeaders.put(LineProperty.LENGTH, RvTranslation.getString("Items.ttc.LinearLength"));
                break;
        }
        return vHeaders;
    }

    @Override
    public Map<IProperty, String> getValuesAsMapStrings() {
        Map<IProperty, String> vValues = super.getValuesAsMapStrings();
        // Animated objects keep only the base values.
        if(!type().equals("ANIMATED OBJECT")) {
            feedSpecificFields(vValues);
        }
        return vValues;
    }

    /*************************/
    /*   Export text file   */
    /***********************/

    /**
     * @see RvDEItem
     */
    @Override
    public RvTranslation[] getExportFileHeaderTXT(){
        // Length columns are labelled with the short name of the current length unit.
        String unit = Measurable.LENGTH_GENERIC.getCurrent().shortTranslatedName();
        return ArrayUtils.addAll(super.getExportFileHeaderTXT(), new RvTranslation[]{
                new RvNonTranslation("i"),
                new RvTranslation("RvLineItem.ttc.pointX", unit),
                new RvTranslation("RvLineItem.ttc.pointY", unit),
                new RvTranslation("RvLineItem.ttc.pointZ", unit),
                new RvTranslation("RvLineItem.ttc.length", unit)
        });
    }

    @Override
    public boolean canExportAsTXT() {
        // Segments and rectangles are excluded from text export.
        if(isSegment() || isRectangle()) return false;
        return true;
    }

    @Override
    public void exportHeaderTXT(BufferedWriter writerTXT) throws IOException {
        super.exportHeaderTXT(writerTXT);
    }

    /**
     * Get formatted object value, used for export text file panel.
     * @param prop property to retrieve
     * @return formatted object value
     */
    @Deprecated
    @Override
    public String printValue(IProperty prop, ILineWriter writer) {
        LineProperty propLine = prop.as(LineProperty.class);
        if(propLine == null)
            return super.printValue(prop,writer);
        // Stays "null" when the table value has an unexpected form.
        String sValue = "null";
        switch(propLine) {
            case START_VERTEX:
            case END_VERTEX:
                sValue = printTupleReal(propLine);
                break;
            case VERTEX_TABLE:
                Measurable eMable = Measurable.LENGTH_GENERIC;
                IRvUnit unit = eMable.getCurrent();
                UnitOfLength meter = UnitOfLength.METRE;
                // The table read through getValue holds transformed vertices.
                Object o = getValue(LineProperty.VERTEX_TABLE);
                if(o instanceof PM_Helper.ListAction) {
                    PM_Helper.ListAction action = (PM_Helper.ListAction) o;
                    @SuppressWarnings("unchecked")
                    PM_Helper.PropertyList<Point3f> table = (PM_Helper.PropertyList<Point3f>) action.value();
                    List<String> vLine = new ArrayList<>();
                    for(int i=0; i<table.size(); i++){
                        Point3f pMotor = table.get(i);
                        Tuple3 pReal = RvTransformations.providerToGUI(TupleProperty.POINT3,pMotor,getRelatedProject(),null);
                        String sPoint = RvUtilFrom.toStringTupleUnits(pReal, eMable, "\t", false);
                        // One tab-separated row per vertex: 1-based index, converted coordinates,
                        // and the distance from the previous vertex converted from metres to the
                        // current unit, 0 for the first row.
                        vLine.add(String.format("%d\t%s\t%s",
                                i+1, sPoint, (i==0)? 0 : unit.printNumberOnly(unit.convertFrom(RvUtilGeom.distance(table.get(i-1),pMotor),meter))
                        ));
                    }
                    sValue = "\n" + String.join("\n", vLine);
                }
                break;
            default:
                // Unknown line properties are logged but still printed from getValue.
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".printValue("+prop+")");
                o = getValue(prop);
                if(o != null)
                    sValue = o.toString();
                break;
        }
        // The result is the property name, the writer's key/value delimiter, then the value.
        return new StringBuilder(prop.toString()).append(writer.getDelimKeyVal()).append(sValue).toString();
    }

    @Override
    public void exportBodyTXT(BufferedWriter writerTXT) throws IOException {
        super.exportBodyTXT(writerTXT);
        Measurable eMable = Measurable.LENGTH_GENERIC;
        IRvUnit unit = eMable.getCurrent();
        Object o = getValue(LineProperty.VERTEX_TABLE);
        if(o instanceof PM_Helper.ListAction) {
            PM_Helper.ListAction action = (PM_Helper.ListAction) o;
            @SuppressWarnings("unchecked")
            PM_Helper.PropertyList<Point3f> table = (PM_Helper.PropertyList<Point3f>) action.value();
            // The point list starts with a count line such as "$LIST_POINTS=3", followed by one
            // row per vertex in the same layout as printValue.
            writerTXT.write("$LIST_POINTS="+Integer.toString(table.size()) + "\n");
            List<String> vLine = new ArrayList<>();
            for(int i=0; i<table.size(); i++){
                Point3f pMotor = table.get(i);
                Tuple3 pReal = RvTransformations.providerToGUI(TupleProperty.POINT3,pMotor,getRelatedProject(),null);
                String sPoint = RvUtilFrom.toStringTupleUnits(pReal, eMable, "\t", false);
                // Distances are taken between transformed vertices in metres and then converted.
                String dist = (i==0)? "0" : unit.printNumberOnly(unit.convertFrom(RvUtilGeom.distance(table.get(i-1),pMotor), UnitOfLength.METRE));
                vLine.add(String.format("%d\t%s\t%s",
                        i+1, sPoint, dist
                ));
            }
            writerTXT.write(String.join("\n", vLine)+"\n");
        }
    }


    /** feed fields for report export */
    @Deprecated
    protected Map<IProperty,String> feedSpecificFields(Map<IProperty,String> vValues) {
        switch (type()) {
            case "Polyline" :
                // Values are filled per kind using the type() strings; kinds not listed add
                // nothing.
                RvUtilFormat.addStringMapExport(LineProperty.NUM_POINTS, nbCalculatedVertices(), vValues);
                RvUtilFormat.addStringMapExport(LineProperty.LENGTH, getTotalLength(), vValues);
                break;
            case "Polygon" :
                RvUtilFormat.addStringMapExport(LineProperty.NUM_POINTS, nbCalculatedVertices(), vValues);
                RvUtilFormat.addStringMapExport(LineProperty.AREA, area(), vValues);
                break;
            case "Rectangle" :
                RvUtilFormat.addStringMapExport(LineProperty.AREA, area(), vValues);
                RvUtilFormat.addStringMapExport(LineProperty.LENGTH_U, getDimensionU(false), vValues);
                RvUtilFormat.addStringMapExport(LineProperty.LENGTH_V, getDimensionV(false), vValues);
                break;
            case "Segment" :
                RvUtilFormat.addStringMapExport(LineProperty.LENGTH, getTotalLength(), vValues);
                // Segment axis lengths are added only when the segment helper is valid.
                RvSegmentSupportFields ssf=new RvSegmentSupportFields(this);
                if(ssf.isValid) {
                    Vector3d axisLength =ssf.getAxisLength(getInnerToCommonMatrix());
                    RvUtilFormat.addStringMapExport(LineProperty.LENGTH_U, axisLength.x, vValues);
                    RvUtilFormat.addStringMapExport(LineProperty.LENGTH_V, axisLength.y, vValues);
                    RvUtilFormat.addStringMapExport(LineProperty.LENGTH_W, axisLength.z, vValues);
                }
                // Segment end coordinates come from the transformed vertices converted to GUI
                // coordinates.
                List<Point3f> calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
                Tuple3 pReal= RvTransformations.providerToGUI(TupleProperty.POINT3, calculatedVertices.get(0),getRelatedProject(),null);
                RvUtilFormat.addStringMapExport(LineProperty.VERTEX1_X, pReal.xd(), vValues);
                RvUtilFormat.addStringMapExport(LineProperty.VERTEX1_Y, pReal.yd(), vValues);
                RvUtilFormat.addStringMapExport(LineProperty.VERTEX1_Z, pReal.zd(), vValues);
                pReal= RvTransformations.providerToGUI(TupleProperty.POINT3, calculatedVertices.get(1),getRelatedProject(),null);
                RvUtilFormat.addStringMapExport(LineProperty.VERTEX2_X, pReal.xd(), vValues);
                RvUtilFormat.addStringMapExport(LineProperty.VERTEX2_Y, pReal.yd(), vValues);
                RvUtilFormat.addStringMapExport(LineProperty.VERTEX2_Z, pReal.zd(), vValues);
                break;
        }
        return vValues;
    }

    public double getTotalLength()
    {
        // Sums the edge lengths of the transformed vertices and adds the closing edge when closed:
        // a closed square of side 2 gives 8, an open one 6. Fewer than two vertices give 0.
        List<Point3f> calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
        if(calculatedVertices==null || calculatedVertices.size()<2) return 0;
        double totalLength=0;
        for(int i=0; i<calculatedVertices.size()-1; i++)
        {
            totalLength+=(double)RvUtilGeom.distance(calculatedVertices.get(i), calculatedVertices.get(i+1));
        }
        if(m_bCloseLine) totalLength+=(double)RvUtilGeom.distance(calculatedVertices.get(calculatedVertices.size()-1),calculatedVertices.get(0)) ;
        return totalLength;
    }


    public void extrude()
    {
        extrude(null);
    }

    @Override
    public RvDEItem extrude(Object parentComponent)
    {
        // The dialog asks for a height for surfaces and for a diameter for other lines.
        RvTranslation label=(isSurface())? new RvTranslation("RvLineItem.ttc.extrudeDialogHeight") : new RvTranslation("RvLineItem.ttc.extrudeDialogDiameter");
        RvTranslation title=new RvTranslation("RvLineItem.ttc.extrudeDialog.title");
        RvAppState appState=appState();
        Component parent=(parentComponent instanceof Component)?(Component) parentComponent : null;

        // Default value 1; cancelling returns null, as does an inadmissible value after a message.
        RvFloatFieldDialog dialog=new RvFloatFieldDialog(appState().getApplicationFrame(), parent,1f, title, label);
        dialog.setVisible(true);

        if(!dialog.statusIsOk())return null;
        if(!dialog.isValueAdmissible())
        {
            JOptionPane.showMessageDialog(appState().getApplicationFrame(),RvTranslation.getString("RvLineItem.ttc.extrudeDialog.invalid"));
            return null;
        }
        float dialogvalue=dialog.getValue();
        // A zero value is rejected with a message, since it gives no height and no diameter.
        if(dialogvalue==0)
        {
            JOptionPane.showMessageDialog(appState().getApplicationFrame(),RvTranslation.getString("RvLineItem.ttc.extrudeDialog.zero"));
            return null;
        }
        RvDEItem newItem=null;

        if(isSurface())
        {
            double height=dialogvalue;
            // Surfaces are extruded by the signed height.
            newItem=RvDEItemHelper.createExtruded(this,height,appState);
        }
        else {
            // Other lines ignore the sign and get a tube of half the value as radius along their
            // transformed vertices: -0.4 gives radius 0.2.
            if(dialogvalue<0f)dialogvalue=Math.abs(dialogvalue);
            float radius=0.5f*dialogvalue;
            List<Point3f> calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
            newItem=new RvGenericTubeItem(appState(),getRelatedProject());
            ((RvGenericTubeItem) newItem).setGeometry_DUM(calculatedVertices, radius);
        }
        if(newItem==null ) return  null;

        // The new item takes the source's name, comments, hyperlink and site structure path, with
        // a fresh creation date that is also its last modification date.
        newItem.setDateCreation(new Date());
        newItem.setDateLastModified_DUM(newItem.dateCreation());
        newItem.name(getName(),false);
        if(appState!=null) newItem.setCreatorName(appState.userName());
        newItem.setComments(comments());
        newItem.setHyperlink(getHyperlink(),false);
        if(siteStructureNodePath()!=null)newItem.setSiteStructureNodePath(siteStructureNodePath(),true,false);
        RvDEItemGroup grp= getGroup();
        // Without a group of its own, the new item goes to the default group of the source's data
        // element.
        if(grp==null)grp= getRelatedDE().getDefaultGroup();
        getRelatedDE().processAddItem(newItem,grp.getGroupStructureNode());
        // The new item is completed and its shape invalidated after it is added to the group.
        newItem.doneCreating_DUM();
        newItem.makeShapeObsolete();


        // Listeners learn of the addition and the new item is selected and recorded before the
        // source item is deleted.
        grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED,grp.getGroupStructureNode(),false, newItem);
        RvSelectionManager.getCurrent().selectElement(newItem);

        // The item added.
        if(appState!=null) appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM,newItem);
        // Delete the source item
        if(appState!=null) appState.deleteItemForced(this);

        return newItem;
    }

    /**************************/
    /*        geometry        */
    /*************************/

    public double perimeter()
    {
        List<Point3f> calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
        // Two or fewer vertices give 0, so a two-vertex segment has a total length but no
        // perimeter.
        if(calculatedVertices==null || calculatedVertices.size()<=2) return 0;
        double perimeter=0;
        for(int i=0; i<calculatedVertices.size()-1; i++)
        {
            perimeter+=RvUtilGeom.distance( calculatedVertices.get(i), calculatedVertices.get(i+1) );
        }
        if(m_bCloseLine) perimeter+=RvUtilGeom.distance(calculatedVertices.get(calculatedVertices.size()-1),calculatedVertices.get(0)) ;
        return perimeter;
    }

    public double area()
    {
        // Non-surfaces have no area.
        return (m_bisSurface)? areaUV_raw() : 0;
    }

    @Override
    public double areaUV_raw()
    {
        if(!m_bisSurface) return 0;
        List<Point3f>  calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
        // Area of the polygon through the transformed vertices.
        return RvAlgoPolygon.getArea(calculatedVertices);
    }

    /**********************/
    /* element selection  */
    /**********************/

    @Override
    public boolean allowsVertexInsertionOrDeletion(){
        if(m_bisRectangle)return false;
        if(m_bisSegment) return false;
        return true;
    }

    @Override
    public RvConfigurationManager getCurrentProperties() {
        RvConfigurationManager myReference=super.getCurrentProperties();

        // The untransformed calculated vertices are stored as the pivot snapshot that
        // multiplyMatrix reads back under the same key.
        List<Point3f> calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
        myReference.setConfigurationItem("PIVOT VERTICES", calculatedVertices);

        RvPickingItemElements pickedElems=getSelectedElements();
        if(pickedElems!=null)
        {
            myReference.setConfigurationItem("SELECTED EDGE", pickedElems.getEdgeIndex());

            // The selection is stored as a calculated index, the form applyMatrix works with.
            int calculatedVertexIndex=globalVertexIndexToCalculatedVertexIndex(pickedElems.getVertexIndex());
            myReference.setConfigurationItem("SELECTED CALCULATED VERTEX", calculatedVertexIndex);
        }
        return myReference;
    }

    @Override
    public float getManipulatorSize()
    {
        RvPickElem pickElem=getSelectedBestElement();

        // Only scene picks with an index can shrink the manipulator; everything else gets the size
        // from calculateInnerFields.
        if(pickElem!=null && pickElem.containerType== RvPickElem.ContainerType.SCENE  && pickElem.index!=-1)
        {
            int ind=pickElem.index;
            int nbVert= nbCalculatedVertices();
            int indCalculatedV=globalVertexIndexToCalculatedVertexIndex(ind);
            // Indices past the last vertex fall back to the default size.
            if(indCalculatedV>=nbVert) return m_manipulatorSize;
            Point3f pivotLocal;
            Point3f	beforeLocal;
            Point3f afterLocal;
            float lengthMax;

            switch(pickElem.type)
            {
                case VERTEX:
                    pivotLocal=getCopyCalculatedVertex(indCalculatedV, true);
                    // Neighbours wrap around on closed lines; the ends of an open line have one
                    // neighbour only.
                    beforeLocal=(indCalculatedV!=0)? getCopyCalculatedVertex(indCalculatedV-1, true) : (m_bCloseLine)? getCopyCalculatedVertex(nbVert-1, true) : null;
                    afterLocal=(indCalculatedV!=nbVert-1)? getCopyCalculatedVertex(indCalculatedV+1, true) : (m_bCloseLine)? getCopyCalculatedVertex(0, true) : null;
                    lengthMax=Float.NEGATIVE_INFINITY;
                    if(beforeLocal!=null){
                        float	length=RvUtilGeom.distance(beforeLocal, pivotLocal);
                        if(length>lengthMax) lengthMax=length;
                    }
                    if(afterLocal!=null)
                    {
                        float	length=RvUtilGeom.distance(afterLocal, pivotLocal);
                        if(length>lengthMax) lengthMax=length;
                    }
                    if(lengthMax!=Float.NEGATIVE_INFINITY)
                    {
                        // The size is capped at 30% of the longer adjacent edge: a default of 0.6
                        // with edges 1 and 1.5 gives min(0.6, 0.45) = 0.45.
                        return Math.min(m_manipulatorSize, 0.3f*lengthMax);
                    }
                    break;
                case EDGE:
                    // For an edge pick the index is used directly as the edge index, and the cap
                    // is 30% of that edge's length.
                    Point3f[] edge=getEdge(ind, true);
                    if(edge[0]==null || edge[1]==null) break;

                    float	length=RvUtilGeom.distance(edge[0], edge[1]);
                    return Math.min(m_manipulatorSize, 0.3f*length);
            }
            return m_manipulatorSize;
        }
        return m_manipulatorSize;
    }

    @Override
    public RvEditMode.ActionType[] getStandardActionTypes()
    {
        // Non-surfaces offer only the translation manipulator actions.
        if(m_bisSurface) return super.getStandardActionTypes();
        else return RvEditMode.MANIPULATOR_TRANSLATE_ACTIONS;
    }

    @Override
    public boolean allowsActionTypeManipulatorAxis(RvEditMode.ActionType actionType, int index)
    {
        switch(actionType)
        {
            case TRANSLATE:
                // Surfaces can always be translated, other lines only when a scene element with an
                // index is picked; rotation is always allowed and any other action never.
                if(isSurface()) return true;
                RvPickElem bestPick=getSelectedBestElement();
                if(bestPick!=null && bestPick.containerType== RvPickElem.ContainerType.SCENE && bestPick.index!=-1 ) return true;
                return false;
            case ROTATE:
                return true;
        }
        return false;
    }

    @Override
    public Point3f[] getEdge(int index, boolean bInLocalSystem)
    {
        List<Point3f> calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX", (bInLocalSystem)? null : getTransformationMatrixByRef());
        // Needs at least two vertices and an index of at most n-1; index n-1 is the closing edge
        // from the last vertex back to vertex 0.
        if(calculatedVertices==null || calculatedVertices.size()<=1) return null;
        if(calculatedVertices.size()-1<index) return null;

        Point3f[] edge=new Point3f[2];
        edge[0]=calculatedVertices.get(index);
        edge[1]=calculatedVertices.get((index+1)%calculatedVertices.size());

        return edge;
    }

    @Override
    public List<Point3f> getFace(int index, boolean bInLocalSystem){
        if(!m_bisSurface)return null;
        List<Point3f> calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX",(bInLocalSystem)? null : getTransformationMatrixByRef());
        if(calculatedVertices==null || calculatedVertices.size()<3) return null;
        // A surface has only face 0, its full contour; holes are not included.
        if(index!=0) return null;
        return calculatedVertices;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void multiplyMatrix(RvManipulatorManager.RvManipulatorParams params, Mat4d mtxDelta)
    {
        if(mtxDelta==null || params==null) return ;

        // The pivot snapshot stored by getCurrentProperties; without it nothing moves.
        Mat4f pivotMtx=(Mat4f)params.getConfigurationItem("MYMTX");
        List<Point3f> pivotVertices=(List<Point3f>) params.getConfigurationItem("PIVOT VERTICES");
        if(pivotVertices==null) return;

        boolean bSomethingWasDone=false;
        boolean bOnlyMatrixChanged=false;

        // Surfaces move as a whole through the base class transform.
        if(m_bisSurface)
        {
            super.multiplyMatrix(params, mtxDelta);
            return;
        }

        int selectedEdge=params.getInt("SELECTED EDGE", -1);
        int selectedCalculatedVertex=params.getInt("SELECTED CALCULATED VERTEX", -1);
        RvPanelMouseEvent me=params.getMe();

        ActionType actionType =params.getActionType();
        if(actionType==null)return;

        PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
        // Each call transforms the stored pivot vertices rather than the current ones, so
        // successive deltas during a drag replace each other instead of adding up. Without Shift
        // every vertex moves; with Shift only the selected vertex or edge moves, or all of them
        // when nothing is selected.
        bSomethingWasDone=RvLineItem.applyMatrix(pivotVertices, mtxDelta, selectedCalculatedVertex, selectedEdge,  (!me.isShiftDown), m_vertexManagers, null);

        if(bSomethingWasDone)
        {
            if(bOnlyMatrixChanged)
            {
                compileAndInformWorld(ItemProperty.MATRIX,pivotMtx,false,false,false);
            }else
            {
                onVertexChanged(listOld);
            }
        }
    }


    public static boolean applyMatrix(List<Point3f> pivotVertices, Mat4d matrixInDataSystem, int selectedVertex, int selectedEdge, boolean bApplyToAll, RvLineEigenVertexManager vertexManagers, List<Point3f> vertices)
    {
        // Needs at least one target: the vertex manager, the plain list, or both.
        if(vertexManagers==null && vertices==null) return false;

        boolean isSomethingSelected=(selectedVertex!=-1 || selectedEdge!=-1);

        List<Integer> pointIndicesToMode=new ArrayList<>();
        // Index choice: every vertex when requested or when nothing is selected, otherwise the
        // selected vertex, otherwise both ends of the selected edge.
        if(bApplyToAll || ! isSomethingSelected)
        {
            for(int ind=0; ind<pivotVertices.size(); ind++) pointIndicesToMode.add(ind);
        } else
        if(selectedVertex!=-1)
        {
            int ind=selectedVertex;
            pointIndicesToMode.add(ind);
        }
        else if(selectedEdge!=-1)
        {
            pointIndicesToMode.add(selectedEdge);
            // Edge ends wrap around, so edge 3 of four vertices moves vertices 3 and 0.
            pointIndicesToMode.add((selectedEdge+1)%pivotVertices.size() );
        }

        if(RvUtil.isNullOrEmpty(pointIndicesToMode)) return false;

        for(int i:pointIndicesToMode)
        {
            // Each new position is the pivot position under the matrix, written to every given
            // target.
            Point3d P=RvTransformations.getTransformedPoint( pivotVertices.get(i), matrixInDataSystem);
            if(vertexManagers!=null)vertexManagers.setVertex(i, P);
            if(vertices!=null)vertices.set(i, new Point3f(P));
        }
        return true;

    }

    @Override
    public boolean hasCartesianSystemForEdition()
    {
        // An edition system exists exactly when calculateInnerFields built the inner cartesian
        // system.
        if(m_cartesianInner!=null)
        {
            return true;
        }
        return false;
    }

    @Override
    public RvCartesianSystem getCartesianSystemForEdition()
    {
        Mat4f matInnerToData=getMatrixInnerToData();
        if(matInnerToData==null)return null;

        // The inner system composed with the item transform, expressed in the data system.
        return new RvCartesianSystem(matInnerToData);
    }

    private Mat4f getMatrixInnerToData(){
        if(m_cartesianInner==null) return null;

        Mat4f matInnerToLocal=m_cartesianInner.getTransformationMatrix();

        // The item transform is applied after the inner-to-local matrix, giving inner-to-data.
        return RvMatrixTransformation.prod(getTransformationMatrixByRef(),matInnerToLocal);
    }

    public Vector3d getNormal()
    {
        Vector3d n=null;
        if(isSurface() && m_cartesianInner!=null)
        {
            RvCartesianSystem cart=getCartesianSystemForEdition();
            if(cart==null)return null;
            // A surface's normal is the inner Z axis in the data system; other lines and surfaces
            // without an inner system return null.
            n=cart.axisZ_double();
        }
        return n;
    }

    /*****************/
    /*    Binary     */
    /*****************/

    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
    {
        try{
            DataOutputStream dataOut=params.getDataOut();

            RvSiteStructure siteStructure=getRelatedSiteStructure();
            // Binary layout: the vertex manager's block, then four booleans in the order closed,
            // segment, surface, rectangle, which readBinarySpecificData reads back in the same
            // order.
            m_vertexManagers.writeBinary(dataOut, params.getVersionId(), params.getFormat(), siteStructure, getTransformationMatrixByRef());

            dataOut.writeBoolean(m_bCloseLine);
            dataOut.writeBoolean(m_bisSegment);
            dataOut.writeBoolean(m_bisSurface);
            dataOut.writeBoolean(m_bisRectangle);
        }catch (Exception e)
        {
            // Errors are logged and not propagated to the caller.
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis,String versionId, String format)
    {
        ((versionId!=null)? versionId : "V1.0").trim().toLowerCase();

        // The site structure is passed to the manager when a project exists, null otherwise.
        RvSiteStructure siteStructure=(getRelatedProject()!=null)? getRelatedProject().getRelatedSiteStructure() : null;

        try {
            m_vertexManagers.readBinary(dis,versionId,format,siteStructure);
            m_bCloseLine=dis.readBoolean();
            m_bisSegment=dis.readBoolean();
            m_bisSurface=dis.readBoolean();
            m_bisRectangle=dis.readBoolean();

            // After reading, the shape is invalidated, flags are normalized as in
            // doneCreating_DUM, inner fields recomputed and the item marked complete.
            makeShapeObsolete();
            if(m_bisSurface)m_bCloseLine=true;
            if(m_bisRectangle)
            {
                m_bisSurface=true;
                m_bCloseLine=true;
            }
            calculateInnerFields();
            setFullyCreated(true);
            return true;
        } catch (Exception e) {
            // Any read error returns false after a debug log.
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return false;
    }

    @Override
    public Mat4f getDefaultPivot(Point3d relativePivot)
    {
        // Identity rotation with translation at the bounding-box centre plus the given offset;
        // null without a valid box.
        Mat4f pivot= RvMatrixTransformation.getIdentity4f();
        RvBoundingBox bb=getBoundingBox();
        if(bb==null || ! bb.isValid()) return null;
        Point3d center=bb.center();
        pivot.m03=(float)(center.x+relativePivot.x);
        pivot.m13=(float)(center.y+relativePivot.y);
        pivot.m23=(float)(center.z+relativePivot.z);
        return pivot;
    }

    @Override
    public Mat4f getLocalToWorldTransformationMatrix(){ return m_localToWorldTransformationMatrix;    }

    @Override
    public void setLocalToWorldTransformMatrix_DUM(Mat4f mtx){
        // Stores the new local-to-world matrix and its inverse, then sets the item transform to
        // localToWorld × centricAdaptor, so the adaptor from calculateInnerFields is applied
        // first.
        m_localToWorldTransformationMatrix.set(mtx);
        m_calculatedLocalToWorldTransformationMatrixInverse.set(m_localToWorldTransformationMatrix);
        m_calculatedLocalToWorldTransformationMatrixInverse.invert();

        Mat4f totalMtx=new Mat4f(m_localToWorldTransformationMatrix);
        totalMtx.mul(m_centricAdaptor);
        setTransformationMatrix_DUM(totalMtx);
    }

    /**
     * Get a mesh given parameters or null if not applicable
     * @param bWithTexture is with or without texturing
     * @param bUsingPanoForTextures panorama used as image
     * @param precisionTexture level of details of the texturing algorithm
     * @param maxTextureSizeAllowed in absolute values
     * @param searchHalfThickness searching margin in meters around element
     * @param withTransparency whether z buffer should be taken into account
     * @param colored           whether real color should be assigned
     * @return the mesh
     */
    @Override
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures,double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
        if(!m_bisSurface) return null;
        // The mesh is built from local vertices and receives the item transform separately.
        List<Point3f> noMatrixCalculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
        return RvPrimIndexedMesh.getMesh(noMatrixCalculatedVertices, getTransformationMatrixByRef());
    }

    @Override
    public boolean canProvideMesh() {
        return m_bisSurface;
    }

    @Override
    public Mat4f getCartesianForExportRVM(){
        // Only surfaces are exported this way.
        if(!m_bisSurface) return null;
        // a polygon is written as its mesh (getMesh), whose vertices are in the item's own system
        if(!m_bisRectangle) return getTransformationMatrix();
        // Rectangles use the inner axes with the origin moved to the centre of the bounding box.
        List<Point3f> calculatedVertices=m_vertexManagers.getCopyVertices("CALCULATED VERTEX",getTransformationMatrixByRef());

        if(calculatedVertices==null || calculatedVertices.size()<3) return null;
        if(!RvBoundingBox.isValid(getBoundingBox())) return null;

        Point3d middleP= getBoundingBox().center();

        if(middleP==null) return null;

        RvCartesianSystem cart=new RvCartesianSystem();
        cart.set(m_cartesianInner);
        cart.setOrigin(middleP);

        return cart.getTransformationMatrix();
    }

    @Override
    public int getPrimitiveTypeRVM(){
        // Non-surfaces give -1; polygons and rectangles each have their own code, matching the two
        // branches of the other RVM methods.
        if(!m_bisSurface) return -1;
        if(!m_bisRectangle) return 11;
        return 2;
    }

    @Override
    public List<String> stringForExportRVM_Specific(){
        if(!m_bisSurface) return null;
        List<String> linesSpecific = new ArrayList<>();
        if(m_bisRectangle){
            // Rectangle line: U and V dimensions in millimetres and a fixed height of 1, each with
            // seven decimals; Locale.US keeps '.' as decimal separator, so a 2.5 m side is written
            // as 2500.0000000.
            float heightMilli = 1f;
            float dimUmilli = 1000f*getDimensionU(false);
            float dimVmilli = 1000f*getDimensionV(false);
            linesSpecific.add("\t " + String.format(Locale.US, "%.7f", dimUmilli) + "    " + String.format(Locale.US, "%.7f", dimVmilli) + "    " + String.format(Locale.US, "%.7f", heightMilli));
        }
        else{
            // Polygons reuse the lines of their mesh version; if none can be created the list
            // stays empty.
            RvMeshItem meshItem = createMeshVersion();
            if(meshItem != null) {
                linesSpecific = meshItem.stringForExportRVM_Specific();
            }
        }
        return linesSpecific;
    }

    @Override
    public int getSizeInnerOCL() {
        // One int for the vertex count plus three floats per vertex, the values serializeInnerOCL
        // writes: 13 for four vertices.
        return 1 + nbCalculatedVertices() * 3;
    }

    @Override
    public boolean serializeInnerOCL(ByteBuffer buffer) {
        buffer.putInt(nbCalculatedVertices());
        for(int i = 0; i < nbCalculatedVertices(); i++) {
            // Coordinates are written with the item transform applied.
            Point3f pt = getCopyCalculatedVertex(i, false);
            buffer.putFloat(pt.x).putFloat(pt.y).putFloat(pt.z);
        }
        return true;
    }

    @Override
    public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
        return false;
    }

    public PM_Helper.PropertyList<Point3f> getSelectedList(boolean bInLocalSystem) {
        // The table pairs transformed or local vertex copies with the selected calculated index;
        // such snapshots are passed as old values to onVertexChanged.
        return new PM_Helper.PropertyList<>(getCopyCalculatedVertices(bInLocalSystem),selectedCalculatedVertexIndex());
    }

    public static RvLineItem createFromCylinderAxis(RvGenericCylinderItem itemCylinder) {
        // The axis line runs from the cylinder's bottom centre to its top centre and is named
        // after the cylinder with the suffix " Axis"; setting the table dispatches its property
        // change.
        RvLineItem itemLine = new RvLineItem(RvAppState.getCurrent(),itemCylinder.getRelatedProject());
        itemLine.name(itemCylinder.getName()+" Axis",false);
        Point3f ptBottom = (Point3f) itemCylinder.getValue(RvGenericCylinderItem.CylinderProperty.CENTER_BOTTOM);
        Point3f ptTop = (Point3f) itemCylinder.getValue(RvGenericCylinderItem.CylinderProperty.CENTER_TOP);
        PM_Helper.PropertyList<Point3f> list = new PM_Helper.PropertyList<>();
        list.add(ptBottom);
        list.add(ptTop);
        itemLine.setValueDirect(LineProperty.VERTEX_TABLE,list,true);
        return itemLine;
    }

    public Vector3d getDirectionVector() {
        return getDirectionVector(null);
    }

    public Vector3d getDirectionVector(RvProject projDest) {
        // Only segments have a direction: the unit vector from vertex 0 to vertex 1 with the item
        // transform applied, optionally converted into another project's system.
        if(!isSegment())return null;
        Point3d ptLine = new Point3d(getCopyCalculatedVertex(0,false));
        Point3d ptLine2 = new Point3d(getCopyCalculatedVertex(1,false));
        Vector3d line = RvUtilGeom.vecteurUnitaire(ptLine, ptLine2);
        if(projDest != null) {
            line = RvProjectManager.getVector(line, getRelatedProject(),projDest);
        }
        return line;
    }

    @Override
    public RvCartesianSystem createCSFromVertex(){
        // Starts from the edition system and moves its origin to the selected vertex, read by
        // global index so either a real or a calculated vertex.
        RvCartesianSystem cartSys = getCartesianSystemForEdition();
        int i = selectedVertexIndex();
        if(i != -1)
            cartSys.setOrigin(getCopyVertex(i, false));
        Mat4d mtxCart = cartSys.getTransformInnerToParent();
        Mat4d mtx = RvMatrixTransformation.getIdentity4d();
        Mat4d rot = RvMatrixTransformation.getIdentity4d();
        // Rectangles rotate the system about Z according to the selected global index pair: 0/1 by
        // 3π/2, 4/5 by π/2 and 6/7 by π; other indices leave rot null.
        if(isRectangle()) {
            switch (i) {
                case 0:
                case 1:
                    rot.rotZ(3*Math.PI/2);
                    break;
                case 4:
                case 5:
                    rot.rotZ(Math.PI/2);
                    break;
                case 6:
                case 7:
                    rot.rotZ(Math.PI);
                    break;
                default:
                    rot = null;
            }
        }
        mtx = RvMatrixTransformation.prod(mtx,mtxCart,rot);
        cartSys.setMatInnerToParentCS(mtx);
        return cartSys;
    }

    @Override
    public Vector3f getMainAxis(boolean bCommon) {
        if(isSegment() || isSurface()) {
            // The local Z axis set by calculateInnerFields, i.e. the segment direction or the
            // polygon normal, optionally transformed by the project's data-to-common matrix.
            Vector3f axis = m_vertexManagers.localAxisZ();
            RvProject project = getRelatedProject();
            if(bCommon && project != null) {
                Mat4d mtx = project.getMatDataToCommon(false);
                if(mtx != null) {
                    mtx.transform(axis);
                }
            }
            return axis;
        }
        return null;
    }

    @Override
    public RvMeanSquareFitParameters computeFitResults(List<RvSpatialIndexingHelper> spatialIndexingHelpers, List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask, Map<RvPointCloudOctreeNode , RvPointCloudOctreeNode > temporarilyLoadedOctreeNodes, int searchPointsNbAncestorsFromLeaf) {
        // Fitting applies to surfaces only.
        if(!m_bisSurface) return null;
        List<Point3f> calculatedVertices = getCopyCalculatedVertices(false);
        // The polygon is extruded with the algorithm's inflate offset into a volume that limits
        // the points used for the fit.
        RvGenericExtrudedPolygonItem embeddingItem = RvGenericExtrudedPolygonItem.extrudePolygon(calculatedVertices, RvAlgoSettings.inflateOffset,getRelatedProject());
        if(embeddingItem == null) return null;

        Vector3d n = RvAlgoPolygon.normaleAuPolygone(calculatedVertices);
        if(n == null) return null;

        List<RegionContainer> insideTheseVolumes = new ArrayList<>();
        insideTheseVolumes.add(new ClippingContainer(embeddingItem));

        Point3f aPointOnTheSurface = calculatedVertices.get(0);
        // The initial plane passes through vertex 0 with the polygon normal.
        double[] parametresInitiaux = RvAlgoPlaneDetection.toStandardParameters(aPointOnTheSurface.x, aPointOnTheSurface.y, aPointOnTheSurface.z, n.x, n.y, n.z);

        RvMeanSquareFitParameters fitResults = new RvAlgoPlaneDetection();
        fitResults.setParameters(parametresInitiaux);

        fitResults.compute(spatialIndexingHelpers, insideTheseVolumes, outsideTheseVolumes, bFilteredWithMask, mask, getRelatedProject(), temporarilyLoadedOctreeNodes, searchPointsNbAncestorsFromLeaf);

        return fitResults;
    }

    @Override
    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
        // Invalid items cannot be hit.
        if(!isValid())return null;

        if(!m_bisSurface)
        {
            // we consider the raycasted surface element to be a segment when polylines
            List<Point3f> calculatedVertices=getCopyCalculatedVertices(false);
            if(RvUtil.isNullOrEmpty(calculatedVertices)) return null;
            // A closed line's copy gets its first vertex appended so the closing edge takes part;
            // the hit tolerance is 0.01.
            if(m_bCloseLine)calculatedVertices.add(calculatedVertices.get(0));
            return RvAlgoPolyline.getRayCastedSurfaceElement_raw(calculatedVertices, eye, dir,0.01);
        }else if(m_polygonParamInner==null) return null;

        Mat4f mtxInv=getTransformationMatrixInverseByRef();
        // The eye is transformed as a point (w = 1) and the direction as a vector (w = 0, no
        // translation) into the local system.
        double x0=RvMatrixTransformation.getTransformedX(eye.x, eye.y, eye.z, 1, mtxInv);
        double y0=RvMatrixTransformation.getTransformedY(eye.x, eye.y, eye.z, 1, mtxInv);
        double z0=RvMatrixTransformation.getTransformedZ(eye.x, eye.y, eye.z, 1, mtxInv);

        double ux=RvMatrixTransformation.getTransformedX(dir.x, dir.y, dir.z, 0, mtxInv);
        double uy=RvMatrixTransformation.getTransformedY(dir.x, dir.y, dir.z, 0, mtxInv);
        double uz=RvMatrixTransformation.getTransformedZ(dir.x, dir.y, dir.z, 0, mtxInv);

        IRvMutableSpatialIndexingRecord rec=null;
        if(m_bisRectangle)
        {
            // Rectangles are hit-tested against the inner system using the U and V lengths;
            // polygons use the polygon parameters.
            rec=m_cartesianInner.getRayCastedSurfaceElementOnRectangle_raw(x0, y0, z0, ux, uy, uz, true, m_lengthU, m_lengthV);
        }else {
            rec=m_polygonParamInner.getRayCastedSurfaceElement_raw(new Point3d(x0, y0, z0), new Vector3d(ux,uy,uz), true, Double.POSITIVE_INFINITY);
        }

        if(rec==null )return null;

        // The hit record takes the item colour, 0 without one, and is moved back with the item
        // transform.
        rec.setColor((getBasisColor()!=null)? getBasisColor().getRGB() : 0);
        rec.applyTransform(getTransformationMatrixByRef());
        return rec;
    }

    @Override
    public boolean canBeExtruded() {
        return true;
    }

    /*********************/
    /* CLASS SEGMENT DUM */
    /*********************/

    /** utility class holding the projections of a segment on the axes of the current coordinate system */
    protected static class RvSegmentSupportFields
    {
        /**
         * The top point is the vertex with the larger dot product with the current system's Y
         * axis; both points are in local coordinates.
         */
        public Point3d	Phaut_local;		//point du haut
        public Point3d	Pbas_local;			//point du bas

        /**
         * Each projection point is one end of the segment offset along one axis by the segment's
         * component on that axis, so the points outline the per-axis construction between the two
         * ends.
         */
        public Point3d	P1x_localAxis;	//P1x : projection de P1 sur axe parallele a ux sur local
        public Point3d	P1y_localAxis;  //P1y : projection de P1 sur axe parallele a uy sur local
        public Point3d	P1z_localAxis;	//P1z : projection de P1 sur axe parallele a uz sur local
        public Point3d	P2x_localAxis;	//P2x : projection de P2 sur axe parallele a ux sur local
        public Point3d	P2y_localAxis;  //P2y : projection de P2 sur axe parallele a uy sur local
        public Point3d	P2z_localAxis;	//P2z : projection de P2 sur axe parallele a uz sur local

        /**
         * Stays false unless the item is a segment with exactly two vertices; the drawing methods
         * then do nothing and getAxisLength returns a zero vector.
         */
        public boolean isValid=false;

        public RvCartesianSystem cartesianFromCurrentSystemToData;

        public RvSegmentSupportFields(RvLineItem segment)
        {
            if(!segment.isSegment() ||  segment.nbCalculatedVertices()!=2 ) return;

            // Axes of the current coordinate system, brought into the item's local system with the
            // inverse item transform.
            cartesianFromCurrentSystemToData= RvSelectionManager.getCartesianFromCurrentSystemToData(segment.getRelatedProject());
            Vector3d axisX_local=new Vector3d(cartesianFromCurrentSystemToData.axisX());
            Vector3d axisY_local=new Vector3d(cartesianFromCurrentSystemToData.axisY());
            Vector3d axisZ_local=new Vector3d(cartesianFromCurrentSystemToData.axisZ());

            Matrices.Mat4d myMtxInverse=new Matrices.Mat4d(segment.getTransformationMatrixInverseByRef());
            myMtxInverse.transform(axisX_local);
            myMtxInverse.transform(axisY_local);
            myMtxInverse.transform(axisZ_local);

            List<Point3f> calculatedVertices=segment.getVertexManager().getCopyVertices("CALCULATED VERTEX", null);
            Point3f P1,P2,Ph,Pb;

            P1=calculatedVertices.get(0);
            P2=calculatedVertices.get(1);

            Ph=P1;
            Pb=P2;

            // The points are swapped when needed so the top one has the larger Y component.
            if(RvUtilGeom.produitScalaire(Ph, axisY_local)<RvUtilGeom.produitScalaire(Pb, axisY_local))
            {
                Ph=P2;
                Pb=P1;
            }
            Phaut_local=new Point3d(Ph);
            Pbas_local=new Point3d(Pb);

            // Components of the vector between the two points along each axis.
            Vector3d P1P2=RvUtilGeom.vecteur(Phaut_local,Pbas_local);
            double p1p2x=RvUtilGeom.produitScalaire(P1P2, axisX_local);
            double p1p2y=RvUtilGeom.produitScalaire(P1P2, axisY_local);
            double p1p2z=RvUtilGeom.produitScalaire(P1P2, axisZ_local);

            // The top point moves along each axis by the component and the bottom point by its
            // negative.
            P1x_localAxis =RvUtilGeom.additionne(Phaut_local, axisX_local, p1p2x);
            P1y_localAxis=RvUtilGeom.additionne(Phaut_local, axisY_local, p1p2y);
            P1z_localAxis=RvUtilGeom.additionne(Phaut_local, axisZ_local, p1p2z);

            P2x_localAxis=RvUtilGeom.additionne(Pbas_local, axisX_local, -p1p2x);
            P2y_localAxis=RvUtilGeom.additionne(Pbas_local, axisY_local, -p1p2y);
            P2z_localAxis=RvUtilGeom.additionne(Pbas_local, axisZ_local, -p1p2z);

            isValid=true;
        }

        public void addShape(/*in*/Group TgOrBgGeom /*out*/, RvCanvas3D canvas, String behaviorType, Color col, boolean isSelected, boolean isHovered )
        {
            if(!isValid) return;
            Shape3D shp;
            FrameType drawingType=FrameType.VIEW3D;
            if(canvas.panel()!=null) drawingType=canvas.panel().frameType();

            // Lines from the top point to its three axis points.
            shp=RvDEItemHelper.getShapeLineAsLineArray(Phaut_local.x, Phaut_local.y, Phaut_local.z, P1x_localAxis.x, P1x_localAxis.y,  P1x_localAxis.z, col, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);

            shp=RvDEItemHelper.getShapeLineAsLineArray(Phaut_local.x, Phaut_local.y, Phaut_local.z, P1y_localAxis.x, P1y_localAxis.y,  P1y_localAxis.z, col, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);

            shp=RvDEItemHelper.getShapeLineAsLineArray(Phaut_local.x, Phaut_local.y, Phaut_local.z, P1z_localAxis.x, P1z_localAxis.y,  P1z_localAxis.z, col, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);

            // Lines joining axis points of the two ends complete the construction.
            shp=RvDEItemHelper.getShapeLineAsLineArray(P1y_localAxis.x, P1y_localAxis.y, P1y_localAxis.z, P2x_localAxis.x, P2x_localAxis.y,  P2x_localAxis.z, col, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);
            shp=RvDEItemHelper.getShapeLineAsLineArray(P1z_localAxis.x, P1z_localAxis.y, P1z_localAxis.z, P2x_localAxis.x, P2x_localAxis.y,  P2x_localAxis.z, col, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);

            // Lines from the bottom point to its axis points carry their own edge type names.
            shp=RvDEItemHelper.getShapeLineAsLineArray(Pbas_local.x, Pbas_local.y, Pbas_local.z, P2x_localAxis.x, P2x_localAxis.y,  P2x_localAxis.z, col, "OFFSET P2 X", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);
            shp=RvDEItemHelper.getShapeLineAsLineArray(Pbas_local.x, Pbas_local.y, Pbas_local.z, P2y_localAxis.x, P2y_localAxis.y,  P2y_localAxis.z, col, "OFFSET P2 Y", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);
            shp=RvDEItemHelper.getShapeLineAsLineArray(Pbas_local.x, Pbas_local.y, Pbas_local.z, P2z_localAxis.x, P2z_localAxis.y,  P2z_localAxis.z, col, "OFFSET P2 Z", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);

            shp=RvDEItemHelper.getShapeLineAsLineArray(P2y_localAxis.x, P2y_localAxis.y, P2y_localAxis.z, P1x_localAxis.x, P1x_localAxis.y,  P1x_localAxis.z, col, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);
            shp=RvDEItemHelper.getShapeLineAsLineArray(P2z_localAxis.x, P2z_localAxis.y, P2z_localAxis.z, P1x_localAxis.x, P1x_localAxis.y,  P1x_localAxis.z, col, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);
            shp=RvDEItemHelper.getShapeLineAsLineArray(P1z_localAxis.x, P1z_localAxis.y, P1z_localAxis.z, P2y_localAxis.x, P2y_localAxis.y,  P2y_localAxis.z, col, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);
            shp=RvDEItemHelper.getShapeLineAsLineArray(P1y_localAxis.x, P1y_localAxis.y, P1y_localAxis.z, P2z_localAxis.x, P2z_localAxis.y,  P2z_localAxis.z, col, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);

            // The segment itself is drawn last and is the only pickable line of the group.
            shp=RvDEItemHelper.getShapeLineAsLineArray(Phaut_local.x, Phaut_local.y, Phaut_local.z, Pbas_local.x, Pbas_local.y,  Pbas_local.z, col, "", true, 0.0f, false, canvas, isSelected, isHovered, behaviorType);
            if(shp!=null)TgOrBgGeom.addChild(shp);
        }

        public void drawOverlay(RvCanvas3D canvas, Graphics2D draw, Matrices.Mat4d matRelativeToCommon)
        {
            if(!isValid) return;
            // Points are moved to the common system when a matrix is given.
            Point3d Phaut=new Point3d(Phaut_local); if(matRelativeToCommon!=null) matRelativeToCommon.transform(Phaut);
            Point3d Pbas=new Point3d(Pbas_local); if(matRelativeToCommon!=null)matRelativeToCommon.transform(Pbas);
            Point3d P2x_Axis=new Point3d(P2x_localAxis); if(matRelativeToCommon!=null)matRelativeToCommon.transform(P2x_Axis);
            Point3d P2y_Axis=new Point3d(P2y_localAxis); if(matRelativeToCommon!=null)matRelativeToCommon.transform(P2y_Axis);
            Point3d P2z_Axis=new Point3d(P2z_localAxis); if(matRelativeToCommon!=null)matRelativeToCommon.transform(P2z_Axis);

            // Distances from the bottom point to its three axis points are labelled in red, blue
            // and green, then the full length in white.
            RvUtilJava2D.drawDistanceInfo(Pbas, P2x_Axis, 0.01, Color.RED, canvas, draw, null);
            RvUtilJava2D.drawDistanceInfo(Pbas, P2y_Axis, 0.01, Color.BLUE, canvas, draw, null);
            RvUtilJava2D.drawDistanceInfo(Pbas, P2z_Axis, 0.01, Color.GREEN, canvas, draw, null);
            RvUtilJava2D.drawDistanceInfo(Phaut, Pbas, 0.01, Color.white, canvas, draw);
        }
        public Vector3d getAxisLength(Matrices.Mat4d matRelativeToCommon) {
            Vector3d axislength = new Vector3d();
            // Distances from the bottom point to its three axis points, measured in the common
            // system when a matrix is given.
            if(isValid) {
                Point3d ptHaut=new Point3d(Phaut_local); if(matRelativeToCommon!=null) matRelativeToCommon.transform(ptHaut);
                Point3d ptBas=new Point3d(Pbas_local); if(matRelativeToCommon!=null)matRelativeToCommon.transform(ptBas);
                Point3d pt2xAxis=new Point3d(P2x_localAxis); if(matRelativeToCommon!=null)matRelativeToCommon.transform(pt2xAxis);
                Point3d pt2yAxis=new Point3d(P2y_localAxis); if(matRelativeToCommon!=null)matRelativeToCommon.transform(pt2yAxis);
                Point3d pt2zAxis=new Point3d(P2z_localAxis); if(matRelativeToCommon!=null)matRelativeToCommon.transform(pt2zAxis);

                axislength.x = RvUtilGeom.distance(ptBas, pt2xAxis);
                axislength.z = RvUtilGeom.distance(ptBas, pt2yAxis);
                axislength.y = RvUtilGeom.distance(ptBas, pt2zAxis);
            }
            return axislength;
        }
    }

    /** Enumeration of all the possible property names for a line item. */
    public enum LineProperty implements IProperty  {
        /**
         * Declaration order is the order in which getAllPropertiesStream lists the properties
         * through values().
         */
        NUM_POINTS(TypeField.INTEGER),
        START_VERTEX(TypeField.POSITION3),
        END_VERTEX(TypeField.POSITION3),
        VERTEX_TABLE(TypeField.VERTEX_LIST),
        COMPONENTS(TypeField.DISPLACEMENT3),
        AREA(TypeField.SURFACE),
        LENGTH(TypeField.LENGTH),
        LENGTH_U(TypeField.LENGTH),
        LENGTH_V(TypeField.LENGTH),
        LENGTH_W(TypeField.LENGTH),
        VERTEX1_X(TypeField.LENGTH),
        VERTEX1_Y(TypeField.LENGTH),
        VERTEX1_Z(TypeField.LENGTH),
        VERTEX2_X(TypeField.LENGTH),
        VERTEX2_Y(TypeField.LENGTH),
        VERTEX2_Z(TypeField.LENGTH);

        private TypeField m_typeField;

        LineProperty(TypeField typeField)
        {
            m_typeField=typeField;
        }

        @Override
        public TypeField getTypeField()
        {
            return m_typeField;
        }
    }
}
