package pov.panoramic;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.orga.RvConfigurationManager;

/**
 * Equirectangular (panoramic) projection of a station.
 * <p>
 * Directions are given in the station's local (motor) frame, where y points up. A direction has
 * spherical coordinates (theta, phi): theta, the azimuth in [0, 2&pi;), is atan2(z, -x), and phi,
 * the elevation in [-&pi;/2, &pi;/2], is asin(y). Columns run against theta and rows from the top
 * down: in an image of W x H pixels (W = 2H), column x = W-1-theta.W/2&pi; and row
 * y = H.(1/2 - phi/&pi;). A depth buffer reads its pixel (i, j) as theta = 2&pi;(W-1-i)/W and
 * phi = -&pi;/2 + &pi;(H-1-j)/H, so the depth buffer coordinates of a direction are the inverse
 * of that. A panoramic image may have a margin of repeated columns on its left and right.
 */
public final class RvUtilPano
{
	private static final double TWO_PI = 2.0 * Math.PI;

	private RvUtilPano() {}

	/** @return theta in [0, 2&pi;) of the local direction (x, y, z). */
	public static double theta(double x, double y, double z)
	{
		double theta = Math.atan2(z, -x);
		return theta < 0 ? theta + TWO_PI : theta;
	}

	/** @return phi of the local direction (x, y, z), not necessarily normalised. */
	public static double phi(double x, double y, double z)
	{
		double norm = Math.sqrt(x * x + y * y + z * z);
		if (norm == 0)
			return 0;
		return Math.asin(Math.max(-1.0, Math.min(1.0, y / norm)));
	}

	/**
	 * Exact depth buffer coordinates of a local direction, the inverse of how a depth buffer reads
	 * a pixel. The column lies in (-1, W-1], the row in [0, H).
	 */
	public static Points.Point2d getPixelCoordinatesDouble(double x, double y, double z, int W, int H)
	{
		double theta = theta(x, y, z);
		double phi = phi(x, y, z);
		double col = W - 1.0 - theta * W / TWO_PI;
		double row = H - 1.0 - (phi + Math.PI / 2) * H / Math.PI;
		return new Points.Point2d(col, clampRow(row, H));
	}

	/**
	 * Like {@link #getPixelCoordinatesDouble}, into receptacles: the spherical coordinates
	 * (theta, phi), and the depth buffer pixel, wrapped into the image.
	 */
	public static void getPixelCoordinates(double x, double y, double z, int W, int H, Points.Point2d sphericalReceptacle,
			Points.Point2i pixelReceptacle)
	{
		if (sphericalReceptacle != null)
			sphericalReceptacle.set(theta(x, y, z), phi(x, y, z));
		Points.Point2d d = getPixelCoordinatesDouble(x, y, z, W, H);
		if (pixelReceptacle != null)
			pixelReceptacle.set(Math.floorMod((int) Math.floor(d.x), W), Math.min(H - 1, (int) d.y));
	}

	/** Image coordinates of spherical coordinates (theta, phi), with no margin and no wrap. */
	public static Points.Point2d sphericalCoordinatesToPixelCoordinatesDouble(Points.Point2d spherical, int W, int H)
	{
		double col = W - 1.0 - spherical.x * W / TWO_PI;
		double row = H * (0.5 - spherical.y / Math.PI);
		return new Points.Point2d(col, row);
	}

	/** Integer image coordinates of spherical coordinates; columns are not wrapped into the image. */
	public static Points.Point2i sphericalCoordinatesToPixelCoordinates_nonModulo(Points.Point2d spherical, int W, int H)
	{
		Points.Point2d d = sphericalCoordinatesToPixelCoordinatesDouble(spherical, W, H);
		return new Points.Point2i((int) Math.floor(d.x), (int) Math.floor(d.y));
	}

