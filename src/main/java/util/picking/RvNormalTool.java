package util.picking;

import java.awt.image.BufferedImage;

import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Vector3d;

import tuples.Vectors;

/**
 * Packs a unit normal and its score in one int: score in the high byte, then x, y, z each on a
 * byte mapping -1..1 to 0..255. Reads the normal images of the stations, whose RGB holds the
 * normal the same way and alpha its score.
 */
public class RvNormalTool
{
	public enum NormalStorageMode { INT }

	private static int q(double c)
	{ return (int) Math.round((Math.max(-1.0, Math.min(1.0, c)) + 1.0) * 127.5); }

	private static double dq(int v)
	{ return v / 127.5 - 1.0; }

	public static int normal2defaultNormalPacked(double x, double y, double z, int score)
	{
		final double len = Math.sqrt(x * x + y * y + z * z);
		if (len == 0)
			return 0;
		return (Math.max(0, Math.min(255, score)) << 24) | (q(x / len) << 16) | (q(y / len) << 8) | q(z / len);
	}

	public static int normal2defaultNormalPacked(float x, float y, float z, int score)
	{ return normal2defaultNormalPacked((double) x, (double) y, (double) z, score); }

	/**
	 * The unit normal of a packed value; zero for 0 (no normal).
	 */
	public static Vectors.Vector3f defaultNormalPacked2normal(int packed)
	{
		final Vectors.Vector3f n = new Vectors.Vector3f();
		if (packed == 0)
			return n;
		n.set((float) dq((packed >> 16) & 0xFF), (float) dq((packed >> 8) & 0xFF), (float) dq(packed & 0xFF));
		if (n.lengthSquared() > 0)
			n.normalize();
		return n;
	}

	/**
	 * The score of a packed value.
	 */
	public static int scoreOf(int packed)
	{ return (packed >>> 24) & 0xFF; }

	/**
	 * Reads the normal of a pixel of a normal image, turned by the matrix.
	 * 
	 * @return the score, or -1 when the pixel holds no normal
	 */
	public static int getNormalInfo(BufferedImage img, Matrix4d transform, int iCol, int iRow, Vector3d normalOut, NormalStorageMode mode)
	{
		if (img == null || iCol < 0 || iRow < 0 || iCol >= img.getWidth() || iRow >= img.getHeight())
			return -1;
		final int argb = img.getRGB(iCol, iRow);
		if (argb == 0)
			return -1;
		normalOut.set(dq((argb >> 16) & 0xFF), dq((argb >> 8) & 0xFF), dq(argb & 0xFF));
		if (normalOut.lengthSquared() == 0)
			return -1;
		if (transform != null)
			transform.transform(normalOut);
		normalOut.normalize();
		return (argb >>> 24) & 0xFF;
	}
}
