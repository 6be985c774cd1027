/*
 * Builds a small Java3D scene and writes it with RvWriterOBJ under a group name and an extra
 * matrix, then checks the text. Two triangles are written as an indexed array and two as a strip,
 * with the strip under a TransformGroup. The test checks the vertex, face and group lines, and
 * that the last vertex carries both translations. Finally, the Java3D OBJ loader must parse the
 * file into a single named object.
 */
package io.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.loaders.objectfile.ObjectFile;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tuples.Matrices;

/**
 * Shapes written to OBJ, then read back by the OBJ loader of Java3D.
 */
class RvWriterOBJTest {

	@Test
	void writtenShapesReadBackMovedByTheirTransforms(@TempDir Path dir) throws Exception {
		// Four shared vertices and six indices form two triangles of a unit square at z=0.
		IndexedTriangleArray quad = new IndexedTriangleArray(4, IndexedTriangleArray.COORDINATES, 6);
		quad.setCoordinates(0, new Point3d[] { new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0) });
		quad.setCoordinateIndices(0, new int[] { 0, 1, 2, 0, 2, 3 });
		// A single strip of four vertices forms two triangles at z=1.
		TriangleStripArray strip = new TriangleStripArray(4, TriangleStripArray.COORDINATES, new int[] { 4 });
		strip.setCoordinates(0, new Point3d[] { new Point3d(0, 0, 1), new Point3d(1, 0, 1), new Point3d(0, 1, 1), new Point3d(1, 1, 1) });
		// This translation of +5 in x applies only to the strip, through its TransformGroup.
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(5, 0, 0));
		TransformGroup tg = new TransformGroup(t);
		tg.addChild(new Shape3D(strip));
		BranchGroup bg = new BranchGroup();
		bg.addChild(new Shape3D(quad));
		bg.addChild(tg);

		File file = dir.resolve("out.obj").toFile();
		// The matrix passed to `writeNode` moves the whole node by +2 in z on top of any
		// transforms inside the scene.
		Matrices.Mat4d mtx = Matrices.Mat4d.identity();
		mtx.setTranslation(new Vector3d(0, 0, 2));
		// The writer is closed by try-with-resources before the file is read below.
		try (RvWriterOBJ writer = new RvWriterOBJ(file)) {
			writer.writeNode(bg, "pipe rack", mtx);
		}

		List<String> lines = Files.readAllLines(file.toPath());
		// The output has 4 vertices for the square and 4 for the strip.
		assertEquals(8, lines.stream().filter(l -> l.startsWith("v ")).count());
		// Each shape gives two triangles, so 4 faces in all.
		assertEquals(4, lines.stream().filter(l -> l.startsWith("f ")).count());
		// The space in "pipe rack" comes out as an underscore in the group line.
		assertEquals("g pipe_rack", lines.stream().filter(l -> l.startsWith("g ")).findFirst().get());
		// the strip's last vertex: (1,1,1) + (5,0,0) + (0,0,2)
		assertEquals("v 6.000000 1.000000 3.000000", lines.stream().filter(l -> l.startsWith("v ")).reduce((a, b) -> b).get());

		// TRIANGULATE asks the Java3D loader to triangulate faces, and the single "g" line yields
		// one named object.
		Scene scene = new ObjectFile(ObjectFile.TRIANGULATE).load(file.getPath());
		assertEquals(1, scene.getNamedObjects().size());
	}
}
