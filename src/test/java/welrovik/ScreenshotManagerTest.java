/*
 * Builds a ScreenshotManager on a black 200x150 capture, sets it to save to label.png, picks red
 * and draws a rectangle with clicks at (50,40) and (150,110). It then presses the save button,
 * found by its text, and reads the PNG back. Pixel (100,40) lies on the rectangle's top edge, so
 * it is red, and (100,75) lies inside, so it stays black.
 */
package welrovik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The screenshot dialog opens on a capture and saves it with a rectangle drawn by two clicks
 * (needs a display: run under Xvfb).
 */
class ScreenshotManagerTest {

	@TempDir
	Path dir;

	@Test
	void aRectangleDrawnOnTheCaptureIsSavedWithIt() throws Exception {
		// Without a display the test is skipped rather than failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		BufferedImage capture = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Path png = dir.resolve("label.png");
		// All dialog work runs on the event thread, and the PNG is read only after this block has
		// finished.
		SwingUtilities.invokeAndWait(() -> {
			ScreenshotManager sm = new ScreenshotManager(null, capture, null, 1);
			sm.setRFLabelMode("", png, null);
			sm.setChosenColor(Color.RED);
			sm.cleanAnnotation();
			IMousedAnnotation rect = (IMousedAnnotation) sm.initAnnotation(ToolProperties.RECTANGLES);
			rect.acceptClick(new Point2D.Double(50, 40));
			rect.acceptClick(new Point2D.Double(150, 110));
			find(sm, "Enregistrer label.png").doClick();
			sm.dispose();
		});
		BufferedImage saved = ImageIO.read(png.toFile());
		assertNotNull(saved);
		assertEquals(Color.RED.getRGB(), saved.getRGB(100, 40));
		assertEquals(Color.BLACK.getRGB(), saved.getRGB(100, 75));
	}

	/**
	 * Depth-first search through nested containers; returns the first JButton whose text matches
	 * exactly, or null.
	 */
	private static JButton find(Container c, String text) {
		for (java.awt.Component x : c.getComponents()) {
			if (x instanceof JButton b && text.equals(b.getText()))
				return b;
			if (x instanceof Container k && find(k, text) != null)
				return find(k, text);
		}
		return null;
	}
}
