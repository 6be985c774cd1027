package view.gen;

import input.InputBinding;
import input.MouseGesture;

import java.awt.event.KeyEvent;
import java.util.List;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * Bird's eye navigation: the camera keeps its orientation and only moves in its own image plane,
 * following the mouse while the pan button is held, or the arrow keys.
 */
public class ManipulatorPlanar extends CameraManipulator {

	/** metres moved for one pixel of drag when the panel gives no scale */
	private static final double DEFAULT_TRANSLATE_SPEED_MOUSE = 0.01;

	@NotNull
	public static final InputBinding BIND_MOUSE_PAN_PLANAR = new InputBinding("BIND_MOUSE_PAN_PLANAR",
			new RvTranslation("panelBindings.viewPanPlanar"), new MouseGesture(1024));

	@NotNull
	public static List<InputBinding> getBindings() {
		return RvUtil.listOf(BIND_MOUSE_PAN_PLANAR);
	}

	ManipulatorPlanar(final RvPanel p) {
		super(p);
		addRelativeMove(KeyEvent.VK_UP, new Vector3d(0, 1, 0));
		addRelativeMove(KeyEvent.VK_DOWN, new Vector3d(0, -1, 0));
		addRelativeMove(KeyEvent.VK_LEFT, new Vector3d(-1, 0, 0));
		addRelativeMove(KeyEvent.VK_RIGHT, new Vector3d(1, 0, 0));
	}

	@Override
	protected Mat4d calculateNewLookatMatrix(final Mat4d currentLookAt, final double secondsElapsed) {
		if (m_transformWhenPressed != null && isEngaged(BIND_MOUSE_PAN_PLANAR)) {
			Vector2d deltaPX = m_mouseState.getDelta();
			if (deltaPX == null)
				return null;
			deltaPX.scale(metresPerPixel());
			return RvCanvas3D.translateLookAt(m_transformWhenPressed, deltaPX.x, deltaPX.y, true);
		}
		Vector3d displacement = getRawDisplacement(RvMatrixTransformation.getRotationMatrix4(currentLookAt));
		if (displacement.lengthSquared() == 0)
			return null;
		displacement.scale(computeSpeed(ManipulatorStatic.s_fLinearSpeed3D) * secondsElapsed * 100 * metresPerPixel());
		Mat4d translation = RvMatrixTransformation.createIdentityMatrix();
		RvMatrixTransformation.setTranslation(translation, displacement);
		return RvMatrixTransformation.prod(translation, currentLookAt);
	}

	/** size of a pixel in metres: from the orthographic scale, or a fixed step in perspective */
	private double metresPerPixel() {
		if (m_canvas != null && m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC) {
			double pixelsPerMetre = m_canvas.getNbPixelsPerMeter();
			if (pixelsPerMetre > 0)
				return 1.0 / pixelsPerMetre;
		}
		return DEFAULT_TRANSLATE_SPEED_MOUSE;
	}

	@Override
	protected boolean isButtonReactive(final RvPanelMouseEvent e) {
		return isEngaged(BIND_MOUSE_PAN_PLANAR);
	}

	@Override
	protected boolean handleKey(final KeyEvent e) {
		return handleKeyCode(e.getKeyCode()) || super.handleKey(e);
	}
}
