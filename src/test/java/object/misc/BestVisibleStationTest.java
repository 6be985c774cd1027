package object.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericBoxItem;
import sample.SampleProject;
import sample.UserDriver;
import tuples.Points.Point3d;
import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * In the started program, "Best locator calculate" from a box's contextual menu picks, of two
 * stations on either side of a wall, the farther one that sees the box rather than the nearer one
 * behind the wall (every other station was found too close to see anything). Needs a display
 * (Xvfb).
 */
class BestVisibleStationTest
{
	@TempDir
	Path dir;

	@Test
	void theStationThatSeesTheBoxIsTheBest() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		List<IRvSpatialIndexingRecord> wall = new ArrayList<>();
		for (int i = 0; i <= 150; i++)
			for (int j = 0; j <= 75; j++)
				wall.add(new IRvSpatialIndexingRecord.ColoredCoord3D(new Point3d(1 + 0.04 * i, 0.04 * j, 4), 0xFFA0A0A0));
		// S1 2.6 m before the box, S2 1.4 m from it behind the wall
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample"), wall, new Point3d(4, 1.5, 1), new Point3d(4, 1.5, 5)));
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(3.8, 1.3, 3.5);
		bb.add(4.2, 1.7, 3.7);
		RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(), UserDriver.project(), bb);
		box.doneCreating_DUM();
		UserDriver.add(box);
		UserDriver.chooseForItem(as, box, "ContextualMenuManager.ttc.bestLocator_Optimize", "ContextualMenuManager.ttc.bestLocator_Calculate");
		assertTrue(UserDriver.waitFor(box::hasBestVisibleLocatorInfo, 30), "no best station found");
		assertEquals("S1", box.getBestVisibleLocatorName());
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
