package resource;

import algo.gen.RvAlgoConvexHull;

import app.deitem.RvDEItem;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pov.panoramic.RvUtilPano;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.images.RvUtilImage.CHANNEL;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.picking.RvDepthPixel;

import lorranix.RegionContainer;

/**
 * Depth buffer stored as a panoramic (equirectangular) image.
 *
 */
public class RvDepthBufferPano extends RvDepthBuffer
{
    /**
     * Half size of the search window used for neighbor point lookup.
     */
    private final static int	SEARCH_NEIGHB_HALF_SIZE		= 3;

    @NotNull
    protected final BufferedImage m_data;

	@NotNull
	private final DepthBufferVersion	m_version;
	protected boolean					m_isWritable	= true;

	@Nullable
	public static RvDepthBufferPano create(@Nullable BufferedImage img, @NotNull DepthBufferVersion version, boolean convertToOpenCLformat)
	{
		if (img == null)
		{
			return null;
		}
		return new RvDepthBufferPano(img, version, convertToOpenCLformat);
	}

	@Nullable
	public static RvDepthBufferPano create(@Nullable BufferedImage img, @NotNull DepthBufferVersion version)
	{
		if (img == null)
		{
			return null;
		}
		return new RvDepthBufferPano(img, version, false);
	}

	protected RvDepthBufferPano(@NotNull BufferedImage img, @NotNull DepthBufferVersion version, boolean convertToOpenClFormat)
	{
		Objects.requireNonNull(img, "DB can only be wrapped around non-null image.");
		// With conversion requested, m_data may become a different image from img, so later writes
		// to img need not reach the buffer.
		m_data = convertToOpenClFormat ? convert(img) : img;
		m_version = Objects.requireNonNull(version, "DB requires version.");
	}

	public RvDepthBufferPano(@NotNull RvDepthBufferPano db)
	{
		// The new buffer wraps the same BufferedImage instance with no conversion, so writes
		// through either buffer show in both.
		this(db.m_data, db.version(), false);
		m_isWritable = db.m_isWritable;
	}

	public static class Writable extends RvDepthBufferPano
	{
		/**
		 * Constructor of Writable.
		 *
		 * @param img
		 * @param version
		 */
		public Writable(@NotNull BufferedImage img, @NotNull DepthBufferVersion version)
		{
			// img must be non-null: create returns null for a null image, and the delegated
			// constructor then dereferences it.
			this(create(img, version));
		}

		/**
		 * Constructor of Writable.
		 *
		 * @param db
		 */
		public Writable(@NotNull RvDepthBufferPano db)
		{
			super(db);
			m_isWritable = true;
		}
	}

	@NotNull
	public BufferedImage getData()
	{
		return m_data;
	}

	/**
	 * Gets ARGB from depthbuffer.
	 *
	 * @param x
	 * @param y
	 * @return the argb
	 */
	protected int getARGB(int x, int y)
	{
		BufferedImage data = getData();
		return (data == null) ? 0 : data.getRGB(x, y);
	}

	/**
	 * Gets pointQuality from image.
	 *
	 * @param img the img
	 * @param ver the ver
	 * @param x   the x
	 * @param y   the y
	 * @return the DepthBufferPointQuality
	 */
	protected static DepthBufferPointQuality getQuality(BufferedImage img, DepthBufferVersion ver, int x, int y)
	{
	    if (img == null) return DepthBufferPointQuality.UNDEFINED;
	    return getQuality(img.getRGB(x, y), ver);
	}


        @Nullable
    	public static RvDepthBufferPano cloneDB(RvDepthBufferPano db)
    	{
            // The result is forced to TYPE_INT_ARGB, the only type getResizedDepthBuffer accepts.
            BufferedImage imgDBClone = RvUtilImage.convertTo(db.getData(), BufferedImage.TYPE_INT_ARGB, true);
            return new RvDepthBufferPano(imgDBClone, db.version(), false);
    	}

        public RvDepthBufferPano cloneDB()
        {
            return cloneDB(this);
        }

	/**
	 * Get Point Quality from ARGB depthpixel.
	 *
	 * @param iARGB integer
	 * @param ver   the DepthbufferVersion
	 * @return the point quality
	 */
	public static DepthBufferPointQuality getQuality(int iARGB, DepthBufferVersion ver)
	{
		// Point quality is stored in the alpha channel of each pixel. The alpha value, 0..255, is
		// mapped to a quality by version.
		int compA = RvUtilImage.getChannel(iARGB, CHANNEL.ALPHA);
		return DepthBufferPointQuality.getEnum(compA, ver);
	}

	/**
	 * Gets the quality of the depthpixel at depth buffer Coordinates (x,y)
	 *
	 * @param x
	 * @param y
	 * @return the PointQuality
	 */
	public DepthBufferPointQuality getQuality(int x, int y)
	{
		return getQuality(getData(), m_version, x, y);
	}

	/**
	 * Gets the depth at depth buffer coordinates (x,y).
	 *
	 * @param i
	 * @param j
	 * @return the depth
	 */
	public double getDepth(int i, int j)
	{
		BufferedImage data = getData();
		if (data == null)
		{
			Rvlog.logger.debug("DB not loaded!");
			return 0.;
		}

		// Out-of-range coordinates return 0, the same value as an empty pixel, so callers that
		// skip depth 0 also skip the border.
		if (i < 0 || i >= data.getWidth() || j < 0 || j >= data.getHeight())
		{
			Rvlog.logger.debug("getDepth(" + i + "," + j + ") out of image bounds!");
			return 0.;
		}
		return RvDepthPixel.getPixelDistance(getARGB(i, j), m_version);
	}

	/**
	 * @param i col
	 * @param j row
	 * @return newly allocated {@link RvDepthPixel}
	 */
	@NoDiscard @NotNull
	public RvDepthPixel getPixel(int i, int j)
	{
		return getPixel(i, j, new RvDepthPixel(m_version, 0, getWidth(), getHeight()));
	}

	/**
	 * Reuses pixel to provide information about (i,j)
	 *
	 * @param iCol
	 * @param iRow
	 * @param pixel
	 * @return given pixel
	 */
	@NotNull
	public RvDepthPixel getPixel(int iCol, int iRow, @NotNull RvDepthPixel pixel)
	{
		// No bounds check here: getRGB may throw ArrayIndexOutOfBoundsException for coordinates
		// outside the image.
		final int iARGB = getData().getRGB(iCol, iRow);
		pixel.initRGB(m_version, iARGB, getData().getWidth(), getData().getHeight());
		return pixel;
	}

