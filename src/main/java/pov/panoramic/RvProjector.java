/*
 * Projects octree point clouds into a panoramic canvas on the GPU through OpenCL, for the locator
 * held in a resource pack. initResources makes a blank destination depth buffer and an ARGB photo
 * the same size, then init compiles the "ClashDemo" program and allocates the record list,
 * per-pixel record and matrix buffers. createScorers builds one projection operation per
 * demolition item that touches the locator. getFlagMaskOCL fills the per-pixel depth flags, and
 * projectOctreesToCanvasOCL walks each octree, packing 20-byte point records that are flushed
 * through the flatten kernel. drawPixelRecords then turns the pixel records into depth and colour
 * images downloaded on the host, and the GPU buffers kept in fields are shared by all these steps
 * until releaseBuffers frees them.
 */
package pov.panoramic;

import static java.awt.Color.BLACK;
import static java.awt.Color.CYAN;
import static java.awt.Color.GRAY;
import static java.awt.Color.GREEN;
import static java.awt.Color.PINK;
import static java.awt.Color.RED;
import static java.awt.Color.YELLOW;
import static java.lang.Float.NEGATIVE_INFINITY;
import static java.lang.Float.POSITIVE_INFINITY;
import static java.lang.Float.isNaN;
import static java.lang.String.format;
import static pov.LocImageType.HIGH_RES_DEPTH_PATCH;
import static util.geom.RvUtilGeom.axisY;
import static util.geom.RvUtilGeom.createViewMatrix;
import static util.geom.RvUtilGeom.vecteurUnitaire;

import algo.IRvRegion;
import algo.primitives.RvFrustum;

import app.deitem.RvDEItem;
import app.project.RvProjectManager;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLMemory.Mem;
import com.jogamp.opencl.CLProgram;

import demolition.RvDemoManager;

import gpu.computing.RvGPUManager;
import gpu.computing.RvGPUManager.RVBuffException;
import gpu.computing.RvGPUManager.RvBuffer;
import gpu.computing.RvKernel;
import gpu.computing.RvKernel.CLType;

import io.project.IRvProject;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import notifications.IRvNotifProgress;

import octree.IRvNodeScorer;
import octree.IRvNodeScorer.ScoringMethod;
import octree.RvEyeBasedNodeScorer;
import octree.RvFrustumBasedNodeScorer;
import octree.RvOctreeContext;
import octree.RvOctreeHistogram;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import octree.RvTanBasedNodeScorer;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.RvOCLException;

import resource.IOwner;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.Resource;
import resource.ResourceManager;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvSegmentationItem;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

import lorranix.RegionContainer;

/**
 * As an IOwner<BufferedImage> it keeps the destination photo and depth buffer; freeFrom drops both
 * and stillNeedsData reports whether a run has stored a result.
 */
public abstract class RvProjector implements IOwner<BufferedImage> {
	/**
	 * Search range used when filling blank pixels from their neighbors.
	 * The bigger this range, the bigger the processing needed.
	 */
	private final static int s_blankPixelsSearchRange = 3;
	
	/**
	 * Ratio of neighbors without info allowed when filling a blank pixel.
	 */
	private final static float s_ratioNoInfoNeighborsMaxAllowed = .5f;
	
	/**
	 * Ratio of neighbors without info above which a pixel is deleted.
	 */
	private final static float s_ratioNoInfoNeighborsDelete = .9f;
	
	/**
	 * Set by init from the locator's image-to-common matrix. updateLocMatrices uses it as the
	 * rightmost factor, so frustum coordinates are first taken to common coordinates.
	 */
	@Nullable
	private Mat4d m_matFrustumToCommon;
	
	public abstract RvDepthBufferPano getDepthSource();
	
	/**
	 * Written by setPixelSize1MeterAway during init and handed to every scorer in createScorers,
	 * so scorers built before init get the default 0.
	 */
	private double m_dPixelSize1MeterAway;
	
	/**
	 * Index of the station in the station list; -1 for a virtual locator.
	 */
	private int m_stationIndex = -10;
	
	/**
	 * Delegates to the resource pack, which answers for the same locator returned by getLocator.
	 */
	protected LocatorSourceDescriptor describe(LocImageType e) {
		return getPackPano().describe(e);
	}
	
	// The destination buffers.
	
	private boolean m_bInitSuccess = false;
	
	/**
	 * A blank copy of the source made in initResources. The same object is also stored in the pack
	 * under HIGH_RES_DEPTH_PATCH, so both places refer to one buffer.
	 */
	@Nullable
	private RvDepthBufferPano m_dbDest;	
	
	/**
	 * @return A pseudo photo-realistic view of the clash.
	 */
	public ImageDescriptor getColorDestDes() {
		return getPhotoDestDes();
	}
	
	public ImageResource getColorDest() {
		return getPhotoDest();
	}
	
	/**
	 * @return Panoramic map of intersecting depth information that was demolished from the source DB. 
	 */
	public RvDepthBufferPano getDepthDest() {
		return getDbDest();
	}
	
	public errorCodes getSuccess() {
		return this.m_eSuccess;
	}
	
	public RvGPUManager getGPUManager() {
		return this.m_hGPUManager;
	}
	
	public RvDemoManager getDemoMan() {
		return m_hDemoMan;
	}

	public boolean isInitSuccess() {
		return m_bInitSuccess;
	}

	public void setInitSuccess(boolean bInitSuccess) {
		this.m_bInitSuccess = bInitSuccess;
	}

	public double getPixelSize1MeterAway() {
		return m_dPixelSize1MeterAway;
	}
	
	public ImageDescriptor getPhotoDestDes() {
		return m_photoDest;
	}
	
	@Nullable
	public ImageResource getPhotoDest() {
		// The descriptor is resolved through ResourceManager.DEFAULT on every call; null when no
		// photo descriptor is set.
		return m_photoDest == null ? null : ResourceManager.DEFAULT.getImage(m_photoDest);
	}
	
	public void setPhotoDestDes(ImageDescriptor photoDest) {
		this.m_photoDest = photoDest;
	}
	
	public void setPhotoDest(@Nullable ImageResource photoDest) {
		// Only the descriptor is kept, not the resource; passing null clears it.
		setPhotoDestDes(photoDest == null ? null : photoDest.getDescriptor());
	}
	
	@Nullable
	public RvDepthBufferPano getDbDest() {
		return m_dbDest;
	}
	
	public void setDbDest(@Nullable RvDepthBufferPano dbDest) {
		this.m_dbDest = dbDest;
	}
	
	/**
	 * Matrix from frustum to common coordinates.<br> 
	 */
	@Nullable
	public Mat4d getMatFrustumToCommon() {return m_matFrustumToCommon;}
		
	public void setMatFrustumToCommon(@Nullable Mat4d matFrustumToCommon) {m_matFrustumToCommon = matFrustumToCommon;}
	
	public int getStationIndex() {
		return m_stationIndex;
	}
	
	public void setStationIndex(int stationIndex) {
		m_stationIndex = stationIndex;
	}
	
	/**
	 * Station name.
	 */
	public void setName(String nameStation) {
		getLocator().setName(nameStation);
	}
	
	/**
	 * Station name.
	 */
	public String getName() {
		return getLocator().getName();
	}
	
	/**
	 * If the last run completed with no errors.
	 */
	public boolean succeeded() {
		// m_eSuccess starts as UNKNOWN, so this stays false until a run stores SUCCESS.
		if (m_eSuccess == errorCodes.SUCCESS) return true;
		return false;
	}

	/**
	 * The scoring schemes for each volume to participate in this location. 
	 */
	public List<RvProjectionOperation> getOpScorers() {
		// Returns the live list, which createScorers replaces with a new list on each call.
		return m_vOpProjections;
	}
	
	@NotNull
	public RvPanoResourcePack getPackPano() {
		return m_pack;
	}
	
	/**
	 * @return the locator associated with the resource pack.
	 */
	@NotNull
	public RvLocator getLocator() {
		return getPackPano().getLocator();
	}

	/**
	 * For either virtual or survey image.
	 * @param pack
	 */
	public RvProjector(@NotNull RvPanoResourcePack pack) {
		// All three come from requireNonNull, so a missing manager or pack throws a
		// NullPointerException here, and the getters below can rely on them.
		this.m_hGPUManager = Objects.requireNonNull(RvGPUManager.getInstance());
		this.m_hDemoMan = Objects.requireNonNull(RvDemoManager.getInstance());
		this.m_pack = Objects.requireNonNull(pack);
	}
	
	/**
	 * Clear everything in the resource pack (including pack/data in locator).
	 */
	protected void clear()
	{
		// The flag is cleared before anything is freed, so isInitSuccess already reports false
		// while patches and buffers are being released.
		setInitSuccess(false);
		
		// Passing true lets the pack clear its own patches as well.
		clearPatches(true);
		releaseBuffers();
	}
	
