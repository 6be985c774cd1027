package view.gen;

import java.awt.event.KeyEvent;

import tuples.Matrices.Mat4d;
import tuples.Vectors.Vector3d;

/**
 * First-person navigation that flies: the keyboard moves follow the camera direction, pitch
 * included; Page Up / Page Down move along the camera's own up axis.
 */
public class ManipulatorFly extends ManipulatorFirstPerson {

	ManipulatorFly(final RvPanel p, final boolean bIsConstrained) {
		super(p, bIsConstrained);
		addRelativeMove(KeyEvent.VK_PAGE_UP, new Vector3d(AXIS_UP));
		addRelativeMove(KeyEvent.VK_PAGE_DOWN, new Vector3d(AXIS_DOWN));
	}

	@Override
	protected Vector3d calcMovePerSecond(final Mat4d currentLookAt) {
		return getRawDisplacement(currentLookAt);
	}
}
