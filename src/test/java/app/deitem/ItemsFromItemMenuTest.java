package app.deitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.project.RvProject;
import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvMeshItem;
import sample.SampleProject;
import sample.StartTest;
import sample.UserDriver;
import tag.object.RvClippingItem;
import tuples.Points.Point3d;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import view.threed.RvPanel3D;

/**
 * In the started program, the kinds that the code makes from another item are made from a
 * cylinder's contextual menu in the 3D view: a box and a textured mesh (experimental features),
 * a clipping item ("Move with the point cloud"). Each is drawn in the 3D view, is a row of the
 * Groups browser and is back, at its place, after the project is closed and opened again. Needs
 * a display (Xvfb).
 */
class ItemsFromItemMenuTest
{
	@TempDir
	Path dir;

	@Test
	void aBoxAMeshAndAClippingItemAreMadeFromAnItemsMenuAndKept() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		AtomicBoolean done = new AtomicBoolean();
		MySurveyAppState as = StartTest.start(done, w -> {}, "project=" + SampleProject.write(dir.resolve("sample")));
		assertNotNull(as, "the program did not start");
		RvProject project = UserDriver.project();
		RvPanel3D view = UserDriver.view3D(as);
		RvGenericCylinderItem cylinder = new RvGenericCylinderItem(RvAppState.getCurrent(), project);
		cylinder.set_DUM(new Point3d(3, 3, 0.3), new Point3d(3, 3, 1.5), 0.4);
		UserDriver.add(cylinder);
		Thread.sleep(1000);

		Map<Class<? extends RvDEItem>, String[]> entries = new LinkedHashMap<>();
		entries.put(RvGenericBoxItem.class, new String[] { "ContextualMenuManager.pocFeatures", "ContextualMenuManager.ttc.createBox" });
		entries.put(RvMeshItem.class, new String[] { "ContextualMenuManager.pocFeatures", "ContextualMenuManager.ttc.createTexturedMesh" });
		entries.put(RvClippingItem.class, new String[] { "PM_RvDEItem.ttc.pointcloudDisplace" });
		Map<RvDEItem, String> made = new LinkedHashMap<>();
		for (var e : entries.entrySet()) {
			UserDriver.chooseForItem(as, cylinder, e.getValue());
			RvDEItem[] item = new RvDEItem[1];
			assertTrue(UserDriver.waitFor(() -> (item[0] = UserDriver.items().stream().filter(e.getKey()::isInstance).findFirst().orElse(null)) != null, 30),
				"a " + e.getKey().getSimpleName() + " is made");
			RvDEItem it = item[0];
			assertTrue(UserDriver.waitFor(() -> view.canvas().getSceneGraphManager().isDisplayed(it), 60), it.type() + " drawn in the 3D view");
			assertNotNull(it.getGroup().getGroupStructureNode().toTreeTableUserObjectStructure(false).getByUserData(it), it.type() + " a row of the Groups browser");
			assertEquals(0, it.getBoundingBox().center().distance(cylinder.getBoundingBox().center()), 0.1, it.type() + " where the cylinder is");
			made.put(it, it.getBoundingBox().toString());
		}

		done.set(false);
		SwingUtilities.invokeAndWait(() -> app.project.RvProjectManager.getCurrent().reloadProject(project, null, 0, true)); // as the Load entry of its menu runs it
		done.set(true);
		for (var e : made.entrySet()) {
			RvDEItem back = UserDriver.items().stream().filter(it -> it.id() == e.getKey().id()).findFirst().orElse(null);
			assertNotNull(back, e.getKey().type() + " back after reopening");
			assertEquals(e.getKey().getClass(), back.getClass());
			assertEquals(e.getValue(), back.getBoundingBox().toString(), back.type() + " at its place");
		}
		SwingUtilities.invokeAndWait(() -> as.getCore().getFrame().dispose());
	}
}
