/*
 * Writes four copies of the sample project and a site file naming two projects and a
 * multi-campaign of two, with one project and one campaign marked unloaded. It then starts the
 * program on the site folder and checks which projects the manager loaded. It also checks the site
 * browser's rows before and after expanding the multi-campaign. Last, it loads the unloaded
 * project through its row's menu and checks that its level row appears and its point cloud is
 * drawn.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.ProjectReopenTest;
import app.project.RvProjectManager;
import io.project.IRvProject;
import main.MySurveyAppState;

/**
 * Started on the README's site (MySurvey_Site.xml) of two projects and a multi-campaign of two
 * campaigns, one project and one campaign unloaded, the program loads the two others; its site
 * browser shows the four with the multi-campaign (its level in both campaigns), the unloaded
 * projects by their row alone, whose menu loads them. Needs a display (Xvfb).
 */
class SiteProjectsTest
{
	@TempDir
	Path dir;

	@Test
	void aSiteOpensWithItsProjectsAndItsMultiCampaignAndLoadsAnUnloadedProject() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path site = dir.resolve("site");
		for (String p : List.of("A", "B", "C1", "C2")) SampleProject.write(site.resolve(p));
		Files.writeString(site.resolve("MySurvey_Site.xml"), """
				<MySurveySite generationDate="01/01/2024"><rootpath>.</rootpath>
				  <Project name="Building A"><path>A</path></Project>
				  <Project name="Building B" unloaded="true"><path>B</path></Project>
				  <MultiCampaign name="Campaigns"><Project name="2021"><path>C1</path></Project>
				    <Project name="2022" unloaded="true"><path>C2</path></Project></MultiCampaign>
				</MySurveySite>""");

		MySurveyAppState as = UserDriver.start(site);
		RvProjectManager manager = RvProjectManager.getCurrent();
		assertEquals(List.of("Building A", "2021"), manager.getProjects().stream().map(IRvProject::getName).toList());
		assertEquals(List.of("Building B", "2022"), manager.getUnloadedProjects().stream().map(IRvProject::getName).toList());
		// Every copy keeps the sample's site name, so the top rows all read Sample, and the
		// multi-campaign's row comes last at index 4.
		assertEquals(List.of("Sample", "Sample", "Sample", "Sample", "Campaigns"), BrowserFilterTest.rows(as.siteBrowser()), "each project's site and the multi-campaign");
		assertEquals(0, ProjectReopenTest.row(as, manager.getUnloadedProjects().get(0)).getChildCount(), "an unloaded project's row alone");
		SwingUtilities.invokeAndWait(() -> as.siteBrowser().expandRow(4));
		// Row 5 is the multi-campaign's first child and shows only once row 4 is expanded, so the
		// two expansions must run in this order; row 5's children then fill rows 6 and 7.
		SwingUtilities.invokeAndWait(() -> as.siteBrowser().expandRow(5));
		assertEquals(List.of(SampleProject.LEVEL, "2021", "2022"), BrowserFilterTest.rows(as.siteBrowser()).subList(5, 8), "the multi-campaign's level in its campaigns");

		IRvProject b = manager.getUnloadedProjects().get(0);
		// Chooses the load entry, given by its translation key, in the menu of Building B's row.
		ProjectReopenTest.choose(as, b, "Project.ttc.load");
		assertTrue(b.isLoaded(), "loaded");
		// The newly loaded project comes after the projects loaded at start.
		assertEquals(List.of("Building A", "2021", "Building B"), manager.getProjects().stream().map(IRvProject::getName).toList());
		assertEquals(1, ProjectReopenTest.row(as, b).getChildCount(), "its level's row");
		assertTrue(UserDriver.waitFor(() -> ProjectReopenTest.drawn(UserDriver.view3D(as).canvas(), b), 20), "its point cloud in the 3D view");
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}
}
