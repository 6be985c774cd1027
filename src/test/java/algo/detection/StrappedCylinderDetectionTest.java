package algo.detection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericCylinderItem;
import sample.SampleProject;
import sample.UserDriver;
import tuples.Points.Point3d;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * In the started program, "Detect a cylinder" on a vertical cylinder whose scan misses three
 * 5 cm bands (straps hiding it) gives the cylinder over its whole length (the stretch counted the
 * misses of all the bands as one run and stopped in the second band). Needs a display (Xvfb).
 */
class StrappedCylinderDetectionTest
{
	@TempDir
	Path dir;

	@Test
	void aStrappedCylinderIsFoundOverItsWholeLength() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		PipeCylinderDetectionTest.scan(pts, new Point3d(5.5, 1.5, 1.5), 0.30, 1.5, false, new Random(23));
		// the straps, above the middle: y in [1.75, 1.8), [1.9, 1.95), [2.05, 2.1)
		pts.removeIf(p -> { double y = p.getYD() - 1.75; return y >= -0.001 && y < 0.349 && y % 0.15 < 0.049; });
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample"), pts));

		RvGenericCylinderItem cylinder = PipeCylinderDetectionTest.detect(as, new Point3d(5.5 - 0.3, 1.5, 1.5), "ContextualMenuManager.detecterCyl", RvGenericCylinderItem.class);
		assertTrue(cylinder.getHeight(false) > 1.4, "the cylinder stops after " + cylinder.getHeight(false));
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
