/*
 * Grid of deviation distances over a polygon's (u,v) parameter range, with a cell size equal to
 * precision. Cells start at positive infinity, meaning no data. addRecords projects point records
 * onto the polygon surface and keeps the smallest distance in each cell. getDeviationImage colours
 * the grid from yellow to red between the deviation tolerance and the deviation limit, using grey
 * for empty cells. saveDeviationImage writes that image as a PNG file.
 */
package deviation;

import algo.primitives.IRvPolygonCalculator;

import app.site.RvTransformations;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;

public class RvDeviationMap
{
	private int m_width;
	private int m_height;
	/**
	 * Row-major storage: index = row * width + column, with the column taken from u and the row
	 * from v.
	 */
	private float[] m_deviationMap;

	private float m_precision;

	private float m_umin;
	private float m_vmin;

	public int getWidth()
	{
		return m_width;
	}

	public int getHeight()
	{
		return m_height;
	}

	public float getDeviation(int i)
	{
		return m_deviationMap[i];
	}

	public RvDeviationMap(int width, int height, float precision, float umin, float vmin)
	{
		m_umin = umin;
		m_vmin = vmin;
		m_precision = precision;

		m_width = width;
		m_height = height;

		int size = m_width * m_height;
		m_deviationMap = new float[size];

		for (int i = 0; i < m_deviationMap.length; ++i)
		{
			m_deviationMap[i] = Float.POSITIVE_INFINITY;
		}
	}

	public RvDeviationMap(List<IRvSpatialIndexingRecord> neighbors, @NotNull IRvPolygonCalculator polyParam,
			Matrices.Mat4d matToInner, float precision)
	{
		// For an invalid polygon the map stays null with zero size, and getDeviationImage then
		// returns null.
		if (!polyParam.isValid())
			return;

		m_umin = polyParam.getMinU();
		m_vmin = polyParam.getMinV();
		float umax = polyParam.getMaxU();
		float vmax = polyParam.getMaxV();

		// The column and row counts are rounded up so the whole range is covered, e.g. a u-range
		// of 0.05 at precision 0.02 gives 2.5, hence 3 columns.
		m_width = (int) Math.ceil((umax - m_umin) / precision);
		m_height = (int) Math.ceil((vmax - m_vmin) / precision);

		m_precision = precision;

		int size = m_width * m_height;
		m_deviationMap = new float[size];

		for (int i = 0; i < m_deviationMap.length; ++i)
		{
			m_deviationMap[i] = Float.POSITIVE_INFINITY;
		}

		addRecords(neighbors, polyParam, matToInner);
	}

	public void addRecords(List<IRvSpatialIndexingRecord> neighbors, IRvPolygonCalculator polyParam,
			Matrices.Mat4d matToInner)
	{
		if (RvUtil.isNullOrEmpty(neighbors) || !polyParam.isValid())
			return;
		// Stored distances are in outer units, while new ones are computed in the inner system.
		// Existing values are therefore scaled and squared before the merge and converted back
		// afterwards. For example, 0.5 with scale 2 becomes 1.0, and later sqrt(1.0)/2 gives 0.5
		// again.
		double scaleToInner = (matToInner != null) ? matToInner.getScale() : 1;
		RvCartesianSystem cartesian = polyParam.getCartesian();

		// existing distances back to squared distances in the inner system
		for (int i = 0; i < m_deviationMap.length; ++i)
			if (m_deviationMap[i] != Float.POSITIVE_INFINITY)
				m_deviationMap[i] = (float) Math.pow(m_deviationMap[i] * scaleToInner, 2);

		// project each record into the cartesian system of the polygon
		for (IRvSpatialIndexingRecord rec : neighbors)
		{
			// In the polygon's cartesian frame, pu and pv lie in the plane and pn is the offset
			// from it.
			Points.Point3d Pinner = RvTransformations.getTransformedPoint(rec.getCoordsD(), matToInner);

			double pu = cartesian.getLocalX(Pinner);
			double pv = cartesian.getLocalY(Pinner);
			double pn = cartesian.getLocalZ(Pinner);

			// Records with no nearest surface element are dropped.
			IRvMutableSpatialIndexingRecord surfelUV = polyParam.getClosestSurfaceElementUV(pu, pv);
			if (surfelUV == null)
				continue;

			double u = surfelUV.getXD();
			double v = surfelUV.getYD();

			// The cell is found by rounding to the nearest cell, e.g. (u - umin) = 0.05 at
			// precision 0.02 gives 2.5, which Math.round makes column 3; indices outside the grid
			// are dropped.
			int ic = (int) Math.round((u - m_umin) / m_precision);
			if (ic < 0 || ic >= m_width)
				continue;
			int ir = (int) Math.round((v - m_vmin) / m_precision);
			if (ir < 0 || ir >= m_height)
				continue;

			// keep the smallest squared distance per cell
			int index = ir * m_width + ic;
			double currD2 = m_deviationMap[index];
			// All three terms are non-negative, so the sum can only grow, and the check stops as
			// soon as a partial sum already exceeds the cell's current minimum.
			float d2 = (float) ((pu - u) * (pu - u));
			if (d2 > currD2)
				continue;
			d2 += (float) ((pv - v) * (pv - v));
			if (d2 > currD2)
				continue;
			d2 += (float) (pn * pn);
			if (d2 > currD2)
				continue;

			m_deviationMap[index] = d2;
		}

		// squared distances to distances, scaled back from the inner system
		for (int i = 0; i < m_deviationMap.length; ++i)
			if (m_deviationMap[i] != Float.POSITIVE_INFINITY)
				m_deviationMap[i] = (float) Math.sqrt(m_deviationMap[i]) / (float) scaleToInner;
	}