	/**
	 * Gets the coordinates corresponding to the depth located at provided depthbuffer coordinates (i,j) and updates the pointQuality
	 * to identify the quality of the depth pixel.
	 *
	 * @param i
	 * @param j
	 * @param filterpointquality
	 * @param result
	 * @return the Quality
	 */
	public DepthBufferPointQuality getDepthBufferLocalCoordinates(int i, int j, IRvPointQualityFilter filterpointquality,
	    Point3d result)
	{
		RvDepthPixel pixel = getPixel(i, j);
		// A rejected quality returns UNDEFINED before result is written, so result keeps its
		// previous value in that case.
		if (filterpointquality != null && !filterpointquality.filter(pixel.getPointQuality()))
		{
			return DepthBufferPointQuality.UNDEFINED;
		}

		// retrieving "real" depth buffer coordinates (in PIXELS)
		double iHDouble = i + pixel.getCA();
		if (iHDouble >= getWidth())
		{ // wrap around image's right edge
			iHDouble -= getWidth();
		}
		double iVDouble = j + pixel.getRA();

		// calculation in RADIANS
		float thetaX = 2.f * (float) Math.PI * (getWidth() - 1.0f - (float) iHDouble) / getWidth();
		// Rows map bottom to top onto latitude -π/2..+π/2, so row 0 is near +π/2.
		float thetaY = -(float) Math.PI / 2.f + (float) Math.PI * (getHeight() - 1.0f - (float) iVDouble) / (float) getHeight();

		Point3f localCoordsReal = RvDepthPixel.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(thetaX, thetaY);
		// Axes are permuted and x is negated when scaling the unit direction by the distance:
		// result is (-d·lx, d·lz, d·ly).
		result.set((float) -pixel.getDistance() * localCoordsReal.x, (float) pixel.getDistance() * localCoordsReal.z, (float) pixel.getDistance() * localCoordsReal.y);
		return pixel.getPointQuality();
	}

    public RvDepthBufferPano getBlankCopy()
    {
        return RvDepthBufferPano.create(RvUtilImage.getSameSizeAndTypeImage(getData(), true), m_version);
    }

	/**
	 * Writes the data (i.e. distance to point and point quality) to the depthbuffer at coordinates (x,y) and then returns true if the
	 * writing was successful.
	 *
	 * @param distance
	 * @param x
	 * @param y
	 * @param pointQuality
	 * @return true, if successful
	 */
	public boolean writeMotorLocalCoordinatesFast(double distance, double x, double y, DepthBufferPointQuality pointQuality)
	{
		// Buffers built from another read-only buffer stay read-only. Writable forces the flag on.
		if (m_isWritable == false)
		{
			throw new IllegalAccessError("Depth buffer is read-only.");
		}
		int val = getMotorLocalCoordinatesFast(distance, x, y, getWidth(), getHeight(), version(), pointQuality);
		int iX = (int) x;
		// Only one width is added or removed, so x must lie within one image width of the valid
		// range. The row is truncated without any wrap.
		if (iX < 0)
		{
			iX += getWidth();
		}
		else if (iX >= getWidth())
		{
			iX -= getWidth();
		}
		getData().setRGB(iX, (int) y, val);
		return true;
	}

	/**
	 * Writes the coordinates to the depthbuffer.
	 *
	 * @param xMotorLocal
	 * @param yMotorLocal
	 * @param zMotorLocal
	 * @param pointQuality
	 * @return true, if successful
	 */
	public boolean writeMotorLocalCoordinates(double xMotorLocal, double yMotorLocal, double zMotorLocal, DepthBufferPointQuality pointQuality)
	{
		final double distance = Math.sqrt(xMotorLocal * xMotorLocal + yMotorLocal * yMotorLocal + zMotorLocal * zMotorLocal);
		// A near-zero vector has no usable direction to normalise, so nothing is written and false
		// is returned.
		if (distance < 1e-5)
		{
			return false;
		}

		// vector to re-project
		Point2d coord = getDepthBufferCoordinatesDouble(xMotorLocal / distance, yMotorLocal / distance, zMotorLocal / distance);

		return writeMotorLocalCoordinatesFast(distance, coord.x, coord.y, pointQuality);
	}

	/**
	 * Returns the depth buffer coordinates of the point corresponding to the passing vector, i.e. the exact position in the depth-buffer
	 * not quantized to an integer coordinate.
	 *
	 * @param x
	 * @param y
	 * @param z
	 * @return the DepthbufferCoordinates
	 */
	public Point2d getDepthBufferCoordinatesDouble(double x, double y, double z)
	{
            return RvUtilPano.getPixelCoordinatesDouble(x, y, z, getWidth(), getHeight());
	}

	@NotNull
	public DepthBufferVersion version()
	{
		return m_version;
	}

	public int getWidth()
	{
		return getData().getWidth();
	}

	public int getHeight()
	{
		return getData().getHeight();
	}

    public RvDepthBufferPano getResizedDepthBuffer(int iDestW, boolean bMustClone)
    {
        return getResizedDepthBuffer(this, iDestW, bMustClone);
    }

