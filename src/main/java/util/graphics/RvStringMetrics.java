/*
 * Captures a graphics context's font and render context once, at construction, so later font
 * changes on that context don't affect measurements; a null string measures as an empty one.
 */
package util.graphics;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Measures text with the current font of a graphics context.
 */
public class RvStringMetrics
{
	private final Font m_font;
	private final FontRenderContext m_context;

	public RvStringMetrics(Graphics2D g)
	{
		m_font = g.getFont();
		m_context = g.getFontRenderContext();
	}

	public Rectangle2D getBounds(String s)
	{ return m_font.getStringBounds(s == null ? "" : s, m_context); }

	public double getWidth(String s)
	{ return getBounds(s).getWidth(); }

	public double getHeight(String s)
	{ return getBounds(s).getHeight(); }
}
