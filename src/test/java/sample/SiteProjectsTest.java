package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.RvProjectManager;
import io.project.IRvProject;
import main.MySurveyAppState;

/**
 * Started on a site (MySurvey_Site.xml) of two projects and a multi-campaign of two campaigns, the
 * program loads the four projects and its site browser shows them with the multi-campaign.
 * Needs a display (Xvfb).
 */
class SiteProjectsTest
{
	@TempDir
	Path dir;

	@Test
	void aSiteOpensWithItsProjectsAndItsMultiCampaign() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path site = dir.resolve("site");
		for (String p : List.of("A", "B", "C1", "C2")) SampleProject.write(site.resolve(p));
		Files.writeString(site.resolve("MySurvey_Site.xml"), "<MySurveySite generationDate=\"01/01/1970\"><rootpath>.</rootpath>"
				+ "<Project name=\"Building A\" active=\"true\"><path>A</path></Project><Project name=\"Building B\"><path>B</path></Project>"
				+ "<MultiCampaign name=\"Campaigns\"><Project name=\"2021\"><path>C1</path></Project><Project name=\"2022\"><path>C2</path></Project></MultiCampaign>"
				+ "</MySurveySite>");

		AtomicBoolean done = new AtomicBoolean();
		MySurveyAppState as = StartTest.start(done, w -> {}, "project=" + site);
		done.set(true);
		assertNotNull(as, "the start did not finish");
		assertEquals(List.of("Building A", "Building B", "2021", "2022"), RvProjectManager.getCurrent().getProjects().stream().map(IRvProject::getName).toList());
		assertEquals(List.of("Sample", "Sample", "Sample", "Sample", "Campaigns"), BrowserFilterTest.rows(as.siteBrowser()), "each project's site and the multi-campaign");
		SwingUtilities.invokeAndWait(() -> as.siteBrowser().expandRow(4));
		assertEquals(SampleProject.LEVEL, BrowserFilterTest.rows(as.siteBrowser()).get(5), "the multi-campaign's level");
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