	/**
	 * Get a downsized deptbuffer from a full resolution depthbuffer. Values getting discarded will be replaced by the "no point" value.
	 *
	 * @param dbSource
	 * @param iDestW
	 * @param bMustClone
	 * @return the resized DepthBuffer, or null on failure
	 */
        @Nullable
	public static RvDepthBufferPano getResizedDepthBuffer(@NotNull RvDepthBufferPano dbSource, int iDestW, boolean bMustClone)
	{
                BufferedImage imgBuff = dbSource.getData();
                if (imgBuff.getType() != BufferedImage.TYPE_INT_ARGB)
                {
                    Rvlog.logger.error("DB is not in INT_ARGB format.");
                    return null;
                }

		long start = System.currentTimeMillis();
		// Equirectangular buffers are 2:1, so the destination height is always half the requested
		// width, e.g. 2000 gives 1000 rows.
		int iDestH = iDestW / 2;
		int iSrcW = dbSource.getWidth();
		int iSrcH = dbSource.getHeight();
		DepthBufferVersion ver = dbSource.version();

		// A matching width needs no resampling: the source itself is returned unless the caller
		// asked for an independent buffer.
		if (iDestW == iSrcW)
		{
                    if (bMustClone == false)
                    {
				return dbSource;
                    }
                    return cloneDB(dbSource);
		}

		if (iDestW > iSrcW)
		{
			Rvlog.logger.error(
			    "Upsizing a depth buffer from width " + iSrcW + " to " + iDestW + " is probably NOT the intention, and will yeild a very sparse depth-buffer!");
		}
		else if (iDestW > iSrcW * 0.6f)
		{
			Rvlog.logger.error("Mildly downsizing a depth buffer from width " + iSrcW + " to " + iDestW
			    + " is probably NOT the intention, and will yeild depth-buffer with gaps!");
		}

		// Angular size of one source pixel, e.g. 2π/8000 radians per column for an 8000-wide
		// source and π/4000 per row.
		double xRadPerPixel = 2.0 * Math.PI / iSrcW;
		double yRadPerPixel = Math.PI / iSrcH;
		double TWO_PI = 2.0 * Math.PI;

		DataBufferInt inBuffer = (DataBufferInt) imgBuff.getRaster().getDataBuffer();
		BufferedImage destDepthBuffer = new BufferedImage(iDestW, iDestH, imgBuff.getType());
		DataBufferInt outBuffer = (DataBufferInt) destDepthBuffer.getRaster().getDataBuffer();

		final int iSrcCanvasSize = iSrcW * iSrcH;

		int indexIn = 0;
		final int iNoPoint = DepthBufferPointQuality.NOPOINT.getVal(ver);

		// We skip some source pixels if we do a pure-downsize
		final int stride = Math.max(1, Math.floorDiv(iSrcW, iDestW) - 1);

		// lookup
		DepthBufferPointQuality[] lut = DepthBufferPointQuality.getLookupTable(ver);

		// allocate / prealloc once
		final RvDepthPixel pixelIn = new RvDepthPixel(ver, 0.0), pixelOut = new RvDepthPixel(ver, 0.0);

		try
		{
			// The loop walks the flat pixel index, so a stride can carry a read across the end of
			// one row into the next.
			for (indexIn = 0; indexIn < iSrcCanvasSize; indexIn += stride)
			{
				final int iCol = indexIn % iSrcW;
				final int iRow = indexIn / iSrcW;

				// Get source DB
				final int iARGB = inBuffer.getElem(iRow * iSrcW + iCol);
				// get source pixel
				pixelIn.initRGB(ver, iARGB, iSrcW, iSrcH);

				int compA = RvUtilImage.getChannel(iARGB, CHANNEL.ALPHA);

				// compute actual radians in source
				double thetaInX = (iCol + pixelIn.getCA()) * xRadPerPixel;
				double thetaInY = (iRow + pixelIn.getRA()) * yRadPerPixel;

				// Wrap X & clamp on Y
				thetaInX = thetaInX % TWO_PI;
				thetaInY = RvUtil.clamp(thetaInY, 0.0, Math.PI);

				// get double coordinates
				double xIndexOut = ((double) iDestW) * thetaInX / TWO_PI;
				double yIndexOut = ((double) iDestH) * thetaInY / Math.PI;

				// get integer coordinates
				int outCol = ((int) (iDestW + xIndexOut)) % iDestW; // force wrap
				int outRow = (int) yIndexOut;

				// get integer index
				int indexOut = (iDestW * outRow + outCol);
				int prevValue = outBuffer.getElem(indexOut);
				int preAlpha = RvUtilImage.getChannel(prevValue, CHANNEL.ALPHA);

				// A destination cell is written when still empty (0), or when its current value
				// fails the pickable filter and the new one passes. Among pickable candidates, the
				// first one to land keeps the cell.
				boolean bOverwrite = prevValue == 0 || (!DepthBufferPointQuality.pickableFilterPointQuality.filter(lut[preAlpha])
				    && DepthBufferPointQuality.pickableFilterPointQuality.filter(lut[compA]));
				if (bOverwrite)
				{
					// A zero distance is written as the no-point value, so an empty source pixel
					// still marks the cell as visited.
					if (pixelIn.getDistance() == 0)
					{
						outBuffer.setElem(indexOut, RvUtilImage.toARGBFast(iNoPoint, 0, 0, 0));
					}
					else
					{
						int iARGBout;

						if (pixelIn.getR100() <= 1)
						{
							// full pixel calculation at the destination coordinates
							iARGBout = pixelOut.initFull(pixelIn.getDistance(), iDestW, iDestH, xIndexOut, yIndexOut, ver, lut[compA]);
						}
						else
						{
							// simply set this to our special color
							iARGBout = RvUtilImage.toARGBFast(iNoPoint, 0, 0, 0);
						}
						outBuffer.setElem(indexOut, iARGBout);
					}
				}
			}
			final int duration = (int) (Rvlog.getTimeSpan_seconds(start) * 1000.0);
			Rvlog.logger.debug(String.format("Resized DB %dx%d to %dx%d in %dms", dbSource.getWidth(), dbSource.getHeight(), iDestW, iDestW / 2, duration));
			return RvDepthBufferPano.create(destDepthBuffer, ver);
		}
		catch (Exception e)
		{
                    Rvlog.logger.error("error converting depthbuffer at pixel: " + indexIn);
                    Rvlog.logger.error(Rvlog.toString(e));
		}
		return null;
	}

	@Override
	public Point3d getCoordinatesRelative(Vector3d dirRelative, IRvPointQualityFilter filterpointquality)
	{
	    return getCoordinates(null, dirRelative, filterpointquality);
	}

	@Override
	public Point3d getCoordinates(Mat4d transformationMatrix, Vector3d dirRelative, IRvPointQualityFilter filterpointquality)
	{
	    Point2d pixCoords = getDepthBufferCoordinatesDouble(dirRelative.x, dirRelative.y, dirRelative.z);
		// The casts truncate toward zero, so the fractional pixel position is dropped rather than
		// rounded.
		return getCoordinates(transformationMatrix, (int) pixCoords.x, (int) pixCoords.y, filterpointquality);
	}

	/**
	 * Computes the encoded depth pixel value for a distance at the given depth buffer coordinates.
	 *
	 * @param distanceMetres
	 * @param deptBufferCoordsDoubleX
	 * @param deptBufferCoordsDoubleY
	 * @param w
	 * @param h
	 * @param depthBufferVersion
	 * @param pointQuality defaults to {@link DepthBufferPointQuality#STANDARD} when null
	 * @return the encoded pixel value
	 */
	protected static int getMotorLocalCoordinatesFast(double distanceMetres, double deptBufferCoordsDoubleX, double deptBufferCoordsDoubleY, int w, int h,
	    DepthBufferVersion depthBufferVersion, DepthBufferPointQuality pointQuality)
	{
		final RvDepthPixel pixel = new RvDepthPixel(depthBufferVersion, distanceMetres, w, h);
		// A null quality is encoded as STANDARD.
		if (pointQuality == null)
		{
			pointQuality = DepthBufferPointQuality.STANDARD;
		}
		return pixel.calcPixel(deptBufferCoordsDoubleX, deptBufferCoordsDoubleY, depthBufferVersion, pointQuality);
	}

