/*
 * Starts the program once for all of the class's tests, on a sample project written to a temporary
 * folder. Before the start, a model file from the class path is copied into the project's SHARES
 * folder, so the start finds a share it has not loaded. Each test then drives the running program
 * as a user would. It reads components on the Swing event thread through invokeAndWait, clicks
 * through invokeLater, and polls every 200 ms against a deadline until the expected window or
 * state appears. All tests share the started program held in as, and each ends by hiding,
 * cancelling or disposing the dialog it last opened.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import IO.DialogResultOfProcess;
import IO.Dialog_Import;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.model.RvModelBrowser;
import app.model.RvModelStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import components.notification.MessageWithAction;
import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericCylinderItem;
import preferences.ModelManagerDialog;
import subscriptions.Dialog_NewShare;
import subscriptions.Dialog_SubscriptionsManager;
import util.components.treeTable.RvTreeTableNode;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import view.ortho.RvPanelOrtho;

/**
 * Windows of the started program that read their images straight from the class path: the
 * notification of a share not loaded at start, the share dialog of a group, the Models dialog with
 * the model library, and the summary of an RVM import that reports a file it could not read (needs
 * a display: run under Xvfb).
 */
class StartedWindowsTest
{
	@TempDir
	static Path dir;

	/**
	 * Set once in start and read by every test; it is still null if start was skipped or failed.
	 */
	static MySurveyAppState as;

	@BeforeAll
	static void start() throws Exception
	{
		// On a headless JVM the assumption fails, so JUnit skips every test of the class instead
		// of failing it, since windows and a Robot need a display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		// Must come before StartTest.start so that the program starts with the DISTRIB version
		// type already set.
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		// The share file below must be in place before the start reads the folder.
		Path folder = SampleProject.write(dir.resolve("sample"));
		// a share not loaded yet, in the project's share folder (the library's model as shared file)
		try (java.io.InputStream in = StartedWindowsTest.class.getResourceAsStream("/MODELES3D/Primitives/cylinder.msz")) {
			// createDirectories makes SHARES if absent and returns its path. If the resource is
			// missing, in is null and the copy throws, which fails the class setup before any test
			// runs.
			Files.copy(in, Files.createDirectories(folder.resolve("SHARES")).resolve("cylinder.msz"));
		}
		as = StartTest.start(folder);
		// A null state and a state that is not ready both fail the setup.
		assertTrue(as != null && as.isReady(), "the program started");
	}

	/** Clicks, as a user, the showing button of the window whose text matches. */
	static void click(Container c, String text) throws Exception
	{
		// A one-element array, since a lambda may only write into an effectively final local; the
		// event thread fills it and the test thread reads it after invokeAndWait returns.
		AbstractButton[] b = new AbstractButton[1];
		// If several showing buttons carry the text, the last one found wins.
		SwingUtilities.invokeAndWait(() -> {
			for (AbstractButton k : StartTest.buttons(c, new ArrayList<>()))
				if (k.isShowing() && text.equals(k.getText())) b[0] = k;
		});
		assertNotNull(b[0], "the button " + text);
		// invokeLater, not invokeAndWait: doClick on a button that opens a modal dialog does not
		// return until the dialog closes, which would block the test thread.
		SwingUtilities.invokeLater(b[0]::doClick);
	}

	/**
	 * Depth-first search of c's descendants, not c itself, returning the first showing component
	 * of the class or null. A hidden component's children are still searched; callers run it on
	 * the event thread.
	 */
	static <T> T showing(Container c, Class<T> cls)
	{
		for (java.awt.Component k : c.getComponents()) {
			if (cls.isInstance(k) && k.isShowing()) return cls.cast(k);
			T t = (k instanceof Container kc) ? showing(kc, cls) : null;
			if (t != null) return t;
		}
		return null;
	}

