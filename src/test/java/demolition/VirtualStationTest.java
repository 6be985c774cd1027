package demolition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;
import main.MySurveyAppState;
import notifications.NullNotification;
import pov.RvLocator;
import pov.panoramic.RvVirtualProjector;
import sample.SampleProject;
import sample.UserDriver;
import tuples.Points.Point3d;
import util.RvTranslation;
import util.components.treeTable.RvTreeTableNode;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 * In the started program, the virtual stations of the 3D view's contextual menu ("Poc features"):
 * "Create virtual station here", its dialog answered OK, makes a new station of the site where the
 * view stands; "Batch virtual", a file of stations (name,x,y,z) chosen in the file chooser and the
 * drawing settings answered OK, makes each station at its place and skips a line that is no station;
 * its OK works while a station view shows no station. A virtual station is deleted from its row's
 * menu in the Site browser, the question answered Yes. Needs a display (Xvfb) and xdotool for the
 * file chooser.
 */
class VirtualStationTest
{
	@TempDir
	static Path dir;

	static MySurveyAppState as;
	static RvPanel3D view;

	@BeforeAll
	static void start() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		as = UserDriver.start(SampleProject.write(dir.resolve("sample")));
		view = UserDriver.view3D(as);
	}

	@AfterAll
	static void close() throws Exception
	{
		if (as != null) SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}

	@Test
	void aVirtualStationIsMadeWhereThe3DViewStands() throws Exception
	{
		view.canvas().setLookAt(new Point3d(4, 1.5, 2), null, new Point3d(0, 1.5, 2), null, true, false);
		Thread.sleep(1000);
		int before = stations();
		choose("ContextualMenuManager.createVirtualStationHere");
		clickOK(RvTranslation.getString("ContextualMenuManager.createVirtualStationHere"));
		assertTrue(UserDriver.waitFor(() -> stations() > before, 180), "no virtual station made");
	}

	@Test
	void batchVirtualMakesTheStationsOfTheFile() throws Exception
	{
		// a line whose coordinates are no numbers is skipped, the others made
		batchVirtual(Files.writeString(dir.resolve("stations.txt"), "VBX, abc, 1, 2\nVB1, 3, 3, 1.5\n"));
		assertTrue(UserDriver.waitFor(() -> UserDriver.project().getSiteStructure().getLocator("VB1") != null, 180), "no station VB1 made");
		assertNull(UserDriver.project().getSiteStructure().getLocator("VBX"), "a station made of the bad line");
		RvLocator vb1 = UserDriver.project().getSiteStructure().getLocator("VB1");
		// the file's coordinates are real (Z up); the station's stay so once its file is written
		Point3d at = RvTransformations.motorToReal(new Point3d(vb1.positionCommon()));
		assertEquals(3, at.x, 1e-6, "x of VB1");
		assertEquals(3, at.y, 1e-6, "y of VB1");
		assertEquals(1.5, at.z, 1e-6, "z of VB1");
	}

	@Test
	void batchVirtualSettingsAreTakenWhileAStationViewShowsNoStation() throws Exception
	{
		assertTrue(as.getPanelsForType(RvAppState.FrameType.POV).stream().anyMatch(p -> ((RvPanelPointOfView) p).locator() == null), "a station view without a station");
		// the drawing settings of virtual stations are in force while one is made (the entry run again meanwhile)
		UserDriver.waitFor(() -> !RvDemoManager.getInstance().isBusy(), 180);
		RvDemoManager.getInstance().setProjectionTypeOverride(RvDemoManager.OctreeProjectionType.VIRTUAL);
		try {
			// OK threw NullPointerException (the station views were drawn again, the one without a station too)
			batchVirtual(Files.writeString(dir.resolve("none.txt"), "VBY, abc, 1, 2\n"));
		} finally {
			RvDemoManager.getInstance().clearProjectionOverride();
		}
	}

	@Test
	void aVirtualStationRefusedWhileADemolitionRunsLeavesThatDemolitionAlone() throws Exception
	{
		RvDemoManager man = RvDemoManager.getInstance();
		UserDriver.waitFor(() -> !man.isBusy(), 180);
		// a demolition runs (it holds the computing lock) with its own drawing settings
		Object demolition = new Object();
		assertTrue(man.setBusyIfNot(false, false, demolition));
		man.setProjectionTypeOverride(RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN);
		try {
			assertNull(man.createVirtualStationHere((RvVirtualProjector) null, null, NullNotification.NULL), "a virtual station made meanwhile");
			assertSame(demolition, man.getBusyIdentifier(), "the running demolition lost its lock");
			assertEquals(RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN, man.getActiveCampProjType(), "the running demolition's drawing settings");
		} finally {
			man.clearProjectionOverride();
			man.freeBusy();
		}
	}

	@Test
	void aVirtualStationIsDeletedFromItsRowsMenu() throws Exception
	{
		UserDriver.waitFor(() -> !RvDemoManager.getInstance().isBusy(), 180);
		batchVirtual(Files.writeString(dir.resolve("deleted.txt"), "VBD, -3, -3, 1.5\n"));
		assertTrue(UserDriver.waitFor(() -> UserDriver.project().getSiteStructure().getLocator("VBD") != null, 180), "no station VBD made");
		// a virtual station is deletable: its row in the Site browser, the entry of its menu, the question answered Yes
		Rectangle[] cell = new Rectangle[1];
		assertTrue(UserDriver.waitFor(() -> (cell[0] = stationRow("VBD")) != null, 30), "no row of VBD");
		Thread menu = new Thread(() -> {
			try {
				UserDriver.choose(as.siteBrowser(), cell[0].x + cell[0].width / 2, cell[0].y + cell[0].height / 2, "ContextualMenuManager.ttc.handlerDeletePOV");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		menu.start();
		click("Delete station?", UIManager.getString("OptionPane.yesButtonText"));
		// Yes deleted nothing (the deletion was asked of the before-action)
		assertTrue(UserDriver.waitFor(() -> UserDriver.project().getSiteStructure().getLocator("VBD") == null, 60), "the station VBD not deleted");
		assertTrue(UserDriver.waitFor(() -> view.canvas().getDisplayedStationsCopy(UserDriver.project()).stream().noneMatch(i -> i.locator() != null && "VBD".equals(i.locator().getName())), 20), "the station VBD still drawn");
		// the right click on its row selected it: the other cases right-click the 3D view with nothing selected
		SwingUtilities.invokeAndWait(RvSelectionManager.getCurrent()::deselectAllElements);
	}

	/** 'Batch virtual' of the 3D view's menu, the file typed in the file chooser and the drawing settings answered OK. */
	static void batchVirtual(Path file) throws Exception
	{
		// the entry waits for the file chooser (the click does not come back until it is answered)
		Thread menu = new Thread(() -> {
			try {
				choose("RvDemoCampaign.batchVirtual");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		menu.start();
		UserDriver.typeInFileChooser(null, "ctrl+l", file.toString());
		clickOK(RvDemoManager.OctreeProjectionType.VIRTUAL.getTitle());
	}

	static int stations()
	{
		return UserDriver.project().getSiteStructure().allLocatorsFlatList(false).size();
	}

	static void choose(String entry) throws Exception
	{
		UserDriver.choose(view.canvas(), view.canvas().getWidth() / 2, view.canvas().getHeight() / 2, "ContextualMenuManager.pocFeatures", entry);
	}

	/** The cell of the station's row in the Site browser, its levels expanded; null while it has none. */
	static Rectangle stationRow(String name)
	{
		Rectangle[] cell = new Rectangle[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				for (int row = 0; row < as.siteBrowser().getRowCount() && cell[0] == null; row++) {
					as.siteBrowser().expandRow(row);
					if (as.siteBrowser().getPathForRow(row).getLastPathComponent() instanceof RvTreeTableNode n
							&& n.getTreeTableUserObject().getTreeTableComponent() instanceof RvSiteStructurePov p && name.equals(p.name()))
						cell[0] = as.siteBrowser().getCellRect(row, 0, true);
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return cell[0];
	}

	/** Clicks OK in the dialog of that title once it shows. */
	static void clickOK(String title) throws Exception
	{
		click(title, "OK");
	}

	/** Clicks the button of that text in the dialog of that title once it shows. */
	static void click(String title, String button) throws Exception
	{
		JDialog[] dialog = new JDialog[1];
		UserDriver.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) dialog[0] = d;
			return dialog[0] != null;
		}, 30);
		assertNotNull(dialog[0], "the dialog " + title);
		SwingUtilities.invokeAndWait(() -> {
			for (AbstractButton b : sample.StartTest.buttons(dialog[0], new java.util.ArrayList<>()))
				if (button.equals(b.getText())) b.doClick();
		});
	}
}
