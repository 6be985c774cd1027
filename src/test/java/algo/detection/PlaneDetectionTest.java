package algo.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import main.MySurveyAppState;
import object.obj3d.points.RvPointItem;
import sample.SampleProject;
import sample.UserDriver;
import tuples.Points.Point3d;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * In the started program, "Detect plane" from a point item's contextual menu, on a ceiling of two
 * panels that meet only at a corner (scanned at 1.25 cm): the plane found covers both panels (its
 * outline kept only one of them). Needs a display (Xvfb).
 */
class PlaneDetectionTest
{
	@TempDir
	Path dir;

	@Test
	void twoPanelsMeetingAtACornerAreOnePlane() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		List<IRvSpatialIndexingRecord> ceiling = new ArrayList<>();
		double s = 0.0125;
		for (int i = 0; i < 240; i++)
			for (int j = 0; j < 160; j++) {
				double x = 2.5 + s / 2 + s * i, y = 1 + s / 2 + s * j;
				// x 2.5 to 4 and y 1 to 2, then x 4 to 5.5 and y 2 to 3
				if ((x < 4) == (y < 2))
					ceiling.add(new IRvSpatialIndexingRecord.ColoredCoord3D(new Point3d(x, y, 3), 0xFFFFFFFF));
			}
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample"), ceiling));
		UserDriver.view3D(as).canvas().setLookAt(new Point3d(4, 2, 7), null, new Point3d(4, 2, 3), null, true, false);
		RvPointItem point = new RvPointItem(RvAppState.getCurrent(), UserDriver.project());
		point.setPosition_raw(new Point3d(3.4, 1.4, 3), null, false);
		UserDriver.add(point);
		UserDriver.chooseForItem(as, point, "ContextualMenuManager.FeaturesDetect", "ContextualMenuManager.detectPlane");
		java.util.function.Supplier<RvDEItem> found = () -> UserDriver.items().stream()
				.filter(it -> it.getName() != null && it.getName().startsWith("Plane")).findFirst().orElse(null);
		UserDriver.waitFor(() -> found.get() != null, 60);
		RvDEItem plane = found.get();
		assertNotNull(plane, "no detected plane: " + UserDriver.items());
		assertEquals(0, plane.getBoundingBox().min().distance(new Point3d(2.5, 1, 3)), 0.05, "the first panel");
		assertEquals(0, plane.getBoundingBox().max().distance(new Point3d(5.5, 3, 3)), 0.05, "the second panel");
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
