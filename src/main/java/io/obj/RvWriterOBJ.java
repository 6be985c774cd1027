/*
 * Callers open one writer per file, call writeNode for each item, then close it. The two counters
 * persist across calls, so every index refers to the whole file and unnamed groups get increasing
 * numbers. writeRecursive walks the scene graph while composing transforms, and writeGeometry
 * writes vertices first and then elements from a per-geometry index array. getCoordinate hides the
 * different ways vertices are stored, and getNbVertices lets a caller see whether a call added
 * anything.
 */
package io.obj;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedGeometryStripArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.IndexedTriangleFanArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.TriangleFanArray;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Point3d;

import rv3D.Nullable;

import tuples.Matrices;

/**
 * Writes Java3D shapes to a Wavefront OBJ file: one "g" per written node, its vertices ("v") moved
 * by the transform groups above the shapes and by the given matrix, then its triangles and quads
 * ("f") and its lines ("l"). Indices are global and start at 1, as OBJ wants.
 */
public class RvWriterOBJ implements Closeable {

	/**
	 * m_nbVertices is the number of "v" lines written so far, the offset for the next geometry's
	 * indices; m_nbGroups counts writeNode calls.
	 */
	private final BufferedWriter m_out;
	private int m_nbVertices = 0;
	private int m_nbGroups = 0;

	/**
	 * Creates or truncates the file and writes a comment line first; the file stays open until
	 * close.
	 */
	public RvWriterOBJ(File file) throws IOException {
		m_out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
		m_out.write("# OBJ file\n");
	}

	public int getNbVertices() {
		return m_nbVertices;
	}

	/** Separator between a property name and its value in the text blocks of items. */
	public String getDelimKeyVal() {
		return ": ";
	}

	/**
	 * For example, ("Name", "P1") gives "Name: P1".
	 */
	public String concatLine(String key, String value) {
		return key + getDelimKeyVal() + value;
	}

	public void writeNode(Node node, @Nullable Matrices.Mat4d mtxDataToCS) throws IOException {
		// A null name makes the group take an automatic "groupN" name.
		writeNode(node, null, mtxDataToCS);
	}

	/**
	 * Writes the shapes under the node in a group named groupName (or "groupN").
	 */
	public void writeNode(Node node, @Nullable String groupName, @Nullable Matrices.Mat4d mtxDataToCS) throws IOException {
		// The counter grows before naming, so the first unnamed group is group1, and named groups
		// use up numbers too. Whitespace becomes "_" because a "g" line splits names on spaces:
		// "Pipe 12" becomes "Pipe_12".
		m_nbGroups++;
		String name = (groupName == null || groupName.isEmpty()) ? "group" + m_nbGroups : groupName.replaceAll("\\s", "_");
		m_out.write("g " + name + "\n");
		Matrix4d mtx = new Matrix4d();
		// With no matrix the identity is used, so vertices keep their data coordinates.
		if (mtxDataToCS != null)
			mtx.set(mtxDataToCS);
		else
			mtx.setIdentity();
		writeRecursive(node, mtx);
	}

	/**
	 * The transform is post-multiplied onto a copy of the inherited matrix, so siblings keep the
	 * parent's matrix. For example, a translation of (1,0,0) under a parent scale of 2 puts the
	 * local origin at (2,0,0).
	 */
	private void writeRecursive(Node node, Matrix4d mtx) throws IOException {
		if (node instanceof TransformGroup) {
			Transform3D t = new Transform3D();
			((TransformGroup) node).getTransform(t);
			Matrix4d m = new Matrix4d();
			t.get(m);
			Matrix4d mChild = new Matrix4d(mtx);
			mChild.mul(m);
			mtx = mChild;
		}
		// A TransformGroup is also a Group, so after its matrix is updated it recurses here; nodes
		// that are neither groups nor shapes are skipped, as are non-GeometryArray geometries.
		if (node instanceof Group) {
			Group g = (Group) node;
			for (int i = 0; i < g.numChildren(); i++)
				writeRecursive(g.getChild(i), mtx);
		} else if (node instanceof Shape3D) {
			Shape3D shape = (Shape3D) node;
			for (int i = 0; i < shape.numGeometries(); i++) {
				if (shape.getGeometry(i) instanceof GeometryArray)
					writeGeometry((GeometryArray) shape.getGeometry(i), mtx);
			}
		}
	}

