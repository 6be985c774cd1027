package preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import input.InputBinding;
import main.MySurveyAppState;
import sample.SampleProject;
import sample.StartTest;
import sample.UserDriver;
import util.config.RvConfiguration;

/**
 * Preferences' mouse bindings in the started program: a binding typed as text that is no gesture
 * is refused with a message, the dialog stays open and the binding is kept (needs a display: Xvfb).
 */
class InputBindingsTest
{
	@TempDir
	Path dir;

	@Test
	void aBindingThatCannotBeReadIsRefusedWithAMessage() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample")));
		click(as.getCore().getFrame(), "Preferences");
		assertTrue(UserDriver.waitFor(() -> showing(Configuration_Dialog.class) != null, 20), "the Preferences dialog");
		Configuration_Dialog prefs = showing(Configuration_Dialog.class);
		InputControlsPanel bindings = StartTest.find(prefs.getContentPane(), InputControlsPanel.class);
		JTextField first = StartTest.find(bindings, JTextField.class);
		InputBinding binding = RvConfiguration.getBindingsAll().get(0);
		String kept = binding.writeLine();

		SwingUtilities.invokeAndWait(() -> {
			StartTest.find(prefs.getContentPane(), javax.swing.JTabbedPane.class).setSelectedComponent(bindings);
			first.setText("abc");
		});
		click(prefs, Translation.getString("Configuration_Dialog.ttc.okButton"));
		assertTrue(UserDriver.waitFor(() -> message() != null, 20), "a message");
		JDialog message = message();
		String text = String.valueOf(StartTest.find(message.getContentPane(), JOptionPane.class).getMessage());
		assertTrue(text.startsWith(Translation.getString("InputControlsPanel.ttc.unreadable")) && text.endsWith(": abc"), text);
		SwingUtilities.invokeAndWait(message::dispose);
		Thread.sleep(500);
		assertTrue(prefs.isShowing(), "Preferences stay open");
		assertEquals(kept, binding.writeLine(), "the binding is kept");
	}

	static JDialog message()
	{
		for (Window w : Window.getWindows())
			if (w instanceof JDialog j && j.isShowing() && StartTest.find(j.getContentPane(), JOptionPane.class) != null) return j;
		return null;
	}

	static <T extends Window> T showing(Class<T> cls)
	{
		for (Window w : Window.getWindows())
			if (cls.isInstance(w) && w.isShowing()) return cls.cast(w);
		return null;
	}

	static void click(java.awt.Container c, String text) throws Exception
	{
		AbstractButton[] b = new AbstractButton[1];
		SwingUtilities.invokeAndWait(() -> {
			for (AbstractButton k : StartTest.buttons(c, new ArrayList<>()))
				if (k.isShowing() && text.equals(k.getText())) b[0] = k;
		});
		assertNotNull(b[0], "the button " + text);
		SwingUtilities.invokeLater(b[0]::doClick);
	}
}
