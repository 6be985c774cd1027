package sample;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import util.components.popup.IRvMenuItem;
import view.threed.RvPanel3D;

/**
 * Once started on the sample project, the main window's views are joined to the application: the
 * 3D view's right-click menu comes from the contextual menu manager, and the 3D view and the
 * site-level top view are application panels (needs a display: run under Xvfb).
 */
class MainWindowWiringTest
{
	@TempDir
	Path dir;

	@Test
	@SuppressWarnings("unchecked")
	void theViewsOfTheMainWindowAreJoinedToTheApplication() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		MySurveyAppState as = StartTest.start(folder);
		assertNotNull(as, "no application state");
		assertTrue(as.isReady(), "the start did not finish");
		assertNotNull(as.contextualMenuManager(), "the contextual menus' manager");

		RvPanel3D panel3D = StartTest.find(as.getCore().getFrame().getContentPane(), RvPanel3D.class);
		assertNotNull(panel3D, "the 3D view");
		assertTrue(as.panels().contains(panel3D), "the 3D view is one of the application's panels");
		List<IRvMenuItem>[] menu = new List[1];
		SwingUtilities.invokeAndWait(() -> menu[0] = panel3D.getContextualMenuItems(panel3D));
		assertNotNull(menu[0], "the 3D view's right-click menu");
		assertFalse(menu[0].isEmpty(), "the 3D view's right-click menu");

		assertNotNull(as.siteNodeContainer(), "the site-level view");
		assertTrue(as.panels().contains(as.siteNodeContainer().panelOrtho()), "the top view is one of the application's panels");
		javax.swing.JFrame frame = as.getCore().getFrame();
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
