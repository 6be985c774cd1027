package orys.view.platines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import orys.object.RvElementGCItem;
import orys.orga.RvDUS;
import sample.SampleProject;
import sample.StartTest;
import tuples.Points.Point3d;
import util.RvTranslation;
import util.components.dialogs.RvResultDialog;
import util.indexation.IRvSpatialIndexingRecord;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;

/**
 * Civil works in the started program, on the scan of two dark 0.3 x 0.2 m plates flush in a light
 * concrete floor, one scanned at 2 mm on its design place, the other at 4 mm 20 mm / -15 mm off it:
 * the frame's auto-detection finds both (real data and their offsets in the plates' list), its fit
 * button fits them to the point cloud, and the plate on its place reads compliant in the list and
 * in the xlsx export.
 */
public class CivilWorksDetectionTest
{
	@TempDir
	static Path dir;
	static RvElementGCFrame frame;
	static String log;

	@BeforeAll
	static void importedPlates() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		// the scan (data system, y up): floor y = 0, points every 2 mm for x < 1.6, every 4 mm beyond;
		// PL-1 scanned at its design centre x 1.1, z 1.0, PL-2 at x 2.08, z 0.985 (design x 2.1, z 1.0)
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (double x = 0.6; x < 2.6; x += x < 1.6 ? 0.002 : 0.004)
			for (double z = 0.5; z < 1.5; z += x < 1.6 ? 0.002 : 0.004) {
				boolean plate = (Math.abs(x - 1.1) < 0.15 && Math.abs(z - 1.0) < 0.1) || (Math.abs(x - 2.08) < 0.15 && Math.abs(z - 0.985) < 0.1);
				pts.add(new IRvSpatialIndexingRecord.ColoredCoord3D(new Point3d(x, 0.0, z), plate ? 0xFF3C3C3C : 0xFFC8C8C8));
			}
		Path folder = SampleProject.write(dir.resolve("sample"), pts);
		// the theoretical plates, in the native system (native x, y, z = data -x, z, y)
		Path xml = dir.resolve("elements.xml");
		Files.writeString(xml, "<elements>"
				+ "<element family=\"PLATINE ANCRAGE\" name=\"PL-1\"><center>-1.1 1.0 0</center><u>1 0 0</u><v>0 1 0</v><lengthU>0.3</lengthU><lengthV>0.2</lengthV><lengthN>0.02</lengthN></element>"
				+ "<element family=\"PLATINE ANCRAGE\" name=\"PL-2\"><center>-2.1 1.0 0</center><u>1 0 0</u><v>0 1 0</v><lengthU>0.3</lengthU><lengthV>0.2</lengthV><lengthN>0.02</lengthN></element>"
				+ "</elements>", StandardCharsets.UTF_8);
		MySurveyAppState as = StartTest.start(folder);
		assertTrue(as != null && as.isReady(), "the start did not finish");