	/**
	 * Gets the point coordinates located at provided depthbuffer coordinates (i,j)
	 *
	 * @param transformationMatrix
	 * @param i
	 * @param j
	 * @param filterpointquality
	 * @return the Coordinates
	 */
	public Point3d getCoordinates(Mat4d transformationMatrix, int i, int j, IRvPointQualityFilter filterpointquality)
	{
		Point3d result = new Point3d();
		if (!getCoordinates(transformationMatrix, i, j, filterpointquality, result))
		{
			return null;
		}
		return result;
	}

	/**
	 * Get Point Coordinates by Depthbufferlocation.
	 *
	 * @param transformationMatrix
	 * @param i
	 * @param j
	 * @param filterPointQuality
	 * @param result
	 * @return true, if successful
	 */
	public boolean getCoordinates(Mat4d transformationMatrix, int i, int j, IRvPointQualityFilter filterPointQuality, Point3d result)
	{
		if (getQualifiedCoordinates(transformationMatrix, i, j, filterPointQuality, result) == DepthBufferPointQuality.UNDEFINED)
		{
			return false;
		}
		return true;
	}

	/**
	 * Get Coordinates transformed in the right coordinate system. The result holds the information about the entity located at provided
	 * coordinates. If no entity is available at the provided coordinates, the result<br>
	 * (point quality) will be {@link DepthBufferPointQuality#NOPOINT}. If the quality does not satisfy the provided filter, the returned
	 * quality will be {@link DepthBufferPointQuality#UNDEFINED}.
	 *
	 * @param transformationMatrix
	 * @param i
	 * @param j
	 * @param pointQualityFilter provide an {@link IRvPointQualityFilter} to indicate acceptable quality.
	 * @param result             the result point
	 * @return the Coordinates
	 */
	public DepthBufferPointQuality getQualifiedCoordinates(Mat4d transformationMatrix, final int i, int j, IRvPointQualityFilter pointQualityFilter,
	    Point3d result)
	{
		int iWidth = getWidth();
		if (iWidth == 0)
		{
			return DepthBufferPointQuality.UNDEFINED;
		}
		// The modulo folds columns at or past the width back into range, which lets callers pass
		// columns shifted by one width. A zero width is caught just above so this never divides by
		// zero.
		DepthBufferPointQuality resultPointQuality = getDepthBufferLocalCoordinates(i % iWidth, j, pointQualityFilter, result);
		if (resultPointQuality == DepthBufferPointQuality.UNDEFINED)
		{
			return resultPointQuality;
		}
		// An all-zero local point is the encoding of an empty pixel. It is reported as NOPOINT, or
		// as UNDEFINED when the filter does not accept NOPOINT.
		if (isZeroPoint(result))
		{
			if (pointQualityFilter != null && !pointQualityFilter.filter(DepthBufferPointQuality.NOPOINT))
			{
				return DepthBufferPointQuality.UNDEFINED;
			}
			else
			{
				return DepthBufferPointQuality.NOPOINT;
			}
		}
		// The matrix is applied only after the quality checks, so rejected or empty pixels are
		// never transformed.
		if (transformationMatrix != null)
		{
			transformationMatrix.transform(result);
		}
		return resultPointQuality;
	}

