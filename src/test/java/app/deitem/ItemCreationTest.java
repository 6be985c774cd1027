package app.deitem;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.project.MySurveyProject;
import object.obj3d.volumes.RvGenericCylinderItem;
import sample.SampleProject;
import tuples.Points.Point3d;
import view.gen.RvCanvas3D;
import view.threed.RvPanel3D;

/**
 * An item created in the sample project's default group is shown by a 3D view that follows the
 * application, is a row of the groups browser under its group and is stored in the project's
 * database (needs a display: run under Xvfb).
 */
class ItemCreationTest {

	@TempDir
	static Path dir;

	@Test
	void aCreatedCylinderIsShownListedAndStored() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		MySurveyProject project = SampleProject.load(SampleProject.write(dir.resolve("sample")));
		RvPanel3D[] panel = new RvPanel3D[1];
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new RvPanel3D(null, RvAppState.PanelContentMode.AUTOMATIC, true, null);
			frame[0] = new JFrame();
			frame[0].add(panel[0]);
			frame[0].setSize(400, 300);
			frame[0].setVisible(true);
		});
		RvCanvas3D canvas = panel[0].canvas();
		try {
			canvas.setLookAt(new Point3d(1, -8, 4), null, new Point3d(1, 1, 1.5), null, true, false);
			Thread.sleep(1000);
			RvDEItemGroup group = project.getDE().getDefaultGroup();
			RvGenericCylinderItem cylinder = new RvGenericCylinderItem(RvAppState.getCurrent(), project);
			cylinder.set_DUM(new Point3d(1, 1, 0.5), new Point3d(1, 1, 2.5), 0.3);
			SwingUtilities.invokeAndWait(() -> assertTrue(cylinder.introduceToDE(group, null)));

			// the 3D view takes it in without a camera move
			for (int i = 0; i < 30 && !canvas.getSceneGraphManager().isDisplayed(cylinder); i++)
				Thread.sleep(100);
			assertTrue(canvas.getSceneGraphManager().isDisplayed(cylinder), "not shown in the 3D view");

			assertNotNull(group.getGroupStructureNode().toTreeTableUserObjectStructure(false).getByUserData(cylinder),
					"no row in the groups browser");

			List<RvDEItem> stored = project.getDE().databaseManager().getAllItems(project.getDE().id(), null, 0);
			assertTrue(stored != null && stored.stream().anyMatch(it -> it.id() == cylinder.id()), "not in the database");
		} finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
			canvas.closeMe();
		}
	}
}