	private void writeGeometry(GeometryArray geom, Matrix4d mtx) throws IOException {
		// A geometry with no valid vertex writes nothing and leaves the vertex offset unchanged.
		int n = geom.getValidVertexCount();
		if (n <= 0)
			return;
		// OBJ indices start at 1 after the vertices already written: a first geometry of 3
		// vertices uses 1 to 3, and the next one starts at 4.
		int base = m_nbVertices + 1;
		Point3d p = new Point3d();
		for (int i = 0; i < n; i++) {
			getCoordinate(geom, i, p);
			mtx.transform(p);
			m_out.write(String.format(Locale.US, "v %.6f %.6f %.6f\n", p.x, p.y, p.z));
		}
		m_nbVertices += n;

		int[] idx = null;
		if (geom instanceof IndexedGeometryArray) {
			IndexedGeometryArray ig = (IndexedGeometryArray) geom;
			idx = new int[ig.getValidIndexCount()];
			for (int i = 0; i < idx.length; i++)
				idx[i] = ig.getCoordinateIndex(ig.getInitialIndexIndex() + i);
		} else {
			// Non-indexed geometry uses its vertices in order, 0 to n-1.
			idx = new int[n];
			for (int i = 0; i < n; i++)
				idx[i] = i;
		}

		// For lists, idx is cut into runs of 3 and 4 for faces and runs of 2 for lines.
		if (geom instanceof TriangleArray || geom instanceof IndexedTriangleArray)
			writeElements("f", idx, 3, base);
		else if (geom instanceof QuadArray || geom instanceof IndexedQuadArray)
			writeElements("f", idx, 4, base);
		else if (geom instanceof LineArray || geom instanceof IndexedLineArray)
			writeElements("l", idx, 2, base);
		else if (geom instanceof TriangleStripArray || geom instanceof TriangleFanArray
				|| geom instanceof org.jogamp.java3d.IndexedTriangleStripArray || geom instanceof IndexedTriangleFanArray) {
			// A strip of count vertices gives count-2 triangles; a fan keeps the first vertex of
			// its strip as a.
			boolean bFan = geom instanceof TriangleFanArray || geom instanceof IndexedTriangleFanArray;
			int start = 0;
			for (int count : stripCounts(geom)) {
				for (int k = 2; k < count; k++) {
					int a = bFan ? idx[start] : idx[start + k - 2];
					int b = idx[start + k - 1], c = idx[start + k];
					// On odd k a strip's first two vertices swap to keep one winding: vertices
					// 0,1,2,3 give (0,1,2) and then (2,1,3).
					if (!bFan && (k % 2 == 1)) { int tmp = a; a = b; b = tmp; }
					m_out.write("f " + (base + a) + " " + (base + b) + " " + (base + c) + "\n");
				}
				// start moves past the current strip so the next strip reads its own indices.
				start += count;
			}
		} else if (geom instanceof LineStripArray || geom instanceof org.jogamp.java3d.IndexedLineStripArray) {
			int start = 0;
			for (int count : stripCounts(geom)) {
				// Each line strip becomes a single "l" polyline that lists all of its vertices.
				StringBuilder sb = new StringBuilder("l");
				for (int k = 0; k < count; k++)
					sb.append(' ').append(base + idx[start + k]);
				m_out.write(sb.append('\n').toString());
				start += count;
			}
		}
	}

