/*
 * Wraps one polygonal face of an indexed mesh as an octree component, so that spatial queries can
 * measure distance, ray-cast and collect nearby point-cloud records against that face. The
 * constructor reads the face's corners from the mesh's local vertex array and picks a polygon
 * calculator by vertex count and shape. Nearly every query then delegates to that calculator. A
 * face with fewer than three vertices leaves the calculator null, so isValid reports false,
 * distanceTo returns infinity, and the neighbor and closest-element queries return null.
 */
package util.model;

import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvQuadCalculator;
import algo.primitives.RvRectangleCalculator;
import algo.primitives.RvTriangleCalculator;

import app.project.RvProject;

import demolition.ClippingContainer;

import deviation.RvDeviationMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;
import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.model.primitives.RvPrimIndexedMesh;
import util.picking.RvPickPointInfo;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

public class RvIndexedFaceOctreeComponent implements IRvOctreeComponent
{
	public static boolean SETTING_WITH_AWT = true;
	
	/**
	 * Position of this face as given by the caller; it is stored even when the face turns out to
	 * be invalid.
	 */
	private int m_faceIndex;

	public int getFaceIndex()
	{
		return m_faceIndex;
	}

	public List<Integer> m_vIndices;
	private IRvPolygonCalculator m_polyParam;
	protected Set<RvOctreeNode> m_octreeNodes;

    public RvIndexedFaceOctreeComponent(@NotNull RvIndexedFace face, @NotNull RvPrimIndexedMesh mesh, int faceIndex)
    {
    	m_faceIndex = faceIndex;
    	final int nbVertices = (face.vertexIndices != null) ? face.vertexIndices.size() : 0;

    	// Returning here leaves both m_vIndices and m_polyParam null, which is what makes isValid
    	// false for this face.
    	if (nbVertices < 3) // invalid polygon
    	{
    		return;
    	}
    	else
    	{
    		// the vertex indices end up stored twice in a row
    		m_vIndices = new ArrayList<>(face.vertexIndices);
    		for (int ind : face.vertexIndices)
    		{
    			m_vIndices.add(ind);
    		}
    	}

    	final Points.Point3d P1, P2, P3;

    	// Each vertex index must be a valid position in tabVerticesLocal; the points stay in the
    	// mesh's local frame.
    	if (nbVertices == 3) // Triangle
    	{
    		P1 = mesh.tabVerticesLocal[face.vertexIndices.get(0)];
    		P2 = mesh.tabVerticesLocal[face.vertexIndices.get(1)];
    		P3 = mesh.tabVerticesLocal[face.vertexIndices.get(2)];
    		m_polyParam = new RvTriangleCalculator(P1 ,P2 ,P3);
    	}
    	else if (nbVertices == 4) // Quad
    	{
    		P1 = mesh.tabVerticesLocal[face.vertexIndices.get(0)];
    		P2 = mesh.tabVerticesLocal[face.vertexIndices.get(1)];
    		P3 = mesh.tabVerticesLocal[face.vertexIndices.get(2)];
    		final Points.Point3d P4 = mesh.tabVerticesLocal[face.vertexIndices.get(3)];

    		// A quad that is a rectangle within geometryEpsilon gets the rectangle calculator,
    		// built from its first three corners only. Any other four-sided face goes to the
    		// general quad calculator.
    		if (RvRectangleCalculator.isRectangle(P1, P2, P3, P4, RvAlgoSettings.geometryEpsilon))
    		{
    			m_polyParam = new RvRectangleCalculator(P1 ,P2 ,P3);
    		}
    		else
    		{
    			m_polyParam = new RvQuadCalculator (P1 ,P2 ,P3 ,P4);
    		}
    	}
    	else
    	{
    		// Faces of five or more vertices are passed to the generic polygon parameters, with
    		// their points in face order.
    		final List<Points.Point3d> polygon = new ArrayList<>();
    		for (int ind : face.vertexIndices)
    		{
    			polygon.add(mesh.tabVerticesLocal[ind]);
    		}
    		m_polyParam = new RvAlgoPolygonParameters(polygon, false);
    	}
    }

	public int nbVertices()
	{
		return m_polyParam.nbVertices();
	}

	public float getVertexU(int i)
	{
		return m_polyParam.getVertexU(i);
	}

	public float getVertexV(int i)
	{
		return m_polyParam.getVertexV(i);
	}

	public float getEdgeU(int i)
	{
		return m_polyParam.getEdgeU(i);
	}

	public float getEdgeV(int i)
	{
		return m_polyParam.getEdgeV(i);
	}

	public float getLength(int i)
	{
		return m_polyParam.getLength(i);
	}

	public float getMinU()
	{
		return m_polyParam.getMinU();
	}

	public float getMinV()
	{
		return m_polyParam.getMinV();
	}

	public float getMaxU()
	{
		return m_polyParam.getMaxU();
	}

	public float getMaxV()
	{
		return m_polyParam.getMaxV();
	}

	public boolean isInPositiveHalfSpace(double x, double y, double z)
	{
		return m_polyParam.isInPositiveHalfSpace(x, y, z);
	}

	public boolean isValid()
	{
		return m_polyParam != null && m_polyParam.isValid();
	}