	/**
	 * Only remove patches/output
	 * @param bLocToo If the level above is also to be affected.
	 */
	protected void clearPatches(boolean bLocToo) {
		// The pack cannot be null after the constructor, so only bLocToo decides; with false this
		// method does nothing.
		if (getPackPano() != null && bLocToo)
			getPackPano().clearPatches(false);
	}
	
	/**
	 * Releases all buffers allocated for this demo.
	 */
	protected void releaseBuffers()
	{
		// Frees the five GPU buffers owned by this projector. The demo manager's shared buffers
		// (matrices, station list, draw and volume params) are not touched.
		m_rvbFrustumToOctree = getGPUManager().releaseBuffer(m_rvbFrustumToOctree);
		m_rvbOctreeToFrustum  = getGPUManager().releaseBuffer(m_rvbOctreeToFrustum);
		releaseRecordListBuffer();
		m_rvbPixelRecords = getGPUManager().releaseBuffer(m_rvbPixelRecords);
		m_rvbDepthFlags = getGPUManager().releaseBuffer(m_rvbDepthFlags);
	}
	
	/**
	 * Releases m_rvbRecordList only.
	 */
	protected void releaseRecordListBuffer()
	{
		m_rvbRecordList = getGPUManager().releaseBuffer(m_rvbRecordList);
 	}
	
	/**
	 * The destination photo.
	 */
	@Nullable
	private ImageDescriptor m_photoDest;
	
	@NotNull
	protected Dimension m_dimDB = new Dimension();
	
	@NotNull
	private final RvGPUManager m_hGPUManager;

	@NotNull
	private final RvDemoManager m_hDemoMan;
	
	/**
	 * Number of bins of the point histogram.
	 */
	private final static int BIN_COUNT = 50;
			
	@NotNull
	private final RvPanoResourcePack m_pack;
	
	/**
	 * All projection operations for this locator.</br>
	 * Populated by createScorers().
	 */
	protected List<RvProjectionOperation> m_vOpProjections = new ArrayList<>();
	
	/**
	 * Success state of the last run.
	 */
	protected errorCodes m_eSuccess = errorCodes.UNKNOWN;
		
	/** 
	 * Sets the source, creates the destination buffers and initializes the GPU resources.
	 */
	protected errorCodes initResources(@Nullable RvDepthBufferPano dbSource) {
		// Cleared first so that an early return at any step below leaves the projector marked as
		// not initialised.
		setInitSuccess(false);
				
		// Returns before the source is touched when OpenCL is not ready.
		if (!getGPUManager().isReady()) {
			return errorCodes.OCL_NOT_READY;
		}
				
		// Set the source.
		setSourceDB(dbSource);
				
		// setSourceDB above is still called with a null source, so the subclass sees the null
		// before this check returns UNPREPARED.
		if (dbSource == null) {
			Rvlog.logger.error("initDemo: dbSource didn't exist");
			return errorCodes.UNPREPARED;
		}

		// Create the destination.
		RvDepthBufferPano dbPatch = dbSource.getBlankCopy();
		// The destination must be set before calcOutputDims, which reads its size through
		// getDepthDest.
		setDbDest(dbPatch);
		// On that side, the locator patches also have a DB so the above isn't enough.
		getPackPano().setResource(HIGH_RES_DEPTH_PATCH, dbPatch, false);
		
		// Create image with the dimensions of sourceSpace.
		calcOutputDims();
		// m_dimDB was just taken from the destination depth buffer, so the photo and the depth
		// patch share one pixel grid.
		BufferedImage imgPatch = new BufferedImage(m_dimDB.width, m_dimDB.height, BufferedImage.TYPE_INT_ARGB);
		// Only the descriptor is kept; getPhotoDest resolves it back to an image resource on
		// demand.
		ImageDescriptor des = ImageDescriptor.create(imgPatch);
		setPhotoDestDes(des);
		
		// The default returns false and the result is ignored here; subclasses may override it to
		// shape a mask after the source is set.
		createMaskZ();
	
		// Compile the program and allocate the buffers.
		return init(getLocator().getMatImageToCommon());
	}

	/**
	 * Ensures that source DB is valid.
	 * @param dbSource
	 */
	protected abstract boolean setSourceDB(@Nullable RvDepthBufferPano dbSource); 
	
	/**
	 * Should only be called right after setting the source DB.
	 * Will ensure that the shape of the mask matches.
	 */
	protected boolean createMaskZ() {
		// Default for projectors that need no Z mask.
		return false;
	}
	
	/**
	 * Sets the output dimensions from the destination depth buffer.
	 */
	protected void calcOutputDims() {
		// Requires a destination depth buffer; initResources calls it right after setDbDest.
		m_dimDB.width = getDepthDest().getWidth();
		m_dimDB.height = getDepthDest().getHeight();
	}

	/**
	 * Setup and compile program.
	 */
	protected errorCodes init(Mat4d matFrustumToCommon) {
		
		// Stored first because updateLocMatrices reads it later for every octree.
		setMatFrustumToCommon(matFrustumToCommon);
		
		// When recompilation is forced, the cached program is dropped so compileProgram below
		// builds it again.
		if (RvGPUManager.isRecompileForced()) {
			getGPUManager().releaseProgram();
		}
				
		// Logged at error level, before any allocation made by this method.
		Rvlog.logger.error("OCL memory allocated currently: " + RvUtil.readableByteSize(getGPUManager().getAllocatedBytes()));
							
		// Returns COMPILE_FAILED when the program cannot be built. Only the flatten kernel is kept
		// in a field; the other kernels are looked up each time they are used.
		CLProgram program = getGPUManager().compileProgram("ClashDemo");
		if (program == null) {
			Rvlog.logger.error("ClashDemo program failed to compile.");
			return errorCodes.COMPILE_FAILED;
		}
		
		m_kernelFlatten = getGPUManager().getKernel("flattenPixelRecords");
		if (m_kernelFlatten == null) {
			Rvlog.logger.error("flattenPixelRecords kernel NOT found!");
			return errorCodes.COMPILE_FAILED;
		}
		
		// The shared matrix buffer and the draw parameters for the active projection type belong
		// to the demo manager; if either fails, this returns CREATE_BUFFERS.
		if (!getDemoMan().createMatrixBuffer())
			return errorCodes.CREATE_BUFFERS;
		
		if (!getDemoMan().uploadOCLDrawParams(getDemoMan().getActiveCampProjType()))
			return errorCodes.CREATE_BUFFERS;
		
		// Uses the canvas width set by calcOutputDims, so the output size must be known before
		// init runs.
		setPixelSize1MeterAway(m_dimDB.width);
		
		// Allocate the record, pixel record and matrix buffers.
		{
			// Despite its name, this is the destination buffer, the same one whose size fed
			// m_dimDB.
			RvDepthBufferPano dbSrc = getDepthDest();
			
			if (dbSrc == null) {
				Rvlog.logger.error("Demolition init: Depth buffer doesn't exist.");
				return errorCodes.UNPREPARED;
			}
			
			/** Pixels in zbuffer */
			int canvasSize = dbSrc.getWidth() * dbSrc.getHeight();
			// A destination with no pixels cannot hold per-pixel records.
			if (canvasSize <= 0) {
				Rvlog.logger.error("Demolition init: Invalid Depth patch.");
				return errorCodes.UNPREPARED;
			}
			
			/**
			 * The number of bytes allowed for the record list.
			 */
			final int allocBytes = (int) Math.min(getGPUManager().getDevice().getMaxMemAllocSize() / 4f, 2.6786182E08f);
				
			/**
			 * Number of records fitting allocation limitation (20 bytes per record).
			 */
			int numRecords = allocBytes / 20;
			
			/** Number of launches. */
			int numChunks = getGPUManager().correctGlobalSize(m_kernelFlatten, numRecords/m_chunkSize);
			
			// Rounded down to whole chunks of m_chunkSize. With allocBytes 267861824: 13393091
			// records, 837068 chunks, then back to 13393088 records, unless correctGlobalSize
			// changes the chunk count for the kernel.
			numRecords = numChunks * m_chunkSize;

			try {
				// Each record is 20 bytes, the x, y, z floats plus colour and id ints written by
				// streamPoint. Pixel records take 28 bytes for each canvas pixel and are both read
				// and written by the kernels.
				m_rvbRecordList = getGPUManager().createStructBuffer(numRecords, 20, Mem.READ_ONLY);
				m_rvbPixelRecords = getGPUManager().createStructBuffer(canvasSize, 28, Mem.READ_WRITE);
				
				Rvlog.logger.debug("OCL memory allocated so far: " + RvUtil.readableByteSize(getGPUManager().getAllocatedBytes()));
			} catch (Exception ex) {
				// Any buffer allocated before the failure stays referenced in its field until
				// releaseBuffers runs.
				Rvlog.logger.error("Demolition init() allocation failed. " + ex.getMessage() +
						"\ncanvas: " + canvasSize + "\nallocBytes: " + allocBytes + "\nnumRecords: " + numRecords +
						"\nnumChunks: " + numChunks);
				Rvlog.logger.error(Rvlog.toString(ex));
				return errorCodes.CREATE_BUFFERS;
			}
			
			try {
				// Both matrix buffers start with a null matrix and are filled for each octree by
				// updateLocMatrices before any kernel reads them.
				m_rvbFrustumToOctree = getGPUManager().createMatrixBuffer((Mat4f)null);
				m_rvbOctreeToFrustum = getGPUManager().createMatrixBuffer((Mat4f)null);
			} catch (RVBuffException e) {
				Rvlog.logger.error("createMatrixBuffer failed: " + e.getMessage() + "\nCould not allocate empty IDENTITY placeholders.");
				Rvlog.logger.error(Rvlog.toString(e));
				return errorCodes.CREATE_BUFFERS;
			}
		}
		
		// An abort here returns with the buffers still allocated and the init flag still false.
		if (getDemoMan().isAborting()) {
			return errorCodes.ABORT;
		}
		
		setInitSuccess(true);
		
		return errorCodes.SUCCESS;
	}
	
