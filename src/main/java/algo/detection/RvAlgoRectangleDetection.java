/*
 * Finds a rectangular flat item near a theoretical position in indexed point clouds, then reports
 * its fitted frame and size. autodetect is the entry point. It calls
 * generateBoundingRectangleDataFromSpatialIndex_twoSided, which collects points in a box around
 * the theoretical frame and builds depth histograms. That method locates a plane through
 * getLocalPlaneDataFromSpatialIndex_optimized and one of the calculateAsBuiltCartesianSystem
 * variants, then renders a texture and point buffer with createRectangleTextureAndPointBuffer.
 * autodetect then either segments that texture by grey level or grids the points lying close to
 * the plane, and in both cases fits a minimum bounding rectangle from the convex hull. The helper
 * object carries parameters in and results out, and its pointSetResults is replaced and filtered
 * along the way, so these calls depend on their order.
 */
package algo.detection;

import algo.gen.RvAlgo;
import algo.gen.RvAlgoConvexHull;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import app.project.RvProject;

import demolition.ClippingContainer;

import io.project.IRvProject;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.imageio.ImageIO;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvPointCloudOctreeNode;

import orys.orga.RvDUS;

import pov.RvLocator;

import resource.ResourceManager;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvMutable;
import util.RvUtilFile;
import util.gen.RvBoundingBox2D;
import util.gen.RvHistogram;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvColorHelper;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.pointcloud.RvPointCloudNormalCalculator;

import lorranix.RegionContainer;

/**
 * Holds only static methods and constants, so no state is kept between calls; all shared data
 * travels through the helper objects passed as arguments.
 */
public class RvAlgoRectangleDetection {

	/**************************************************************************************************************/
	public static final int LOCAL_PLANE_SEARCH_IN_HISTOGRAM_FIRST_FOUND					= 1;
	/**
	 * Strategy codes read from planeSearchInHistogramStrategy in
	 * getLocalPlaneDataFromSpatialIndex_optimized. BEST_FOUND takes the candidate from
	 * RvHistogram.getBestCandidateIndex with no density threshold. FIRST_FOUND, like any value not
	 * named in that switch, goes to the default branch.
	 */
	public static final int LOCAL_PLANE_SEARCH_IN_HISTOGRAM_BEST_FOUND 					= 2;
	/**
	 * Scans from the end index back toward a start widened by the search thickness. Unlike the
	 * other codes, it routes the plane fit to calculateAsBuiltCartesianSystem instead of the
	 * _LEGACY variant and fixes the histogram integral range at 20 bins.
	 */
	public static final int LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD			= 3;
	/**************************************************************************************************************/

	public static boolean resultRectangleIsCompliantWithTheoricRectangle(double theoricLengthU, double theoricLengthV, double resultLengthU, double resultLengthV, double structureComplianceDeltaMaxAllowed, RvMessageManager messageMgr) {
		// Sides are compared by size, not by axis, so a result turned a quarter turn still
		// matches: the shorter result side is held against the shorter theoretical side, and the
		// longer against the longer. Example: theoretical 0.4 by 0.6, result 0.62 by 0.38, ratio
		// 0.1. The deltas are 0.02 and 0.02 against limits of 0.04 and 0.06, so the result passes.
		double result_lMin = Math.min(resultLengthU, resultLengthV);
		double result_lMax = Math.max(resultLengthU, resultLengthV);
		double theoric_lMin = Math.min(theoricLengthU, theoricLengthV);
		double theoric_lMax = Math.max(theoricLengthU, theoricLengthV);
		double deltaLMin =  Math.abs(result_lMin - theoric_lMin);
		double deltaLMax =  Math.abs(result_lMax - theoric_lMax);
		// Each limit is the ratio times the matching theoretical side. A ratio of zero therefore
		// demands an exact match, and a zero theoretical side accepts only a zero result side.
		if (deltaLMin > structureComplianceDeltaMaxAllowed*theoric_lMin)
			return false;
		if (deltaLMax > structureComplianceDeltaMaxAllowed*theoric_lMax)
			return false;
		return true;
	}
	