	/**
	 * Coordinates in a panorama whose width includes a margin on each side, of a local direction.
	 * The height is taken as half the width without margins.
	 */
	public static Points.Point2d getPanoramicImageCoordinates_local(Vectors.Vector3d direction, int imageMargin,
			int imageWidthIncludingMargin)
	{
		int W = imageWidthIncludingMargin - 2 * imageMargin;
		int H = W / 2;
		Points.Point2d sph = new Points.Point2d(theta(direction.x, direction.y, direction.z),
				phi(direction.x, direction.y, direction.z));
		Points.Point2d d = sphericalCoordinatesToPixelCoordinatesDouble(sph, W, H);
		double col = d.x;
		if (col < 0)
			col += W;
		return new Points.Point2d(col + imageMargin, clampRow(d.y, H));
	}

	/**
	 * Colour of a panoramic image in a local direction.
	 *
	 * @param gammaLUT if not null, each channel c becomes gammaLUT[c]
	 */
	public static Color getPanoramicImageColor_local(Vectors.Vector3d direction, BufferedImage image, int imageMargin, int[] gammaLUT)
	{
		Points.Point2d d = getPanoramicImageCoordinates_local(direction, imageMargin, image.getWidth());
		int col = Math.min(image.getWidth() - 1, Math.max(0, (int) d.x));
		int row = Math.min(image.getHeight() - 1, Math.max(0, (int) d.y));
		Color color = new Color(image.getRGB(col, row));
		if (gammaLUT == null)
			return color;
		return new Color(gammaLUT[color.getRed()], gammaLUT[color.getGreen()], gammaLUT[color.getBlue()]);
	}

	/**
	 * Maps a pixel of one panorama to the same direction in another. Each width includes its
	 * margin; heights are half the widths without margins.
	 */
	public static Points.Point2d srcColRow2destColRowDouble_Panoramic(int iCol, int iRow, int srcMargin, int srcWidthWithMargin,
			int destMargin, int destWidthWithMargin)
	{
		double srcW = srcWidthWithMargin - 2.0 * srcMargin;
		double destW = destWidthWithMargin - 2.0 * destMargin;
		double ratio = destW / srcW;
		double col = (iCol - srcMargin) * ratio;
		if (col < 0)
			col += destW;
		else if (col >= destW)
			col -= destW;
		return new Points.Point2d(col + destMargin, iRow * ratio);
	}

	/** Integer form of {@link #srcColRow2destColRowDouble_Panoramic}, kept inside the destination. */
	public static Points.Point2i srcColRow2destColRow_Panoramic(int iCol, int iRow, int srcMargin, int srcWidthWithMargin,
			int destMargin, int destWidthWithMargin)
	{
		Points.Point2d d = srcColRow2destColRowDouble_Panoramic(iCol, iRow, srcMargin, srcWidthWithMargin, destMargin,
				destWidthWithMargin);
		int destH = (destWidthWithMargin - 2 * destMargin) / 2;
		int col = Math.min(destWidthWithMargin - 1, (int) d.x);
		int row = Math.min(Math.max(destH - 1, 0), (int) d.y);
		return new Points.Point2i(col, row);
	}

