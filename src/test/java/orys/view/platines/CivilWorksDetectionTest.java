package orys.view.platines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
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
 * Civil works in the started program: an anchor plate imported a few centimetres off the plate
 * that was scanned (a dark 0.3 x 0.2 m plate flush in a light concrete floor, points every 4 mm) is
 * detected by the frame's auto-detection (real data and its offsets in the plates' list), then
 * fitted to the point cloud by the frame's fit button.
 */
public class CivilWorksDetectionTest
{
	@TempDir
	Path dir;

	@Test
	void anImportedPlateIsDetectedOnTheScanAndFittedToIt() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		// the scan (data system, y up): floor y = 0, the plate centred at x 1.13, z 1.02, 0.3 m along x
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (int i = 0; i < 250; i++)
			for (int j = 0; j < 250; j++) {
				double x = 0.6 + i * 0.004, z = 0.5 + j * 0.004;
				boolean plate = Math.abs(x - 1.13) < 0.15 && Math.abs(z - 1.02) < 0.1;
				pts.add(new IRvSpatialIndexingRecord.ColoredCoord3D(new Point3d(x, 0.0, z), plate ? 0xFF3C3C3C : 0xFFC8C8C8));
			}
		Path folder = SampleProject.write(dir.resolve("sample"), pts);
		// the theoretical plate, in the native system (native x, y, z = data -x, z, y): data (1.1, 0, 1.0)
		Path xml = dir.resolve("elements.xml");
		Files.writeString(xml, "<elements><element family=\"PLATINE ANCRAGE\" name=\"PL-1\"><center>-1.1 1.0 0</center>"
				+ "<u>1 0 0</u><v>0 1 0</v><lengthU>0.3</lengthU><lengthV>0.2</lengthV><lengthN>0.02</lengthN></element></elements>",
				StandardCharsets.UTF_8);
		MySurveyAppState as = StartTest.start(folder);
		assertTrue(as != null && as.isReady(), "the start did not finish");

		AbstractButton open = CivilWorksFrameTest.button(as.getCore().getFrame(), "Civil works", null);
		SwingUtilities.invokeLater(open::doClick);
		long end = System.currentTimeMillis() + 30_000;
		while ((RvElementGCFrame.getCurrent() == null || !RvElementGCFrame.getCurrent().isShowing()) && System.currentTimeMillis() < end) Thread.sleep(250);
		RvElementGCFrame frame = RvElementGCFrame.getCurrent();
		assertNotNull(frame, "the civil-works frame");
		SwingUtilities.invokeLater(CivilWorksFrameTest.button(frame, null, RvTranslation.getString("RvElementGCFrame.ttc.importGCElement"))::doClick);
		CivilWorksFrameTest.choose(xml.toFile());
		CivilWorksFrameTest.closeDialogsTitled(RvTranslation.getString("RvElementGCFrame.ttc.statutImport"));
		RvElementGCItem plate = plates().get(0);
		assertTrue(!plate.realDataAvailable(), "no real data before the detection");

		// auto-detection: the options dialog, plates checked, OK; then the result dialog
		SwingUtilities.invokeLater(CivilWorksFrameTest.button(frame, null, RvTranslation.getString("RvElementGCFrame.ttc.launchAutodetection"))::doClick);
		JDialog options = CivilWorksFrameTest.waitDialog(d -> RvTranslation.getString("RvElementGCFrame.ttc.autoDetect").equals(d.getTitle()));
		SwingUtilities.invokeAndWait(() -> {
			for (AbstractButton b : CivilWorksFrameTest.all(options))
				if (b instanceof JCheckBox && b.getText().equals(RvTranslation.getString("RvElementGCFrame.ttc.identifyAndDetectPlatines"))) b.setSelected(true);
			for (AbstractButton b : CivilWorksFrameTest.all(options))
				if ("OK".equals(b.getText())) { b.doClick(); return; }
		});
		JDialog result = CivilWorksFrameTest.waitDialog(d -> d instanceof RvResultDialog);
		String log = StartTest.find(result.getContentPane(), javax.swing.JTextArea.class).getText();
		SwingUtilities.invokeAndWait(result::dispose);
		assertTrue(plate.realDataAvailable() && plate.isDetected(), "the plate is detected: " + log);
		// its offsets in the plates' list: about -30 mm (native x = -data x) and 20 mm in the plane, none across it
		double[] offsets = new double[3];
		SwingUtilities.invokeAndWait(() -> {
			RvElementGCBrowser list = StartTest.find(frame.getContentPane(), RvElementGCBrowser.class);
			for (int c = 0; c < list.getColumnCount(); c++)
				for (int k = 0; k < 3; k++)
					if (list.getColumnName(c).equals("d" + "XYZ".charAt(k))) offsets[k] = Double.parseDouble(String.valueOf(list.getValueAt(0, c)));
		});
		assertTrue(Math.abs(offsets[0] + 30) < 5 && Math.abs(offsets[1] - 20) < 5 && Math.abs(offsets[2]) < 2, java.util.Arrays.toString(offsets));

		// the fit button: the plate is fitted, the dialog tells one
		SwingUtilities.invokeLater(CivilWorksFrameTest.button(frame, null, RvTranslation.getString("RvElementGCFrame.ttc.launchAutoAdjustFit"))::doClick);
		JDialog fit = CivilWorksFrameTest.waitDialog(d -> RvTranslation.getString("RvElementGCFrame.ttc.fitresulttitle").equals(d.getTitle()));
		JOptionPane pane = StartTest.find(fit.getContentPane(), JOptionPane.class);
		assertEquals(new RvTranslation("RvElementGCFrame.ttc.fitresult", 1).toString(), String.valueOf(pane.getMessage()));
		SwingUtilities.invokeAndWait(fit::dispose);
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
