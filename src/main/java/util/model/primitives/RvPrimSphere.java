/*
 * Has two separate parts. createDEItem_ turns the local diameter into a sphere item whose center
 * and radius are measured after the transform matrix is applied. The static getUnitSphereMesh
 * builds a triangle mesh of the unit sphere: it starts from the 12 normalised icosahedron vertices
 * and 20 faces, then splits every triangle into four at each recursion level. Each split uses edge
 * midpoints, which are cached by edge and pushed back onto the sphere. At the end, each vertex's
 * position serves as its normal, every face goes into one group, and the mesh is compiled.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvSphereItem;

import tuples.Points.Point3d;
import tuples.Points.Point3i;
import tuples.Vectors.Vector3f;

import util.geom.RvUtilGeom;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/**
 * Un volume primitif en forme de sphere, et ses fonctions de creation d'item
 * dans le modele
 */
public class RvPrimSphere extends RvPrimitive {
	/**
	 * Diameter in the local system; the absolute radius is derived from it through the transform
	 * matrix.
	 */
	public double diameter;

	public RvPrimSphere(RvMessageManager mgr) {
		super("SPHERE", mgr);
	}

	@Override
	protected RvDEItem createDEItem_(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvSphereItem item = new RvSphereItem(appState, project);

		// Get center and radius in absolute system
		// ------------------------------------------
		// - The center
		Point3d Cabs = new Point3d();
		// Transforming the local origin gives the absolute center.
		transformMatrix.transform(Cabs);
		// - A point on the base circle
		Point3d aPointOnTheBaseCircleAbs = new Point3d(0.5 * diameter, 0, 0);
		// Only the local x axis is measured: with a matrix that scales by 3, a diameter of 2 maps
		// (1,0,0) to a point 3 from the center, so rAbs is 3. With unequal scaling, the radius
		// follows the x scale.
		transformMatrix.transform(aPointOnTheBaseCircleAbs);
		// - The radius
		double rAbs = RvUtilGeom.distance(Cabs, aPointOnTheBaseCircleAbs);

		item.setCenter(Cabs, project, false);
		item.setRadius_DUM(rAbs, false);
		if (bCompleteCreation) {
			item.doneCreating_DUM(true);
		}
		return item;
	}

	// ------------------------------------------------------------------------------------------------
	// METHODS FOR CALCULATING THE UNIT SPHERE AS MESH
	// ------------------------------------------------------------------------------------------------
	public static RvPrimIndexedMesh getUnitSphereMesh(int recursionLevel) {
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		// Used as a key-to-index map of edge midpoints; it is created fresh on each call, so
		// indices never carry over between meshes.
		RvConfigurationManager middlePointIndexCache = new RvConfigurationManager();
		prim.verticesLocal = getVerticesUnitSphereIcosahedron();
		List<Point3i> faces = new ArrayList<Point3i>();

		// the 20 triangular faces of the icosahedron
		faces.add(new Point3i(0, 11, 5));
		faces.add(new Point3i(0, 5, 1));
		faces.add(new Point3i(0, 1, 7));
		faces.add(new Point3i(0, 7, 10));
		faces.add(new Point3i(0, 10, 11));

		faces.add(new Point3i(1, 5, 9));
		faces.add(new Point3i(5, 11, 4));
		faces.add(new Point3i(11, 10, 2));
		faces.add(new Point3i(10, 7, 6));
		faces.add(new Point3i(7, 1, 8));

		faces.add(new Point3i(3, 9, 4));
		faces.add(new Point3i(3, 4, 2));
		faces.add(new Point3i(3, 2, 6));
		faces.add(new Point3i(3, 6, 8));
		faces.add(new Point3i(3, 8, 9));

		faces.add(new Point3i(4, 9, 5));
		faces.add(new Point3i(2, 4, 11));
		faces.add(new Point3i(6, 2, 10));
		faces.add(new Point3i(8, 6, 7));
		faces.add(new Point3i(9, 8, 1));

		// Each level multiplies the face count by 4: 20, 80, then 320 faces, with 12, 42, then 162
		// vertices.
		for (int i = 0; i < recursionLevel; i++) {
			ArrayList<Point3i> faces2 = new ArrayList<Point3i>();
			for (Point3i tri : faces) {
				// replace triangle by 4 triangles
				int a = UnitSphereMesh_getMiddlePoint(tri.x, tri.y, middlePointIndexCache, prim.verticesLocal);
				int b = UnitSphereMesh_getMiddlePoint(tri.y, tri.z, middlePointIndexCache, prim.verticesLocal);
				int c = UnitSphereMesh_getMiddlePoint(tri.z, tri.x, middlePointIndexCache, prim.verticesLocal);

				faces2.add(new Point3i(tri.x, a, c));
				faces2.add(new Point3i(tri.y, b, a));
				faces2.add(new Point3i(tri.z, c, b));
				faces2.add(new Point3i(a, b, c));
			}
			faces = faces2;
		}
		// done, now add triangles to mesh

		// Set normals
		prim.normalsLocal = new ArrayList<>();
		// On a unit sphere centered at the origin, a vertex's position vector is its outward
		// normal, so the normal list mirrors the vertex list index for index.
		for (Point3d P : prim.verticesLocal)
			prim.normalsLocal.add(new Vector3f(P));
		// Set faces
		prim.indexedGroups = new ArrayList<>();
		RvIndexedGroup group = new RvIndexedGroup("");
		prim.indexedGroups.add(group);
		// Vertex and normal indices are added in pairs, so both index lists of a face stay equal.
		for (Point3i tri : faces) {
			RvIndexedFace face = new RvIndexedFace();
			group.addFace(face);
			face.addVertexIndex(tri.x);
			face.addNormalIndex(tri.x);
			face.addVertexIndex(tri.y);
			face.addNormalIndex(tri.y);
			face.addVertexIndex(tri.z);
			face.addNormalIndex(tri.z);
		}

		prim.compile();
		return prim;
	}