	/**
	 * Indexed strips give their index count per strip and the others give their vertex count per
	 * strip; both step through idx. Only strip geometries reach this method, so the cast holds.
	 */
	private static int[] stripCounts(GeometryArray geom) {
		if (geom instanceof IndexedGeometryStripArray) {
			IndexedGeometryStripArray s = (IndexedGeometryStripArray) geom;
			int[] c = new int[s.getNumStrips()];
			s.getStripIndexCounts(c);
			return c;
		}
		org.jogamp.java3d.GeometryStripArray s = (org.jogamp.java3d.GeometryStripArray) geom;
		int[] c = new int[s.getNumStrips()];
		s.getStripVertexCounts(c);
		return c;
	}

	private void writeElements(String tag, int[] idx, int size, int base) throws IOException {
		// A tail shorter than size is dropped: 7 indices with size 3 give two faces and ignore the
		// last one.
		for (int i = 0; i + size <= idx.length; i += size) {
			StringBuilder sb = new StringBuilder(tag);
			for (int k = 0; k < size; k++)
				sb.append(' ').append(base + idx[i + k]);
			m_out.write(sb.append('\n').toString());
		}
	}

	/**
	 * Coordinates of plain, by-reference and interleaved geometries.
	 */
	private static void getCoordinate(GeometryArray geom, int i, Point3d p) {
		int format = geom.getVertexFormat();
		if ((format & GeometryArray.BY_REFERENCE) == 0) {
			// Geometry not held by reference is read through the API, offset by its initial vertex
			// index.
			geom.getCoordinate(geom.getInitialVertexIndex() + i, p);
			return;
		}
		if ((format & GeometryArray.INTERLEAVED) != 0) {
			float[] v = geom.getInterleavedVertices();
			int stride = interleavedStride(format, geom);
			// In Java3D's interleaved layout the coordinates are the last 3 floats of each vertex
			// record, hence stride - 3. With stride 9, vertex 2 starts its coordinates at 2*9+6 =
			// 24.
			int off = (geom.getInitialVertexIndex() + i) * stride + stride - 3;
			p.set(v[off], v[off + 1], v[off + 2]);
			return;
		}
		// Non-interleaved by-reference data is tried as a float array, a double array, then point
		// arrays, starting at the initial coordinate index.
		int j = geom.getInitialCoordIndex() + i;
		if (geom.getCoordRefFloat() != null) {
			float[] v = geom.getCoordRefFloat();
			p.set(v[3 * j], v[3 * j + 1], v[3 * j + 2]);
		} else if (geom.getCoordRefDouble() != null) {
			double[] v = geom.getCoordRefDouble();
			p.set(v[3 * j], v[3 * j + 1], v[3 * j + 2]);
		} else if (geom.getCoordRef3f() != null) {
			p.set(geom.getCoordRef3f()[j]);
		} else if (geom.getCoordRef3d() != null) {
			p.set(geom.getCoordRef3d()[j]);
		}
	}

	/**
	 * The stride adds 3 for coordinates, 3 for normals, 4 or 3 for colour, and the texture
	 * dimension times the set count. COLOR_4 is tested by equality because its bits include those
	 * of COLOR_3. For example, normals, 3-component colour and one 2D texture set give 3+3+3+2 =
	 * 11.
	 */
	private static int interleavedStride(int format, GeometryArray geom) {
		int stride = 3;
		if ((format & GeometryArray.NORMALS) != 0) stride += 3;
		if ((format & GeometryArray.COLOR_4) == GeometryArray.COLOR_4) stride += 4;
		else if ((format & GeometryArray.COLOR_3) != 0) stride += 3;
		if ((format & GeometryArray.TEXTURE_COORDINATE_2) != 0) stride += 2 * geom.getTexCoordSetCount();
		else if ((format & GeometryArray.TEXTURE_COORDINATE_3) != 0) stride += 3 * geom.getTexCoordSetCount();
		else if ((format & GeometryArray.TEXTURE_COORDINATE_4) != 0) stride += 4 * geom.getTexCoordSetCount();
		return stride;
	}

	@Override
	public void close() throws IOException {
		// Closing flushes the buffered writer; without it the end of the file may never reach the
		// disk.
		m_out.close();
	}
}
