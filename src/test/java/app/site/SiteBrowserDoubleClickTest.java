/*
 * Starts the program on a written sample project, finds its Site browser in the frame,
 * double-clicks the station's row with synthesized mouse events and polls until the station view
 * shows that station. StartTest.shownStation is read before the click, where it must be null, and
 * again after it, so the check shows that the click opened the station.
 */
package app.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import sample.SampleProject;
import sample.StartTest;

/**
 * Double-clicking a station in the site browser of the started program runs its menu's default
 * entry: the station opens in a station view (nothing happened). Needs a display (Xvfb).
 */
class SiteBrowserDoubleClickTest
{
	@TempDir
	Path dir;

	@Test
	void doubleClickingAStationOpensItInAStationView() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		MySurveyAppState as = StartTest.start(folder);
		long end;
		assertNotNull(as, "no application state");
		RvSiteBrowser browser = StartTest.find(as.getCore().getFrame().getContentPane(), RvSiteBrowser.class);
		assertNotNull(browser, "the site browser");
		MySurveyAppState state = as;
		assertEquals(null, StartTest.shownStation(state));

		int[] row = { -1 };
		SwingUtilities.invokeAndWait(() -> {
			// getRowCount is read again on each pass, so rows that expanding brings in are
			// expanded too; the station's row is then the last one whose first cell equals the
			// station name.
			for (int r = 0; r < browser.getRowCount(); r++) browser.expandRow(r);
			for (int r = 0; r < browser.getRowCount(); r++) if (SampleProject.STATION.equals(String.valueOf(browser.getValueAt(r, 0)))) row[0] = r;
		});
		assertTrue(row[0] >= 0, "the station's row");
		Rectangle cell = browser.getCellRect(row[0], 0, true);
		SwingUtilities.invokeAndWait(() -> {
			// Two rounds of press, release and click on the cell centre, with click counts 1 then
			// 2; the second round is the double-click.
			for (int count = 1; count <= 2; count++)
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
					browser.dispatchEvent(new MouseEvent(browser, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
						cell.x + cell.width / 2, cell.y + cell.height / 2, count, false, MouseEvent.BUTTON1));
		});
		// Polls every 250 ms for up to 20 seconds, since the station view may open after the
		// events have been handled.
		end = System.currentTimeMillis() + 20_000;
		while (StartTest.shownStation(state) == null && System.currentTimeMillis() < end) Thread.sleep(250);
		assertEquals(SampleProject.STATION, StartTest.shownStation(state), "the double-clicked station in a station view");
		SwingUtilities.invokeAndWait(state.getCore().getFrame()::dispose);
	}
}
