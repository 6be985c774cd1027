package util.cursor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

import app.appstate.RvAppState;
import util.graphics.RvUtilJava2D;
import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvPanel;

/**
 * A text shown beside the mouse cursor over the views (see {@link RvAppState#annotateCursor}).
 */
public class RvCursorAnnotation implements IRvCanvasOverlayContributor
{
	private final String m_sText;
	private final Point m_position;

	/**
	 * @param position pixel of the cursor in the panels
	 */
	public RvCursorAnnotation(String text, Point position)
	{ m_sText = text; m_position = position; }

	@Override
	public boolean isActive(RvPanel panel)
	{ return m_sText != null && m_position != null; }

	@Override
	public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel)
	{
		RvUtilJava2D.drawTextInfo(m_position.x, m_position.y, m_sText, true, false, new Color(255, 255, 225), Color.GRAY, 16, 16, 3, null, graphics, false);
		return false;
	}
}