	/**
	 * Parameters of the projection of a segment of the data system onto a panorama of W x H: its
	 * sampled spherical coordinates, their bounding box, the start and end azimuths, and the point
	 * of the segment closest to the station (the pivot).
	 *
	 * @param matToData local to data
	 * @param matFromData data to local
	 */
	public static RvConfigurationManager getSegmentSphericalProjectionParameters(int W, int H, Matrices.Mat4d matToData,
			Matrices.Mat4d matFromData, Points.Point3d P1, Points.Point3d P2)
	{
		final int nbSamples = 100;
		List<Points.Point2d> coords = new ArrayList<>();
		for (int i = 0; i <= nbSamples; i++)
		{
			double t = (double) i / nbSamples;
			Points.Point3d p = new Points.Point3d(P1.x + t * (P2.x - P1.x), P1.y + t * (P2.y - P1.y), P1.z + t * (P2.z - P1.z));
			coords.add(toSpherical(p, matFromData));
		}
		unwrapThetas(coords);
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("THETA START", coords.get(0).x);
		mgr.setConfigurationItem("THETA END", coords.get(coords.size() - 1).x);
		mgr.setConfigurationItem("SPHERICAL BB", boundingBox(coords));
		mgr.setConfigurationItem("SPHERICAL COORDS", new ArrayList<>(coords));

		Points.Point3d center = new Points.Point3d(matToData.m03, matToData.m13, matToData.m23);
		Vectors.Vector3d seg = new Vectors.Vector3d(P2.x - P1.x, P2.y - P1.y, P2.z - P1.z);
		double len2 = seg.lengthSquared();
		double t = len2 == 0 ? 0 : ((center.x - P1.x) * seg.x + (center.y - P1.y) * seg.y + (center.z - P1.z) * seg.z) / len2;
		t = Math.max(0, Math.min(1, t));
		mgr.setConfigurationItem("PIVOT THETA", new Points.Point3d(P1.x + t * seg.x, P1.y + t * seg.y, P1.z + t * seg.z));
		return mgr;
	}

	/**
	 * Bounding box, in depth buffer pixels, of the projection of a polygon of the data system: x
	 * and z are the min and max columns, y and w the min and max rows. A polygon across the seam
	 * gives a max column beyond W.
	 */
	public static Points.Point4i getPixelBoundingBox(int W, int H, Matrices.Mat4d matToData, Matrices.Mat4d matFromData,
			List<? extends Points.Point3d> polygon)
	{
		List<Points.Point2d> pix = projectPolygon(W, H, matFromData, polygon);
		double[] bb = pixelBounds(pix);
		return new Points.Point4i((int) Math.floor(bb[0]), (int) Math.floor(bb[1]), (int) Math.floor(bb[2]), (int) Math.floor(bb[3]));
	}

	/**
	 * Mask of the projection of a polygon of the data system onto a depth buffer of W x H. The
	 * mask covers the polygon's pixel bounding box grown by a border on each side, row by row;
	 * its inner anchor is the bounding box's top-left pixel, with the column taken in [0, W).
	 */
	public static RvConfigurationManager getPolygonSphericalProjectionParameters(int W, int H, Matrices.Mat4d matToData,
			Matrices.Mat4d matFromData, List<? extends Points.Point3d> polygon, boolean bSaveAlgoResults, String filenameNoExtension)
	{
		final int border = 1;
		List<Points.Point2d> pix = projectPolygon(W, H, matFromData, polygon);
		double[] bb = pixelBounds(pix);
		int wMin = (int) Math.floor(bb[0]);
		int hMin = (int) Math.floor(bb[1]);
		int innerW = (int) Math.floor(bb[2]) - wMin + 1;
		int innerH = (int) Math.floor(bb[3]) - hMin + 1;
		int totalW = innerW + 2 * border;
		int totalH = innerH + 2 * border;

		Path2D.Double path = new Path2D.Double();
		ArrayList<Points.Point2i> depthCoords = new ArrayList<>();
		for (int i = 0; i < pix.size(); i++)
		{
			Points.Point2d p = pix.get(i);
			double mx = p.x - wMin + border, my = p.y - hMin + border;
			if (i == 0)
				path.moveTo(mx, my);
			else
				path.lineTo(mx, my);
			depthCoords.add(new Points.Point2i(Math.floorMod((int) Math.floor(p.x), W), (int) Math.floor(p.y)));
		}
		path.closePath();

		boolean[] mask = new boolean[totalW * totalH];
		for (int row = 0; row < totalH; row++)
			for (int col = 0; col < totalW; col++)
				mask[row * totalW + col] = path.contains(col + 0.5, row + 0.5) || path.intersects(col, row, 1, 1);

		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("MASK", mask);
		mgr.setConfigurationItem("MASK TOTAL W", totalW);
		mgr.setConfigurationItem("MASK TOTAL H", totalH);
		mgr.setConfigurationItem("MASK INNER ANCHOR W MIN", Math.floorMod(wMin, W));
		mgr.setConfigurationItem("MASK INNER ANCHOR H MIN", hMin);
		mgr.setConfigurationItem("MASK BORDER OFFSET", border);
		mgr.setConfigurationItem("DEPTH BUFFER COORDS", depthCoords);
		return mgr;
	}