	/**
	 * Takes the project and the data-to-destination matrix from the octree context.
	 */
	private errorCodes updateLocMatrices(RvOctreeContext context) {
		return updateLocMatrices(context.getProject(), context.getMatrixDataToDest());
	}
	
	/**
	 * The product applies right to left: a frustum point goes to common coordinates, then to
	 * project data coordinates, then to the destination octree. getFlagMaskOCL calls this with a
	 * null data-to-destination matrix.
	 */
	private errorCodes updateLocMatrices(IRvProject proj, Mat4d mtxDataToDestOctree) {
		// Update the FrustumToOctree matrix.
		// FrustumToCommon CommonToData DataToDest
		Mat4f matFrustumToDestOctree = new Mat4f(RvMatrixTransformation.prod(mtxDataToDestOctree, proj.getMatCommonToData(false), getMatFrustumToCommon()));
		return updateLocMatrices(matFrustumToDestOctree);
	}
	
	private errorCodes updateLocMatrices(Mat4f matFrustumToDestOctree)
	{
		Mat4f matOctreeToFrustum = null;
		
		try
		{
			// The inverse is computed before any buffer is written, so a singular matrix fails
			// before either GPU buffer changes.
			matOctreeToFrustum = RvMatrixTransformation.invert(matFrustumToDestOctree);
			
			// Both host copies are overwritten first and then sent. A failed send throws into the
			// catch below, so any failure returns CREATE_BUFFERS.
			getGPUManager().overwriteMatrixBuffer(m_rvbFrustumToOctree, matFrustumToDestOctree);
			getGPUManager().overwriteMatrixBuffer(m_rvbOctreeToFrustum, matOctreeToFrustum);
			if (!getGPUManager().sendBuffer(m_rvbFrustumToOctree, false))
			{
				throw new RvOCLException("sendBuffer F2C failed.", errorCodes.EXCEPTION);
			}
			
			if (!getGPUManager().sendBuffer(m_rvbOctreeToFrustum, false))
			{
				throw new RvOCLException("sendBuffer C2F failed.", errorCodes.EXCEPTION);
			}
		}
		catch (Exception ex)
		{			
			// The message shows the frustum-to-common matrix, not the combined matrix that was
			// inverted.
			Rvlog.logger.error("rvbMtx/rvbMtxInv failed. " +
					ex.getMessage() + "\nF2C matrix: " +
					getMatFrustumToCommon() +
					"\nC2F matrix: " +
					matOctreeToFrustum +
					"\nF2C buffer: " +
					m_rvbFrustumToOctree +
					"\nC2F buffer: " +
					m_rvbOctreeToFrustum);
			Rvlog.logger.error(Rvlog.toString(ex));
			return errorCodes.CREATE_BUFFERS;
		}		

		return errorCodes.SUCCESS;
	}
	
	/**
	 * One pixel spans a full turn divided by the width; the chord at one metre is 2·tan(angle/2).
	 * A width of 3600 gives 0.1° per pixel, about 0.001745 m. A width of 0 gives an infinite
	 * angle, and the result is NaN.
	 */
	public static float computePixelSize1MeterAway(int iDepthW) {
		double angleFormedByOnePixel = 2 * StrictMath.PI / iDepthW; // in pano units (between 0 and 2pi)
		
		return (float) (2f * Math.tan(angleFormedByOnePixel / 2d));
	}
	
	/**
	 * The raw value is divided by the density of the active projection type's draw parameters, so
	 * a density of 2 halves it. With no active type the raw value is kept. It returns the stored
	 * value.
	 */
	public double setPixelSize1MeterAway(int iDepthW) {
		
		m_dPixelSize1MeterAway = computePixelSize1MeterAway(iDepthW);
		
		RvDemoManager.OctreeProjectionType projType = getDemoMan().getActiveCampProjType();
		if (projType != null) {
			m_dPixelSize1MeterAway = getPixelSize1MeterAway() / getDemoMan().getDrawParams(projType).getDensity();
		}
		
		return getPixelSize1MeterAway();
	}
	
	/**
	 * @param region
	 * @param eyeCommon
	 * @param pixelDimensionAt1meterDistance
	 * @return null if the region should not be intersected with, a simple eye-based scorer if it has no info,<br> 
	 * or a panoramic-view mask frustum to minimize the number of points visible after intersection. 
	 */
	protected static RvTanBasedNodeScorer getScorerForRegion(IRvRegion region, Point3d eyeCommon, double pixelDimensionAt1meterDistance) {
		// Only RvDEItem regions get a frustum. An invalid bounding box returns null, and
		// createScorers then skips the item.
		if (region instanceof RvDEItem volden) {
			final RvBoundingBox bb = volden.getBoundingBox();
			if (!RvBoundingBox.isValid(bb)) {
				return null;
			}
			
			// Create a panoramic-view frustum that is as long (and wide) as the bb dimensions to minimize the number of points visible,
			// or use an eye-based-only scorer if unable to use a frustum scheme.
			
			final Point3d centerItem = bb.center();
			// A null matrix leaves the item's coordinates as they are, treating them as already
			// common.
			final Mat4d mtxItemToCommon = volden.getRelatedProject().getMatDataToCommon(false);
			
			final Point3d centerItemCommon = new Point3d(centerItem);
			if (mtxItemToCommon != null) mtxItemToCommon.transform(centerItemCommon);
			
			// The view matrix looks from the eye toward the box centre, with Y up; the corner test
			// below treats -z as the forward direction.
			final Vector3d dir = vecteurUnitaire(eyeCommon, centerItemCommon);
			final Mat4d mat = createViewMatrix(eyeCommon, axisY(), dir);
			
			// Determine the angle swept around the eye for the item viewed in panoramic mode.
			final Point2d maxAngles = new Point2d();
			// Each corner is taken to common coordinates and then into view space, modifying the
			// corner points returned by getCorners.
			for(Point3f P : bb.getCorners(false)) {
				if (mtxItemToCommon != null) mtxItemToCommon.transform(P);
				mat.transform(P);
				
				final Vector3d vP = new Vector3d(P);
				vP.normalize();
				
				// A corner at or behind the eye plane gives no usable angle, so the whole item
				// falls back to an eye-based scorer.
				if (P.z >= 0) {
					Rvlog.logger.error("getDemoBoundingFrustum Error determing angle spans. The eye is probably contained within the volume, will use an eye-based scorer.");
					return new RvEyeBasedNodeScorer(eyeCommon, null, pixelDimensionAt1meterDistance);
				}
				
				// These are the horizontal and vertical angles away from the -z axis. A corner at
				// (1, 0, -1) gives π/4, and doubling gives a symmetric span of π/2, or 90°. The
				// vertical span is capped at π.
				final Point2d sphP = new Point2d(Math.atan2(vP.x, -vP.z), Math.atan2(vP.y, -vP.z));
				
				maxAngles.x = Math.max(maxAngles.x, 2d*Math.abs(sphP.x));
				maxAngles.y = Math.max(maxAngles.y, Math.min(Math.PI, 2d*Math.abs(sphP.y)));
			}
			
			// 0.9·π is 162°. Past that on either axis, a frustum would cover nearly half the
			// sphere.
			double angleRatioThreshold = .9d;
			
			// Use an easy scorer if the panoramic frustum is too large.
			if (maxAngles.x > angleRatioThreshold * StrictMath.PI || maxAngles.y > angleRatioThreshold * StrictMath.PI) {
				return new RvEyeBasedNodeScorer(eyeCommon, null, pixelDimensionAt1meterDistance);
			}
			
			Rvlog.logger.debug(format("GPU frustum sector: Dtheta=%.1f°, DPhi=%.1f°", maxAngles.x * 180/StrictMath.PI, maxAngles.y * 180/StrictMath.PI));
			// Half-angles are used because the spans were doubled. Near and far distances are 0.1
			// and 600 in common units.
			RvFrustum frustum = new RvFrustum(eyeCommon, dir, axisY(), maxAngles.x/2, maxAngles.y/2, .1d, 600d);
					
			return new RvFrustumBasedNodeScorer(frustum, null, pixelDimensionAt1meterDistance, 0d, node -> false, ScoringMethod.PROJECT_BB_BERNARD);
		} else if (region instanceof IRvRegion) {
			return new RvEyeBasedNodeScorer(eyeCommon, null, pixelDimensionAt1meterDistance);
		} else {
			return null;
		}
	}
	
