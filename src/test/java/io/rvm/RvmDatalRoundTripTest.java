/*
 * Writes a group named "Rack", holding a cylinder "Pipe" and a cone "Reducer", through the RVM and
 * DATAL exports with an identity matrix. The files are then read back with the matching loaders.
 * The RVM test also runs the loader's post-processing, which attaches items to the node tree. It
 * then checks that the cylinder and cone sizes survive the round trip. The DATAL test checks the
 * group and primitive names and the cylinder's position.
 */
package io.rvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import io.files.GroupFileFormat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tuples.Matrices;
import tuples.Points;

import util.orga.RvBaseOBS;

/**
 * A cylinder written as RVM and as DATAL by the exports, then read back by the loaders.
 */
class RvmDatalRoundTripTest {

	/**
	 * The cylinder runs from z=3 to z=5 with radius 0.1, so its diameter is 0.2, its height is 2.0
	 * and its centre is at z=4. The cone has height 1 and diameters 0.4 and 0.2. Each shape gets
	 * `calculateInnerFields` after its setters and before it is linked.
	 */
	private static RvDEItemGroup group(Path dir) throws Exception {
		RvProject project = new RvProject("p", Files.createDirectories(dir.resolve("project")), false);
		RvDEItemGroup group = new RvDEItemGroup(null);
		group.setName("Rack", false);
		RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, project);
		cyl.name("Pipe", false);
		cyl.set_DUM(new Points.Point3d(1, 2, 3), new Points.Point3d(1, 2, 5), 0.1);
		cyl.calculateInnerFields();
		group.linkItemToGroup_DUM(cyl);
		RvGenericConeItem cone = new RvGenericConeItem(null, project);
		cone.name("Reducer", false);
		cone.setCenters_DUM(new Points.Point3d(0, 0, 0), new Points.Point3d(0, 0, 1));
		cone.setDiamBottom_DUM(0.4);
		cone.setDiamTop_DUM(0.2);
		cone.calculateInnerFields();
		group.linkItemToGroup_DUM(cone);
		return group;
	}

	@Test
	void rvmCylinderComesBackAsACylinder(@TempDir Path dir) throws Exception {
		File f = dir.resolve("rack.rvm").toFile();
		assertTrue(GroupFileFormat.RVM.write(f, group(dir), null, Matrices.Mat4d.identity()));
		RvLoaderRVM loader = new RvLoaderRVM(null, null, false, true, true, null);
		loader.load(f);
		// The two shapes are counted under two different kind numbers, one each.
		assertEquals(1, loader.nbPrimPerType[8]);
		assertEquals(1, loader.nbPrimPerType[7]);
		ExecutorService ex = Executors.newSingleThreadExecutor();
		// `postProcess` runs on the single-thread executor. The test waits up to one minute for
		// its result and requires `true` before walking the nodes.
		assertTrue(loader.postProcess(loader.getRootNode(), ex).get(1, TimeUnit.MINUTES));
		ex.shutdown();
		List<RvDEItem> items = new ArrayList<>();
		// Items exist only after post-processing, and `walk` gathers them from every node of the
		// tree.
		loader.getRootNode().walk(obs -> items.addAll(obs.getItems()));
		assertEquals(2, items.size());
		RvGenericCylinderItem cyl = (RvGenericCylinderItem) items.stream().filter(i -> i instanceof RvGenericCylinderItem).findFirst().get();
		// The expected diameter is twice the 0.1 radius, and the expected height is 5 minus 3,
		// within 1e-3.
		assertEquals(0.2, cyl.getDiameter(false), 1e-3);
		assertEquals(2.0, cyl.getHeight(false), 1e-3);
		RvGenericConeItem cone = (RvGenericConeItem) items.stream().filter(i -> i instanceof RvGenericConeItem).findFirst().get();
		assertEquals(0.4, cone.getDiameterBottom(false), 1e-3);
		assertEquals(0.2, cone.getDiameterTop(false), 1e-3);
		assertEquals(1.0, cone.getHeight(false), 1e-3);
	}

	@Test
	void datalCylinderComesBackUnderItsGroup(@TempDir Path dir) throws Exception {
		File f = dir.resolve("rack.datal").toFile();
		assertTrue(GroupFileFormat.DATAL.write(f, group(dir), null, Matrices.Mat4d.identity()));
		RvLoaderDatal loader = new RvLoaderDatal();
		loader.load(f);
		RvBaseOBS site = loader.getRootNode().getChild(0);
		// The group name becomes the name of the top node under the root.
		assertEquals("Rack", site.id());
		assertEquals(2, loader.getNumPrims());
		assertEquals("Pipe", site.getChild(0).id());
		// A z translation of 4.0 is the midpoint of 3 and 5, so the cylinder is placed at its
		// centre, not at one end.
		assertEquals(4.0, ((util.orga.RvTransformableOBS) site.getChild(0)).getTransformationMatrix().m23, 1e-6);
	}
}
