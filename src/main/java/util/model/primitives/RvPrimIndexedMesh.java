/*
 * Holds a polygon mesh as vertex, normal and texture-coordinate arrays indexed by faces in groups,
 * all in the local system given by the inherited transformation matrix. Builders fill the lists
 * and call compile() to turn them into the arrays that the other methods read. Methods that change
 * the arrays directly (append, face texturing, the binary reader) null the lists, so a later
 * compile() cannot bring back stale data. The mesh is read from and written to a "TAG:: values"
 * text form and a binary stream, turned into Java3D triangles, merged with other meshes, textured
 * face by face from point clouds, and made into a mesh item, or into a box item when its corners
 * form a cuboid.
 */
package util.model.primitives;

import algo.detection.RvAlgoTexture;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvMeshItem;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.vecmath.TexCoord2f;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import settings.RvAlgoSettings;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.components.RvProgressBar;
import util.gen.RvArrayPoint3f;
import util.geom.RvCartesianSystem;
import util.graphics.RvAppearanceDescriptor;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/**
 * A mesh of indexed polygonal faces in groups, in the local system of its transformation matrix.
 * The vertices, normals and texture coordinates are built in lists (verticesLocal...) or set as
 * arrays (tabVerticesLocal...); {@link #compile()} makes the arrays from the lists. Faces index
 * the arrays.
 */
public class RvPrimIndexedMesh extends RvPrimitive {

	/**
	 * Tags that open each line of the text form. The reader matches the whole trimmed part before
	 * "::", so "VN" and "VT" are told apart from "V" by the full tag, not by a prefix.
	 */
	private static final String TAG_VERTEX = "V";
	private static final String TAG_NORMAL = "VN";
	private static final String TAG_TEXCOORD = "VT";
	private static final String TAG_GROUP = "G";
	private static final String TAG_FACE = "F";

	/**
	 * Build-time lists. compile() copies them into the tab arrays; they may stay null when the
	 * arrays were set directly.
	 */
	public List<Point3d> verticesLocal;
	public List<Vector3f> normalsLocal;
	public List<TexCoord2f> textureCoordinates;

	/**
	 * The arrays that faces index and that geometry, export and validation read: a face vertex
	 * index i refers to tabVerticesLocal[i], and the same holds for normals and texture
	 * coordinates.
	 */
	public Point3d[] tabVerticesLocal;
	public Vector3f[] tabNormalsLocal;
	public TexCoord2f[] tabTextureCoordinates;

	/**
	 * compile() recreates this list if it is null; group order is kept in both output formats.
	 */
	public List<RvIndexedGroup> indexedGroups = new ArrayList<>();
	/** Appearance of each face material, by material name. */
	public Map<String, RvAppearanceDescriptor> appearanceInfo;

	/**
	 * The factory methods here pass a null message manager.
	 */
	public RvPrimIndexedMesh(RvMessageManager mgr) {
		super("MESH", mgr);
	}

	/** Makes the arrays from the lists, where lists were built. */
	public void compile() {
		// Each array is replaced only when its list exists, so arrays set without lists (as by the
		// binary reader) survive a call; calling again after the lists grew copies them anew.
		if (verticesLocal != null) tabVerticesLocal = verticesLocal.toArray(new Point3d[0]);
		if (normalsLocal != null) tabNormalsLocal = normalsLocal.toArray(new Vector3f[0]);
		if (textureCoordinates != null) tabTextureCoordinates = textureCoordinates.toArray(new TexCoord2f[0]);
		if (indexedGroups == null) indexedGroups = new ArrayList<>();
	}

	public boolean hasVertices() {
		return tabVerticesLocal != null && tabVerticesLocal.length > 0;
	}

	/** A mesh is valid when it has vertices and every face index refers to one of them. */
	public boolean isValid() {
		if (!hasVertices()) return false;
		for (RvIndexedGroup g : indexedGroups) {
			for (RvIndexedFace f : g.faces) {
				// A face with fewer than three vertices makes the mesh invalid; normal and texture
				// indices are not checked here.
				if (f.vertexIndices == null || f.vertexIndices.size() < 3) return false;
				for (int i : f.vertexIndices) {
					if (i < 0 || i >= tabVerticesLocal.length) return false;
				}
			}
		}
		return true;
	}

