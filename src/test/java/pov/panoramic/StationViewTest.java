package pov.panoramic;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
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
import view.pov.RvPanelPointOfView;

/**
 * The program started on the sample project with station=S1 shows the station's panorama in its
 * station view: the wall ahead, in the grey images, with its two bands of blue (needs a display:
 * run under Xvfb).
 */
class StationViewTest
{
	@TempDir
	Path dir;

	@Test
	void theStationViewShowsThePanoramaOfTheStation() throws Exception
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
		int[] levels = { 0, 0 };
		int steady = 0;
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(500);
			MySurveyAppState as = MySurveyAppState.getCurrent();
			if (as == null || !as.isReady() || as.getCore() == null || as.getCore().df_PovViews() == null) continue;
			view = as.getCore().df_PovViews()[0].panel();
			if (view == null || !view.canvas().isShowing()) continue;
			done.set(true);
			RvPanelPointOfView v = view;
			Rectangle[] area = new Rectangle[1];
			SwingUtilities.invokeAndWait(() -> area[0] = new Rectangle(v.canvas().getLocationOnScreen(), v.canvas().getSize()));
			BufferedImage img = new Robot().createScreenCapture(area[0]);
			// the upper band of the wall (blue 70,110,220) and the lower one (70,110,180), in grey
			levels = new int[] { img.getRGB(img.getWidth() / 2, img.getHeight() / 5), img.getRGB(img.getWidth() / 2, img.getHeight() * 2 / 3) };
			// the same picture for 4 s: the blocks' high-resolution images are in by then
			steady = isGrey(levels[0], 110) && isGrey(levels[1], 106) ? steady + 1 : 0;
			if (steady == 8) break;
		}
		done.set(true);
		assertNotNull(view, "the station view");
		assertTrue(steady == 8, "greys 110 and 106 of the wall's upper and lower bands: " + Integer.toHexString(levels[0]) + " " + Integer.toHexString(levels[1]));
		SwingUtilities.invokeAndWait(() -> MySurveyAppState.getCurrent().getCore().getFrame().dispose());
	}

	private static boolean isGrey(int rgb, int level)
	{
		return Math.abs((rgb >> 16 & 0xff) - level) <= 2 && Math.abs((rgb >> 8 & 0xff) - level) <= 2 && Math.abs((rgb & 0xff) - level) <= 2;
	}
}
