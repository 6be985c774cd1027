package app.site;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.appstate.RvSelectionManager;
import util.browser.RvTreeBrowser;
import util.components.properties.RvPropertyComponent;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

class RvSiteBrowserTest
{
	private static RvSiteBrowser browser(RvTreeTableUserObjectStructure rows)
	{
		final String[] columns = RvSiteBrowser.defaultSiteBrowserTableStructure;
		return new RvSiteBrowser(new main.MySurveyAppState(), new RvTreeTableModel(rows, columns), null, true, 18,
			RvTreeTableHelper.getColumnRendererLinkManager(columns), RvTreeTableHelper.getColumnWidthManager(columns), new ArrayList<>(), null);
	}

	private static int[] widths(RvSiteBrowser b)
	{
		final int[] w = new int[b.getColumnCount()];
		for (int i = 0; i < w.length; i++)
			w[i] = b.getColumnModel().getColumn(i).getPreferredWidth();
		return w;
	}

	/**
	 * A rebuild of the rows (a structure or selection change) keeps the configured column widths
	 * (they fell back to 75 pixels each, squeezing the names), and the echo of a selection the
	 * browser started neither clears its row nor ends its initiator state; driven on the Swing thread, as
	 * the program does.
	 */
	@Test
	void rebuildKeepsColumnWidthsAndOwnSelectionStays() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "a browser needs a display (drag and drop)");
		final RvSiteBrowser[] b = new RvSiteBrowser[1];
		final int[][] configured = new int[1][];
		SwingUtilities.invokeAndWait(() -> {
			final RvSiteStructure structure = new RvSiteStructure(null);
			final RvSiteStructureNode root = new RvSiteStructureNode(structure, "Sample", null);
			root.addChildNode(new RvSiteStructureNode(structure, "Level 0", null));
			b[0] = browser(root.toTreeTableUserObjectStructure(true));
			configured[0] = widths(b[0]);
			b[0].update(root.toTreeTableUserObjectStructure(true), true, true, null);
		});
		// the table structure change that the rebuild posted to the Swing thread has run before this
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(150, configured[0][0]);
			assertArrayEquals(configured[0], widths(b[0]));
			assertEquals("Level 0", b[0].getValueAt(0, 0));

			// the program hands its properties panel to the selection manager at start
			RvSelectionManager.getCurrent().setPropertyComponent(new RvPropertyComponent(null) { @Override public void updateFields() {} });
			b[0].setRowSelectionInterval(0, 0);
			b[0].setActionInitiator(true);
			b[0].acknowledgeSelectionModification(List.of(), null);
			assertTrue(b[0].isActionInitiator());
			assertArrayEquals(new int[] { 0 }, b[0].getSelectedRows());
		});
	}

	/** A browser built from its column configuration shows its task progress column as a progress bar. */
	@Test
	void aTaskProgressColumnIsDrawnAsAProgressBar() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "a browser needs a display (drag and drop)");
		SwingUtilities.invokeAndWait(() -> {
			final RvConfigurationManager maps = new RvConfigurationManager();
			maps.setConfigurationItem("COLUMNS", "header: Name, field: name;header: Progress, field: getTaskProgress");
			final RvTreeBrowser b = new RvTreeBrowser(null, maps, null, "COLUMNS");
			assertTrue(b.getColumnModel().getColumn(1).getCellRenderer() instanceof RvProgressCellRenderer);
		});
	}
}
