package view.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.project.MySurveyProject;
import object.misc.RvPovItem;
import sample.SampleProject;
import view.threed.RvPanel3D;

/**
 * A 3D view that follows the application shows the stations of the loaded site structure, keeps
 * them when its item display task refreshes the items of the groups, and shows only the station
 * types the panel asks for (needs a display: run under Xvfb).
 */
class RvScenegraphManagerLightStationsTest {

	@TempDir
	static Path dir;

	@Test
	void theSiteStationsAreShownAndOnlyTheirTypesDecide() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		MySurveyProject project = SampleProject.load(SampleProject.write(dir.resolve("sample")));
		RvPanel3D[] panel = new RvPanel3D[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new RvPanel3D(null, RvAppState.PanelContentMode.AUTOMATIC, true, null));
		RvCanvas3D canvas = panel[0].canvas();
		try {
			List<RvPovItem> shown = List.copyOf(canvas.getDisplayedStationsCopy(project));
			assertEquals(1, shown.size());
			assertEquals(SampleProject.STATION, shown.get(0).locator().name());

			// the item display task takes off the items of the groups (the canvas is not shown), not the stations
			canvas.updateItemsAndOctreeNodesDisplayed(false);
			Thread.sleep(1500);
			assertEquals(1, canvas.getDisplayedStationsCopy(project).size());

			panel[0].setShowPointsOfViewEnabled(false, true);
			assertTrue(canvas.getDisplayedStationsCopy(project).isEmpty());
			panel[0].setShowPointsOfViewEnabled(true, true);
			assertEquals(1, canvas.getDisplayedStationsCopy(project).size());
		} finally {
			canvas.closeMe();
		}
	}
}
