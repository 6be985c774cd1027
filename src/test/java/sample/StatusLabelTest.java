/*
 * Starts the program on a sample project and checks that the status bar's RvStatusLabel is the
 * application's own label and is showing. It then sends a Ctrl+Q key press to the main window and
 * polls the label for up to 10 seconds until it shows the translated quick-mode text, then checks
 * the text and a green background.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import util.RvStatusLabel;
import util.RvTranslation;

/** Ctrl+Q in the main window switches to quick mode and the status bar says so. */
class StatusLabelTest
{
	@TempDir
	Path dir;

	@Test
	void ctrlQSwitchesToQuickModeAndTheStatusBarSaysSo() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		AtomicBoolean done = new AtomicBoolean();
		// The empty callback leaves each window handed to it during the start unchanged.
		MySurveyAppState as = StartTest.start(done, w -> {}, "project=" + folder);
		assertNotNull(as, "the start did not finish");
		JFrame frame = as.getCore().getFrame();
		RvStatusLabel label = StartTest.find(frame.getContentPane(), RvStatusLabel.class);
		assertSame(as.InformationStateLabel(), label, "the status bar's label is the application's");
		assertTrue(label.isShowing(), "the status label is shown");

		// Ctrl+Q, as the user types it in the window (its message is answered with OK)
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
				KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_Q, KeyEvent.CHAR_UNDEFINED)));
		// Compared with the translated text, so the test holds in any language.
		String quick = RvTranslation.getString("MySurveyAppState.ttc.balladePrefix");
		long end = System.currentTimeMillis() + 10_000;
		while (!quick.equals(label.getText()) && System.currentTimeMillis() < end) Thread.sleep(200);
		// Set right after the polling ends, so it is set even when the assertions below fail.
		done.set(true);
		assertEquals(quick, label.getText());
		assertEquals(Color.green, label.getBackground());
		// Disposing the frame on the event thread closes the program's main window.
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
