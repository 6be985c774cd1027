/*
 * Feeds small handwritten or exported files to the RVM, ATT and DATAL loaders and to the RV3D
 * binary reader, then walks the node trees they build. Each test checks what the loaders derive
 * from the files: nesting from NEW/END or CNTB/CNTE markers, positions in metres in the matrices,
 * and primitive counts. Two tests need a display and are skipped when the environment is headless.
 * The RVM test also merges an ATT tree into the RVM nodes with the same names.
 */
package io.rvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.project.MySurveyProject;
import io.rv3d.RvIoBinaryRV3D;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericBoxItem;
import sample.SampleProject;
import util.geom.RvCartesianSystem;
import util.orga.RvBaseOBS;
import util.orga.RvTransformableOBS;

/**
 * The text formats read back into node trees: ATT (attributes, owners, positions), DATAL (PDMS
 * levels and primitives, as RvUtilFormat.exportDATAL writes it) and RVM (nested CNTB blocks and
 * their primitives, as the RVM export writes it), and the binary .rv3d files of items.
 */
class RvLoadersTest {

	/**
	 * Writes each string as one line of a file named `name` in `dir`. A string that contains "\n"
	 * therefore becomes several lines.
	 */
	private static File write(Path dir, String name, String... lines) throws Exception {
		Path p = dir.resolve(name);
		Files.write(p, List.of(lines));
		return p.toFile();
	}

