package object.misc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import pov.LocImageType;
import pov.RvLocator;
import sample.SampleProject;
import sample.StartTest;
import sample.UserDriver;
import tuples.Points.Point3d;
import view.pov.RvPanelPointOfView;

/**
 * In the program started with station=S1 on two stations that see each other, the station S2,
 * found visible from S1, is read visible from S1 in its visibility cache too (its own program
 * start: BestVisibleStationTest starts another project, and a program starts once per test JVM).
 * Needs a display (Xvfb).
 */
class StationVisibilityCacheTest
{
	@TempDir
	Path dir;

	@Test
	void aStationFoundVisibleFromTheShownOneIsReadVisibleFromItsCache() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		// S1 and S2 4 m apart, nothing between them; S1 shown in the station view
		AtomicBoolean done = new AtomicBoolean();
		MySurveyAppState as = StartTest.start(done, w -> {}, "project=" + SampleProject.write(dir.resolve("sample"), new ArrayList<>(), new Point3d(4, 1.5, 1), new Point3d(4, 1.5, 5)), "station=S1");
		done.set(true);
		RvPanelPointOfView view = as.getCore().df_PovViews()[0].panel();
		assertTrue(UserDriver.waitFor(() -> view.locator() != null && !view.blockImageTypeChanges(), 60), "S1 shown");
		RvLocator s1 = view.locator();
		// the depth image of S1, which the visibility is computed on, loaded
		assertTrue(UserDriver.waitFor(() -> s1.getPackPano().getDepthBuffer(LocImageType.getDepthRender(), false) != null, 60), "S1's depth image");
		RvPovItem s2 = null;
		for (RvPovItem item : UserDriver.view3D(as).canvas().getDisplayedStationsCopy(UserDriver.project()))
			if ("S2".equals(item.locator().name()))
				s2 = item;
		assertTrue(s2.checkVisibility(view.canvas(), false), "S2 visible from S1");
		assertTrue(s2.checkVisibility_noComputation(s1), "S2 read visible from S1 in its cache");
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