	// ---------------------------------------------------------------------------------------

	private static double clampRow(double row, int H)
	{
		return Math.max(0.0, Math.min(Math.nextDown((double) H), row));
	}

	private static Points.Point2d toSpherical(Points.Point3d pInData, Matrices.Mat4d matFromData)
	{
		Points.Point3d p = new Points.Point3d(pInData);
		if (matFromData != null)
			matFromData.transform(p);
		return new Points.Point2d(theta(p.x, p.y, p.z), phi(p.x, p.y, p.z));
	}

	/** Makes the thetas of consecutive points continuous (no jump of 2&pi; across the seam). */
	private static void unwrapThetas(List<Points.Point2d> coords)
	{
		for (int i = 1; i < coords.size(); i++)
		{
			Points.Point2d prev = coords.get(i - 1), cur = coords.get(i);
			while (cur.x - prev.x > Math.PI)
				cur.x -= TWO_PI;
			while (prev.x - cur.x > Math.PI)
				cur.x += TWO_PI;
		}
	}

	private static Points.Point2d[] boundingBox(List<Points.Point2d> coords)
	{
		Points.Point2d min = new Points.Point2d(Double.MAX_VALUE, Double.MAX_VALUE);
		Points.Point2d max = new Points.Point2d(-Double.MAX_VALUE, -Double.MAX_VALUE);
		for (Points.Point2d c : coords)
		{
			min.set(Math.min(min.x, c.x), Math.min(min.y, c.y));
			max.set(Math.max(max.x, c.x), Math.max(max.y, c.y));
		}
		return new Points.Point2d[] { min, max };
	}

	/**
	 * Depth buffer coordinates of the polygon's vertices, columns made continuous across the seam
	 * and shifted so that the min column lies in [0, W).
	 */
	private static List<Points.Point2d> projectPolygon(int W, int H, Matrices.Mat4d matFromData, List<? extends Points.Point3d> polygon)
	{
		List<Points.Point2d> pix = new ArrayList<>();
		for (Points.Point3d pData : polygon)
		{
			Points.Point3d p = new Points.Point3d(pData);
			if (matFromData != null)
				matFromData.transform(p);
			Points.Point2d d = getPixelCoordinatesDouble(p.x, p.y, p.z, W, H);
			if (!pix.isEmpty())
			{
				double prevX = pix.get(pix.size() - 1).x;
				while (d.x - prevX > W / 2.0)
					d.x -= W;
				while (prevX - d.x > W / 2.0)
					d.x += W;
			}
			pix.add(d);
		}
		double minX = Double.MAX_VALUE;
		for (Points.Point2d p : pix)
			minX = Math.min(minX, p.x);
		double shift = pix.isEmpty() ? 0 : Math.floor(minX / W) * W;
		for (Points.Point2d p : pix)
			p.x -= shift;
		return pix;
	}

	/** @return {min col, min row, max col, max row}, the columns shifted into [0, W) at the min. */
	private static double[] pixelBounds(List<Points.Point2d> pix)
	{
		double[] bb = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (Points.Point2d p : pix)
		{
			bb[0] = Math.min(bb[0], p.x);
			bb[1] = Math.min(bb[1], p.y);
			bb[2] = Math.max(bb[2], p.x);
			bb[3] = Math.max(bb[3], p.y);
		}
		return bb;
	}
}
