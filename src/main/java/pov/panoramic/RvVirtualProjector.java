package pov.panoramic;

import com.jogamp.opencl.CLMemory;

import gpu.computing.RvKernel;

import java.awt.image.BufferedImage;

import notifications.IRvNotifProgress;

import octree.RvEyeBasedNodeScorer;

import pov.RvLocator;

import resource.ImageResource;
import resource.ResourceManager;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.RvTranslation;
import util.images.ImageFileExt;
import util.logging.Rvlog;

/** \brief A {@link RvProjector} that can create virtual pictures.
 * 
 */
public class RvVirtualProjector  extends RvProjector {

	public static final String DEF_VIRTUAL_NAME = "VIRTUAL";
	public static final ImageFileExt DEF_VIRTUAL_TYPE= ImageFileExt.PNG;
	
	/**
	 * Always null: a virtual station has no source depth buffer, only the destination set by
	 * createVirtualCanvasses.
	 */
	@Override
	public RvDepthBufferPano getDepthSource() { return null; }

	/**
	 * Always refuses and stores nothing, so a virtual projector keeps no source depth buffer.
	 */
	@Override
	protected boolean setSourceDB(RvDepthBufferPano dbSource_) {
		return false;
	}

	
	
	/**
	 * The locator pack is created incomplete. A null matrix is passed on as is; virtualFromOctree
	 * replaces a null matrix with identity.
	 */
	public RvVirtualProjector(@Nullable Matrices.Mat4d matFrustumToCommon_) {
		super( RvLocator.createIncompletePanoLoc().getPackPano());
		setMatFrustumToCommon(matFrustumToCommon_);
	}
	   
