package calibration;

import java.awt.geom.AffineTransform;
import welrovik.ScreenshotManager;

public class RvImagePanel extends javax.swing.JPanel
{

	// welrovik/ScreenshotManager.java:958: AffineTransform transform = m_imagePanel.getTransform();
	public AffineTransform getTransform() { return null; }
}
