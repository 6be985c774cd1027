/*
 * Indexes the faces of an indexed mesh in an octree and answers signed-distance queries against
 * them. The constructor measures the local vertices, copies them into a short, float or double
 * array chosen by the box's range compliance, and sizes the root from that box. It then wraps each
 * face of each non-empty group as a component, passes it to addModel and files it by a running
 * face index and under each of its vertex indices. distanceToSigned uses that vertex array and
 * map: it finds the nearest stored vertex and measures only the faces touching it.
 */
package octree;

import app.project.RvProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.poi.openxml4j.exceptions.InvalidOperationException;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Points;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedFaceOctreeComponent;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

public class RvMeshOctree implements IRvOctree{

    private RvMeshOctreeNode m_root;
    /**
     * Every node made by createNode is put here with the value 0.
     */
    private Map<RvOctreeNode, Integer> nodeMap = new ConcurrentHashMap<RvOctreeNode, Integer>();
    /**
     * Holds a short[], float[] or double[] with three entries per vertex; rangeComplianceType
     * tells which one to cast to.
     */
    private Object vertexCoords;
    public static final double tinySizeDefault = 1.;
    @NotNull
    private RvBoundingBox.RangeComplianceType rangeComplianceType =RvBoundingBox.RangeComplianceType.NONE;
    private Map<Integer, RvIndexedFaceOctreeComponent> faceMap = new ConcurrentHashMap<>();
    /**
     * Maps each vertex index to the faces using it; null if the constructor returned early.
     */
    private Map<Integer, List<RvIndexedFaceOctreeComponent>> mapConnexions;
    private double tinysize = tinySizeDefault;
    @NotNull
    private final Function<RvBoundingBox,RvOctreeNode> m_nodeFactory = RvMeshOctreeNode.getFactory();

    protected RvProject m_project;

    public RvMeshOctreeNode getRoot() {
        return m_root;
    }

    public void forAllFaces(Consumer<RvIndexedFaceOctreeComponent> whatToDo){
        if(whatToDo!=null && faceMap!=null)
            faceMap.values().forEach(whatToDo);
    }
    public int nbFaces() {
        return faceMap.size();
    }
    public double getTinySize(){
        return tinysize;
    }
    public RvMeshOctree(RvPrimIndexedMesh prim) {
        // On early return the root, vertex array and adjacency map stay null and the type stays
        // NONE, so nbFaces is 0 and distanceToSigned returns infinity.
        if(prim==null || !prim.isValid())
            return;
        RvBoundingBox innerBB = new RvBoundingBox();
        innerBB.add(prim.tabVerticesLocal);
        if(!RvBoundingBox.isValid(innerBB))
            return;

        rangeComplianceType = innerBB.getRangeComplianceType();

        switch (rangeComplianceType) {
            // Short storage keeps coordinates times 1000, truncated: x = 1.2345 becomes 1234 and
            // reads back as 1.234.
            case RANGE_SHORT: {
                vertexCoords = new short[3*prim.tabVerticesLocal.length];
                short[] tabV = (short[]) vertexCoords;
                for(int i=0;i<prim.tabVerticesLocal.length;i++){
                    Points.Point3d P = prim.tabVerticesLocal[i];
                    tabV[3*i+0] = (short) (1000*P.xf());
                    tabV[3*i+1] = (short) (1000*P.yf());
                    tabV[3*i+2] = (short) (1000*P.zf());
                }
                break;
            }
            case RANGE_FLOAT: {
                vertexCoords = new float[3 * prim.tabVerticesLocal.length];
                float[] tabV = (float[]) vertexCoords;
                for (int i = 0; i < prim.tabVerticesLocal.length; i++) {
                    Points.Point3d P = prim.tabVerticesLocal[i];
                    tabV[3 * i + 0] = P.xf();
                    tabV[3 * i + 1] = P.yf();
                    tabV[3 * i + 2] = P.zf();
                }
                break;
            }
            default: {
                vertexCoords = new double[3*prim.tabVerticesLocal.length];
                double[] tabV = (double[]) vertexCoords;
                for(int i=0;i<prim.tabVerticesLocal.length;i++){
                    Points.Point3d P = prim.tabVerticesLocal[i];
                    tabV[3*i+0] = P.xd();
                    tabV[3*i+1] = P.yd();
                    tabV[3*i+2] = P.zd();
                }
                break;
            }
        }

        // The minimum size is a thousandth of the longest box side, but never below
        // geometryEpsilon: a side of 50 gives 0.05.
        tinysize = Math.max(innerBB.lengthMax()/1000, RvAlgoSettings. geometryEpsilon);
        RvBoundingBox adjustedBB = IRvOctree.getNormalizedBoundingBox(innerBB, tinysize);
        // A null normalized box leaves the tree without a root.
        if(adjustedBB != null)
            setRoot(createNode(adjustedBB));
        int nbVertices = nbVertices();
        mapConnexions = new HashMap<>();
        for(int i=0;i<nbVertices;i++)
            mapConnexions.put(i,new ArrayList<>());
        // Face indices run on across groups, so they are unique over the whole mesh and match
        // faceMap's keys.
        int faceIndex = 0;
        for(RvIndexedGroup group : prim.indexedGroups) {
            if(RvUtil.isNullOrEmpty(group.faces)) continue;
            for (RvIndexedFace f : group.faces) {
                RvIndexedFaceOctreeComponent foc = new RvIndexedFaceOctreeComponent(f, prim, faceIndex);
                addModel(foc,true);
                faceMap.put(faceIndex, foc);
                for (int indv : foc.m_vIndices) {
                    // Assumes every vertex index of a face is below nbVertices, since get() on a
                    // missing key returns null.
                    mapConnexions.get(indv).add(foc);
                }
                ++faceIndex;
            }
        }

    }

