package calibration;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import rv3D.Nullable;
import tuples.Points;
import util.orga.RvConfigurationManager;

/**
 * A panel showing an image that fits the panel, can be zoomed with the wheel (around the mouse)
 * and moved by dragging with the right button. A left click picks the point of the image under
 * the mouse: the listeners get an event holding the panel ("PANEL") and the point in image pixels
 * ("PICKED POINT").
 */
public class RvImagePanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener
{
	private static final long serialVersionUID = 1L;

	private final BufferedImage m_image;
	private final String m_type;
	private double m_zoom = 1;
	private double m_panX = 0;
	private double m_panY = 0;
	private @Nullable Point2D m_dragStart;
	private final List<RvImagePanelListener> m_listeners = new CopyOnWriteArrayList<>();

	public RvImagePanel(BufferedImage image, String name, String type)
	{
		m_image = image;
		m_type = type;
		setName(name);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}

	public BufferedImage getImage() { return m_image; }

	public String getType() { return m_type; }

	public void addListener(RvImagePanelListener l) { m_listeners.add(l); }

	public void removeListener(RvImagePanelListener l) { m_listeners.remove(l); }

	/** From image pixels to panel pixels: the image fitted in the panel, then zoomed and moved. */
	public AffineTransform getTransform()
	{
		double fit = (m_image == null || getWidth() == 0 || getHeight() == 0) ? 1
				: Math.min(getWidth() / (double) m_image.getWidth(), getHeight() / (double) m_image.getHeight());
		double s = fit * m_zoom;
		double ox = (m_image == null) ? 0 : (getWidth() - m_image.getWidth() * s) / 2;
		double oy = (m_image == null) ? 0 : (getHeight() - m_image.getHeight() * s) / 2;
		AffineTransform t = new AffineTransform();
		t.translate(ox + m_panX, oy + m_panY);
		t.scale(s, s);
		return t;
	}

	/** The point of the image under the panel point, null if the view can't be inverted. */
	public @Nullable Point2D toImage(Point2D panelPoint)
	{
		try {
			return getTransform().inverseTransform(panelPoint, null);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		update(g);
	}

	/** Draws the image with the current view. */
	@Override
	public void update(Graphics g)
	{
		if (m_image == null) return;
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(m_image, getTransform(), null);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		Point2D before = toImage(e.getPoint());
		m_zoom = Math.max(0.1, Math.min(50, m_zoom * Math.pow(1.1, -e.getWheelRotation())));
		Point2D after = (before == null) ? null : getTransform().transform(before, null);
		if (after != null) {
			m_panX += e.getX() - after.getX();
			m_panY += e.getY() - after.getY();
		}
		repaint();
	}

	@Override
	public void mousePressed(MouseEvent e) { if (SwingUtilities.isRightMouseButton(e)) m_dragStart = e.getPoint(); }

	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (m_dragStart == null) return;
		m_panX += e.getX() - m_dragStart.getX();
		m_panY += e.getY() - m_dragStart.getY();
		m_dragStart = e.getPoint();
		repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) { m_dragStart = null; }

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (!SwingUtilities.isLeftMouseButton(e) || m_listeners.isEmpty()) return;
		Point2D p = toImage(e.getPoint());
		if (p == null) return;
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("PANEL", this);
		mgr.setConfigurationItem("PICKED POINT", new Points.Point2f((float) p.getX(), (float) p.getY()));
		RvImagePanelEvent ev = new RvImagePanelEvent(this, mgr);
		for (RvImagePanelListener l : m_listeners) l.pickedPoint(ev);
	}

	@Override
	public void mouseMoved(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}
}