	/**
	 * Private method to check if a point is the pose (NO POINT) of the motor (index 0).
	 *
	 * @param result
	 * @return true, if is zero point
	 */
	private static boolean isZeroPoint(Point3d result)
	{
		if (result.x == 0 && result.y == 0 && result.z == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * @param pano
	 * @param gamma_LUT
	 * @param transformationMatrix
	 * @param xInDataSys
	 * @param yInDataSys
	 * @param zInDataSys
	 * @param radius
	 * @param pointQualityFilter
	 * @return neighboring points in sight up to provided radius meters
	 */
	public List<IRvSpatialIndexingRecord> getNeighbors(BufferedImage pano, int imageMargin_, final int[] gamma_LUT, Mat4d transformationMatrix,
	    double xInDataSys, double yInDataSys, double zInDataSys, final double radius, final IRvPointQualityFilter pointQualityFilter)
	{
		// * * * * * * * * * * * * * * * * * * * * * * * * *
		// * Recherche d'un plan utile :
		// * on détermine un plan perpendiculaire à la
		// * direction qui passe par le point en sight.
		// * Pour ce faire, on a besoin du centre du
		// * capteur, a priori = 0,0,0 dans le
		// * repère-capteur, pour calculer ensuite la
		// * direction pointSight - centrePano.
		// * Selon le repère, on peut appliquer une
		// * transformée.
		// * * * * * * * * * * * * * * * * * * * * * * * * *

		// Centre panoramique
		Point3d C = new Point3d();
		// With a matrix, C is the panorama centre moved into the data system. Without one it stays
		// at the origin.
		if (transformationMatrix != null)
		{
			transformationMatrix.transform(C);
		}

		// Direction perpendiculaire à notre plan de recherche
		Vector3d directionInDataSys = new Vector3d(xInDataSys - C.x, yInDataSys - C.y, zInDataSys - C.z);
		directionInDataSys.normalize();

		RvCartesianSystem cartesianInDataSys = new RvCartesianSystem();
		// The search plane is perpendicular to the line of sight and passes through the target
		// point, so the circle faces the sensor.
		cartesianInDataSys.setVerticalAxis(directionInDataSys, false);
		cartesianInDataSys.setOrigin(xInDataSys, yInDataSys, zInDataSys);

		Vector3f uPlan = cartesianInDataSys.axisX();
		Vector3f vPlan = cartesianInDataSys.axisY();

		// * * * * * * * * * * * * * * * * * * * * * * * *
		// * On crée autour du point en sight le cercle
		// * de recherche, constitué d'un nombre réduit
		// * de points.
		// * C'est à ces points que l'on va rechercher le
		// * point utile le plus proche à chaque itération.
		// * * * * * * * * * * * * * * * * * * * * * * * *

		int nbSubdiv = 10; // Nombre de points du cercle de recherche

		double PI = Math.PI;

		// Création du cercle
		List<Point3d> pointsDuCercleDeRecherche = new ArrayList<>();
		List<Point2d> pointsProjDuCercleDeRecherche = new ArrayList<>();
		for (int i = 0; i < nbSubdiv; i++)
		{
			double theta = 2.0 * PI * i / nbSubdiv;
			double sin = Math.sin(theta);
			double cos = Math.cos(theta);

			double u = radius * (cos * uPlan.x + sin * vPlan.x);
			double v = radius * (cos * uPlan.y + sin * vPlan.y);

			Point3d Pcano = new Point3d();
			cartesianInDataSys.localToGlobal(u, v, 0.0, Pcano);
			pointsDuCercleDeRecherche.add(Pcano);

			pointsProjDuCercleDeRecherche.add(new Point2d(u, v));
		}

		// Surface utile
		@SuppressWarnings("boxing")
		List<Integer> convexHull = RvAlgoConvexHull.getConvexHullJarvis_Point2d(pointsProjDuCercleDeRecherche);
		if (convexHull == null) return null;

		List<Point3d> surfaceUtileInDataSys = new ArrayList<>();
		for (Integer index : convexHull)
			surfaceUtileInDataSys.add(pointsDuCercleDeRecherche.get(index));

		List<IRvSpatialIndexingRecord> records = getPointsInsideUtilSurfaceSameProject(pano, imageMargin_, gamma_LUT, transformationMatrix,
		    surfaceUtileInDataSys, 1, false, null, pointQualityFilter);
		if (records == null) return null;

		List<IRvSpatialIndexingRecord> recordsRetained = new ArrayList<>();
		for (IRvSpatialIndexingRecord record : records)
		{
			Point3d pt = record.getCoordsD();
			// The polygon only bounds the search. Points are then kept only if their true 3D
			// distance to the target is strictly below radius.
			if (RvUtilGeom.distance(xInDataSys, yInDataSys, zInDataSys, pt.x, pt.y, pt.z) < radius) recordsRetained.add(record);
		}
		return recordsRetained;
	}

	/**
	 * @param transformationMatrix
	 * @param transformationMatrixInvert
	 * @param pointInSightX
	 * @param pointInSightY
	 * @param pointInSightZ
	 * @param neighboringPointsSearchRadius half size of the search window, in pixels
	 * @param sphericalCoordsReceptacle
	 * @param deptBufferCoordsReceptacle
	 * @param filterpointquality
	 * @return points found in the search window around the pixel we're pointing at
	 */
	public List<Point3d> getPointsFast(Mat4d transformationMatrix, Mat4d transformationMatrixInvert, double pointInSightX, double pointInSightY,
	    double pointInSightZ, int neighboringPointsSearchRadius, final Point2d sphericalCoordsReceptacle,
	    final Point2i deptBufferCoordsReceptacle, IRvPointQualityFilter filterpointquality)
	{
		// * * * * * * * * * * * * * * * * * * * * * * * *
		// * On calcule la vision depuis le capteur vers
		// * le point pointInSightCoords. On regarde au
		// * final si on peut percevoir les points le
		// * long de cette visée centrée sur la cible;
		// * le rayon visuel a une certaine épaisseur,
		// * pour découvrir des points qui ne sont pas
		// * dans l'axe, mais tout de même proches du
		// * point visé (à la manière d'une arme à coups
		// * multiples rapprochés).
		// * * * * * * * * * * * * * * * * * * * * * * * *

		// Vector from sensor's coordinates to pointInSightCoords
		double dx = pointInSightX - transformationMatrix.m03;
		double dy = pointInSightY - transformationMatrix.m13;
		double dz = pointInSightZ - transformationMatrix.m23;
		double normeVision = Math.sqrt(dx * dx + dy * dy + dz * dz);

		// Normalization
		dx /= normeVision;
		dy /= normeVision;
		dz /= normeVision;

		// Conversion into sensor's coordinates system
		double dx_t = transformationMatrixInvert.m00 * dx + transformationMatrixInvert.m01 * dy + transformationMatrixInvert.m02 * dz;
		double dy_t = transformationMatrixInvert.m10 * dx + transformationMatrixInvert.m11 * dy + transformationMatrixInvert.m12 * dz;
		double dz_t = transformationMatrixInvert.m20 * dx + transformationMatrixInvert.m21 * dy + transformationMatrixInvert.m22 * dz;

		// Normalisation
		double norme_t = Math.sqrt(dx_t * dx_t + dy_t * dy_t + dz_t * dz_t);
		dx_t /= norme_t;
		dy_t /= norme_t;
		dz_t /= norme_t;

		// Calcul des coordonnées REDUITES "centre" du point, en se servant de la
		// direction qui pointe vers le point cible.
		int iWidth = getWidth();
		int iHeight = getHeight();

		RvUtilPano.getPixelCoordinates(dx_t, dy_t, dz_t, iWidth, iHeight, sphericalCoordsReceptacle, deptBufferCoordsReceptacle);

		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		// * On va parcourir les points à l'intérieur d'une fenêtre de recherche
		// * de taille 'neighboringPointsSearchRadius' autour du point visé.
		// * On retourne la liste des points découverts et non vides.
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

		// Calcul des coordonnées du point visé
		int iH0 = deptBufferCoordsReceptacle.x, iV0 = deptBufferCoordsReceptacle.y;

		// Calculons maintenant les "indiçages" du début et de la fin de la région d'intérêt de recherche
		int Hstart = iH0 - neighboringPointsSearchRadius;
		// Gestion du cas où l'on passerait de l'autre côté du Pano
		if (Hstart < 0)
			Hstart += iWidth;
		int Vstart = iV0 - neighboringPointsSearchRadius;
		// Gestion du cas où l'on passerait en dessous
		if (Vstart < 0)
			Vstart = 0;

		List<Point3d> points = new ArrayList<>();
		// Both bounds are inclusive from start to start + 2r + 1, so the window is 2r+2 pixels
		// wide and high, e.g. 8x8 = 64 pixels for r = 3.
		for (int iH = Hstart; iH <= Hstart + 2 * neighboringPointsSearchRadius + 1; iH++)
		{
			for (int iV = Vstart; iV <= Vstart + 2 * neighboringPointsSearchRadius + 1 && iV < iHeight; iV++)
			{
				Point3d p = getCoordinates(transformationMatrix, iH, iV, filterpointquality);
				if (p != null)
					points.add(p);
			}
		}
		return points;
	}

	@Override
	public List<Point3d> getNeighborPoints(Mat4d matDepthToData, Mat4d matDataToDepth, Point3d pointInSight, IRvPointQualityFilter filterpointquality)
	{
		final Point2d sphericalCoordsReceptacle = new Point2d();
		final Point2i deptBufferCoordsReceptacle = new Point2i();
		return getPointsFast(matDepthToData, matDataToDepth, pointInSight.x, pointInSight.y, pointInSight.z, SEARCH_NEIGHB_HALF_SIZE, sphericalCoordsReceptacle,
		    deptBufferCoordsReceptacle, filterpointquality);
	}

	/**
	 * Get Neighboring points with standart search size.
	 *
	 * @param matDepthToData
	 * @param i
	 * @param j
	 * @param filterpointquality
	 * @return the posible neighborpoints
	 */
	public List<Point3d> getPoints(Mat4d matDepthToData, int i, int j, IRvPointQualityFilter filterpointquality)
	{
		return getPoints(matDepthToData, i, j, SEARCH_NEIGHB_HALF_SIZE, filterpointquality);
	}

	/**
	 * Check the depthbuffer for possible neighbor point locations. Returned points may differ in quality.
	 *
	 * @param matDepthToData
	 * @param iCol
	 * @param iRow
	 * @param searchHalfSize
	 * @param filterpointquality
	 * @return the possible neighbors over all qualities.
	 */
	public List<Point3d> getPoints(Mat4d matDepthToData, int iCol, int iRow, int searchHalfSize, IRvPointQualityFilter filterpointquality)
	{
		int W = getWidth(), H = getHeight();
		List<Point3d> points = new ArrayList<>();

		// The window is (2h+1) by (2h+1), e.g. 49 pixels for h = 3. Columns wrap once across the
		// seam, and rows outside the image are skipped.
		for (int ic = -searchHalfSize; ic <= searchHalfSize; ic++)
		{
			int col = iCol + ic;
			if (col < 0)
			{
				col += W;
			}
			if (col >= W)
			{
				col -= W;
			}

			for (int ir = -searchHalfSize; ir <= searchHalfSize; ir++)
			{
				int row = iRow + ir;
				if (row >= 0 && row < H)
				{
					Point3d P = getCoordinates(matDepthToData, col, row, filterpointquality);
					if (P != null)
					{
						points.add(P);
					}
				}
			}
		}
		return points;
	}

	/**
	 * Gets the coordinates located at the provided coordinates (or as close as possible). The returned boolean indicates the success of
	 * the action.<br>
	 * As the point quality may varry over the different depthbuffer coordinates, the neighbors are checked, if nonee of the visible points
	 * satisfies the filter.
	 *
	 * @param matDepthToData
	 * @param iCol
	 * @param iRow
	 * @param searchHalfSize
	 * @param filterpointquality filter for the point quality
	 * @param P
	 * @return true if the coordinate was found or transfered from neighbors.
	 */
	public boolean getPoint(Mat4d matDepthToData, int iCol, int iRow, int searchHalfSize, IRvPointQualityFilter filterpointquality, Point3d P)
	{
		// check centrist point
		if (getCoordinates(matDepthToData, iCol, iRow, filterpointquality, P))
		{
			return true;
		}

		int W = getWidth(), H = getHeight();

		// check neighbors

		for (int ic = -searchHalfSize; ic <= searchHalfSize; ic++)
		{
			int col = iCol + ic;
			if (col < 0)
			{
				col += W;
			}
			if (col >= W)
			{
				col -= W;
			}

			for (int ir = -searchHalfSize; ir <= searchHalfSize; ir++)
			{
				int row = iRow + ir;
				if (row >= 0 && row < H && (row != iRow || col != iCol))
				{
					// A rejected all-zero pixel is still written into P, so after false P need not
					// hold its previous value.
					if (getCoordinates(matDepthToData, col, row, filterpointquality, P))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Gets the points of the depth buffer lying inside the given volumes and satisfying the volume conditions, colored from the image.
	 *
	 * @param img    RGB image
	 * @param imageMargin
	 * @param gamma_LUT
	 * @param matFromDB
	 * @param insideTheseVolumes
	 * @param outsideTheseVolumes
	 * @param searchRes
	 * @param pointQualityFilter
	 * @param depthBufferRefProject
	 * @return the retained points, or null if no inside volume is given
	 */
	public List<IRvSpatialIndexingRecord> getPointsInsideGeometry(BufferedImage img, int imageMargin, int[] gamma_LUT, Mat4d matFromDB,
	    List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes, int searchRes, IRvPointQualityFilter pointQualityFilter,
	    final IRvProject depthBufferRefProject)
	{
		if (RvUtil.isNullOrEmpty(insideTheseVolumes)) return null;

		Point3d eyeInDepthBufferDataSys = new Point3d(0, 0, 0);
		// The buffer's eye is its local origin moved into the buffer's data system.
		matFromDB.transform(eyeInDepthBufferDataSys); // local to global

		List<IRvSpatialIndexingRecord> ptsCandidats = new ArrayList<>();

		final Point3d eyeInCommonSys = IRvProject.data2Common(eyeInDepthBufferDataSys, depthBufferRefProject);
		for (RegionContainer volume : insideTheseVolumes)
		{
			// Only RvDEItem volumes supply a util surface. Other regions are still used by the
			// final volume test but add no candidates.
			if (!(volume.getItem() instanceof RvDEItem)) continue;
			RvDEItem item = volume.getItem();

			// Eye in item data sys
			Point3d eyeItemDataSys = IRvProject.common2Data(eyeInCommonSys, volume.getRelatedProject());
			// UtilsSurface for the item
			List<Point3d> utilSurfaceInItemDataSys = item.getUtilSurface(eyeItemDataSys);
			if (utilSurfaceInItemDataSys == null) continue;

			// The surface goes from the item's project into the common system, then into the
			// buffer's project, before masking.
			List<Point3d> utilSurfaceInCommonSys = IRvProject.data2Common_Points(utilSurfaceInItemDataSys, volume.getRelatedProject());
			List<Point3d> utilSurfaceInDepthBufferDataSys = IRvProject.common2Data_Points(utilSurfaceInCommonSys, depthBufferRefProject);

			List<IRvSpatialIndexingRecord> ptsCandidatsThisVolume = getPointsInsideUtilSurfaceSameProject(img, imageMargin, gamma_LUT, matFromDB,
			    utilSurfaceInDepthBufferDataSys, searchRes, false, null, pointQualityFilter);
			if (RvUtil.isNullOrEmpty(ptsCandidatsThisVolume)) continue;
			ptsCandidats.addAll(ptsCandidatsThisVolume);
		}

		List<IRvSpatialIndexingRecord> ptsRetained = new ArrayList<>();
		for (IRvSpatialIndexingRecord ptlum : ptsCandidats)
		{
			// Candidates from every volume are tested against all inside and outside volumes
			// together.
			if (ptlum.satisfiesVolumeCondition(insideTheseVolumes, outsideTheseVolumes, depthBufferRefProject)) ptsRetained.add(ptlum);
		}

		return ptsRetained;
	}

	/**
	 * @param image
	 * @param matToData
	 * @param utilSurfaceInDataSys
	 * @param searchResolution
	 * @param bSaveAlgoResults
	 * @param filenameNoExtension
	 * @param pointQualityFilter
	 */
	@Deprecated
	public List<IRvSpatialIndexingRecord> getPointsInsideUtilSurfaceSameProject(BufferedImage image, int imageMargin, int[] gamma_LUT, Mat4d matToData,
	    List<Point3d> utilSurfaceInDataSys, int searchResolution, boolean bSaveAlgoResults, String filenameNoExtension,
	    IRvPointQualityFilter pointQualityFilter)
	{
		// Application du masque pour retrouver et colorier les points utiles sur
		// le pano

		Mat4d matFromData = null;
		if (matToData != null)
		{
			matFromData = new Mat4d(matToData);
			matFromData.invert();
		}
		RvConfigurationManager resultMgr = RvUtilPano.getPolygonSphericalProjectionParameters(getWidth(), getHeight(), matToData, matFromData, utilSurfaceInDataSys,
		    bSaveAlgoResults, filenameNoExtension);
		boolean[] mask_ = (boolean[]) resultMgr.getConfigurationItem("MASK");
		int maskTotalW_ = (int) resultMgr.getConfigurationItem("MASK TOTAL W");
		int maskTotalH_ = (int) resultMgr.getConfigurationItem("MASK TOTAL H");
		int iUtilWmin = (int) resultMgr.getConfigurationItem("MASK INNER ANCHOR W MIN");
		int iUtilHmin = (int) resultMgr.getConfigurationItem("MASK INNER ANCHOR H MIN");
		int maskBorderOffset_ = (int) resultMgr.getConfigurationItem("MASK BORDER OFFSET");
		int iUtilWmax = iUtilWmin + maskTotalW_ - 2 * maskBorderOffset_;
		int iUtilHmax = iUtilHmin + maskTotalH_ - 2 * maskBorderOffset_;
		// pour Gérer le cas où la polygone touche le bord du pano
		if (iUtilWmin - maskBorderOffset_ < 0)
		{
			iUtilWmin += getWidth();
			iUtilWmax += getWidth();
		}
		int iWmin_ = iUtilWmin - maskBorderOffset_;
		int iHmin_ = iUtilHmin - maskBorderOffset_;
		int iWmax_ = iUtilWmax + maskBorderOffset_;
		int iHmax_ = iUtilHmax + maskBorderOffset_;

		if (bSaveAlgoResults)
		{
			System.out.println("AFTER getPolygonSphericalProjectionParameters :");
			System.out.println("maskTotalW :              " + maskTotalW_);
			System.out.println("maskTotalH :              " + maskTotalH_);
			System.out.println("maskBorderOffset :        " + maskBorderOffset_);
			System.out.println("(iUtilWmin -> iUtilWmax): " + iUtilWmin + " -> " + iUtilWmax);
			System.out.println("(iUtilHmin -> iUtilHmax): " + iUtilHmin + " -> " + iUtilHmax);
			System.out.println("(iWmin -> iWmax)        : " + iWmin_ + " -> " + iWmax_);
			System.out.println("(iHmin -> iHmax)        : " + iHmin_ + " -> " + iHmax_);
			System.out.println("Polygon coordinates in depth buffer :");
			@SuppressWarnings("unchecked")
			ArrayList<Point2i> sphericalCoords = (ArrayList<Point2i>) resultMgr.getConfigurationItem("DEPTH BUFFER COORDS");
			if (sphericalCoords != null)
			{
				for (Point2i coord : sphericalCoords)
				{
					System.out.println(coord);
				}
			}
		}

		List<IRvSpatialIndexingRecord> ptslum = new ArrayList<>();
		Point3d relativeP = new Point3d();
		Vector3d relativeDirection = new Vector3d();

		for (int iCol = iWmin_; iCol < iWmax_; iCol += searchResolution)
		{
			for (int iRow = iHmin_; iRow < iHmax_; iRow += searchResolution)
			{
				// The mask is row-major with maskTotalW columns, indexed relative to the
				// border-expanded origin.
				if (mask_[(iRow - iHmin_) * maskTotalW_ + iCol - iWmin_]) // On s'assure que le pixel est dans le masque du polygone
				{
					// Rows are checked only after the mask test, since the mask may extend above
					// or below the image.
					if (iRow < 0 || iRow >= getHeight())
					{
						continue;
					}

					// Coordinates are read in the buffer's local frame so the image colour is
					// sampled along the local direction. The matrix is applied only afterwards.
					if (!getCoordinates(null, iCol, iRow, pointQualityFilter, relativeP)) continue;
					int rgb = 0;
					if (image != null)
					{
						relativeDirection.set(relativeP);
						relativeDirection.normalize();
						Color col = RvUtilPano.getPanoramicImageColor_local(relativeDirection, image, imageMargin, gamma_LUT);
						rgb = col.getRGB();
					}
					Point3d P = new Point3d(relativeP);
					if (matToData != null)
					{
						matToData.transform(P);
					}
					IRvMutableSpatialIndexingRecord.ColoredCoord3D pt = new IRvMutableSpatialIndexingRecord.ColoredCoord3D();
					pt.setCoord(P);
					pt.setColorRGB(rgb);
					ptslum.add(pt);
				}
			}
		}

		return ptslum;
	}

	/**
	 * Get coordinates of the local centrist point, i.e. the first non-empty pixel found next to (srcCol, srcRow).
	 *
	 * @param W
	 * @param H
	 * @param srcCol
	 * @param srcRow
	 * @param CentricLocal
	 * @return the depth of the found point, 0 if none was found
	 */
	public double getCentricLocal(int W, int H, int srcCol, int srcRow, Point3d CentricLocal)
	{
		double centricDepth = 0;
		int centricDepthRowOffset = Integer.MAX_VALUE, centricDepthColOffset = Integer.MAX_VALUE;

		boolean bFoundCentric = false;
		// get depth of the local centrist point
		for (int kc = 0; kc < 3; kc++)
		{
			for (int kr = 0; kr < 3; kr++)
			{
				int col = srcCol + kc;
				if (col < 0)
				{
					col += W;
				}
				if (col >= W)
				{
					col -= W;
				}

				int row = srcRow + kr;
				if (row >= 0 && row < H)
				{
					centricDepth = getDepth(col, row);
					if (centricDepth != 0)
					{
						centricDepthRowOffset = kr;
						centricDepthColOffset = kc;
						bFoundCentric = true;
						// CentricLocal is filled only when a depth is found. With no hit the
						// method returns 0 and leaves it untouched.
						getCoordinates(null, col, row, DepthBufferPointQuality.STANDARD, CentricLocal);
						break;
					}
				}
			}
			if (bFoundCentric)
			{
				break;
			}
		}
		return centricDepth;
	}

	/**
	 * Gets the local points in a search window around (srcCol, srcRow) whose depth is close to the centric depth.
	 *
	 * @param W
	 * @param H
	 * @param srcCol
	 * @param srcRow
	 * @param searchHalfSizeInDepthBuffer_nbCols
	 * @param searchHalfSizeInDepthBuffer_nbRows
	 * @param centricDepth
	 * @param dmaxDepthAllowed
	 * @return the points that can be assumed to be on the corresponding object
	 */
	public List<Point3d> getLocalPoints(int W, int H, int srcCol, int srcRow, int searchHalfSizeInDepthBuffer_nbCols,
	    int searchHalfSizeInDepthBuffer_nbRows, double centricDepth, double dmaxDepthAllowed)
	{
		List<Point3d> lesPointsLocaux = new ArrayList<>();

		//for the beginning, it is the search size around the initial key point
		int searchHalfSizeInDepthBuffer_nbRows_thisDepth = searchHalfSizeInDepthBuffer_nbRows;
		int searchHalfSizeInDepthBuffer_nbCols_thisDepth = searchHalfSizeInDepthBuffer_nbCols;

		// Limited search window around the centric point
		for (int ic = -searchHalfSizeInDepthBuffer_nbCols_thisDepth; ic <= searchHalfSizeInDepthBuffer_nbCols_thisDepth; ic++)
		{
			int searchCol = srcCol + ic;
			if (searchCol < 0)
			{
				searchCol += W;
			}
			if (searchCol >= W)
			{
				searchCol -= W;
			}

			for (int ir = -searchHalfSizeInDepthBuffer_nbRows_thisDepth; ir <= searchHalfSizeInDepthBuffer_nbRows_thisDepth; ir++)
			{
				int searchRow = srcRow + ir;
				if (searchRow >= 0 && searchRow < H)
				{
					double depth = getDepth(searchCol, searchRow);
					if (depth == 0)
					{
						continue;
					}

					// Only pixels whose depth is within dmaxDepthAllowed of the centric depth are
					// kept, so points across a depth jump are left out.
					if (Math.abs(depth - centricDepth) < dmaxDepthAllowed)
					{
						Point3d P = getCoordinates(null, searchCol, searchRow, DepthBufferPointQuality.STANDARD);
						if (P != null)
						{
							lesPointsLocaux.add(P);
						}
					}
				}
			}
		}

		return lesPointsLocaux;
	}

	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	// * Static Util Methods
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	/**
	 * Creates a writable DB with the same size/properties
	 *
	 * @param img
	 * @return created depth bufer
	 */
	public static RvDepthBufferPano createSameSizeDepth(BufferedImage img)
	{
		// The copy uses the default format, not any version the source image was written with.
		BufferedImage imgClone = RvUtilImage.getSameSizedImage(img, true, img.getType());
		return RvDepthBufferPano.create(imgClone, defaultDepthBufferFormat);
	}

	/**
	 * Flatten depths.
	 *
	 * @param imgBase
	 * @param imgPatch
	 */
	public static void flattenDepths(RvDepthBufferPano imgBase, RvDepthBufferPano imgPatch)
	{
		DepthBufferVersion version = imgBase.version();
		// The base buffer's version decodes the patch too, so both must share one encoding.
		DepthBufferPointQuality[] lut = DepthBufferPointQuality.getLookupTable(version);
		flattenImage(imgBase.getData(), imgPatch.getData(), lut);
	}

	/**
	 * Write all "interesting" depth pixels of IN, to OUT. A pixel of IN is written if it is not zero and, when a lookup table is given,
	 * its quality passes the demo filter.
	 *
	 * @param imgDest   the img dest
	 * @param imgSource the img source
	 * @param lut
	 */
	public static void flattenImage(BufferedImage imgDest, BufferedImage imgSource, DepthBufferPointQuality[] lut)
	{
		if (imgDest == null || imgSource == null)
		{
			Rvlog.logger.error("flattenImage had null input image.");
			return;
		}

		// Both images must be backed by DataBufferInt. Any other type fails this cast with
		// ClassCastException.
		DataBufferInt inBuffer = (DataBufferInt) imgSource.getRaster().getDataBuffer();
		DataBufferInt outBuffer = (DataBufferInt) imgDest.getRaster().getDataBuffer();

		final int iSrcW = imgSource.getWidth();
		final int iSrcH = imgSource.getHeight();

		if (imgDest.getWidth() != iSrcW || imgDest.getHeight() != iSrcH)
		{
			Rvlog.logger.error("flattenImage requires both to be the same size.");
			return;
		}

		for (int i = 0; i < iSrcW; i++)
		{
			for (int j = 0; j < iSrcH; j++)
			{
				int index = j * iSrcW + i;
				// read pixel from patch.
				final int iARGB = inBuffer.getElem(index);

				final int alphaPatch = RvUtilImage.getChannel(iARGB, CHANNEL.ALPHA);
				// A zero pixel in the patch counts as empty and never overwrites. With a table,
				// the patch alpha must also pass the demo filter.
				boolean bOverwrite = (iARGB != 0) &&
				    (lut == null || (DepthBufferPointQuality.demoFilterPointQuality.filter(lut[alphaPatch])));
				if (bOverwrite)
				{
					outBuffer.setElem(index, iARGB);
				}
			}
		}
	}

	/**
	 * If img is already in OpenCL format we return it, otherwise we return a converted ARGB copy.
	 *
	 * @param img
	 * @return the image in OpenCL format
	 */
	@Nullable
	public static BufferedImage convert(@Nullable BufferedImage img)
	{
		if (img == null)
		{
			return null;
		}
		if (!RvUtilImage.isOpenCLFormat(img))
		{
			// A converted ARGB image is returned only when the input is not already in OpenCL
			// format. Otherwise the same instance comes back.
			return RvUtilImage.convertToARGB(img);
		}

		return img;
	}
}