    private int nbVertices() {
        switch (rangeComplianceType){
            case RANGE_SHORT:
                // Each branch divides by 3 because each vertex takes three entries.
                return ((short[])vertexCoords).length/3;
            case RANGE_FLOAT:
                return ((float[])vertexCoords).length/3;
            case RANGE_DOUBLE:
                return ((double[])vertexCoords).length/3;
            // Any other type, including NONE, counts as zero vertices, which makes
            // distanceToSigned return infinity.
            default:
                return 0;
        }
    }

    @Override
    public RvOctreeNode createNode(RvBoundingBox boundingBox) {
        RvOctreeNode node = m_nodeFactory.apply(boundingBox);
        // The node learns its owning tree before it is registered.
        node.propagateTheRootToAllNodes(this);
        nodeMap.put(node, 0);
        return node;
    }

    @Override
    public void setProject(RvProject project) {
        m_project=project;
    }

    @Override
    public RvProject getProject() {
        return m_project;
    }

    @Override
    public RvOctreeNode setRoot(RvOctreeNode nodeRoot) {
        // Succeeds only when no root exists yet and the node is a mesh node; it then gets no
        // parent, local id 0 and a computed id.
        if(m_root==null && nodeRoot instanceof RvMeshOctreeNode) {
            m_root = (RvMeshOctreeNode) nodeRoot;
            m_root.setParent(null);
            m_root.setNodeLocalId((byte) 0);
            m_root.computeNodeID();
            return m_root;
        }
        else {
            // Reached both when a root already exists and when the node is of another type.
            throw new InvalidOperationException("Cannot overwrite an existing root node!");
        }
    }

    public double distanceToSigned(double x, double y, double z) {
        int nbVertices = nbVertices();
        // Meshes with fewer than three stored vertices give positive infinity.
        if(nbVertices<3)
            return Double.POSITIVE_INFINITY;
        double d2Min = Double.POSITIVE_INFINITY;
        int iMin = -1;
        switch (rangeComplianceType){
            case RANGE_SHORT:
                short[] tabV = (short[]) vertexCoords;
                for(int i=0;i<nbVertices;i++){
                    // The factor 0.001 undoes the factor 1000 applied when short coordinates were
                    // stored.
                    double d2 = RvUtilGeom.distanceCarree(tabV[3*i+0]*0.001f, tabV[3*i+1]*0.001f, tabV[3*i+2]*0.001f, x, y, z);
                    // The strict comparison keeps the lowest index among equally near vertices.
                    if(d2<d2Min){d2Min=d2;iMin=i;}
                }
                break;
            case RANGE_FLOAT:
                float[] tabVf = (float[]) vertexCoords;
                for(int i=0;i<nbVertices;i++){
                    double d2 = RvUtilGeom.distanceCarree(tabVf[3*i+0], tabVf[3*i+1], tabVf[3*i+2], x, y, z);
                    if(d2<d2Min){d2Min=d2;iMin=i;}
                }
                break;

            case RANGE_DOUBLE:
                double[] tabV2 = (double[]) vertexCoords;
                for(int i=0;i<nbVertices;i++){
                    double d2 = RvUtilGeom.distanceCarree(tabV2[3*i+0], tabV2[3*i+1], tabV2[3*i+2], x, y, z);
                    if(d2<d2Min){d2Min=d2;iMin=i;}
                }
                break;
            default:
                break;
        }
        if(iMin==-1)
            return Double.POSITIVE_INFINITY;

        if(mapConnexions==null || mapConnexions.size()==0)
            return Double.POSITIVE_INFINITY;

        // Only faces touching the nearest vertex are measured, not every face in the mesh.
        List<RvIndexedFaceOctreeComponent> faces = mapConnexions.get(iMin);
        if(RvUtil.isNullOrEmpty(faces)){       //should never happen
            Rvlog.logger.error("No face attached to picked vertex : this should never happen....");
            return Double.POSITIVE_INFINITY;
        }
        double dMin = Double.POSITIVE_INFINITY;
        boolean dMinIsInPositiveHalfSpace=true;
        for(RvIndexedFaceOctreeComponent face : faces) {
            // The current best distance is passed to each face's distanceTo along with the point.
            double d = face.distanceTo(x, y, z,dMin);
            // The sign comes from the half-space test of the face that gave the smallest distance.
            if(d<dMin) {dMin = d;dMinIsInPositiveHalfSpace=face.isInPositiveHalfSpace(x,y,z);}
        }
        if(dMin==Double.POSITIVE_INFINITY)
            return dMin;
        // Example: a nearest face at 0.2 with the point outside its positive half-space gives
        // -0.2.
        return (dMinIsInPositiveHalfSpace ? 1 : -1)*dMin;
    }
}
