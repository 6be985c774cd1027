/*
 * Holds the clicks, mouse tracking, settings exchange, painting and hit testing shared by the
 * two-click tools; subclasses supply only shape(). Settings go to and from the ScreenshotManager.
 * The transform of each draw is kept so that the later selection test works in panel coordinates.
 */
package welrovik;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import rv3D.Nullable;

/**
 * An annotation given by two clicks (its first and second point), drawn as a shape in the
 * chosen colour and thickness; until the second click its second point follows the mouse.
 */
abstract class ShapeAnnotation implements IMousedAnnotation
{
	protected final ScreenshotManager m_parent;
	protected @Nullable Point2D m_first;
	protected @Nullable Point2D m_second;
	protected @Nullable Point2D m_mouse;
	protected Color m_color = Color.RED;
	protected int m_thickness = 3;
	/**
	 * Identity until the first draw, so a hit test made before any draw compares image
	 * coordinates.
	 */
	private AffineTransform m_lastTransform = new AffineTransform();

	ShapeAnnotation(ScreenshotManager parent)
	{
		m_parent = parent;
		// A new annotation starts with the colour and thickness chosen in the window.
		updateProperties();
	}

	/** The shape from p1 to p2, in image coordinates. */
	protected abstract Shape shape(Point2D p1, Point2D p2);

	@Override
	public void setCurrentMousePosition(Point2D point) { m_mouse = point; }

	@Override
	public void acceptClick(Point2D point)
	{
		// Clicks after both points are set are ignored.
		if (m_first == null) m_first = point;
		else if (m_second == null) m_second = point;
	}

	@Override
	public boolean isFinished() { return m_first != null && m_second != null; }

	@Override
	public int getPreferredCursor() { return Cursor.CROSSHAIR_CURSOR; }

	@Override
	public void updateProperties()
	{
		m_color = m_parent.getChosenColor();
		m_thickness = m_parent.getThickness();
	}

	@Override
	public void updateParentWithProperties()
	{
		m_parent.setChosenColor(m_color);
		m_parent.setLineThickness(m_thickness);
	}

	@Override
	public void draw(Graphics g, AffineTransform transform, boolean bSelected)
	{
		// Copied so that later changes to the caller's transform can't alter the one kept for hit
		// tests.
		m_lastTransform = new AffineTransform(transform);
		// Before the second click the shape is drawn up to the mouse, as a live preview.
		Point2D second = (m_second != null) ? m_second : m_mouse;
		if (m_first == null || second == null) return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Shape s = transform.createTransformedShape(shape(m_first, second));
		g2.setColor(m_color);
		// The stroke scales with the transform so the thickness stays relative to the image:
		// thickness 3 at scale 0.5 draws 1.5 pixels.
		g2.setStroke(new BasicStroke((float) (m_thickness * transform.getScaleX())));
		g2.draw(s);
		if (bSelected) {
			g2.setColor(Color.CYAN);
			g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 4f, 4f }, 0f));
			g2.draw(s.getBounds2D());
		}
		g2.dispose();
	}

	@Override
	public boolean amIConcernedByClick()
	{
		Rectangle2D area = m_parent.getMouseSelectionArea();
		if (area == null || !isFinished()) return false;
		Shape s = m_lastTransform.createTransformedShape(shape(m_first, m_second));
		// Only the widened outline is tested, at least 6 pixels wide so thin lines stay pickable;
		// an area wholly inside a rectangle or circle doesn't hit it.
		Shape outline = new BasicStroke((float) Math.max(6, m_thickness * m_lastTransform.getScaleX())).createStrokedShape(s);
		return outline.intersects(area);
	}
}
