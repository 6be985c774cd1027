package clash;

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
import octree.RvPointCloudOctreeNode;
import sample.SampleProject;
import sample.UserDriver;
import tuples.Points.Point3d;
import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * In the started program, "Activate clash detection" from a box's contextual menu flags the points
 * of a wall inside the box, deactivating it leaves none, and a box in empty air flags none (the
 * station views without a station threw NPE, and the flags stayed after deactivation). Needs a
 * display (Xvfb) and OpenCL.
 */
class ClashDetectionTest
{
	@TempDir
	Path dir;

	static int collided()
	{
		int[] n = { 0 };
		UserDriver.project().getMainCampaignOctree().getRoot().walkDescendants(node -> {
			for (float f : ((RvPointCloudOctreeNode) node).getFlagArray())
				if (RvClashManager.getInstance().flagCollided(f)) n[0]++;
			return true;
		});
		return n[0];
	}

	static RvGenericBoxItem box(double x0, double y0, double z0, double x1, double y1, double z1) throws Exception
	{
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(x0, y0, z0);
		bb.add(x1, y1, z1);
		RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(), UserDriver.project(), bb);
		box.doneCreating_DUM();
		return UserDriver.add(box);
	}

	@Test
	void aBoxOverTheWallFlagsItsPointsUntilDeactivatedAndABoxInTheAirFlagsNone() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Assumptions.assumeTrue(gpu.computing.RvGPUManager.getInstance().isReady(), "needs OpenCL");
		List<IRvSpatialIndexingRecord> wall = new ArrayList<>();
		for (int i = 0; i <= 100; i++)
			for (int j = 0; j <= 100; j++)
				wall.add(new IRvSpatialIndexingRecord.ColoredCoord3D(new Point3d(2 + 0.04 * i, 1 + 0.02 * j, 3), 0xFFA0A0A0));
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample"), wall));
		// 0.5 x 0.5 m of the wall (13 x 26 points) in the box, 1.1 x 1.1 m (28 x 56) within the clash threshold (0.3 m) of it
		RvGenericBoxItem over = box(3, 1.5, 2.8, 3.5, 2, 3.2);
		UserDriver.chooseForItem(as, over, "ContextualMenuManager.ttc.clashDetectionActivate");
		assertTrue(UserDriver.waitFor(() -> collided() > 0, 30), "no clash for the box over the wall");
		int n = collided();
		assertTrue(n >= 13 * 26 && n <= 28 * 56, n + " points flagged");
		UserDriver.chooseForItem(as, over, "ContextualMenuManager.ttc.clashDetectionDeactivate");
		assertTrue(UserDriver.waitFor(() -> collided() == 0, 30), collided() + " points still flagged after deactivation");

		RvGenericBoxItem inTheAir = box(3, 1.5, 4, 3.5, 2, 4.4);
		UserDriver.chooseForItem(as, inTheAir, "ContextualMenuManager.ttc.clashDetectionActivate");
		Thread.sleep(3000);
		assertTrue(RvClashManager.getInstance().isParticipating(inTheAir), "the box in the air takes part in the clash detection");
		assertEquals(0, collided(), "points flagged for a box in empty air");
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
