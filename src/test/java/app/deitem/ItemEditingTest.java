package app.deitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.jogamp.vecmath.Point2d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.RvProject;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import object.obj3d.lines.RvLineItem;
import sample.SampleProject;
import sample.StartTest;
import tuples.Points.Point3d;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import view.gen.RvCanvas3D;
import view.pov.RvPanelPointOfView;

/**
 * In the started program (behind the licence check, an edition that creates items), opened on the
 * station S1 looking down at the floor: items made by clicks in the station view, then edited from
 * the property panel. Needs a display (Xvfb).
 */
class ItemEditingTest
{
	@TempDir
	static Path dir;

	static MySurveyAppState as;
	static RvProject project;
	static RvPanelPointOfView station;

	@BeforeAll
	static void start() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		Path folder = SampleProject.write(dir.resolve("sample"));
		AtomicBoolean done = new AtomicBoolean();
		as = StartTest.start(done, w -> {}, "project=" + folder, "station=" + SampleProject.STATION, "lookat=4 4 0");
		done.set(true);
		assertNotNull(as, "no application state");
		project = (RvProject) RvProjectManager.getCurrent().getProjects().get(0);
		station = as.getCore().df_PovViews()[0].panel();
		ItemManualCreationTest.as = as;
		Thread.sleep(5000);
	}

	@AfterAll
	static void close() throws Exception
	{
		if (as != null) SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}

	/** The mouse moves onto the point as the station view shows it and clicks there (twice for a double click). */
	static void click(Point3d p, int clicks) throws Exception
	{
		RvCanvas3D c = station.canvas();
		Point2d px = c.get3DTo2DPoint(new org.jogamp.vecmath.Point3d(p.x, p.y, p.z));
		int x = (int) Math.round(px.x), y = (int) Math.round(px.y);
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false)));
		Thread.sleep(300);
		for (int n = 1; n <= clicks; n++) {
			int count = n;
			SwingUtilities.invokeAndWait(() -> {
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
					c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, count, false, MouseEvent.BUTTON1));
			});
			Thread.sleep(150);
		}
		Thread.sleep(400);
	}

	@Test
	void aPolylineClickedInTheStationViewIsDrawnThere() throws Exception
	{
		ItemManualCreationTest.startCreating("Polyline");
		Point3d[] pts = { ItemManualCreationTest.floor(15, 15), ItemManualCreationTest.floor(25, 15), ItemManualCreationTest.floor(25, 25) };
		for (int i = 0; i < pts.length; i++) click(pts[i], i == pts.length - 1 ? 2 : 1);
		RvLineItem line = null;
		for (RvDEItem it : project.getDE().getActiveGroup(true).safeItemList())
			if (it instanceof RvLineItem l) line = l;
		assertNotNull(line, "a polyline in the active group");
		assertTrue(line.isFullyCreated(), "the creation ended");
		assertEquals(SampleProject.STATION, line.sourceLocatorName(), "made from the station");
		List<Point3d> v = line.getCopyVerticesInCommonSystem();
		for (Point3d p : pts)
			assertTrue(v.stream().anyMatch(q -> q.distance(p) < 0.3), p + " is a vertex of " + v);
		// the station view chooses again the items it shows after each click, as the 3D view does
		RvLineItem made = line;
		for (int i = 0; i < 30 && !station.canvas().getSceneGraphManager().isDisplayed(made); i++) Thread.sleep(100);
		assertTrue(station.canvas().getSceneGraphManager().isDisplayed(line), "drawn in the station view");
	}
}
