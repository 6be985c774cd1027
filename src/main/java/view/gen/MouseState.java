package view.gen;

import input.IGesture;
import input.MouseGesture;

import java.awt.event.InputEvent;
import java.util.Optional;

import tuples.Points.Point2d;
import tuples.Vectors.Vector2d;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * State of the mouse buttons over one panel, as a camera manipulator sees it: which buttons are
 * down, where the mouse is and where it was when the buttons went down.
 */
public class MouseState {

	private static final int BUTTONS_MASK = InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK
			| InputEvent.BUTTON3_DOWN_MASK;

	/** current mouse position, null until the first event */
	public Point2d mousePos = null;
	/** mouse position when the buttons went down; empty while no button is down */
	public Optional<Point2d> mousePosWhenDown = Optional.empty();

	private boolean m_left, m_middle, m_right;

	/** Follows a mouse event of the panel. */
	public synchronized void updateWith(RvPanelMouseEvent e) {
		if (e == null || e.eventType == null)
			return;
		mousePos = new Point2d(e.mouseX, e.mouseY);
		switch (e.eventType) {
		case MOUSE_PRESSED:
			m_left |= e.isLMBInvolved;
			m_middle |= e.isMMBInvolved;
			m_right |= e.isRMBInvolved;
			if (anyMouseButtonDown() && mousePosWhenDown.isEmpty())
				mousePosWhenDown = Optional.of(new Point2d(mousePos));
			break;
		case MOUSE_RELEASED:
		case MOUSE_CLICKED:
			if (e.mouseEvent != null) {
				int mods = e.mouseEvent.getModifiersEx();
				m_left = (mods & InputEvent.BUTTON1_DOWN_MASK) != 0;
				m_middle = (mods & InputEvent.BUTTON2_DOWN_MASK) != 0;
				m_right = (mods & InputEvent.BUTTON3_DOWN_MASK) != 0;
			} else {
				m_left = m_middle = m_right = false;
			}
			if (!anyMouseButtonDown())
				mousePosWhenDown = Optional.empty();
			break;
		default:
			break;
		}
	}

	/** Leaving the panel releases every button: the release would not be seen. */
	public synchronized void handle(RvPanelEvent e) {
		if (e != null && e.getType() == RvPanelEvent.EventType.EVT_TYPE_MOUSE_LEAVE) {
			m_left = m_middle = m_right = false;
			mousePosWhenDown = Optional.empty();
		}
	}

	public synchronized boolean anyMouseButtonDown() {
		return m_left || m_middle || m_right;
	}

	/** Displacement in pixels from where the buttons went down to the current position; null when no button is down. */
	public synchronized Vector2d getDelta() {
		if (mousePosWhenDown.isEmpty() || mousePos == null)
			return null;
		Point2d down = mousePosWhenDown.get();
		return new Vector2d(mousePos.x - down.x, mousePos.y - down.y);
	}

	/** true when the buttons of the gesture are exactly the ones down. */
	public synchronized boolean isEngaged(IGesture g) {
		if (!(g instanceof MouseGesture))
			return false;
		int wanted = ((MouseGesture) g).getModifiersEx() & BUTTONS_MASK;
		return wanted != 0 && wanted == buttonsMask();
	}

	private int buttonsMask() {
		return (m_left ? InputEvent.BUTTON1_DOWN_MASK : 0) | (m_middle ? InputEvent.BUTTON2_DOWN_MASK : 0)
				| (m_right ? InputEvent.BUTTON3_DOWN_MASK : 0);
	}

	@Override
	public synchronized String toString() {
		return "buttons[" + (m_left ? "L" : "") + (m_middle ? "M" : "") + (m_right ? "R" : "") + "] pos=" + mousePos
				+ " down=" + mousePosWhenDown.orElse(null);
	}
}
