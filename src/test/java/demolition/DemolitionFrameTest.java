package demolition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericBoxItem;
import pov.panoramic.RvUtilPano;
import sample.SampleProject;
import sample.StartTest;
import sample.UserDriver;
import tuples.Points;
import util.gen.RvBoundingBox;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import view.pov.RvPanelPointOfView;

/**
 * In the started program, the toolbar's "Demolition" button opens the demolition manager window;
 * while it shows, "Demolish in station" from the contextual menu of a box in the station view of
 * S1 (the view's refresh asked for, Yes) puts the box in the active campaign, and the station's
 * demolished depth buffer has no point left where the wall stood inside the box (the demolition
 * kernels run on OpenCL). Needs a display (Xvfb) and OpenCL.
 */
class DemolitionFrameTest
{
	@TempDir
	Path dir;

	@Test
	void aBoxDemolishedInTheActiveCampaignLeavesTheStationsPanorama() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Assumptions.assumeTrue(gpu.computing.RvGPUManager.getInstance().isReady(), "needs OpenCL");
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		Path folder = SampleProject.write(dir.resolve("sample"));
		AtomicBoolean done = new AtomicBoolean();
		MySurveyAppState as = StartTest.start(done, w -> {}, "project=" + folder, "station=" + SampleProject.STATION);
		done.set(true);
		assertNotNull(as, "the program did not start");
		RvPanelPointOfView view = as.getCore().df_PovViews()[0].panel();
		assertTrue(UserDriver.waitFor(() -> view.locator() != null && view.canvas().isShowing(), 20), "the station view of S1");

		assertFalse(as.getCore().isDemoManFrameVisible());
		SwingUtilities.invokeAndWait(() -> {
			for (AbstractButton b : StartTest.buttons(as.getCore().getFrame().getContentPane(), new ArrayList<>()))
				if ("Demolition".equals(b.getText())) b.doClick();
			// moved aside, off the station view
			for (Window w : Window.getWindows())
				if (w instanceof RvDemoManFrame f) f.setBounds(0, 700, 400, 300);
		});
		assertTrue(as.getCore().isDemoManFrameVisible(), "the demolition window");

		// a box over the wall (z = 0) in front of S1 (2, 2, 1.5)
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(1, 0.5, -0.2);
		bb.add(3, 3, 0.3);
		RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(), UserDriver.project(), bb);
		box.doneCreating_DUM();
		UserDriver.add(box);
		Thread yes = new Thread(() -> {
			try {
				UserDriver.waitFor(() -> clickInDialog(UIManager.getString("OptionPane.yesButtonText")), 60);
			} catch (InterruptedException e) {
			}
		});
		yes.setDaemon(true);
		yes.start();
		SwingUtilities.invokeAndWait(() -> RvSelectionManager.getCurrent().selectElement(box));
		UserDriver.choose(view.canvas(), view.canvas().getWidth() / 2, view.canvas().getHeight() / 2, "ContextualMenuManager.ttc.demolishInStation");
		assertTrue(RvDemoManager.getInstance().isParticipating(box), "the box in the active campaign");

		Path[] depth = { null };
		assertTrue(UserDriver.waitFor(() -> {
			try (var files = Files.walk(folder.resolve("USERDATA"))) {
				depth[0] = files.filter(p -> p.getFileName().toString().equals("S1 DEPTH.png")).findFirst().orElse(null);
				Thread.sleep(1000);
				return depth[0] != null;
			} catch (Exception e) {
				return false;
			}
		}, 90), "no demolished depth buffer of S1");
		BufferedImage img = ImageIO.read(depth[0].toFile());
		int inTheBox = pixel(img, 2, 1.75, 0), wallBeside = pixel(img, 5, 2, 0), noPoint = pixel(img, 2, 8, 1.5);
		assertEquals(noPoint, inTheBox, "the wall's points in the box are left in the panorama");
		assertNotEquals(noPoint, wallBeside, "the wall beside the box is taken away too");
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}

	/** The pixel of the station S1's panorama that shows the point (x, y, z) of the data. */
	static int pixel(BufferedImage img, double x, double y, double z)
	{
		Points.Point2d c = RvUtilPano.getPixelCoordinatesDouble(x - 2, y - 2, z - 1.5, img.getWidth(), img.getHeight());
		return img.getRGB((int) c.x, (int) c.y);
	}

	static boolean clickInDialog(String text)
	{
		for (Window w : Window.getWindows())
			if (w instanceof JDialog d && d.isShowing())
				for (AbstractButton b : StartTest.buttons(d, new ArrayList<>()))
					if (b.isShowing() && text.equals(b.getText())) {
						SwingUtilities.invokeLater(b::doClick);
						return true;
					}
		return false;
	}
}
