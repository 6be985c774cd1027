/*
 * Builds a scan of a vertical cylinder of radius 0.30 and starts the program on it through the
 * user driver. For each of two cylinders it adds the cylinder, runs the deviation analysis from
 * its contextual menu, and waits for the voxel-grid metadata that marks a finished run. Both runs
 * share the one started program state. Only after both runs are the two statuses compared, and the
 * frame is disposed last.
 */
package deviation;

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
import object.obj3d.volumes.RvGenericCylinderItem;
import sample.SampleProject;
import sample.UserDriver;
import tuples.Points.Point3d;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * In the started program, "Do deviation analysis" from a cylinder's contextual menu, on a vertical
 * cylinder of radius 0.30 scanned at 2 cm: a cylinder lying on the points is within tolerance, a
 * 0.36 one is not (both were found all "outer limit"). Needs a display (Xvfb).
 */
class DeviationAnalysisTest
{
	@TempDir
	Path dir;

	/**
	 * Reads one of the analysis counts stored as metadata under the prefix plus a suffix. It
	 * returns -1 when the entry is missing, so the printed line shows an absent count instead of
	 * the parse failing.
	 */
	static int count(RvGenericCylinderItem c, String what)
	{
		Object v = c.getMetadata("deviation_analysis_nbVoxels" + what);
		return v == null ? -1 : Integer.parseInt(v.toString());
	}

	@Test
	void aMatchingCylinderIsWithinToleranceAndATooWideOneIsNot() throws Exception
	{
		// Skips the test rather than failing when no display is available.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		// Places 94 points around the circle at each of 101 heights (j from 0 to 100 inclusive),
		// which gives 9494 points. The axis is at x = 4, z = 4 and runs from y = 1 to y = 3. The
		// spacing is 2 cm both ways: 2π·0.3 / 94 ≈ 0.0200 around, and 0.02 up.
		for (int i = 0; i < 94; i++)
			for (int j = 0; j <= 100; j++) {
				double a = 2 * Math.PI * i / 94;
				pts.add(new IRvSpatialIndexingRecord.ColoredCoord3D(new Point3d(4 + 0.3 * Math.cos(a), 1 + 0.02 * j, 4 + 0.3 * Math.sin(a)), 0xFFA0A0A0));
			}
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample"), pts));
		double[] radii = { 0.30, 0.36 };
		RvGenericCylinderItem[] cylinders = new RvGenericCylinderItem[2];
		for (int k = 0; k < 2; k++) {
			RvGenericCylinderItem c = cylinders[k] = new RvGenericCylinderItem(RvAppState.getCurrent(), UserDriver.project());
			// The axis ends lie on the scanned axis at y = 1.2 and y = 2.8, inside the scanned
			// span of 1 to 3, so points exist beyond both caps.
			c.set_DUM(new Point3d(4, 1.2, 4), new Point3d(4, 2.8, 4), radii[k]);
			UserDriver.add(c);
			UserDriver.chooseForItem(as, c, "ContextualMenuManager.pocFeatures", "ContextualMenuManager.ttc.doDeviationAnalysis");
			// The voxel-grid metadata appears only once the analysis has stored its result, so its
			// presence is the completion signal; 60 is the bound passed to waitFor.
			assertTrue(UserDriver.waitFor(() -> c.getMetadata("deviation_analysis_voxelGrid") != null, 60), "no deviation result for " + radii[k]);
			System.out.println("DEV " + radii[k] + ": " + count(c, "UnderTolerance") + " " + count(c, "Deviants") + " " + count(c, "OuterLimit"));
		}
		assertEquals(RvDeviationAnalysisConfig.ANALYSIS_ACCEPTABLE, cylinders[0].deviationAnalysisStatus(), "the matching cylinder");
		assertEquals(RvDeviationAnalysisConfig.ANALYSIS_TOO_MANY_DEVIANTS, cylinders[1].deviationAnalysisStatus(), "the cylinder 6 cm too wide");
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
