package IO.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.specific.AVCMP4Adaptor;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.AWTUtil;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import sample.SampleProject;
import sample.StartTest;
import sample.UserDriver;
import view.threed.RvPanel3D;

/**
 * The toolbar's Video dialog, right after the start: a recording into a missing folder is refused
 * with a message, then a recording to the default target (the user's EXPORTS folder) gives frames
 * that show the 3D view as drawn, the cloud's points at their size (needs a display: Xvfb).
 */
class VideoRecordingTest
{
	@TempDir
	Path dir;

	@Test
	void aVideoRecordedRightAfterTheStartShowsTheViewAfterAFailedStart() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		MySurveyAppState as = UserDriver.start(folder);
		RvPanel3D view = UserDriver.view3D(as);
		assertTrue(UserDriver.waitFor(() -> view.canvas().nbPoints3D() >= SampleProject.POINTS, 20), "the cloud in the 3D view");
		Thread.sleep(1000);
		Rectangle[] area = new Rectangle[1];
		SwingUtilities.invokeAndWait(() -> area[0] = new Rectangle(view.canvas().getLocationOnScreen(), view.canvas().getSize()));
		BufferedImage shown = new Robot().createScreenCapture(area[0]);

		AbstractButton video = button(as.getCore().getFrame(), b -> "Video".equals(b.getText()));
		SwingUtilities.invokeLater(video::doClick);
		assertTrue(UserDriver.waitFor(() -> dialog() != null, 20), "the Video dialog");
		Dialog_VideoRecording d = dialog();
		JTextField target = StartTest.find(d.getContentPane(), JTextField.class);
		AbstractButton record = button(d, b -> "Enregistrer la vue".equals(b.getToolTipText()));
		AbstractButton stop = button(d, b -> "Arrêter l'enregistrement et sauvegarder la vidéo".equals(b.getToolTipText()));

		// a file in a folder that does not exist: no encoder, a message, nothing recording
		String defaultTarget = target.getText();
		SwingUtilities.invokeAndWait(() -> target.setText(dir.resolve("missing").resolve("clip.mp4").toString()));
		SwingUtilities.invokeLater(record::doClick);
		assertTrue(UserDriver.waitFor(() -> errorShown() != null, 20), "an error message for the missing folder");
		SwingUtilities.invokeAndWait(() -> errorShown().dispose());
		assertTrue(UserDriver.waitFor(() -> !record.isSelected(), 60), "not recording");

		// the default target, in the user's EXPORTS folder
		File mp4 = folder.resolve("USERDATA").resolve(System.getProperty("user.name")).resolve("EXPORTS").resolve("MySurveyRecord.mp4").toFile();
		assertEquals(mp4.toString(), defaultTarget);
		SwingUtilities.invokeAndWait(() -> target.setText(defaultTarget));
		SwingUtilities.invokeAndWait(record::doClick);
		assertTrue(record.isSelected() && stop.isEnabled(), "recording");
		Thread.sleep(2000);
		SwingUtilities.invokeAndWait(stop::doClick);
		assertTrue(UserDriver.waitFor(record::isEnabled, 120), "the video finished");

		MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
		assertTrue(demuxer.getVideoTrack().getMeta().getTotalFrames() > 30, "frames for 2 s");
		FrameGrab grab = new FrameGrab((SeekableDemuxerTrack) demuxer.getVideoTrack(), new AVCMP4Adaptor(demuxer.getVideoTrack().getMeta()));
		BufferedImage frame = AWTUtil.toBufferedImage(grab.getNativeFrame());
		assertEquals(shown.getWidth() + shown.getWidth() % 2, frame.getWidth());
		assertEquals(shown.getHeight() + shown.getHeight() % 2, frame.getHeight());
		// the points (blue and orange walls, grey floor) cover as much of the frame as of the view
		int lit = lit(shown), litInFrame = lit(frame);
		assertTrue(lit > 20_000, "the view shows the cloud: " + lit);
		assertTrue(Math.abs(litInFrame - lit) < lit / 10, "lit pixels in the view " + lit + ", in the frame " + litInFrame);

		// a second recording, the dialog closed with its window's close button: as its Cancel button,
		// that stops the recording and the video is finished
		SwingUtilities.invokeAndWait(record::doClick);
		assertTrue(record.isSelected(), "recording again");
		SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		assertTrue(UserDriver.waitFor(() -> !stop.isEnabled(), 60), "the second video finished");

		// opened again, the dialog records again
		SwingUtilities.invokeLater(video::doClick);
		assertTrue(UserDriver.waitFor(() -> dialog() != null, 20), "the Video dialog again");
		SwingUtilities.invokeAndWait(record::doClick);
		assertTrue(stop.isEnabled(), "recording a third time");
		SwingUtilities.invokeAndWait(stop::doClick);
		assertTrue(UserDriver.waitFor(record::isEnabled, 120), "the third video finished");
	}

	/** Pixels brighter than the view's dark background, in the middle of the image (the room). */
	static int lit(BufferedImage img)
	{
		int lit = 0;
		for (int x = img.getWidth() / 5; x < img.getWidth() * 4 / 5; x++)
			for (int y = img.getHeight() / 5; y < img.getHeight() * 4 / 5; y++) {
				int c = img.getRGB(x, y);
				if (((c >> 16) & 255) + ((c >> 8) & 255) + (c & 255) > 240) lit++;
			}
		return lit;
	}

	static Dialog_VideoRecording dialog()
	{
		for (Window w : Window.getWindows())
			if (w instanceof Dialog_VideoRecording v && v.isShowing()) return v;
		return null;
	}

	static JDialog errorShown()
	{
		for (Window w : Window.getWindows())
			if (w instanceof JDialog j && j.isShowing()) {
				JOptionPane pane = StartTest.find(j.getContentPane(), JOptionPane.class);
				if (pane != null && pane.getMessageType() == JOptionPane.ERROR_MESSAGE) return j;
			}
		return null;
	}

	static AbstractButton button(Window w, java.util.function.Predicate<AbstractButton> which) throws Exception
	{
		AbstractButton[] b = new AbstractButton[1];
		SwingUtilities.invokeAndWait(() -> {
			for (AbstractButton k : StartTest.buttons(w, new ArrayList<>()))
				if (k.isShowing() && which.test(k)) b[0] = k;
		});
		assertNotNull(b[0], "the button");
		return b[0];
	}
}
