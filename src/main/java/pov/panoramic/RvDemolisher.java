/*
 * Runs one demolition pass for a panoramic station and stores the flattened result as patch images
 * and depth buffers. demoFromOctree calls three stages in order. stage1 resets state, builds a
 * Z-resolution mask of the pixels flagged by touching volumes, and fills m_vOpProjections with one
 * projection per touching volume. stage2 projects octrees through each of those frustums on the
 * GPU. stage3 draws the pixel records into the destination photo and depth buffer, resizes them to
 * each resolution, registers them as patch resources and writes them to the patch folder. The
 * stages share m_vOpProjections, m_eSuccess, the mask descriptor and the depth source.
 */
package pov.panoramic;

import app.deitem.RvDEItem;

import demolition.RvDemoManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import notifications.IRvNotifProgress;

import octree.RvOctreeContext;
import octree.RvTanBasedNodeScorer;

import pov.LocImageType;
import pov.RvLocator;

import resource.IOwner;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.ResourceManager;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvSegmentationItem;

import tuples.Matrices;
import tuples.Points;

import util.RvTranslation;
import util.RvUtilFile;
import util.images.ImageFileExt;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

public class RvDemolisher extends RvProjector
{
	/**
	 * Source depth buffer given through setSourceDB; freeFrom sets it back to null.
	 */
	private RvDepthBufferPano m_dbSource;
	/**
	 * Descriptor of the 16-bit grey mask made by createMaskZ and filled by getMask; null before
	 * createMaskZ and after freeFrom.
	 */
	@Nullable private ImageDescriptor m_desPreviewMaskZ;

	public final static Path PATCH_SUBDIR = Paths.get("PATCHED_STATIONS");

	public ImageDescriptor getMaskPatchZDes() { return m_desPreviewMaskZ; }

	public void setMaskPatchZDes(@Nullable ImageDescriptor desPreviewMaskZ) { m_desPreviewMaskZ = desPreviewMaskZ; }

	/**
	 * Looks the descriptor up in the default ResourceManager each call, and returns null while no
	 * descriptor is set.
	 */
	@Nullable public ImageResource getMaskPatchZ() {
		return getMaskPatchZDes() == null ? null : ResourceManager.DEFAULT.getImage(getMaskPatchZDes()); }

	/**
	 * True selects the Z-resolution patch depth buffer; false selects the high-resolution one.
	 */
	public RvDepthBufferPano getDepthPatch(boolean bZ) {
		return getDB(bZ ? LocImageType.Z_RES_DEPTH_PATCH : LocImageType.HIGH_RES_DEPTH_PATCH); }

	@Nullable protected RvDepthBufferPano getDB(LocImageType type) {
		return getPackPano().getDepthBufferNow(type, this); }

	@Override public RvDepthBufferPano getDepthSource() { return m_dbSource; }

	/**
	 * Accepts null and returns true in every case.
	 */
	public boolean setDepthSource(@Nullable RvDepthBufferPano dbSource) {
		m_dbSource = dbSource;
		return true;
	}

	public RvDemolisher(@NotNull RvPanoResourcePack pack) { super(pack); }

	/**
	 * Marks initialisation as failed and flags the locator's demolition as dirty before the base
	 * clear, so the next run starts from a fresh init.
	 */
	@Override public void clear()
	{
		setInitSuccess(false);

		RvLocator locator = getLocator();
		if (locator != null) locator.setDirtyDemo();

		super.clear();
	}

	@Override public void clearPatches(boolean bLocToo)
	{
		// Releases this object's own mask and depth source before the base class clears the
		// patches.
		freeFrom(this);
		super.clearPatches(bLocToo);
	}

	@Override protected boolean createMaskZ()
	{
		// Each side is capped at the Z2 canvas depth-buffer size, so a depth buffer smaller than
		// Z2 keeps its own size; USHORT_GRAY stores samples from 0 to 65535, which holds the value
		// 65000 written by getMask.
		final Dimension dimZ = new Dimension();
		dimZ.width = Math.min(m_dimDB.width, CanvasDimensions.Z2.getWidthDB());
		dimZ.height = Math.min(m_dimDB.height, CanvasDimensions.Z2.getHeightDB());
		BufferedImage imgIRGB = new BufferedImage(dimZ.width, dimZ.height, BufferedImage.TYPE_USHORT_GRAY);
		ImageResource res = ResourceManager.DEFAULT.getImage(imgIRGB);
		setMaskPatchZDes(res.getDescriptor());
		return true;
	}

