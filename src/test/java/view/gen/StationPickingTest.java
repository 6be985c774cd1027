package view.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.jogamp.vecmath.Point2d;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.RvProjectManager;
import main.MySurveyAppState;
import sample.SampleProject;
import sample.StartTest;
import view.threed.RvPanel3D;

/**
 * In the started program, the point of the cloud under the mouse in the 3D view is picked, and the
 * station marker under the mouse is highlighted and a click on it opens the station in a station
 * view (the 3D view picked nothing: its canvas refused structure picking, picking the point cloud
 * of a project without data-to-common matrix failed, and the octree nodes never found a point).
 * Needs a display (Xvfb).
 */
class StationPickingTest
{
	@TempDir
	Path dir;

	@Test
	void theCloudAndTheStationMarkerUnderTheMouseArePickedInThe3DView() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		MySurveyAppState as = StartTest.start(folder);
		long end;
		assertNotNull(as, "no application state");
		MySurveyAppState state = as;
		RvPanel3D view = StartTest.find(as.getCore().getFrame().getContentPane(), RvPanel3D.class);
		assertNotNull(view, "the 3D view");
		Thread.sleep(3000);
		// a point of the floor under the mouse: the point cloud is picked there
		Point2d floor = view.canvas().get3DTo2DPoint(new org.jogamp.vecmath.Point3d(6, 4, 0));
		SwingUtilities.invokeAndWait(() -> view.canvas().dispatchEvent(new MouseEvent(view.canvas(), MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, (int) floor.x, (int) floor.y, 0, false)));
		end = System.currentTimeMillis() + 5_000;
		while (!view.getStateManager().pickManager.foundPoint && System.currentTimeMillis() < end) Thread.sleep(100);
		assertTrue(view.getStateManager().pickManager.foundPoint, "a point of the cloud under the mouse");
		assertEquals(0, view.getStateManager().pickManager.pickedPointInCommonSystem.distance(new org.jogamp.vecmath.Point3d(6, 4, 0)), 0.3);

		Point2d px = view.canvas().get3DTo2DPoint(RvProjectManager.getCurrent().getProjects().get(0).getSiteStructure().getLocator(SampleProject.STATION).positionCommon());
		int x = (int) Math.round(px.x), y = (int) Math.round(px.y);

		SwingUtilities.invokeAndWait(() -> view.canvas().dispatchEvent(new MouseEvent(view.canvas(), MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false)));
		end = System.currentTimeMillis() + 5_000;
		while (view.getStateManager().highlightedPovItem == null && System.currentTimeMillis() < end) Thread.sleep(100);
		assertNotNull(view.getStateManager().highlightedPovItem, "the station marker under the mouse is highlighted");
		assertEquals(SampleProject.STATION, view.getStateManager().highlightedPovItem.locator().name());

		SwingUtilities.invokeAndWait(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				view.canvas().dispatchEvent(new MouseEvent(view.canvas(), id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
		end = System.currentTimeMillis() + 20_000;
		while (StartTest.shownStation(state) == null && System.currentTimeMillis() < end) Thread.sleep(250);
		assertEquals(SampleProject.STATION, StartTest.shownStation(state), "the clicked station in a station view");
		SwingUtilities.invokeAndWait(state.getCore().getFrame()::dispose);
	}
}
