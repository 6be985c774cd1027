package ui.immediate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.function.Consumer;

import javax.swing.ImageIcon;

import view.gen.IEventConsumer;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * A button of an immediate-mode container that stays on or off: a click switches it, and
 * switching one on switches the other switch buttons of its container off.
 */
public class RvSwitchButton extends ImmediateModeComponent implements IEventConsumer {

	private final ImageIcon m_icon;
	private final String m_tooltip;
	private final Consumer<Boolean> m_onChange;
	private boolean m_bActivated;

	/** @param onChange told the new state at each switch */
	public RvSwitchButton(ImageIcon icon, String tooltip, boolean bActivated, Consumer<Boolean> onChange) {
		m_icon = icon;
		m_tooltip = tooltip;
		m_bActivated = bActivated;
		m_onChange = onChange;
	}

	@Override
	public boolean isActivated() { return m_bActivated; }

	@Override
	public int getWidth() { return m_icon != null ? m_icon.getIconWidth() + 4 : 24; }

	@Override
	public int getHeight() { return m_icon != null ? m_icon.getIconHeight() + 4 : 24; }

	/** A click switches the button; switching on switches its siblings off. */
	@Override
	public boolean consumeMouseEvent(RvPanelMouseEvent e) {
		if (e.eventType != RvPanelMouseEvent.Type.MOUSE_CLICKED)
			return false;
		m_bActivated = !m_bActivated;
		if (m_onChange != null)
			m_onChange.accept(m_bActivated);
		if (m_bActivated && m_parent != null)
			m_parent.switchActivated(this);
		return true;
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) { return false; }

	@Override
	protected void paint(Graphics2D g, Shape shape, ImmediateModeHelper im) {
		Rectangle r = shape.getBounds();
		Point2D mouse = im.interaction() != null ? im.interaction().mousePosition() : null;
		boolean hovered = mouse != null && shape.contains(mouse);
		g.setColor(m_bActivated ? new Color(80, 140, 220, 200) : new Color(40, 40, 40, hovered ? 200 : 140));
		g.fill(shape);
		if (m_icon != null)
			g.drawImage(m_icon.getImage(), r.x + 2, r.y + 2, null);
		if (hovered) {
			g.setColor(Color.WHITE);
			g.setStroke(new BasicStroke(1f));
			g.draw(shape);
			if (m_tooltip != null)
				g.drawString(m_tooltip, r.x - g.getFontMetrics().stringWidth(m_tooltip) - 4, r.y + r.height / 2 + 4);
		}
	}
}