	public errorCodes demoFromOctree(RvDepthBufferPano srcDepthBuffer, @NotNull IRvNotifProgress notif)
	{
		// Stays UNKNOWN when stage1 fails or finds no touching volume, because those paths return
		// without assigning it.
		m_eSuccess = errorCodes.UNKNOWN;

		Rvlog.logger.debug("Starting an OCL demolition...");
		setStationIndex(0);
		final long timeStart = System.currentTimeMillis();

		//> Temporary owner registered on the locator, linked to the lifetime of keepAlive:
		final Object keepAlive = new Object();
		// The owner's lifetime is tied to keepAlive, and this local variable keeps it reachable
		// for the whole call; the owner is freed from the locator only on the path that runs
		// stages 2 and 3.
		final IOwner<RvDepthBufferPano> owner = IOwner.garbageLinked(keepAlive);
		getLocator().addOwner(owner);

		errorCodes exitCode = stage1(srcDepthBuffer, notif);

		// A successful stage1 with an empty projection list returns SUCCESS here without
		// projecting, drawing or saving anything.
		if ((exitCode == errorCodes.SUCCESS) && !m_vOpProjections.isEmpty())
		{
			exitCode = stage2(notif);
			final errorCodes endResult = stage3(notif, timeStart, exitCode);
			getLocator().freeFrom(owner);
			return m_eSuccess = endResult;
		}
		else return exitCode;
	}

	private errorCodes stage1(RvDepthBufferPano srcDepthBuffer, @NotNull IRvNotifProgress notif)
	{
		clear();
		if (!getDemoMan().createVolBuffers())
		{
			notif.accept(-1.f, RvTranslation.getString("RvLocatorDemolitionInfo.volumeParamError"));
			return errorCodes.VOLUME_PARAMS;
		}

		notif.accept(1.f, RvTranslation.getString("RvLocatorDemolitionInfo.initOCL"));
		errorCodes exitCode = initResources(srcDepthBuffer);

		notif.accept(2.f, RvTranslation.getString("RvLocatorDemolitionInfo.selectingPoints"));
		// A null code from initResources together with a failed init becomes OCL_NOT_READY; any
		// other code that is not SUCCESS passes through unchanged and no mask is built.
		if (!isInitSuccess() && (exitCode == null))
		{
			exitCode = errorCodes.OCL_NOT_READY;
		}
		else if (exitCode == errorCodes.SUCCESS)
		{
			//> Create the mask from touching volume(s):
			exitCode = getMask(notif);
		}

		// Scorers are created only after a successful mask; every failure reports progress 101
		// with no message.
		if (exitCode == errorCodes.SUCCESS)
		{
			createScorers();
			if (m_vOpProjections.isEmpty()) notif.accept(101.f, RvTranslation.getString("RvLocatorDemolitionInfo.alreadyDone"));
		}
		else notif.accept(101.f, null);

		return exitCode;
	}

	private errorCodes stage2(@NotNull IRvNotifProgress notif)
	{
		errorCodes exitCode = errorCodes.SUCCESS;
		notif.accept(10.f, String.format(RvTranslation.getString("RvLocatorDemolitionInfo.volumeNSurN"), 1, m_vOpProjections.size()));

		// f also advances for frustums that are skipped, so each frustum keeps its own slice of
		// the progress range.
		int f = 0; final int numFrustums = m_vOpProjections.size();
		for (RvProjectionOperation opScorer : m_vOpProjections)
		{
			//> Estimate points projected if we can... or at least 100K
			final Points.Point2d fov = opScorer.getScorer().getFOV();
			// A scorer with no FOV is reported and skipped, and the exit code stays SUCCESS.
			if (fov == null) {
				notif.addError("Unhandled FOV scorer: " + opScorer.getScorer());
				++f;
				continue;
			}
			// thetaPixel is the angle one pixel covers at one metre. For example, fov 1.0 by 0.5
			// radians with a pixel size of 0.001 gives about 1000 × 500 = 500,000 pixels, and any
			// estimate below 100,000 is raised to it. DEMO_PATCH doubles the count.
			final double thetaPixel = 2 * Math.atan(getPixelSize1MeterAway() / 2.);
			long nPixelsPerFrustum = Math.max((long) (fov.x / thetaPixel * fov.y / thetaPixel), 100_000);
			if (getDemoMan().getActiveCampProjType() == RvDemoManager.OctreeProjectionType.DEMO_PATCH) nPixelsPerFrustum *= 2;

			Rvlog.logger.debug(String.format("GPU frustum %d:", f+1));
			try
			{
				// Each frustum gets a 70/numFrustums share of the range that starts at 10. With 2
				// frustums, the second frustum at sub-progress 50 reports 10 + 35 + 0.35 × 50 =
				// 62.5.
				final float fFrustStart = 70.f * f / numFrustums;
				// Copied into a final local because the lambda cannot capture the changing f.
				final int numFrust = f;
				final IRvNotifProgress notifSub = notif.createSub((fProg, s) -> {
					final Float fProgNew = (fProg == null) ? null
							: 10.f + fFrustStart + (0.7f / numFrustums) * fProg;
					final String sNew = (s == null) ? null : String.format(RvTranslation.getString("RvLocatorDemolitionInfo.VolumeNsurNS"), numFrust+1, numFrustums, s);
					notif.accept(fProgNew, sNew);
				});

				final errorCodes res = projectOctreesToCanvasOCL(opScorer, notifSub, nPixelsPerFrustum);
				// The first result other than SUCCESS ends the loop. An exception sets PROJECTION
				// but the loop goes on to the next frustum.
				if (res != errorCodes.SUCCESS)
				{
					exitCode = res;
					break;
				}
			}
			catch (Exception ex)
			{
				notif.addError("calculateIndirectionsUsingGPU failed. " + Rvlog.toString(ex));
				exitCode = errorCodes.PROJECTION;
			}

			++f;
		}

		return exitCode;
	}