	@Test
	void rv3dItemsAfterAnInvalidOneAreStillRead(@TempDir Path dir) throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		MySurveyProject project = SampleProject.load(SampleProject.write(dir.resolve("sample")));
		RvDEItemGroup group = RvDE.createGroup("rv3d");
		// a polyline with no vertex yet, then a box
		group.linkItemToGroup_DUM(new RvLineItem());
		group.linkItemToGroup_DUM(RvGenericBoxItem.createBox(new RvCartesianSystem(), null, 0, 0, 0, 1, 2, 3));
		// written as a file of items (no tree) and read back
		byte[] file = RvIoBinaryRV3D.getBufferBinaryRV3D(group, true, true, false);
		// Of the two items written, only the box comes back. The invalid line item is dropped, and
		// reading goes on with the next item.
		RvDEItemGroup read = RvIoBinaryRV3D.addToDEBufferBinaryRV3D(file, project.getDE().getDefaultGroup(), Color.RED, false, false, null, "read");
		assertEquals(1, read.safeItemList().size());
		assertTrue(read.safeItemList().get(0) instanceof RvGenericBoxItem);
	}

	@Test
	void attElementsNestWithTheirPositions(@TempDir Path dir) throws Exception {
		// The header line declares the syntax the loader reads: "NEW" starts an element, "END"
		// closes it, ":=" ends an attribute name, and "&end&" ends a value.
		File f = write(dir, "plant.att",
				":CADC_Attributes_File v1.0 , start: NEW , end: END , name_end: := , sep: &end&",
				"NEW /SITE1",
				":TYPE:=SITE&end&",
				"NEW /PUMP",
				":TYPE:=EQUI&end&",
				":OWNER:=/SITE1&end&",
				":POSITION:=E 1000mm N -2500mm U 3m&end&",
				"END",
				"END");
		RvLoaderAtt loader = new RvLoaderAtt();
		loader.load(f);
		// Puts a root named "plant" above the site read from the file, so the site becomes child 0
		// of that root.
		loader.insertRootAtTop("plant");
		RvTransformableOBS root = loader.getRootNode();
		assertEquals("plant", root.id());
		RvBaseOBS site = root.getChild(0);
		assertEquals("/SITE1", site.id());
		RvTransformableOBS pump = (RvTransformableOBS) site.getChild(0);
		assertEquals("/SITE1", pump.getOwner());
		// E, N and U go to x, y and z in metres: 1000mm gives 1.0, -2500mm gives -2.5, and 3m
		// stays 3.0.
		assertEquals(1.0, pump.getTransformationMatrix().m03, 1e-6);
		assertEquals(-2.5, pump.getTransformationMatrix().m13, 1e-6);
		assertEquals(3.0, pump.getTransformationMatrix().m23, 1e-6);
		// The loader counts two elements here, the site and the pump.
		assertEquals(2, loader.getNumPrims());
		assertTrue(RvLoaderAtt.TypeNode.EQUI.matches("equipment"));
	}

	@Test
	void attNestedPositionsTakeTheUserSystemOnce(@TempDir Path dir) throws Exception {
		File f = write(dir, "plant.att",
				"NEW /SITE1", "NEW /ZONE1", ":POSITION:=E 1000mm&end&",
				"NEW /PUMP", ":POSITION:=E 1000mm&end&", "END", "END", "END");
		RvLoaderAtt loader = new RvLoaderAtt();
		tuples.Matrices.Mat4d user = tuples.Matrices.Mat4d.identity();
		user.setTranslation(new org.jogamp.vecmath.Vector3d(10, 0, 0));
		// Sets a user-to-project matrix that moves +10 in x, before `load` is called.
		loader.setMatUserToProjMotor(user);
		loader.load(f);
		loader.insertRootAtTop("plant");
		// the owners' matrices down to the pump, as the ATT import composes them
		RvTransformableOBS root = loader.getRootNode(), site = (RvTransformableOBS) root.getChild(0),
				zone = (RvTransformableOBS) site.getChild(0), pump = (RvTransformableOBS) zone.getChild(0);
		// The composed x translation is 10 + 1 + 1 = 12: the user offset of 10 is counted once,
		// and each of the zone and the pump adds 1000mm. If the offset were applied at each
		// positioned level, the sum would be higher.
		assertEquals(12.0, util.geom.RvMatrixTransformation.prod(root.getTransformationMatrix(), site.getTransformationMatrix(),
				zone.getTransformationMatrix(), pump.getTransformationMatrix()).m03, 1e-6);
	}

	@Test
	void datalPrimitivesGoUnderTheDeepestLevel(@TempDir Path dir) throws Exception {
		File f = write(dir, "site.datal",
				"NEW SITE /Site",
				"NEW ZONE /Zone",
				"NEW EQUI /Pump",
				"NEW CYLINDER",
				"  POS E 100.00mm N 200.00mm U 300.00mm",
				"  DIAM 50.00mm",
				"NEW ZONE /Zone2",
				"NEW BOX /Box");
		RvLoaderDatal loader = new RvLoaderDatal();
		loader.load(f);
		RvBaseOBS root = loader.getRootNode();
		assertEquals("site", root.id());
		RvBaseOBS site = root.getChild(0);
		// A NEW ZONE line closes the open zone and everything under it, so Zone2 becomes a second
		// child of the site and not a child of the pump.
		assertEquals(2, site.children().size(), "Zone2 closes Zone and its equipment");
		RvTransformableOBS cyl = (RvTransformableOBS) site.getChild(0).getChild(0).getChild(0);
		// The cylinder has no name in the file, so it is named by its type and a number.
		assertEquals("CYLINDER 1", cyl.id());
		// U 300.00mm becomes 0.3 m in the z translation.
		assertEquals(0.3, cyl.getTransformationMatrix().m23, 1e-6);
		assertEquals("Box", site.getChild(1).getChild(0).id());
		// The two primitives are the cylinder and the box. The site, zone and equipment levels are
		// not counted.
		assertEquals(2, loader.getNumPrims());
	}

	@Test
	void rvmBlocksNestAndCountTheirPrimitives(@TempDir Path dir) throws Exception {
		// Each CNTB block opens a node named by its third line, and each CNTE closes the innermost
		// open node. The PRIM record gives its kind (8), then three matrix rows that scale by
		// 0.001 and translate, two bounding corners, and the parameters.
		File f = write(dir, "m.rvm",
				"HEAD", "\t 1\t 2", "AVEVA", "", "date", "user", "",
				"MODL", "\t 1\t 2", "site", "site",
				"CNTB", "\t 1 \t 2", "/SITE1", "\t 0\t 0\t 0", "\t 0",
				"CNTB", "\t 1 \t 2", "Cyl", "\t 0\t 0\t 0", "\t 1",
				"PRIM", "\t 1\t 1", "\t 8",
				"\t 0.001 0 0 1", "\t 0 0.001 0 2", "\t 0 0 0.001 3",
				"\t -50 -50 -500", "\t 50 50 500",
				"\t 50.0 1000.0",
				"CNTE", "\t 1\t 2",
				"CNTE", "\t 1\t 2",
				"END:", "\t 1\t 2");
		RvLoaderRVM loader = new RvLoaderRVM(null, null, false, true, true, null);
		loader.load(f);
		RvBaseOBS site = loader.getRootNode().getChild(0);
		// The name keeps its leading slash, so it matches the element name in the ATT file.
		assertEquals("/SITE1", site.id(), "named as in its ATT file");
		assertEquals("Cyl", site.getChild(0).id());
		assertEquals(1, loader.getNbPrim());
		// `nbPrimPerType` is indexed by the kind number read from the PRIM line.
		assertEquals(1, loader.nbPrimPerType[8]);

		// the ATT file of the same model gives its attributes to the RVM nodes of the same names
		File att = write(dir, "m.att", "NEW /SITE1", ":AREA:=North&end&", "NEW Cyl", ":SPEC:=A1&end&", "END", "END");
		RvLoaderAtt loaderAtt = new RvLoaderAtt();
		loaderAtt.load(att);
		RvIoRVM io = new RvIoRVM(new io.files.RvImportOperation(f));
		// Nodes are matched by name, so the ATT attributes of "Cyl" land on the RVM node "Cyl".
		assertTrue(io.merge(site, loaderAtt.getRootNode()));
		assertEquals("A1", site.getChild(0).getTextAttributes().getStringMetadata("SPEC"));
	}

	@Test
	void rvmFacetGroupsReadWithOrWithoutNormalsAndOneThatDoesNotAddUpIsNotInstantiated(@TempDir Path dir) throws Exception {
		List<String> lines = new java.util.ArrayList<>(List.of("HEAD", "\t 1\t 2", "AVEVA", "", "date", "user", "", "MODL", "\t 1\t 2", "m", "m"));
		// Both blocks declare the same facet data, but the first gives 3 as its vertex count and
		// the second gives 4. Each declares 4 after 3 vertices are supplied.
		for (String vertices : List.of("3\n0 0 0\n1000 0 0\n0 1000 0", "4\n0 0 0\n1000 0 0\n0 1000 0"))
			lines.addAll(List.of("CNTB", "\t 1 \t 2", "Facets", "\t 0\t 0\t 0", "\t 1", "PRIM", "\t 1\t 1", "\t 11",
					"\t 0.001 0 0 1", "\t 0 0.001 0 2", "\t 0 0 0.001 3", "\t 0 0 0", "\t 1000 1000 0", "1", "1", vertices, "CNTE", "\t 1\t 2"));
		lines.addAll(List.of("END:", "\t 1\t 2"));
		RvLoaderRVM loader = new RvLoaderRVM(null, null, false, true, true, null);
		loader.load(write(dir, "f.rvm", lines.toArray(new String[0])));
		assertEquals(2, loader.getNbPrim());
		// Both primitives are counted as read, but the second is not instantiated because it gives
		// fewer vertices than it announced.
		assertEquals(1, loader.getNbPrimNonInst(), "4 vertices announced, 3 given");
		util.model.primitives.RvPrimIndexedMesh mesh = (util.model.primitives.RvPrimIndexedMesh) loader.getRootNode().getChild(0).getPrimitives().get(0);
		assertEquals(3, mesh.tabVerticesLocal.length);
		// The vertex at 1000 is stored as 1.0, so the local vertices are already in metres.
		assertEquals(1.0, mesh.tabVerticesLocal[1].x, 1e-9, "in metres");
		// The row "0.001 0 0 1" carries a translation of 1 in x into the mesh's transform matrix.
		assertEquals(1.0, mesh.getTransformMatrix().m03, 1e-9);
	}
}
