package view.gen;

import app.appstate.RvAppState;

import java.awt.Graphics2D;

/** Draws 2D content over the 3D rendering of the panels it is active on. */
public interface IRvCanvasOverlayContributor {
	boolean isActive(RvPanel panel);

	/** @return true when the contributor needs one more redraw */
	boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel);

	/** true when this panel event changes what the contributor draws */
	default boolean changesState(RvPanelEvent e) {
		return false;
	}
}