		AbstractButton open = CivilWorksFrameTest.button(as.getCore().getFrame(), "Civil works", null);
		SwingUtilities.invokeLater(open::doClick);
		long end = System.currentTimeMillis() + 30_000;
		while ((RvElementGCFrame.getCurrent() == null || !RvElementGCFrame.getCurrent().isShowing()) && System.currentTimeMillis() < end) Thread.sleep(250);
		frame = RvElementGCFrame.getCurrent();
		assertNotNull(frame, "the civil-works frame");
		SwingUtilities.invokeLater(CivilWorksFrameTest.button(frame, null, RvTranslation.getString("RvElementGCFrame.ttc.importGCElement"))::doClick);
		CivilWorksFrameTest.choose(xml.toFile());
		CivilWorksFrameTest.closeDialogsTitled(RvTranslation.getString("RvElementGCFrame.ttc.statutImport"));
		assertEquals(2, plates().size(), "the plates' list");
	}

	/** Runs the frame's auto-detection of the plates once (options dialog: plates checked, OK); its result's text. */
	static synchronized String detected() throws Exception
	{
		if (log != null) return log;
		assertTrue(plates().stream().noneMatch(RvElementGCItem::realDataAvailable), "no real data before the detection");
		SwingUtilities.invokeLater(CivilWorksFrameTest.button(frame, null, RvTranslation.getString("RvElementGCFrame.ttc.launchAutodetection"))::doClick);
		JDialog options = CivilWorksFrameTest.waitDialog(d -> RvTranslation.getString("RvElementGCFrame.ttc.autoDetect").equals(d.getTitle()));
		SwingUtilities.invokeAndWait(() -> {
			for (AbstractButton b : CivilWorksFrameTest.all(options))
				if (b instanceof JCheckBox && b.getText().equals(RvTranslation.getString("RvElementGCFrame.ttc.identifyAndDetectPlatines"))) b.setSelected(true);
			for (AbstractButton b : CivilWorksFrameTest.all(options))
				if ("OK".equals(b.getText())) { b.doClick(); return; }
		});
		JDialog result = CivilWorksFrameTest.waitDialog(d -> d instanceof RvResultDialog, 120);
		log = StartTest.find(result.getContentPane(), javax.swing.JTextArea.class).getText();
		SwingUtilities.invokeAndWait(result::dispose);
		return log;
	}

	@Test
	void importedPlatesAreDetectedOnScansAt2And4mmAndFittedToThem() throws Exception
	{
		String log = detected();
		for (RvElementGCItem plate : plates())
			assertTrue(plate.realDataAvailable() && plate.isDetected(), plate.getName() + " is detected: " + log);
		// their offsets in the plates' list (native x = -data x): none for PL-1, 20 and -15 mm in the plane for PL-2
		assertOffsets("PL-1", 0, 0, 0);
		assertOffsets("PL-2", 20, -15, 0);

		// the fit button: the plates are fitted, the dialog tells two
		SwingUtilities.invokeLater(CivilWorksFrameTest.button(frame, null, RvTranslation.getString("RvElementGCFrame.ttc.launchAutoAdjustFit"))::doClick);
		JDialog fit = CivilWorksFrameTest.waitDialog(d -> RvTranslation.getString("RvElementGCFrame.ttc.fitresulttitle").equals(d.getTitle()));
		JOptionPane pane = StartTest.find(fit.getContentPane(), JOptionPane.class);
		assertEquals(new RvTranslation("RvElementGCFrame.ttc.fitresult", 2).toString(), String.valueOf(pane.getMessage()));
		SwingUtilities.invokeAndWait(fit::dispose);
	}

	@Test
	void aPlateOnItsPlaceReadsCompliant() throws Exception
	{
		detected();
		// the list's Compliance column (it was empty: the surface planeity, set by hand only, was a criterion)
		assertEquals(RvElementGCItem.CRITERIA_COMPLIANT_SHORTSTRING, cell("PL-1", "Compliance"), "PL-1 in the list");

		// the xlsx export's Compliance column (it was "?")
		SwingUtilities.invokeLater(CivilWorksFrameTest.button(frame, null, RvTranslation.getString("RvElementGCFrame.ttc.exportAnalysisIntoExcel"))::doClick);
		JDialog options = CivilWorksFrameTest.waitDialog(d -> d instanceof orys.view.RvDACOptionsDialog);
		SwingUtilities.invokeAndWait(() -> {
			StartTest.find(options.getContentPane(), JCheckBox.class).setSelected(true);
			for (AbstractButton b : CivilWorksFrameTest.all(options))
				if (b instanceof JRadioButton && b.getText().equals(RvTranslation.getString("RvElementGCFrame.ttc.exportModeNewFile"))) b.setSelected(true);
			for (AbstractButton b : CivilWorksFrameTest.all(options))
				if ("OK".equals(b.getText())) { b.doClick(); return; }
		});
		File out = dir.resolve("export").toFile();
		CivilWorksFrameTest.choose(out);
		File written = new File(out.getPath() + " - PLATINES RAILS.xlsx");
		long end = System.currentTimeMillis() + 20_000;
		while (!written.exists() && System.currentTimeMillis() < end) Thread.sleep(250);
		Thread.sleep(500);
		String compliance = null;
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(written))) {
			var sheet = wb.getSheet("RESULTS");
			int c = 0;
			while (!"Compliance".equals(sheet.getRow(0).getCell(c).toString())) c++;
			for (var row : sheet)
				for (var cell : row)
					if ("PL-1".equals(cell.toString())) compliance = row.getCell(c).toString();
		}
		assertEquals(RvElementGCItem.CRITERIA_COMPLIANT_STRING, compliance, "PL-1 in the export");
	}

	@Test
	void aDetectedPlateIsWrittenToObj() throws Exception
	{
		detected();
		// the OBJ export of the group format: the plate was skipped, its shape built only for a canvas
		File obj = dir.resolve("plate.obj").toFile();
		util.orga.RvMessageManager msg = new util.orga.RvMessageManager();
		assertTrue(io.files.GroupFileFormat.OBJ.write(obj, plates().get(0), msg, null));
		assertEquals("", msg.getMessagesAsString("SKIPPED_ITEM"), "skipped");
	}

	@Test
	void theOptionsDialogClosedByItsCloseBoxCancelsTheExport() throws Exception
	{
		// an export whose file dialog is cancelled leaves the options dialog's OK behind
		AbstractButton export = CivilWorksFrameTest.button(frame, null, RvTranslation.getString("RvElementGCFrame.ttc.exportAnalysisIntoExcel"));
		SwingUtilities.invokeLater(export::doClick);
		JDialog options = CivilWorksFrameTest.waitDialog(d -> d instanceof orys.view.RvDACOptionsDialog);
		SwingUtilities.invokeAndWait(() -> {
			StartTest.find(options.getContentPane(), JCheckBox.class).setSelected(true);
			CivilWorksFrameTest.button(options, "OK", null).doClick();
		});
		JDialog files = CivilWorksFrameTest.waitDialog(d -> StartTest.find(d.getContentPane(), JFileChooser.class) != null);
		SwingUtilities.invokeAndWait(() -> StartTest.find(files.getContentPane(), JFileChooser.class).cancelSelection());

		// the options dialog shown again and closed by its close box: no file dialog follows
		SwingUtilities.invokeLater(export::doClick);
		CivilWorksFrameTest.waitDialog(d -> d instanceof orys.view.RvDACOptionsDialog);
		SwingUtilities.invokeAndWait(() -> options.dispatchEvent(new WindowEvent(options, WindowEvent.WINDOW_CLOSING)));
		boolean[] fileDialog = { false };
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && StartTest.find(d.getContentPane(), JFileChooser.class) != null) {
					fileDialog[0] = true;
					StartTest.find(d.getContentPane(), JFileChooser.class).cancelSelection();
				}
		});
		assertFalse(fileDialog[0], "the export went on after its options dialog was closed");
	}

	/** The list's offsets (mm) of the plate, within 3 mm of those given. */
	static void assertOffsets(String plate, double dX, double dY, double dZ) throws Exception
	{
		double[] offsets = { Double.parseDouble(cell(plate, "dX")), Double.parseDouble(cell(plate, "dY")), Double.parseDouble(cell(plate, "dZ")) };
		assertTrue(Math.abs(offsets[0] - dX) <= 3 && Math.abs(offsets[1] - dY) <= 3 && Math.abs(offsets[2] - dZ) <= 2, plate + " " + java.util.Arrays.toString(offsets));
	}

	/** The text of the plates' list in the plate's row, in the column of that name. */
	static String cell(String plate, String column) throws Exception
	{
		String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			RvElementGCBrowser list = StartTest.find(frame.getContentPane(), RvElementGCBrowser.class);
			for (int r = 0; r < list.getRowCount(); r++)
				for (int c = 0; c < list.getColumnCount(); c++)
					if (plate.equals(String.valueOf(list.getValueAt(r, 0))) && list.getColumnName(c).equals(column)) text[0] = String.valueOf(list.getValueAt(r, c));
		});
		return text[0];
	}

	/** The plates' list of the frame built last. */
	static List<RvElementGCItem> plates()
	{
		List<RvElementGCItem> plates = List.of();
		for (RvConfigurationManager mgr : RvDUS.elementGCStructures)
			if ("PLATINE ANCRAGE".equals(mgr.getConfigurationItem("FAMILY")))
				plates = ((RvElementGCStructure) mgr.getConfigurationItem("STRUCTURE")).getItemsFlatList();
		return plates;
	}
}
