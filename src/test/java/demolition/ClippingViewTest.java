package demolition;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericCylinderItem;
import sample.SampleProject;
import sample.UserDriver;
import tuples.Points.Point3d;
import view.threed.RvPanel3D;

/**
 * In the started program, "Isolate in clipping" of a cylinder's contextual menu in the 3D view
 * leaves only the points inside it drawn, "Stop isolating" brings the others back, and "Exclude
 * from clipping" takes the points inside it away. Needs a display (Xvfb).
 */
class ClippingViewTest
{
	@TempDir
	Path dir;

	/** The sample's floor points within 1 m of (3, 3). */
	static final int INSIDE = 81;

	@Test
	void isolatingAndExcludingAnItemCutsThePointCloudOfThe3DView() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample")));
		RvPanel3D view = UserDriver.view3D(as);
		assertTrue(UserDriver.waitFor(() -> view.canvas().nbPoints3D() == SampleProject.POINTS, 20), "the whole cloud drawn");
		RvGenericCylinderItem cylinder = new RvGenericCylinderItem(RvAppState.getCurrent(), UserDriver.project());
		cylinder.set_DUM(new Point3d(3, 3, -0.2), new Point3d(3, 3, 0.3), 1);
		assertNotNull(UserDriver.add(cylinder));

		UserDriver.chooseForItem(as, cylinder, "ContextualMenuManager.ttc.clippingIsolate");
		assertTrue(UserDriver.waitFor(() -> view.canvas().nbPoints3D() == INSIDE, 20), "only the points inside drawn: " + view.canvas().nbPoints3D());
		UserDriver.chooseForItem(as, cylinder, "ContextualMenuManager.ttc.clippingStopIsolate");
		assertTrue(UserDriver.waitFor(() -> view.canvas().nbPoints3D() == SampleProject.POINTS, 20), "all points back: " + view.canvas().nbPoints3D());
		UserDriver.chooseForItem(as, cylinder, "ContextualMenuManager.ttc.clippingExclude");
		assertTrue(UserDriver.waitFor(() -> view.canvas().nbPoints3D() == SampleProject.POINTS - INSIDE, 20), "the points inside taken away: " + view.canvas().nbPoints3D());
		SwingUtilities.invokeAndWait(() -> as.getCore().getFrame().dispose());
	}
}