	/**
	 * Creates a list of scorers for every volume that touches the site.<br>
	 * Also assigns list to the field of the site.<br>
	 * <code>m_vOpProjections</code>
	 */
	public void createScorers() {
		// The list is rebuilt on every call, so scorers from an earlier call are dropped.
		m_vOpProjections = new ArrayList<>();
		Mat4d mtxLocToCommon = getLocator().getMatImageToCommon();
		final Point3d eyeCommon = new Point3d();
		// Transforming the origin gives the locator's position in common coordinates; with no
		// matrix, the eye stays at the origin.
		if (mtxLocToCommon != null) mtxLocToCommon.transform(eyeCommon);
		
		final float fRadius = getDemoMan().getTouchRadius();
		final RvLocator loc = getLocator();
		// Both context lists are fetched once and shared by every operation that uses them.
		List<RvOctreeContext> vOctreeSites = getOctreeContexts(false);
		List<RvOctreeContext> vOctreeConstructions = getOctreeContexts(true);
				
		for(RvDEItem volden : getDemoMan().itemListUnique()) {
			// Items beyond the demo manager's touch radius around the locator get no operation.
			if (!loc.isTouching(volden, fRadius)) continue;
			RvTanBasedNodeScorer scorerCommon = getScorerForRegion(volden, eyeCommon, getPixelSize1MeterAway());
			if (scorerCommon != null) {
				
				// List of octrees differs if scoring object is for segmentation volume or not
				boolean bConstruct = volden instanceof RvSegmentationItem;
				// Segmentation items are projected against their own octree contexts, and all
				// other items against the project octrees.
				List<RvOctreeContext> vOctrees = bConstruct ? vOctreeConstructions : vOctreeSites;
				
				// The station ID is -2 for segmentation items and the locator id otherwise;
				// walkAllOctrees passes it to updateLocEyeList.
				RvProjectionOperation opProjection = new RvProjectionOperation(scorerCommon, vOctrees, bConstruct ? -2 : loc.id());
				m_vOpProjections.add(opProjection);
			}
		}
		Rvlog.logger.debug(new StringBuilder(Integer.toString(m_vOpProjections.size())).append(" volume(s) affect locator ").append(getPackPano()).toString());
	}
	
	/**
	 * Calls RvLocator::onFinishedProjection(errorCodes)
	 */
	protected errorCodes onFinishedProjection(errorCodes code) {
		// The locator's return code is passed back unchanged.
		return getLocator().onFinishedProjection(code);
	}
	
	/**
	 * Runs the flatten kernel on the records currently in the record list.
	 */
	private synchronized errorCodes flattenPixels(int numPoints, IRvNotifProgress notif) {
					
		// With nothing recorded, it succeeds without touching the GPU.
		if (numPoints <= 0) {
			return errorCodes.SUCCESS;
		}
		
		// The first missing item sets the message. Only an abort changes the code; every other
		// missing item returns UNPREPARED after being reported to notif.
		errorCodes exitCode = errorCodes.UNPREPARED;
		String strError = "";
		
		if (getDemoMan() == null)
		{
			strError = "flattenPixels: DemoMan was null";
		}
		else if (getDemoMan().isAborting())
		{
			strError = "User aborted";
			exitCode = errorCodes.ABORT;
		}
		else if (m_numStations < 0)
		{
			// A negative count means updateLocEyeList did not build a station list.
			strError = "flattenPixels: No stations in site?";
		}
		else if (m_kernelFlatten == null)
		{
			strError = "flattenPixels: kernelFlatten was NULL.";
		}
		else if (m_rvbRecordList == null)
		{
			strError = "flattenPixels: RecordList was null";
		}
		else if (m_rvbDepthFlags == null)
		{
			strError = "flattenPixels: DepthFlags was null";
		}
		else if (m_rvbOctreeToFrustum == null)
		{
			strError = "flattenPixels: G2L was null";
		}
		else if (m_rvbPixelRecords == null)
		{
			strError = "flattenPixels: PixelRecords was null";
		}
		else if (getDemoMan().getStationList() == null)
		{
			strError = "flattenPixels: StationList was null";
		}
		else if (getDemoMan().getMatrices() == null)
		{
			strError = "flattenPixels: Matrices are null";
		}
		else if (getDemoMan().getDrawParamBuff() == null)
		{
			strError = "flattenPixels: DrawParam Buffer was null";
		}
		else if (getDemoMan().getDBQuality() == null)
		{
			strError = "flattenPixels: DB Quality was null";
		}
		else if (getDemoMan().getVolParams() == null) {
			strError = "flattenPixels: Vol. Params was null";
		}
		else
		{
			exitCode = errorCodes.SUCCESS;
		}
		
		if (exitCode != errorCodes.SUCCESS)
		{
			notif.addError(strError);
			return exitCode;
		}
		
		// The station list belongs to the demo manager and is bound as a kernel argument, not
		// copied.
		RvBuffer<FloatBuffer> stationList = getDemoMan().getStationList();
		
		RvOCLException exFinal = null;
		
		try
		{
			// Waits for the previous flatten launch before its arguments are reset and the record
			// list is sent again.
			m_kernelFlatten.finish();
		}
		catch (Exception ex)
		{
			exFinal = new RvOCLException("kernelFlatten finish failed: ", errorCodes.OCL_KERNEL_ERROR, ex);
		}
		
		if (exFinal == null)
		{
			try
			{
				// Perform the flattening of attributes.
				m_kernelFlatten.rewind();
				// The putArg order is the kernel's parameter order. numPoints and m_chunkSize tell
				// the kernel how much of the record list is valid and how it is split.
				m_kernelFlatten.putArg(m_rvbRecordList).putArg(numPoints).putArg(m_chunkSize).putArg(m_dimDB.width).putArg(m_dimDB.height).
				putArg(m_rvbDepthFlags).putArg(stationList).
				putArg(m_numStations).putArg(getStationIndex()).
				putArg(m_rvbOctreeToFrustum).putArg(getDemoMan().getMatrices()).putArg(m_rvbPixelRecords).putArg(getDemoMan().getDrawParamBuff()).
				putArg(getDemoMan().getDBQuality()).putArg(getDemoMan().getVolParams());
			}
			catch (Exception ex)
			{
				exFinal = new RvOCLException("kernelFlatten putArg's failed: ", errorCodes.OCL_KERNEL_ERROR, ex);
			}
		}
		
		// Rounded by correctGlobalSize for the kernel, so the launch can cover more work items
		// than numPoints.
		final int globalWorkSize = getGPUManager().correctGlobalSize(m_kernelFlatten, numPoints);
		
		if (exFinal == null) {
			try {
				if (getDemoMan().isAborting()) {
					// An abort noticed at this point returns SKIPPED rather than ABORT.
					return errorCodes.SKIPPED;
				}
				// The records are sent before the launch, so the kernel reads the points packed
				// since the last flush.
				if (!getGPUManager().sendBuffer(m_rvbRecordList)) {
					throw new Exception("sendBuffer RecordList failed.");
				}
				m_kernelFlatten.runKernel(0, globalWorkSize, 0, false);
			}
			catch (Exception ex)
			{
				exFinal = new RvOCLException("flattenPixels() failed: ", errorCodes.OCL_KERNEL_ERROR, ex);
			}
		}
		
		if (exFinal != null) {
			
			// On failure the message lists every buffer size and argument so a mismatch can be
			// seen in the report.
			strError = exFinal.getMessage() + "\nrecords: " + m_rvbRecordList.getSize() +
			"\nnumPoints: " + numPoints + "\nchunkSize: " + m_chunkSize + "\nW: " + m_dimDB.width + "\nH: " + m_dimDB.height +
			"\nDepthFlags: " + m_rvbDepthFlags.getSize() + "\nStationList: " + getDemoMan().getStationList().getSize() +
			"\nnumStations: " + m_numStations + "\nstationIndex: " + getStationIndex() +
			"\nG2L (16*4): " + m_rvbOctreeToFrustum.getSize() +
			"\nMatrices (132 per vol): " +
			getDemoMan().getMatrices().getSize() +
			"\nPixelRecords: " + m_rvbPixelRecords.getSize() + "\nDrawParam(): " + getDemoMan().getDrawParamBuff().getSize() +
			"\nDBQuality(): " + getDemoMan().getDBQuality().getSize() + "\nVolParams(): " + getDemoMan().getVolParams().getSize();
			notif.addException(strError, exFinal);
			// Returns the code carried by the exception, OCL_KERNEL_ERROR for every failure above.
			return exFinal.getErrorCode();
		}
		
		return errorCodes.SUCCESS;
	}
	
