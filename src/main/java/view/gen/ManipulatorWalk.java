package view.gen;

import java.awt.event.KeyEvent;

import tuples.Matrices.Mat4d;
import tuples.Vectors.Vector3d;

/**
 * First-person navigation that walks: the keyboard moves stay in the horizontal plane whatever
 * the camera pitch; Page Up / Page Down raise and lower the eye.
 */
public class ManipulatorWalk extends ManipulatorFirstPerson {

	ManipulatorWalk(final RvPanel p, final boolean bIsConstrained) {
		super(p, bIsConstrained);
		addAbsoluteMove(KeyEvent.VK_PAGE_UP, new Vector3d(AXIS_UP));
		addAbsoluteMove(KeyEvent.VK_PAGE_DOWN, new Vector3d(AXIS_DOWN));
	}

	/** The relative moves are flattened onto the horizontal plane, keeping their length. */
	@Override
	protected Vector3d calcMovePerSecond(final Mat4d currentLookAt) {
		Vector3d absolute = new Vector3d(0, 0, 0);
		if (m_keyState.isKeyDown(KeyEvent.VK_PAGE_UP))
			absolute.add(AXIS_UP);
		if (m_keyState.isKeyDown(KeyEvent.VK_PAGE_DOWN))
			absolute.add(AXIS_DOWN);
		Vector3d relative = getRawDisplacement(currentLookAt);
		relative.sub(absolute);
		double len = relative.length();
		Vector3d vertical = new Vector3d(AXIS_UP);
		vertical.scale(relative.dot(AXIS_UP));
		relative.sub(vertical);
		double flatLen = relative.length();
		if (flatLen > 1e-12)
			relative.scale(len / flatLen);
		relative.add(absolute);
		return relative;
	}
}
