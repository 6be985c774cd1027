package resource;

import org.jogamp.vecmath.Tuple4i;

/**
 * Integer rectangle usable as a key: x, y are the corner, z the width and w the height.
 */
public class HashableRectangle extends Tuple4i
{
	private static final long serialVersionUID = 1L;

	public HashableRectangle(int x, int y, int width, int height)
	{
		super(x, y, width, height);
	}
}
