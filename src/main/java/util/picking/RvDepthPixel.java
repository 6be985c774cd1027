package util.picking;

import java.awt.image.BufferedImage;

import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBuffer.DepthBufferVersion;
import tuples.Points;

/**
 * One pixel of a panoramic depth buffer. Its ARGB value holds, in RGB, the range class (2 bits:
 * the distance unit is 1 mm times 10 to that power), the offsets of the point inside the pixel
 * along columns and rows (3 bits each, in eighths) and the distance (16 bits); alpha holds the
 * point quality as its value for the buffer's version (see {@link DepthBufferPointQuality}). An
 * empty pixel is 0. The image size given to the constructors is not needed by this encoding.
 */
public class RvDepthPixel
{
	private static final int MAX_DIST = 0xFFFF;
	private static final double[] UNITS = { 0.001, 0.01, 0.1, 1.0 };

	private double m_distance;
	private double m_ca = 0.5, m_ra = 0.5;
	private int m_r100;
	private DepthBufferPointQuality m_quality = DepthBufferPointQuality.UNDEFINED;

	public RvDepthPixel(DepthBufferVersion version, double distance)
	{ this(version, distance, 0, 0); }

	public RvDepthPixel(DepthBufferVersion version, float distance)
	{ this(version, (double) distance); }

	public RvDepthPixel(DepthBufferVersion version, double distance, int w, int h)
	{
		setDistance(distance);
		m_quality = distance > 0 ? DepthBufferPointQuality.STANDARD : DepthBufferPointQuality.UNDEFINED;
	}

	/**
	 * Decodes a pixel value.
	 */
	public RvDepthPixel(DepthBufferVersion version, int argb, int w, int h)
	{ initRGB(version, argb, w, h); }

	private void setDistance(double distance)
	{
		m_r100 = rangeClass(distance);
		m_distance = quantize(distance, m_r100);
	}

	/**
	 * The smallest range class whose unit holds the distance on 16 bits.
	 */
	static int rangeClass(double distance)
	{
		for (int r = 0; r < UNITS.length; r++)
			if (distance / UNITS[r] <= MAX_DIST)
				return r;
		return UNITS.length - 1;
	}

	private static double quantize(double distance, int r)
	{ return Math.min(MAX_DIST, Math.max(0, Math.round(distance / UNITS[r]))) * UNITS[r]; }

	public void initRGB(DepthBufferVersion version, int argb, int w, int h)
	{
		final int rgb = argb & 0xFFFFFF;
		m_r100 = (rgb >>> 22) & 0x3;
		m_ca = (((rgb >>> 19) & 0x7) + 0.5) / 8.0;
		m_ra = (((rgb >>> 16) & 0x7) + 0.5) / 8.0;
		m_distance = (rgb & MAX_DIST) * UNITS[m_r100];
		final int alpha = (argb >>> 24) & 0xFF;
		if (version != null && version.useAlphaChannel())
			m_quality = DepthBufferPointQuality.getLookupTable(version)[alpha];
		else
			m_quality = m_distance > 0 ? DepthBufferPointQuality.STANDARD : DepthBufferPointQuality.UNDEFINED;
	}

	/**
	 * The value of a pixel of this distance whose point lies at (ca, ra) inside the pixel
	 * (fractions of a pixel).
	 */
	public int calcARGB(double ca, double ra, DepthBufferVersion version, DepthBufferPointQuality quality)
	{
		m_ca = ca;
		m_ra = ra;
		if (quality != null)
			m_quality = quality;
		final int iCa = (int) Math.max(0, Math.min(7, Math.floor(ca * 8))), iRa = (int) Math.max(0, Math.min(7, Math.floor(ra * 8)));
		final int dist = (int) Math.round(m_distance / UNITS[m_r100]);
		final int rgb = (m_r100 << 22) | (iCa << 19) | (iRa << 16) | (dist & MAX_DIST);
		final int alpha = version == null ? 0xFF : (quality == null ? DepthBufferPointQuality.STANDARD : quality).getVal(version) & 0xFF;
		return (alpha << 24) | rgb;
	}

	/**
	 * The value of a pixel of this distance whose point lies at (x, y) in pixel coordinates.
	 */
	public int calcPixel(double x, double y, DepthBufferVersion version, DepthBufferPointQuality quality)
	{ return calcARGB(x - Math.floor(x), y - Math.floor(y), version, quality); }

	/**
	 * Sets the distance and gives the value of the pixel at (x, y).
	 */
	public int initFull(double distance, int w, int h, double x, double y, DepthBufferVersion version, DepthBufferPointQuality quality)
	{
		setDistance(distance);
		return calcPixel(x, y, version, quality);
	}

	public static int createDepthPixel(DepthBufferVersion version, double distance, double x, double y, int w, int h)
	{ return new RvDepthPixel(version, distance, w, h).calcPixel(x, y, version, DepthBufferPointQuality.STANDARD); }

	/**
	 * Writes into the image, at the pixel holding (x, y), a point at this distance.
	 */
	public static void setDepthPixel(BufferedImage img, double distance, double x, double y, DepthBufferVersion version, DepthBufferPointQuality quality)
	{
		final int iCol = (int) Math.floor(x), iRow = (int) Math.floor(y);
		if (img == null || iCol < 0 || iRow < 0 || iCol >= img.getWidth() || iRow >= img.getHeight())
			return;
		img.setRGB(iCol, iRow, new RvDepthPixel(version, distance, img.getWidth(), img.getHeight()).calcPixel(x, y, version, quality));
	}

	public static double getPixelDistance(int argb, DepthBufferVersion version)
	{
		final int rgb = argb & 0xFFFFFF;
		return (rgb & MAX_DIST) * UNITS[(rgb >>> 22) & 0x3];
	}

	/**
	 * The direction of the angles (radians) on the unit sphere: x and y around the equator, z up.
	 */
	public static Points.Point3f sphericalCoordinatesToCartesianCordinatesOnUnitSphere(float thetaX, float thetaY)
	{
		final double c = Math.cos(thetaY);
		return new Points.Point3f((float) (c * Math.cos(thetaX)), (float) (c * Math.sin(thetaX)), (float) Math.sin(thetaY));
	}

	public double getDistance() { return m_distance; }

	/**
	 * Offset of the point inside the pixel along the columns, in pixels.
	 */
	public double getCA() { return m_ca; }

	/**
	 * Offset of the point inside the pixel along the rows, in pixels.
	 */
	public double getRA() { return m_ra; }

	/**
	 * The range class: the distance unit is 1 mm times 10 to this power.
	 */
	public int getR100() { return m_r100; }

	public DepthBufferPointQuality getPointQuality() { return m_quality; }
}
