package ui.immediate;

import java.awt.geom.Point2D;

/** Mouse state of the panel the immediate-mode components are drawn in. */
public interface InteractionContext {
	boolean isMouseDown();

	Point2D mousePosition();
}
