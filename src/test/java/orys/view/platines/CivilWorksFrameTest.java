/*
 * Drives the started program through its Swing interface from start to end. It writes a sample
 * project and an elements file of four elements in three families. It imports them through the
 * civil-works frame and checks each family's count through the static list
 * RvDUS.elementGCStructures, then exports the plates and rails and reads the xlsx back with POI.
 * It then disposes the frame, reloads the project, reopens the frame and checks that a selection
 * reaches only the new frame. Clicks that open a modal dialog are queued with invokeLater so the
 * test thread stays free to poll for it, while reads and edits of components run through
 * invokeAndWait.
 */
package orys.view.platines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import orys.orga.RvDUS;
import sample.SampleProject;
import sample.StartTest;
import util.RvTranslation;
import util.orga.RvConfigurationManager;

/**
 * Civil works in the started program (edition behind the licence check): the frame opened from the
 * toolbar imports an elements file with its import button; the elements are listed in their
 * families' browsers, and the xlsx export of the plates writes them; closed and opened again, the
 * frame lists them again and the closed one follows the selection no more.
 */
public class CivilWorksFrameTest
{
	/**
	 * JUnit gives each test a fresh directory, and the sample project, the elements file and the
	 * export all live under it.
	 */
	@TempDir
	Path dir;