	/** \brief Builds secondary objects for a virtual station.
	 * @param imageSize_	: desired image size. If null, it will be defaulted to {@link RvDepthBuffer.ImageSize#defaultDim}.
	 * Any virtual station requires a color destination and a depth buffer to record pixel records.
	 */
	public void createVirtualCanvasses(RvDepthBuffer.ImageSize imageSize_) {
		if (imageSize_ == null)
			imageSize_ = RvDepthBuffer.ImageSize.defaultDim;
		
		//The image resource
		final BufferedImage imgIRGB = new BufferedImage(imageSize_.getWidth(), imageSize_.getHeight(),
			BufferedImage.TYPE_INT_ARGB);

		final ImageResource resImg = ResourceManager.DEFAULT.getImage(imgIRGB);
		setPhotoDest(resImg);
		
		//The depth buffer for PixelRecords.
		setDbDest(RvDepthBufferPano.createSameSizeDepth(imgIRGB));
		calcOutputDims();
	}

	
	/** \brief Creates a virtual station.
	 * @param matFrustumToCommon_	: frustum to common transformation, identity if null.
	 * @param imageSize_	: desired image size, defaulted if null.
	 * @param notif_	: progress notifier.
	 * @return the resulting error code.
	 */
	public synchronized errorCodes virtualFromOctree(
		Matrices.Mat4d matFrustumToCommon_,
		RvDepthBuffer.ImageSize imageSize_,
		@NotNull IRvNotifProgress notif_) {
				
		//We reset the status and default the transformation matrix.
		m_eSuccess = errorCodes.UNKNOWN;
		long timeStart = System.currentTimeMillis();
		errorCodes eSuccess = errorCodes.SUCCESS;
		
		if (matFrustumToCommon_ == null) {
			matFrustumToCommon_ = new Matrices.Mat4d();
			matFrustumToCommon_.setIdentity();
		}

		
		/* We prepare the canvasses and initialize OCL kernels for a standard operation.
		 */
		createVirtualCanvasses(imageSize_);
		notif_.accept(0f, RvTranslation.getString("RvLocatorDemolitionInfo.preparingKernel"));
		errorCodes res = this.init(matFrustumToCommon_);
		// One work item per depth-buffer pixel, e.g. 1000 x 500 gives 500000. The kernel also gets
		// iCanvasSize as an argument, separately from globalWorkSize.
		int iCanvasSize = m_dimDB.width * m_dimDB.height;
		final int globalWorkSize = getGPUManager().correctGlobalSize(m_kernelFlatten, iCanvasSize);

		if (res != errorCodes.SUCCESS)
			eSuccess = res;
		 
		//We create local CL buffers.
		try {			
			if (eSuccess == errorCodes.SUCCESS) {
				m_rvbDepthFlags = getGPUManager().createFloatBuffer(
					1, RvKernel.CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE);
				RvKernel kernelInitRecordCanvas = getGPUManager().getKernel("initRecordCanvas");
				kernelInitRecordCanvas.rewind();
				kernelInitRecordCanvas.putArg(m_rvbPixelRecords)
					.putArg(iCanvasSize);
				kernelInitRecordCanvas.runKernel(0, globalWorkSize, 0);
			}
			// Early exit path: buffers are released here too, because the common releaseBuffers
			// call below is not reached.
			if (m_rvbDepthFlags == null
			|| eSuccess != errorCodes.SUCCESS) {
				releaseBuffers();
				if (eSuccess == errorCodes.SUCCESS)
					eSuccess = errorCodes.OCL_KERNEL_ERROR;
				notif_.addError("virtualFromOctree failed.");
				m_eSuccess = eSuccess;
				return eSuccess;
			}
			
			//We deduce the octree eye and build the node scorer.
			Points.Point3d eyeCommon = new Points.Point3d(matFrustumToCommon_.m03,	matFrustumToCommon_.m13, matFrustumToCommon_.m23);
			RvEyeBasedNodeScorer scorerCommon = new RvEyeBasedNodeScorer(eyeCommon, null, getPixelSize1MeterAway());

			notif_.accept(10f, RvTranslation.getString("RvLocatorDemolitionInfo.flattening"));
			
			//The number of points to project, from the field of view and the pixel angle.
			Points.Point2d fov = scorerCommon.getFOV();
			// Angle covered by one pixel one meter away. It is in radians, so fov must be in
			// radians too.
			double thetaPixel = Math.atan(getPixelSize1MeterAway());
			// Pixel count over the field of view, e.g. fov 1.0 x 0.5 rad with pixel size 0.001
			// gives about 1000 x 500 = 500000 points.
			long numPoints = (long) (fov.x / thetaPixel * fov.y / thetaPixel);
			RvProjectionOperation opProjection = new RvProjectionOperation(
				scorerCommon, getOctreeContexts(false), -1);
			IRvNotifProgress notifSub = notif_.createSub( (Float fProg_, String s_) -> {
				// Maps sub-progress 0..100 into 10..80 (0 -> 10, 100 -> 80), matching the 10 and
				// 80 steps around it. A null progress stays null.
				Float fProgNew = fProg_ == null? null : fProg_.floatValue() * 0.7f + 10f;
				notif_.accept(fProgNew, s_);	
			});
			res = projectOctreesToCanvasOCL(opProjection, notifSub, numPoints);
			if (res != errorCodes.SUCCESS)
				eSuccess = res;
			
		} catch (Exception ex) {
			Rvlog.logger.error("kernelInitRecordCanvas failed. " +ex.getMessage()+"\n"+Rvlog.toString(ex));
			eSuccess = errorCodes.OCL_KERNEL_ERROR;
		}

		
		/* We draw pixel records.
		 * 
		 */
		notif_.accept( 80f, RvTranslation.getString("RvLocatorDemolitionInfo.tournament"));
		if (eSuccess == errorCodes.SUCCESS) 
			eSuccess = drawPixelRecords(getDepthDest(), getPhotoDest().tryToLoadNow(), notif_);			

		/* We release buffers.
		 * 
		 */
		releaseBuffers();


		if (eSuccess == errorCodes.SUCCESS) {
			long timeEnd = System.currentTimeMillis();
			Rvlog.logger.debug(String.format("Virtual station completed in %.1fs.", (timeEnd - timeStart) / 1000f ));				
			notif_.accept( 100f, RvTranslation.getString("RvLocatorDemolitionInfo.done"));				
		} else
			notif_.addError("virtualFromOctree failed.");

		// m_eSuccess stays UNKNOWN while the run is in progress and is set when the run ends.
		m_eSuccess = eSuccess;
		return m_eSuccess;
	}
}