	/**
	 * Runs the whole detection for one item and writes the outcome back into helper:
	 * detectedRectangleCartesian, detectedRectangleWidth and detectedRectangleHeight, and
	 * minimumBoundingRectangle. autodetectStatus becomes true only once a rectangle has been
	 * chosen. After the bounding step, each failure logs through messageMgr, marks any attached
	 * task done and returns. Progress is reported in three named steps when a task is attached.
	 */
	public static void autodetect(RvAlgoDetectionHelperRectangle2D helper, 
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes, int densityMinInHistogramSearch, 
			boolean bHighQuality, double precisionTextureWhenHighQuality,
			RvMessageManager messageMgr) {
		// Mask filtering is off for this call; both values are passed unchanged to the bounding
		// rectangle generation.
		boolean bFilteredWithMask = false;
		int mask = 0;
		//-------------------------------------------------------------------------
		Point3d searchCenter = helper.searchCenter;
		RvCartesianSystem theoricCartesian = helper.theoricCartesian;
		double areaThickness = helper.searchAreaThickness;
		double localNormalCalculationRadius = helper.localNormalCalculationRadius;
		double precisionScan = helper.resolutionScan;
		double initialCellSize = helper.gridInitialCellSize;
		double formNeighborhoodRange = helper.gridFormNeighborhoodRange;
		double colorIdentificationNeighborhoodRange = helper.colorIdentificationNeighborhoodRange;
		int ecartTypeRangeInGrid = helper.colorDeviationNeighborhoodRangeInGrid;
		int ecartColAccepte = helper.colorDeltaAllowed;
		int ecartTypeAccepte = helper.colorDeviationAllowed;
		double percentThreshold = helper.intensityAdjustPercentThreshold;
		double theoricLengthU = helper.theoricLengthU;
		double theoricLengthV = helper.theoricLengthV;
		double structureComplianceDeltaMaxAllowed = helper.structureComplianceDeltaMaxAllowed;
		//-------------------------------------------------------------------------
		boolean bSaveResults = helper.saveAlgoStepResults;
		Path algoResultDirectory = helper.algoResultPath;
		String algoResultPrefix = helper.algoResultPrefix; if (algoResultPrefix == null) algoResultPrefix = "";
		//-------------------------------------------------------------------------
		RvTask task = helper.attachedTask;
		RvLocator srcLocator = helper.srcLocator;
		boolean bRestrictedToSrcLocator = helper.restrictedToSrcLocator;
		// A size counts as fixed only when both theoretical lengths are non-zero. A fixed size
		// makes the rectangle fitters check compliance and report the theoretical lengths instead
		// of the measured ones.
		boolean bRectangleDimensionFixed = false;
		if (theoricLengthU != 0 && theoricLengthV != 0 ) {
			bRectangleDimensionFixed = true;
		}
		boolean bFilterOnColorConditions = false;
		if (colorIdentificationNeighborhoodRange != 0 && ecartTypeRangeInGrid != 0 && ecartColAccepte != 0 && ecartTypeAccepte != 0) {
			bFilterOnColorConditions = true;
		}
		//-------------------------------------------------------------------------
		helper.autodetectStatus = false;
		// Any missing required input stops the method silently, with no log and no task.done call,
		// leaving autodetectStatus false. A source locator is required only when the search is
		// restricted to it; spatial indexing helpers are required only when it is not.
		boolean bAbort = false;
		if (searchCenter == null) bAbort = true;
		if (precisionScan == 0) bAbort = true;
		if (initialCellSize == 0) bAbort = true;
		if (formNeighborhoodRange == 0) bAbort = true;
		if (localNormalCalculationRadius == 0) bAbort = true;
		if (areaThickness == 0) bAbort = true;
		if (srcLocator == null && bRestrictedToSrcLocator) bAbort = true;
		if (RvUtil.isNullOrEmpty(helper.getSpatialIndexingHelpers()) && !bRestrictedToSrcLocator) bAbort = true;
		if (bAbort) return;
		//------------------------------------------------------------------------------------------------------
		if (bSaveResults) {
			RvUtilFile.ensurePathToFileExists(algoResultDirectory);
		}
		//------------------------------------------------------------------------------------------------------		
		if (task != null) {
			// The step names must match the keys given to the range manager and the names later
			// passed to setCurrentProgressStep. The weights 0.5, 0.5 and 0.1 are handed to the
			// task as they are.
			List<String> stepList = new ArrayList<String>();
			stepList.add("BOUNDING RECTANGLE GENERATION");
			stepList.add("DO DETECTION");
			stepList.add("CALCULATE RESULT RECTANGLE");
			RvConfigurationManager progressRangeManager = new RvConfigurationManager();
			progressRangeManager.setConfigurationItem("BOUNDING RECTANGLE GENERATION", 0.5f);
			progressRangeManager.setConfigurationItem("DO DETECTION", 0.5f);
			progressRangeManager.setConfigurationItem("CALCULATE RESULT RECTANGLE", 0.1f);
			task.setProgressStepList(stepList);
			task.setProgressRangeManager(progressRangeManager);
			// The share of the task's progress not yet reported, 100 minus the current progress,
			// is allotted to these three steps.
			task.setTotalAllocatedProgressSlot(100-task.getTaskProgress());
		}
		//------------------------------------------------------------------------------------------------------
		String currStep = "BOUNDING RECTANGLE GENERATION";
		if (task != null)
			task.setCurrentProgressStep(currStep);	
		//-------------------------------------------------------------------------
		boolean[] bGenerateSides = new boolean[2];
		// Only the first side is requested. With bTwoSides false in the call below, bGenerateSides
		// is not read anyway, and the single result lands in slot 0.
		bGenerateSides[0] = true; 
		// Search thickness is 1.0 times theoricLengthN, or 0.5 when that product is zero. The
		// search is single-sided and not bound to a side, so both histogram directions are tried
		// and the plane nearest the theoretical origin is kept. Texture precision is coarsened
		// when the augmented area exceeds 20 in squared length units.
		RvAlgoDetectionHelperRectangle2D[] results = generateBoundingRectangleDataFromSpatialIndex_twoSided(
				helper, bFilteredWithMask, mask, temporarilyLoadedNodes, densityMinInHistogramSearch, 1.0, 0.5, 
				false, false, null, 0, 20.0, 
				bHighQuality, precisionTextureWhenHighQuality, bGenerateSides);
		// The plane search builds a new helper, so its bounding results are copied field by field
		// back into the caller's helper. The caller keeps its own parameters, and later steps read
		// everything from it.
		RvAlgoDetectionHelperRectangle2D result = results != null ? results[0] : null;
		if (result != null) {
			helper.boundingRectangleDataCalculationStatus = result.boundingRectangleDataCalculationStatus;
			helper.pointSetResults = result.pointSetResults;
			helper.adjustedPlaneCartesian = result.adjustedPlaneCartesian;
			//------------------------------
			helper.theoricBoundingRectangle = result.theoricBoundingRectangle;
			helper.boundingRectangleHeight = result.boundingRectangleHeight;
			helper.boundingRectangleWidth = result.boundingRectangleWidth;
			helper.boundingRectangleMinSize = result.boundingRectangleMinSize;
			helper.boundingPointBufferFilename = result.boundingPointBufferFilename;
			helper.boundingTextureFilename = result.boundingTextureFilename;
			helper.boundingTextureFnNoExtension = result.boundingTextureFnNoExtension;
			helper.withBoundingPointBuffer = result.withBoundingPointBuffer;
			helper.withBoundingTexture = result.withBoundingTexture;
			helper.precisionTexture = result.precisionTexture;
			//------------------------------------------------------------------------------------------------------		
		}
		// The generator clears this flag on the caller's helper before doing any work, so it is
		// false here when no result came back. Otherwise it holds the result's flag, which
		// createRectangleTextureAndPointBuffer sets when it completes.
		boolean BRGenerationStatus = helper.boundingRectangleDataCalculationStatus;
		if (!BRGenerationStatus) {
			messageMgr.logMessage("generateBoundingRectangleData", helper.itemKey+": "+"No point was found (task aborted)");
			if (task != null)
				task.done();
			return;
		}
		if (helper.adjustedPlaneCartesian == null) {
			messageMgr.logMessage("generateBoundingRectangleData", helper.itemKey+": "+"Bounding area couldn't be processed. No point was found (task aborted)");
			if (task != null)
				task.done();
			return;
		}
		// The plane normal used later to build the V axis of the final frame. The point-cloud
		// branch replaces it if it refines the plane.
		Vector3f n = helper.adjustedPlaneCartesian.axisZ();
		//------------------------------------------------------------------------------------------------------
		BufferedImage image = null;
		// The texture path joins the texture directory with the file name that the texture step
		// recorded on the result.
		String boundingTextureFilename = helper.textureDirectory+"/"+helper.boundingTextureFilename;
		if (boundingTextureFilename != null) {
			try {
				image = ImageIO.read(new File(boundingTextureFilename));
			} catch (IOException e) {
				Rvlog.logger.error("failed loading image " + boundingTextureFilename);
			}
		}
		// Both the image branch and the intensity sampling below need the texture, so a read
		// failure ends the detection here.
		if (image == null) {
			messageMgr.logMessage("autodetect", helper.itemKey+": "+"No bounding rectangle image '" + (boundingTextureFilename!=null?boundingTextureFilename:"?") + "' was found (task aborted)");
			if (task != null)
				task.done();
			return;
		}
		//------------------------------------------------------------------------------------------------------
		/*
		 * On découpe une portion plus petite de l'image initiale qui correspond
		 * à la taille des dimensions théorique
		 * */
		Point2i centerPix = new Point2i((int)(0.5*image.getWidth()), (int)(0.5*image.getHeight()));
		// Detection window: at most twice the theoretical length (the whole augmented length when
		// that theoretical length is zero), and never more than the
		// augmented bounding length that the full image covers. Example: theoric U 0.5 m,
		// augmented 1.5 m, image 600 px wide gives a window of 1.0 m and 400 px.
		double lengthU_usedInDetectionProcess = helper.theoricLengthU != 0 ? Math.min(2*helper.theoricLengthU, helper.theoricLengthUAugmentee) : helper.theoricLengthUAugmentee;
		double lengthV_usedInDetectionProcess = helper.theoricLengthV != 0 ? Math.min(2*helper.theoricLengthV, helper.theoricLengthVAugmentee) : helper.theoricLengthVAugmentee;
		// The window lengths are converted to pixels in proportion to the augmented lengths that
		// the whole image spans. Example: 0.8 m of a 1.6 m augmented span on a 500 px tall image
		// gives 250 px.
		int imagePortionWidth_usedInDetectionProcess = (int) (image.getWidth()*lengthU_usedInDetectionProcess/helper.theoricLengthUAugmentee);
		int imagePortionHeight_usedInDetectionProcess = (int) (image.getHeight()*lengthV_usedInDetectionProcess/helper.theoricLengthVAugmentee);
		// The crop is centred on the image centre and clamped at the top-left corner. Its size is
		// then trimmed so it never runs past the right or bottom edge. Example: 600 px wide with a
		// 400 px window gives x0 = 300 - 200 = 100 and a width of 400.
		int x0 = Math.max(centerPix.x - (int)(0.5*imagePortionWidth_usedInDetectionProcess), 0);
		int y0 = Math.max(centerPix.y - (int)(0.5*imagePortionHeight_usedInDetectionProcess), 0);
		int subImageW = Math.min(imagePortionWidth_usedInDetectionProcess, image.getWidth()-x0);
		int subImageH = Math.min(imagePortionHeight_usedInDetectionProcess, image.getHeight()-y0);
		/*
		 * On recentre l'histo sur les dessins
		 * */
		int[] histo = RvHistogram.getHistogramBW(image, x0, y0, subImageW, subImageH);
		// The grey histogram covers the crop only, but the stretch derived from its range with
		// intensityAdjustPercentThreshold is applied to the whole image. Adjusting first means the
		// crop taken below and the centre sampling both see the stretched intensities.
		int[] histoRange = RvHistogram.getRangeHistogram(histo, helper.intensityAdjustPercentThreshold, 0);
		RvUtilImage.adjustIntensityBW(image, histoRange);
		//------------------------------------------------------------------------------------------------------
		/*
		 * On récupère une sous-image correspond aux dimensions théoriques
		 * */
		BufferedImage subImage_usedInDetectionProcess = RvUtilImage.getSubimage(image, x0, y0, subImageW, subImageH);
		//------------------------------------------------------------------------------------------------------
		/*
		 * On récupère la moyenne des niveaux de gris au centre de l'image
		 * */
		double theoricLengthUDiminuee = helper.innerAreaRatioU * helper.theoricLengthU;
		double theoricLengthVDiminuee = helper.innerAreaRatioV * helper.theoricLengthV;
		double formRetainerInnerAreaScaleFactor = 0.5;
		// Half-range, in crop pixels, around the crop centre in which a form must lie to be kept.
		// It is half the reduced length, converted through the crop's pixels per length unit.
		// Example: innerAreaRatioU 0.8 and theoretical U 0.5 with a crop of 400 px for 1.0 m gives
		// 0.5 * 0.4 * 400 / 1.0 = 80 px.
		int plusOrMinusThisRangeXpix = (int)(formRetainerInnerAreaScaleFactor * theoricLengthUDiminuee*subImageW / lengthU_usedInDetectionProcess);
		int plusOrMinusThisRangeYpix = (int)(formRetainerInnerAreaScaleFactor * theoricLengthVDiminuee*subImageH / lengthV_usedInDetectionProcess);
		// The reference sampling window is a quarter of the inner ratio of the crop in each
		// direction, centred on the full image's centre, and its bounds are inclusive. Example:
		// ratio 0.8 and a crop of 400 px give 80 px, half-size 40, so columns centre-40 to
		// centre+40 are sampled, 81 in all. Pixels outside the image are skipped.
		int innerAreaSizeW_pix = (int) (0.25*helper.innerAreaRatioU * subImageW);
		int innerAreaSizeH_pix = (int) (0.25*helper.innerAreaRatioV * subImageH);
		int innerAreaHalfSizeW_pix = innerAreaSizeW_pix/2;
		int innerAreaHalfSizeH_pix = innerAreaSizeH_pix/2;
		float stdColPlatine = 0f;
		int nbVals = 0;
		for (int iCol = centerPix.x - innerAreaHalfSizeW_pix; iCol <= centerPix.x + innerAreaHalfSizeW_pix; iCol++) {			
			if (iCol < 0 || iCol >= image.getWidth()) continue;
			for (int iRow = centerPix.y - innerAreaHalfSizeH_pix; iRow <= centerPix.y + innerAreaHalfSizeH_pix; iRow++) {
				if (iRow < 0 || iRow >= image.getHeight()) continue;
				int rgb = image.getRGB(iCol, iRow);
				stdColPlatine += RvUtilImage.rgbToGrey(rgb);
				nbVals++;
			}
		}
		// Mean grey of the sampled window. doDetectionUsingImage grows its forms from this
		// reference colour.
		stdColPlatine /= nbVals;
		//------------------------------------------------------------------------------------------------------
		if (task != null) {
			// Completes the first progress step before the step name changes.
			task.aknowledgeProgress(1.0f);
		}		
		//------------------------------------------------------------------------------------------------------
		// Update current step
		currStep = "DO DETECTION";
		if (task != null) 
			task.setCurrentProgressStep(currStep);
		//------------------------------------------------------------------------------------------------------		
		double intensityScale = 255.0/(histoRange[1]-histoRange[0]);
		double intensityScaleUsedInDetection = intensityScale;
		// The tolerances were given for intensities before stretching, so they are multiplied by
		// 255 divided by the range width. Example: a range of 40 to 200 gives 1.59375, so a colour
		// tolerance of 20 becomes 31. Only the deviation tolerance is scaled again in the loop
		// below; this colour tolerance keeps this value.
		int ecartColUsedInDetection = (int)(ecartColAccepte*intensityScaleUsedInDetection);
		//------------------------------------------------------------------------------------------------------
		boolean bDone = false;
		boolean bSuccess = false;
		RvAlgoDetectionHelperMBR detectionMgr = null;
		// Detection on the image uses a compliance ratio 1.5 times wider than the configured one.
		// The point-cloud branch uses the configured ratio as it is.
		double structureComplianceDeltaMaxAllowedInDetection = 1.5 * helper.structureComplianceDeltaMaxAllowed;
		// The crop spans the detection window, so its size in length units equals that window;
		// this size converts pixels back to plane coordinates.
		double imageWidthInMeters = lengthU_usedInDetectionProcess;
		double imageHeightInMeters = lengthV_usedInDetectionProcess;
		ArrayList<RvAlgoDetectionHelperMBR> detectedRectangles = new ArrayList<RvAlgoDetectionHelperMBR>();
		// Chooses between segmenting the texture by grey level and working directly on the points
		// near the plane.
		boolean bDetectionUsingImage = helper.isDetectionUsingImage;
		RvGrid2D gridPoinCloud = null;
		List<Integer> retainedFormIdsPoinCloud = null;
		if (bDetectionUsingImage) {
			double intensityScaleRegressionFactor = 0.7575; //après 12 itérations, intensityScale est réduit à (0.7575)^12 ~= 3.6% 
			int nbIterMax = 12;
			int nbDetectionsFoundThreshold = 2;
			int nbIter = 0;
			// Each pass shrinks the scale applied to the deviation tolerance, keeping every
			// compliant detection. The loop ends when the tolerance rounds to zero, after 13
			// passes, on the second compliant result, or on the first failure once something was
			// found. Example: a tolerance of 10 at scale 1.59375 gives 15, then 12, 9, 6 and so
			// on.
			while (!bDone) {
				int ecartTypeUsedInDetection = (int)(ecartTypeAccepte*intensityScaleUsedInDetection);
				if (ecartTypeUsedInDetection == 0 || nbIter > nbIterMax) {
					bDone = true;
				}
				else {
					// Runs on the cropped, stretched image, with the sampled centre grey as the
					// reference colour and the texture precision recorded by the bounding step.
					detectionMgr = doDetectionUsingImage(subImage_usedInDetectionProcess, plusOrMinusThisRangeXpix, plusOrMinusThisRangeYpix, imageWidthInMeters, imageHeightInMeters, helper.precisionTexture, stdColPlatine, ecartTypeRangeInGrid, ecartColUsedInDetection, ecartTypeUsedInDetection, bRectangleDimensionFixed, theoricLengthU, theoricLengthV, structureComplianceDeltaMaxAllowedInDetection, bSaveResults, algoResultDirectory, algoResultPrefix, messageMgr);
					bSuccess = detectionMgr!=null? detectionMgr.structureIsCompliant : false;
				}
				if (bSuccess) {
					detectedRectangles.add(detectionMgr);
					if (detectedRectangles.size() == nbDetectionsFoundThreshold) {
						bDone = true;
					}
				}
				else {
					// A failure that follows a success stops the retries, keeping only what was
					// already found.
					if (!detectedRectangles.isEmpty()) {
						bDone = true;
					}
				}
				intensityScaleUsedInDetection *= intensityScaleRegressionFactor;
				nbIter++;
			}
		}
		else {
			// Point-cloud branch. It keeps the points within a thin slab of the adjusted plane and
			// refits the normal on them. It then rasterises them in the plane on a fine grid,
			// keeps the forms around the local origin, and fits a histogram-trimmed rectangle.
			List<IRvSpatialIndexingRecord> retainedPoints = new ArrayList<IRvSpatialIndexingRecord>();
			Point3d P0 = helper.adjustedPlaneCartesian.getOrigin();
			// A slab half-thickness of 0.02 and grid cells of 0.005, both in the point cloud's
			// length unit.
			double epaisseurFine = 0.02;
			double voxelSize = 0.005;
			List<IRvSpatialIndexingRecord> neighbors = new ArrayList<IRvSpatialIndexingRecord>();
			if (helper.pointSetResults != null && helper.pointSetResults.getPointsPerLocatorPerSIH() != null) {
				for (Entry<RvSpatialIndexingHelper, Map<Integer, List<IRvSpatialIndexingRecord>>> entry : helper.pointSetResults.getPointsPerLocatorPerSIH().entrySet()) {
					RvSpatialIndexingHelper sih = entry.getKey();
					Map<Integer, List<IRvSpatialIndexingRecord>> pointsAttachedToBoundingRectanglePerLocator = entry.getValue();
					if (pointsAttachedToBoundingRectanglePerLocator == null) continue;
					for (Entry<Integer, List<IRvSpatialIndexingRecord>> entry2 : pointsAttachedToBoundingRectanglePerLocator.entrySet()) {
						int date = entry2.getKey();
						List<IRvSpatialIndexingRecord> records = entry2.getValue();
						if (records != null) {
							for (IRvSpatialIndexingRecord rec : records) {
								double x = rec.getXD();
								double y = rec.getYD();
								double z = rec.getZD();
								helper.adjustedPlaneCartesian.getLocalX(x, y, z);
								helper.adjustedPlaneCartesian.getLocalY(x, y, z);
								// Only the distance out of the plane is tested. Points anywhere
								// across the plane within the slab are kept, from every indexing
								// helper and locator in the point set.
								double zcart = helper.adjustedPlaneCartesian.getLocalZ(x, y, z);
								//TODO : Faire un downsampling par voxel
								if (Math.abs(zcart) < epaisseurFine) {
									neighbors.add(rec);
								}
							}
						}
					}
				}
			}
			if (!RvUtil.isNullOrEmpty(neighbors)) {
				// The normal is refitted on the slab points and flipped to face the theoretical Z
				// axis. The previous X axis is projected onto the new plane, so the frame's
				// heading within the plane follows the earlier frame.
				RvPointCloudNormalCalculator refinedAxis = RvPointCloudNormalCalculator.getLocalNormal(neighbors, RvAlgoSettings.nbPtsMinNeededForNormalCalculation, true);
				if (refinedAxis != null && refinedAxis.normal != null) {
					Vector3d newNormal = new Vector3d(refinedAxis.normal);
					double scal = RvUtilGeom.produitScalaire(newNormal, theoricCartesian.axisZ());
					if (scal < 0) {
						newNormal.negate();
					}
					RvCartesianSystem cartesian = new RvCartesianSystem();
					cartesian.setVerticalAxis(newNormal, true);
					Vector3d axisXproj = RvUtilGeom.projectionSurPlan(helper.adjustedPlaneCartesian.axisX(), newNormal, false);
					axisXproj.normalize();
					Vector3d axisYproj = RvUtilGeom.produitVectoriel(newNormal, axisXproj);
					axisYproj.normalize();
					// Only the axes change. The origin that the plane search placed stays, so the
					// local coordinates below remain centred on it.
					helper.adjustedPlaneCartesian.setAxis(axisXproj, axisYproj, false, false);
					n = helper.adjustedPlaneCartesian.axisZ();
				}
				// Local 2D coordinates in the refined frame. pointsCart keeps the same order as
				// neighbors, so grid point indices map straight back into neighbors.
				RvBoundingBox2D bb2d = new RvBoundingBox2D();
				List<Point2d> pointsCart = new ArrayList<Point2d>();
				for (IRvSpatialIndexingRecord rec : neighbors) {
					double x = rec.getXD();
					double y = rec.getYD();
					double z = rec.getZD();
					double xcart = helper.adjustedPlaneCartesian.getLocalX(x, y, z);
					double ycart = helper.adjustedPlaneCartesian.getLocalY(x, y, z);
					pointsCart.add(new Point2d(xcart, ycart));
					bb2d.add(xcart, ycart);
				}
				//-----------------
				double gridMargin = 3*voxelSize;
				bb2d.inflate(gridMargin);
				double width = bb2d.lengthX();
				double height = bb2d.lengthY();
				Point2f min = new Point2f(bb2d.min());
				int nbCellsX = Math.max((int)Math.ceil(width/voxelSize), 1);
				int nbCellsY = Math.max((int)Math.ceil(height/voxelSize), 1);
				gridPoinCloud = new RvGrid2D(min, nbCellsX, nbCellsY, voxelSize, false);
				gridPoinCloud.setSourceData(pointsCart, 1, null, false, true);
				gridPoinCloud.fillUnitGapsAndReIdentifyDistinctForms();
				//-----------------
				float formNeighborhoodHalfNbCells = 3;
				retainedFormIdsPoinCloud = gridPoinCloud.getRetainedFormIds(new Point2d(0, 0), formNeighborhoodHalfNbCells*(float)voxelSize);
				if (!RvUtil.isNullOrEmpty(retainedFormIdsPoinCloud)) {
					for (Integer formId : retainedFormIdsPoinCloud) {
						List<RvCell2D> cells = gridPoinCloud.distinctForms().get(formId);
						if (RvUtil.isNullOrEmpty(cells)) continue;
						for (RvCell2D cell : cells) {
							List<Integer> pointIndices = cell.getPoints();
							if (RvUtil.isNullOrEmpty(pointIndices)) continue;
							// Cell point indices refer to positions in pointsCart, which match
							// neighbors one to one, so the original records with their 3D
							// coordinates are collected.
							for (int index : pointIndices) {
								retainedPoints.add(neighbors.get(index));
							}
						}
					}
				}
				//-----------------
				if (bSaveResults && algoResultDirectory != null) {
					//Grille = downsampling du nuage ==> à comparer avec le nuage d'origine car on le voit sur l'image de la texture
					gridPoinCloud.saveTopologyImage(algoResultDirectory+"/"+"grid_all_forms"+ImageFileExt.JPG.getDotExt(), 50, true);
					if (!RvUtil.isNullOrEmpty(retainedFormIdsPoinCloud)) {
						List<Point2d> polygon = null;
						Map<Integer, List<RvCell2D>> retainedFormsMap = new HashMap<Integer, List<RvCell2D>>();
						for (Integer formId : retainedFormIdsPoinCloud) {
							retainedFormsMap.put(formId, gridPoinCloud.distinctForms().get(formId));
						}
						gridPoinCloud.saveTopologyFormsImage(algoResultDirectory+"/"+"grid_retained_forms"+ImageFileExt.JPG.getDotExt(), retainedFormsMap, gridPoinCloud.nbCellsX(), gridPoinCloud.nbCellsY(), 50, true, polygon);
					}
				}
			}
			// The kept records are projected again from their stored 3D coordinates into the
			// refined frame, the same frame used to build the grid.
			if (!RvUtil.isNullOrEmpty(retainedPoints)) {
				List<Point2d> lesPointsRetenusCartesianLocal = new ArrayList<Point2d>();
				for (IRvSpatialIndexingRecord record : retainedPoints) {
					Point3d P = record.getCoordsD();
					lesPointsRetenusCartesianLocal.add(new Point2d(helper.adjustedPlaneCartesian.getLocalX(P), helper.adjustedPlaneCartesian.getLocalY(P)));
				}
				// The optimised fitter trims sparse edge slices from the hull's rectangle. Unlike
				// the image branch, a non-null result is added even when it is flagged as not
				// compliant.
				detectionMgr = doDetectionMinimumBoundingRectangle_optimized(lesPointsRetenusCartesianLocal, bRectangleDimensionFixed, theoricLengthU, theoricLengthV, structureComplianceDeltaMaxAllowed, true, messageMgr);
				if (detectionMgr != null) {
					detectedRectangles.add(detectionMgr);
				}
			}
		}
		boolean someSolutionAvailable = !RvUtil.isNullOrEmpty(detectedRectangles);
		//------------------------------------------------------------------------------------------------------
		if (!someSolutionAvailable) {
			messageMgr.logMessage("Detection", helper.itemKey+": "+"No point was retained after detection filtering process, or current structure doesn't match (task aborted)");
			if (task != null)
				task.done();
			return;
		}
		// The candidate whose MBR area is closest to the theoretical area wins. When either
		// theoretical length is zero the target is zero, so the smallest rectangle wins. A tie
		// keeps the earlier candidate, because only a strictly smaller gap replaces it.
		double areaTheo = theoricLengthU*theoricLengthV;
		double minDiffFromTheoric = Double.POSITIVE_INFINITY; 
		RvAlgoDetectionHelperMBR bestResult = null;
		for (RvAlgoDetectionHelperMBR resultMBR : detectedRectangles) {
			double area = resultMBR.widthMBR*resultMBR.heightMBR;
			double diffFromTheoric = Math.abs(area-areaTheo);
			if (diffFromTheoric < minDiffFromTheoric) {
				bestResult = resultMBR;
				minDiffFromTheoric = diffFromTheoric;
			}
		}
		//------------------------------------------------------------------------------------------------------
		bSuccess = true;
		if (task != null) {
			task.aknowledgeProgress(1.0f);
		}
		helper.autodetectStatus = true;
		//------------------------------------------------------------------------------------------------------
		// Update current step
		currStep = "CALCULATE RESULT RECTANGLE";
		if (task != null) 
			task.setCurrentProgressStep(currStep);
		//------------------------------------------------------------------------------------------------------	
		Point2d resultRectangleCentre = bestResult.resultRectangleCenter;
		Vector2d resultRectangleAxeU = bestResult.resultRectangleAxisU;
		Vector2d resultRectangleAxeV = bestResult.resultRectangleAxisV; 
		Double finalRectangleW = new Double(bestResult.resultRectangleWidth); 
		Double finalRectangleH = new Double(bestResult.resultRectangleHeight);
		List<Point2d> MBR = bestResult.MBR;
		List<Point3d> MBR3D = new ArrayList<Point3d>();
		// The four MBR corners in global coordinates; they are stored on the helper as
		// minimumBoundingRectangle.
		for (Point2d P : MBR) {
			MBR3D.add(helper.adjustedPlaneCartesian.localToGlobal(P.x, P.y, 0));
		}
		List<Point2d> convexHullPts = bestResult.convexHullPts;
		helper.minimumBoundingRectangle = MBR3D;
		Point3d resultRectangleCentre3D = helper.adjustedPlaneCartesian.localToGlobal(resultRectangleCentre.x, resultRectangleCentre.y, 0);
		// The U axis is carried into 3D by mapping centre + U and subtracting the mapped centre,
		// which cancels the origin. The result is then normalised.
		Point3d PU = helper.adjustedPlaneCartesian.localToGlobal(resultRectangleCentre.x+resultRectangleAxeU.x, resultRectangleCentre.y+resultRectangleAxeU.y, 0);
		Vector3d resultRectangleAxeU3D = new Vector3d(PU.x-resultRectangleCentre3D.x, PU.y-resultRectangleCentre3D.y, PU.z-resultRectangleCentre3D.z);
		resultRectangleAxeU3D.normalize();
		// V is the plane normal crossed with U. For a U lying in the plane this gives a unit V
		// such that U x V = n, so the frame is right-handed about the plane normal.
		Vector3d resultRectangleAxeV3D = RvUtilGeom.produitVectoriel(n, resultRectangleAxeU3D);
		RvCartesianSystem cartesianResultRectangle = new RvCartesianSystem();
		cartesianResultRectangle.setAxis(resultRectangleAxeU3D, resultRectangleAxeV3D, false, false);
		cartesianResultRectangle.setOrigin(resultRectangleCentre3D);
		List<Point2d> resultRectangle = new ArrayList<Point2d>();
		// Corners are centre minus or plus half the width along U and half the height along V, in
		// the order (-,-), (+,-), (+,+), (-,+), so consecutive corners share an edge. Example:
		// centre (0,0), U = (1,0), V = (0,1), 0.4 by 0.2 gives (-0.2,-0.1), (0.2,-0.1), (0.2,0.1),
		// (-0.2,0.1).
		double x1 = resultRectangleCentre.x - 0.5*finalRectangleW*resultRectangleAxeU.x - 0.5*finalRectangleH*resultRectangleAxeV.x; 
		double x2 = resultRectangleCentre.x + 0.5*finalRectangleW*resultRectangleAxeU.x - 0.5*finalRectangleH*resultRectangleAxeV.x; 
		double x3 = resultRectangleCentre.x + 0.5*finalRectangleW*resultRectangleAxeU.x + 0.5*finalRectangleH*resultRectangleAxeV.x; 
		double x4 = resultRectangleCentre.x - 0.5*finalRectangleW*resultRectangleAxeU.x + 0.5*finalRectangleH*resultRectangleAxeV.x;
		double y1 = resultRectangleCentre.y - 0.5*finalRectangleW*resultRectangleAxeU.y - 0.5*finalRectangleH*resultRectangleAxeV.y; 
		double y2 = resultRectangleCentre.y + 0.5*finalRectangleW*resultRectangleAxeU.y - 0.5*finalRectangleH*resultRectangleAxeV.y; 
		double y3 = resultRectangleCentre.y + 0.5*finalRectangleW*resultRectangleAxeU.y + 0.5*finalRectangleH*resultRectangleAxeV.y; 
		double y4 = resultRectangleCentre.y - 0.5*finalRectangleW*resultRectangleAxeU.y + 0.5*finalRectangleH*resultRectangleAxeV.y;
		resultRectangle.add(new Point2d(x1, y1));
		resultRectangle.add(new Point2d(x2, y2));
		resultRectangle.add(new Point2d(x3, y3));
		resultRectangle.add(new Point2d(x4, y4));
		int test = 1;
		//------------------------------------------------------------------------------------------------------
		if (bSaveResults && algoResultDirectory != null && MBR != null && gridPoinCloud != null && retainedFormIdsPoinCloud != null) {
            gridPoinCloud.saveTopologyFormImage(algoResultDirectory+"/"+"grid_retained_forms_MBR"+ImageFileExt.JPG.getDotExt(), retainedFormIdsPoinCloud, true, MBR);
            gridPoinCloud.saveTopologyFormImage(algoResultDirectory+"/"+"grid_retained_forms_RETAINED"+ImageFileExt.JPG.getDotExt(), retainedFormIdsPoinCloud, true, resultRectangle);
		}
		//------------------------------------------------------------------------------------------------------
		helper.detectedRectangleCartesian = cartesianResultRectangle;
		helper.detectedRectangleWidth = finalRectangleW;
		helper.detectedRectangleHeight = finalRectangleH;
		helper.withTexture = false;
		//------------------------------------------------------------------------------------------------------		
		if (task != null) {
			task.done();
		}
	}