	@Test
	void importedElementsAreListedInTheirFamiliesAndExportedToXlsx() throws Exception
	{
		// Without a display the test is skipped rather than failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		Path xml = dir.resolve("elements.xml");
		// Two plates, one rail and one sleeve give the counts 2, 1 and 1 below, and three rows in
		// the plates-and-rails export, since the sleeve is not part of it.
		Files.writeString(xml, "<elements>"
				+ "<element family=\"PLATINE ANCRAGE\" name=\"PL-1\"><center>1 1 0.5</center><u>1 0 0</u><v>0 1 0</v><lengthU>0.3</lengthU><lengthV>0.2</lengthV><lengthN>0.02</lengthN></element>"
				+ "<element family=\"PLATINE ANCRAGE\" name=\"PL-2\"><center>2 1 0.5</center><u>1 0 0</u><v>0 1 0</v><lengthU>0.3</lengthU><lengthV>0.2</lengthV><lengthN>0.02</lengthN></element>"
				+ "<element family=\"RAIL\" name=\"R-1\"><center>3 1 0.5</center><u>1 0 0</u><v>0 1 0</v><lengthU>2</lengthU><lengthV>0.1</lengthV><lengthN>0.02</lengthN></element>"
				+ "<element family=\"SLEEVE\" name=\"S-1\"><center>4 1 0.5</center><u>1 0 0</u><v>0 1 0</v><lengthU>0.2</lengthU><lengthV>0.2</lengthV><lengthN>0.3</lengthN></element>"
				+ "</elements>", StandardCharsets.UTF_8);
		MySurveyAppState as = sample.UserDriver.start(folder);
		long end;

		// the toolbar's civil-works button opens the frame
		AbstractButton open = button(as.getCore().getFrame(), "Civil works", null);
		assertNotNull(open, "the civil-works button");
		SwingUtilities.invokeLater(open::doClick);
		// Polls every 250 ms for up to 30 s until the frame exists and is showing; on timeout the
		// assertion below reports a null frame.
		end = System.currentTimeMillis() + 30_000;
		while ((RvElementGCFrame.getCurrent() == null || !RvElementGCFrame.getCurrent().isShowing()) && System.currentTimeMillis() < end) Thread.sleep(250);
		RvElementGCFrame frame = RvElementGCFrame.getCurrent();
		assertNotNull(frame, "the civil-works frame");

		// its import button, the file chosen in the file dialog
		AbstractButton importButton = button(frame, null, RvTranslation.getString("RvElementGCFrame.ttc.importGCElement"));
		assertNotNull(importButton, "the import button");
		// invokeLater is used because this click opens a modal file dialog, which would block
		// invokeAndWait until the dialog closed; choose then finds and drives that dialog.
		SwingUtilities.invokeLater(importButton::doClick);
		choose(xml.toFile());
		// Waits up to 20 s for the import status dialog, matched by its translated title, and
		// disposes it, so the counts are read only after the import has reported.
		closeDialogsTitled(RvTranslation.getString("RvElementGCFrame.ttc.statutImport"));
		assertEquals(2, count("PLATINE ANCRAGE"), "the plates' list");
		assertEquals(1, count("RAIL"), "the rails' list");
		assertEquals(1, count("SLEEVE"), "the sleeves' list");

		// the xlsx export of the plates and rails
		AbstractButton export = button(frame, null, RvTranslation.getString("RvElementGCFrame.ttc.exportAnalysisIntoExcel"));
		assertNotNull(export, "the export button");
		SwingUtilities.invokeLater(export::doClick);
		JDialog options = waitDialog(d -> d instanceof orys.view.RvDACOptionsDialog);
		SwingUtilities.invokeAndWait(() -> {
			// find returns the first check box in the options dialog, which is the one the test
			// takes as the plates' box.
			JCheckBox plates = StartTest.find(options.getContentPane(), JCheckBox.class);
			plates.setSelected(true);
			for (AbstractButton b : all(options))
				if (b instanceof JRadioButton && b.getText().equals(RvTranslation.getString("RvElementGCFrame.ttc.exportModeNewFile"))) b.setSelected(true);
			for (AbstractButton b : all(options))
				if ("OK".equals(b.getText())) { b.doClick(); return; }
		});
		File out = dir.resolve("export").toFile();
		choose(out);
		// The exporter appends a suffix to the chosen name, so choosing ".../export" writes
		// ".../export - PLATINES RAILS.xlsx".
		File written = new File(out.getPath() + " - PLATINES RAILS.xlsx");
		end = System.currentTimeMillis() + 20_000;
		while (!written.exists() && System.currentTimeMillis() < end) Thread.sleep(250);
		assertTrue(written.exists(), "the xlsx file");
		// The file can exist before it is fully written, so the test pauses before POI opens it.
		Thread.sleep(500);
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(written))) {
			// getLastRowNum is zero-based, so 3 means rows 0 to 3: one header and three elements.
			assertEquals(3, wb.getSheet("RESULTS").getLastRowNum(), "a header row and the three elements");
			StringBuilder text = new StringBuilder();
			// Cell texts are joined with spaces so that element names can be searched in one
			// string.
			wb.getSheet("RESULTS").forEach(r -> r.forEach(c -> text.append(c.toString()).append(' ')));
			assertTrue(text.toString().contains("PL-1") && text.toString().contains("PL-2") && text.toString().contains("R-1"), text.toString());
		}

		// closed and opened again, a new frame lists them again
		SwingUtilities.invokeAndWait(frame::dispose);
		app.project.RvProject project = (app.project.RvProject) app.project.RvProjectManager.getCurrent().getMainProject();
		SwingUtilities.invokeAndWait(() -> app.project.RvProjectManager.getCurrent().reloadProject(project, null, 0, true)); // as the Load entry of its menu runs it
		SwingUtilities.invokeLater(open::doClick);
		end = System.currentTimeMillis() + 30_000;
		while ((RvElementGCFrame.getCurrent() == frame || !RvElementGCFrame.getCurrent().isShowing()) && System.currentTimeMillis() < end) Thread.sleep(250);
		// Three families give three managers; a fourth would be the disposed frame's list left
		// behind.
		assertEquals(3, RvDUS.elementGCStructures.size(), "one list a family after reopening (the closed frame's left)");
		assertEquals(2, count("PLATINE ANCRAGE"), "the plates' list after reopening");
		assertEquals(1, count("SLEEVE"), "the sleeves' list after reopening");

		// an element selected shows in the new frame alone: the closed frame follows the selection no more
		orys.object.RvElementGCItem plate = null;
		// Scans every family's list, and the last item named PL-1 wins.
		for (RvConfigurationManager mgr : RvDUS.elementGCStructures)
			for (orys.object.RvElementGCItem item : ((RvElementGCStructure) mgr.getConfigurationItem("STRUCTURE")).getItemsFlatList())
				if ("PL-1".equals(item.getName())) plate = item;
		assertNotNull(plate, "PL-1 in the plates' list");
		orys.object.RvElementGCItem selected = plate;
		// Selects the element on the event thread, as the selection manager expects; the two
		// assertions then compare the new frame with the closed one.
		SwingUtilities.invokeAndWait(() -> app.appstate.RvSelectionManager.getCurrent().selectElement(selected));
		assertEquals(plate, RvElementGCFrame.getCurrent().getSelectedItem(), "the new frame shows the selected element");
		assertNull(frame.getSelectedItem(), "the closed frame shows no element");
	}

	/** The number of elements in the list of the family of the frame built last. */
	static int count(String family)
	{
		// Returns -1 when no manager has the family, so a missing list fails differently from an
		// empty one; when several match, the last one counts.
		int n = -1;
		for (RvConfigurationManager mgr : RvDUS.elementGCStructures)
			if (family.equals(mgr.getConfigurationItem("FAMILY")))
				n = ((RvElementGCStructure) mgr.getConfigurationItem("STRUCTURE")).getItemsFlatList().size();
		return n;
	}

	/**
	 * Depth-first search that also descends into buttons, since every Swing component is a
	 * Container.
	 */
	public static java.util.List<AbstractButton> all(java.awt.Container c)
	{
		java.util.List<AbstractButton> found = new java.util.ArrayList<>();
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof AbstractButton b) found.add(b);
			if (k instanceof java.awt.Container kc) found.addAll(all(kc));
		}
		return found;
	}

	/**
	 * A null text or tooltip skips that test; returns the first button matching either one, or
	 * null.
	 */
	public static AbstractButton button(java.awt.Container c, String text, String tooltip)
	{
		for (AbstractButton b : all(c))
			if ((text != null && text.equals(b.getText())) || (tooltip != null && tooltip.equals(b.getToolTipText()))) return b;
		return null;
	}

	public static JDialog waitDialog(java.util.function.Predicate<JDialog> which) throws Exception
	{
		// Uses the default wait of 20 seconds.
		return waitDialog(which, 20);
	}

	public static JDialog waitDialog(java.util.function.Predicate<JDialog> which, int seconds) throws Exception
	{
		// Multiplying by 1000L keeps the product a long; the method polls every 200 ms and throws
		// AssertionError when time runs out.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && which.test(d)) return d;
			Thread.sleep(200);
		}
		throw new AssertionError("no dialog");
	}

	/** Picks the file in the file dialog that is showing, as a user types its name and approves. */
	public static void choose(File f) throws Exception
	{
		// Any showing dialog that holds a JFileChooser is taken to be the file dialog.
		JDialog d = waitDialog(w -> StartTest.find(w.getContentPane(), JFileChooser.class) != null);
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser fc = StartTest.find(d.getContentPane(), JFileChooser.class);
			fc.setSelectedFile(f);
			// approveSelection acts as the approve button does, closing the dialog with an
			// approved result for the code that opened it.
			fc.approveSelection();
		});
	}

	static void closeDialogsTitled(String title) throws Exception
	{
		// The title must equal the translated string exactly.
		JDialog d = waitDialog(w -> title.equals(w.getTitle()));
		SwingUtilities.invokeAndWait(d::dispose);
	}
}
