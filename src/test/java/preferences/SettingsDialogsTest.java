/*
 * Drives the running program through its Preferences and OpenCL dialogs. Buttons are found by
 * their text, clicked later on the event thread, and the windows they open are polled for. The
 * program starts once for the class in @BeforeAll and is skipped when there is no display. Because
 * the tests share it, each test disposes the dialogs it opens. Helpers search all windows of the
 * process for a showing one, by class, by title, or as a dialog holding a JOptionPane.
 */
package preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import input.InputBinding;
import main.MySurveyAppState;
import sample.SampleProject;
import sample.StartTest;
import sample.UserDriver;
import util.RvTranslation;
import util.config.RvConfiguration;

/**
 * Settings dialogs of the started program (needs a display: Xvfb): Preferences' mouse bindings
 * refuse a binding typed as text that is no gesture, the OpenCL dialog's pattern settings
 * are titled with their projection's name, and picking its device again leaves the demolition and
 * clash managers listening once to the items.
 */
class SettingsDialogsTest
{
	@TempDir
	static Path dir;

	/**
	 * State of the one program started for all tests.
	 */
	static MySurveyAppState as;

	@BeforeAll
	static void start() throws Exception
	{
		// Skips every test of the class on a headless run, before anything is started.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		as = UserDriver.start(SampleProject.write(dir.resolve("sample")));
	}

	@Test
	void aBindingThatCannotBeReadIsRefusedWithAMessage() throws Exception
	{
		// The click is queued on the event thread, so the dialog is polled for rather than
		// expected at once.
		click(as.getCore().getFrame(), "Preferences");
		assertTrue(UserDriver.waitFor(() -> showing(Configuration_Dialog.class) != null, 20), "the Preferences dialog");
		Configuration_Dialog prefs = showing(Configuration_Dialog.class);
		InputControlsPanel bindings = StartTest.find(prefs.getContentPane(), InputControlsPanel.class);
		JTextField first = StartTest.find(bindings, JTextField.class);
		InputBinding binding = RvConfiguration.getBindingsAll().get(0);
		// The binding's text before the edit, used to show afterwards that a refused OK changed
		// nothing.
		String kept = binding.writeLine();

		// Both the tab switch and the text edit run on the event thread, where Swing components
		// must be changed.
		SwingUtilities.invokeAndWait(() -> {
			StartTest.find(prefs.getContentPane(), javax.swing.JTabbedPane.class).setSelectedComponent(bindings);
			// abc is no gesture, so OK must refuse it.
			first.setText("abc");
		});
		click(prefs, Translation.getString("Configuration_Dialog.ttc.okButton"));
		assertTrue(UserDriver.waitFor(() -> message() != null, 20), "a message");
		JDialog message = message();
		String text = String.valueOf(StartTest.find(message.getContentPane(), JOptionPane.class).getMessage());
		// The message must begin with the translated unreadable text and end with the rejected
		// entry after a colon.
		assertTrue(text.startsWith(Translation.getString("InputControlsPanel.ttc.unreadable")) && text.endsWith(": abc"), text);
		SwingUtilities.invokeAndWait(message::dispose);
		// Leaves time for the dialog to close if OK went through anyway, so the next check would
		// see it.
		Thread.sleep(500);
		assertTrue(prefs.isShowing(), "Preferences stay open");
		assertEquals(kept, binding.writeLine(), "the binding is kept");
		SwingUtilities.invokeAndWait(prefs::dispose);
	}

	@Test
	void okKeepsTheStoredLookAndFeelWhenNoneIsPicked() throws Exception
	{
		// Stores the second look-and-feel name before the dialog opens; it must still be stored
		// after OK.
		as.getCore().get_MySurvey_Configuration().set_LOOKANDFEELNAME(LookAndFeel.LAF_NAMES[1]);
		click(as.getCore().getFrame(), "Preferences");
		assertTrue(UserDriver.waitFor(() -> showing(Configuration_Dialog.class) != null, 20), "the Preferences dialog");
		Configuration_Dialog prefs = showing(Configuration_Dialog.class);
		// a setting changed and changed back (OK waits for a change), no look and feel picked
		String tooltipsOff = Translation.getString("Configuration_Dialog.ttc.chckbxDsactiverLesInfosbulles");
		// The check box is found by its translated label among all the dialog's buttons; two
		// clicks leave it as it was.
		SwingUtilities.invokeAndWait(() -> StartTest.buttons(prefs, new ArrayList<>()).stream().filter(b -> tooltipsOff.equals(b.getText()))
				.forEach(b -> { b.doClick(); b.doClick(); }));
		click(prefs, Translation.getString("Configuration_Dialog.ttc.okButton"));
		assertTrue(UserDriver.waitFor(() -> !prefs.isShowing(), 20), "Preferences close on OK");
		assertEquals(LookAndFeel.LAF_NAMES[1], as.getCore().get_MySurvey_Configuration().get_LOOKANDFEELNAME());
	}

