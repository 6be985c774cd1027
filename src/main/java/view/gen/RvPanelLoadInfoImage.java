package view.gen;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

/** Load information shown as an image (an animated one while a station loads). */
public class RvPanelLoadInfoImage extends RvPanelLoadInfo {
	private static final long serialVersionUID = 1L;

	public int Width = 48;
	public int Height = 48;
	public int margin = 8;

	private URL m_imageUrl;
	private Image m_image;

	public RvPanelLoadInfoImage(URL imageUrl) {
		setImage(imageUrl);
	}

	public URL getImageURL() { return m_imageUrl; }

	/** Shows this image (nothing for null). */
	public void setImage(URL imageUrl) {
		m_imageUrl = imageUrl;
		m_image = imageUrl == null ? null : Toolkit.getDefaultToolkit().createImage(imageUrl);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (m_image != null)
			g.drawImage(m_image, 0, 0, getWidth(), getHeight(), this);
	}
}