	/**
	 * Computes the depth flag mask on the GPU: selects the pixels intersecting the volume list, then smudges the mask.</br>
	 * Modifies m_rvbDepthFlags which is allocated here.</br>
	 * @param notif record errors, report progress
	 */
	protected synchronized errorCodes getFlagMaskOCL(@NotNull IRvNotifProgress notif) {
		// Both kernels are looked up on each call from the program compiled in init.
		RvKernel kernelSelect = getGPUManager().getKernel("selectPixelsIntersectingVolList2");
		RvKernel kernelSmudge = getGPUManager().getKernel("smudgeMask");
		
		// Failures default to MASK and are only logged here, not reported to notif.
		errorCodes code = errorCodes.MASK;
		String strError = "";
		if (getDemoMan() == null) {
			strError = "DemoMan was NULL.";
		}
		else if (getDemoMan().isAborting())
		{
			strError = "User aborted.";
			code = errorCodes.ABORT;
		}
		else if (kernelSelect == null) {
			strError = "kernelSelect was NULL.";
		}
		else if (kernelSmudge == null) {
			strError = "kernelSmudge was NULL.";
		}
		else if (m_rvbFrustumToOctree == null) {
			strError = "L2G was NULL.";
		}
		else if (getDemoMan().getVolParams() == null) {
			strError = "VolParams was NULL.";
		}
		else {
			code = errorCodes.SUCCESS;
		}
		
		if (code != errorCodes.SUCCESS) {
			Rvlog.logger.error("getFlagMaskOCL failed: " + strError);
			return code;
		}
		
		RvOCLException exFinal = null;
		
		RvDepthBufferPano db = getDepthDest();
		if (db == null) {
			notif.addError("getFlagMaskOCL has no depth buffer.");
			return errorCodes.UNPREPARED;
		}
		
		// Create depth buffer and send to GPU.
		final int depthW = db.getWidth();
		final int depthH = db.getHeight();
		final int numPixels = depthW * depthH;
		if (numPixels <= 0) {
			notif.addError("getFlagMaskOCL has empty depth buffer.");
			return errorCodes.UNPREPARED;
		}
		
		// The select kernel is launched over half the pixel count and the smudge kernel over all
		// of them; for 4000×2000, that is 4000000 and 8000000 work items before correctGlobalSize.
		final int globalHalfWorkSize = getGPUManager().correctGlobalSize(kernelSelect, numPixels / 2);
		final int globalWorkSize = getGPUManager().correctGlobalSize(kernelSmudge, numPixels);
										
		// Refresh the depth flag buffer now.
		m_rvbDepthFlags = getGPUManager().releaseBuffer(m_rvbDepthFlags);
		
		// The matrix buffer must hold 33 floats per project and volume.
		int numProjects = RvProjectManager.getCurrent().getProjects().size();
		// The shared matrix buffer must hold 33 floats for each project and each unique item; with
		// 2 projects and 3 items, that is 198. Any other size means it was built for another item
		// list.
		if (getDemoMan().getMatrices().getBuffer().capacity() != numProjects * getDemoMan().itemListUnique().size() * 33) {
			notif.addError("Matrix buffer incorrect size! Has it been recreated since last change in volume list?");
			return errorCodes.MASK;
		}
		
		// Fills the frustum/octree matrix buffers for the locator's own project, which the select
		// kernel reads.
		code = updateLocMatrices(getLocator().getRelatedProject(), null);
		if (code != errorCodes.SUCCESS) {
			notif.addError("getFlagMaskOCL matrix update failed.");
			return code;
		}
		RvBuffer<IntBuffer> rvbSrcDepth = null;
		try {
			// The destination depth image is uploaded read-only; the flag buffer gets one float
			// per pixel and is written by both kernels.
			BufferedImage imgDB = db.getData();
			rvbSrcDepth = getGPUManager().createImageBuffer(imgDB, Mem.READ_ONLY);
			m_rvbDepthFlags = getGPUManager().createFloatBuffer(numPixels, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE);
		} catch (Exception ex) {
			exFinal = new RvOCLException("getFlagMaskOCL() allocation failed: ", errorCodes.CREATE_BUFFERS, ex);
		}
		
		if (exFinal == null) {
			if (rvbSrcDepth == null) {
				exFinal = new RvOCLException("getFlagMaskOCL() SrcDepth is null: ", errorCodes.MASK);	
			}
			else if (m_rvbDepthFlags == null) {
				exFinal = new RvOCLException("getFlagMaskOCL() DepthFlags is null: ", errorCodes.MASK);
			}
		}
				
		if (exFinal == null) {
			try {
				kernelSelect.rewind();
				
				// Both kernels are given their arguments before either runs, so an argument
				// failure stops the pass before any kernel work starts.
				kernelSelect.putArg(m_rvbDepthFlags).putArg(m_rvbPixelRecords).putArg(rvbSrcDepth). 
				putArg(getDemoMan().getVolParams()).putArg(m_rvbFrustumToOctree).putArg(getDemoMan().getMatrices()).putArg(depthW).putArg(depthH);
				
				kernelSmudge.rewind();
				kernelSmudge.putArg(m_rvbDepthFlags).putArg(depthW).putArg(depthH);
			} catch (Exception ex) {
				exFinal = new RvOCLException("getFlagMaskOCL() set args failed: ", errorCodes.MASK, ex);
			}
		}
							
		if (exFinal == null) {
			try {
				// The volume parameters are sent right before the select kernel that reads them.
				kernelSelect.finish();
				if (!getGPUManager().sendBuffer(getDemoMan().getVolParams())) {
					exFinal = new RvOCLException("sendBuffer of VolParams failed.", errorCodes.OCL_KERNEL_ERROR);
				}
				else {
					kernelSelect.runKernel(0, globalHalfWorkSize, 0);
				}
			}
			catch (Exception ex)
			{
				exFinal = new RvOCLException("kernelSelect failed: ", errorCodes.OCL_KERNEL_ERROR, ex);
			}
		}
		
		if (exFinal == null)
		{
			try
			{
				// Smudge runs after select on the same flag buffer, spreading the mask that select
				// wrote.
				kernelSmudge.finish();
				kernelSmudge.runKernel(0, globalWorkSize, 0);
			}
			catch (Exception ex)
			{
				exFinal = new RvOCLException("kernelSmudge failed: ", errorCodes.OCL_KERNEL_ERROR, ex);
			}
		}
				
		// Any failure frees the flag buffer, so the mask from this call is not kept.
		if (exFinal != null) {
			code = exFinal.getErrorCode();
			strError = "-----------------------------------\n" + exFinal.getMessage() +
					"\nGlobalWorkSize: " + globalWorkSize +
					"\nHalfSize: " + globalHalfWorkSize +
					"\nDepthFlags: " + (m_rvbDepthFlags != null ? m_rvbDepthFlags.getSize() : "null") +
					"\nPixelRecords: " + (m_rvbPixelRecords != null ? m_rvbPixelRecords.getSize() : "null") +
					"\nL2G: " + (m_rvbFrustumToOctree != null ? m_rvbFrustumToOctree.getSize() : "null") +
					"\nVolParams: " + (getDemoMan().getVolParams() != null ? getDemoMan().getVolParams().getSize() : "null") +
					"\nSrcDepth: " + (rvbSrcDepth != null ? rvbSrcDepth.getSize() : "null") +
					"\nMatrices: " + getDemoMan().getMatrices().getSize() +
					"\nW: " + depthW +
					"\nH: " + depthH +
					"-----------------------------------" + Rvlog.toString(exFinal.getCause());
			notif.addError(strError);
			
			m_rvbDepthFlags = getGPUManager().releaseBuffer(m_rvbDepthFlags);
		}
					
		Rvlog.logger.debug("OCL flag mask completed.");
		
		// The uploaded depth image is released whatever the outcome.
		getGPUManager().releaseBuffer(rvbSrcDepth);
		return code;
	}
	