	/**
	 * Polls every window every 200 ms for at most 30 seconds and returns the first showing window
	 * of the class that ok accepts, or null at the deadline; callers turn null into an assertion
	 * failure.
	 */
	static <T extends Window> T waitForWindow(Class<T> cls, Predicate<T> ok) throws Exception
	{
		long end = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (cls.isInstance(w) && w.isShowing() && ok.test(cls.cast(w))) return cls.cast(w);
			Thread.sleep(200);
		}
		return null;
	}

	@Test
	void theStartNotifiesTheShareNotLoadedWhoseButtonOpensTheSubscriptions() throws Exception
	{
		MessageWithAction[] notification = new MessageWithAction[1];
		// The notification appears some time after the start, so the main window is searched again
		// every 200 ms for up to 20 seconds.
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end && notification[0] == null) {
			SwingUtilities.invokeAndWait(() -> notification[0] = StartTest.find(as.getCore().getFrame().getContentPane(), MessageWithAction.class));
			Thread.sleep(200);
		}
		assertNotNull(notification[0], "the notification of the share not loaded, in the main window");
		// Clicked through invokeLater for the same reason as in click.
		SwingUtilities.invokeLater(notification[0].getActionButton()::doClick);
		Dialog_SubscriptionsManager subscriptions = waitForWindow(Dialog_SubscriptionsManager.class, d -> true);
		assertNotNull(subscriptions, "its button opens the subscriptions");
		// Hidden on the event thread so the subscriptions dialog does not stay over the main
		// window.
		SwingUtilities.invokeAndWait(() -> subscriptions.setVisible(false));
	}

	@Test
	void shareGroupInThePropertiesOfAGroupOpensTheShareDialog() throws Exception
	{
		RvProject project = RvProjectManager.getCurrent().getMainProject(RvProject.class);
		RvDEItemGroup group = new RvDEItemGroup(as);
		group.setName("To share", false);
		// processAddGroup puts the group under the root of the group structure, and the
		// GROUP_ADDED event lets the Groups browser show its row; both run on the event thread.
		SwingUtilities.invokeAndWait(() -> project.getGroupStructure().fireEvent(app.deitem.RvDEItemEvent.Type.GROUP_ADDED,
				project.getDE().processAddGroup(group, project.getGroupStructure().root(), true), false));
		// the group's row clicked in the Groups browser
		util.components.treeTable.RvTreeTable browser = as.groupBrowser();
		// One 20-second deadline covers both waits below: the row, then the button.
		long end = System.currentTimeMillis() + 20_000;
		boolean[] selected = { false };
		while (System.currentTimeMillis() < end && !selected[0]) {
			SwingUtilities.invokeAndWait(() -> {
				// expandAll on each pass so the new row shows even under a collapsed parent; the
				// row is matched by the group object itself (==), not by its name.
				browser.expandAll();
				for (int row = 0; row < browser.getRowCount(); row++)
					if (browser.getPathForRow(row).getLastPathComponent() instanceof RvTreeTableNode n
							&& n.getTreeTableUserObject().getTreeTableComponent() instanceof RvGroupStructureNode g && g.getItemGroup() == group) {
						browser.setRowSelectionInterval(row, row);
						selected[0] = true;
					}
			});
			Thread.sleep(200);
		}
		assertTrue(selected[0], "the group's row");
		// Found by its translated text, so the test holds in whatever language RvTranslation
		// gives.
		String share = util.RvTranslation.getString("PM_RvDEItemGroup.ttc.shareGroup");
		AbstractButton[] button = new AbstractButton[1];
		// The button must be enabled as well as showing, since a click on a disabled button would
		// not open the dialog.
		while (System.currentTimeMillis() < end && button[0] == null) {
			SwingUtilities.invokeAndWait(() -> {
				for (AbstractButton b : StartTest.buttons(as.getCore().getFrame().getContentPane(), new ArrayList<>()))
					if (b.isShowing() && b.isEnabled() && share.equals(b.getText())) button[0] = b;
			});
			Thread.sleep(200);
		}
		assertNotNull(button[0], "the properties' Share group button");
		SwingUtilities.invokeLater(button[0]::doClick);
		Dialog_NewShare dialog = waitForWindow(Dialog_NewShare.class, d -> true);
		assertNotNull(dialog, "the share dialog");
		// Cancel, matched by its translated text, closes the share dialog.
		click(dialog, util.RvTranslation.getString("Dialog_NewShare.ttc.btnCancel"));
	}

	@Test
	void theModelsButtonOpensTheLibraryWhoseModelIsAddedToTheProject() throws Exception
	{
		// Unlike the other buttons, "Models" is matched as literal text, not a translation key.
		click(as.getCore().getFrame().getContentPane(), "Models");
		ModelManagerDialog dialog = waitForWindow(ModelManagerDialog.class, d -> true);
		assertNotNull(dialog, "the Models dialog");

		// the library's model, in its folder, selected in the dialog's browser as a user clicks its row
		RvModelBrowser browser = StartTest.find(dialog.getContentPane(), RvModelBrowser.class);
		assertNotNull(browser, "the model browser in the dialog");
		RvModelStructureNode[] model = new RvModelStructureNode[1];
		// The loop does not stop at a match, so the last row whose node has a model file name is
		// selected; rows without one, such as folders, are passed over.
		SwingUtilities.invokeAndWait(() -> {
			browser.expandAll();
			for (int row = 0; row < browser.getRowCount(); row++) {
				Object node = browser.getPathForRow(row).getLastPathComponent();
				if (node instanceof RvTreeTableNode n && n.getTreeTableUserObject().getTreeTableComponent() instanceof RvModelStructureNode m
						&& m.modelFilename() != null) {
					model[0] = m;
					browser.setRowSelectionInterval(row, row);
				}
			}
		});
		assertNotNull(model[0], "a model of the library");
		assertEquals("cylinder", model[0].name());
		RvModelStructureNode selected = null;
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end && (selected = dialog.get_selectedModelNode()) == null) Thread.sleep(200);
		assertEquals(model[0], selected, "the clicked model is the dialog's");
		// getModel reads the model file into a group; null means the file could not be read.
		RvDEItemGroup group = selected.getModel();
		assertNotNull(group, "the model file is read");
		List<RvGenericCylinderItem> cylinders = new ArrayList<>();
		// forAllItemsRecursive also visits the items of nested groups; exactly one cylinder item
		// is expected.
		group.forAllItemsRecursive(it -> { if (it instanceof RvGenericCylinderItem c) cylinders.add(c); });
		assertEquals(1, cylinders.size(), "the model's cylinder");

		// the model's row dragged onto the Plan adds a copy of the model to the project
		RvPanelOrtho[] shown = new RvPanelOrtho[1];
		// The Plan that is on screen is searched for, since the content pane may also hold a
		// hidden RvPanelOrtho.
		SwingUtilities.invokeAndWait(() -> shown[0] = showing(as.getCore().getFrame().getContentPane(), RvPanelOrtho.class));
		RvPanelOrtho plan = shown[0];
		assertNotNull(plan, "the Plan");
		Point[] from = new Point[2];
		SwingUtilities.invokeAndWait(() -> {
			int row = browser.getSelectedRow();
			java.awt.Rectangle r = browser.getCellRect(row, 0, true);
			// The start point is half the cell's height down and at most 25 pixels into the first
			// cell: a 300-pixel-wide cell gives 25, a 30-pixel one gives 15.
			from[0] = new Point(browser.getLocationOnScreen().x + r.x + Math.min(r.width / 2, 25), browser.getLocationOnScreen().y + r.y + r.height / 2);
			from[1] = new Point(plan.getLocationOnScreen().x + plan.getWidth() / 2, plan.getLocationOnScreen().y + plan.getHeight() / 2);
		});
		// Robot moves the real mouse, so the drag goes through the system's drag and drop just as
		// a user's drag does.
		Robot robot = new Robot();
		RvProject project = RvProjectManager.getCurrent().getMainProject(RvProject.class);
		RvGroupStructureNode added = null;
		// as a user whose drag did not start (a busy machine) does, a second drag
		for (int tries = 0; tries < 2 && added == null; tries++) {
			robot.mouseMove(from[0].x, from[0].y);
			Thread.sleep(300);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			// Twenty steps 60 ms apart, each one twentieth of the way in integer arithmetic. From
			// x 100 to x 500, step 5 gives 100 + 400*5/20 = 200, and step 20 lands exactly on the
			// Plan's centre.
			for (int i = 1; i <= 20; i++) {
				robot.mouseMove(from[0].x + (from[1].x - from[0].x) * i / 20, from[0].y + (from[1].y - from[0].y) * i / 20);
				Thread.sleep(60);
			}
			Thread.sleep(300);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			// A fresh 15-second wait for each drag.
			end = System.currentTimeMillis() + 15_000;
			while (System.currentTimeMillis() < end && (added = project.getGroupStructure().getFirstGroupNodeByName("cylinder", true)) == null) Thread.sleep(200);
		}
		assertNotNull(added, "the model's group in the project");
		// Cleared so that only the cylinders of the project's copy are counted.
		cylinders.clear();
		added.getItemGroup().forAllItemsRecursive(it -> { if (it instanceof RvGenericCylinderItem c) cylinders.add(c); });
		assertEquals(1, cylinders.size(), "the model's cylinder in the project");
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	void anRvmImportShowsItsSummaryWithTheFileItCouldNotRead() throws Exception
	{
		// The file has the .rvm extension but content that is not an RVM file, so reading it
		// fails.
		Path bad = Files.writeString(dir.resolve("bad.rvm"), "HEAD\nnot an RVM file\n");
		// the files chosen in the system's file chooser, then the import dialog as the program shows it
		Dialog_Import[] dialog = new Dialog_Import[1];
		SwingUtilities.invokeAndWait(() -> {
			// Built on the event thread with the main frame as owner, and given the file as if it
			// had been chosen. The two refresh calls update the dialog to the new file list before
			// it shows.
			dialog[0] = new Dialog_Import(as.getCore().getFrame(), as, as.getCore().get_MySurvey_Configuration());
			dialog[0].getFiles().add(bad.toFile());
			dialog[0].refreshPanels();
			dialog[0].refreshOptions();
		});
		// invokeLater because setVisible on a modal dialog does not return until the dialog
		// closes.
		SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
		assertNotNull(waitForWindow(Dialog_Import.class, Window::isShowing), "the import dialog");
		// The button's text is a format taking the number of files, here 1, filled in as the
		// dialog does.
		click(dialog[0], String.format(util.RvTranslation.getString("Dialog_Import.ttc.importFileButton"), 1));

		// the file's error, shown as soon as it is read, then its OK
		javax.swing.JDialog error = waitForWindow(javax.swing.JDialog.class, d -> StartTest.find(d.getContentPane(), JOptionPane.class) != null);
		// The error is recognised as a JDialog that holds a JOptionPane.
		assertNotNull(error, "the bad file's error message");
		// getMessage returns an Object, so String.valueOf turns it into text.
		assertTrue(String.valueOf(StartTest.find(error.getContentPane(), JOptionPane.class).getMessage()).contains("Failed to parse file: bad.rvm"));
		// The summary is looked for only after the error message is answered.
		click(error, "OK");

		DialogResultOfProcess summary = waitForWindow(DialogResultOfProcess.class, d -> true);
		assertNotNull(summary, "the import's summary");
		String[] text = new String[2];
		SwingUtilities.invokeAndWait(() -> {
			text[0] = StartTest.find(summary.getContentPane(), JLabel.class).getText();
			text[1] = StartTest.find(summary.getContentPane(), JTextArea.class).getText();
		});
		// "1 errors" is matched as the summary writes it: one error for the one bad file.
		assertTrue(text[0].contains("1 errors"), "the summary counts the bad file's error: " + text[0]);
		assertTrue(text[1].contains("Failed to parse file: bad.rvm"), "the details name the bad file: " + text[1]);
		SwingUtilities.invokeAndWait(summary::dispose);
	}
}
