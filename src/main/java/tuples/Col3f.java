/*
 * Float RGB colour that converts to and from AWT: the Color constructor divides each 0..255
 * channel by 255, and toColor clamps each component to 0..1 first, so (1.2, -0.1, 0.5) gives an
 * AWT colour with full red and no green.
 */
package tuples;

import java.awt.Color;

import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Tuple3f;

/** A float RGB colour (components 0..1) that Java3D takes as it is. */
public class Col3f extends Color3f
{
	private static final long serialVersionUID = 1L;

	public Col3f() { super(); }
	public Col3f(float r, float g, float b) { super(r, g, b); }
	public Col3f(float[] v) { super(v); }
	public Col3f(Tuple3f t) { super(t); }
	public Col3f(Color c) { super(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f); }

	public Color toColor() { return new Color(clamp01(x), clamp01(y), clamp01(z)); }

	private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

	public Col3f copy() { return new Col3f(this); }
}