	/**
	 * Visits faces group by group in list order; createGeometry relies on two such walks giving
	 * the same order.
	 */
	public void forAllFaces(Consumer<RvIndexedFace> action) {
		for (RvIndexedGroup g : indexedGroups) {
			for (RvIndexedFace f : g.faces) {
				action.accept(f);
			}
		}
	}

	/**
	 * Adds the other mesh, placed in this mesh's system: its vertices and normals are mapped by
	 * the two matrices and its faces reindexed, in one single group or in copies of its groups.
	 */
	public void append(RvPrimIndexedMesh other, boolean bOneSingleGroup) {
		// A mesh without vertices adds nothing, even if it has faces.
		if (other == null || !other.hasVertices()) return;
		// Brings this mesh's arrays up to date before their lengths are used as offsets.
		compile();
		// toThis = inverse(this matrix) × other matrix maps the other mesh's local coordinates
		// through the project system into this mesh's local system; with equal matrices it is the
		// identity.
		Mat4d toThis = new Mat4d(transformMatrix);
		toThis.invert();
		toThis.mul(other.transformMatrix);
		// Offsets are the current array sizes: with 8 vertices here, the other mesh's face [0, 1,
		// 2] becomes [8, 9, 10].
		int vOffset = tabVerticesLocal == null ? 0 : tabVerticesLocal.length;
		int nOffset = tabNormalsLocal == null ? 0 : tabNormalsLocal.length;
		int tOffset = tabTextureCoordinates == null ? 0 : tabTextureCoordinates.length;
		List<Point3d> V = toList(tabVerticesLocal);
		for (Point3d P : other.tabVerticesLocal) {
			Point3d Q = new Point3d(P);
			toThis.transform(Q);
			V.add(Q);
		}
		List<Vector3f> N = toList(tabNormalsLocal);
		if (other.tabNormalsLocal != null) {
			for (Vector3f n : other.tabNormalsLocal) {
				Vector3f m = new Vector3f(n);
				toThis.transform(m);
				// A normal mapped by a matrix with scale changes length, so it is renormalized; a
				// zero vector is kept as it is.
				if (m.length() > 0) m.normalize();
				N.add(m);
			}
		}
		// Texture coordinates are copied unchanged, since they do not depend on placement.
		List<TexCoord2f> T = toList(tabTextureCoordinates);
		if (other.tabTextureCoordinates != null) {
			for (TexCoord2f t : other.tabTextureCoordinates) T.add(new TexCoord2f(t));
		}
		RvIndexedGroup single = null;
		// With one single group, every face goes to this mesh's first group, which is created
		// unnamed when there is none.
		if (bOneSingleGroup) {
			single = indexedGroups.isEmpty() ? new RvIndexedGroup("") : indexedGroups.get(0);
			if (indexedGroups.isEmpty()) indexedGroups.add(single);
		}
		for (RvIndexedGroup g : other.indexedGroups) {
			RvIndexedGroup dest = single;
			if (dest == null) {
				dest = new RvIndexedGroup(g.getName());
				dest.setSmooth(g.isSmooth());
				indexedGroups.add(dest);
			}
			for (RvIndexedFace f : g.faces) {
				// The material name is kept; its appearance arrives with the merged appearanceInfo
				// below.
				dest.addFace(new RvIndexedFace(shift(f.vertexIndices, vOffset), shift(f.textureCoordinateIndices, tOffset), shift(f.normalIndices, nOffset), f.material));
			}
		}
		if (other.appearanceInfo != null) {
			if (appearanceInfo == null) appearanceInfo = new java.util.HashMap<>();
			// When both meshes use the same material name, the other mesh's appearance replaces
			// this one's.
			appearanceInfo.putAll(other.appearanceInfo);
		}
		// The lists are dropped so that a later compile() does not overwrite the merged arrays
		// with the old content.
		verticesLocal = null;
		normalsLocal = null;
		textureCoordinates = null;
		tabVerticesLocal = V.toArray(new Point3d[0]);
		// Empty normal or texture lists become null arrays, which is what createGeometry and the
		// writers test for.
		tabNormalsLocal = N.isEmpty() ? null : N.toArray(new Vector3f[0]);
		tabTextureCoordinates = T.isEmpty() ? null : T.toArray(new TexCoord2f[0]);
	}

