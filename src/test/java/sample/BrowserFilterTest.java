/*
 * Starts the program on a sample project written to a temporary folder, then types into the filter
 * boxes of the site and group browsers and checks which rows stay shown. type sets the text field
 * inside the RvFilterBox found three parents above a browser. rows reads each row's first column,
 * trimmed, and other browser tests reuse it. Both run on the Swing event thread through
 * invokeAndWait.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvTreeTable;

/** Typing in the filter box above the site and group browsers keeps only the matching rows. */
class BrowserFilterTest
{
	@TempDir
	Path dir;

	@Test
	void typingInAFilterBoxFiltersTheSiteAndGroupBrowsers() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		AtomicBoolean done = new AtomicBoolean();
		MySurveyAppState as = StartTest.start(done, w -> {}, "project=" + folder);
		// Stops the thread that answers the start dialogs, since it loops until this flag is set.
		done.set(true);
		assertNotNull(as, "the start did not finish");

		type(as.siteBrowser(), SampleProject.STATION);
		// Filtering on the station keeps its ancestors, so the rows are site, level and station.
		assertEquals(List.of("Sample", SampleProject.LEVEL, SampleProject.STATION), rows(as.siteBrowser()), "the station with its level and site");
		type(as.siteBrowser(), "no such row");
		assertTrue(rows(as.siteBrowser()).isEmpty());
		type(as.siteBrowser(), "");
		// An empty filter shows every row again, but the tree comes back folded, so only the site
		// root is shown.
		assertEquals(List.of("Sample"), rows(as.siteBrowser()), "all rows again (folded)");

		// two groups, made as the group browser's "new group" entry makes them
		app.project.RvProject project = app.project.RvProjectManager.getCurrent().getMainProject(app.project.RvProject.class);
		SwingUtilities.invokeAndWait(() -> {
			as.groupBrowser().processNewGroupCreation("Pumps ", project);
			as.groupBrowser().processNewGroupCreation("Valves ", project);
		});
		// Lower-case "pum" is expected to match "Pumps", so the filter must ignore case.
		type(as.groupBrowser(), "pum");
		List<String> groups = rows(as.groupBrowser());
		assertTrue(groups.stream().anyMatch(n -> n.startsWith("Pumps")), "the matching group: " + groups);
		assertFalse(groups.stream().anyMatch(n -> n.startsWith("Valves")), "the other group is filtered out: " + groups);
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}

	/** Types the text in the filter box above the browser. */
	static void type(RvTreeTable browser, String text) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Three parents up is the dock that holds both the browser and its filter box, so a
			// change in how browsers are docked breaks this lookup.
			Container dock = browser.getParent().getParent().getParent();
			StartTest.find(StartTest.find(dock, RvFilterBox.class), JTextField.class).setText(text);
		});
	}

	static List<String> rows(RvTreeTable browser) throws Exception
	{
		List<String> names = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// String.valueOf turns a null cell into the text "null" instead of failing.
			for (int r = 0; r < browser.getRowCount(); r++) names.add(String.valueOf(browser.getValueAt(r, 0)).trim());
		});
		return names;
	}
}
