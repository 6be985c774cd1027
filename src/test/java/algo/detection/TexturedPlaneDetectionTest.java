/*
 * Starts the program on a sample project holding only a chequered wall of points at z = 3, and
 * puts a point item on it. It runs the textured plane detection from that item's contextual menu
 * and waits for a mesh item. The mesh must carry texture paths, every one inside the temporary
 * folder. No item whose name starts with tmp_ may be left.
 */
package algo.detection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvMeshItem;
import sample.SampleProject;
import sample.UserDriver;
import tuples.Points.Point3d;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * In the started program, "Detect plane textured" from a point item's contextual menu, on a
 * chequered wall scanned at 2 cm, makes a textured mesh of the wall (it died with NPE on the
 * texture's null matrix, leaving a temporary plane). Needs a display (Xvfb).
 */
class TexturedPlaneDetectionTest
{
	/**
	 * The project and its textures are written here; the texture paths are checked against this
	 * folder.
	 */
	@TempDir
	Path dir;

	@Test
	void aWallDetectedFromAPointComesOutAsATexturedMesh() throws Exception
	{
		// On a headless machine the test is skipped, not failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		List<IRvSpatialIndexingRecord> wall = new ArrayList<>();
		// 151 × 101 points 2 cm apart, covering x 2.5 to 5.5 and y 1 to 3.
		for (int i = 0; i <= 150; i++)
			for (int j = 0; j <= 100; j++) {
				double x = 2.5 + 0.02 * i, y = 1 + 0.02 * j;
				// Squares of 0.5 m alternate by the parity of (int)(2x) + (int)(2y): at (2.5, 1)
				// it is 5 + 2 = 7, dark; at (3.0, 1) it is 6 + 2 = 8, white.
				wall.add(new IRvSpatialIndexingRecord.ColoredCoord3D(new Point3d(x, y, 3), ((int) (x * 2) + (int) (y * 2)) % 2 == 0 ? 0xFFFFFFFF : 0xFF202020));
			}
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample"), wall));
		// The camera sits 4 m above the wall's centre, looking straight down at it.
		UserDriver.view3D(as).canvas().setLookAt(new Point3d(4, 2, 7), null, new Point3d(4, 2, 3), null, true, false);
		RvPointItem point = new RvPointItem(RvAppState.getCurrent(), UserDriver.project());
		// Near the middle of the wall, 1 cm off the square corner at (4, 2).
		point.setPosition_raw(new Point3d(4.01, 2.01, 3), null, false);
		UserDriver.add(point);
		UserDriver.chooseForItem(as, point, "ContextualMenuManager.FeaturesDetect", "ContextualMenuManager.detectPlaneTextured");
		// The first mesh that is not a temporary item; the instanceof filter makes the cast hold.
		java.util.function.Supplier<RvMeshItem> found = () -> (RvMeshItem) UserDriver.items().stream()
				.filter(it -> it instanceof RvMeshItem && !it.getName().startsWith("tmp_")).findFirst().orElse(null);
		UserDriver.waitFor(() -> found.get() != null, 60);
		RvMeshItem mesh = found.get();
		assertNotNull(mesh, "no detected plane: " + UserDriver.items());
		assertNotNull(mesh.getTextureRootPaths(), "the plane has no texture");
		assertFalse(mesh.getTextureRootPaths().isEmpty(), "the plane has no texture");
		for (Path texture : mesh.getTextureRootPaths())
			assertTrue(texture.toAbsolutePath().startsWith(dir), "a texture outside the project: " + texture);
		assertTrue(UserDriver.items().stream().noneMatch(it -> it.getName().startsWith("tmp_")), "a temporary item is left: " + UserDriver.items());
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