	public BufferedImage getDeviationImage(double deviationTolerance, double deviationLimit)
	{
		// Cells with no data are painted this grey.
		int colNoInfo = 0x787878;

		int n = 50; // color range = 50
		// from yellow [1, 1, 0] to red [1, 0, 0]
		float[] rgbDeviantStart = new float[] { 1, 1, 0 }, rgbDeviantEnd = new float[] { 1, 0, 0 };
		float[] rgbDelta = new float[3];
		for (int i = 0; i < 3; ++i)
			rgbDelta[i] = rgbDeviantEnd[i] - rgbDeviantStart[i];
		float[] rgbStep = new float[3];
		for (int i = 0; i < 3; ++i)
			rgbStep[i] = rgbDelta[i] / n;
		double deviantRange = deviationLimit - deviationTolerance;

		float[] rgb = new float[3];

		int size = m_width * m_height;
		// A map that was never allocated, from an invalid polygon, yields no image.
		if (m_deviationMap == null || m_deviationMap.length != size)
			return null;

		BufferedImage bimg = new BufferedImage(m_width, m_height, BufferedImage.TYPE_INT_RGB);
		for (int ix = 0; ix < m_width; ++ix)
			for (int iy = 0; iy < m_height; ++iy)
			{
				int indexMap = iy * m_width + ix;
				int iCol = ix;
				// Image row 0 is the top, so the rows are flipped to put vmin at the bottom.
				int iRow = m_height - 1 - iy; // invert row

				float d = m_deviationMap[indexMap];
				if (d != Float.POSITIVE_INFINITY)
				{
					float dAbs = Math.abs(d);

					// Deviations are clamped into 50 steps from yellow to red. With tolerance
					// 0.01, limit 0.1 and d 0.055, the ratio is 0.5, giving step 25 and rgb (1,
					// 0.5, 0), which becomes r=255, g=127, b=0. Any value at or below the
					// tolerance is yellow, and any value at or above the limit is red.
					double deviantRatio = (dAbs - deviationTolerance) / deviantRange;
					if (deviantRatio < 0)
						deviantRatio = 0;
					if (deviantRatio > 1)
						deviantRatio = 1;

					int ind = (int) (deviantRatio * n); // 50 nbsteps
					for (int i = 0; i < 3; ++i)
					{
						rgb[i] = rgbDeviantStart[i] + ind * rgbStep[i];
						if (rgb[i] < 0)
							rgb[i] = 0;
						if (rgb[i] > 1)
							rgb[i] = 1;
					}

					int r = (int) (rgb[0] * 255);
					int g = (int) (rgb[1] * 255);
					int b = (int) (rgb[2] * 255);
					bimg.setRGB(iCol, iRow, (r << 16) | (g << 8) | b);
				}
				else
					bimg.setRGB(iCol, iRow, colNoInfo);
			}

		return bimg;
	}

	public boolean saveDeviationImage(Path pathFolder, String imgName, double deviationTolerance, double deviationLimit)
	{
		BufferedImage bimg = getDeviationImage(deviationTolerance, deviationLimit);
		if (bimg == null)
			return false;

		ImageFileExt format = ImageFileExt.PNG;
		// The PNG extension is appended to imgName inside pathFolder, and the result of saveImage
		// is returned.
		Path path = pathFolder.resolve(imgName + format.getDotExt());
		File outputfile = path.toFile();
		return RvUtilImage.saveImage(bimg, outputfile, format);
	}
}