	private errorCodes stage3(@NotNull IRvNotifProgress notif, long timeStart, errorCodes exitCode)
	{
		//> 3) Cast preview onto destination image:

		BufferedImage imgPatch = null;
		RvDepthBufferPano dbPatch = null;
		if (exitCode == errorCodes.SUCCESS)
		{
			notif.accept(82.f, RvTranslation.getString("RvLocatorDemolitionInfo.flattening"));

			// Both the destination photo and the destination depth buffer must be loaded; if
			// either is missing the stage reports UNPREPARED.
			imgPatch = getPhotoDest().tryToLoadNow();
			dbPatch = getDbDest();
			if ((imgPatch == null) || (dbPatch == null))
			{
				notif.addError("The source image/DB were not ready to project with OCL: " +
						imgPatch + ", " + dbPatch);
				exitCode = errorCodes.UNPREPARED;
			}
		}

		// Don't forget to erase buffers:
		releaseRecordListBuffer();

		// The record list buffer has already been released on every path; drawPixelRecords then
		// writes into dbPatch and imgPatch.
		if (exitCode == errorCodes.SUCCESS)
		{
			exitCode = drawPixelRecords(dbPatch, imgPatch, notif);
			notif.accept(88.f, RvTranslation.getString("RvLocatorDemolitionInfo.shrinking"));
		}
		// Runs on every path, before any resizing starts.
		releaseBuffers();
		if (exitCode == errorCodes.SUCCESS) exitCode = setPatchResources(dbPatch, imgPatch, notif);

		// On failure: progress goes to -1, an error is added unless the code is SKIPPED, and the
		// state is cleared.
		if (exitCode != errorCodes.SUCCESS)
		{
			notif.accept(-1.f, null);
			if (exitCode != errorCodes.SKIPPED) notif.addError("demoFromOctree failed!");
			clear();
		}

		exitCode = onFinishedProjection(exitCode);
		// onFinishedProjection may change the code, and an abort requested meanwhile turns SUCCESS
		// into ABORT.
		if (getDemoMan().isAborting() && (exitCode == errorCodes.SUCCESS)) exitCode = errorCodes.ABORT;

		final long timeEnd = System.currentTimeMillis();
		final String timeSpan = String.format("%.1fs", (timeEnd - timeStart) / 1000.f);
		Rvlog.logger.debug("GPU computation & drawing done in " + timeSpan + ".");

		if (exitCode == errorCodes.SUCCESS)
		{
			notif.accept(90.f, RvTranslation.getString("RvLocatorDemolitionInfo.saving"));
			final ImageFileExt ext = ImageFileExt.JPG;
			// Patches are saved as JPG, and the demolition is marked clean only if every
			// resolution was written.
			exitCode = savePatchesToFolder(ext);
			if (exitCode == errorCodes.SUCCESS) getPackPano().setCleanDemo();

			notif.accept(100.f, RvTranslation.getString("RvLocatorDemolitionInfo.done"));
		}

		// SUCCESS and SKIPPED both finish writing; any other code clears the patches together with
		// the locator data.
		if ((exitCode == errorCodes.SUCCESS) || (exitCode == errorCodes.SKIPPED)) getPackPano().onFinishedWriting();
		else clearPatches(true);

		return m_eSuccess = exitCode;
	}

