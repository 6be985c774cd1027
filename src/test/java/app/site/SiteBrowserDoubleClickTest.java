package app.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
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

	private static RvSiteBrowser find(Container c)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof RvSiteBrowser b) return b;
			if (k instanceof Container kc && find(kc) != null) return find(kc);
		}
		return null;
	}

	private static String shownStation(MySurveyAppState as)
	{
		for (cysabex.DF_PovView v : as.getCore().df_PovViews())
			if (v.panel().locator() != null) return v.panel().locator().name();
		return null;
	}

	@Test
	void doubleClickingAStationOpensItInAStationView() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		MySurveyAppState as = StartTest.start(folder);
		long end;
		assertNotNull(as, "no application state");
		RvSiteBrowser browser = find(as.getCore().getFrame().getContentPane());
		assertNotNull(browser, "the site browser");
		MySurveyAppState state = as;
		assertEquals(null, shownStation(state));

		int[] row = { -1 };
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < browser.getRowCount(); r++) browser.expandRow(r);
			for (int r = 0; r < browser.getRowCount(); r++) if (SampleProject.STATION.equals(String.valueOf(browser.getValueAt(r, 0)))) row[0] = r;
		});
		assertTrue(row[0] >= 0, "the station's row");
		Rectangle cell = browser.getCellRect(row[0], 0, true);
		SwingUtilities.invokeAndWait(() -> {
			for (int count = 1; count <= 2; count++)
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
					browser.dispatchEvent(new MouseEvent(browser, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
						cell.x + cell.width / 2, cell.y + cell.height / 2, count, false, MouseEvent.BUTTON1));
		});
		end = System.currentTimeMillis() + 20_000;
		while (shownStation(state) == null && System.currentTimeMillis() < end) Thread.sleep(250);
		assertEquals(SampleProject.STATION, shownStation(state), "the double-clicked station in a station view");
		SwingUtilities.invokeAndWait(state.getCore().getFrame()::dispose);
	}
}