	private static <T> List<T> toList(T[] tab) {
		List<T> l = new ArrayList<>();
		if (tab != null) for (T t : tab) l.add(t);
		return l;
	}

	/**
	 * Null index lists stay null, so a face without normals or texture coordinates keeps none
	 * after reindexing.
	 */
	private static List<Integer> shift(List<Integer> indices, int offset) {
		if (indices == null) return null;
		List<Integer> res = new ArrayList<>(indices.size());
		for (int i : indices) res.add(i + offset);
		return res;
	}

	/**
	 * The mesh of one planar polygon: one face over the vertices, with the polygon's normal,
	 * placed by the matrix.
	 */
	public static RvPrimIndexedMesh getMesh(List<Point3f> polygonLocal, Mat4f mtx) {
		// Fewer than three points make no polygon, so the result is null.
		if (polygonLocal == null || polygonLocal.size() < 3) return null;
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.verticesLocal = new ArrayList<>();
		for (Point3f P : polygonLocal) prim.verticesLocal.add(new Point3d(P));
		Vector3f n = new Vector3f();
		// Newell's sums over the edges give the polygon normal. For the square (0,0,0), (1,0,0),
		// (1,1,0), (0,1,0) they give n = (0, 0, 2), normalized to (0,0,1), so counterclockwise
		// order seen from +z points the normal to +z.
		for (int i = 0; i < polygonLocal.size(); i++) {
			Point3f a = polygonLocal.get(i), b = polygonLocal.get((i + 1) % polygonLocal.size());
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		// Collinear points give a zero normal, which is kept unnormalized.
		if (n.length() > 0) n.normalize();
		prim.normalsLocal = new ArrayList<>();
		prim.normalsLocal.add(n);
		RvIndexedGroup g = new RvIndexedGroup("");
		RvIndexedFace f = new RvIndexedFace();
		// Every corner shares normal index 0, the single polygon normal.
		for (int i = 0; i < polygonLocal.size(); i++) {
			f.addVertexIndex(i);
			f.addNormalIndex(0);
		}
		g.addFace(f);
		prim.indexedGroups.add(g);
		// Without a matrix, the primitive keeps the identity set by its constructor.
		if (mtx != null) prim.transformMatrix.set(mtx);
		prim.compile();
		return prim;
	}

	/**
	 * The Java3D geometry of the faces, as triangles (fans of each face) with their normals, and
	 * their texture coordinates when the appearance is the mesh's own.
	 */
	public Object createGeometry(String name, boolean bAppearanceIsCustom, boolean bWireframe) {
		if (!hasVertices()) return null;
		// A face of n vertices becomes the fan (0,k,k+1) for k from 1 to n−2: a pentagon gives
		// (0,1,2), (0,2,3), (0,3,4). These are positions within the face, not vertex indices.
		List<int[]> tris = new ArrayList<>();
		forAllFaces(f -> {
			for (int k = 1; k + 1 < f.vertexIndices.size(); k++) {
				tris.add(new int[] { 0, k, k + 1 });
			}
		});
		// Holds the face of each triangle, in step with tris because both walks visit the faces in
		// the same order.
		List<RvIndexedFace> faces = new ArrayList<>();
		forAllFaces(f -> {
			for (int k = 1; k + 1 < f.vertexIndices.size(); k++) faces.add(f);
		});
		// When every face has fewer than three vertices, or there are no faces, there is no
		// triangle and no geometry.
		if (tris.isEmpty()) return null;
		// Texture coordinates are written only for the mesh's own appearance, and only when the
		// mesh has them.
		boolean bTex = bAppearanceIsCustom && tabTextureCoordinates != null;
		int format = GeometryArray.COORDINATES | GeometryArray.NORMALS | (bTex ? GeometryArray.TEXTURE_COORDINATE_2 : 0);
		TriangleArray ta = new TriangleArray(3 * tris.size(), format);
		for (int t = 0; t < tris.size(); t++) {
			RvIndexedFace f = faces.get(t);
			Vector3f faceNormal = faceNormal(f);
			for (int k = 0; k < 3; k++) {
				int corner = tris.get(t)[k];
				ta.setCoordinate(3 * t + k, tabVerticesLocal[f.vertexIndices.get(corner)]);
				// Per-corner normals come from the face's normal indices when it has them;
				// otherwise all three corners get the flat normal of the face's first three
				// vertices.
				Vector3f n = (f.hasNormalIndices() && tabNormalsLocal != null) ? tabNormalsLocal[f.normalIndices.get(corner)] : faceNormal;
				ta.setNormal(3 * t + k, n);
				if (bTex) {
					// A face without texture indices gets (0,0) at every corner.
					TexCoord2f tc = f.hasTextureCoordinateIndices() ? tabTextureCoordinates[f.textureCoordinateIndices.get(corner)] : new TexCoord2f();
					ta.setTextureCoordinate(0, 3 * t + k, tc);
				}
			}
		}
		return ta;
	}

	/**
	 * Cross product of the edges from the first vertex to the second and to the third, normalized
	 * when not zero; its direction follows the vertex order.
	 */
	private Vector3f faceNormal(RvIndexedFace f) {
		Point3d a = tabVerticesLocal[f.vertexIndices.get(0)], b = tabVerticesLocal[f.vertexIndices.get(1)], c = tabVerticesLocal[f.vertexIndices.get(2)];
		Vector3f u = new Vector3f((float) (b.x - a.x), (float) (b.y - a.y), (float) (b.z - a.z));
		Vector3f v = new Vector3f((float) (c.x - a.x), (float) (c.y - a.y), (float) (c.z - a.z));
		Vector3f n = new Vector3f();
		n.cross(u, v);
		if (n.length() > 0) n.normalize();
		return n;
	}

	/**
	 * Textures the face from the point clouds: the face's polygon (in the project system) gets a
	 * texture image written in the texture directory under the material name, the face gets the
	 * material and texture coordinates numbered from texCoordCtr. Returns the next free texture
	 * coordinate number, unchanged when no texture could be made.
	 */
	public int createAndApplyTextureToFace(RvIndexedFace face, RvProject project, String textureDirectory, String materialName, int texCoordCtr, List<RvSpatialIndexingHelper> spatialIndexingHelpers, boolean bUsingPanoForTextures, double precisionTexture, double searchHalfThickness, int maxTextureSizeAllowed, boolean bInformAppState, RvProgressBar progressBar) {
		// The face's vertices are taken into the project system, where the point clouds lie,
		// before the texture is computed.
		RvArrayPoint3f polygon = new RvArrayPoint3f();
		for (int i : face.vertexIndices) {
			Point3f P = new Point3f(tabVerticesLocal[i]);
			transformMatrix.transform(P);
			polygon.add(P);
		}
		List<RvArrayPoint3f> contour = new ArrayList<>();
		contour.add(polygon);
		// A single contour is passed, so the first list of texture coordinates read below belongs
		// to this face.
		RvConfigurationManager res = RvAlgoTexture.createAndApplyTextureToFace(contour, project, spatialIndexingHelpers, bUsingPanoForTextures, false, precisionTexture, searchHalfThickness, maxTextureSizeAllowed, bInformAppState, progressBar);
		// Null means no texture could be made; the face and the mesh are left unchanged.
		if (res == null) return texCoordCtr;
		// The file name is the material name followed directly by the extension from the result,
		// so two faces textured under the same material name write to the same file.
		String texturePath = textureDirectory + "/" + materialName + res.getConfigurationItem("textureExtension");
		try {
			ImageIO.write((BufferedImage) res.getConfigurationItem("textureBuffer"), (String) res.getConfigurationItem("textureFormat"), new File(texturePath));
		} catch (IOException e) {
			Rvlog.logger.error("Unable to write the texture " + texturePath + ": " + e.getMessage());
			// A failed write leaves the face and the mesh untouched and returns the counter
			// unchanged.
			return texCoordCtr;
		}
		@SuppressWarnings("unchecked")
		List<TexCoord2f> coords = ((List<List<TexCoord2f>>) res.getConfigurationItem("textureCoordinates")).get(0);
		List<TexCoord2f> T = toList(tabTextureCoordinates);
		while (T.size() < texCoordCtr) T.add(new TexCoord2f());
		face.textureCoordinateIndices = new ArrayList<>();
		for (TexCoord2f tc : coords) {
			// When the counter falls inside the array, the existing entries at those positions are
			// overwritten.
			if (texCoordCtr < T.size()) T.set(texCoordCtr, tc); else T.add(tc);
			face.textureCoordinateIndices.add(texCoordCtr++);
		}
		tabTextureCoordinates = T.toArray(new TexCoord2f[0]);
		// The list is dropped so that compile() cannot replace the new array.
		textureCoordinates = null;
		face.material = materialName;
		if (appearanceInfo == null) appearanceInfo = new java.util.HashMap<>();
		// The material's appearance points at the written image file; an earlier entry with the
		// same name is replaced.
		appearanceInfo.put(materialName, RvAppearanceDescriptor.createTexturedAppearanceDescriptor(materialName, true, texturePath));
		return texCoordCtr;
	}

	@Override
	protected RvDEItem createDEItem_(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		// The item receives the matrix first, then builds itself from this mesh's local data.
		RvMeshItem item = new RvMeshItem(appState, project);
		item.setTransformationMatrix_DUM(transformMatrix);
		item.compileWithThisPrimitive(this, bCompleteCreation);
		return item;
	}

	/**
	 * The item of the primitive this mesh is, when it is one: a box (six rectangular faces, two
	 * by two parallel) gives a box item. Null otherwise.
	 */
	public RvDEItem tryCreatePrimitiveItem(RvProject project, boolean bCompleteCreation) {
		// Only the box is tried; any other mesh gives null.
		return createBoxItemIfBox(project, bCompleteCreation);
	}

	/** The box item of this mesh when its vertices are the 8 corners of a cuboid, else null. */
	private RvDEItem createBoxItemIfBox(RvProject project, boolean bCompleteCreation) {
		if (!hasVertices()) return null;
		// The same geometry epsilon serves as the distance under which corners match and, scaled
		// by edge length, as the bound on dot products.
		double tol = RvAlgoSettings.geometryEpsilon;
		List<Point3d> V = new ArrayList<>();
		// Vertices are compared in the project system and merged when closer than the tolerance,
		// since faces may repeat a corner as separate vertices.
		for (Point3d P : tabVerticesLocal) {
			Point3d Q = new Point3d(P);
			transformMatrix.transform(Q);
			boolean known = false;
			for (Point3d W : V) known |= W.distance(Q) <= tol;
			if (!known) V.add(Q);
		}
		// A cuboid has exactly eight distinct corners; any other count fails at once.
		if (V.size() != 8) return null;
		Point3d O = V.get(0);
		List<Point3d> others = new ArrayList<>(V.subList(1, 8));
		others.sort((a, b) -> Double.compare(a.distance(O), b.distance(O)));
		// The edges from O: the nearest corner, then the nearest ones square to the edges found.
		Vector3d[] e = new Vector3d[3];
		int nbEdges = 0;
		// The nearest corner is always taken as the first edge, and each later corner only if it
		// is square to every edge found so far. With sides 1, 1 and 10, the face diagonal at √2
		// comes before the long edge but is rejected, because its dot product with the first edge
		// is 1.
		for (Point3d C : others) {
			Vector3d v = new Vector3d(C.x - O.x, C.y - O.y, C.z - O.z);
			boolean bSquare = true;
			// The bound on the dot product grows with the longer of the two vectors.
			for (int k = 0; k < nbEdges; k++) bSquare &= Math.abs(v.dot(e[k])) <= tol * Math.max(v.length(), e[k].length());
			if (bSquare && nbEdges < 3) e[nbEdges++] = v;
		}
		// Fewer than three square edges means the corners do not form a cuboid.
		if (nbEdges < 3) return null;
		Vector3d n = new Vector3d();
		n.cross(e[0], e[1]);
		// Swapping the first two edges puts e2 on the side of the cross product of e0 and e1, so
		// that (e0, e1, e2) is right-handed.
		if (n.dot(e[2]) < 0) {
			Vector3d t = e[0];
			e[0] = e[1];
			e[1] = t;
		}
		// Each i from 0 to 7 picks a corner by its bits, where bit k adds edge k: i = 5 gives O +
		// e0 + e2. Every such corner must match a vertex within tolerance.
		for (int i = 0; i < 8; i++) {
			Point3d C = new Point3d(O);
			for (int k = 0; k < 3; k++) if ((i >> k & 1) == 1) C.add(e[k]);
			boolean found = false;
			for (Point3d W : V) found |= W.distance(C) <= tol;
			if (!found) return null;
		}
		// The box is set in the system of O with axes along e0 and e1, spanning from 0 to each
		// edge length.
		RvCartesianSystem cart = new RvCartesianSystem(O, e[0], e[1]);
		// The item is created in the current application state, not in one passed in.
		RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(), project);
		box.set_DUM(cart, 0, 0, 0, e[0].length(), e[1].length(), e[2].length());
		if (bCompleteCreation) box.doneCreating_DUM();
		return box;
	}