	/**
	 * Saves a colour-coded image of the given float buffer for debugging.
	 * @param rvbDest
	 * @param srcDepthBuffer
	 */
	public void drawColorsDebug(RvBuffer<FloatBuffer> rvbDest, RvDepthBufferPano srcDepthBuffer) {
		
		// Returns without drawing if the buffer cannot be read back.
		if (!getGPUManager().receiveBuffer(rvbDest, true)) return;
		
		final int depthW = srcDepthBuffer.getWidth();
		final int depthH = srcDepthBuffer.getHeight();
		
		BufferedImage depthMask = new BufferedImage(depthW, depthH, BufferedImage.TYPE_INT_ARGB);
		
		final FloatBuffer buffFloat = rvbDest.getBuffer();
		// Reads width×height floats, so the buffer must be at least the size of the given depth
		// buffer.
		for(int i = 0; i < depthW * depthH; ++i) {
			final float val = buffFloat.get(i);
			int row = i / depthW;
			int col = i % depthW;
			
			if (val == 0f) {
				depthMask.setRGB(col, row, BLACK.getRGB());
			} else if (val == POSITIVE_INFINITY) {
				depthMask.setRGB(col, row, CYAN.getRGB());
			} else if (val == NEGATIVE_INFINITY) {
				depthMask.setRGB(col, row, RED.getRGB());
			} else if (val > 0) {
				depthMask.setRGB(col, row, GREEN.getRGB());
			} else if (val < 0) {
				depthMask.setRGB(col, row, YELLOW.getRGB());
			} else if (isNaN(val)) {
				depthMask.setRGB(col, row, GRAY.getRGB());
			} else {
				depthMask.setRGB(col, row, PINK.getRGB());
			}
		}
		// Written to a fixed file name, so each call overwrites the previous image.
		RvUtilImage.saveImage(depthMask, RvGPUManager.OUTDIR + "/DEMO_MASK.png", ImageFileExt.PNG);
	}
	
	// Number of records per chunk handled by the flatten kernel.
	private int m_chunkSize = 16;
	
	/**
	 * Runs one projection operation: estimate the points, pack them into the record list while
	 * walking the octrees, and flush each full buffer through flattenPixels. m_chunkSize above is
	 * the chunk count passed to that kernel.
	 */
	protected final synchronized errorCodes projectOctreesToCanvasOCL(RvProjectionOperation opProjection,
			@NotNull IRvNotifProgress notif, long nPixelsToFill) {
		
		// Without the flatten kernel, every buffer held by the GPU manager is released before
		// returning COMPILE_FAILED.
		if (m_kernelFlatten == null) {
			getGPUManager().releaseBuffers(); 
			return errorCodes.COMPILE_FAILED;
		}
		
		// Estimate fraction of points within the frustum.
		RvOctreeHistogram hist = estimateFractionOfPointsInFrustum(opProjection, nPixelsToFill);
		
		// With no points over the threshold, the user is told through a -1 progress value; the
		// walk still runs.
		if (hist.getNumPointsFiltered() == 0) {					
			// Advise the user nothing could have been drawn.
			notif.accept(-1f, RvTranslation.getString("RvLocatorDemolitionInfo.noPointsAbove"));
		}
		
		// Record list used to flatten attributes by sending the points to the GPU.
		ByteBuffer buffRecords = m_rvbRecordList.getBuffer();
		// Writing starts at position 0; the flusher later reads the position as the number of
		// bytes filled.
		buffRecords.rewind();
		
		// Shared by every flush in this run so that progress adds up across octrees.
		AtomicLong numPointsSent = new AtomicLong(0);
		Supplier<errorCodes> cbStreamFlusher = getStreamFlusher(notif, hist, buffRecords, numPointsSent);
		
		// Handle all the octree nodes from each of the culprit octrees.
		errorCodes exitCode = walkAllOctrees(opProjection, cbStreamFlusher);
		if (exitCode != errorCodes.SUCCESS) {   // both abort and anything failed
			return exitCode;
		}		
		
		// The histogram is only an estimate; when more points are sent, progress stays at the 100
		// clamp.
		if (numPointsSent.get() > hist.getNumPointsFiltered()) {
			Rvlog.logger.warn("   GPU points sent/estimated mismatch: " + numPointsSent.get() + "/" + hist.getNumPointsFiltered());
		}
		
		// An abort raised during the last flush still turns a clean walk into ABORT.
		return !getDemoMan().isAborting() ? errorCodes.SUCCESS : errorCodes.ABORT;
	}

	private final Supplier<errorCodes> getStreamFlusher(@NotNull IRvNotifProgress notif, RvOctreeHistogram hist, ByteBuffer buffRecords, AtomicLong numPointsSent) {
		// A single flusher is shared by streamPoint, when the buffer fills, and by walkAllOctrees,
		// after each octree.
		return ( () -> {
			if (getDemoMan().isAborting()) {
				return errorCodes.ABORT;
			}
			
			// Send the buffered points to the GPU.
			int pos = buffRecords.position();
			// An empty buffer needs no launch.
			if (pos == 0) return errorCodes.SUCCESS;
			
			// Each record is 20 bytes, so a position of 400 means 20 points. Rewinding lets the
			// next points overwrite from the start.
			int numPointsI = pos / 20;
			buffRecords.rewind();
			
			long iPointsSent = numPointsSent.addAndGet(numPointsI);
			Rvlog.logger.debug("   GPU flatten " + numPointsI);
			// Progress as a percentage of the filtered estimate: 5000000 sent of 20000000 gives
			// 25.
			float fProg = RvUtil.clamp(100f * iPointsSent / hist.getNumPointsFiltered(), 0, 100);
			notif.accept(fProg,  new StringBuilder(Long.toString(iPointsSent)).append(RvTranslation.getString("RvLocatorDemolitionInfo.points")).toString());
			
			return flattenPixels(numPointsI, notif);
		});
	}
	
	/**
	 * @param buffRecords
	 * @param cbSendToOCL
	 * @param predPoint null if all points of a node should be streamed, otherwise only the points passing test() are streamed.
	 * @return a predicate that streams the points of a node.
	 */
	private final Predicate<RvOctreeNode> getNodeStreamer(ByteBuffer buffRecords, Supplier<errorCodes> cbSendToOCL, Predicate<IRvSpatialIndexingRecord> predPoint) {
		return (n -> {
			// The cast assumes point-cloud nodes and throws ClassCastException for any other node
			// type.
			RvPointCloudOctreeNode node = (RvPointCloudOctreeNode)n;
			if (predPoint == null) {
				for(IRvSpatialIndexingRecord rec : node) {
					streamPoint(buffRecords, cbSendToOCL, rec);			
				}		
			} else {
				for(IRvSpatialIndexingRecord rec : node) {
					if (predPoint.test(rec)) {
						streamPoint(buffRecords, cbSendToOCL, rec);
					}
				}		
			}
			
			// Each node's point cloud is unloaded right after its points are copied into the
			// record buffer. The predicate returns false once an abort is requested.
			node.unloadNodeEigenPointCloud();
			return !getDemoMan().isAborting();	
		});
	}
	
	private final void streamPoint(ByteBuffer buffRecords, Supplier<errorCodes> cbSendToOCL, IRvSpatialIndexingRecord recPt) {
		
		// Send points to GPU if buffer filled up.
		int pos = buffRecords.position();
		// Flushes when less than one 20-byte record fits. Since the capacity is a whole number of
		// records, this happens exactly when the buffer is full.
		if (buffRecords.capacity() - pos < 20) {
			errorCodes code = cbSendToOCL.get();
			if (code != errorCodes.SUCCESS) {
				// A failed flush sets the demo manager's abort and throws an unchecked exception,
				// since it is thrown from inside a lambda. That exception leaves the octree walk.
				getDemoMan().abort();
				String mess = code == errorCodes.ABORT ? "User aborted during sendToOCL." : ("sendToOCL failed/aborted while walking octree: " + code);
				throw new RvOCLException(mess, code);
			}
		}
		
		try {
			// The record layout is three coordinate floats, then colour and id ints, in the
			// buffer's byte order.
			buffRecords.putFloat(recPt.getX()).putFloat(recPt.getY()).putFloat(recPt.getZ()).putInt(recPt.getColor()).putInt(recPt.getId());
		} catch (Exception ex) {
			
			// Catch any buffer exceptions.
			throw new RvOCLException("calculateIndirectionsUsingGPU failed", errorCodes.CREATE_BUFFERS, ex);
		}
	}
	
