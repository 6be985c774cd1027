/*
 * Carries one text annotation through its life: a click fixes its top-left corner, keys passed to
 * consumeEvent build the string until Enter, and set() makes a finished one directly. Colours and
 * size go to and from the ScreenshotManager. The box of the last draw is kept for selection tests.
 */
package welrovik;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import rv3D.Nullable;

/**
 * A text placed by a click and then typed (Enter ends it, Backspace removes the last
 * character), in the chosen size and colours: the text's colour and the colour of the box
 * behind it.
 */
public class Texts implements IMousedAnnotation
{
	private final ScreenshotManager m_parent;
	private final StringBuilder m_text = new StringBuilder();
	private @Nullable Point2D m_position;
	private @Nullable Point2D m_mouse;
	private boolean m_bTyped = false;
	private Color m_foreground;
	private Color m_background;
	private int m_size;
	/**
	 * Panel-coordinate bounds of the last drawn box; it stays empty until the first draw, so
	 * nothing can be selected before then.
	 */
	private Rectangle2D m_lastBox = new Rectangle2D.Double();

	public Texts(ScreenshotManager parent)
	{
		m_parent = parent;
		updateProperties();
	}

	/** A finished text at this position (image coordinates). */
	public void set(String text, Point2D position, Color foreground, Color background)
	{
		m_text.setLength(0);
		m_text.append(text);
		m_position = position;
		m_foreground = foreground;
		m_background = background;
		// Marked typed, so it counts as finished and takes no more keys.
		m_bTyped = true;
	}

	public String getText() { return m_text.toString(); }

	public void setTextSize(int size) { m_size = size; }

	@Override
	public ToolProperties getType() { return ToolProperties.TEXTS; }

	@Override
	public boolean isFinished() { return m_position != null && m_bTyped; }

	@Override
	public int getPreferredCursor() { return Cursor.TEXT_CURSOR; }

	@Override
	public void setCurrentMousePosition(Point2D point) { m_mouse = point; }

	/**
	 * Only the first click counts; later clicks don't move the text.
	 */
	@Override
	public void acceptClick(Point2D point) { if (m_position == null) m_position = point; }

	/** Typing into the text being written; true when the key was taken. */
	public boolean consumeEvent(KeyEvent e)
	{
		// Keys are refused before a click places the text and after Enter has ended it.
		if (m_position == null || m_bTyped) return false;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			// Enter on an empty text keeps it open, so an empty text never finishes.
			m_bTyped = m_text.length() > 0;
			return true;
		case KeyEvent.VK_BACK_SPACE:
			if (m_text.length() > 0) m_text.setLength(m_text.length() - 1);
			return true;
		default:
			char c = e.getKeyChar();
			// Control characters and keys with no character are left to other handlers.
			if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c)) return false;
			m_text.append(c);
			return true;
		}
	}

	@Override
	public void updateProperties()
	{
		m_foreground = m_parent.getChosenColor();
		m_background = m_parent.getChosenBackgroundColor();
		m_size = m_parent.getTextSize();
	}

	@Override
	public void updateParentWithProperties()
	{
		m_parent.setChosenColor(m_foreground);
		m_parent.setChosenBackgroundColor(m_background);
		m_parent.setTextSize(m_size);
	}

	@Override
	public void draw(Graphics g, AffineTransform transform, boolean bSelected)
	{
		Point2D pos = (m_position != null) ? m_position : m_mouse;
		if (pos == null) return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Unlike the shapes, the graphics itself is transformed, so the font and the box scale
		// with the image.
		g2.transform(transform);
		g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, m_size));
		FontMetrics fm = g2.getFontMetrics();
		// Before anything is typed, a bar marks where the typing goes.
		String text = (m_text.length() == 0 && !m_bTyped) ? "|" : m_text.toString();
		// Pads the text by 4 on each side horizontally and by 2 vertically; the baseline sits 2
		// plus the ascent below the top.
		Rectangle2D box = new Rectangle2D.Double(pos.getX(), pos.getY(), fm.stringWidth(text) + 8, fm.getHeight() + 4);
		g2.setColor(m_background);
		g2.fill(box);
		g2.setColor(m_foreground);
		g2.drawString(text, (float) pos.getX() + 4, (float) (pos.getY() + 2 + fm.getAscent()));
		if (bSelected) {
			g2.setColor(Color.CYAN);
			g2.draw(box);
		}
		g2.dispose();
		// Kept in panel coordinates for comparison with the window's selection area.
		m_lastBox = transform.createTransformedShape(box).getBounds2D();
	}

	@Override
	public boolean amIConcernedByClick()
	{
		Rectangle2D area = m_parent.getMouseSelectionArea();
		return area != null && isFinished() && m_lastBox.intersects(area);
	}
}