	// --------------------------------------------------------------------------------------------
	// Text description: "V:: x y z", "VN:: x y z", "VT:: u v", "G:: name", "F:: v/t/n v/t/n ..."
	// (t and n empty when absent)
	// --------------------------------------------------------------------------------------------

	/**
	 * Appends the description lines of the mesh; returns the character count with them (each
	 * line plus its separator), or -1 when the count would pass maxCapacityAllowed with the
	 * check on.
	 */
	public int appendPrimitive(List<String> lines, int nbCharacters, int lineSeparatorLength, boolean bCheckCapacity, int maxCapacityAllowed) {
		// compile() runs first, so lists built since the last call are written too.
		compile();
		List<String> mine = new ArrayList<>();
		// Coordinates are written in the local system; the transformation matrix is not part of
		// this text.
		if (tabVerticesLocal != null) for (Point3d P : tabVerticesLocal) mine.add(TAG_VERTEX + ":: " + P.x + " " + P.y + " " + P.z);
		if (tabNormalsLocal != null) for (Vector3f n : tabNormalsLocal) mine.add(TAG_NORMAL + ":: " + n.x + " " + n.y + " " + n.z);
		if (tabTextureCoordinates != null) for (TexCoord2f t : tabTextureCoordinates) mine.add(TAG_TEXCOORD + ":: " + t.x + " " + t.y);
		for (RvIndexedGroup g : indexedGroups) {
			mine.add(TAG_GROUP + ":: " + (g.getName() != null ? g.getName() : ""));
			for (RvIndexedFace f : g.faces) {
				StringBuilder sb = new StringBuilder(TAG_FACE + "::");
				// Each corner is written "v/t/n", with t or n left empty when the face has none: a
				// face with only normals writes "F:: 0//0 1//1 2//2".
				for (int k = 0; k < f.vertexIndices.size(); k++) {
					sb.append(' ').append(f.vertexIndices.get(k)).append('/');
					if (f.hasTextureCoordinateIndices()) sb.append(f.textureCoordinateIndices.get(k));
					sb.append('/');
					if (f.hasNormalIndices()) sb.append(f.normalIndices.get(k));
				}
				mine.add(sb.toString());
			}
		}
		// Each line adds its length plus the separator: "V:: 1.0 2.0 3.0" with a one-character
		// separator adds 16.
		for (String s : mine) {
			nbCharacters += s.length() + lineSeparatorLength;
			if (bCheckCapacity && nbCharacters > maxCapacityAllowed) return -1;
		}
		// Lines are added only once the whole mesh fits, so a result of -1 leaves the list as it
		// was.
		lines.addAll(mine);
		return nbCharacters;
	}