	private final Predicate<RvOctreeNode> getPartaker(IRvNodeScorer scorerOctree, Predicate<RvOctreeNode> cbNodeStreamer) {
		// Rejected nodes are not streamed.
		return (node -> {
			// Only process the branch if it is worth exploring.  
			if (!scorerOctree.test(node)) return false;
			return cbNodeStreamer.test(node);
		});
	}
	
	private final errorCodes walkAllOctrees(RvProjectionOperation opProjection, Supplier<errorCodes> cbStreamFlusher) {
		// Stays null only when there are no octrees, which returns SUCCESS.
		errorCodes exitCode = null;
		
		// Iterate thru octrees only because they will have a different orientation / different position.
		for(RvOctreeContext context : opProjection.getOctrees()) {
			
			// The scorer is recomputed for each octree because each has its own orientation and
			// position.
			IRvNodeScorer scorerOctree = context.relativize(opProjection.getScorer());
			
			// Matrices and the eye list must be ready for this octree before any of its points are
			// flushed, since the flatten kernel reads both.
			exitCode = updateLocMatrices(context);
			if (exitCode != errorCodes.SUCCESS) break;
			
			exitCode = updateLocEyeList(context.getOctree(), opProjection.getStationID());
			if (exitCode != errorCodes.SUCCESS) break;
			
			/**
			 * Null predicate means streams all points from all nodes around.
			 */
			Predicate<RvOctreeNode> cbNodeStreamer = getNodeStreamer(m_rvbRecordList.getBuffer(), cbStreamFlusher, context.getPointPredicate(null));
			Predicate<RvOctreeNode> cbPartake = null;
			if (cbNodeStreamer != null) {
				cbPartake = getPartaker(scorerOctree, cbNodeStreamer);
			}
			
			if (cbNodeStreamer == null || cbPartake == null) {
				exitCode = errorCodes.PROJECTION;
			} else {
				exitCode = context.iterateOverNodes(cbPartake);
			}
			
			if (exitCode == errorCodes.SUCCESS && getDemoMan().isAborting()) {
				exitCode = errorCodes.ABORT;
			}
			
			// A failed or aborted walk frees every buffer owned by this projector before leaving
			// the loop.
			if (exitCode != errorCodes.SUCCESS) {
				Rvlog.logger.error("iterateOverNodes failed/aborted.");
				releaseBuffers();
				break;
			}
			
			// The remaining points are flushed before the next octree overwrites the shared matrix
			// and station buffers they depend on.
			exitCode = cbStreamFlusher.get();
			
			if (exitCode != errorCodes.SUCCESS) {
				Rvlog.logger.error("sendToGPU failed/aborted.");
				break;
			}
		}
		return exitCode == null ? errorCodes.SUCCESS : exitCode;
	}
	
	/**
	 * Get the octree contexts of the projects, or of the segmentation items if bConstruct.
	 */
	protected final List<RvOctreeContext> getOctreeContexts(boolean bConstruct) {
				
		// For projects, it returns the project manager's list; for segmentation items, it builds a
		// new list from the demo manager's containers.
		if (!bConstruct) {
			RvProjectManager projectManager =  RvProjectManager.getCurrent();
			return projectManager.getOctreesContexts();
		}
		else {
			List<RvOctreeContext> vContexts = new ArrayList<>();
			for(RegionContainer cont  : getDemoMan().getContList()) {
				if (cont.getRegion() instanceof RvSegmentationItem) {
					RvSegmentationItem item = (RvSegmentationItem)cont.getRegion();
					vContexts.add(item.getOctreeContext());
				}
			}
			return vContexts;
		}
	}
	
	private final errorCodes updateLocEyeList(RvPointCloudOctree octree, int iStationID) {
		// Determine GPU eye list using octree. 

		if (!getDemoMan().createStationPositions(octree, getLocator(), iStationID)) {
			// Forget all station information.
			m_numStations = 0;
			// On failure, the station count is zeroed and every buffer is freed.
			releaseBuffers();
			return errorCodes.CREATE_BUFFERS;
		}
		
		m_numStations = getDemoMan().getNumStations();
		
		// A negative count from the demo manager is reported as CREATE_BUFFERS, and flattenPixels
		// also refuses to run with it.
		if (m_numStations < 0)
		{
			Rvlog.logger.error("Incomplete station list of size: " + m_numStations);
			return errorCodes.CREATE_BUFFERS;
		}
		
		return errorCodes.SUCCESS;
	}
	
	/**
	 * Traverses the octrees to get a decent estimate of the number points inside the sub-frustum.
	 * @param opProjection
	 * @param nPixelsToFill
	 * @return a good estimate of the number of points below the accepted threshold
	 */
	private static RvOctreeHistogram estimateFractionOfPointsInFrustum(RvProjectionOperation opProjection, long nPixelsToFill) {		
		long startTime = System.currentTimeMillis();
		
		final IRvNodeScorer scorer = opProjection.getScorer();
		
		// Points requested per pixel depend on the scoring method.
		final int iFudgeFactor = scorer.getScoringMethod() == ScoringMethod.EYE_BASED ? 4 : 50;  
		List<RvOctreeContext> vOctrees = opProjection.getOctrees();
		
		// Requested points are the pixel count times 4 for eye-based scoring and 50 otherwise;
		// 1000000 pixels gives 4000000 or 50000000.
		long nPointsRequested = nPixelsToFill * iFudgeFactor;
		
					
		// Fills a BIN_COUNT-bin histogram of node scores over every octree of the operation.
		RvOctreeHistogram hist = new RvOctreeHistogram(BIN_COUNT, vOctrees);
		hist.compute(scorer);
		long endTime = System.currentTimeMillis();
		
		// With nothing accepted, the bin search is skipped and the histogram is returned as it is.
		if (hist.getNumPointsAccepted() == 0) {
			Rvlog.logger.error("No points in frustum for histogram.");
			return hist;
		}
		
		// The threshold bin is picked from the top so that about nPointsRequested points pass it.
		hist.computeBinFromTop(nPointsRequested);
		
		// Starting at 1 keeps the division below non-zero when the roots hold no points.
		double numPointsInRoots = 1d;
		for(RvOctreeContext octree : vOctrees) {
			numPointsInRoots += ((RvPointCloudOctreeNode)octree.getStartNode()).getNbEigenAndDescendantPoints();
		}
		
		// The share of all root and descendant points that pass the threshold, used only in the
		// log line.
		final double percentOfVisible = 100f * hist.getNumPointsFiltered() / numPointsInRoots;
									
		Rvlog.logger.info(format("%s: (%.1fM / %.1fM) %.1f%% passed threshold>=%.2f, %.1fM are visible... %dms spent guesstimating",
				scorer.getScoringMethod(), 
				hist.getNumPointsFiltered() / 1e6, 
				numPointsInRoots / 1e6, 
				percentOfVisible,
				hist.getBinF(),
				hist.getNumPointsAccepted() / 1e6, 
				endTime - startTime
				));
		
		return hist;
	}
	
	@Deprecated
	public final boolean isVirtual() {
		return getLocator().isVirtual();
	}
	