	public double distanceTo(double x, double y, double z, double distanceMaxThreshold)
	{
		if (!isValid())
		{
			return Double.POSITIVE_INFINITY;
		}

		// An infinite threshold skips the bounding-sphere test and always computes the exact
		// distance.
		if (distanceMaxThreshold != Double.POSITIVE_INFINITY)
		{
			final RvBoundingBox bb = getBoundingBox();

			final Points.Point3d C = bb.center();		
			// Cheap rejection before the exact computation. For example, a box center 10 away from
			// the point with bounding radius 3 leaves 10 - 3 = 7; with a threshold of 5, infinity
			// is returned at once.
			if (RvUtilGeom.distance(C.x, C.y, C.z, x, y, z) - bb.getBoundingRadius() > distanceMaxThreshold)
			{
				return Double.POSITIVE_INFINITY;
			}
		}

		return m_polyParam.distanceTo(x, y, z);
	}

	public Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> getNeighbors(RvProject project, double inflate, List<RvSpatialIndexingHelper> SIHs,
		int searchPointsNbAncestorsFromLeaf, Matrices.Mat4d matToData, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes)
	{
		if (!isValid())
		{
			return null;
		}

		// The face's u/v extents are in local units, so they are multiplied by the scale of
		// matToData. A null matrix counts as scale 1.
		final double scaleToData = (matToData != null) ? matToData.getScale() : 1d;

		final Matrices.Mat4d matCartesian = m_polyParam.getCartesian().getTransformInnerToParent();
		final Matrices.Mat4d matCartesianToData = RvMatrixTransformation.prod(matToData, matCartesian);
		final RvCartesianSystem cartesianToData = new RvCartesianSystem(matCartesianToData);

		// Example: a u range of 0..2 with a scale of 1000 becomes 0..2000 in data units.
		final double minU = scaleToData * m_polyParam.getMinU();
		final double minV = scaleToData * m_polyParam.getMinV();
		final double maxU = scaleToData * m_polyParam.getMaxU();
		final double maxV = scaleToData * m_polyParam.getMaxV();

		final List<RegionContainer> insideTheseVolumes = new ArrayList<>();
		// Builds a box in the face's own cartesian frame, carried into data space. It spans the
		// scaled u/v extent grown by inflate on every side, and reaches from -inflate to +inflate
		// across the face plane. For example, inflate 0.05 and u 0..2 give -0.05..2.05. The box
		// serves as the single clipping volume when collecting points.
		final RvGenericBoxItem embeddingBoxItem = RvGenericBoxItem.createBox(cartesianToData, project, minU - inflate, minV - inflate, -inflate, maxU + inflate, maxV + inflate, inflate,
				"", 0f, false, false, false, false, false);
		insideTheseVolumes.add(new ClippingContainer(embeddingBoxItem));

		// The returned map is keyed by spatial indexing helper, holding the points each helper
		// found inside the box.
		final Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> result = RvUtilPointCloud.getPoints(insideTheseVolumes, SIHs, null, searchPointsNbAncestorsFromLeaf, false, 0, null, 0,
			IRvSpatialIndexingRecord.Coord3D::new, temporarilyLoadedOctreeNodes);

		return result;
	}

	/**
	 * Convenience for a single helper: it wraps SIH in a list, runs the multi-helper search, and
	 * returns only that helper's entry.
	 */
	public List<IRvSpatialIndexingRecord> getNeighbors(RvProject project, double inflate, RvSpatialIndexingHelper SIH, int searchPointsNbAncestorsFromLeaf, Matrices.Mat4d matToData,
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes)
	{
		if (!isValid())
		{
			return null;
		}

		final List<RvSpatialIndexingHelper> theSIHs = new ArrayList<>();
		theSIHs.add(SIH);

		final Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> result = getNeighbors(project, inflate, theSIHs, searchPointsNbAncestorsFromLeaf, matToData, temporarilyLoadedOctreeNodes);

		if (result == null)
		{
			return null;
		}

		return (result == null) ? null : result.get(SIH);
	}

	/**
	 * Returns null for an invalid face instead of delegating.
	 */
	public IRvMutableSpatialIndexingRecord getClosestSurfaceElement_raw(Points.Point3d eye)
	{
		return (isValid()) ? m_polyParam.getClosestSurfaceElement(eye) : null;
	}

	public RvDeviationMap calculateDeviationMap(List<IRvSpatialIndexingRecord> neighbors, Matrices.Mat4d matToData, double precision)
	{
		// Precision is narrowed to float for the deviation map, which is computed against this
		// face's calculator.
		return (isValid() && m_polyParam != null) ? new RvDeviationMap(neighbors, m_polyParam, matToData, (float) precision) : null;
	}

	@Override
	public Set<RvOctreeNode> getModelOctreeNodes()
	{
		return m_octreeNodes;
	}


	@Override
	public RvBoundingBox getBoundingInfluence()
	{
		// The region this face influences is taken to be exactly its own bounding box.
		return getBoundingBox();
	}


	@Override
	public RvBoundingBox getBoundingBox()
	{
		return m_polyParam.getBoundingBox();
	}


	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Points.Point3d eye, Vectors.Vector3d dir, double distanceMaxThreshold)
	{
		return m_polyParam.getRayCastedSurfaceElement_raw(eye, dir, true, distanceMaxThreshold);
	}


	@Override
	public RvPickPointInfo.UserDataType getUserDataType()
	{
		// Marks picks on this component as mesh faces, so callers can tell them apart from other
		// pickable kinds.
		return RvPickPointInfo.UserDataType.MESH_FACE;
	}


	@Override
	public String getName()
	{
		return "";
	}
	
}