	/**
	 * Dividing by the length puts the point on the unit sphere: (1, t, 0) with t about 1.618 has
	 * length about 1.902.
	 */
	private static void UnitSphereMesh_addVertex(double x, double y, double z, List<Point3d> vertices) {
		double length = Math.sqrt(x * x + y * y + z * z);
		vertices.add(new Point3d(x / length, y / length, z / length));
	}

	/**
	 * The key sorts the two indices, so edges (5,11) and (11,5) share the key "5#11". The two
	 * triangles that border an edge therefore reuse one midpoint instead of adding a duplicate
	 * vertex.
	 */
	private static int UnitSphereMesh_getMiddlePoint(int p1, int p2, RvConfigurationManager middlePointIndexCache, List<Point3d> vertices) {
		// first check if we have it already
		boolean firstIsSmaller = p1 < p2;
		int smallerIndex = firstIsSmaller ? p1 : p2;
		int greaterIndex = firstIsSmaller ? p2 : p1;
		String key = "" + smallerIndex + "#" + greaterIndex;
		if (middlePointIndexCache.containsConfigurationItem(key))
			return (Integer) middlePointIndexCache.getConfigurationItem(key);

		// not in cache, calculate it
		Point3d point1 = vertices.get(p1);
		Point3d point2 = vertices.get(p2);
		Point3d middle = RvUtilGeom.centre(point1, point2);

		// add vertex makes sure point is on unit sphere
		UnitSphereMesh_addVertex(middle.x, middle.y, middle.z, vertices);

		// store it, return index
		int middlePointInd = vertices.size() - 1;
		middlePointIndexCache.setConfigurationItem(key, middlePointInd);
		return middlePointInd;
	}

	/**
	 * t is the golden ratio; the points (±1, ±t, 0) and their cyclic shifts are the icosahedron
	 * corners, and their order must match the face triples above.
	 */
	private static List<Point3d> getVerticesUnitSphereIcosahedron() {
		// create 12 vertices of a icosahedron
		List<Point3d> verticesLocal = new ArrayList<Point3d>();
		double t = (1.0 + Math.sqrt(5.0)) / 2.0;
		UnitSphereMesh_addVertex(-1, t, 0, verticesLocal);
		UnitSphereMesh_addVertex(1, t, 0, verticesLocal);
		UnitSphereMesh_addVertex(-1, -t, 0, verticesLocal);
		UnitSphereMesh_addVertex(1, -t, 0, verticesLocal);

		UnitSphereMesh_addVertex(0, -1, t, verticesLocal);
		UnitSphereMesh_addVertex(0, 1, t, verticesLocal);
		UnitSphereMesh_addVertex(0, -1, -t, verticesLocal);
		UnitSphereMesh_addVertex(0, 1, -t, verticesLocal);

		UnitSphereMesh_addVertex(t, 0, -1, verticesLocal);
		UnitSphereMesh_addVertex(t, 0, 1, verticesLocal);
		UnitSphereMesh_addVertex(-t, 0, -1, verticesLocal);
		UnitSphereMesh_addVertex(-t, 0, 1, verticesLocal);
		return verticesLocal;
	}

}
