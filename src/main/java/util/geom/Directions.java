package util.geom;

import tuples.Matrices;
import tuples.Vectors;

/** Directions of the engine frame (Y up, the camera looking along its -Z). */
public final class Directions
{
	private Directions() {}

	/**
	 * The six faces of a cube map, each seen by a camera at the centre: its right, up and back
	 * (opposite of the viewing direction) axes make a right-handed frame.
	 */
	public enum VignetteDirections
	{
		UP(1, 0, 0, 0, 0, 1),
		DOWN(1, 0, 0, 0, 0, -1),
		LEFT(0, 0, -1, 0, 1, 0),
		RIGHT(0, 0, 1, 0, 1, 0),
		FRONT(1, 0, 0, 0, 1, 0),
		BACK(-1, 0, 0, 0, 1, 0),
		;

		private final double[] m_right, m_up;

		VignetteDirections(double rx, double ry, double rz, double ux, double uy, double uz)
		{
			m_right = new double[] { rx, ry, rz };
			m_up = new double[] { ux, uy, uz };
		}

		public Vectors.Vector3d right() { return new Vectors.Vector3d(m_right); }

		public Vectors.Vector3d up() { return new Vectors.Vector3d(m_up); }

		/** The viewing direction: the opposite of back(). */
		public Vectors.Vector3d forward()
		{
			Vectors.Vector3d f = back();
			f.negate();
			return f;
		}

		/** right x up: the opposite of the viewing direction. */
		public Vectors.Vector3d back()
		{
			Vectors.Vector3d b = new Vectors.Vector3d();
			b.cross(right(), up());
			return b;
		}

		/** The rotation (columns right, up, back) turning a camera that looks along -Z towards this face. */
		public Matrices.Mat4d mtxLookBackward()
		{
			Vectors.Vector3d r = right(), u = up(), b = back();
			return new Matrices.Mat4d(r.x, u.x, b.x, 0, r.y, u.y, b.y, 0, r.z, u.z, b.z, 0, 0, 0, 0, 1);
		}
	}
}