	private errorCodes setPatchResources(RvDepthBufferPano dbPatch, BufferedImage imgPatch,
										 @NotNull IRvNotifProgress notif)
	{
		final LocImageType typeImageZ = getPackPano().getFirstType(LocImageType.Z_RES_COLOR, LocImageType.Z_RES_BW);
		final LocImageType typeImage = getPackPano().getFirstType(LocImageType.HIGH_RES_COLOR, LocImageType.HIGH_RES_BW);

		// Abort is checked between the resizes, and ABORT is returned before any resource is
		// registered.
		if (getDemoMan().isAborting()) return errorCodes.ABORT;
		//> Initialize the new data right here:
		final BufferedImage imgPatchZ = getPackPano().resizeToType(imgPatch, typeImageZ, 0);
		if (getDemoMan().isAborting()) return errorCodes.ABORT;
		imgPatch = getPackPano().resizeToType(imgPatch, typeImage, 0);
		if (getDemoMan().isAborting()) return errorCodes.ABORT;
		final RvDepthBufferPano dbPatchZ = getPackPano().resizeToType(dbPatch, LocImageType.Z_RES_DEPTH);
		if (getDemoMan().isAborting()) return errorCodes.ABORT;
		// The Z2 depth buffer is resized from the Z buffer, not from the full-resolution one.
		final RvDepthBufferPano dbPatchZ2 = getPackPano().resizeToType(dbPatchZ, LocImageType.Z2_RES_DEPTH);

		// Only DEMO_PATCH and DEMO_HQ_FLATTEN store resources; other types log an error but still
		// return SUCCESS.
		switch (getDemoMan().getActiveCampProjType()) {
			//> Patched images/DBs
			case DEMO_PATCH:
			case DEMO_HQ_FLATTEN:
				getPackPano().setResource(LocImageType.HIGH_RES_DEPTH_PATCH, dbPatch);
				getPackPano().setResource(LocImageType.Z_RES_DEPTH_PATCH, dbPatchZ);
				getPackPano().setResource(LocImageType.Z2_RES_DEPTH_PATCH, dbPatchZ2);
				getPackPano().setResource(LocImageType.HIGH_RES_COLOR_PATCH, imgPatch, null);
				getPackPano().setResource(LocImageType.Z_RES_COLOR_PATCH, imgPatchZ, null);
				break;
			default:
				notif.addError("setPatchResources not possible for " + getDemoMan().getActiveCampProjType());
		}
		return errorCodes.SUCCESS;
	}

	/**
	 * Returns true at the first unique item that lies within the touch radius of the locator.
	 */
	public boolean touchesAnyVols()
	{
		final float fRadius = getDemoMan().getTouchRadius();
		final RvLocator loc = getLocator();
		for (RvDEItem volume : getDemoMan().itemListUnique()) {
			if (loc.isTouching(volume, fRadius)) return true;
		}
		return false;
	}

	@Override public void createScorers()
	{
		m_vOpProjections = new ArrayList<>();

		final Matrices.Mat4d mtxLocToCommon = getLocator().getMatImageToCommon();
		final Points.Point3d eyeCommon = new Points.Point3d();
		// The eye starts at the origin and is moved by the image-to-common matrix; it stays at the
		// origin when there is no matrix.
		if (mtxLocToCommon != null) mtxLocToCommon.transform(eyeCommon);

		final float fRadius = getDemoMan().getTouchRadius();
		final RvLocator loc = getLocator();
		final List<RvOctreeContext> vOctreeSites = getOctreeContexts(false);
		final List<RvOctreeContext> vOctreeConstructions = getOctreeContexts(true);
		for (RvDEItem item : getDemoMan().itemListUnique())
		{
			// Only items within the touch radius get a scorer, which matches the test in
			// touchesAnyVols.
			if (!loc.isTouching(item, fRadius)) continue;

			final RvTanBasedNodeScorer scorerCommon = getScorerForRegion(item, eyeCommon, getPixelSize1MeterAway());
			if (scorerCommon != null)
			{
				// Segmentation items project construction octrees with id -2; all other items
				// project site octrees with the locator's id.
				final boolean bConstruct = (item instanceof RvSegmentationItem);
				final List<RvOctreeContext> vOctrees = bConstruct ? vOctreeConstructions : vOctreeSites;
				RvProjectionOperation opProjection = new RvProjectionOperation(scorerCommon, vOctrees,
						bConstruct ? -2 : loc.id());
				m_vOpProjections.add(opProjection);
			}
		}

		Rvlog.logger.debug(m_vOpProjections.size() + " volume(s) affect locator " + getPackPano());
	}