	@Test
	void theOpenCLPatternDialogsAreTitledWithTheirProjection() throws Exception
	{
		click(as.getCore().getFrame(), "OpenCL");
		assertTrue(UserDriver.waitFor(() -> showing(JDialog.class, "OpenCL") != null, 20), "the OpenCL dialog");
		JDialog ocl = showing(JDialog.class, "OpenCL");
		List<String> titles = new ArrayList<>();
		// Each button's label is translated text plus an ellipsis; each opens a DemoPatternDialog
		// that is disposed before the next click, so showing finds the new one.
		for (String button : new String[] { RvTranslation.getString("Base.PREVIEW") + "...", RvTranslation.getString("OCLSettingsDialog.ttc.batch") + "...", RvTranslation.getString("Base.SETTINGS") + "..." }) {
			click(ocl, button);
			assertTrue(UserDriver.waitFor(() -> showing(DemoPatternDialog.class) != null, 20), "the settings of " + button);
			DemoPatternDialog d = showing(DemoPatternDialog.class);
			titles.add(d.getTitle());
			SwingUtilities.invokeAndWait(d::dispose);
		}
		// The titles are recorded in button order, so the list is compared in that order.
		assertEquals(List.of("Demolition", "Batch demolition", "Virtual station"), titles);
		SwingUtilities.invokeAndWait(ocl::dispose);
	}

	@Test
	void selectingTheOpenCLDeviceAgainAddsNoItemListener() throws Exception
	{
		// Skipped when the GPU manager is not ready.
		Assumptions.assumeTrue(gpu.computing.RvGPUManager.getInstance().isReady(), "needs OpenCL");
		selectTheOpenCLDevice();
		// Counted after a first pick, so listeners added by that first use are not taken as extra.
		int listeners = as.getDEItemListeners().size(), deviceListeners = as.getGPUManListeners().size();
		selectTheOpenCLDevice();
		assertEquals(listeners, as.getDEItemListeners().size(), "the demolition and clash managers listen once to the items");
		assertEquals(deviceListeners, as.getGPUManListeners().size(), "and once to the device choice");
	}

	/** Picks the selected device again in the OpenCL dialog; the demolition and clash managers are then used again. */
	static void selectTheOpenCLDevice() throws Exception
	{
		click(as.getCore().getFrame(), "OpenCL");
		assertTrue(UserDriver.waitFor(() -> showing(JDialog.class, "OpenCL") != null, 20), "the OpenCL dialog");
		JDialog ocl = showing(JDialog.class, "OpenCL");
		// Selecting the current index again fires the combo box's selection without changing the
		// device; the dialog is closed in the same event-thread task.
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> devices = StartTest.find(ocl.getContentPane(), JComboBox.class);
			devices.setSelectedIndex(devices.getSelectedIndex());
			ocl.dispose();
		});
		// Runs after the dialog task has finished, since invokeAndWait returns only then.
		demolition.RvDemoManager.getInstance();
		clash.RvClashManager.getInstance();
	}

	static JDialog message()
	{
		// Returns the first showing dialog whose content holds a JOptionPane, or null, in the
		// order of Window.getWindows.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog j && j.isShowing() && StartTest.find(j.getContentPane(), JOptionPane.class) != null) return j;
		return null;
	}

	static <T extends Window> T showing(Class<T> cls)
	{
		// Returns the first showing window of the class, or null, so callers can poll it through
		// waitFor.
		for (Window w : Window.getWindows())
			if (cls.isInstance(w) && w.isShowing()) return cls.cast(w);
		return null;
	}

	/**
	 * Matches showing dialogs by their exact title.
	 */
	static JDialog showing(Class<JDialog> cls, String title)
	{
		for (Window w : Window.getWindows())
			if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) return d;
		return null;
	}

	static void click(java.awt.Container c, String text) throws Exception
	{
		// A one-element array lets the lambda run on the event thread hand the button back.
		AbstractButton[] b = new AbstractButton[1];
		SwingUtilities.invokeAndWait(() -> {
			// If several showing, enabled buttons carry the same text, the last one found is kept.
			for (AbstractButton k : StartTest.buttons(c, new ArrayList<>()))
				if (k.isShowing() && k.isEnabled() && text.equals(k.getText())) b[0] = k;
		});
		// Fails with the button text when no such button is showing.
		assertNotNull(b[0], "the button " + text);
		// invokeLater rather than invokeAndWait: a click that opens a modal dialog would block
		// until that dialog closes, so the test goes on and polls for the dialog instead.
		SwingUtilities.invokeLater(b[0]::doClick);
	}
}
