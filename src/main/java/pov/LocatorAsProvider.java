package pov;

import algo.segmentation.RvPanoramicSegmentationHelper;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;
import resource.ImageResource;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.DoubleRange;
import util.gen.RvBoundingBox;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;
import util.picking.IRvPointQualityFilter;
import util.picking.RvNormalTool;

/**
 *
 * Stream to add points from a locator.
 *
 */
public class LocatorAsProvider implements IRvSpatialIndexingProvider {

	/**
	 * Iterator for loading the points and segmentations of a locator.
	 *
	 */
	public static final class IndexingIterator implements
			Iterator<IRvSpatialIndexingRecord> {

		private static final boolean SETTING_PROCESS_NORMALS = true;
		private static final boolean SETTING_PROCESS_SEGMENTATION = true;
		private static final boolean SETTING_IGNORE_IF_NO_NORMAL = false;

		private boolean m_iterByColumns = true;

		/**
		 * One mutable record is reused for every cell, and next() always returns this same
		 * instance. Callers must copy what they need before the following call.
		 */
		private final IRvMutableSpatialIndexingRecord m_visitor = new IRvMutableSpatialIndexingRecord.Default();
		private final Points.Point3d m_visitorPoint = new Points.Point3d();

		private final IRvPointQualityFilter m_filterPointQuality;
		private final Matrices.Mat4d m_transformationMatrix;
		private final Rectangle m_region;
		private final int m_locatorId;
		@Nullable
		private RvDepthBufferPano m_depthBuffer;
		private BufferedImage m_colorImg;
		private BufferedImage m_intensityImg;

		private BufferedImage m_normalImg;
		private final double m_normalCoordScale;
		private final Vectors.Vector3d m_normal = new Vectors.Vector3d();
		private final Vectors.Vector3f m_normal3f = new Vectors.Vector3f();
		private BufferedImage m_segmentationImg;
		private final double m_segmentationCoordScale;

		private int m_col = 0;
		private int m_row = 0;
		private final double m_colorCoordScale;
		private final double m_intensityCoordScale;
		private DoubleRange m_range;
		private boolean m_keepNoPoints;

		/**
		 * Constructor.
		 *
		 * @param locator
		 *            locator to load
		 * @param depthRegion
		 *            region of the depth buffer to load. If null, the full
		 *            depth buffer will be loaded.
		 * @param filterPointQuality
		 *            filter based on point qualities.
		 * @param locatorId
		 *            id of the locator
		 * @param range
		 *            filter based on distance
		 * @param highRes
		 *            if true, the high resolution buffers are used instead of
		 *            the low-res ones.
		 * @param flags
		 *            flags for modifying the behaviour of the iterator
		 *            ({@link LocatorAsProvider#FLAG_COL_BY_COL},
		 *            {@link LocatorAsProvider#FLAG_KEEP_NOPOINT}, etc)
		 */
		public IndexingIterator(RvLocator locator, Rectangle depthRegion,
				IRvPointQualityFilter filterPointQuality, int locatorId,
				DoubleRange range, boolean highRes, int flags) {
			// Computed before advancing the cursor, so each call reads the current cell. The
			// cursor then moves even when the cell is rejected below; without this, a null return
			// would leave the cursor on the same cell and iteration would never end.
			final IOwner<BufferedImage> owner = IOwner.garbageLinked(this);
			final RvPanoResourcePack packPano = locator.getPackPano();
			if (packPano == null) {
				throw new IllegalArgumentException(
						"Invalid resource pack for locator " + locator.name());
			}
			final ImageResource colorBufferR;
			final ImageResource intensityBufferR;

			if (highRes) {
				m_depthBuffer = packPano.getDepthBufferNow(
						LocImageType.HIGH_RES_DEPTH, owner);
				colorBufferR = packPano.getResource(packPano
						.describeCheckLarge(LocImageType.HIGH_RES_COLOR));
				intensityBufferR = packPano.getResource(packPano
						.describeCheckLarge(LocImageType.HIGH_RES_BW));

			} else {
				m_depthBuffer = packPano.getDepthBufferNow(
						LocImageType.Z_RES_DEPTH, owner);
				colorBufferR = packPano.getResource(LocImageType.Z_RES_COLOR);
				intensityBufferR = packPano.getResource(LocImageType.Z_RES_BW);
			}

			m_colorImg = colorBufferR.tryToLoadNow();
			m_intensityImg = intensityBufferR.tryToLoadNow();

			final Path locrootdir = locator.getPathRootDir();

			final Path locimgdir = locrootdir.resolve(packPano
					.getImageDirectory());
			final Path destPath = locimgdir.resolve(packPano
					.getImageSlicePrefix());

			String imagePrefix = destPath.toString();
			// The slice prefix may end in ".jpg". The sidecar file is named "<prefix> NORMAL.png",
			// so "img.jpg" becomes "img NORMAL.png".
			if (imagePrefix.endsWith(".jpg")) {
				imagePrefix = imagePrefix.substring(0, imagePrefix.length()
						- ".jpg".length());
			}
			final Path path = Paths
					.get(imagePrefix + " NORMAL" + ImageFileExt.PNG.getDotExt());
			final File fNormal = path.toFile();
			if (fNormal.exists()) {
				m_normalImg = RvUtilImage.load(fNormal);
			}

			if (m_normalImg == null) {
				m_normalCoordScale = 0.;
			} else {
				// Maps depth pixels to image pixels so that both first and last columns line up. A
				// 2001-wide image over a 1001-wide depth buffer gives (2000 / 1000) = 2.0, so
				// depth column 500 reads image column 1000. The scale stays 0 when the image is
				// absent, and it is then never used.
				m_normalCoordScale = ((double) (m_normalImg.getWidth() - 1))
						/ ((double) (m_depthBuffer.getWidth() - 1));
			}

			final Path segRootDir = locator.getPathRootDir();
			final Path segImgDir = segRootDir.resolve(packPano
					.getImageDirectory());
			final Path segDestPath = segImgDir.resolve(packPano
					.getImageSlicePrefix());
			String segImagePrefix = segDestPath.toString();
			if (segImagePrefix.endsWith(".jpg")) {
				segImagePrefix = segImagePrefix.substring(0,
						segImagePrefix.length() - ".jpg".length());
			}
			final Path segPath = Paths.get(segImagePrefix + " SEGMENTATION"
					+ ImageFileExt.PNG.getDotExt());
			final File fSegmentation = segPath.toFile();
			if (fSegmentation.exists()) {
				m_segmentationImg = RvUtilImage.load(fSegmentation);
			}

			if (m_segmentationImg == null) {
				m_segmentationCoordScale = 0.;
			} else {
				m_segmentationCoordScale = ((double) (m_segmentationImg
						.getWidth() - 1))
						/ ((double) (m_depthBuffer.getWidth() - 1));
			}

			m_visitor.setFlags(new long[0]);

			if (m_colorImg == null) {
				m_colorCoordScale = 0.;
			} else {
				m_colorCoordScale = ((double) (m_colorImg.getWidth() - 1))
						/ ((double) (m_depthBuffer.getWidth() - 1));
			}
			if (m_intensityImg == null) {
				m_intensityCoordScale = 0.;
			} else {
				m_intensityCoordScale = ((double) (m_intensityImg.getWidth() - 1))
						/ ((double) (m_depthBuffer.getWidth() - 1));
			}
			// A null region means the full width and the util height of the depth buffer. That
			// height is clamped to the buffer height so that rows past the buffer are never read.
			if (depthRegion == null) {
				final int h = m_depthBuffer.getHeight();
				final int hutil = packPano.getUtilHeight(h);
				if (hutil > h) {
					Rvlog.logger.warn("Locator " + locator.name()
							+ " has an incorrect util height. restricting for iteration.");
					m_region = new Rectangle(0, 0, m_depthBuffer.getWidth(), h);
				} else {
					m_region = new Rectangle(0, 0, m_depthBuffer.getWidth(),
							hutil);
				}
			} else {
				m_region = depthRegion;
			}

			// Without FLAG_GLOBAL_COORDINATES the matrix is null and points stay in the depth
			// buffer's local system.
			if ((flags & LocatorAsProvider.FLAG_GLOBAL_COORDINATES) == LocatorAsProvider.FLAG_GLOBAL_COORDINATES) {
				m_transformationMatrix = locator.matDepthToData();
			} else {
				m_transformationMatrix = null;
			}

			// Row-by-row order is used whenever FLAG_COL_BY_COL is absent. The iterator never
			// reads FLAG_ROW_BY_ROW.
			m_iterByColumns = (flags & LocatorAsProvider.FLAG_COL_BY_COL) == FLAG_COL_BY_COL;

			m_keepNoPoints = (flags & LocatorAsProvider.FLAG_KEEP_NOPOINT) == FLAG_KEEP_NOPOINT;

			m_filterPointQuality = filterPointQuality;
			m_locatorId = locatorId;
			m_range = range;
		}

		@Override
		public IRvSpatialIndexingRecord next() {
			final int iCol = m_region.x + m_col;
			final int iRow = m_region.y + m_row;
			int locatorId = m_locatorId;

			// The cursor moves before any early return, so a rejected cell is still consumed.
			advancePointer();

			final double depth = m_depthBuffer.getDepth(iCol, iRow);
			RvDepthBuffer.DepthBufferPointQuality quality = m_depthBuffer.getQuality(iCol,
					iRow);

			// A cell is dropped when its depth is outside the range or when the depth buffer
			// yields no coordinates for it, for example because the quality filter rejects it.
			// Dropped cells return null unless FLAG_KEEP_NOPOINT is set. The provider's stream
			// filters these nulls out, and estimateActualPoints skips them.
			if (!m_range.contains(depth)
					|| !m_depthBuffer.getCoordinates(m_transformationMatrix,
							iCol, iRow, m_filterPointQuality, m_visitorPoint)) {
				// With FLAG_KEEP_NOPOINT, every grid cell still produces a record, so the output
				// keeps one entry per cell. The record has the origin as its point, locator id -1
				// and NOPOINT quality.
				if (m_keepNoPoints) {
					m_visitorPoint.set(0.0F, 0.0F, 0.0F);
					locatorId = -1;
					quality = RvDepthBuffer.DepthBufferPointQuality.NOPOINT;
				} else {
					return null;
				}
			}

			final int intensity_0_255;
			int color;

			try {
				if (m_intensityImg != null) {
					// Image pixels are reached by scaling depth coordinates. Only the blue byte of
					// the intensity image is read.
					intensity_0_255 = m_intensityImg.getRGB(
							(int) Math.round(iCol * m_intensityCoordScale),
							(int) Math.round(iRow * m_intensityCoordScale)) & 0xFF;
				} else {
					intensity_0_255 = 0;
				}

				if (m_colorImg == null) {
					// With no color image, the grey intensity fills all four channels, so 0x80
					// gives 0x80808080. In both branches the alpha byte carries the intensity.
					color = (intensity_0_255 << 24)
							| (intensity_0_255 << 16)
							| (intensity_0_255 << 8)
							| (intensity_0_255);
				} else {
					color = m_colorImg.getRGB(
							(int) Math.round(iCol * m_colorCoordScale),
							(int) Math.round(iRow * m_colorCoordScale));

					color = RvUtilImage.setChannelFast(color,
							RvUtilImage.CHANNEL.ALPHA, intensity_0_255);
				}

				if (SETTING_PROCESS_NORMALS) {
					// Reset on every cell because the record is reused. Otherwise a cell without a
					// normal would carry the previous cell's normal.
					m_visitor.setNormalPacked(0);
					int scoreInt = -1;
					if (m_normalImg != null) {
						scoreInt = RvNormalTool
								.getNormalInfo(
										m_normalImg,
										m_transformationMatrix,
										(int) Math.round(iCol
												* m_normalCoordScale),
										(int) Math.round(iRow
												* m_normalCoordScale),
										m_normal,
										RvNormalTool.NormalStorageMode.INT);
						// A score of -1 means no normal was found, and the packed normal stays 0.
						if (scoreInt != -1) {
							m_visitor.setNormalPacked(RvNormalTool
									.normal2defaultNormalPacked(m_normal.x,
											m_normal.y, m_normal.z, scoreInt));
						}
					}
				}

				if (SETTING_PROCESS_SEGMENTATION) {
					// Reset on every cell for the same reason as the normal: the record is reused.
					m_visitor.setFlag(0L, 0);
					if (m_segmentationImg != null) {
						final int segmentationPacked = RvPanoramicSegmentationHelper
								.getSegmentationPacked(
										m_segmentationImg,
										(int) Math.round(iCol
												* m_segmentationCoordScale),
										(int) Math.round(iRow
												* m_segmentationCoordScale));
						m_visitor.setFlag(segmentationPacked, 0);

					}
				}

				m_visitor.set((float) m_visitorPoint.x,
						(float) m_visitorPoint.y, (float) m_visitorPoint.z,
						color, locatorId, quality);
			} catch (final Exception e) {

				Rvlog.logger.error(Rvlog.toString(e));
			}

			// The buffers are released as soon as the last cell has been consumed. hasNext()
			// already reflects the advanced cursor.
			if (!hasNext()) {
				m_intensityImg = null;
				m_colorImg = null;
				m_depthBuffer = null;
			}
			return m_visitor;
		}

		/**
		 * Walks the region in column-major or row-major order. hasNext() turns false once the
		 * outer index reaches its limit.
		 */
		private void advancePointer() {
			if (m_iterByColumns) {
				m_row++;
				if (m_row >= m_region.height) {
					m_row = 0;
					m_col++;
				}
			} else {
				m_col++;
				if (m_col >= m_region.width) {
					m_col = 0;
					m_row++;
				}

			}
		}

		/**
		 * @return number of cells in the iterated region
		 */
		public long size() {
			return ((long) m_region.width) * m_region.height;
		}

		@Override
		public boolean hasNext() {
			if (m_row >= m_region.height || m_col >= m_region.width) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Indexing should be done in local system
	 */
	public static int FLAG_LOCAL_COORDINATES = 1;

	/**
	 * Indexing should be done in global system
	 */
	public static int FLAG_GLOBAL_COORDINATES = 2;

	/**
	 * Flag for column by column iteration
	 */
	public static int FLAG_COL_BY_COL = 4;

	/**
	 * Flag for row by row iteration
	 */
	public static int FLAG_ROW_BY_ROW = 8;

	/**
	 * Flag for indicating that we want to save no-point vertices
	 */
	public static int FLAG_KEEP_NOPOINT = 16;

	private final ImageResource depthBuffer;
	private final ImageResource colorBuffer;
	private final ImageResource intensityBuffer;
	private final RvLocator locator;
	private final IRvPointQualityFilter filterPointQuality;
	private final int locatorId;
	private final DoubleRange range;

	private Long m_countEstimate = null;

	private int m_flags;

	/**
	 * Default flags: local or global coordinates, row by row iteration.
	 *
	 * @param bInLocalSystem
	 *            true if output points should be in local system, global
	 *            otherwise.
	 */
	private static int calcDefaultFlags(final boolean bInLocalSystem) {
		int flags = bInLocalSystem ? FLAG_LOCAL_COORDINATES
				: FLAG_GLOBAL_COORDINATES;
		flags |= FLAG_ROW_BY_ROW;

		return flags;
	}

	/**
	 * Builds the locator provider with the default flags.
	 * See
	 * {@link LocatorAsProvider#LocatorAsProvider(RvLocator, IRvPointQualityFilter, int, double, double, int)}
	 * .
	 *
	 * @param locator
	 *            locator to build a provider for
	 * @param filterPointQuality
	 *            quality filter to apply to points.
	 * @param locatorId
	 *            id of the locator.
	 * @param minDist
	 *            min distance
	 * @param maxDist
	 *            max distance
	 * @param bInLocalSystem
	 *            if true, indexing coordinates are in local system, otherwise
	 *            in global coordinates.
	 *
	 */
	public LocatorAsProvider(final RvLocator locator,
			final IRvPointQualityFilter filterPointQuality,
			final int locatorId, final double minDist, final double maxDist,
			final boolean bInLocalSystem) {
		this(locator, filterPointQuality, locatorId, minDist, maxDist,
				calcDefaultFlags(bInLocalSystem));
	}

	/**
	 * Constructor.
	 *
	 * @param locator
	 *            locator to load
	 * @param filterPointQuality
	 *            filter based on point qualities.
	 * @param locatorId
	 *            id of the locator
	 * @param minDist
	 *            minimum distance for filtering points
	 * @param maxDist
	 *            maximum distance for filtering points
	 * @param flags
	 *            flags for modifying the indexing behaviour. Currently, the
	 *            available flags are
	 *            {@link LocatorAsProvider#FLAG_LOCAL_COORDINATES},
	 *            {@link LocatorAsProvider#FLAG_GLOBAL_COORDINATES},
	 *            {@link LocatorAsProvider#FLAG_COL_BY_COL},
	 *            {@link LocatorAsProvider#FLAG_ROW_BY_ROW} and
	 *            {@link LocatorAsProvider#FLAG_KEEP_NOPOINT}.
	 */
	public LocatorAsProvider(final RvLocator locator,
			final IRvPointQualityFilter filterPointQuality,
			final int locatorId, final double minDist, final double maxDist,
			final int flags) {
		final RvPanoResourcePack packPano = locator.getPackPano();
		if (packPano == null) {
			throw new IllegalArgumentException(
					"Invalid resource pack for locator " + locator.name());
		}
		depthBuffer = packPano.getResource(LocImageType.HIGH_RES_DEPTH);
		colorBuffer = packPano.getResource(LocImageType.HIGH_RES_COLOR);
		intensityBuffer = packPano.getResource(LocImageType.HIGH_RES_BW);
		m_flags = flags;
		this.locator = locator;
		this.filterPointQuality = filterPointQuality;
		this.locatorId = locatorId;
		range = new DoubleRange(minDist, maxDist);
	}

	@Override
	public Stream<IRvSpatialIndexingRecord> stream(int stride) {
		return IRvSpatialIndexingProvider.super.stream(stride).filter(
				Objects::nonNull);
	}

	/**
	 * Sets the point count returned by {@link #size()}.
	 *
	 * @param points
	 *            estimated number of points
	 */
	public void forceEstimate(long points) {
		m_countEstimate = points;
	}

	/**
	 * Iterates the low resolution depth buffer of the locator counting points
	 * and scales the count to the high resolution, so that {@link #size()}
	 * gives it in constant time after iteration.
	 *
	 * if no estimate was called, we give a safe approach of (0.5*w*w) points.
	 */
	public void estimateActualPoints() {
		final RvPanoResourcePack packPano = locator.getPackPano();
		if (packPano == null) {
			Rvlog.logger
					.error("Invalid resource pack for locator " + locator.name());
			return;
		}
		final ImageResource hr = packPano
				.getResource(LocImageType.HIGH_RES_DEPTH);
		final ImageResource lr = packPano.getResource(LocImageType.Z_RES_DEPTH);

		// Uses low resolution, local coordinates and the full region only to count cells, which
		// keeps the pass cheaper than a high-resolution one.
		IndexingIterator it = new IndexingIterator(locator, null,
				filterPointQuality, locatorId, range, /* highres */false,
				FLAG_LOCAL_COORDINATES | FLAG_ROW_BY_ROW);

		long count = 0;

		while (it.hasNext())
		{
			IRvSpatialIndexingRecord next = it.next();
			if (next != null) {
				count++;
			}
		}
		// Scales the low-resolution count to the high-resolution grid. With 8000x4000 over
		// 2000x1000 the ratio is 16, so 1000 counted points give 16000.
		double ratio = (double) (hr.getWidth() * hr.getHeight())
				/ (lr.getWidth() * lr.getHeight());
		m_countEstimate = (long) (count * ratio);
	}

	@Override
	public long size() {
		// A forced or computed estimate takes precedence over the fallback.
		if (m_countEstimate != null) {
			return m_countEstimate;
		}
		int w;
		// A width of 1 or less is treated as not loaded, and the locator's theoretical width is
		// used instead. For example, w = 4000 gives 8,000,000.
		if (depthBuffer.getWidth() > 1) {
			w = depthBuffer.getWidth();
		} else {
			w = locator.theoricDepthBufferWidth();
		}
		return w * w / 2;
	}

	@Override
	public CompletableFuture<Boolean> loadData() {
		return CompletableFuture.completedFuture(true);
	}

	@Override
	public RvBoundingBox computeBoundingBox(SpatialIndexingParams params,
			UnaryOperator<IRvSpatialIndexingRecord> transformer) {
		// The simplified box is the locator position grown by the maximum distance, so no points
		// are iterated.
		if (params != null && params.useSimplifiedLocatorBB) {
			final RvBoundingBox box = new RvBoundingBox();
			box.add(locator.position());
			box.enhance(params.getMaxDistance(locator.name()));
			return box;
		}
		return IRvSpatialIndexingProvider.super.computeBoundingBox(params,
				transformer);
	}

	@Override
	public Iterator<IRvSpatialIndexingRecord> iterator(int stride) {
		// TODO stride.
		return getIndexingIteratorFromLocator(locator, null,
				filterPointQuality, locatorId, range, m_flags);
	}

	@Override
	public boolean isLoaded() {
		// Needs the depth buffer plus at least one of color or intensity. canLoad applies the same
		// rule to existence.
		if (depthBuffer.isReady()
				&& (colorBuffer.isReady() || intensityBuffer.isReady())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean canLoad() {
		if (depthBuffer.exists()
				&& (colorBuffer.exists() || intensityBuffer.exists())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String name() {
		return MessageFormat.format("locator {0} ( {1} > {2} )",
				locator.name(), range.min(), range.max());
	}

	/**
	 * Get a high resolution indexing iterator from a locator.
	 *
	 * @param loc
	 *            the locator to get tuples from
	 * @param depthRegion
	 *            region of the depth buffer to iterate, or null for the full
	 *            depth buffer
	 * @param filterPointQuality
	 *            filter based on point qualities.
	 * @param locatorId
	 *            the ID of the locator.
	 * @param range
	 *            distance range of the kept points
	 * @param flags
	 *            flags for modifying the behaviour of the iterator
	 * @return the iterator on the locator points.
	 */
	private static IndexingIterator getIndexingIteratorFromLocator(
			final RvLocator loc, final Rectangle depthRegion,
			IRvPointQualityFilter filterPointQuality, int locatorId,
			DoubleRange range, int flags) {
		// Always uses the high-resolution buffers.
		return new IndexingIterator(loc, depthRegion, filterPointQuality,
				locatorId, range, true, flags);
	}

	/**
	 * Makes a very approximate estimation of the average error of the indexing
	 * of the provided locator.
	 *
	 * @param prov
	 *            the locator provider
	 * @return the estimated average error
	 */
	public static double calculateAverageError(LocatorAsProvider prov) {
		// The error grows linearly with the middle of the range: a middle of 20 gives 0.01.
		final double avgErrAt10m = 0.005;
		final double avgDist = prov.range.middle();
		return avgErrAt10m * avgDist / 10.;
	}
}
