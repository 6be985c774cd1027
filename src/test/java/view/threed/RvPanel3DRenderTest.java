/*
 * Two tests of RvPanel3D. One shows a panel with a blue background in a 400x300 frame, puts a unit
 * colour cube at the origin, looks at it from z=8 and reads the canvas's off-screen image. The
 * other builds a frameless panel, feeds a synthetic wheel event through handleRvMouseEvent and
 * checks where the eye and the sighting distance end up.
 */
package view.threed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.utils.geometry.ColorCube;
import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * The 3D view renders its scene in a real window, and its mouse wheel moves the eye along the
 * sight (needs a display: run under Xvfb).
 */
class RvPanel3DRenderTest {

	@Test
	void rendersTheBackgroundAndAnObjectLookedAt() throws Exception {
		RvPanel3D[] panel = new RvPanel3D[1];
		JFrame[] frame = new JFrame[1];
		// The panel and frame are built and shown on the event thread; the one-slot arrays let the
		// lambda hand them back to the test thread.
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new RvPanel3D(null, RvAppState.PanelContentMode.MANUAL, false, Color.BLUE);
			frame[0] = new JFrame();
			frame[0].add(panel[0]);
			frame[0].setSize(400, 300);
			frame[0].setVisible(true);
		});
		try {
			BranchGroup cube = new BranchGroup();
			cube.addChild(new ColorCube(1.0));
			Mat4d identity = new Mat4d();
			identity.setIdentity();
			panel[0].canvas().setUserDefinedObjects(List.of(cube), identity);
			panel[0].canvas().setLookAt(new Point3d(0, 0, 8), null, new Point3d(0, 0, 0), null, true, true);
			// The pause gives the canvas time to render the cube before its image is read.
			Thread.sleep(1500);
			BufferedImage img = panel[0].canvas().getOffScreenCanvasBufferedImage();
			assertNotNull(img);
			// Masking with 0xffffff drops the alpha byte so the pixel compares with plain
			// 0x0000ff; the corner at (2,2) lies outside the cube and shows the background, while
			// the centre falls on the cube.
			int corner = img.getRGB(2, 2) & 0xffffff;
			int centre = img.getRGB(img.getWidth() / 2, img.getHeight() / 2) & 0xffffff;
			assertEquals(0x0000ff, corner);
			assertNotEquals(0x0000ff, centre);
		} finally {
			// Disposing in finally closes the window even when an assertion fails.
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	void wheelStepsMoveTheEyeForwardByAShareOfTheSightingDistance() throws Exception {
		RvPanel3D[] panel = new RvPanel3D[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new RvPanel3D(null, RvAppState.PanelContentMode.MANUAL, false, null));
		panel[0].canvas().setLookAt(new Point3d(0, 0, 100), null, new Point3d(0, 0, 0), null, true, false);
		RvPanelMouseEvent wheel = new RvPanelMouseEvent();
		wheel.eventType = RvPanelMouseEvent.Type.MOUSE_WHEEL_MOVED;
		wheel.sourcePanel = panel[0];
		wheel.mouseWheelScrollType = MouseWheelEvent.WHEEL_UNIT_SCROLL;
		// The negative count is what the assertions below read as forward: the eye goes from z=100
		// to z=95.
		wheel.mouseWheelUnitsToScroll = -2;
		panel[0].handleRvMouseEvent(wheel);
		// two forward steps move 2 x 0.5 x 5% of the 100 m sighting distance
		assertEquals(95, panel[0].canvas().getCameraCoordinates(null).z, 1e-6);
		// The sighting distance follows the eye: 95 m from z=95 to the target at the origin.
		assertEquals(95, panel[0].canvas().distVisee(), 1e-4);
	}
}
