package view.gen;

import app.appstate.RvAppState;

import java.awt.Color;

/** What the action panel and the toolbars ask of the panel they drive. */
public interface IRvActionnablePanel {
	RvAppState.FrameType frameType();

	RvCanvas3D.ProjectionMode projectionMode();

	void setProjectionMode(RvCanvas3D.ProjectionMode projMode);

	void resetCameraPosition();

	void setCursor(String rvCursorId);

	Color customColor();

	/** Handles a mouse event of the panel (hover, picking, edition, camera). */
	void handleRvMouseEvent(RvPanelActionHelper.RvPanelMouseEvent me);
}
