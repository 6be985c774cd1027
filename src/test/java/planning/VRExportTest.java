package planning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import tuples.Points.Point3d;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import main.launch.MySurvey_Application;
import object.obj3d.volumes.RvGenericCylinderItem;
import orys.view.platines.CivilWorksFrameTest;
import sample.SampleProject;
import sample.StartTest;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * The 4D module's VR export in the started program (edition behind the licence check): an item made
 * an animated object from its Groups row's menu is written whole in the .scnvr file.
 */
class VRExportTest
{
	@TempDir
	Path dir;

	@Test
	void theVRExportWritesTheAnimatedObjectAsAMesh() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		Path folder = SampleProject.write(dir.resolve("sample"));
		AtomicBoolean done = new AtomicBoolean();
		Thread clicker = new Thread(() -> StartTest.answerDialogs(done), "user");
		clicker.setDaemon(true);
		clicker.start();
		Thread start = new Thread(() -> MySurvey_Application.main(new String[] { "project=" + folder }), "start");
		start.setDaemon(true);
		start.start();
		MySurveyAppState as = null;
		long end = System.currentTimeMillis() + 50_000;
		while (System.currentTimeMillis() < end) {
			as = MySurveyAppState.getCurrent();
			if (as != null && as.isReady() && as.getCore() != null && as.getCore().getFrame() != null && as.getCore().getFrame().isShowing()) break;
			Thread.sleep(250);
		}
		done.set(true);
		assertTrue(as != null && as.isReady(), "the start did not finish");
		RvProject project = (RvProject) RvProjectManager.getCurrent().getProjects().get(0);
		RvDEItemGroup group = project.getDE().getDefaultGroup();
		RvGenericCylinderItem cylinder = new RvGenericCylinderItem(RvAppState.getCurrent(), project);
		cylinder.set_DUM(new Point3d(1, 1, 0.5), new Point3d(1, 1, 2.5), 0.3);
		cylinder.name("Pump2", false);
		SwingUtilities.invokeAndWait(() -> assertTrue(cylinder.introduceToDE(group, null)));

		// the 4D module, opened from the toolbar
		AbstractButton open = CivilWorksFrameTest.button(as.getCore().getFrame(), "4D", null);
		SwingUtilities.invokeAndWait(open::doClick);
		RvMy4DModule module = as.getMy4DModule();
		assertNotNull(module, "the 4D module");

		// the item's Groups row menu makes it an animated object
		String add = RvTranslation.getString("ContextualMenuManager.ajouterALaListeObjetsAnimes");
		MySurveyAppState state = as;
		@SuppressWarnings("unchecked")
		List<IRvMenuItem>[] menu = new List[1];
		SwingUtilities.invokeAndWait(() -> menu[0] = cylinder.getContextualMenuItems(state.groupBrowser()));
		IRvMenuItem entry = menu[0].stream().filter(m -> !(m instanceof util.components.popup.RvPopupMenu.Separator) && add.equals(m.getTitleTranslated())).findFirst().orElse(null);
		assertNotNull(entry, "the menu entry " + add);
		SwingUtilities.invokeAndWait(entry.getActionWhenClicked());
		assertEquals(1, module.getMy4DPlanning().getTransformableItemList().size());

		// the module's VR export button, the file chosen
		AbstractButton export = CivilWorksFrameTest.button(module, null, RvTranslation.getString("RvMy4DModule.toolbar.vrExport"));
		assertNotNull(export, "the VR export button");
		SwingUtilities.invokeLater(export::doClick);
		File out = dir.resolve("scene").toFile();
		CivilWorksFrameTest.choose(out);
		File written = new File(out.getPath() + ".scnvr");
		end = System.currentTimeMillis() + 20_000;
		while (!written.exists() && System.currentTimeMillis() < end) Thread.sleep(250);
		Thread.sleep(1000);
		assertTrue(written.length() > 200, "the whole scenario: " + written.length() + " bytes");
		try (DataInputStream in = new DataInputStream(new FileInputStream(written))) {
			assertEquals("v1.4", in.readUTF());
			assertEquals("v1.2", in.readUTF());
			assertEquals(1, in.readInt());
			assertEquals(0, in.readInt());
			assertEquals(module.getMy4DPlanning().getTransformableItemList().get(0).id(), in.readLong(), "the animated copy of the item");
		}
	}
}
