package main;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import util.RvSystemDef;

/**
 * Hands the key events to the application's event consumers and acts on the keys of the whole
 * application, whatever view has the focus, while the application takes key events (see
 * {@link RvSystemDef#isProcessKeyForApplication()}):
 * Escape aborts the current creation, Delete deletes the selection, F11 toggles full screen and
 * Ctrl+Q toggles the quick mode.
 */
public class MySurveyKeyEventManager implements KeyEventDispatcher
{
	private final MySurveyAppState m_appState;

	public MySurveyKeyEventManager(MySurveyAppState appState)
	{
		m_appState = appState;
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
	}

	/** Stops listening (the application state goes away). */
	public void dispose() { KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this); }

	@Override
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		if (!RvSystemDef.isProcessKeyForApplication() || !m_appState.isReady()) return false;
		// the application's event consumers (the views' camera manipulators, dialogs...) see every
		// key event first, whatever has the focus; one that takes it keeps it from these keys
		if (m_appState.consumeKeyEvent(e) || e.getID() != KeyEvent.KEY_PRESSED) return false;
		return handle(e.getKeyCode(), e.isControlDown(), e.getSource());
	}

	/** Acts on the key; true when it was one of the application's. */
	boolean handle(int keyCode, boolean bCtrl, Object source)
	{
		switch (keyCode) {
		case KeyEvent.VK_ESCAPE:
			m_appState.processPanicKey(source);
			return true;
		case KeyEvent.VK_DELETE:
			m_appState.deleteWhateverIsSelected();
			return true;
		case KeyEvent.VK_F11:
			m_appState.toggleFullScreen();
			return true;
		case KeyEvent.VK_Q:
			if (!bCtrl) return false;
			m_appState.toggleQuickmode();
			return true;
		default:
			return false;
		}
	}
}
