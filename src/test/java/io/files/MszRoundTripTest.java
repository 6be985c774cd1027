/*
 * Exports the sample project's default group as MSZ, then imports the file again through the
 * loader that RVIO picks from the path. Before the export, the group gets a cylinder and a MATRIX
 * metadata entry. The import must bring back that metadata on exactly one group of the imported
 * tree, and exactly one cylinder with the same size.
 */
package io.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.project.MySurveyProject;
import io.RVIO;
import object.obj3d.volumes.RvGenericCylinderItem;
import sample.SampleProject;
import tuples.Points.Point3d;
import util.orga.RvMessageManager;

/**
 * A group of the sample project exported as MSZ comes back with its metadata and cylinder when the file is
 * imported into the project again (needs a display: run under Xvfb).
 */
class MszRoundTripTest {

	/**
	 * Static, so one temporary folder is shared by every test of the class.
	 */
	@TempDir
	static Path dir;

	@Test
	void anExportedCylinderIsImportedBack() throws Exception {
		// The test is skipped, not failed, when no display is available.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		MySurveyProject project = SampleProject.load(SampleProject.write(dir.resolve("sample")));
		RvDEItemGroup group = project.getDE().getDefaultGroup();
		RvGenericCylinderItem cylinder = new RvGenericCylinderItem(RvAppState.getCurrent(), project);
		// Axis from z=0.5 to z=2.5 with radius 0.3, so the expected height is 2.0 and the expected
		// diameter is 0.6.
		cylinder.set_DUM(new Point3d(1, 1, 0.5), new Point3d(1, 1, 2.5), 0.3);
		// `invokeAndWait` blocks until the Swing thread has added the cylinder, so the group
		// already holds it when the export starts.
		SwingUtilities.invokeAndWait(() -> cylinder.introduceToDE(group, null));

		// The "::" in "MATRIX::1 0 0 2" separates the key from the value, so the value read back
		// below is "1 0 0 2".
		group.getMetadataSet().addFromString("MATRIX::1 0 0 2");
		File msz = dir.resolve("cylinder.msz").toFile();
		assertTrue(GroupFileFormat.MSZ.write(msz, group, new RvMessageManager(), null));

		RvDEItemGroup imported = RVIO.loaderFor(msz.toPath(), project.getDE()).load();
		assertNotNull(imported);
		List<Object> transforms = new ArrayList<>();
		// The walk includes the imported root itself, and the list must end up with exactly one
		// value. That means the metadata is neither lost nor copied onto other groups.
		imported.forAllGroupsRecursiveIncludingMe(g -> { if (g.getMetadata("MATRIX") != null) transforms.add(g.getMetadata("MATRIX")); });
		assertEquals(List.of("1 0 0 2"), transforms, "the group's metadata (its transform)");
		List<RvGenericCylinderItem> cylinders = new ArrayList<>();
		imported.forAllItemsRecursive(it -> { if (it instanceof RvGenericCylinderItem c) cylinders.add(c); });
		assertEquals(1, cylinders.size());
		// The diameter is twice the radius of 0.3, and the height is 2.5 minus 0.5.
		assertEquals(0.6, cylinders.get(0).getDiameter(false), 1e-5);
		assertEquals(2.0, cylinders.get(0).getHeight(false), 1e-5);
	}
}