	/** Reads the mesh lines written by {@link #appendPrimitive}; other lines are skipped. */
	public static RvPrimIndexedMesh createPrimitiveFromString(List<String> lines, boolean bAllowTexture, RvProject project) {
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.verticesLocal = new ArrayList<>();
		prim.normalsLocal = new ArrayList<>();
		prim.textureCoordinates = new ArrayList<>();
		RvIndexedGroup group = null;
		for (String line : lines) {
			// The limit of 2 keeps any later "::" inside the value, for example in a group name.
			String[] tagVal = line.split("::", 2);
			if (tagVal.length < 2) continue;
			// Values are split on runs of white space after trimming; a malformed number throws
			// NumberFormatException, which is not caught here.
			String[] v = tagVal[1].trim().split("\\s+");
			switch (tagVal[0].trim()) {
			case TAG_VERTEX -> prim.verticesLocal.add(new Point3d(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2])));
			case TAG_NORMAL -> prim.normalsLocal.add(new Vector3f(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2])));
			case TAG_TEXCOORD -> prim.textureCoordinates.add(new TexCoord2f(Float.parseFloat(v[0]), Float.parseFloat(v[1])));
			case TAG_GROUP -> {
				group = new RvIndexedGroup(tagVal[1].trim());
				prim.indexedGroups.add(group);
			}
			case TAG_FACE -> {
				// Faces that come before any "G::" line go to a new unnamed group.
				if (group == null) {
					group = new RvIndexedGroup("");
					prim.indexedGroups.add(group);
				}
				RvIndexedFace f = new RvIndexedFace();
				for (String corner : v) {
					// The -1 limit keeps trailing empty fields, so "3//" gives ["3", "", ""] and
					// "3" gives ["3"]; an empty field adds no index.
					String[] vtn = corner.split("/", -1);
					f.addVertexIndex(Integer.parseInt(vtn[0]));
					// Texture indices are dropped unless texture is allowed.
					if (bAllowTexture && vtn.length > 1 && !vtn[1].isEmpty()) f.addTextureCoordinateIndex(Integer.parseInt(vtn[1]));
					if (vtn.length > 2 && !vtn[2].isEmpty()) f.addNormalIndex(Integer.parseInt(vtn[2]));
				}
				group.addFace(f);
			}
			default -> { }
			}
		}
		// Without texture, or with no "VT" line, the coordinates stay null instead of becoming an
		// empty array.
		if (!bAllowTexture || prim.textureCoordinates.isEmpty()) prim.textureCoordinates = null;
		prim.compile();
		return prim;
	}

	// --------------------------------------------------------------------------------------------
	// Binary: vertices (double or float), normals, texture coordinates, then the groups with
	// their faces (material, vertex, texture and normal indices)
	// --------------------------------------------------------------------------------------------

	public void writeGeometryToFileBinary(DataOutputStream dos, boolean bWithoutTextures, boolean bDoublePrecision, String name) {
		// compile() runs first, so the arrays hold the latest lists.
		compile();
		try {
			// Each block starts with its count. A vertex takes 24 bytes in double precision or 12
			// in single, and the reader must be given the same precision flag, because the stream
			// does not record it.
			dos.writeInt(tabVerticesLocal == null ? 0 : tabVerticesLocal.length);
			if (tabVerticesLocal != null) {
				for (Point3d P : tabVerticesLocal) {
					if (bDoublePrecision) { dos.writeDouble(P.x); dos.writeDouble(P.y); dos.writeDouble(P.z); }
					else { dos.writeFloat((float) P.x); dos.writeFloat((float) P.y); dos.writeFloat((float) P.z); }
				}
			}
			dos.writeInt(tabNormalsLocal == null ? 0 : tabNormalsLocal.length);
			if (tabNormalsLocal != null) for (Vector3f n : tabNormalsLocal) { dos.writeFloat(n.x); dos.writeFloat(n.y); dos.writeFloat(n.z); }
			// Without textures, the count 0 is written and every face gets an empty texture index
			// list, so the reader sees no texture at all.
			boolean bTex = !bWithoutTextures && tabTextureCoordinates != null;
			dos.writeInt(bTex ? tabTextureCoordinates.length : 0);
			if (bTex) for (TexCoord2f t : tabTextureCoordinates) { dos.writeFloat(t.x); dos.writeFloat(t.y); }
			dos.writeInt(indexedGroups.size());
			for (RvIndexedGroup g : indexedGroups) {
				dos.writeUTF(g.getName() != null ? g.getName() : "");
				dos.writeBoolean(g.isSmooth());
				dos.writeInt(g.faces.size());
				for (RvIndexedFace f : g.faces) {
					dos.writeUTF(f.material != null ? f.material : "");
					writeIndices(dos, f.vertexIndices);
					writeIndices(dos, bTex ? f.textureCoordinateIndices : null);
					writeIndices(dos, f.normalIndices);
				}
			}
		} catch (IOException e) {
			// A failed write is only logged, not thrown back, and the stream may hold part of the
			// mesh.
			Rvlog.logger.error(name + ": unable to write the mesh => " + e.getMessage());
		}
	}

	private static void writeIndices(DataOutputStream dos, List<Integer> indices) throws IOException {
		// Null and empty index lists are both written as a count of 0.
		dos.writeInt(indices == null ? 0 : indices.size());
		if (indices != null) for (int i : indices) dos.writeInt(i);
	}

	private static List<Integer> readIndices(DataInputStream dis) throws IOException {
		int n = dis.readInt();
		// A count of 0 reads back as null, so an empty index list that was written comes back as
		// null.
		if (n == 0) return null;
		List<Integer> res = new ArrayList<>(n);
		for (int i = 0; i < n; i++) res.add(dis.readInt());
		return res;
	}

	/** Reads a mesh written by {@link #writeGeometryToFileBinary}; null on a read error. */
	public static RvPrimIndexedMesh createPrimitiveFromFileBinary(DataInputStream dis, boolean bAllowTexture, boolean bDoublePrecision, String name) {
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		try {
			prim.tabVerticesLocal = new Point3d[dis.readInt()];
			for (int i = 0; i < prim.tabVerticesLocal.length; i++) {
				prim.tabVerticesLocal[i] = bDoublePrecision ? new Point3d(dis.readDouble(), dis.readDouble(), dis.readDouble())
						: new Point3d(dis.readFloat(), dis.readFloat(), dis.readFloat());
			}
			int nbNormals = dis.readInt();
			// Zero normals give a null array, matching what append and the writer produce.
			prim.tabNormalsLocal = nbNormals == 0 ? null : new Vector3f[nbNormals];
			for (int i = 0; i < nbNormals; i++) prim.tabNormalsLocal[i] = new Vector3f(dis.readFloat(), dis.readFloat(), dis.readFloat());
			// Texture coordinates are always read, to move past them in the stream, and are kept
			// only when allowed and present.
			int nbTex = dis.readInt();
			TexCoord2f[] tex = new TexCoord2f[nbTex];
			for (int i = 0; i < nbTex; i++) tex[i] = new TexCoord2f(dis.readFloat(), dis.readFloat());
			prim.tabTextureCoordinates = (bAllowTexture && nbTex > 0) ? tex : null;
			int nbGroups = dis.readInt();
			for (int gi = 0; gi < nbGroups; gi++) {
				RvIndexedGroup g = new RvIndexedGroup(dis.readUTF());
				g.setSmooth(dis.readBoolean());
				int nbFaces = dis.readInt();
				for (int fi = 0; fi < nbFaces; fi++) {
					String material = dis.readUTF();
					List<Integer> v = readIndices(dis), t = readIndices(dis), n = readIndices(dis);
					// Texture indices are kept only when the mesh kept its coordinates; an empty
					// material reads back as null, matching the writer's "" for null.
					g.addFace(new RvIndexedFace(v, prim.tabTextureCoordinates != null ? t : null, n, material.isEmpty() ? null : material));
				}
				prim.indexedGroups.add(g);
			}
			// The arrays are set without lists, so a later compile() leaves them as they are.
			return prim;
		} catch (IOException e) {
			Rvlog.logger.error(name + ": unable to read the mesh => " + e.getMessage());
			return null;
		}
	}

	public static RvPrimIndexedMesh createPrimitiveFromFileBinary(String filename, boolean bAllowTexture, boolean bDoublePrecision, String name) {
		// try-with-resources closes the stream. An error while opening is logged and gives null,
		// as a read error does inside the stream version.
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)))) {
			return createPrimitiveFromFileBinary(dis, bAllowTexture, bDoublePrecision, name);
		} catch (IOException e) {
			Rvlog.logger.error(name + ": unable to read " + filename + " => " + e.getMessage());
			return null;
		}
	}
}