	/** Generate what pixels definitely need to be flattened, from touching volumes */
	private errorCodes getMask(@NotNull IRvNotifProgress notif)
	{
		final errorCodes code = getFlagMaskOCL(notif);
		if (code != errorCodes.SUCCESS) return code;

		notif.accept(10.f, RvTranslation.getString("RvLocatorDemolitionInfo.creatingMask"));

		// Grab the last location buffer data from GPU:
		if (!getGPUManager().receiveBuffer(m_rvbDepthFlags, true)) return errorCodes.DL_BUFFERS;

		if (getMaskPatchZDes() == null) return errorCodes.UNPREPARED;

		BufferedImage imgMask = getMaskPatchZ().tryToLoadNow();
		// One factor is used for both rows and columns. For example, a depth width of 8000 and a
		// mask width of 2000 give scale 4, so mask pixel (10, 3) reads index 12 × 8000 + 40.
		final float scale = (float) m_dimDB.width / (float) imgMask.getWidth();

		for (int j = 0; j < imgMask.getHeight(); j++)
		{
			for (int i = 0; i < imgMask.getWidth(); i++)
			{
				final int index = (int) (scale * j) * m_dimDB.width + (int) (i * scale);
				final float maskFlag = m_rvbDepthFlags.getBuffer().get(index);
				// A zero or infinite flag gives 0; any other value, including NaN, gives 65000.
				final int val = (maskFlag != 0.f && maskFlag != Float.POSITIVE_INFINITY && maskFlag != Float.NEGATIVE_INFINITY) ? 65000 : 0;
				imgMask.getRaster().setSample(i, j, 0, val);
			}
		}

		getLocator().getPackPano().setMaskZPatch(getMaskPatchZ().tryToLoadNow());
		return errorCodes.SUCCESS;
	}

	/**
	 * Drops the depth source, frees the mask from the owner, clears its descriptor, then frees the
	 * base class's resources.
	 */
	@Override public void freeFrom(IOwner<BufferedImage> owner)
	{
		//noinspection VariableNotUsedInsideIf
		if (m_dbSource != null) m_dbSource = null;
		if (getMaskPatchZDes() != null) {
			getMaskPatchZ().freeFrom(owner);
			setMaskPatchZDes(null);
		}
		super.freeFrom(owner);
	}

	@Override public ImageResource getColorDest() { return null; }

	@Override protected boolean setSourceDB(RvDepthBufferPano dbSource) {
		return setDepthSource(dbSource);
	}

	public errorCodes savePatchesToFolder(ImageFileExt ext) {
		return savePatchesToFolder(ext, ensurePatchFolderExists());
	}

	public errorCodes savePatchesToFolder(ImageFileExt ext, Path folderImg)
	{
		// A null folder means ensurePatchFolderExists could not create it.
		if (folderImg == null) return errorCodes.WRITE_FAILED;

		final CanvasDimensions[] dims = { CanvasDimensions.ORIG, CanvasDimensions.Z, CanvasDimensions.Z2 };
		errorCodes code = errorCodes.SUCCESS;

		// A failed resolution sets WRITE_FAILED but the later ones are still written; an abort
		// returns at once.
		for (CanvasDimensions dim : dims)
		{
			if (getDemoMan().isAborting()) return errorCodes.ABORT;

			if (!writePatchPair(folderImg, dim, ext)) {
				Rvlog.logger.error("Failed to write: " + dim + " image into " + folderImg);
				code = errorCodes.WRITE_FAILED;
			}
		}

		return code;
	}

	public Path ensurePatchFolderExists()
	{
		final Path folderImg = getPackPano().getPatchDir();
		if (!RvUtilFile.ensureFolderExists(folderImg))
		{
			Rvlog.logger.error("Could NOT generate path " + folderImg);
			return null;
		}
		return folderImg;
	}

	protected boolean writePatchPair(Path folderImg, CanvasDimensions dim, ImageFileExt ext)
	{
		if (getDemoMan().isAborting()) return false;

		final long start = System.currentTimeMillis();

		//depth
		final boolean bSuccessDepth =
				getPackPano().saveResourcePair(LocImageType.HIGH_RES_DEPTH_PATCH.setDim(dim), ext);

		if (getDemoMan().isAborting()) return false;

		//image
		final boolean bSuccessColor = (dim == CanvasDimensions.Z2) ||
				getPackPano().saveResourcePair(LocImageType.HIGH_RES_COLOR_PATCH.setDim(dim), ext);

		final int duration = (int) (Rvlog.getTimeSpan_seconds(start) * 1000);
		Rvlog.logger.debug(String.format("Saved %s pair in %dms", dim.name(), duration));
		return bSuccessColor && bSuccessDepth;
	}

	/**
	 * Collisions are switched off for this projector.
	 */
	public boolean doCollisions() { return false; }
}
