/*
 * Starts the program through UserDriver on the sample project and finds the docked RF tag and
 * deviation browsers. It then adds a tag and a cylinder to the project and waits for each to
 * appear as a row. The cylinder appears only after the deviation analysis entry of its contextual
 * menu is chosen.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import deviation.RvElementDeviationBrowser;
import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericCylinderItem;
import tag.object.RvRFItem;
import tag.view.RvRFBrowser;
import tuples.Points.Point3d;

/**
 * Behind their features, the main window docks the RF tag browser, which lists the project's tags,
 * and the deviation browser, which lists an item once its deviation analysis (its contextual
 * menu's entry) is done. Needs a display (Xvfb).
 */
class FeatureBrowsersTest
{
	@TempDir
	Path dir;

	@Test
	void rfTagsAndDeviationResultsAreListedInTheirBrowsers() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample")));
		RvRFBrowser tags = StartTest.find(as.getCore().getFrame().getContentPane(), RvRFBrowser.class);
		RvElementDeviationBrowser deviations = StartTest.find(as.getCore().getFrame().getContentPane(), RvElementDeviationBrowser.class);
		assertTrue(tags != null && deviations != null, "the RF tag and deviation browsers are docked");

		RvRFItem tag = new RvRFItem(RvAppState.getCurrent(), UserDriver.project());
		tag.name("Tag7", false);
		UserDriver.add(tag);
		// The rows are polled because the browser may be filled after the add returns; the limit
		// of 60 is passed to waitFor.
		assertTrue(UserDriver.waitFor(() -> rows(tags).contains("Tag7"), 60), "the tag is listed: " + rows(tags));

		RvGenericCylinderItem cylinder = new RvGenericCylinderItem(RvAppState.getCurrent(), UserDriver.project());
		cylinder.set_DUM(new Point3d(1, 1, 0.5), new Point3d(1, 1, 2.5), 0.3);
		cylinder.name("Pump2", false);
		UserDriver.add(cylinder);
		// Chooses the deviation analysis entry under the features submenu of the cylinder's
		// contextual menu, both given by translation keys.
		UserDriver.chooseForItem(as, cylinder, "ContextualMenuManager.pocFeatures", "ContextualMenuManager.ttc.doDeviationAnalysis");
		assertTrue(UserDriver.waitFor(() -> rows(deviations).contains("Pump2"), 60), "the analysed item is listed: " + rows(deviations));
		SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}

	/**
	 * Wraps the checked exception of BrowserFilterTest.rows so that it can be called inside the
	 * waitFor conditions.
	 */
	static java.util.List<String> rows(util.components.treeTable.RvTreeTable browser)
	{
		try {
			return BrowserFilterTest.rows(browser);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
