package view.pov;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import main.launch.MySurvey_Application;
import sample.SampleProject;
import sample.StartTest;

/**
 * The station view of the program started with station=S1 draws its navigation toolbar over the
 * panorama, and its screenshot button opens the annotated screenshot dialog (needs a display: run
 * under Xvfb).
 */
class StationToolbarTest
{
	@TempDir
	Path dir;

	@Test
	void theToolbarIsDrawnOverThePanoramaAndItsScreenshotButtonOpensTheDialog() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		AtomicBoolean done = new AtomicBoolean();
		Thread clicker = new Thread(() -> StartTest.answerDialogs(done), "user");
		clicker.setDaemon(true);
		clicker.start();
		Thread start = new Thread(() -> MySurvey_Application.main(new String[] { "project=" + folder, "station=" + SampleProject.STATION }), "start");
		start.setDaemon(true);
		start.start();
		RvPanelPointOfView view = null;
		Point corner = null;
		int top = 48;
		int[] rgb = { 0, 0 };
		int steady = 0;
		Robot robot = null;
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end && steady < 8) {
			Thread.sleep(500);
			MySurveyAppState as = MySurveyAppState.getCurrent();
			if (as == null || !as.isReady() || as.getCore() == null || as.getCore().df_PovViews() == null) continue;
			view = as.getCore().df_PovViews()[0].panel();
			if (view == null || !view.canvas().isShowing()) continue;
			done.set(true);
			// made once the program is up: a robot loads GTK, which the program's JavaFX start would then refuse
			robot = robot != null ? robot : new Robot();
			RvPanelPointOfView v = view;
			Point[] at = new Point[1];
			SwingUtilities.invokeAndWait(() -> at[0] = v.canvas().getLocationOnScreen());
			corner = at[0];
			// the toolbar stands below the key plan (top left) when the view shows one
			top = v.keyplan() != null && v.keyplan().isVisible() ? v.keyplan().getY() + v.keyplan().getHeight() + 8 : 48;
			// the toolbar's dark background (left margin, at 8,top) against the panorama beside it
			BufferedImage img = robot.createScreenCapture(new java.awt.Rectangle(corner.x, corner.y + top + 2, 80, 1));
			rgb = new int[] { img.getRGB(11, 0), img.getRGB(70, 0) };
			steady = darker(rgb[0], rgb[1]) ? steady + 1 : 0;
		}
		done.set(true);
		assertNotNull(view, "the station view");
		assertTrue(steady == 8, "the toolbar " + Integer.toHexString(rgb[0]) + " darker than the panorama " + Integer.toHexString(rgb[1]));
		// the screenshot button, below reframe, reset, a separator and the three station buttons
		robot.mouseMove(corner.x + 28, corner.y + top + 198);
		Thread.sleep(300);
		robot.mouseMove(corner.x + 29, corner.y + top + 199);
		Thread.sleep(300);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Window dialog = null;
		for (int i = 0; i < 20 && dialog == null; i++) {
			Thread.sleep(250);
			for (Window w : Window.getWindows())
				if (w instanceof welrovik.ScreenshotManager && w.isShowing())
					dialog = w;
		}
		assertNotNull(dialog, "the annotated screenshot dialog");
		Window d = dialog;
		SwingUtilities.invokeAndWait(() -> {
			d.dispose();
			MySurveyAppState.getCurrent().getCore().getFrame().dispose();
		});
	}

	private static boolean darker(int a, int b)
	{
		for (int shift = 0; shift <= 16; shift += 8)
			if ((b >> shift & 0xff) - (a >> shift & 0xff) < 30)
				return false;
		return true;
	}
}