	/**
	 * Returns the four minimum-bounding-rectangle corners of the hull points, reordered to start
	 * at the first corner, in the calipers' order, that has the lowest y. The next three follow
	 * cyclically, indexed modulo 4, so the calipers' result must hold exactly four corners. If the
	 * cross product of the first two edges points down, corners two and four are swapped, which
	 * makes the order counter-clockwise in a y-up plane.
	 */
	public static List<Point2d> getBestFitBoundingRectangle(List<Point2d> convexHullPts) {
		Point2D.Double[] MBR = RvAlgoRotatingCalipers.getMinimumBoundingRectangle(convexHullPts);
		double xmin = Double.POSITIVE_INFINITY;
		double ymin = Double.POSITIVE_INFINITY;
		double xmax = Double.NEGATIVE_INFINITY;
		double ymax = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < MBR.length; i++) {
			if (xmin > MBR[i].x) {
				xmin = MBR[i].x;
			}
			if (ymin > MBR[i].y) {
				ymin = MBR[i].y;
			}
			if (xmax < MBR[i].x ) {
				xmax = MBR[i].x;
			}
			if (ymax < MBR[i].y ) {
				ymax = MBR[i].y;
			}
		}
		ArrayList<Integer> candidatesP1 = new ArrayList<Integer>();
		ArrayList<Integer> candidatesP2 = new ArrayList<Integer>();
		ArrayList<Integer> candidatesP3 = new ArrayList<Integer>();
		ArrayList<Integer> candidatesP4 = new ArrayList<Integer>();
		for (int i = 0; i < MBR.length; i++) {
			// Exact comparisons match here because the extremes were copied from these same
			// values.
			if (MBR[i].y == ymin) {
				candidatesP1.add(i);
			}
			if (MBR[i].x == xmax ){
				candidatesP2.add(i);
			}
			if (MBR[i].y == ymax) {
				candidatesP3.add(i);
			}
			if (MBR[i].x == xmin) {
				candidatesP4.add(i);
			}
		}
		// For a tilted rectangle only one corner has the lowest y. For an axis-aligned one, two
		// corners share it, and the earlier index is taken.
		int iStart = candidatesP1.get(0);
		ArrayList<Point2d> rectangle = new ArrayList<Point2d>();
		rectangle.add(new Point2d(MBR[iStart].x, MBR[iStart].y));
		rectangle.add(new Point2d(MBR[(iStart+1)%4].x, MBR[(iStart+1)%4].y));
		rectangle.add(new Point2d(MBR[(iStart+2)%4].x, MBR[(iStart+2)%4].y));
		rectangle.add(new Point2d(MBR[(iStart+3)%4].x, MBR[(iStart+3)%4].y));
		Point2d P1ini = rectangle.get(0); 
		Point2d P2ini = rectangle.get(1); 
		Point2d P3ini = rectangle.get(2); 
		Point2d P4ini = rectangle.get(3);
		Vector3d U = new Vector3d(P2ini.x-P1ini.x, P2ini.y-P1ini.y, 0);
		Vector3d V = new Vector3d(P3ini.x-P2ini.x, P3ini.y-P2ini.y, 0);
		Vector3d W=RvUtilGeom.produitVectoriel(U, V);
		// Example: corners (0,0), (1,0), (1,1), (0,1) give U = (1,0), V = (0,1) and W.z = 1, so
		// the order is kept. The reverse order gives W.z = -1 and triggers the swap.
		if (W.z < 0) {
			rectangle.set(1, P4ini);
			rectangle.set(2, P3ini);
			rectangle.set(3, P2ini);
		}
		return rectangle;
	}
	
	/**
	 * Turns a point buffer image back into coloured 3D records. Each buffer pixel that decodes to
	 * a point is mapped from the bounding frame to global coordinates and takes the colour of the
	 * texture pixel at the proportional position, so the two images may differ in size. Returns
	 * null when the buffer is null; pixels that decode to no point are skipped.
	 */
	public static List<IRvSpatialIndexingRecord> getRectanglePointBufferPointCloud(BufferedImage boundingPointBuffer, BufferedImage boundingRectangleImage, RvCartesianSystem boundingCartesian, double precisionBuffer) {
		if (boundingPointBuffer == null) return null;
		int W = boundingPointBuffer.getWidth();
		int H = boundingPointBuffer.getHeight();
		int Wim = boundingRectangleImage.getWidth();
		int Him = boundingRectangleImage.getHeight();
		List<IRvSpatialIndexingRecord> pointCloudPoints = new ArrayList<IRvSpatialIndexingRecord>();
		for (int iCol = 0; iCol < W; iCol++) {
			// Example: a buffer 100 px wide and a texture 200 px wide map column 10 to round(2000
			// / 100) = 20. The last index is clamped to Wim - 1 because rounding can reach the
			// width.
			int iCol_im = Math.min(Math.round(((float)iCol*Wim)/W), Wim-1);
			for (int iRow = 0; iRow < H; iRow++) {
				int iRow_im = Math.min(Math.round(((float)iRow*Him)/H), Him-1);
				Point3d PinBuffer = RvAlgoTexture.getRectanglePointBufferCoordinates(boundingPointBuffer, null, precisionBuffer,iCol, iRow);
				if (PinBuffer != null) {
					Point3d Pabs = boundingCartesian.localToGlobal(PinBuffer.x, PinBuffer.y, PinBuffer.z);
					int rgb = boundingRectangleImage.getRGB(iCol_im, iRow_im);
					IRvMutableSpatialIndexingRecord pt = new IRvMutableSpatialIndexingRecord.Default();
					pt.setCoord((float)Pabs.x, (float)Pabs.y, (float)Pabs.z);
					pt.setColorRGB(rgb);
					pointCloudPoints.add(pt);
				}
			}
		}
		return pointCloudPoints;
	}
	
	/**
	 * Finds the plane's bin in srcHelper's pic histogram between startIndex and endIndex with the
	 * chosen strategy, keeps only the points near that bin, and fits the as-built frame on them.
	 * It recomputes the histograms in that frame and returns a new helper carrying the parameters,
	 * the spatial helpers, the frame and the augmented rectangle corners. Returns null when no bin
	 * or no frame is found. srcHelper.pointSetResults is filtered in place, so a search in another
	 * direction needs a rebuilt point set.
	 */
	private static RvAlgoDetectionHelperRectangle2D getLocalPlaneDataFromSpatialIndex_optimized(
			RvAlgoDetectionHelperRectangle2D srcHelper,   
			int startIndex, int endIndex, int densityThresholdInHistogramSearch,
			int theoricIndexFromStart, boolean bSearchAroundTheoric,
			int planeSearchInHistogramStrategy,
			double halfWinMetersForIntensityAdjust, double halfHinMetersForIntensityAdjust
			) {

		// The default and BEST_FOUND branches fit the frame with the _LEGACY routine; only
		// LAST_FOUND_FORWARD clears this flag.
		boolean bUseLegacyCode = true;

		// Search thresholds
		double searchDensityRatio = 0.20;

		// Get histogram data -----------------------------------------------------
		RvHistogram histoMgr_pics = srcHelper.pointSetResults.getGlobalPicHistogram();
		double histoStep = histoMgr_pics.getHistoStep();
		int histoSize = histoMgr_pics.getHistoSize();
		double dmin = histoMgr_pics.getHistoXMin(); 

		RvProject destProject = srcHelper.destProject;
		RvCartesianSystem theoricCartesian = srcHelper.theoricCartesian;
		double boundingRectangleLengthU = srcHelper.theoricLengthUAugmentee;
		double boundingRectangleLengthV = srcHelper.theoricLengthVAugmentee;
		int localNormalCalculationNbPointsMin = srcHelper.localNormalCalculationNbPointsMin;
		double theoricLengthUDiminuee = srcHelper.innerAreaRatioU * srcHelper.theoricLengthU;
		double theoricLengthVDiminuee = srcHelper.innerAreaRatioV * srcHelper.theoricLengthV;
		// Histogram bins covering the search thickness. Example: thickness 0.05 with a step of
		// 0.001 gives 50 bins.
		int nbStepsRelatedToSearchAreaThickness = (int) Math.ceil(srcHelper.searchAreaThickness/histoStep);		

		// Direction of the scan: -1 when the end index lies below the start, as for the downward
		// side.
		int sens = (endIndex < startIndex)?-1:1;

		int[] histogram_pics = histoMgr_pics.getHistogram();

		// Seek highest density
		int highestDensityInHistogram = 0;
		for (int i = 0; i < histogram_pics.length; i++) {
			if (histogram_pics[i] > highestDensityInHistogram) {
				highestDensityInHistogram = histogram_pics[i];
			}
		}
		// A bin must reach 20% of the tallest bin, or the caller's minimum if that is larger.
		// Example: a peak of 900 with a minimum of 50 gives 180.
		int densityThreshold = Math.max((int)(searchDensityRatio*highestDensityInHistogram), densityThresholdInHistogramSearch);

		// Seek the plan index in histogram
		int highestDensityIndex = -1;
		int test = 0;
		switch (planeSearchInHistogramStrategy) {
		// The neighbour search result is passed to getBestCandidateIndex as an argument, with no
		// density threshold, and whatever that call returns becomes the index.
		case LOCAL_PLANE_SEARCH_IN_HISTOGRAM_BEST_FOUND: ;
		if (bSearchAroundTheoric && theoricIndexFromStart != -1) {
			highestDensityIndex = RvHistogram.getNeighborHighestDensityIndex(histogram_pics, theoricIndexFromStart, nbStepsRelatedToSearchAreaThickness, histoSize, densityThreshold);
		}
		highestDensityIndex = RvHistogram.getBestCandidateIndex(histogram_pics, startIndex, endIndex, histoSize, highestDensityIndex, false, 0);
		break;
		case LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD: {
			bUseLegacyCode = false;
			/*
			 * seek LAST max from theoricIndexFromStart up to endIndex
			 * */
			int startIndexOffseted = (sens > 0)?Math.max(startIndex-nbStepsRelatedToSearchAreaThickness, 0):Math.min(startIndex+nbStepsRelatedToSearchAreaThickness, histogram_pics.length-1);
			highestDensityIndex = RvHistogram.getBestCandidateIndex(histogram_pics, endIndex, startIndexOffseted, histoSize, -1, true, densityThreshold);
			break;
		}
		default:
			// Looks first within the thickness around the theoretical bin. Only if nothing there
			// passes the threshold does it scan from start to end with that same threshold.
			if (bSearchAroundTheoric && theoricIndexFromStart != -1) {
				highestDensityIndex = RvHistogram.getNeighborHighestDensityIndex(histogram_pics, theoricIndexFromStart, nbStepsRelatedToSearchAreaThickness, histoSize, densityThreshold);
			}			
			if (highestDensityIndex == -1) {
				highestDensityIndex = RvHistogram.getBestCandidateIndex(histogram_pics, startIndex, endIndex, histoSize, highestDensityIndex, true, densityThreshold);
			}
			break;
		}
		//------------------------------------------------------------------------------------------------------
		if (highestDensityIndex == -1) {
			return null;
		}
		//------------------------------------------------------------------------------------------------------
		/*
		 * On procède à un filtrage par rapport au plan estimé
		 * */
		int deltaIndex = highestDensityIndex-theoricIndexFromStart;
		double thresholdThickness = srcHelper.searchAreaThickness;
		// setPoints replaces the point set's content. From here on every user of this
		// pointSetResults, including the returned helper, sees only the slab around the chosen
		// bin.
		Map<RvSpatialIndexingHelper, Map<Integer, List<IRvSpatialIndexingRecord>>> lesPointsRetenusPerLocatorPerSIH 
		= srcHelper.pointSetResults.getPointsInsideHistogramInterval(highestDensityIndex, thresholdThickness);
		srcHelper.pointSetResults.setPoints(lesPointsRetenusPerLocatorPerSIH);
		// dmin + (index + 0.5) * step is the centre of the chosen bin, in the theoretical frame's
		// local z, and it seeds the plane height. Example: dmin -0.25, step 0.0005, index 520
		// gives 0.01025.
		RvCartesianSystem adjustedPlaneCartesian = bUseLegacyCode?
				calculateAsBuiltCartesianSystem_LEGACY(
						lesPointsRetenusPerLocatorPerSIH,
						destProject, 						
						srcHelper.searchCenter, theoricCartesian, 
						theoricLengthUDiminuee, theoricLengthVDiminuee, 
						srcHelper.refineAltimetryWithPrecision, srcHelper.trustTheoricOrientation, 
						localNormalCalculationNbPointsMin, dmin + (highestDensityIndex+0.5)*histoStep)
				:
					calculateAsBuiltCartesianSystem(
							lesPointsRetenusPerLocatorPerSIH,
							destProject, 						
							srcHelper.searchCenter, theoricCartesian, 
							theoricLengthUDiminuee, theoricLengthVDiminuee, 
							srcHelper.refineAltimetryWithPrecision, srcHelper.trustTheoricOrientation, 
							localNormalCalculationNbPointsMin, dmin + (highestDensityIndex+0.5)*histoStep)							
							;
		if (adjustedPlaneCartesian == null) return null;
		//------------------------------------------------------------------------------------------------------------
		srcHelper.pointSetResults.calculateHistogramData(adjustedPlaneCartesian, histoStep, histoSize, deltaIndex,
				halfWinMetersForIntensityAdjust, halfHinMetersForIntensityAdjust);
		//-----------------------------------------------------------------------

		Vector3d theSeedNormal = adjustedPlaneCartesian.axisZ_double();
		Point3d adjustedSearchCenter = adjustedPlaneCartesian.getOrigin();
		// Corners of the augmented rectangle in the fitted plane, in the order (-,-), (-,+),
		// (+,+), (+,-), in the plane's local U and V.
		ArrayList<Point3d> theoricBoundingRectangle = new ArrayList<Point3d>();
		theoricBoundingRectangle.add(adjustedPlaneCartesian.localToGlobal(-boundingRectangleLengthU/2.0, -boundingRectangleLengthV/2.0, 0));
		theoricBoundingRectangle.add(adjustedPlaneCartesian.localToGlobal(-boundingRectangleLengthU/2.0, boundingRectangleLengthV/2.0, 0));
		theoricBoundingRectangle.add(adjustedPlaneCartesian.localToGlobal(boundingRectangleLengthU/2.0, boundingRectangleLengthV/2.0, 0));
		theoricBoundingRectangle.add(adjustedPlaneCartesian.localToGlobal(boundingRectangleLengthU/2.0, -boundingRectangleLengthV/2.0, 0));

		//------------------------------------------------------------------------------------------------------------
		RvAlgoDetectionHelperRectangle2D helper = new RvAlgoDetectionHelperRectangle2D(destProject);
		helper.getAlgoParametersFrom(srcHelper);
		helper.addSpatialIndexingHelpers(srcHelper.getSpatialIndexingHelpers());
		helper.theoricBoundingRectangle = theoricBoundingRectangle;
		helper.boundingRectangleWidth = boundingRectangleLengthU;
		helper.boundingRectangleHeight = boundingRectangleLengthV;
		//------------------------------------------------------------------------------------------------------------
		helper.seedNormal = theSeedNormal;
		helper.adjustedSearchCenter = adjustedSearchCenter;
		helper.adjustedPlaneCartesian = adjustedPlaneCartesian;
		helper.localNormalCalculationStatus = true;
		helper.boundingCartesianCalculationStatus = true;
		// The same point set object is shared with srcHelper, not duplicated, so later filtering
		// through either helper affects both.
		helper.pointSetResults = srcHelper.pointSetResults;

		return helper;
	}

	/**
	 * Builds the as-built plane frame from the slab points. The normal is fitted on the highest
	 * point of each tile of a grid laid over the central search window and turned toward the
	 * theoretical Z axis. The origin comes from intersecting the point at the bin height on the
	 * theoretical Z axis with searchCenter along that normal. With refineAltimetry, the origin
	 * then moves by the mean offset of central points lying close to that plane. Returns null when
	 * no point is retained or no normal is found.
	 */
	private static RvCartesianSystem calculateAsBuiltCartesianSystem(
			Map<RvSpatialIndexingHelper, Map<Integer, List<IRvSpatialIndexingRecord>>> lesPointsRetenusPerLocatorPerSIH,
			RvProject destProject, 						
			Point3d searchCenter, RvCartesianSystem theoricCartesian, 
			double searchRectWidth, double searchRectHeight, 
			boolean refineAltimetry, boolean trustTheoricOrientation, 
			int localNormalCalculationNbPointsMin, double zLocalRelatedToHighestDensity
			) {
		//------------------------------------------------------------------------------------------------------------
		Vector3d theSeedNormal = null;
		double hw = 0.5*searchRectWidth;
		double hh = 0.5*searchRectHeight;
		double zLocalAdjusted = zLocalRelatedToHighestDensity;
		//------------------------------------------------------------------------------------------------------------
		//A- On va chercher la normale dans la fenêtre searchRectWidth x searchRectHeight
		List<IRvSpatialIndexingRecord> retainedCenterPoints = new ArrayList<IRvSpatialIndexingRecord>();
		List<IRvSpatialIndexingRecord> allThePoints = new ArrayList<IRvSpatialIndexingRecord>();
		for (Entry<RvSpatialIndexingHelper, Map<Integer, List<IRvSpatialIndexingRecord>>> entry : lesPointsRetenusPerLocatorPerSIH.entrySet()) {
			RvSpatialIndexingHelper sih = entry.getKey(); 
			Map<Integer, List<IRvSpatialIndexingRecord>> lesPointsRetenusPerLocator = entry.getValue();
			if (lesPointsRetenusPerLocator == null) continue;
			for (Entry<Integer, List<IRvSpatialIndexingRecord>> entry2 : lesPointsRetenusPerLocator.entrySet()) {
				int locatorId = entry2.getKey();
				List<IRvSpatialIndexingRecord> lesPointsRetenusThisLocator = entry2.getValue();		
				if (lesPointsRetenusThisLocator == null) continue;
				allThePoints.addAll(lesPointsRetenusThisLocator);
				for (IRvSpatialIndexingRecord ptlum : lesPointsRetenusThisLocator) {
					double u = theoricCartesian.getLocalX(ptlum.getX(), ptlum.getY(), ptlum.getZ());
					double v = theoricCartesian.getLocalY(ptlum.getX(), ptlum.getY(), ptlum.getZ());
					if (Math.abs(u) < hw && Math.abs(v) < hh)
						retainedCenterPoints.add(ptlum);
				}
			}
		}
		int nbRetainedPoints = allThePoints.size();
		//------------------------------------------------------------------------------------------------------------
		if (nbRetainedPoints == 0) return null;
		//------------------------------------------------------------------------------------------------------------
		//B- On va chercher la normale aux points les plus lointains
		/*
		 * On considère les dimensions du rectangle de recherche
		 * On le divise en tuiles
		 * On cherche dans chaque tuile le point le plus lointain
		 * */
		double pas = Math.min(hw, hh)/5.0;
		int nbHalfU = Math.max((int)(hw/pas), 1);
		int nbHalfV = Math.max((int)(hh/pas), 1);
		int nbU = 2*nbHalfU+1;
		int nbV = 2*nbHalfV+1;
		double u0 = -nbHalfU*pas;
		double v0 = -nbHalfV*pas;
		double farthestWs[][] = new double[nbU][nbV];
		for (int ix = 0; ix < nbU; ix++) {
			for (int iy = 0; iy < nbV; iy++) {
				farthestWs[ix][iy] = Double.NEGATIVE_INFINITY;
			}
		}
		IRvSpatialIndexingRecord[][] farthestRecs = new IRvSpatialIndexingRecord[nbU][nbV];
		for (int ix = 0; ix < nbU; ix++) {
			for (int iy = 0; iy < nbV; iy++) {
				farthestRecs[ix][iy] = null;
			}
		}
		List<IRvSpatialIndexingRecord> pointsInTheoCart = new ArrayList<IRvSpatialIndexingRecord>();

		double farthestW = Double.NEGATIVE_INFINITY;
		double halfSize = 0.02;
		for (IRvSpatialIndexingRecord rec : retainedCenterPoints) {
			double x = rec.getXD();
			double y = rec.getYD();
			double z = rec.getZD();
			double u = theoricCartesian.getLocalX(x, y, z);
			double v = theoricCartesian.getLocalY(x, y, z);
			double w = theoricCartesian.getLocalZ(x, y, z);
			pointsInTheoCart.add(new SimpleCoord3D(u, v, w));
			// Tiles start at -nbHalf * pas. Points beyond the last whole tile near the window edge
			// fall outside the index range and are skipped.
			int ix = (int)((u-u0)/pas);
			int iy = (int)((v-v0)/pas);
			if (ix >= 0 && ix < nbU && iy >= 0 && iy < nbV) {
				// Keeps, for each tile, the point with the largest local w, the one farthest along
				// the theoretical Z axis.
				if (w > farthestWs[ix][iy]) {
					farthestWs[ix][iy] = w;
					farthestRecs[ix][iy] = rec;
				}
			}
			if (Math.abs(u) < halfSize && Math.abs(v) < halfSize) {
				if (w > farthestW) {
					farthestW = w;
				}
			}
		}

		List<IRvSpatialIndexingRecord> lesPtsPourLaNormale = new ArrayList<IRvSpatialIndexingRecord>();
		for (int ix = 0; ix < nbU; ix++) {
			for (int iy = 0; iy < nbV; iy++) {
				if (farthestRecs[ix][iy] != null) {
					lesPtsPourLaNormale.add(farthestRecs[ix][iy]);
				}
			}
		}

		//------------------------------------------------------------------------------------------------------------		
		//C- On calcule le seedNormal avec les points
		if (!trustTheoricOrientation && retainedCenterPoints.size() >= localNormalCalculationNbPointsMin && lesPtsPourLaNormale.size() >= 3) {
			// The normal is fitted on tile maxima only, at least three of them, and only when the
			// orientation is not trusted and enough central points exist. Otherwise the
			// theoretical Z axis is copied as it is.
			RvPointCloudNormalCalculator normalInfo = RvPointCloudNormalCalculator.getLocalNormal(lesPtsPourLaNormale, 3, true);
			if (normalInfo.normal != null) theSeedNormal = normalInfo.normal;
		}
		else {
			theSeedNormal = new Vector3d(theoricCartesian.axisZ());
		}
		//------------------------------------------------------------------------------------------------------------		
		//D- On oriente la normale du côté de l'axe théorique
		if (theSeedNormal == null)
			return null;

		// The normal is turned to the same side as the theoretical Z axis, so offsets along it
		// keep the sign convention of the theoretical frame.
		double scal = RvUtilGeom.produitScalaire(theSeedNormal, theoricCartesian.axisZ()); 
		if (scal < 0) theSeedNormal.negate();
		//------------------------------------------------------------------------------------------------------------
		//E- On obtient le origin avec le plan d'origine (theoricCartesian) et le plan calc au barycentre
		RvCartesianSystem adjustedPlaneCartesian = new RvCartesianSystem();
		// The point at the bin height on the theoretical Z axis, combined with searchCenter and
		// the new normal, gives the origin of the fitted plane.
		Point3d offsetedOrig = theoricCartesian.localToGlobal(0, 0, zLocalAdjusted);
		adjustedPlaneCartesian.setOrigin(RvUtilGeom.intersectionDroitePlan(offsetedOrig, theSeedNormal, searchCenter, theSeedNormal));
		adjustedPlaneCartesian.setVerticalAxis(theSeedNormal, true);
		// X is the theoretical X projected onto the new plane, and Y completes it, so the frame
		// keeps the theoretical heading within the plane.
		Vector3d axisXproj = RvUtilGeom.projectionSurPlan(theoricCartesian.axisX(), theSeedNormal, false);
		axisXproj.normalize();
		Vector3d axisYproj = RvUtilGeom.produitVectoriel(theSeedNormal, axisXproj);
		axisYproj.normalize();
		adjustedPlaneCartesian.setAxis(axisXproj, axisYproj, false, false);
		Point3d adjustedSearchCenter = null;
		//------------------------------------------------------------------------------------------------------------
		if (refineAltimetry) {
			// Mean signed distance of the central points lying within 0.005 of the fitted plane.
			// Example: offsets of 0.002, 0.004 and 0.010 keep the first two and give 0.003.
			int nbPtsForAdjustmentZ = 0;
			zLocalAdjusted = 0.0;
			double halfTinyThickness = 0.005;
			double[] distancesSignees = new double[retainedCenterPoints.size()];
			int ctr = 0;
			for (IRvSpatialIndexingRecord rec : retainedCenterPoints) {
				double x = rec.getXD();
				double y = rec.getYD();
				double z = rec.getZD();
				double xcart = adjustedPlaneCartesian.getLocalX(x, y, z);
				double ycart = adjustedPlaneCartesian.getLocalY(x, y, z);
				double w = adjustedPlaneCartesian.getLocalZ(x, y, z);
				distancesSignees[ctr] = w;
				if (Math.abs(w) < halfTinyThickness) {
					zLocalAdjusted += w;
					nbPtsForAdjustmentZ++;
				}
				ctr++;
			}
			
			// With no point in the tiny slab, or later with a NaN intersection, the frame is
			// returned unrefined after an error log.
			if (nbPtsForAdjustmentZ == 0) {
				Rvlog.logger.error("nbPtsForAdjustmentZ = 0 : is this normal ?");
				return adjustedPlaneCartesian;
			}
			zLocalAdjusted /= nbPtsForAdjustmentZ;
			//------------------------------------------------------------------------------------------------------------
			offsetedOrig = adjustedPlaneCartesian.localToGlobal(0, 0, zLocalAdjusted);
			// The refined origin comes from the same intersection, rebuilt from the point shifted
			// by the mean offset along the plane's own normal.
			adjustedSearchCenter = RvUtilGeom.intersectionDroitePlan(offsetedOrig, theSeedNormal, searchCenter, theSeedNormal);
			//------------------------------------------------------------------------------------------------------------
			if (Double.isNaN(adjustedSearchCenter.x) || Double.isNaN(adjustedSearchCenter.y) || Double.isNaN(adjustedSearchCenter.z)) {
				Rvlog.logger.error("UNABLE TO CALCULATE adjustedSearchCenter");
				return adjustedPlaneCartesian;
			}
			adjustedPlaneCartesian.setOrigin(adjustedSearchCenter);
		}

		return adjustedPlaneCartesian;
	}

	/**
	 * Alternative frame fit. Central points are those within half the reduced lengths of the
	 * theoretical centre in U and V. With refineAltimetry, their mean theoretical z sets the
	 * height. The normal is a best fit on a shuffled sample of central points, and the origin
	 * comes from intersecting the height point, the normal and searchCenter. Returns null when no
	 * point was retained.
	 */
	private static RvCartesianSystem calculateAsBuiltCartesianSystem_LEGACY(
			Map<RvSpatialIndexingHelper, Map<Integer, List<IRvSpatialIndexingRecord>>> lesPointsRetenusPerLocatorPerSIH,
			RvProject destProject, 						
			Point3d searchCenter, RvCartesianSystem theoricCartesian, 
			double theoricLengthUDiminuee, double theoricLengthVDiminuee, 
			boolean refineAltimetry, boolean trustTheoricOrientation, 
			int localNormalCalculationNbPointsMin, double zLocalRelatedToHighestDensity
			) {
		//------------------------------------------------------------------------------------------------------------		
		Vector3d theSeedNormal = null;
		List<IRvSpatialIndexingRecord> lesPointsRetenusAutourDuCentreTheorique = new ArrayList<IRvSpatialIndexingRecord>();
		List<IRvSpatialIndexingRecord> tousLesPointsRetenus = new ArrayList<IRvSpatialIndexingRecord>();
		IRvSpatialIndexingRecord closestRecordToTheoricCenter = null;
		double closestD2 = Double.POSITIVE_INFINITY;
		//------------------------------------------------------------------------------------------------------------
		for (Entry<RvSpatialIndexingHelper, Map<Integer, List<IRvSpatialIndexingRecord>>> entry : lesPointsRetenusPerLocatorPerSIH.entrySet()) {
			RvSpatialIndexingHelper sih = entry.getKey(); 
			Map<Integer, List<IRvSpatialIndexingRecord>> lesPointsRetenusPerLocator = entry.getValue();
			if (lesPointsRetenusPerLocator == null) continue;
			for (Entry<Integer, List<IRvSpatialIndexingRecord>> entry2 : lesPointsRetenusPerLocator.entrySet()) {
				int locatorId = entry2.getKey();
				List<IRvSpatialIndexingRecord> lesPointsRetenusThisLocator = entry2.getValue();		
				if (lesPointsRetenusThisLocator == null) continue;
				tousLesPointsRetenus.addAll(lesPointsRetenusThisLocator);
				for (IRvSpatialIndexingRecord ptlum : lesPointsRetenusThisLocator) {
					double u = theoricCartesian.getLocalX(ptlum.getX(), ptlum.getY(), ptlum.getZ());
					double v = theoricCartesian.getLocalY(ptlum.getX(), ptlum.getY(), ptlum.getZ());
					if (Math.abs(u) < 0.5*theoricLengthUDiminuee && Math.abs(v) < 0.5*theoricLengthVDiminuee) {
						lesPointsRetenusAutourDuCentreTheorique.add(ptlum);
						double d2 = u*u + v*v;
						if (d2 < closestD2) {
							closestD2 = d2;
							closestRecordToTheoricCenter = ptlum;
						}
					}
				}
			}
		}
		int nbRetainedPoints = tousLesPointsRetenus.size();
		if (nbRetainedPoints == 0) return null;
		//------------------------------------------------------------------------------------------------------------		
		//On calcule la hauteur avec les points
		double zLocalAdjusted = zLocalRelatedToHighestDensity;
		if (refineAltimetry) {
			// Central points are used only when there are strictly more than the minimum count;
			// otherwise the mean is taken over all slab points. Example: a minimum of 10 with
			// exactly 10 central points falls back to all points.
			List<IRvSpatialIndexingRecord> lesPointsAPrendreEnCompte = lesPointsRetenusAutourDuCentreTheorique.size() > localNormalCalculationNbPointsMin? lesPointsRetenusAutourDuCentreTheorique : tousLesPointsRetenus;
			zLocalAdjusted = 0.0;
			for (IRvSpatialIndexingRecord ptlum : lesPointsAPrendreEnCompte) {
				zLocalAdjusted += theoricCartesian.getLocalZ(ptlum.getX(), ptlum.getY(), ptlum.getZ());
			}
			zLocalAdjusted /= lesPointsAPrendreEnCompte.size();
		}
		//------------------------------------------------------------------------------------------------------------		
		Point3d barycenter = new Point3d();
		// A point on the theoretical Z axis at the chosen height, not a mean of point positions.
		theoricCartesian.localToGlobal(0, 0, zLocalAdjusted, barycenter);
		//------------------------------------------------------------------------------------------------------------		
		if (!trustTheoricOrientation && lesPointsRetenusAutourDuCentreTheorique.size() >= localNormalCalculationNbPointsMin) {
			//On mélange les points
			Collections.shuffle(lesPointsRetenusAutourDuCentreTheorique);
			//On limite le nombre de points à 2x le minimum requis
			int nbPointsSelectedForNormalCalculus = Math.min(2*localNormalCalculationNbPointsMin, lesPointsRetenusAutourDuCentreTheorique.size());
			// The shuffle reorders the local central list in place, so the sample, and the fitted
			// normal with it, can vary between runs. Example: a minimum of 10 and 35 central
			// points gives a sample of 20.
			ArrayList<IRvSpatialIndexingRecord> lesPointsSelectionnesPourLeCalculDeLaNormale = new ArrayList<IRvSpatialIndexingRecord>(); 
			for (int i = 0; i < nbPointsSelectedForNormalCalculus; i++) {
				lesPointsSelectionnesPourLeCalculDeLaNormale.add(lesPointsRetenusAutourDuCentreTheorique.get(i));
			}
			double[] bestNormal = new double[3];
			double[] pointsScores = new double[lesPointsSelectionnesPourLeCalculDeLaNormale.size()];
			double[] baryc = new double[4];
			// getNormalBestFit writes its result into bestNormal, which is normalised below before
			// use.
			RvAlgo.getNormalBestFit(lesPointsSelectionnesPourLeCalculDeLaNormale, null, pointsScores, bestNormal, baryc);
			theSeedNormal = new Vector3d(bestNormal[0], bestNormal[1], bestNormal[2]);
			theSeedNormal.normalize();
		}
		else {
			theSeedNormal = new Vector3d(theoricCartesian.axisZ());
		}
		//------------------------------------------------------------------------------------------------------------		
		//On oriente la normale du côté de l'axe théorique
		if (theSeedNormal == null)
			return null;

		// Turned toward the theoretical Z axis, as in calculateAsBuiltCartesianSystem.
		double scal = RvUtilGeom.produitScalaire(theSeedNormal, theoricCartesian.axisZ()); 
		if (scal < 0) theSeedNormal.negate();
		//------------------------------------------------------------------------------------------------------------
		Point3d adjustedSearchCenter = RvUtilGeom.intersectionDroitePlan(barycenter, theSeedNormal, searchCenter, theSeedNormal);
		//------------------------------------------------------------------------------------------------------------
		RvCartesianSystem adjustedPlaneCartesian = new RvCartesianSystem();
		// The axes are built as in calculateAsBuiltCartesianSystem. The origin is set last, from
		// the intersection computed above.
		adjustedPlaneCartesian.setVerticalAxis(theSeedNormal, true);
		Vector3d axisXproj = RvUtilGeom.projectionSurPlan(theoricCartesian.axisX(), theSeedNormal, false);
		axisXproj.normalize();
		Vector3d axisYproj = RvUtilGeom.produitVectoriel(theSeedNormal, axisXproj);
		axisYproj.normalize();
		adjustedPlaneCartesian.setAxis(axisXproj, axisYproj, false, false);
		adjustedPlaneCartesian.setOrigin(adjustedSearchCenter);
		return adjustedPlaneCartesian;
	}

	/**
	 * Prepares bounding data around the theoretical frame. It collects points in a box of the
	 * augmented size and search thickness, builds depth histograms, and finds one plane per
	 * requested side or one plane overall. When enabled, it renders a texture and point buffer for
	 * each plane found. Returns a two-slot array, with slot 0 holding the result when bTwoSides is
	 * false, or null when a required input is missing. The caller's helper receives the augmented
	 * lengths, the retained precision and a fresh pointSetResults, and its bounding status is
	 * cleared.
	 */
	public static RvAlgoDetectionHelperRectangle2D[] generateBoundingRectangleDataFromSpatialIndex_twoSided(
			RvAlgoDetectionHelperRectangle2D helper, 
			boolean bFilteredWithMask, int mask,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes, int densityMinInHistogramSearch, 
			double searchThicknessInflateRatio, double searchThicknessInflateValueDefault, 
			boolean bTwoSides, boolean bIsSidedWhenSingle, String sideSuffixWhenSingle, int sideWhenSingle, double surfaceThreshold,
			boolean bHighQuality, double precisionTextureWhenHighQuality, boolean[] bGenerateSides) {
		//------------------------------------------------------------------------------------------------------
		RvProject destProject = helper.destProject;
		Point3d searchCenter = helper.searchCenter;
		if (searchCenter != null) {
			searchCenter = new Point3d(searchCenter);
		}
		RvCartesianSystem theoricCartesian = helper.theoricCartesian;
		double areaThickness = helper.searchAreaThickness;
		double localNormalCalculationRadius = helper.localNormalCalculationRadius;
		int nbNeighborsMinRequired = helper.localNormalCalculationNbPointsMin;
		double precisionScan = helper.resolutionScan;
		double initialCellSize = helper.gridInitialCellSize;
		boolean bSaveResults = helper.saveAlgoStepResults;
		Path algoResultDirectory = helper.algoResultPath;
		String algoResultPrefix = helper.algoResultPrefix; if (algoResultPrefix == null) algoResultPrefix = "";
		Path textureDirectory = helper.textureDirectory;
		boolean bCreateBoundingTexture = helper.createBoundingTexture;
		final String boundingTextureFnNoExtension = helper.boundingTextureFnNoExtension;
		double precisionTexture = helper.precisionTexture;
		String itemKey = helper.itemKey; if (itemKey == null) itemKey = "";
		boolean bAbort = false;
		if (searchCenter == null) bAbort = true;
		if (precisionScan == 0) bAbort = true;
		if (initialCellSize == 0) bAbort = true;
		if (localNormalCalculationRadius == 0) bAbort = true;
		if (nbNeighborsMinRequired == 0) bAbort = true;
		if (areaThickness == 0) bAbort = true;
		if (theoricCartesian == null) bAbort = true;
		helper.boundingRectangleDataCalculationStatus = false;
		if (bAbort) return null;
		//------------------------------------------------------------------------------------------------------
		if (bCreateBoundingTexture && textureDirectory != null && boundingTextureFnNoExtension != null) {
			// The texture file name may contain subfolders, so the parent folder of the resolved
			// name is created.
			Path boundingDataDirectory = textureDirectory.resolve(boundingTextureFnNoExtension).getParent();
			RvUtilFile.ensureFolderExists(boundingDataDirectory);
		}
		if (bSaveResults) {
			RvUtilFile.ensurePathToFileExists(algoResultDirectory);
		}
		helper.precisionTextureRetained = precisionTexture;
		//------------------------------------------------------------------------------------------------------		
		helper.theoricLengthUAugmentee = Math.max(helper.embeddingAreaRatioU*helper.theoricLengthU, helper.boundingRectangleMinSize);
		// The augmented lengths scale the theoretical ones by the embedding ratios, with
		// boundingRectangleMinSize as a floor. Example: U 0.5 with ratio 3 and minimum 1.0 gives
		// 1.5, while U 0.2 gives 1.0.
		helper.theoricLengthVAugmentee = Math.max(helper.embeddingAreaRatioV*helper.theoricLengthV, helper.boundingRectangleMinSize);
		//------------------------------------------------------------------------------------------------------
		double surfaceAugmentee = helper.theoricLengthUAugmentee*helper.theoricLengthVAugmentee;
		// Large areas coarsen the texture. Precision is multiplied by 2 below 4 times the
		// threshold, 3 below 8 times, 4 below 12 times, and 5 beyond. Example: threshold 20 and
		// area 100 is 5 times the threshold, so the factor is 3.
		if (surfaceAugmentee > surfaceThreshold) {
			int ratioInt = 2;
			if (surfaceAugmentee < 4*surfaceThreshold) ratioInt = 2;
			else if (surfaceAugmentee < 8*surfaceThreshold) ratioInt = 3;
			else if (surfaceAugmentee < 12*surfaceThreshold) ratioInt = 4;
			else ratioInt = 5;
			helper.precisionTextureRetained *= ratioInt;
		}
		int test = 0;
		//------------------------------------------------------------------------------------------------------
		/*
		 * On se donne une épaisseur de recherche
		 * */
		double epaisseur = searchThicknessInflateRatio*helper.theoricLengthN;
		// A zero theoretical thickness, or a zero ratio, falls back to the default thickness, so
		// the box always has some depth.
		if (epaisseur==0) {
			epaisseur = searchThicknessInflateValueDefault;
		}
		//------------------------------------------------------------------------------------------------------
		/*
		 * On se donne un range de W et H à utiliser lors de la recherche dans la boîte volumique [-epaisseur/2.0, epaisseur/2.0]
		 * à la recherche d'un lissage du densityHistogram
		 * */
		double lambda = 1.0;
		// Half-sizes of the box in the theoretical frame; lambda 1.0 makes the box exactly the
		// augmented rectangle.
		double halfTheoUAug = helper.theoricLengthUAugmentee/2.0;
		double halfTheoVAug = helper.theoricLengthVAugmentee/2.0;
		RvGenericBoxItem embeddingBoxItem = RvGenericBoxItem.createBox(helper.theoricCartesian, destProject, lambda*halfTheoUAug, lambda*halfTheoVAug, epaisseur/2.0, "", -1.0f, false, false, false, false, false);
		ClippingContainer embeddingBoxContainer = new ClippingContainer(embeddingBoxItem);
		List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
		insideTheseVolumes.add(embeddingBoxContainer);
		//------------------------------------------------------------------------------------------------------
		/*
		 * On récupère les points dans la boîte, associés à cette boîte
		 * */
		Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper = IRvSpatialIndexingRecord.ColoredCoord3D::new;
		// Collected records are passed through ColoredCoord3D's constructor reference. This point
		// set is the object the plane searches filter in place.
		helper.pointSetResults = new RvPointSetResults(helper.getSpatialIndexingHelpers(), insideTheseVolumes, mapper);
		//------------------------------------------------------------------------------------------------------
		/*
		 * On lance un calcul d'histogramme et de dérivée sur ces points retenus
		 * */
		int sideHistoSize = 500;
		// There are 500 bins on each side plus a centre bin, 1001 in all, so the centre bin 500
		// lines up with local z 0. Example: thickness 0.5 gives a step of about 0.0005, and
		// theoricIndexFromStart = (int)(0.25 / step) = 500.
		int histoSize = 2*sideHistoSize+1;
		double histoStep = epaisseur/histoSize;
		double xmin = -epaisseur/2.0;
		int theoricIndexFromStart = (int) (0.5*epaisseur/histoStep);
		// Integral range in bins, covering the search thickness. The forward strategy uses a fixed
		// 20 bins instead.
		int integralRange = (int) Math.ceil(helper.searchAreaThickness/histoStep);
		int planeSearchInHistogramStrategy = helper.planeSearchInHistogramStrategy;
		if (planeSearchInHistogramStrategy == LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD) {
			integralRange = 20;
		}
		double theoricLengthUDiminuee = helper.innerAreaRatioU * helper.theoricLengthU;
		double theoricLengthVDiminuee = helper.innerAreaRatioV * helper.theoricLengthV;
		// Half-window over which intensities are averaged, half the reduced lengths in each
		// direction.
		double halfWinMetersForIntensityAdjust = 1.0 * (0.5 * theoricLengthUDiminuee);
		double halfHinMetersForIntensityAdjust = 1.0 * (0.5 * theoricLengthVDiminuee);
		helper.pointSetResults.calculateHistogramData(
				helper.theoricCartesian, histoStep, sideHistoSize, integralRange,
				halfWinMetersForIntensityAdjust, halfHinMetersForIntensityAdjust);
		RvHistogram globalHistogram = helper.pointSetResults.getGlobalHistogram();
		RvHistogram globalPicHistogram = helper.pointSetResults.getGlobalPicHistogram();
		// Both histograms are written as 512-wide images whenever a texture directory is set.
		if (textureDirectory != null) {
			globalHistogram.saveHistogram(512, textureDirectory+"/histogram.jpg");
			globalPicHistogram.saveHistogram(512, textureDirectory+"/histogram_pics.jpg");
		}
		//------------------------------------------------------------------------------------------------------		
		RvAlgoDetectionHelperRectangle2D[] resultHelpersBothSides = new RvAlgoDetectionHelperRectangle2D[2]; resultHelpersBothSides[0] = null; resultHelpersBothSides[1] = null;
		/*
		 * On cherche les plans pour les 2 côtés
		 * */
		int side[] = new int[2];
		// Side codes 1 and 2 become file name suffixes and SIDE metadata when both sides are
		// generated.
		side[0] = 1; //"SEE->NORTH"
		side[1] = 2; //"SEE->SOUTH"
		//------------------------------------------------------------------------------------------------------
		if (bTwoSides) {
			// Side 0 scans upward from the centre bin to the last bin; side 1 scans downward to
			// bin 0.
			int[] endIndex = new int[2];
			endIndex[0] = globalHistogram.getHistogram().length-1; //"SEE->NORTH" ==> sens = 1
			endIndex[1] = 0; //"SEE->SOUTH" ==> sens = -1
			int startIndex = sideHistoSize;

			RvAlgoDetectionHelperRectangle2D resultHelper;
			for (int iSide = 0; iSide < 2; iSide++) {
				if (bGenerateSides[iSide]) {
					// The first search filtered the shared point set to its own slab, so the
					// second side rebuilds the points and histograms from scratch.
					if (iSide > 0) {
						helper.pointSetResults = new RvPointSetResults(helper.getSpatialIndexingHelpers(), insideTheseVolumes, mapper);
						helper.pointSetResults.calculateHistogramData(
								helper.theoricCartesian, histoStep, sideHistoSize, integralRange,
								halfWinMetersForIntensityAdjust, halfHinMetersForIntensityAdjust);
					}
					// In two-sided mode the search does not look around the theoretical bin first;
					// it scans the whole half toward the end.
					boolean bSearchAroundTheoric = false;
					resultHelper = getLocalPlaneDataFromSpatialIndex_optimized(
							helper, 
							startIndex, endIndex[iSide], densityMinInHistogramSearch, 
							theoricIndexFromStart, bSearchAroundTheoric,
							planeSearchInHistogramStrategy,
							halfWinMetersForIntensityAdjust, halfHinMetersForIntensityAdjust
							);  
					resultHelpersBothSides[iSide] = resultHelper;
				}
			}
		}
		//------------------------------------------------------------------------------------------------------
		else {
			// Single mode looks around the theoretical bin first, in the branches that honour that
			// flag.
			boolean bSearchAroundTheoric = true;
			if (bIsSidedWhenSingle) {
				// A side of 1 scans upward; any other value scans downward.
				int endIndex = sideWhenSingle==1?histoSize-1:0;
				int startIndex = sideHistoSize;
				resultHelpersBothSides[0] = getLocalPlaneDataFromSpatialIndex_optimized(
						helper, 
						startIndex, endIndex, densityMinInHistogramSearch, 
						theoricIndexFromStart, bSearchAroundTheoric,
						planeSearchInHistogramStrategy,
						halfWinMetersForIntensityAdjust, halfHinMetersForIntensityAdjust
						);
			}
			else {
				RvAlgoDetectionHelperRectangle2D resultHelper1 = null;
				RvAlgoDetectionHelperRectangle2D resultHelper2 = null;
				// The forward strategy searches upward only, so resultHelper2 stays null.
				if (planeSearchInHistogramStrategy == LOCAL_PLANE_SEARCH_IN_HISTOGRAM_LAST_FOUND_FORWARD) {
					int endIndex;
					int startIndex;
					endIndex = histoSize-1;
					startIndex = sideHistoSize;
					resultHelper1 = 
							getLocalPlaneDataFromSpatialIndex_optimized(
									helper, 
									startIndex, endIndex, densityMinInHistogramSearch, 
									theoricIndexFromStart, bSearchAroundTheoric,
									planeSearchInHistogramStrategy,
									halfWinMetersForIntensityAdjust, halfHinMetersForIntensityAdjust
									);
				}
				else {
					int endIndex;
					int startIndex;
					endIndex = histoSize-1;
					startIndex = sideHistoSize;
					resultHelper1 = 
							getLocalPlaneDataFromSpatialIndex_optimized(
									helper, 
									startIndex, endIndex, densityMinInHistogramSearch, 
									theoricIndexFromStart, bSearchAroundTheoric,
									planeSearchInHistogramStrategy,
									halfWinMetersForIntensityAdjust, halfHinMetersForIntensityAdjust
									);
					// Rebuilt because the upward search filtered the shared point set in place.
					helper.pointSetResults = new RvPointSetResults(helper.getSpatialIndexingHelpers(), insideTheseVolumes, mapper);
					helper.pointSetResults.calculateHistogramData(
							helper.theoricCartesian, histoStep, sideHistoSize, integralRange,
							halfWinMetersForIntensityAdjust, halfHinMetersForIntensityAdjust);
					endIndex = 0;
					startIndex = sideHistoSize;
					resultHelper2 = 
							getLocalPlaneDataFromSpatialIndex_optimized(
									helper, 
									startIndex, endIndex, densityMinInHistogramSearch, 
									theoricIndexFromStart, bSearchAroundTheoric,
									planeSearchInHistogramStrategy,
									halfWinMetersForIntensityAdjust, halfHinMetersForIntensityAdjust
									);
				}
				// Keeps whichever plane lies closer to the theoretical origin; a tie keeps the
				// upward one. A missing first result falls back to the second, which may itself be
				// null.
				if (resultHelper1 != null && resultHelper1.adjustedPlaneCartesian != null) {
					resultHelpersBothSides[0] = resultHelper1;
					double d1 = RvUtilGeom.distanceAuPlan(helper.theoricCartesian.origin(), resultHelper1.adjustedPlaneCartesian.origin(), resultHelper1.adjustedPlaneCartesian.axisZ());
					if (resultHelper2 != null && resultHelper2.adjustedPlaneCartesian != null) {
						double d2 = RvUtilGeom.distanceAuPlan(helper.theoricCartesian.origin(), resultHelper2.adjustedPlaneCartesian.origin(), resultHelper2.adjustedPlaneCartesian.axisZ());
						if (d2 < d1) {
							resultHelpersBothSides[0] = resultHelper2;
						}
					}
				}
				else {
					resultHelpersBothSides[0] = resultHelper2;
				}
			}
		}
		//------------------------------------------------------------------------------------------------------------------
		/*
		 * On calcule le *bounding* plane et la texture pour les 2 côtés
		 * */
		if (bCreateBoundingTexture) {
			// Each result gets its own file prefixes with the side suffix, the augmented lengths,
			// the source locator and the texture precision before rendering. The rendering sets
			// each result's bounding status when it succeeds.
			for (int iSide = 0; iSide < 2; iSide++) {
				RvAlgoDetectionHelperRectangle2D resultHelper = resultHelpersBothSides[iSide];
				if (resultHelper != null) {
					String sideSuffix = "";
					if (bTwoSides) {
						sideSuffix = "_"+String.valueOf(side[iSide]);
					}
					else {
						sideSuffix = (sideSuffixWhenSingle != null? sideSuffixWhenSingle : "");
					}
					resultHelper.algoResultPrefix = helper.algoResultPrefix + sideSuffix;
					resultHelper.boundingTextureFnNoExtension = helper.boundingTextureFnNoExtension + sideSuffix;
					resultHelper.textureFnNoExtension = helper.textureFnNoExtension + sideSuffix;
					if (bTwoSides) {
						resultHelper.metadataset.addMetadata("SIDE", side[iSide]);
					}
					else if (bIsSidedWhenSingle) {
						resultHelper.metadataset.addMetadata("SIDE", sideWhenSingle);
					}
					resultHelper.theoricLengthUAugmentee = helper.theoricLengthUAugmentee;
					resultHelper.theoricLengthVAugmentee = helper.theoricLengthVAugmentee;
					resultHelper.srcLocator = helper.srcLocator;
					resultHelper.theoricLengthU = helper.theoricLengthU;
					resultHelper.theoricLengthV = helper.theoricLengthV;
					// High quality uses the caller's precision directly. Otherwise the precision
					// coarsened for a large area is used.
					resultHelper.precisionTexture = bHighQuality? precisionTextureWhenHighQuality : helper.precisionTextureRetained;
					resultHelper.messageManager = helper.messageManager;
					//------------------------------------------------------------------------------------------------------		
					boolean bOk = createRectangleTextureAndPointBuffer(resultHelper, bHighQuality);
				}
			}
			return resultHelpersBothSides;
		}
		else {
			return resultHelpersBothSides;
		}
	}

	/**
	 * Renders the plane's texture and point buffer images and saves them under textureDirectory,
	 * recording file names and flags on resultHelper. Returns false, leaving the flags cleared,
	 * when a needed input is missing or filling fails. The high-quality path fills from the sorted
	 * locators within half the search thickness and applies intensity control only when requested.
	 * The other path fills from the retained point map and applies it whenever a master locator
	 * exists.
	 */
	private static boolean createRectangleTextureAndPointBuffer (RvAlgoDetectionHelperRectangle2D resultHelper, boolean bHighQualityWhenPossible) {
		//------------------------------------------------------------------------------------------------------------------		
		if (resultHelper.textureDirectory == null || resultHelper.boundingTextureFnNoExtension == null || resultHelper.textureFormat == null) return false;
		// Missing paths or format return false before these flags are cleared; the checks below
		// return after clearing them.
		resultHelper.withBoundingPointBuffer = false;
		resultHelper.withBoundingTexture = false;
		boolean bOk = true;
		if (!resultHelper.boundingCartesianCalculationStatus)
			bOk = false;
		if (resultHelper.theoricBoundingRectangle == null)
			bOk = false;
		if (resultHelper.seedNormal == null)
			bOk = false;
		if (resultHelper.adjustedSearchCenter == null)
			bOk = false;
		if (resultHelper.adjustedPlaneCartesian == null)
			bOk = false;
		if (resultHelper.boundingRectangleWidth == 0)
			bOk = false;
		if (resultHelper.boundingRectangleHeight == 0)
			bOk = false;
		if (!bOk) return false;
		//------------------------------------------------------------------------------------------------------------------		
		boolean bHighQuality = bHighQualityWhenPossible;
		// Precision is coarsened so the longest side needs at most maxTextureSizeAllowed pixels.
		// Example: 1.5 with a cap of 3000 px allows 0.0005, so a requested 0.0002 becomes 0.0005.
		double maxLengthInMeters = Math.max(resultHelper.boundingRectangleWidth, resultHelper.boundingRectangleHeight);
		double finestPrecisionAllowed = maxLengthInMeters/resultHelper.maxTextureSizeAllowed;
		double precisionTextureAllowed = Math.max(finestPrecisionAllowed, resultHelper.precisionTexture);
		resultHelper.precisionTexture = precisionTextureAllowed;
		//------------------------------------------------------------------------------------------------------------------		
		BufferedImage textureBuff = null;
		BufferedImage pointBuff = null;
		List<RvTriplet<RvLocator, Integer, Double>> globalSortedList = resultHelper.pointSetResults.getGlobalSortedList();
		Map<RvSpatialIndexingHelper, Map<Integer, Integer>> meanIntensityMap = resultHelper.pointSetResults.getCentricMeanIntensityMap();
		// The master locator is the first entry of the sorted list. Its id joins the project id,
		// empty when there is no project, and the locator id with a slash.
		RvLocator masterLoc = !RvUtil.isNullOrEmpty(globalSortedList) && globalSortedList.get(0) != null? globalSortedList.get(0).getFirst() : null;
		IRvProject masterLocProj = masterLoc != null? masterLoc.getProject() : null;
		String masterProjLocId = null;
		if (masterLoc != null) {
			masterProjLocId = (masterLocProj != null? masterLocProj.getProjectID() : "") + "/" + String.valueOf(masterLoc.id());
		}
		if (bHighQuality) {
			RvAlgoTexture algoTexture = new RvAlgoTexture(resultHelper.adjustedPlaneCartesian, resultHelper.destProject, resultHelper.boundingRectangleWidth, resultHelper.boundingRectangleHeight, resultHelper.precisionTexture, resultHelper.maxTextureSizeAllowed, false, false, true, resultHelper.smudgeRange);
			if (resultHelper.bAdjustIntensitiesWhenHighQuality && masterProjLocId != null) {
				algoTexture.setIntensityControl(meanIntensityMap, masterProjLocId, true);
			}
			// The texture object may coarsen the precision further. The value is stored back so
			// that pixel to plane conversions made later with this precision match the saved
			// images.
			resultHelper.precisionTexture = algoTexture.precisionTextureAllowed();
			if (!algoTexture.fillTextureWithLocators(globalSortedList, 0.5*resultHelper.searchAreaThickness, resultHelper.scalThresholdLocatorRasant, false, false, null)) {
				return false;
			}
			algoTexture.compile();
			textureBuff = algoTexture.getTextureBuffer();
			pointBuff = algoTexture.getPointBuffer();
		}
		else {
			// Same texture setup as the high-quality path, filled from the points already retained
			// per locator instead of querying locators.
			RvAlgoTexture algoTexture = new RvAlgoTexture(resultHelper.adjustedPlaneCartesian, resultHelper.destProject, resultHelper.boundingRectangleWidth, resultHelper.boundingRectangleHeight, resultHelper.precisionTexture, resultHelper.maxTextureSizeAllowed, false, false, true, resultHelper.smudgeRange);
			if (masterProjLocId != null) {
				algoTexture.setIntensityControl(meanIntensityMap, masterProjLocId, true);
			}
			resultHelper.precisionTexture = algoTexture.precisionTextureAllowed();
			if (!algoTexture.fillTextureWithPointMap(resultHelper.pointSetResults.getPointsPerLocatorPerSIH(), globalSortedList, resultHelper.scalThresholdLocatorRasant, false, false, null)) {
				return false;
			}
			algoTexture.compile();
			textureBuff = algoTexture.getTextureBuffer();
			pointBuff = algoTexture.getPointBuffer();
		}
		if (textureBuff != null) {
			resultHelper.boundingTextureFilename = resultHelper.boundingTextureFnNoExtension+resultHelper.textureFormat.getDotExt();
			resultHelper.withBoundingTexture = true;
			//------------------------------------------------------------------------------------------------------------------
			if (RvDUS.isgenerateGradient_POC) {
				// Diagnostic output when the static RvDUS flag is on. Depth gradients from the
				// point buffer are drawn in green into the texture itself and also saved as a
				// separate image.
				int size = textureBuff.getHeight()*textureBuff.getWidth();
				double[] normGradiant = new double[size]; 
				//------------------------------------------------------------------
				int W = textureBuff.getWidth();
				int H = textureBuff.getHeight();
				int searchNextRange = 5;
				for (int iCol = 0; iCol < W; iCol++) {
					for (int iRow = 0; iRow < H; iRow++) {
						double signedD = RvAlgoTexture.getRectanglePointBufferOffsetZ(pointBuff, iCol, iRow);
						// POSITIVE_INFINITY marks a buffer pixel with no point; such pixels get no
						// gradient.
						if (signedD == Double.POSITIVE_INFINITY) continue;
						//-----------------
						double signedDNextCol = 0;
						int stepNextCol = 0;
						// Looks up to five pixels ahead for the next filled pixel and divides the
						// difference by the distance found. If none is found within range, that
						// component is zero.
						for (int k = 0; k < searchNextRange && iCol+1+k < W; k++) {
							signedDNextCol = RvAlgoTexture.getRectanglePointBufferOffsetZ(pointBuff, iCol+1+k, iRow);
							stepNextCol++;
							if (signedDNextCol != Double.POSITIVE_INFINITY) break;
						}
						//-----------------
						double signedDNextRow = 0;
						int stepNextRow = 0;
						for (int k = 0; k < searchNextRange && iRow+1+k < H; k++) {
							signedDNextRow = RvAlgoTexture.getRectanglePointBufferOffsetZ(pointBuff, iCol, iRow+1+k);
							stepNextRow++;
							if (signedDNextRow != Double.POSITIVE_INFINITY) break;
						}
						double deltaCol = (stepNextCol != 0 && signedDNextCol != Double.POSITIVE_INFINITY)? (signedDNextCol-signedD)/stepNextCol : 0.0;
						double deltaRow = (stepNextRow != 0 && signedDNextRow != Double.POSITIVE_INFINITY)? (signedDNextRow-signedD)/stepNextRow : 0.0;
						double norm = Math.sqrt(deltaRow*deltaRow + deltaCol*deltaCol);
						if (norm == 0) continue;
						int index = iRow*W + iCol;
						// Gradients are scaled by 1000, then shown only above 3 and capped at 100.
						// Example: 0.01 per pixel gives 10, so lambda is 0.1 and the green level
						// is 25.
						normGradiant[index] = 1000*norm;
					}
				}
				//------------------------------------------------------------------
				BufferedImage gradientBuffer = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
				double gradientMin = 3;
				double gradientMax = 100;
				for (int iCol = 0; iCol < W; iCol++) {
					for (int iRow = 0; iRow < H; iRow++) {
						int index = iRow*W + iCol;
						double gradient = normGradiant[index];
						double gradientAbs = Math.abs(gradient);
						// Rows are stored in row-major order in normGradiant, index = row * W +
						// col, matching the fill above.
						if (gradientAbs <= gradientMin) continue;
						double g = Math.min(gradientAbs, gradientMax);
						double lambda = g/gradientMax;
						int val = (int)(lambda*255.0);
						int colGrad = RvColorHelper.colorToRGB(0, val, 0, 0);
						gradientBuffer.setRGB(iCol, iRow, colGrad);
						// Also drawn into the texture, so the texture saved afterwards carries the
						// overlay.
						textureBuff.setRGB(iCol, iRow, colGrad);
					}
				}
				File outputfile = resultHelper.textureDirectory.resolve("GRADIANT_POINTS_3D.png").toFile();
				RvUtilImage.saveImage(gradientBuffer, outputfile, resultHelper.textureFormat);
			}
			//------------------------------------------------------------------------------------------------------------------
			if (RvDUS.isgenerateGradient_POC) {
				// Second diagnostic: grey-level gradients of the texture, drawn in blue only into
				// their own image. It reads the texture after the first overlay may have changed
				// it.
				int size = textureBuff.getHeight()*textureBuff.getWidth();
				double[] normGradiant = new double[size]; 
				//------------------------------------------------------------------
				int W = textureBuff.getWidth();
				int H = textureBuff.getHeight();
				int searchNextRange = 2;
				for (int iCol = 0; iCol < W; iCol++) {
					for (int iRow = 0; iRow < H; iRow++) {
						double intensity = RvUtilImage.rgbToGrey(textureBuff.getRGB(iCol, iRow));
						//-----------------
						double intensityNextCol = 0;
						int stepNextCol = 0;
						for (int k = 0; k < searchNextRange && iCol+1+k < W; k++) {
							intensityNextCol = RvUtilImage.rgbToGrey(textureBuff.getRGB(iCol+1+k, iRow));
							stepNextCol++;
							// A zero grey counts as empty, so up to two pixels ahead are tried for
							// a non-zero one.
							if (intensityNextCol != 0) break;
						}
						//-----------------
						double intensityNextRow = 0;
						int stepNextRow = 0;
						for (int k = 0; k < searchNextRange && iRow+1+k < H; k++) {
							intensityNextRow = RvUtilImage.rgbToGrey(textureBuff.getRGB(iCol, iRow+1+k));
							stepNextRow++;
							if (intensityNextRow != 0) break;
						}
						double deltaCol = stepNextCol != 0? (intensityNextCol-intensity)/stepNextCol : 0.0;
						double deltaRow = stepNextRow != 0? (intensityNextRow-intensity)/stepNextRow : 0.0;
						double norm = Math.sqrt(deltaRow*deltaRow + deltaCol*deltaCol);
						int index = iRow*W + iCol;
						normGradiant[index] = norm;
					}
				}
				//------------------------------------------------------------------
				BufferedImage gradientBuffer = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
				double gradientMin = RvDUS.generateGradient_POC_MIN;
				double gradientMax = RvDUS.generateGradient_POC_MAX;
				for (int iCol = 0; iCol < W; iCol++) {
					for (int iRow = 0; iRow < H; iRow++) {
						int index = iRow*W + iCol;
						double gradient = normGradiant[index];
						double gradientAbs = Math.abs(gradient);
						if (gradientAbs <= gradientMin) continue;
						// Unlike the depth overlay, gradients at or above the maximum are left
						// black instead of capped.
						if (gradientAbs >= gradientMax) continue;
						double g = Math.min(gradientAbs, gradientMax);
						double lambda = g/gradientMax;
						int val = (int)(lambda*255.0);
						gradientBuffer.setRGB(iCol, iRow, RvColorHelper.colorToRGB(0, 0, val, 0));
					}
				}
				File outputfile = resultHelper.textureDirectory.resolve("GRADIANT.png").toFile();
				RvUtilImage.saveImage(gradientBuffer, outputfile, resultHelper.textureFormat);
			}
			//------------------------------------------------------------------------------------------------------------------
			File outputfile = resultHelper.textureDirectory.resolve(resultHelper.boundingTextureFilename).toFile();
			// Saved in the helper's texture format under the recorded name; autodetect reads it
			// back from this path.
			RvUtilImage.saveImage(textureBuff, outputfile, resultHelper.textureFormat);
			ResourceManager.DEFAULT.getImage(outputfile).flush();
		}
		if (pointBuff != null) {
			// The point buffer is always saved as PNG, whatever the texture format, a lossless
			// format, because getRectanglePointBufferCoordinates reads coordinates back from its
			// pixels.
			resultHelper.boundingPointBufferFilename = resultHelper.boundingTextureFnNoExtension+"_POINTS"+ImageFileExt.PNG.getDotExt();
			File outputfile = resultHelper.textureDirectory.resolve(resultHelper.boundingPointBufferFilename).toFile();
			RvUtilImage.saveImage(pointBuff, outputfile, ImageFileExt.PNG);
			pointBuff = null;
			resultHelper.withBoundingPointBuffer = true;
			ResourceManager.DEFAULT.getImage(outputfile).flush();
		}
		// Set only here, after both images were handled, so autodetect sees true only for a
		// completed rendering.
		resultHelper.boundingRectangleDataCalculationStatus = true;
		return true;
	}
	
	/**
	 * Segments the image into forms whose grey is close to the reference. It keeps those near the
	 * image centre within the given pixel ranges, converts their pixels to local plane
	 * coordinates, and fits a minimum bounding rectangle to them. Returns null when no form is
	 * retained or the fit fails.
	 */
	private static RvAlgoDetectionHelperMBR doDetectionUsingImage(BufferedImage image, int plusOrMinusThisRangeXpix, int plusOrMinusThisRangeYpix, 
			double helperBoundingRectangleWidth, double helperBoundingRectangleHeight, double helperPrecisionTexture, 
			float stdColPlatine, int ecartTypeRangeInGrid, int ecartColAccepte, int ecartTypeAccepte, 
			boolean bRectangleDimensionFixed, double theoricLengthU, double theoricLengthV, double structureComplianceDeltaMaxAllowed, 
			boolean bSaveResults, Path algoResultDirectory, String algoResultPrefix, RvMessageManager messageMgr) {

		//------------------------------------------------------------------------------------------------------------
		/*
		 * Détection des zones de couleur proche de la couleur centrale
		 * */
		RvGrid2D grid = new RvGrid2D(image, (int)stdColPlatine, ecartColAccepte, ecartTypeAccepte, ecartTypeRangeInGrid, false);
		// The topology mask is computed before forms are identified; identifyDistinctForms reads
		// the grid state that the mask step builds.
		grid.calculateTopologyMask();
		grid.identifyDistinctForms();
		//------------------------------------------------------------------------------------------------------------
		if (bSaveResults && algoResultDirectory != null) {
			grid.saveTopologyImage(algoResultDirectory+"/"+"grid_ec_"+ecartTypeAccepte+ImageFileExt.JPG.getDotExt(), 50, true);
		}

		// The image's size in length units, used with the precision to convert between pixels and
		// plane coordinates.
		double textureWinMeters = helperBoundingRectangleWidth;
		double textureHinMeters = helperBoundingRectangleHeight;


		//On prend les forms contenant le centre
		int imW = image.getWidth();
		int imH = image.getHeight();
		int centeredAtThisIndexXpix = imW/2;
		int centeredAtThisIndexYpix = imH/2;
		
		// Forms are chosen around the image centre within the pixel half-ranges that autodetect
		// derived from the reduced theoretical lengths.
		List<Integer> retainedFormIds = grid.getRetainedFormIds(centeredAtThisIndexXpix, centeredAtThisIndexYpix, plusOrMinusThisRangeXpix, plusOrMinusThisRangeYpix);
		if (RvUtil.isNullOrEmpty(retainedFormIds)) return null;

		List<Point2d> lesPointsRetenusCartesianLocal = new ArrayList<Point2d>();

		for (Integer formId : retainedFormIds) {
			List<RvCell2D> formCells = grid.distinctForms().get(formId);
			if (RvUtil.isNullOrEmpty(formCells)) continue;
			for (RvCell2D cell : formCells) {
				List<Integer> pointIndices = cell.getPoints();
				if (pointIndices == null) continue;
				for (int pointIndexInImage : pointIndices) {
					// Point indices are row-major pixel positions, index = row * width + col.
					// Example: width 400 and index 1234 give row 3 and column 34.
					int row = pointIndexInImage/imW;
					int col = (pointIndexInImage - row*imW);
					// Pixels become plane coordinates using the image's size in length units and
					// the texture precision, so the fitted rectangle shares the units of the plane
					// frame.
					Point2d UV = RvAlgoTexture.rectangleTextureCoordinatesToLocalCoordinates(col, row, textureWinMeters, textureHinMeters, helperPrecisionTexture);
					lesPointsRetenusCartesianLocal.add(UV);
				}
			}
		}
		RvAlgoDetectionHelperMBR thisFunctionManager = doDetectionMinimumBoundingRectangle(lesPointsRetenusCartesianLocal, bRectangleDimensionFixed, theoricLengthU, theoricLengthV, structureComplianceDeltaMaxAllowed, messageMgr);
		//-------------------------------------------------------------------------
		if (bSaveResults && algoResultDirectory != null) {
			// The MBR corners are mapped back to pixel positions so the saved image can draw them
			// over the forms.
			List<Point2d> MBRinGridSystem = new ArrayList<Point2d>();
			if (thisFunctionManager != null) {
				for (Point2d P : thisFunctionManager.MBR) {
					Point2d colrow = RvAlgoTexture.localCoordinatesToRectangleTextureCoordinates(P.x, P.y, textureWinMeters, textureHinMeters, helperPrecisionTexture);
					MBRinGridSystem.add(colrow);
				}
			}
			//-------------------------------------------------------------------------
			//On reconstruit les dessins dans l'image + la localisation de l'étalon dans la feuille
			grid.saveTopologyFormImage(algoResultDirectory+"/"+"grid_retainedForm_ec_"+ecartTypeAccepte+ImageFileExt.JPG.getDotExt(), retainedFormIds, true, thisFunctionManager!=null? MBRinGridSystem : null);
		}
		// The grid is released once the fit is done; the early null return above happens before
		// this point.
		grid.deallocate();
		if (lesPointsRetenusCartesianLocal != null) {
			lesPointsRetenusCartesianLocal.clear(); lesPointsRetenusCartesianLocal = null;
		}
		return thisFunctionManager;
	}
	
	/**
	 * Fits the minimum-area rectangle through the convex hull and the rotating-calipers corners,
	 * then reports the centre, unit axes and side lengths. Fewer than three hull points, or a
	 * zero-length edge that normalises to NaN, give null. With a fixed size, compliance is
	 * checked. A compliant fit reports the theoretical lengths and may swap its axes; a
	 * non-compliant one keeps the measured lengths and is flagged.
	 */
	public static RvAlgoDetectionHelperMBR doDetectionMinimumBoundingRectangle(List<Point2d> lesPointsRetenusCartesianLocal, boolean bRectangleDimensionFixed, double theoricLengthU, double theoricLengthV, double structureComplianceDeltaMaxAllowed, RvMessageManager messageMgr) {
		List<Integer> convexHull = RvAlgoConvexHull.getMinimumPointsConvexHull(lesPointsRetenusCartesianLocal);
		if (convexHull == null || convexHull.size() < 3)
			return null;
		ArrayList<Point2d> convexHullPts = new ArrayList<Point2d>();
		for (int index: convexHull) {
			convexHullPts.add(lesPointsRetenusCartesianLocal.get(index));
		}
		List<Point2d> MBR = RvAlgoRectangleDetection.getBestFitBoundingRectangle(convexHullPts);
		// The centre is the midpoint of the diagonal from corner 1 to corner 3.
		Point2d centre = RvUtilGeom.centre(MBR.get(0), MBR.get(2));
		// u runs along the first edge and v along the second. Because getBestFitBoundingRectangle
		// orders the corners counter-clockwise, v is u turned a quarter turn to the left.
		Vector2d u = new Vector2d(MBR.get(1).x-MBR.get(0).x, MBR.get(1).y-MBR.get(0).y);
		double MBR_lengthU = u.length();
		u.normalize();
		if (Double.isNaN(u.x) || Double.isNaN(u.y)) {
			return null;
		}
		Vector2d v = new Vector2d(MBR.get(2).x-MBR.get(1).x, MBR.get(2).y-MBR.get(1).y);
		double MBR_lengthV = v.length();
		v.normalize();
		if (Double.isNaN(v.x) || Double.isNaN(v.y)) {
			return null;
		}
		RvAlgoDetectionHelperMBR thisFunctionManager = new RvAlgoDetectionHelperMBR();
		thisFunctionManager.convexHullPts = convexHullPts;
		thisFunctionManager.MBR = MBR;
		//
		Point2d resultRectangleCentre = new Point2d(centre);
		Vector2d resultRectangleAxeU = new Vector2d(u);
		Vector2d resultRectangleAxeV = new Vector2d(v);
		thisFunctionManager.widthMBR = MBR_lengthU;
		thisFunctionManager.heightMBR = MBR_lengthV;
		double resultLengthU = MBR_lengthU;
		double resultLengthV = MBR_lengthV;
		thisFunctionManager.structureIsCompliant = true;
		// Without a fixed size the result is always marked compliant and reports the measured
		// lengths.
		if (bRectangleDimensionFixed) {
			thisFunctionManager.structureIsCompliant = resultRectangleIsCompliantWithTheoricRectangle(theoricLengthU, theoricLengthV, MBR_lengthU, MBR_lengthV, structureComplianceDeltaMaxAllowed, messageMgr);
			if (thisFunctionManager.structureIsCompliant) {
				resultLengthU = theoricLengthU;
				resultLengthV = theoricLengthV;
				//Si les dimensions fournies ne coïncident pas avec le MBR
				//alors je permute si nécessaire les vecteurs u et v du MBR
				//afin de le rendre consistant avec le repère <BDA.U, BDA.V>
				double aireIntersection1 = Math.min(MBR_lengthU,resultLengthU)*Math.min(MBR_lengthV,resultLengthV);
				// Overlap areas of the measured and theoretical rectangles, aligned as they are or
				// with U and V swapped. Example: measured 0.6 by 0.4 against theoretical 0.4 by
				// 0.6 gives 0.16 as is and 0.24 swapped. The axes then turn: U takes v and V takes
				// -u, a quarter turn that keeps the orientation.
				double aireIntersection2 = Math.min(MBR_lengthU,resultLengthV)*Math.min(MBR_lengthV,resultLengthU);
				if (aireIntersection2 > aireIntersection1) { //si la superposition de la ressource sur l'étalon est meilleure avec la permutation U<-->V de <BDA.U, BDA.V>
					resultRectangleAxeU = new Vector2d(v.x, v.y);
					resultRectangleAxeV = new Vector2d(-u.x, -u.y);
				}
			}
		}
		thisFunctionManager.resultRectangleCenter = resultRectangleCentre;
		thisFunctionManager.resultRectangleAxisU = resultRectangleAxeU;
		thisFunctionManager.resultRectangleAxisV = resultRectangleAxeV;
		thisFunctionManager.resultRectangleWidth = resultLengthU;
		thisFunctionManager.resultRectangleHeight = resultLengthV;
		return thisFunctionManager;
	}
	
	/**
	 * The same fit with no fixed size: the result is always marked compliant and keeps the
	 * measured lengths.
	 */
	public static RvAlgoDetectionHelperMBR doDetectionMinimumBoundingRectangle(Iterable<?> recordsInsidePlane, RvCartesianSystem cartesian) {
		return doDetectionMinimumBoundingRectangle(recordsInsidePlane, cartesian, false, 0, 0, 0, null);
	}
	
	/**
	 * Reads any record type that RvUtil.getPointParser supports, projects each record onto the
	 * frame's local X and Y, and fits. An unsupported type or any record that fails to parse gives
	 * null.
	 */
	public static RvAlgoDetectionHelperMBR doDetectionMinimumBoundingRectangle(Iterable<?> recordsInsidePlane, RvCartesianSystem cartesian, boolean bRectangleDimensionFixed, double theoricLengthU, double theoricLengthV, double structureComplianceDeltaMaxAllowed, RvMessageManager messageMgr) {
		if (RvUtil.isNullOrEmpty(recordsInsidePlane)) return null;
		BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(recordsInsidePlane);
		if (visitor == null) return null;
		List<Point2d> lesPointsRetenusCartesianLocal = new ArrayList<Point2d>();
		double P[] = new double[3];
		// forEach cannot stop early, so a parse failure is flagged here and checked once the loop
		// has finished.
		RvMutable.Boolean bSuccess = new RvMutable.Boolean(true);
		recordsInsidePlane.forEach(record -> {
			if (!visitor.test(record, P)) {
				bSuccess.set(false);
				return;
			}
			lesPointsRetenusCartesianLocal.add(new Point2d(cartesian.getLocalX(P), cartesian.getLocalY(P)));
		});
		if (!bSuccess.get()) return null;
		return doDetectionMinimumBoundingRectangle(lesPointsRetenusCartesianLocal, bRectangleDimensionFixed, theoricLengthU, theoricLengthV, structureComplianceDeltaMaxAllowed, messageMgr);
	}

	/**
	 * Euclidean distance from a point to an axis-aligned rectangle given by its centre and full
	 * side lengths; it is zero inside or on the edge.
	 */
	public static double distanceToRectangle(double x, double y, double cx, double cy, double Lx, double Ly) {
		return Math.sqrt(distanceSquaredToRectangle(x, y, cx, cy, Lx, Ly));
	}
	
    /**
     * Per axis, only the overshoot beyond the half-side counts. Example: centre (0,0), size 2 by
     * 1, point (2,1) overshoots by 1 and 0.5, giving a squared distance of 1.25.
     */
    public static double distanceSquaredToRectangle(double x, double y, double cx, double cy, double Lx, double Ly) {
        double dx_abs = Math.abs(x - cx);
        double dy_abs = Math.abs(y - cy);
        
        // Calcul de la distance au carré en fonction des différentes zones
        double halfLx = 0.5 * Lx;
        double halfLy = 0.5 * Ly;
        
        double distX = (dx_abs > halfLx) ? (dx_abs - halfLx) : 0.0;
        double distY = (dy_abs > halfLy) ? (dy_abs - halfLy) : 0.0;
        
        return distX * distX + distY * distY;
    }
    
    public static boolean pointIsInsideRectangle(double x, double y, double cx, double cy, double Lx, double Ly) {
    	double dx_abs = Math.abs(x - cx);
        double dy_abs = Math.abs(y - cy);
        double halfLx = 0.5 * Lx;
        double halfLy = 0.5 * Ly;
    	// Points on the edges count as inside, matching a zero distance from
    	// distanceSquaredToRectangle.
    	if (dx_abs <= halfLx && dy_abs <= halfLy) return true;
    	return false;
    }
    
	/**
	 * The same fit as doDetectionMinimumBoundingRectangle, but when bOptimize is set the rectangle
	 * is then trimmed. All points are binned in 0.002 slices along its U and V edges. From each
	 * end, slices holding no more than 30% of the mean non-empty slice count are dropped. Sparse
	 * points that stretch the hull thus fall outside the result, and the trimmed rectangle keeps
	 * the untrimmed axes.
	 */
	public static RvAlgoDetectionHelperMBR doDetectionMinimumBoundingRectangle_optimized(List<Point2d> lesPointsRetenusCartesianLocal, boolean bRectangleDimensionFixed, double theoricLengthU, double theoricLengthV, double structureComplianceDeltaMaxAllowed, boolean bOptimize, RvMessageManager messageMgr) {
		// With optimisation off, the plain fit is used unchanged.
		if (!bOptimize) return doDetectionMinimumBoundingRectangle(lesPointsRetenusCartesianLocal, bRectangleDimensionFixed, theoricLengthU, theoricLengthV, structureComplianceDeltaMaxAllowed, messageMgr);
		List<Integer> convexHull = RvAlgoConvexHull.getMinimumPointsConvexHull(lesPointsRetenusCartesianLocal);
		if (convexHull == null || convexHull.size() < 3)
			return null;
		List<Point2d> convexHullPts = new ArrayList<Point2d>();
		for (int index: convexHull) {
			convexHullPts.add(lesPointsRetenusCartesianLocal.get(index));
		}
		List<Point2d> MBR = RvAlgoRectangleDetection.getBestFitBoundingRectangle(convexHullPts);
		Point2d centre = RvUtilGeom.centre(MBR.get(0), MBR.get(2));
		Point2d P1 = MBR.get(0);
		Point2d P2 = MBR.get(1);
		Point2d P3 = MBR.get(2);
		Point2d P4 = MBR.get(3);
		Vector2d u = new Vector2d(P2.x-P1.x, P2.y-P1.y);
		double MBR_lengthU = u.length();
		u.normalize();
		if (Double.isNaN(u.x) || Double.isNaN(u.y)) {
			return null;
		}
		Vector2d v = new Vector2d(P3.x-P2.x, P3.y-P2.y);
		double MBR_lengthV = v.length();
		v.normalize();
		if (Double.isNaN(v.x) || Double.isNaN(v.y)) {
			return null;
		}
		double sliceSize = 0.002;
		// Two spare bins take points at or just past the far edge. Example: a length of 0.401
		// gives 200 + 2 = 202 bins.
		int sizeU = 2+(int)(MBR_lengthU/sliceSize);
		int sizeV = 2+(int)(MBR_lengthV/sliceSize);
		RvCartesianSystem cartMBR = new RvCartesianSystem();
		// Frame at corner 1 with X along u and Y along v, so every hull point has local
		// coordinates from 0 up to the edge lengths.
		cartMBR.setOrigin(P1.x, P1.y, 0); //At P1
		cartMBR.setAxis(new Vector3d(u.x, u.y, 0), new Vector3d(v.x, v.y, 0), true, true);
		RvHistogram histoU = new RvHistogram(sizeU, sliceSize, 0);
		RvHistogram histoV = new RvHistogram(sizeV, sliceSize, 0);
		// Every retained point is counted, not only the hull points, so the trimming reflects
		// point density along each edge.
		for (Point2d P : lesPointsRetenusCartesianLocal) {
			double xloc = cartMBR.getLocalX(P.x, P.y, 0);
			double yloc = cartMBR.getLocalY(P.x, P.y, 0);
			histoU.addRecord(xloc);
			histoV.addRecord(yloc);
		}
		int[] histogramU = histoU.getHistogram();
		int[] histogramV = histoV.getHistogram();
		String histoUStr = "";
		for (int i = 0; i < histogramU.length; i++) {
			histoUStr = histoUStr + "\n" +String.valueOf(histogramU[i]);
		}
		String histoVStr = "";
		for (int i = 0; i < histogramV.length; i++) {
			histoVStr = histoVStr + "\n" +String.valueOf(histogramV[i]);
		}
		// Integer mean of the non-empty bins. Example: counts 0, 3, 40, 50, 0 give (3 + 40 + 50) /
		// 3 = 31, so the threshold is 9.3.
		int meanValueU = 0;
		int nbStepsWithPointsU = 0;
		for (int i = 0; i < histogramU.length; i++) {
			if (histogramU[i] != 0) {
				meanValueU += histogramU[i];
				nbStepsWithPointsU++;
			}
		}
		if (nbStepsWithPointsU != 0) meanValueU /= nbStepsWithPointsU;
		int meanValueV = 0;
		int nbStepsWithPointsV = 0;
		for (int i = 0; i < histogramV.length; i++) {
			if (histogramV[i] != 0) {
				meanValueV += histogramV[i];
				nbStepsWithPointsV++;
			}
		}
		if (nbStepsWithPointsV != 0) meanValueV /= nbStepsWithPointsV;
		double percentThreshold = 0.30;
		// Umin advances one slice for each sparse bin from the low end, and Umax retreats the same
		// way from sizeU slices at the high end; each stops at the first bin above the threshold.
		// Example continued: bins 0 and 1 are dropped, so Umin = 0.004, and bin 4 is dropped, so
		// Umax = 0.010 - 0.002 = 0.008.
		double Umin = 0; 
		for (int i = 0; i < histogramU.length; i++) {
			if (histogramU[i]> percentThreshold*meanValueU) break;
			Umin += sliceSize;
		}
		double Umax = sliceSize*sizeU;
		for (int i = histogramU.length-1; i >= 0; i--) {
			if (histogramU[i]> percentThreshold*meanValueU) break;
			Umax -= sliceSize;
		}
		double Vmin = 0;
		for (int i = 0; i < histogramV.length; i++) {
			if (histogramV[i]> percentThreshold*meanValueV) break;
			Vmin += sliceSize;
		}
		double Vmax = sliceSize*sizeV;
		for (int i = histogramV.length-1; i >= 0; i--) {
			if (histogramV[i]> percentThreshold*meanValueV) break;
			Vmax -= sliceSize;
		}
		// The trimmed corners go back to plane coordinates in the same order as the MBR, so the
		// centre and edge vectors below keep their meaning.
		Point2d optimizedP1 = new Point2d(cartMBR.getGlobalX(Umin, Vmin, 0), cartMBR.getGlobalY(Umin, Vmin, 0));
		Point2d optimizedP2 = new Point2d(cartMBR.getGlobalX(Umax, Vmin, 0), cartMBR.getGlobalY(Umax, Vmin, 0));
		Point2d optimizedP3 = new Point2d(cartMBR.getGlobalX(Umax, Vmax, 0), cartMBR.getGlobalY(Umax, Vmax, 0));
		Point2d optimizedP4 = new Point2d(cartMBR.getGlobalX(Umin, Vmax, 0), cartMBR.getGlobalY(Umin, Vmax, 0));
		List<Point2d> optimizedMBR = new ArrayList<Point2d>();
		optimizedMBR.add(optimizedP1);
		optimizedMBR.add(optimizedP2);
		optimizedMBR.add(optimizedP3);
		optimizedMBR.add(optimizedP4);
		// The side lengths are recomputed from the trimmed corners; the axes stay u and v.
		MBR_lengthU = RvUtilGeom.distance(optimizedP1, optimizedP2);
		MBR_lengthV = RvUtilGeom.distance(optimizedP3, optimizedP2);
		MBR = optimizedMBR;
		centre = RvUtilGeom.centre(MBR.get(0), MBR.get(2));
		RvAlgoDetectionHelperMBR thisFunctionManager = new RvAlgoDetectionHelperMBR();
		thisFunctionManager.convexHullPts = convexHullPts;
		thisFunctionManager.MBR = MBR;
		//
		Point2d resultRectangleCentre = new Point2d(centre);
		Vector2d resultRectangleAxeU = new Vector2d(u);
		Vector2d resultRectangleAxeV = new Vector2d(v);
		thisFunctionManager.widthMBR = MBR_lengthU;
		thisFunctionManager.heightMBR = MBR_lengthV;
		double resultLengthU = MBR_lengthU;
		double resultLengthV = MBR_lengthV;
		thisFunctionManager.structureIsCompliant = true;
		if (bRectangleDimensionFixed) {
			thisFunctionManager.structureIsCompliant = resultRectangleIsCompliantWithTheoricRectangle(theoricLengthU, theoricLengthV, MBR_lengthU, MBR_lengthV, structureComplianceDeltaMaxAllowed, messageMgr);
			if (thisFunctionManager.structureIsCompliant) {
				resultLengthU = theoricLengthU;
				resultLengthV = theoricLengthV;
				// Compliance and the axis swap use the trimmed lengths, so sparse points cut away
				// above no longer push a fit out of tolerance.
				double aireIntersection1 = Math.min(MBR_lengthU,resultLengthU)*Math.min(MBR_lengthV,resultLengthV);
				double aireIntersection2 = Math.min(MBR_lengthU,resultLengthV)*Math.min(MBR_lengthV,resultLengthU);
				if (aireIntersection2 > aireIntersection1) { // si la superposition de la ressource sur l'étalon est meilleure avec la permutation U<-->V de <BDA.U, BDA.V>
					resultRectangleAxeU = new Vector2d(v.x, v.y);
					resultRectangleAxeV = new Vector2d(-u.x, -u.y);
				}
			}
		}
		// Reports the trimmed rectangle's centre, with axes matching those of the untrimmed fit
		// unless the swap applied.
		thisFunctionManager.resultRectangleCenter = resultRectangleCentre;
		thisFunctionManager.resultRectangleAxisU = resultRectangleAxeU;
		thisFunctionManager.resultRectangleAxisV = resultRectangleAxeV;
		thisFunctionManager.resultRectangleWidth = resultLengthU;
		thisFunctionManager.resultRectangleHeight = resultLengthV;
		return thisFunctionManager;
	}

	
}