	/**
	 * @param depthBuffer
	 * @param imagePatch Must exist for DB to be successfully drawn.
	 * @param notif
	 */
	protected final synchronized errorCodes drawPixelRecords(RvDepthBufferPano depthBuffer, BufferedImage imagePatch, @NotNull IRvNotifProgress notif) {
		errorCodes exitCode = errorCodes.UNPREPARED;
		String strError = "";
		
		// The manager cannot be null after the constructor, but the checks below still cover it.
		RvDemoManager demoman = this.getDemoMan();
		
		if (demoman == null)
			strError = "NULL Demolition manager";
		else if (demoman.isAborting()) {
			strError = "User aborted";
			exitCode = errorCodes.ABORT;
		} else if (depthBuffer == null) {
			strError = "NULL depthBuffer";
		} else if (imagePatch == null) {
			strError = "NULL imagePatch";
		} else if (m_rvbPixelRecords == null) {
			strError = "NULL PixelRecords";
		} else if (m_rvbDepthFlags == null) {
			strError = "NULL DepthFlags";
		} else if (m_rvbFrustumToOctree == null) {
			strError = "NULL LocToGlobal";
		} else if (demoman.getDrawParamBuff() == null) {
			strError = "NULL DrawParams";
		} else if (demoman.getDBQuality() == null) {
			strError = "NULL DB Quality";
		} else if (isVirtual() != (getStationIndex() == -1)) {
			// A virtual locator must use station index -1, and a real one any other index.
			strError = "Invalid m_stationIndex=" + m_stationIndex;
		} else {
			exitCode = errorCodes.SUCCESS;
		}
		
		if (exitCode != errorCodes.SUCCESS) {
			notif.addError("drawPixelRecords not prepared: " + strError);
			return exitCode;
		}
				
		RvKernel knlDrawPixelRecords = null;
		RvBuffer<IntBuffer> rvbDepth = null;
		RvBuffer<IntBuffer> rvbImage = null;
		
		final int destDepthW = depthBuffer.getWidth();
		final int destDepthH = depthBuffer.getHeight();
			
		// When the kernel is missing, the code becomes COMPILE_FAILED; allocation below still
		// runs, but the launch is skipped.
		knlDrawPixelRecords = getGPUManager().getKernel("drawPixelRecords");
		if (knlDrawPixelRecords == null) {
			notif.addError("knlDrawPixelRecords is NULL");
			exitCode = errorCodes.COMPILE_FAILED;
		}
		
		// Create depth buffer and send to GPU.
		final int canvasSize = destDepthW * destDepthH;
		final int canvasWorkSize = getGPUManager().correctGlobalSize(knlDrawPixelRecords, canvasSize);
		
		try {
			// Two temporary output buffers of four unsigned bytes per pixel, only written by the
			// kernel.
			rvbDepth = getGPUManager().createIntBuffer(canvasSize, RvKernel.CLType.CL_UCHAR, 4, Mem.WRITE_ONLY);
			rvbImage = getGPUManager().createIntBuffer(canvasSize, RvKernel.CLType.CL_UCHAR, 4, Mem.WRITE_ONLY);
		} catch (Exception ex) {
			notif.addError("drawPixelRecords() allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			exitCode = errorCodes.CREATE_BUFFERS;
		}
		
		// The kernel runs only when every earlier step left SUCCESS.
		if (exitCode == errorCodes.SUCCESS) {
			try {
				knlDrawPixelRecords.rewind();
				knlDrawPixelRecords.putArg(rvbDepth).putArg(rvbImage).
				putArg(m_rvbPixelRecords).putArg(m_rvbDepthFlags).putArg(m_rvbFrustumToOctree).putArg(destDepthW).putArg(destDepthH).putArg(demoman.getDrawParamBuff()).
				putArg(demoman.getDBQuality()).putArg(getStationIndex());
				
				knlDrawPixelRecords.runKernel(0, canvasWorkSize, 0);
			} catch (Exception ex) {
				strError = "kernel knlDrawPixelRecords failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex) + "\n" +
						"canvasWorkSize: " + canvasWorkSize +
						"\nDB: " + rvbDepth.getSize() +
						"\nPhoto: " + rvbImage.getSize() +
						"\nPixelRecrods: " + m_rvbPixelRecords.getSize() +
						"\nFlags" + m_rvbDepthFlags.getSize() +
						"\nL2G: " + m_rvbFrustumToOctree.getSize() +
						"\nW:" + destDepthW +
						"\nH:" + destDepthH +
						"\nDrawParams: " + demoman.getDrawParamBuff().getSize() +
						"\nDB Quality: " + demoman.getDBQuality().getSize() +
						"\nStation Index: " + getStationIndex();
				notif.addError(strError + "\n\tSee logs for details.");
				Rvlog.logger.error(Rvlog.toString(ex));
				exitCode = errorCodes.OCL_KERNEL_ERROR;
			}
		}
		
		if (exitCode == errorCodes.SUCCESS) {
			
			Rvlog.logger.debug("Copying result patches from GPU.");
			try {
				// A missing depth image is only logged; the download is still attempted.
				BufferedImage imgDB = depthBuffer.getData();
				if (imgDB == null) {
					Rvlog.logger.error("Depth buffer is missing!");
				}
				
				getGPUManager().downloadImageBuffer(imgDB, rvbDepth);
				getGPUManager().downloadImageBuffer(imagePatch, rvbImage);
			} catch (Exception ex) {
				notif.addError("downloadImageBuffer failed: " + ex.getMessage() + "\n" + Rvlog.toString(ex));
				exitCode = errorCodes.DL_BUFFERS;
			}
		}
		
		// The two temporary buffers are always freed. The pixel records and flags stay for later
		// passes.
		getGPUManager().releaseBuffer(rvbDepth);		
		getGPUManager().releaseBuffer(rvbImage);
		
		return exitCode;
	}

	private final void fillBlankPixelsUsingGPU(BufferedImage depthBuffer, BufferedImage imageBuffer, int srcImageMargin)
	{
		// get references to the OpenCL and GPU services 
		RvGPUManager hGPUManager = RvGPUManager.getInstance();
		
		final int destDepthW = imageBuffer.getWidth();
		final int destDepthH = imageBuffer.getHeight();
		
		// get the compiled kernels from the program 
		RvKernel kernelSmudge = hGPUManager.getKernel("fillBlankPixelsFromNeighbors");
		final int globalWorkSize = hGPUManager.correctGlobalSize(kernelSmudge, destDepthW * destDepthH);
		
		RvBuffer<IntBuffer> rvbDest = null;
		RvBuffer<ByteBuffer> rvbSrcMask = null;
		
		try
		{
			rvbDest = getGPUManager().uploadImageBuffer(imageBuffer, Mem.READ_WRITE);
			rvbSrcMask = hGPUManager.createByteBuffer(globalWorkSize, CLType.CL_CHAR, 1, Mem.READ_ONLY);
		}
		catch (Exception ex)
		{
			Rvlog.logger.error("fillBlankPixelsUsingGPU allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			getGPUManager().releaseBuffer(rvbDest);
			getGPUManager().releaseBuffer(rvbSrcMask);
			return;
		}			
		
		final IntBuffer destBuff = rvbDest.getBuffer();
		final ByteBuffer srcMaskBuff = rvbSrcMask.getBuffer();
		try
		{
			// Mark the non-empty pixels in the source mask and send it to the GPU.
			for(int i = 0; i < destBuff.capacity(); ++i)
			{
				srcMaskBuff.put((byte)(destBuff.get() == 0 ? 0 : 1));
			}
			
			if (!hGPUManager.sendBuffer(rvbSrcMask, false))
				throw new Exception("sendBuffer of SrcMask failed.");
		}
		catch (Exception ex)
		{
			Rvlog.logger.error("destCLBuff write failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			getGPUManager().releaseBuffer(rvbSrcMask);
			getGPUManager().releaseBuffer(rvbDest);
			return;
		}
		
		try
		{
			kernelSmudge.rewind();
			kernelSmudge.putArg(rvbDest).putArg(rvbSrcMask).putArg(destDepthW).putArg(destDepthH).putArg(s_blankPixelsSearchRange).
			putArg(s_ratioNoInfoNeighborsMaxAllowed).putArg(s_ratioNoInfoNeighborsDelete);
			
			kernelSmudge.runKernel(0, globalWorkSize, 0);
			
			getGPUManager().downloadImageBuffer(imageBuffer, rvbDest);
		}
		catch (Exception ex)
		{
			Rvlog.logger.error("putArg failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			getGPUManager().releaseBuffer(rvbSrcMask);
			getGPUManager().releaseBuffer(rvbDest);
			return;
		}
		
		getGPUManager().releaseBuffer(rvbSrcMask);
		getGPUManager().releaseBuffer(rvbDest);
	}
	
	public void freeFrom(IOwner<BufferedImage> owner) {
		// The owner argument is ignored; both destinations are dropped.
		setPhotoDest(null);
		setDbDest(null);
	}

	@Override
	public boolean stillNeedsData(Resource<? extends BufferedImage> resource)
	{
		// Any stored result other than UNKNOWN, failure included, keeps the data; the resource
		// argument is not used.
		if (m_eSuccess != errorCodes.UNKNOWN) return true;
		return false;
	}
	
	/**
	 * Per-pixel depth flags, allocated by getFlagMaskOCL().
	 */
	protected RvBuffer<FloatBuffer> m_rvbDepthFlags;
	
	/**
	 * Per-pixel records of the canvas.<br>
	 */
	protected RvBuffer<ByteBuffer> m_rvbPixelRecords;
	
	/**
	 * Host buffer filled by streamPoint with 20-byte records and sent by flattenPixels;
	 * releaseRecordListBuffer can free it on its own.
	 */
	private RvBuffer<ByteBuffer> m_rvbRecordList;
	
	/**
	 * Matrix from frustum to destination octree coordinates, and its inverse.<br> 
	 **/
	private RvBuffer<FloatBuffer> m_rvbFrustumToOctree;
	private RvBuffer<FloatBuffer> m_rvbOctreeToFrustum;
	
	/**
	 * Set by updateLocEyeList for each octree and passed to the flatten kernel.
	 */
	private int m_numStations = 0;
	
	/** Kernel that flattens the point records into pixel records. */
	protected RvKernel m_kernelFlatten;
}
