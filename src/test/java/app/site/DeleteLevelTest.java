/*
 * Starts the program on a written sample project, deletes the sample level through the Site
 * browser's context menu and waits for each effect in turn: the node is gone from the site
 * structure, its station is gone from the 3D canvas, and the browser is down to one row. The done
 * flag is shared with the start helper and is set only after the checks.
 */
package app.site;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.RvProject;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import sample.SampleProject;
import sample.StartTest;
import sample.UserDriver;

/**
 * In the started program, "Delete the level" of a level's row in the Site browser, its question
 * answered Yes, deletes the level: its row, its node and its station, no longer drawn in the 3D view.
 */
class DeleteLevelTest
{
	@TempDir
	Path dir;

	@Test
	void aLevelIsDeletedFromItsRowsMenu() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		AtomicBoolean done = new AtomicBoolean();
		MySurveyAppState as = StartTest.startAnsweringYes(done, SampleProject.write(dir.resolve("sample")));
		assertNotNull(as, "the program did not start");
		RvProject project = (RvProject) RvProjectManager.getCurrent().getMainProject();
		view.gen.RvCanvas3D canvas = UserDriver.view3D(as).canvas();
		// Waiting first for the station to be drawn makes the later check that it vanished
		// meaningful.
		assertTrue(UserDriver.waitFor(() -> !canvas.getDisplayedStationsCopy(project).isEmpty(), 20), "the level's station drawn");

		Rectangle[] cell = new Rectangle[1];
		SwingUtilities.invokeAndWait(() -> {
			// Row 0 is the project; expanding it puts the level on row 1, whose cell centre is
			// then clicked.
			as.siteBrowser().expandRow(0);
			cell[0] = as.siteBrowser().getCellRect(1, 0, true);
		});
		// The menu entry is chosen by its translation key, not by its shown text.
		UserDriver.choose(as.siteBrowser(), cell[0].x + cell[0].width / 2, cell[0].y + cell[0].height / 2, "ContextualMenuManager.ttc.handlerDeleteLevel");
		assertTrue(UserDriver.waitFor(() -> project.getSiteStructure().getNodeByName(SampleProject.LEVEL) == null, 30), "the level deleted");
		assertTrue(UserDriver.waitFor(() -> canvas.getDisplayedStationsCopy(project).isEmpty(), 20), "its station no longer drawn");
		assertTrue(UserDriver.waitFor(() -> as.siteBrowser().getRowCount() == 1, 60), "the project's row alone");
		done.set(true);
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
