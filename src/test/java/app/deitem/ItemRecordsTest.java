/*
 * Copies and records of items keep what they hold. Spheres, boxes and meshes copied with
 * RvDE.copyItem keep their class and geometry, and a pivot whose texts contain ';' is copied
 * whole. A clipping item's reference is rebuilt from its text description, a binary record with an
 * unknown class id gives null, and an option string is parsed into keyed settings. Items are built
 * with null application state and project.
 */
package app.deitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.de.RvDE;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvSphereItem;

import org.junit.jupiter.api.Test;

import tag.object.RvClippingItem;

import tuples.Points.Point3d;

import util.geom.RvCartesianSystem;

/** Items written and read back as the project files and the model copies do. */
class ItemRecordsTest {

	@Test
	void copiedItemsKeepClassAndGeometry() {
		RvSphereItem sphere = new RvSphereItem(null, null);
		sphere.setCenter(new Point3d(1, 2, 3), null, false);
		sphere.setRadius_DUM(0.5, false);
		sphere.doneCreating_DUM(true);
		// The copy must keep the class, the radius 0.5 and the centre (1, 2, 3).
		RvDEItem copy = RvDE.copyItem(sphere, "copy");
		assertInstanceOf(RvSphereItem.class, copy);
		assertEquals(0.5, ((RvSphereItem) copy).getRadius(false), 1e-6);
		assertEquals(0, copy.getCenter().distance(sphere.getCenter()), 1e-6);

		// Sizes 1, 2 and 3 about the origin, so the volume is 1 × 2 × 3 = 6 and the far corner is
		// (0.5, 1, 1.5).
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvCartesianSystem(), null, 0, 0, 0, 1, 2, 3);
		RvDEItem boxCopy = RvDE.copyItem(box, "box");
		assertInstanceOf(RvGenericBoxItem.class, boxCopy);
		assertEquals(6, boxCopy.volume_raw(), 1e-5);

		RvMeshItem mesh = new RvMeshItem(null, null);
		// The box's mesh has 6 faces of 2 triangles each, giving the 12 triangles checked.
		mesh.compileWithThisPrimitive(box.getMesh(false, false, 0, 0, 0, false, false), true);
		RvDEItem meshCopy = RvDE.copyItem(mesh, "mesh");
		assertInstanceOf(RvMeshItem.class, meshCopy);
		assertEquals(12, meshCopy.nbTriangles3DHR());
		assertEquals(0, meshCopy.getBoundingBox().max().distance(new Point3d(0.5, 1, 1.5)), 1e-5);
	}

	@Test
	void copiedItemKeepsAPivotWhoseNameAndCommentHoldTheSeparator() {
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvCartesianSystem(), null, 0, 0, 0, 1, 1, 1);
		// The name and comment both contain ';', which the copy must not split on; the other
		// values are id 7 and x, y, z of 0.5, 0.25, 1.
		box.addLocalUserDefinedPivot_DUM(new RvPivot(RvPivot.TypePivot.USER_DEFINED, "top;left", 7, 0.5, 0.25, 1, "a;b", false));
		RvPivot pivot = RvDE.copyItem(box, "box").getUserDefinedPivot(0);
		assertEquals("top;left", pivot.getName());
		assertEquals(7, pivot.getId());
		assertEquals(0.25, pivot.getY(), 1e-6);
		assertEquals(1, pivot.getZ(), 1e-6);
		assertEquals("a;b", pivot.getComment());
	}

	@Test
	void clippingReferenceSurvivesItsDescription() {
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvCartesianSystem(), null, 0, 0, 0, 1, 1, 2);
		RvClippingItem clip = new RvClippingItem();
		clip.setReference(box);
		RvClippingItem read = new RvClippingItem();
		// Each line of the description is one entry; the reference, a 1 × 1 × 2 box, must come
		// back with volume 2.
		read.instantiateInnerFieldsWithThisDescription(List.of(clip.getMyDescription().split("\n")), null);
		assertInstanceOf(RvGenericBoxItem.class, read.getReference());
		assertEquals(2, read.getReference().volume_raw(), 1e-5);
	}

	@Test
	void unknownClassIdGivesNoItem() throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 7 }));
		assertNull(RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, null, "v1.4", "", false));
	}

	@Test
	void detectionOptionsAreParsed() {
		// An entry without a value ("withHoles") is present with null; ':' and '=' both set a
		// value, and ',' and ';' both split entries.
		var mgr = RvDEItemHelper.parseItemParameters("withHoles, showin3d:0; radius=2");
		assertNull(mgr.getConfigurationItem("withHoles"));
		assertEquals(true, mgr.containsConfigurationItem("withHoles"));
		assertEquals("0", mgr.getConfigurationItem("showin3d"));
		assertEquals("2", mgr.getConfigurationItem("radius"));
	}
}
