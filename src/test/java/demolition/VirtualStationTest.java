package demolition;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import sample.SampleProject;
import sample.UserDriver;
import tuples.Points.Point3d;
import util.RvTranslation;
import view.threed.RvPanel3D;

/**
 * In the started program, "Create virtual station here" from the 3D view's contextual menu, its
 * dialog answered OK, makes a new station of the site where the view stands. Needs a display
 * (Xvfb).
 */
class VirtualStationTest
{
	@TempDir
	Path dir;

	@Test
	void aVirtualStationIsMadeWhereThe3DViewStands() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample")));
		RvPanel3D view = UserDriver.view3D(as);
		view.canvas().setLookAt(new Point3d(4, 1.5, 2), null, new Point3d(0, 1.5, 2), null, true, false);
		Thread.sleep(1000);
		int before = UserDriver.project().getSiteStructure().allLocatorsFlatList(false).size();
		UserDriver.choose(view.canvas(), view.canvas().getWidth() / 2, view.canvas().getHeight() / 2,
				"ContextualMenuManager.pocFeatures", "ContextualMenuManager.createVirtualStationHere");
		String title = RvTranslation.getString("ContextualMenuManager.createVirtualStationHere");
		JDialog[] dialog = new JDialog[1];
		UserDriver.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) dialog[0] = d;
			return dialog[0] != null;
		}, 10);
		assertNotNull(dialog[0], "the virtual station dialog");
		SwingUtilities.invokeAndWait(() -> {
			for (AbstractButton b : sample.StartTest.buttons(dialog[0], new java.util.ArrayList<>()))
				if ("OK".equals(b.getText())) b.doClick();
		});
		assertTrue(UserDriver.waitFor(() -> UserDriver.project().getSiteStructure().allLocatorsFlatList(false).size() > before, 180), "no virtual station made");
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
