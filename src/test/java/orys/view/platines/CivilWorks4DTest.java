package orys.view.platines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import sample.SampleProject;
import util.RvTranslation;

/**
 * Civil works and the 4D module in the started program: imported plates made 4D volumes and an
 * animated object from their Groups rows' menus are listed once in the civil-works frame, without
 * the module's copies of them.
 */
public class CivilWorks4DTest
{
	@TempDir
	Path dir;

	@Test
	void theListsHoldEachElementOnceAfter4DWork() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path xml = dir.resolve("plates.xml");
		Files.writeString(xml, "<elements>"
				+ "<element family=\"PLATINE ANCRAGE\" name=\"PL-1\"><center>1 1 0.5</center><u>1 0 0</u><v>0 1 0</v><lengthU>0.3</lengthU><lengthV>0.2</lengthV><lengthN>0.02</lengthN></element>"
				+ "<element family=\"PLATINE ANCRAGE\" name=\"PL-2\"><center>2 1 0.5</center><u>1 0 0</u><v>0 1 0</v><lengthU>0.3</lengthU><lengthV>0.2</lengthV><lengthN>0.02</lengthN></element>"
				+ "</elements>", StandardCharsets.UTF_8);
		MySurveyAppState as = sample.UserDriver.start(SampleProject.write(dir.resolve("sample")));
		SwingUtilities.invokeLater(CivilWorksFrameTest.button(as.getCore().getFrame(), "Civil works", null)::doClick);
		long end = System.currentTimeMillis() + 30_000;
		while ((RvElementGCFrame.getCurrent() == null || !RvElementGCFrame.getCurrent().isShowing()) && System.currentTimeMillis() < end) Thread.sleep(250);
		SwingUtilities.invokeLater(CivilWorksFrameTest.button(RvElementGCFrame.getCurrent(), null, RvTranslation.getString("RvElementGCFrame.ttc.importGCElement"))::doClick);
		CivilWorksFrameTest.choose(xml.toFile());
		CivilWorksFrameTest.closeDialogsTitled(RvTranslation.getString("RvElementGCFrame.ttc.statutImport"));
		java.util.List<orys.object.RvElementGCItem> plates = CivilWorksDetectionTest.plates();
		assertEquals(2, plates.size(), "the plates' list");

		// the 4D module, opened from the toolbar; the plates' Groups rows: PL-1 a 4D volume and an animated object, PL-2 a 4D volume
		SwingUtilities.invokeAndWait(CivilWorksFrameTest.button(as.getCore().getFrame(), "4D", null)::doClick);
		choose(as, plates.get(0), "ContextualMenuManager.ajouterALaListeVolumes4D");
		choose(as, plates.get(0), "ContextualMenuManager.ajouterALaListeObjetsAnimes");
		choose(as, plates.get(1), "ContextualMenuManager.ajouterALaListeVolumes4D");
		assertEquals(1, as.getMy4DModule().getMy4DPlanning().getTransformableItemList().size(), "the animated object");
		// the module's copies are no elements of the list (it showed five rows)
		assertEquals(java.util.List.of("PL-1", "PL-2"), CivilWorksDetectionTest.plates().stream().map(p -> p.getName()).toList(), "the plates' list after the 4D work");
	}

	/** Clicks the entry of the item's Groups row menu. */
	static void choose(MySurveyAppState as, orys.object.RvElementGCItem item, String key) throws Exception
	{
		String title = RvTranslation.getString(key);
		util.components.popup.IRvMenuItem entry = item.getContextualMenuItems(as.groupBrowser()).stream()
				.filter(m -> !(m instanceof util.components.popup.RvPopupMenu.Separator) && title.equals(m.getTitleTranslated())).findFirst().orElse(null);
		assertNotNull(entry, "the entry " + title + " of " + item.getName());
		SwingUtilities.invokeAndWait(entry.getActionWhenClicked());
	}
}
