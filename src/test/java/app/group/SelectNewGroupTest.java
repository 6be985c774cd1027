package app.group;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import object.obj3d.volumes.RvGenericCylinderItem;
import sample.SampleProject;
import sample.StartTest;
import tuples.Points.Point3d;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * In the started program, a new group selected as soon as its items are created: the selection
 * (holding the selection manager) and the 3D view's item display updater (holding the project's
 * scene graph while it builds the items' shapes) do not lock each other.
 */
class SelectNewGroupTest
{
	@TempDir
	Path dir;

	@Test
	void aGroupSelectedAsSoonAsItsItemsAreCreatedDoesNotFreezeTheProgram() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		assertNotNull(StartTest.start(new AtomicBoolean(), w -> {}, "project=" + SampleProject.write(dir.resolve("sample"))), "the program did not start");
		RvProject project = RvSelectionManager.getActiveProject();
		RvDEItemGroup[] group = new RvDEItemGroup[1];
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			for (int n = 0; n < 5; n++) {
				String name = "G" + n;
				SwingUtilities.invokeAndWait(() -> {
					group[0] = project.getGroupStructure().createGroupStructureNode(name, 0, project.getDE().getDefaultGroup().id(), null).getItemGroup();
					for (int i = 0; i < 10; i++) {
						RvGenericCylinderItem cylinder = new RvGenericCylinderItem(RvAppState.getCurrent(), project);
						cylinder.set_DUM(new Point3d(1 + i, 1, 0.5), new Point3d(1 + i, 1, 2.5), 0.2);
						cylinder.introduceToDE(group[0], null);
						// selected at once, while the 3D view's updater shows the items created before
						RvSelectionManager.getCurrent().selectElement(group[0]);
					}
				});
				assertTrue(RvSelectionManager.isElementSelected(group[0]), name + " selected");
			}
		}, "the program froze selecting a new group");
	}
}
