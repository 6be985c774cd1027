/*
 * Tests how MouseState and KeyStateManager decide together whether a MouseGesture is engaged. The
 * mouse side is fed button press, drag and release events and keeps the drag delta. The key side
 * is fed key events and knows which modifiers are down. A second test checks that
 * RvPanelActionHelper.callLater still runs a queued call after an earlier one throws.
 */
package view.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import input.MouseGesture;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * A navigation binding is engaged only while exactly its buttons and modifier keys are down; the
 * drag delta runs from where the buttons went down.
 */
class MouseStateTest {

	/**
	 * The panel only serves as the source component that AWT events require. It is never shown.
	 */
	private static final Component SRC = new JPanel();

	/**
	 * Wraps an AWT MouseEvent and sets the wrapper's eventType to the given type, which is what
	 * MouseState is fed.
	 */
	private static RvPanelMouseEvent event(int id, int button, int modifiersEx, int x, int y, RvPanelMouseEvent.Type type) {
		RvPanelMouseEvent e = new RvPanelMouseEvent(new MouseEvent(SRC, id, 0, modifiersEx, x, y, 1, false, button));
		e.eventType = type;
		return e;
	}

	@Test
	void bindingNeedsExactlyItsButtonsAndKeys() {
		MouseState mouse = new MouseState();
		KeyStateManager keys = new KeyStateManager();
		MouseGesture rotate = new MouseGesture(InputEvent.BUTTON1_DOWN_MASK);
		MouseGesture pickRotate = new MouseGesture(InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK);

		// Press at (10,20) with button 1 down. The rotate gesture (button 1 alone) is engaged on
		// both sides, while pickRotate also needs Ctrl, which the key manager has not seen yet.
		mouse.updateWith(event(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, 10, 20,
				RvPanelMouseEvent.Type.MOUSE_PRESSED));
		assertTrue(mouse.isEngaged(rotate) && keys.isEngaged(rotate));
		assertFalse(keys.isEngaged(pickRotate));

		// The Ctrl press goes to the key manager only. pickRotate is now engaged, and rotate no
		// longer is, because the extra modifier breaks the exact match.
		keys.consumeKeyEvent(new KeyEvent(SRC, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
		assertTrue(mouse.isEngaged(pickRotate) && keys.isEngaged(pickRotate));
		assertFalse(keys.isEngaged(rotate));

		// Drag to (25,12). The delta is measured from the press point (10,20): 25 - 10 = 15 and 12
		// - 20 = -8.
		mouse.updateWith(event(MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 25, 12, RvPanelMouseEvent.Type.MOUSE_DRAGGED));
		assertEquals(15, mouse.getDelta().x, 0);
		assertEquals(-8, mouse.getDelta().y, 0);

		// The release carries no button in its modifiers. Afterwards no button is down, the
		// gesture is disengaged and the delta is null.
		mouse.updateWith(event(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 0, 25, 12, RvPanelMouseEvent.Type.MOUSE_RELEASED));
		assertFalse(mouse.anyMouseButtonDown());
		assertFalse(mouse.isEngaged(rotate));
		assertNull(mouse.getDelta());

		// resetStates clears the pressed keys without any key-release event.
		keys.resetStates();
		assertFalse(keys.isKeyDown(KeyEvent.VK_CONTROL));
	}

	@Test
	void aFailingDelayedCallDoesNotStopTheLaterOnes() throws InterruptedException {
		CountDownLatch ran = new CountDownLatch(1);
		// The first call throws. The second must still run, which the latch sees within 20 s.
		RvPanelActionHelper.callLater(() -> { throw new IllegalStateException("redraw of a closed panel"); }, 0, 0);
		RvPanelActionHelper.callLater(ran::countDown, 0, 0);
		assertTrue(ran.await(20, TimeUnit.SECONDS));
	}
}
