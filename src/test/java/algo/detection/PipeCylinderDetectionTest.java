package algo.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import main.MySurveyAppState;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;
import properties.MySurveyPropertyComponent;
import sample.SampleProject;
import sample.StartTest;
import sample.UserDriver;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * In the started program, from a point item's contextual menu in the 3D view, "Detect piping" on a
 * horizontal pipe of radius 0.10 and "Detect a cylinder" on a vertical one of radius 0.30, both
 * scanned at 5 mm (the side seen from the station, 1 mm noise), give the radius within 3 % and the
 * axis, the pipe along its whole length, its properties shown. Needs a display (Xvfb).
 */
class PipeCylinderDetectionTest
{
	@TempDir
	Path dir;

	/** where the sample project's station is */
	static final Point3d STATION = new Point3d(2, 2, 1.5);

	/** The side of a cylinder (axis along x, or along y, the up axis) seen from the station, points 5 mm apart. */
	static void scan(List<IRvSpatialIndexingRecord> pts, Point3d centre, double r, double length, boolean alongX, Random noise)
	{
		int around = (int) (2 * Math.PI * r / 0.005);
		for (int i = 0; i < around; i++)
			for (int j = 0; j <= length / 0.005; j++) {
				double a = 2 * Math.PI * i / around, c = Math.cos(a), s = Math.sin(a), t = -length / 2 + 0.005 * j;
				Vector3d n = alongX ? new Vector3d(0, c, s) : new Vector3d(c, 0, s);
				Point3d p = new Point3d(centre.x + (alongX ? t : 0) + r * n.x, centre.y + (alongX ? 0 : t) + r * n.y, centre.z + r * n.z);
				if (n.x * (STATION.x - p.x) + n.y * (STATION.y - p.y) + n.z * (STATION.z - p.z) <= 0) continue;
				double e = 0.001 * noise.nextGaussian();
				pts.add(new IRvSpatialIndexingRecord.ColoredCoord3D(new Point3d(p.x + e * n.x, p.y + e * n.y, p.z + e * n.z), 0xFFA0A0A0));
			}
	}

	/** Looks at p from the station, puts a point item at p, chooses the detection entry from its contextual menu; the item of the class given that it makes. */
	static <T extends RvDEItem> T detect(MySurveyAppState as, Point3d p, String entry, Class<T> made) throws Exception
	{
		UserDriver.view3D(as).canvas().setLookAt(STATION, null, p, null, true, false);
		RvPointItem point = new RvPointItem(RvAppState.getCurrent(), UserDriver.project());
		point.setPosition_raw(p, null, false);
		UserDriver.add(point);
		UserDriver.chooseForItem(as, point, "ContextualMenuManager.FeaturesDetect", entry);
		// the detection selects what it made once done
		if (!UserDriver.waitFor(() -> made.isInstance(RvSelectionManager.getSelectedElement()), 60))
			throw new AssertionError("nothing detected by " + entry + ": " + UserDriver.items());
		return made.cast(RvSelectionManager.getSelectedElement());
	}

	@Test
	void aPipeAndACylinderAreFoundWithTheirRadius() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		Random noise = new Random(23);
		scan(pts, new Point3d(3, 1, 3), 0.10, 2, true, noise);
		scan(pts, new Point3d(5.5, 1.5, 1.5), 0.30, 1.5, false, noise);
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample"), pts));

		RvGenericTubeItem pipe = detect(as, new Point3d(3, 1 + 0.1 * Math.sin(0.6), 3 - 0.1 * Math.cos(0.6)), "ContextualMenuManager.pipingDetect", RvGenericTubeItem.class);
		assertEquals(0.10, pipe.getRadiusTube(false), 0.003, "the pipe's radius");
		for (RvGenericCylinderItem tube : pipe.getTubes()) {
			Vector3d axis = tube.getAxis_double(false);
			assertTrue(Math.abs(axis.x) > 0.9995 * axis.length(), "the pipe's axis " + axis);
		}
		assertTrue(pipe.getTotalLength() > 1.9, "the pipe stops after " + pipe.getTotalLength());
		// the panel of its properties, which failed on the table of its vertices
		MySurveyPropertyComponent properties = StartTest.find(as.getCore().getFrame().getContentPane(), MySurveyPropertyComponent.class);
		assertTrue(UserDriver.waitFor(() -> StartTest.find(properties, JTable.class) != null, 60), "the pipe's properties show no vertices");
		RvGenericCylinderItem cylinder = detect(as, new Point3d(5.5 - 0.3, 1.5, 1.5), "ContextualMenuManager.detecterCyl", RvGenericCylinderItem.class);
		Vector3d axis = cylinder.getAxis_double(false);
		assertEquals(0.30, cylinder.getRadius(false), 0.009, "the cylinder's radius");
		assertTrue(Math.abs(axis.y) > 0.9995 * axis.length(), "the cylinder's axis " + axis);
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
