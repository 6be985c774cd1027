package view.gen;

import input.IGesture;
import input.MouseGesture;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the set of keys that are down, from the key events it is handed. It never consumes an
 * event, so it can stand first among the event consumers.
 */
public class KeyStateManager implements IEventConsumer {

	private final Set<Integer> m_down = new HashSet<>();
	/** consumer the events are handed on to, or null */
	private final IEventConsumer m_next;

	public KeyStateManager() {
		this(null);
	}

	public KeyStateManager(IEventConsumer next) {
		m_next = next;
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		synchronized (m_down) {
			if (e.getID() == KeyEvent.KEY_PRESSED)
				m_down.add(e.getKeyCode());
			else if (e.getID() == KeyEvent.KEY_RELEASED)
				m_down.remove(e.getKeyCode());
		}
		return m_next != null && m_next.consumeKeyEvent(e);
	}

	public boolean isKeyDown(int keyCode) {
		synchronized (m_down) {
			return m_down.contains(keyCode);
		}
	}

	public boolean isAnyKeyDown(Integer... keyCodes) {
		synchronized (m_down) {
			for (Integer k : keyCodes)
				if (k != null && m_down.contains(k))
					return true;
			return false;
		}
	}

	public void resetStates() {
		synchronized (m_down) {
			m_down.clear();
		}
	}

	/** true when the modifier keys of the gesture (Ctrl, Shift, Alt) are exactly the ones down. */
	public boolean isEngaged(IGesture g) {
		if (!(g instanceof MouseGesture))
			return false;
		int mods = ((MouseGesture) g).getModifiersEx();
		return ((mods & InputEvent.CTRL_DOWN_MASK) != 0) == isKeyDown(KeyEvent.VK_CONTROL)
				&& ((mods & InputEvent.SHIFT_DOWN_MASK) != 0) == isKeyDown(KeyEvent.VK_SHIFT)
				&& ((mods & InputEvent.ALT_DOWN_MASK) != 0) == isKeyDown(KeyEvent.VK_ALT);
	}
}
