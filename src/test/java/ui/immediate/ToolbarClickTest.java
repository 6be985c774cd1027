package ui.immediate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import view.gen.NavigationToolbar;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.pov.RvPanelPointOfView;

/**
 * The toolbars drawn over a panel take the clicks that fall on their buttons and leave the
 * others to the panel; switch buttons are exclusive. Needs a display (run under Xvfb).
 */
class ToolbarClickTest {

	private static JFrame frame;
	private static RvPanel panel;

	@BeforeAll
	static void show() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			panel = new RvPanelPointOfView(null, null, false, false);
			frame = new JFrame();
			frame.add(panel);
			frame.setSize(500, 400);
			frame.setVisible(true);
		});
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	private static RvPanelMouseEvent click(int x, int y) {
		RvPanelMouseEvent e = new RvPanelMouseEvent(
				new MouseEvent(panel.canvas(), MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
		e.eventType = RvPanelMouseEvent.Type.MOUSE_CLICKED;
		e.sourcePanel = panel;
		e.state = panel.getStateManager();
		return e;
	}

	@Test
	void aClickOnAButtonRunsItsActionAndOthersPassThrough() {
		int[] clicks = { 0 };
		NavigationToolbar tb = NavigationToolbar.addNavigationItem(null, panel, "NavigationToolbar.test", "a.png", "b.png",
				e -> clicks[0]++);
		tb.setVisible(true);
		// the toolbar sits at (8, 48) and its first button one margin inside it
		RvPanelMouseEvent onButton = click(20, 60);
		assertTrue(tb.consumeMouseEvent(onButton));
		assertTrue(onButton.isConsumed());
		assertEquals(1, clicks[0]);
		RvPanelMouseEvent elsewhere = click(300, 300);
		assertFalse(tb.consumeMouseEvent(elsewhere));
		assertFalse(elsewhere.isConsumed());
		assertEquals(1, clicks[0]);
		tb.setVisible(false);
	}

	@Test
	void switchingOneProjectionOnSwitchesTheOtherOff() {
		panel.setProjectionMode(RvCanvas3D.ProjectionMode.PERSPECTIVE);
		BasicToolbar tb = BasicToolbar.create(panel);
		tb.setVisible(true);
		int x = panel.getWidth() - tb.getWidth() - 8 + 6 + 5;
		// second switch (orthographic), below the first one
		int y = 8 + 6 + tb.getHeight() / 2 + 8;
		assertTrue(tb.consumeMouseEvent(click(x, y)));
		assertEquals(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC, panel.projectionMode());
		// the perspective switch was on and is now off; clicking it brings perspective back
		assertTrue(tb.consumeMouseEvent(click(x, 8 + 6 + 5)));
		assertEquals(RvCanvas3D.ProjectionMode.PERSPECTIVE, panel.projectionMode());
		tb.setVisible(false);
	}

	@Test
	void aButtonOfANestedContainerTakesTheClicksInsideThatContainer() {
		int[] clicks = { 0 };
		RvContainer outer = new RvContainer(panel) {
			@Override
			protected void paint(Graphics2D g, Shape shape, ImmediateModeHelper im) {
			}
		};
		RvContainer inner = new RvContainer(panel) {
			@Override
			protected void paint(Graphics2D g, Shape shape, ImmediateModeHelper im) {
			}
		};
		inner.addChild(new RvSwitchButton(null, "nested", false, on -> clicks[0]++));
		outer.addChild(inner);
		// inner sits at (6, 6) in outer, its 24 x 24 button one margin further in, at (12, 12)
		assertTrue(outer.consumeMouseEvent(click(33, 33)));
		assertEquals(1, clicks[0]);
	}
}
