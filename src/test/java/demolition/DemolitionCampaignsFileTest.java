package demolition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericBoxItem;
import sample.SampleProject;
import sample.UserDriver;
import util.gen.RvBoundingBox;

/**
 * In the started program, the demolition campaigns written to a standalone file (the regions of
 * the campaigns with them) are read back by the import: the imported campaign, kept beside the
 * project's own one of the same name (the merge question answered No), holds every region of the
 * exported one. Needs a display (Xvfb).
 */
class DemolitionCampaignsFileTest
{
	@TempDir
	Path dir;

	@Test
	void aCampaignOfThreeHundredBoxesIsImportedWhole() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample")));
		RvDemoManager man = RvDemoManager.getInstance();
		assertTrue(man.hydrate(), "the demolition campaigns of the project");
		for (int i = 0; i < 300; i++) {
			RvBoundingBox bb = new RvBoundingBox();
			bb.add(i * 0.02, 0, 0);
			bb.add(i * 0.02 + 0.01, 1, 1);
			RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(), UserDriver.project(), bb);
			box.doneCreating_DUM();
			UserDriver.add(box);
			SwingUtilities.invokeAndWait(() -> man.add(box, UserDriver.project()));
		}
		assertEquals(300, man.getActiveCampaign().getContainers().size());
		File file = dir.resolve("campaigns." + RvDemoManager.EXT_STANDALONE.getExt()).toFile();
		assertTrue(man.exportCampaigns(file), "the export");

		Thread no = new Thread(() -> {
			try {
				UserDriver.waitFor(() -> DemolitionFrameTest.clickInDialog(UIManager.getString("OptionPane.noButtonText")), 60);
			} catch (InterruptedException e) {
			}
		});
		no.setDaemon(true);
		no.start();
		boolean[] imported = { false };
		SwingUtilities.invokeAndWait(() -> imported[0] = man.importCampaigns(file));
		assertTrue(imported[0], "the import");
		assertEquals(2, man.getCampaigns().size(), "the imported campaign beside the project's one");
		assertEquals(300, man.getCampaign(1).getContainers().size(), "the regions of the imported campaign");
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
