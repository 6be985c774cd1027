package algo.detection;

import algo.primitives.RvAlgoPolygonParameters;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;
import algo.segmentation.RvSlab2D_Boolean;
import algo.segmentation.RvSlabArea;
import algo.segmentation.RvSlabDetectionResult;

import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;

import io.project.IRvProject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javafx.util.Pair;

import javax.imageio.ImageIO;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;

import org.jogamp.vecmath.TexCoord2f;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;
import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBuffer.DepthBufferVersion;
import resource.RvDepthBufferPano;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvGeometryManager;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimPolygon;
import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;
import util.picking.RvDepthPixel;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

/**
 * Per-pixel state builds up over all fills of one instance and no method shown resets it, so each
 * rectangle uses its own instance.
 */
public class RvAlgoTexture
{
	/***************************************************************************************************/
	/*                                                                                                 */
	/*                FIELDS, GETTERS / SETTERS                                                        */
	/*                                                                                                 */
	/***************************************************************************************************/	
	
	public  static final double             Z_MIN = -60.0;	

	/**
	 * Plane frame of the texture. Its origin is the rectangle center and local x, y span the
	 * texture, so pixel (col, row) sits at x = -WinMeters/2 + col*precision, y = HinMeters/2 -
	 * row*precision. Local z is the offset from the plane.
	 */
	private        RvCartesianSystem        textureCartesian;
	/**
	 * Project in which textureCartesian is expressed. Points, locator positions and depth hits
	 * from other projects are converted into it before they are projected onto the plane.
	 */
	private        RvProject                textureCartesianProject;
	/**
	 * When set, the image is ARGB and compile writes alpha 0 on hole pixels and 255 elsewhere; the
	 * constructor also forces bColored to true.
	 */
	private        boolean                  bWithTransparency;
	/**
	 * When set, each filled pixel also gets the normal offset of its 3D point encoded into
	 * rectanglePointBuff.
	 */
	private        boolean                  bWithPointBuffer;
	private        boolean                  bColored;
	/**
	 * Final image written by compile; it stays null if the constructor could not allocate it.
	 */
	private        BufferedImage            textureBuff;
	private        BufferedImage            rectanglePointBuff;
	private        int []                   pixelColors;           // Look at bColored
	/**
	 * Key 'projectId/id' of the last source that filled each pixel, where id is a record id for
	 * points and a locator id for panoramas.
	 */
	private        String []                pixelIds;
	/**
	 * Per-pixel fill type: 0 no info, 1 panorama color without a depth hit, 2 point sample, 2 +
	 * depth in whole units capped at 200 for a panorama with depth, holeAlphaValue for a hole.
	 * From 2 upward a lower value means a nearer source, which lets later locators replace farther
	 * ones.
	 */
	private        int []                   pixelTypes;
	/**
	 * Full-size color buffers keyed 'projectId/id', one per point source, written by
	 * addPointToRectangleTexture and averaged per pixel by generateColorBuffer or
	 * generateIntensityBuffer. A zero entry means that source gave nothing at that pixel.
	 */
	private        Map<String,int[]>        mapColors;
	/**
	 * Number of point samples that landed on each pixel.
	 */
	private        int []                   ptCtrs;
	/**
	 * flags is set by point samples and by pixels filled from panoramas. identifyHoles and
	 * smudge treat the pixels that keep false as pixels without info.
	 */
	private        boolean []               flags;
	/**
	 * Mean intensity per 'projectId/locatorId' as passed to setIntensityControl.
	 */
	private        Map<String,Integer>      intensityControl_meanIntensityMap;
	/**
	 * Offset added to the grey value of each 'projectId/locatorId' so that its mean matches the
	 * pivot source's mean.
	 */
	private        Map<String,Integer>      intensityControl_deltaIntensityMap;
	/**
	 * Key whose mean intensity is the pivot of all offsets.
	 */
	private        String                   intensityControl_masterProjLocId;
	/**
	 * When true, generateIntensityBuffer adds offsets only on pixels for which hasRealPoint holds.
	 */
	private        boolean                  intensityControl_bOnlyRealPoints;
	/**
	 * Cache of locator centers already converted into textureCartesianProject, keyed
	 * 'projectId/locatorId', so each locator is looked up and converted once per instance.
	 */
	private 	   Map<String,Point3d>      mapLocatorPositions;
	/**
	 * Half-size in pixels of the square neighborhood that smudge searches; 0 or less turns
	 * smudging off.
	 */
	private        int                      smudgeRange;

	private        int                      textureW;
	private        int                      textureH;
	/**
	 * Pixel count textureW * textureH; every per-pixel array is allocated with this length.
	 */
	private        int                      textureSize;
	
	/**
	 * Meters per pixel. It is never finer than the longer side divided by the maximum texture
	 * size.
	 */
	private        double                   precisionTextureAllowed;
	/**
	 * Rectangle size in meters. The texture covers [-WinMeters/2, WinMeters/2] by [-HinMeters/2,
	 * HinMeters/2] in the plane frame.
	 */
	private        double                   WinMeters;
	private        double                   HinMeters;

	
	// Pixel type marking a hole
	private static final int                  holeAlphaValue = 250;	
	
	// Color value of a pixel without info
	private static final int                  noInfoValue    = 0;
	
	// Stored instead of a black point color so that it differs from noInfoValue
	private static final int                  colorBlack     = 1;
	
	public double precisionTextureAllowed() { return precisionTextureAllowed; }
	public BufferedImage getTextureBuffer() { return textureBuff; }
	public int textureW() { return textureW; }
	public int textureH() { return textureH; }
	/**
	 * The point buffer is null unless withPointBuffer was set at construction.
	 */
	public BufferedImage getPointBuffer() { return rectanglePointBuff; }
	
	/***************************************************************************************************/
	/*                                                                                                 */
	/*                CONSTRUCTORS                                                                     */
	/*                                                                                                 */
	/***************************************************************************************************/	
	
	/**
	 * Constructor. Must be followed with:
	 * 
	 * 1) {@link #fillTextureWithLocators(List, double, double, boolean, boolean, RvProgressBar)}
	 * 
	 * 2) {@link #compile()}
	 * 
	 * 
	 * @param textureCartesian
	 * @param project
	 * @param WinMeters
	 * @param HinMeters
	 * @param precisionTexture
	 * @param maxTextureSizeAllowed
	 * @param withTransparency
	 * @param colored
	 * @param withPointBuffer
	 * @param blankPixelsSearchRange
	 */
	public RvAlgoTexture
	(
			RvCartesianSystem  textureCartesian,
			RvProject          project,
			double             WinMeters,
			double             HinMeters,
			double             precisionTexture,
			int                maxTextureSizeAllowed,
			boolean            withTransparency,
			boolean            colored,
			boolean            withPointBuffer,
			int                blankPixelsSearchRange
	)
	{
		this.textureCartesian   = textureCartesian ;
		this.textureCartesianProject = project;
		
		double maxLengthInMeters = Math.max(WinMeters, HinMeters);
		// The precision is clamped so the longer side never exceeds maxTextureSizeAllowed pixels.
		// With W = 12 m, H = 4 m and a maximum of 4096, the finest precision is 12/4096 ≈ 0.00293
		// m. A requested 0.005 m is kept, giving 2400 x 800 pixels. A requested 0.001 m becomes
		// 0.00293 m, giving 4096 x 1365.
		double finestPrecisionAllowed = maxLengthInMeters / (double)maxTextureSizeAllowed;
		
		this.precisionTextureAllowed = Math.max(finestPrecisionAllowed, precisionTexture);

		// Truncation drops a partial last column or row: 12.003 m at 0.005 m gives 2400 columns,
		// not 2401.
		this.textureW           = (int)(WinMeters / precisionTextureAllowed);
		this.textureH           = (int)(HinMeters / precisionTextureAllowed);
		
		this.WinMeters          = WinMeters;
		this.HinMeters          = HinMeters;

		this.smudgeRange        = blankPixelsSearchRange;
	
		this.bWithTransparency  = withTransparency;
		// Transparency relies on the ARGB color path, so colored is overridden to true whenever
		// transparency is on.
		this.bColored           = this.bWithTransparency ? true : colored;
		this.bWithPointBuffer   = withPointBuffer;
	
		// Only TYPE_INT_ARGB has the alpha channel that compile uses to make holes transparent;
		// without transparency a 3-byte BGR image is used.
		int bufferType          = 
			this.bWithTransparency                            ? 
			BufferedImage.TYPE_INT_ARGB                       : 
			BufferedImage.TYPE_3BYTE_BGR;

		// An exception from the allocation, such as one for a zero width or height, is logged and
		// leaves textureBuff null instead of aborting construction.
		try 
		{
			this.textureBuff        = new BufferedImage(textureW, textureH, bufferType);
		} 
		catch (Exception e) 
		{
			Rvlog.logger.error("Unable to initialize image buffer of size ("+textureW+", "+textureH+")");
			e.printStackTrace();		
		}

		if (this.bWithPointBuffer) 
		{
			try 
			{
				this.rectanglePointBuff = new BufferedImage(textureW, textureH, BufferedImage.TYPE_INT_RGB);
			} 
			catch (Exception e) 
			{
				Rvlog.logger.error("Unable to initialize image buffer of size ("+textureW+", "+textureH+")");
				e.printStackTrace();		
			}
		}

		// All per-pixel arrays share this size and the row-major index row * textureW + col.
		this.textureSize  = textureW * textureH;
				
		this.pixelColors  = new int    [this.textureSize];
		this.pixelIds     = new String [this.textureSize];
		this.pixelTypes   = new int    [this.textureSize];
		
		this.mapColors    = new HashMap<>();
		this.ptCtrs       = new int [this.textureSize];
		// All flags start false, so every pixel counts as having no info until a fill marks it.
		this.flags        = new boolean [this.textureSize];
		
		this.mapLocatorPositions = new HashMap<>();
		
	}
	
	/**
	 * Returns a grey version of textureBuff. A buffer already of TYPE_BYTE_GRAY is returned as is.
	 * Otherwise a new image is made by RvUtilImage.convertARGBToGray, with a first weight of 0.0
	 * followed by the luma weights 0.2989, 0.587 and 0.114. The constructor creates only ARGB or
	 * 3-byte BGR buffers, so for them each call returns a new converted copy.
	 */
	public BufferedImage getIntensityTextureBuffer() 
	{
		if (textureBuff.getType() == BufferedImage.TYPE_BYTE_GRAY) { return textureBuff; }
		BufferedImage textureBuffGreyScale = RvUtilImage.convertARGBToGray(
				textureBuff,
				0.0,
				0.2989,
			    0.587,
			    0.114);
		return textureBuffGreyScale;
	}
	
	/**
	 * True for any pixel type of 2 or more except holeAlphaValue. This covers point samples (type
	 * 2) and panorama pixels with a depth hit (2 + depth); types 0 and 1 carry no measured 3D
	 * point.
	 */
	private boolean hasRealPoint(int index) 
	{
		int alpha = this.pixelTypes[index];
		if (alpha == holeAlphaValue) return false; // it is actually a hole
		if (alpha >= 2) return true;               // the point belongs to the point cloud
		return false;                              // if alpha < 2 alpha is either at background value (=0)
		                                           // or at pano + likely zone of grazing incidence (=1)
	}
	
	/***************************************************************************************************/
	/*                                                                                                 */
	/*                BUFFERS AND POINT MAP                                                            */
	/*                                                                                                 */
	/***************************************************************************************************/	

	/**
	 * Fills the texture with points grouped per locator and per spatial indexing helper.
	 * If a sorted locator list is given, the locators are processed in that order.
	 * @param pointsPerLocatorPerSIH
	 * @param globalSortedList
	 * @param scalThresholdLocatorRasant
	 * @param bCompile
	 * @param bInformAppState
	 * @param progressBar
	 * @return false if cancelled or failed
	 */
	public boolean fillTextureWithPointMap
	(
			Map<RvSpatialIndexingHelper, Map<Integer, List<IRvSpatialIndexingRecord>>> pointsPerLocatorPerSIH,
			List<RvTriplet<RvLocator, Integer, Double>>                                globalSortedList,
			double                                                                     scalThresholdLocatorRasant,
			boolean                                                                    bCompile,
			boolean                                                                    bInformAppState,
			RvProgressBar                                                              progressBar
	)
	{
		// With a sorted locator list, records are fed locator by locator in list order, and each
		// locator's id is looked up in every helper's map. Without one, every helper's map is fed
		// in its own iteration order. In both cases compile is held back until the end, so hole
		// detection and averaging run once over all sources.
		if (!RvUtil.isNullOrEmpty(globalSortedList))
		{
			for  (RvTriplet<RvLocator, Integer, Double> triplet : globalSortedList)
			{
				// Cancellation is checked once per locator here and once per point inside
				// fillTextureWithPoints.
				if (RvProgressBar.isActionCancelled(progressBar)) return false;
				RvLocator relatedLocator = triplet.getFirst();
				if (relatedLocator == null) continue;
				for (Entry<RvSpatialIndexingHelper, Map<Integer, List<IRvSpatialIndexingRecord>>> entry : 
					 pointsPerLocatorPerSIH.entrySet())
				{
					RvSpatialIndexingHelper                           SIH              = entry.getKey();
					Map<Integer,List<IRvSpatialIndexingRecord>>       recordsPerLocator  = entry.getValue();
					if (recordsPerLocator == null) continue;
					// Records are keyed by locator id, so a locator that gave no points to this
					// helper is skipped.
					List<IRvSpatialIndexingRecord>                    records          = recordsPerLocator.get(relatedLocator.id());
					if (RvUtil.isNullOrEmpty(records)) continue;
					boolean bFilled = fillTextureWithPoints(
							records,
							SIH.getProject(),                             
							scalThresholdLocatorRasant, 
							false, // do not compile now
							bInformAppState,
							progressBar);
					// A false result from the inner fill only comes from cancellation, so it is
					// passed up at once without compiling.
					if (!bFilled) return false;
				}
			}
		}
		else
		{
			for (Entry<RvSpatialIndexingHelper, Map<Integer, List<IRvSpatialIndexingRecord>>> entry : 
				 pointsPerLocatorPerSIH.entrySet())
			{
				RvSpatialIndexingHelper                           SIH              = entry.getKey();
				Map<Integer,List<IRvSpatialIndexingRecord>>       map              = entry.getValue();
				if (map == null) continue;
				for (Entry<Integer, List<IRvSpatialIndexingRecord>> entry2 : map.entrySet())
				{
					int                                             locatorId        = entry2.getKey();
					List<IRvSpatialIndexingRecord>                  records          = entry2.getValue();
					if (records == null) continue;
					boolean bFilled = fillTextureWithPoints(
							records,
							SIH.getProject(),                             
							scalThresholdLocatorRasant, 
							false, // do not compile now
							bInformAppState,
							progressBar);
					if (!bFilled) return false;
				}
			}
		}
		if (bCompile) compile();
		return true;
	}
	
	private boolean fillTextureWithPoints
	(
			Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> recordsPerSIH,
			double                                                       scalThresholdLocatorRasant,
			boolean                                                      bCompile,
			boolean                                                      bInformAppState,
			RvProgressBar                                                progressBar
			
	)
	{
	   	// Gathers the records of all helpers as points in the texture project, then fills them
	   	// with the texture project itself as source project.
	   	List<IRvSpatialIndexingRecord> ptsThisPolygonInDestProject =
   			RvUtilPointCloud.getPoints(
   					recordsPerSIH, 
	   				this.textureCartesianProject);
	   	return fillTextureWithPoints
	   	(
   			ptsThisPolygonInDestProject,
   			this.textureCartesianProject,                             
   			scalThresholdLocatorRasant, 
   			bCompile,
   			bInformAppState,
   			progressBar
	   	);
	}
	
	/**
	 * Projects each record onto the texture through addPointToRectangleTexture. For each record
	 * that lands, it marks the pixel as a point sample (type 2), records its 'projectId/id' and,
	 * when enabled, encodes its normal offset in the point buffer. Returns false only on
	 * cancellation. Colors stay in mapColors until compile averages them.
	 */
	private boolean fillTextureWithPoints
	(
			List<IRvSpatialIndexingRecord>    ptsThisPolygonInDestProject,
			IRvProject                        srcProject,
			double                            scalThresholdLocatorRasant,
			boolean                           bCompile,
			boolean                           bInformAppState,
			RvProgressBar                     progressBar
	)
	{
		// Matrix from the source project to the texture project, applied to every record of this
		// call.
		Mat4d matToProject = RvProjectManager.getTransitionMatrix(srcProject, this.textureCartesianProject);
		
		// A null project gives an empty project part, so the keys read '/id'.
		String projId = srcProject != null ? srcProject.getProjectID() : "";

		int progressRatioSoFar = 0;
   		int nbPts = ptsThisPolygonInDestProject.size();
   		int ctr = -1;

		for (IRvSpatialIndexingRecord P : ptsThisPolygonInDestProject)
   		{

   			if (RvProgressBar.isActionCancelled(progressBar)) { return false; }
   			ctr++;

   			int index = addPointToRectangleTexture(
   					P,
   					matToProject,
   					srcProject,
   					scalThresholdLocatorRasant);

   			if (index != -1)
   			{
   				// Type 2 is the lowest distance type, so a later panorama fill with
   				// closeDistanceThreshold of 0 or more returns early on this pixel and leaves it as
   				// is.
   				this.pixelTypes[index] = 2; 
   				this.pixelIds[index] = projId+"/"+P.getId();
   				if (this.bWithPointBuffer) 
   				{
   					// writeRectanglePointCoordinates truncates its fractional pixel position while
   					// addPointToRectangleTexture rounds, so the encoded point may land in a
   					// neighboring buffer pixel.
   					writeRectanglePointCoordinates(
   							P.getX(), 
   							P.getY(), 
   							P.getZ(),
   							null, 
   							textureCartesian , 
   							rectanglePointBuff,
   							this.precisionTextureAllowed);
   				}
   			}

   			if (bInformAppState)
   			{
   				// The product is computed in integer arithmetic before it is widened, so the ratio
   				// steps in whole percents: point 3 of 7 gives 300/7 = 42. An event fires only when
   				// that whole percent changes.
   				double progressRatio = 100*ctr/nbPts;
   				if ((int)progressRatio != progressRatioSoFar)
   				{
	   				RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
	   				progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
	   				progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
	   				progressInfo.setProgressRatio(progressRatio);
	   				RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));               				
   				}    				   				
   				progressRatioSoFar = (int)progressRatio;
   			}
   		}
		if (bCompile) { compile(); }
		return true;
	}

	/**
	 * Chooses the averaging that matches the image mode: color means of the per-source RGB
	 * buffers, or grey means with intensity offsets.
	 */
	private void generateImageBuffer()
	{
		if (this.bColored) { generateColorBuffer();     }
		else               { generateIntensityBuffer(); }
	}

	/**
	 * Rebuilds pixelColors as the per-channel mean of the non-zero entries that the per-source
	 * buffers hold for each flagged pixel; unflagged pixels stay 0. When no point was added,
	 * mapColors is empty and the method returns null before replacing pixelColors, so colors
	 * written directly by the panorama fill remain.
	 */
	private int [] generateColorBuffer() 
	{
		int size               = this.textureW * this.textureH;
		if (this.mapColors == null || this.mapColors.size() == 0) return null;
		if (this.flags == null || this.flags.length != size)      return null;
		this.pixelColors       = new int [size];

		for (int i = 0 ; i < size ; i++)
		{
			if (this.flags[i])
			{
				int nb = 0;
				int compRmean = 0;
				int compGmean = 0;
				int compBmean = 0;
				for (Entry<String,int[]> entry : this.mapColors.entrySet())
				{
					int [] rgbThisId = entry.getValue();
					if (rgbThisId == null) continue;
					int rgb = rgbThisId[i];
					// Zero means no sample from this source; black points were stored as
					// colorBlack, so they are not dropped here.
					if (rgb == noInfoValue) continue;
					compRmean += (rgb >> 16) & 0xFF;
					compGmean += (rgb >> 8 ) & 0xFF;
					compBmean += 	(rgb ) & 0xFF;
					nb++;
				}
				// With one source the sums already equal the mean. Example: two sources with red
				// 200 and 101 give 301/2.0, truncated to 150.
				if (nb > 1)
				{
					compRmean = (int) (compRmean / (float) nb);
					compGmean = (int) (compGmean / (float) nb);
					compBmean = (int) (compBmean / (float) nb);	
				}
				// Pixels are written fully opaque; compile later sets alpha for holes when
				// transparency is on.
				this.pixelColors[i] = ((0xFF << 24)|(compRmean <<16)|(compGmean<<8)|(compBmean));
			}
		}
		return this.pixelColors;
	}
	
	/**
	 * Same averaging as the color variant, but over grey values, each shifted by its source's
	 * offset from setIntensityControl. The result is clamped to 0..255 and written as an opaque
	 * grey ARGB value.
	 */
	private int [] generateIntensityBuffer() 
	{
		int size = this.textureW * this.textureH;
		if (this.mapColors == null || this.mapColors.size() == 0) return null;
		if (this.flags == null || this.flags.length != size)      return null;
		this.pixelColors  = new int [size];

		for (int i = 0 ; i < size ; i++)
		{
			if (this.flags[i])
			{
				int nb = 0;
				int intensityMean = 0;
				for (Entry<String,int[]> entry : this.mapColors.entrySet())
				{
					String k = entry.getKey();
					int [] rgbThisId = entry.getValue();
					if (rgbThisId == null) continue;
					int rgb = rgbThisId[i]; 

					if (rgb == noInfoValue) continue;
					intensityMean += RvUtilImage.rgbToGrey(rgb);
					// The offset is added once per contributing source. With bOnlyRealPoints it is
					// skipped on pixels whose type is below 2 or a hole.
					if (!intensityControl_bOnlyRealPoints || hasRealPoint(i))
						intensityMean +=  getIntensityOffset(k);
					nb++;
				}

				// Integer division; max(nb, 1) keeps a pixel with no contributing source at 0
				// instead of dividing by zero. Example: greys 100 and 130 with offsets +20 and 0
				// give (120 + 130) / 2 = 125.
				intensityMean /= Math.max(nb, 1) ; 
				intensityMean = Math.max(Math.min(intensityMean, 255), 0);
				this.pixelColors[i] = ((0xFF << 24)|(intensityMean <<16)|(intensityMean<<8)|(intensityMean));
			}
		}
		return this.pixelColors;
	}

	/**
	 * Returns the intensity offset of the given key from intensityControl_deltaIntensityMap.
	 * Returns 0 if no offset is provided.
	 * The offsets are set by the client code calling {@code setIntensityControl}
	 * @return
	 */
	private int getIntensityOffset(String k) 
	{
		// Keys have the form 'projectId/id', as built by setIntensityControl, the panorama fill
		// and the point fill.
		if (this.intensityControl_deltaIntensityMap == null) return 0;
		if (!this.intensityControl_deltaIntensityMap.containsKey(k)) return 0;
		return this.intensityControl_deltaIntensityMap.get(k);			
	}

	/**
	 * Marks large regions without samples as holes. With holeScale 1 the grid is the texture
	 * itself. Connected forms of unflagged pixels with more than holeSizeMin cells and a grid
	 * weight above weightThreshold become holes. Only unflagged pixels of such forms get
	 * holeAlphaValue.
	 */
	private void identifyHoles(double weightThreshold) 
	{

		//-------------------------------------------------------------------------
		// We identify holes in the texture using a grid scaled by holeScale
		// On this grid the pixels without info are grouped into distinct forms
		// The large forms with a weight above the threshold are retained
		// Then the pixels without info of these forms are marked as holes
		//-------------------------------------------------------------------------

		int holeSizeMin           = 1000 ; 
		// With holeScale 1 the grid has one cell per pixel, so gridW and gridH equal the texture
		// size and the sampling below visits every pixel.
		int holeScale             = 1;
		int holeSizeMinScaled     = (int)((float)holeSizeMin / (float)(holeScale * holeScale));
		if (holeSizeMinScaled == 0) holeSizeMinScaled = 1;
		int gridW                 = textureW/holeScale;
		int gridH                 = textureH/holeScale;
		int gridSize              = gridW * gridH;
		boolean [] flagsHole      = new boolean [gridSize];
		// Grid cells are unit-sized, starting at grid index (0, 0). Only unflagged pixels are
		// added, so the distinct forms are connected regions without info.
		RvGrid2D gridHoles        = new RvGrid2D(new Point2f(), gridW, gridH, 1.0, false);

		for (int colIndexInGrid = 0 ; colIndexInGrid < gridW ; colIndexInGrid++)
		{
			int iCol = holeScale * colIndexInGrid;
			if (iCol >= this.textureW) continue;
			for (int rowIndexInGrid = 0 ; rowIndexInGrid < gridH ; rowIndexInGrid++)
			{
				int iRow = holeScale * rowIndexInGrid;
				if (iRow >= this.textureH) continue;
				int index = iRow * this.textureW + iCol;
				if (this.flags[index] == false)
				{
					gridHoles.addPoint(colIndexInGrid, rowIndexInGrid, index, noInfoValue);
				}
			}
		}

		// The topology mask is computed first because identifyDistinctForms works on it.
		gridHoles.calculateTopologyMask();
		gridHoles.identifyDistinctForms();
		List<Integer> retainedHoles = new ArrayList<>();
				
				
		if (gridHoles.distinctForms() != null)
		{
			for (Entry<Integer,List<RvCell2D>> entry : gridHoles.distinctForms().entrySet())
			{
				int formId = entry.getKey();
				List<RvCell2D> formCells = entry.getValue();
				// Only forms with more than 1000 cells qualify, so smaller gaps are left for
				// smudge to fill. The weight test with the threshold passed by compile (0.9)
				// filters the remaining forms further.
				if (formCells != null && formCells.size() > holeSizeMin)
				{
					double formWeight = gridHoles.getWeight(formCells, formId);
					if (formWeight > weightThreshold) retainedHoles.add(formId); 
				}
			}
		}


		for (Integer formId : retainedHoles)
		{
			List<RvCell2D> cellsThisForm = gridHoles.distinctForms().get(formId);
			if (RvUtil.isNullOrEmpty(cellsThisForm)) continue;
			for (RvCell2D cell : cellsThisForm)
			{
				flagsHole[cell.iy() * gridW + cell.ix()] = true;
			}
		}
		
		// A pixel is marked only while still unflagged, so pixels filled by points or panoramas
		// are never turned into holes here.
		for (int iCol = 0 ; iCol < textureW ; iCol++)
		{
			int iGridCol = (int)((float)iCol / (float)holeScale);
			if (iGridCol >= gridW) continue;			
			for (int iRow = 0 ; iRow < textureH ; iRow++)
			{
				int iGridRow = (int)((float)iRow / (float)holeScale);
				if (iGridRow >= gridH) continue;
				int index = iRow * textureW + iCol;
				int gridIndex = iGridRow * gridW + iGridCol;
				if (this.flags[index] == false && flagsHole[gridIndex] == true)	
				{
					this.pixelTypes[index] = holeAlphaValue;
				}
			}
		}
					
	}


	/**
		 * Applies a smudging method that replace pixels without info 
		 * by mean values in a neighborhood.
		 * For each column of the neighborhood, the first pixel with info is taken.
		 * Holes are never filled.
		 * @param RGBs
		 * @param flags
		 * @param pixelTypes
		 * @param textureW
		 * @param textureH
		 * @param smudgeRange
		 * @return
		 */
		private static int [] smudge(
				int []     RGBs, 
				boolean [] flags,
				int []     pixelTypes,
				int        textureW,
				int        textureH,
				int        smudgeRange)
		{
			// Fills each unflagged, non-hole pixel with the mean of up to 2r+1 samples, r being
			// smudgeRange. Pixels within r of an edge are skipped, which keeps every neighbor
			// index inside the array: with r = 2 and width 10, only columns 2 to 7 are processed.
			// Holes and pixels with no flagged neighbor keep their current value.
			if (smudgeRange <= 0) return RGBs;
			for (int col = smudgeRange ; col < textureW - smudgeRange ; col++)
			{
				for (int row = smudgeRange ; row < textureH - smudgeRange ; row++)
				{
					int index = row * textureW + col;
					if (flags[index] == false) // pixel has no info
					{
						if (pixelTypes != null && pixelTypes[index] == RvAlgoTexture.holeAlphaValue) continue; // never ever fill holes
						
						int localRs = 0;
						int localGs = 0;
						int localBs = 0;
						int localPtCtr = 0;
						// For each column of the (2r+1)-square neighborhood, the rows are scanned
						// from top to bottom and only the first flagged pixel is taken. Filled
						// pixels stay unflagged, so they never feed their neighbors and the result
						// does not depend on scan order.
						for (int ck = -smudgeRange ; ck <= smudgeRange ; ck++)
						{
							for (int rk = -smudgeRange ; rk <= smudgeRange ; rk++)
							{
								int ind2 = (row + rk) * textureW + (col + ck);
								if (flags[ind2]   == true &&
										(pixelTypes == null || pixelTypes[index] != RvAlgoTexture.holeAlphaValue))
								{
									int rgb = RGBs[ind2];
									localRs += (rgb >> 16) & 0xFF;
									localGs += (rgb >>  8) & 0xFF;
									localBs += (rgb      ) & 0xFF;
									localPtCtr++;
									// Ends the row scan of this column after its first flagged
									// pixel, so each column gives at most one sample.
									break;
								}
							}
						}
						// No flagged pixel in the whole neighborhood: the pixel keeps its value.
						if (localPtCtr == 0) continue;
						int compRmean = (int) (localRs / (float) localPtCtr);
						int compGmean = (int) (localGs / (float) localPtCtr);
						int compBmean = (int) (localBs / (float) localPtCtr);
						RGBs[index] = ((0xFF << 24)|(compRmean <<16)|(compGmean<<8)|(compBmean));
					}
				}
			}
			return RGBs;
		}

	/**
	 * Use case where I am filling the texture with locators
	 * @param globalSortedList
	 * @param halfThickness
	 * @param scalThresholdLocatorRasant
	 * @param bCompile
	 * @param bInformAppState
	 * @param progressBar
	 * @return
	 */
	public boolean fillTextureWithLocators
	(
			List<RvTriplet<RvLocator, Integer, Double>>  globalSortedList,
			double                                       halfThickness,
			double                                       scalThresholdLocatorRasant,
			boolean                                      bCompile,
			boolean                                      bInformAppState,
			RvProgressBar                                progressBar
	)
	{
		// Maps per-locator progress onto what is left of the bar. A bar starting at 40 gives a
		// range of 0.6, so after locator 2 of 4 (50 %) the bar shows 40 + 30 = 70.
		double progressAtStart = progressBar != null ? progressBar.getProgress() : 0.0;
		double progressRange = (100.0 - progressAtStart) / 100.0;
		
		// Carries the pixels still without info from one locator to the next. Null means every
		// pixel is processed, which is the case for the first locator and after any locator that
		// left too many empty pixels.
		List<Point2i>  pointsRestantsATraiter = null;

		if (globalSortedList == null) globalSortedList = new ArrayList<>();
		int nbLocators = globalSortedList.size();
		int ctr = 0;

		// Locators are applied in list order. A later locator replaces a pixel of type 2 or more
		// only with a strictly smaller distance type, so on ties the earlier locator keeps the
		// pixel.
		for (RvTriplet<RvLocator, Integer, Double> triplet : globalSortedList)
		{
			
			ctr++;
			RvLocator relatedLocator = triplet.getFirst();
			if (relatedLocator == null) continue;
			if (RvProgressBar.isActionCancelled(progressBar)) return false;
			Rvlog.logger.debug("filling texture with locator : "+relatedLocator.name());
			
			// Any exception, including the one thrown on cancellation and the one for an absent
			// depth buffer, is logged and ends the fill with false.
			try 
			{
				pointsRestantsATraiter = fillTextureWithLocatorPano (
						halfThickness,
						relatedLocator.getPackPano(), 
						scalThresholdLocatorRasant, 
						pointsRestantsATraiter,
						progressBar );
			} 
			catch (Exception e) 
			{
				Rvlog.logger.error("error in fillTextureWithLocators");
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
			
			if (bInformAppState)
			{
				double progressRatio = (100.0 * ctr/ nbLocators);
				
   				RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
   				progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
   				progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
   				progressInfo.setProgressRatio(progressRatio);
   				RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
				
   				if (progressBar != null) progressBar.setIndeterminate(false);
   				RvProgressBar.setProgress(progressBar, progressAtStart + (progressRatio * progressRange));
			}
		}
		
		if (bCompile) compile();
		return true;
	}

	/**
	 * Fills the texture pixels with the pano image of a locator.
	 * 
	 * @param searchHalfThickness
	 *        Maximum distance to the texture plane of the point found in the depth buffer.
	 *        Farther points are not used.
	 *        
	 * @param packPano
	 *        It is a result set (image, depth buffer, locator) that is used to fill the texture
	 *        
	 * @param scalThresholdLocatorRasant
	 *        Threshold on the direction of incidence (dot product) between the camera and the surface.
	 *        If the incidence is too grazing, the pixel is ignored.
	 *        
	 * @param pixelsSansInfoAtStart
	 *        Pixels to process; if null all the texture pixels are processed
	 *        
	 * @return A list of pixel coordinates where the color has not been filled, null if there are too many
	 */
	private List<Point2i> fillTextureWithLocatorPano(
			double                   searchHalfThickness, 
			RvPanoResourcePack       packPano, 
		    double                   scalThresholdLocatorRasant, 
		    List<Point2i>            pixelsSansInfoAtStart,
			RvProgressBar            progressBar
			) throws Exception
	{
	
		// The owner, linked to keepAlive through IOwner.garbageLinked, is registered on the
		// locator for the pixel loop. freeFrom releases it before the normal return and before
		// each cancellation throw.
		Object keepAlive = new Object();
		IOwner<BufferedImage> ownerDB = IOwner.garbageLinked(keepAlive);
	
		RvLocator loc = packPano.getLocator();
		loc.addOwner(ownerDB);
		
		BufferedImage             imageBuffer      = null;
		// Color mode prefers the high-resolution color image and falls back to the black-and-white
		// one when it is unavailable; intensity mode reads the black-and-white image directly.
		if (bColored)
		{ 
			imageBuffer        = packPano.getImageNow(LocImageType.HIGH_RES_COLOR);
		}
		if (imageBuffer == null)
		{
			imageBuffer        = packPano.getImageNow(LocImageType.HIGH_RES_BW);
		}
		LocImageType                dbType           = LocImageType.HIGH_RES_DEPTH;
		RvDepthBufferPano db               = packPano.getDepthBufferNow(dbType);
		// A depth buffer is required; without one the method throws and fillTextureWithLocators
		// returns false.
		if (db == null)
		{
			Rvlog.logger.error("db should not be null");
			throw new Exception("File not found: "+packPano.getExistingImagePath(dbType).toString());
		}		
		
		// A given list limits the work to the pixels that were still at type 0 or 1 after the
		// previous locator.
		if (pixelsSansInfoAtStart != null)
		{
			for (Point2i texturePixelToFill : pixelsSansInfoAtStart)
			{
				if (RvProgressBar.isActionCancelled(progressBar)) 
				{
					loc.freeFrom(ownerDB);
					throw new Exception("Action cancelled by the user");
				}
				fillTexturePixelWithLocatorPano(
						texturePixelToFill.x, 
						texturePixelToFill.y, 
						packPano.getLocator(), 
						imageBuffer, 
						db,
						searchHalfThickness, 
						RvAlgoSettings.closeDistanceThreshold, 
						scalThresholdLocatorRasant);
			}
		}
		else 
		{
			for (int texCol = 0 ; texCol < textureW ; texCol ++)
			{
				for (int texRow = 0 ; texRow < textureH ; texRow++)
				{
					if (RvProgressBar.isActionCancelled(progressBar)) 
					{
						loc.freeFrom(ownerDB);
						throw new Exception("Action cancelled by the user");
					}
					fillTexturePixelWithLocatorPano(
							texCol, 
							texRow, 
							packPano.getLocator(), 
							imageBuffer, 
							db,
							searchHalfThickness, 
							RvAlgoSettings.closeDistanceThreshold, 
							scalThresholdLocatorRasant);
				}
			}
		}
		
		loc.freeFrom(ownerDB);
		// The returned list holds every pixel still at type 0 or 1 after this locator. It is null
		// once more than nbPixelsSansInfoMaxAllowed such pixels are found, which makes the next
		// locator sweep the whole texture again.
		List<Point2i> pixelsSansInfo = getPixelsWithNoInfo_NullIfTooLarge(RvAlgoSettings.nbPixelsSansInfoMaxAllowed);
		
		return pixelsSansInfo;
	}
	
	private void fillTexturePixelWithLocatorPano(
			int                 texCol, 
			int                 texRow, 
			RvLocator           loc, 
			BufferedImage       imageBuffer,
			RvDepthBufferPano     db,
			double              searchHalfThickness, 
			double              closeDistanceThreshold, 
			double              scalThresholdLocatorRasant )
	{
	
		// Pixel position in the plane frame. With W = 12 m and 0.005 m precision, column 0 is at x
		// = -6 and column 1200 at x = 0; rows run downward from y = +H/2.
		double xInCartesian = - this.WinMeters / 2.0  + texCol * precisionTextureAllowed;
		int index           = texRow * this.textureW + texCol; 
		
		int alpha      = pixelTypes[index];
		if (alpha == holeAlphaValue) return; // A hole remains always a hole

		// texture cannot be improved from this locator: the pixel already holds a close enough point
		if (alpha >= 2 && alpha <= 2 + closeDistanceThreshold)
		{ 
			// Example: with closeDistanceThreshold 3, types 2 to 5 (point samples and depth hits
			// under 4 units) are kept and no image or depth is read for them.
			return;
		}
	
		IRvProject srcProject = loc.getProject();
		String projId = srcProject != null ? srcProject.getProjectID() : "";
		int locid = loc.id();
	
		double yInCartesian = this.HinMeters /2.0  - texRow * precisionTextureAllowed;
	
		// The visibility test runs before any image or depth lookup. Pixels seen from behind the
		// plane or at a grazing angle are skipped early and keep their current type.
		if (!isVisibleAndReliable(
				xInCartesian, yInCartesian,
				this.textureCartesian, this.textureCartesianProject,
				loc.position(), loc.getRelatedProject(),  
				scalThresholdLocatorRasant)) return;
	
		// The same plane point in global coordinates, used for the depth lookup.
		Point3d PinDataSys = this.textureCartesian.localToGlobal(xInCartesian,  yInCartesian, 0);
		
		if (db == null) return; 

		//-----------------
		// panoParam
		//-----------------
		int depthW = db.getWidth();
		int depthH = db.getHeight();
		int panoW  = imageBuffer.getWidth();
		int panoH  = imageBuffer.getHeight();

		// The plane point is moved into the locator's project. The locator then gives its pixel
		// position both in the panorama image and in the depth buffer, whose sizes may differ.
		Point3d pLocSys = RvProjectManager.getPoint(
				PinDataSys, 
				this.textureCartesianProject, 
				loc.getRelatedProject()); 
		Pair<Point2d,Point2d> imageAndDepthCoord = 
				loc.getPairCoordinates(
						pLocSys,
						panoW, 
						panoH, 
						depthW, 
						depthH);
		Point2d depthBufferCoords = imageAndDepthCoord.getValue();
		Point2d imageCoords       = imageAndDepthCoord.getKey();
		// Image and depth positions are truncated to whole pixels. When the image is read, column
		// and row are taken modulo the panorama size, which wraps positions past the right or
		// bottom edge.
		int iColImage   = (int)imageCoords.x;   
		int iRowImage   = (int)imageCoords.y;   	
		int iColDB   = (int)depthBufferCoords.x;   
		int iRowDB   = (int)depthBufferCoords.y;   	
		Mat4d matDepthToData = loc.matDepthToData();
		
		Point3d foundPinLocSys = new Point3d();
		Point3d foundPinDataSys = null;
		// A depth hit is searched at the depth-buffer pixel with tolerance 1. A miss leaves both
		// found points null, so the pixel can still take the panorama color as type 1.
		if (!db.getPoint(
				matDepthToData,
				iColDB, 
				iRowDB, 
	            1, // tolerance
				DepthBufferPointQuality.STANDARD,
				foundPinLocSys))
		{	
			foundPinLocSys = null;
			foundPinDataSys = null;
		}
		if (foundPinLocSys != null) 
		{		
			foundPinDataSys = RvProjectManager.getPoint(
					foundPinLocSys, 
					loc.getRelatedProject(),
					this.textureCartesianProject);
			// A hit farther than searchHalfThickness from the plane means the locator sees a
			// surface off the plane at this pixel, so the pixel is left unchanged.
			if (Math.abs(textureCartesian.getLocalZ(foundPinDataSys.x, foundPinDataSys.y, foundPinDataSys.z))
						> searchHalfThickness) return;			
		}
	
		// Let's give the point a final color
		int argbToConsider = imageBuffer.getRGB(iColImage % panoW, iRowImage % panoH);
	
		// Alphas:
		// 0 ...... no info
		// 1 ...... pano, but no depth buffer or depth check failed  ==> No point map
		// if > 1 .... pano + depth ==> Point map
		// 250 .... hole
	
		int distanceIndicator = foundPinLocSys != null? 2 + (int)Math.min(db.getDepth(iColDB, iRowDB), 200.0) : 1;
	
		// Replacement rule: an empty pixel takes any result, and a type-1 pixel takes only a
		// result with a depth hit. A pixel of type 2 or more takes only a depth hit with a smaller
		// distance type. Example: a pixel at type 12 (depth 10) is replaced by a hit at depth 7.6
		// (type 2 + 7 = 9), but not by one at depth 11. The cap of 200 keeps types at most 202,
		// below holeAlphaValue.
		boolean bProcess = false;		
		if (alpha == 0) bProcess = true; 
		else
		if (alpha == 1) bProcess = foundPinLocSys != null; 
		else            bProcess = foundPinLocSys != null && (distanceIndicator < alpha);         
			
		if (bProcess)
		{
			// Keyed by locator id, matching the keys that setIntensityControl uses for offsets.
			String key = projId + "/" + locid;
			if (bColored)
			{	
				// In color mode the panorama pixel is stored as it is.
				pixelColors[index] = argbToConsider;
			}
			else
			{
				// Grey value plus the locator's offset, clamped to 0..255: grey 240 with offset
				// +30 gives 255.
				int intensity = Math.max(Math.min(RvUtilImage.rgbToGrey(argbToConsider) 
						                          + getIntensityOffset(key)
						                          , 255), 0);
				pixelColors[index] = ((0xFF << 24)|(intensity <<16)|(intensity<<8)|(intensity));
			}

			pixelTypes[index]  = distanceIndicator;
			pixelIds[index]    = key;
			// Flagging the pixel keeps identifyHoles from turning it into a hole and smudge from
			// overwriting it.
			flags[index]       = true;
			if (bWithPointBuffer && foundPinDataSys != null) 
			{
				writeRectanglePointCoordinates(
						foundPinDataSys.getX(), 
						foundPinDataSys.getY(), 
						foundPinDataSys.getZ(),
						null, textureCartesian , rectanglePointBuff,
						this.precisionTextureAllowed);
			}
		}
	}

	/***************************************************************************************************/
	/*                                                                                                 */
	/*                HOLE PROCESSING                                                                  */
	/*                                                                                                 */
	/***************************************************************************************************/	

	// The point of the plane is visible from the locator if it is seen from the normal side
	// with an incidence that is not too grazing
	private static boolean isVisibleAndReliable(
			double xInCartesian, double yInCartesian, 
			@NotNull RvCartesianSystem cartesian, IRvProject cartesianProject, 
			@NotNull Point3d fromHere, IRvProject locProject, 
			double scalThresholdRasant)
	{
		// Accepts a point only when the locator lies on the side the plane normal points to and
		// the view ray is steep enough. The dot product of the normal with the ray C→P must be
		// negative, and its size above threshold * |CP|, so the cosine of the angle to the normal
		// must exceed the threshold. Example: threshold 0.2 at 10 m needs |scal| > 2. A threshold
		// of 0 or less accepts any point seen from the normal side at non-zero distance.
		Point3d PinDataSys = cartesian.localToGlobal(xInCartesian,  yInCartesian, 0);
		Point3d CinDataSys = RvProjectManager.getPoint(
				fromHere, 
				locProject, cartesianProject);
		
		Vector3d VinDataSys = RvUtilGeom.vecteur(CinDataSys, PinDataSys);
		double scal = RvUtilGeom.produitScalaire(cartesian.axisZ(), VinDataSys );
		if (scal >= 0) return false; // We need to look at the wall from the same side as the normal
		double norm = VinDataSys.length();
		if (norm < RvAlgoSettings.EPSILON) return false; // should not be possible but anyway
		if (Math.abs(scal) > scalThresholdRasant * norm) { return true;}
		return false;
	}
	
	/**
	 * Marks as holes all pixels whose plane position lies inside any hole polygon, testing
	 * containsOrtho at z 0; the first polygon that contains a pixel ends the search for it. When
	 * called before filling, the panorama fill then skips these pixels.
	 */
	private void processHoles(List<RvArrayPoint3f> holes)
	{

		if (RvUtil.isNullOrEmpty(holes)  || this.textureCartesian == null) return;
		List<RvAlgoPolygonParameters> holeParameters = new ArrayList<>();
		for (RvArrayPoint3f hole : holes)
		{
			RvAlgoPolygonParameters param = new RvAlgoPolygonParameters(hole.get(), false);
			holeParameters.add(param);
		}
		
		double halfWinMeters = this.WinMeters /2.0;
		double halfHinMeters = this.HinMeters /2.0;
				
		for (int iCol = 0 ; iCol < this.textureW ; iCol++)
		{
			double xInCartesian = - halfWinMeters  + iCol * precisionTextureAllowed;
			for (int iRow = 0 ; iRow < this.textureH ; iRow++)
			{
				double yInCartesian = halfHinMeters  - iRow * precisionTextureAllowed;
				for (RvAlgoPolygonParameters holeParam : holeParameters)
				{
					if (holeParam.containsOrtho(xInCartesian, yInCartesian, 0))
					{
						pixelTypes[iRow * this.textureW + iCol] = holeAlphaValue;
						break;
					}
				}
			}
		}
	}

	/**
	 * Marks as holes the pixels that fall on an empty mosaic cell of a listed slab. Each pixel
	 * position goes from the texture frame to global coordinates and then into the slab frame. Its
	 * slab is looked up by the 'ix#iy' key. Pixels outside every listed slab, or outside the found
	 * slab's bounds, are left as they are.
	 */
	public void processHoles(List<RvSlab2D_Boolean> formSlabs, RvCartesianSystem slabCartesian, double slabSize)
	{

		if (RvUtil.isNullOrEmpty(formSlabs)  || slabCartesian == null || this.textureCartesian == null) return;
		
		HashMap<String,RvSlab2D_Boolean>  formSlabMgr = new HashMap<>(); 
		for (RvSlab2D_Boolean slab : formSlabs)
		{
			// Slabs are indexed by grid position so each pixel finds its slab with one lookup; two
			// slabs with the same position keep only the last.
			String slabKey = slab.ix()+"#"+slab.iy();
			formSlabMgr.put(slabKey, slab);
		}
		
		double halfWinMeters = this.WinMeters /2.0;
		double halfHinMeters = this.HinMeters /2.0;
		
		// Scratch objects reused for every pixel so the loop allocates nothing per pixel.
		Point3d pt_cart_tmp = new Point3d();
		short [] index_tmp = new short [2];
		short [] index_mosaik_tmp = new short [2];
				
		for (int iCol = 0 ; iCol < this.textureW ; iCol++)
		{
			double xInCartesian = - halfWinMeters  + iCol * this.precisionTextureAllowed;
			for (int iRow = 0 ; iRow < this.textureH ; iRow++)
			{
				double yInCartesian = halfHinMeters  - iRow * this.precisionTextureAllowed;
				Point3d PGlobal = this.textureCartesian.localToGlobal(xInCartesian, yInCartesian, 0);
				slabCartesian.globalToLocal(PGlobal.x, PGlobal.y, PGlobal.z, pt_cart_tmp);
				RvSlab2D_Boolean.getSlabIndex(pt_cart_tmp.x, pt_cart_tmp.y, slabSize, index_tmp);
				short x0 = index_tmp[0];
				short y0 = index_tmp[1];
				String slabKey = x0+"#"+y0;
				RvSlab2D_Boolean slab = formSlabMgr.get(slabKey);
				if (slab == null || !slab.belongsToSlab(pt_cart_tmp.x, pt_cart_tmp.y)) continue;
				slab.getMosaikIndex(pt_cart_tmp.x, pt_cart_tmp.y, index_mosaik_tmp);
				if (slab.mosaikIsEmpty(index_mosaik_tmp[0], index_mosaik_tmp[1]))
				{						
						pixelTypes[iRow * this.textureW + iCol] = holeAlphaValue;						
				}
			}
		}

	}
	

	/***************************************************************************************************/
	/*                                                                                                 */
	/*                INTENSITY PROCESSING                                                             */
	/*                                                                                                 */
	/***************************************************************************************************/	

	public void setIntensityControl
	(
			@NotNull Map<RvSpatialIndexingHelper, Map<Integer, Integer>> meanIntensityMap,
			String masterProjLocId,
			boolean bOnlyRealPoints
	) 
	{
		// Builds per-source mean intensities keyed 'projectId/locatorId' and turns them into
		// offsets toward one pivot source: offset = pivot mean - source mean. Example: pivot 120
		// and a source mean of 100 give +20 on that source's greys.
		this.intensityControl_bOnlyRealPoints = bOnlyRealPoints;
		this.intensityControl_meanIntensityMap = new HashMap<>();
		boolean bFoundMaster = false;
		String firstProjLocIdFound = "";
		for (Entry<RvSpatialIndexingHelper,Map<Integer,Integer>> entry: meanIntensityMap.entrySet())
		{
			RvSpatialIndexingHelper           SIH = entry.getKey();
			String projId = SIH.getProject()!=null?SIH.getProject().getProjectID():"";
			Map<Integer,Integer> map = entry.getValue();
			for (Entry<Integer,Integer> entry2: map.entrySet())
			{
				String projLocId   = projId+"/"+entry2.getKey();
				if (firstProjLocIdFound == "") firstProjLocIdFound = projLocId;
				if (projLocId.equals(masterProjLocId)) bFoundMaster = true;
				this.intensityControl_meanIntensityMap.put(projLocId, entry2.getValue());
			}
		}

		// If masterProjLocId is not among the keys, the first key met while iterating is the
		// pivot, so the choice depends on the maps' iteration order.
		this.intensityControl_masterProjLocId = bFoundMaster  ? masterProjLocId : firstProjLocIdFound;

		// Needs at least one entry. With none, no pivot key is found, the lookup yields null and
		// unboxing it throws NullPointerException.
		int meanIntensityPivot = this.intensityControl_meanIntensityMap.get(this.intensityControl_masterProjLocId); 
		this.intensityControl_deltaIntensityMap = new HashMap<>();
		for (Entry<String,Integer> entry: this.intensityControl_meanIntensityMap.entrySet())
		{
			intensityControl_deltaIntensityMap.put(entry.getKey(), meanIntensityPivot - entry.getValue());
		}
	
	}

	/***************************************************************************************************/
	/*                                                                                                 */
	/*                COMPILING DATA AND BUFFERS                                                       */
	/*                                                                                                 */
	/***************************************************************************************************/	

	public void compile()
	{
		// Order matters: holes are identified before colors are generated and smudged, so smudge
		// can skip them. Smudge works on the generated colors before the image is written.
		final boolean SETTING_IDENTIFY_HOLES = true;
		final double weightThreshold = 0.9;
		if (SETTING_IDENTIFY_HOLES) identifyHoles(weightThreshold);
		generateImageBuffer();
		// smudge fills pixelColors in place; filled pixels stay unflagged, so their new values are
		// never read back as samples.
		this.pixelColors = smudge(pixelColors, flags, pixelTypes, textureW, textureH, smudgeRange);
		for (int iCol = 0 ; iCol < textureW ; iCol++)
		{
			for (int iRow = 0 ; iRow < textureH ; iRow++)
			{
				int index = iRow * textureW + iCol;
				int alpha = this.pixelTypes[index];
				int iARGB = this.pixelColors[index];
				// With transparency, holes get alpha 0 and every other pixel alpha 255, so
				// unfilled non-hole pixels appear opaque black. Without it, holes are written as
				// 0, which is black in the BGR image.
				if (bWithTransparency)
				   iARGB             = RvUtilImage.setChannel(
				   iARGB,
				   RvUtilImage.CHANNEL.ALPHA,  (alpha == holeAlphaValue) ? 0 : 255);
				else
				   iARGB = (alpha == holeAlphaValue) ? 0 : iARGB;
				this.textureBuff.setRGB(iCol, iRow, iARGB);
			}
		}
	}
	
	/***************************************************************************************************/
	/*                                                                                                 */
	/*                ASSIGN TO MESH                                                                   */
	/*                                                                                                 */
	/***************************************************************************************************/	

	/**
	 * Create the texture coordinates of a mesh
	 * after a texture associated to a rectangular cartesian system has been created.
	 * @param textureCartesian
	 * @param texBuffW
	 * @param texBuffH
	 * @param precisionTexture
	 * @param texturePath
	 * @param resultMesh is changed.
	 */
	private static void assignTextureToMesh(
			RvCartesianSystem                    textureCartesian, 
			int                                  texBuffW,
			int                                  texBuffH,
			double                               precisionTexture,
			String                               texturePath,
			RvPrimIndexedMesh                    resultMesh)
	{

		// 1 - On ajoute les coords des points en texture dans le mesh pour chaque sommet
		double textureWinMeters = texBuffW * precisionTexture;
		// The meter size is recomputed as pixel count times precision, the area covered by whole
		// pixels.
		double textureHinMeters = texBuffH * precisionTexture;

		Point3d [] tabVertices = resultMesh.tabVerticesLocal;
		resultMesh.tabTextureCoordinates = new TexCoord2f[tabVertices.length];
		int ind = 0;
		for (Point3d P: tabVertices)
		{
			// Each vertex is projected into the texture frame, converted to pixel coordinates,
			// then normalized. v is flipped because image rows grow downward while texture v grows
			// upward. Example: a vertex at the plane origin in a 2400 x 800 texture maps to pixel
			// (1200, 400) and to (0.5, 0.5).
			Point2d pixCoords = globalCoordinatesToRectangleTextureCoordinates(
					P.x, P.y, P.z,
					textureWinMeters, textureHinMeters, precisionTexture, textureCartesian);

			resultMesh.tabTextureCoordinates[ind++] = new TexCoord2f(
					(float) pixCoords.x / (float) texBuffW,
					(float) (texBuffH - pixCoords.y) / (float) texBuffH);
			}

		// 2 - On renseigne le mesh avec le materiel + l'image de texture
		String materialName = "TEXTURED";
		RvAppearanceDescriptor currentAppearance =
				RvAppearanceDescriptor.createTexturedAppearanceDescriptor(materialName, true, texturePath);

		// Every face gets the TEXTURED material and reuses its vertex indices as
		// texture-coordinate indices, since there is exactly one texture coordinate per vertex, in
		// vertex order.
		if (resultMesh.appearanceInfo == null) resultMesh.appearanceInfo = new HashMap<>();
		resultMesh.appearanceInfo.put(materialName, currentAppearance);
		for (RvIndexedGroup grp : resultMesh.indexedGroups)
		{
			for (RvIndexedFace face : grp.getFaces())
			{
				face.material = materialName;
				face.textureCoordinateIndices = new ArrayList<>();
				face.textureCoordinateIndices.addAll(face.vertexIndices);
			}
		}
	}	
	
	/***************************************************************************************************/
	/*                                                                                                 */
	/*                PIXELS WITHOUT INFO                                                              */
	/*                                                                                                 */
	/***************************************************************************************************/	

	private List<Point2i> getPixelsWithNoInfo_NullIfTooLarge(int nbPixelsSansInfoMaxAllowed) 
	{
		// Collects pixels of type 0 or 1, column by column; holes and pixels with a point or depth
		// hit are excluded. Example: with a limit of 1000, the 1001st pixel found makes the method
		// return null at once.
		List<Point2i> pixelsSansInfo = new ArrayList<>();
		for (int iCol = 0 ; iCol < this.textureW ; iCol++)
		{
			for (int iRow = 0 ; iRow < this.textureH ; iRow++)
			{
				int alpha = this.pixelTypes[iRow * this.textureW + iCol];
				if (alpha <= 1) 
				{
	        	  pixelsSansInfo.add(new Point2i(iCol, iRow));
	        	  if (pixelsSansInfo.size() > nbPixelsSansInfoMaxAllowed)
	        		  return null;
				}
			}
		}
		return pixelsSansInfo;		

	}

	/***************************************************************************************************/
	/*                                                                                                 */
	/*                ALL-IN-ONE (used by 3D geom algo)                                                */
	/*                                                                                                 */
	/***************************************************************************************************/	

	public static RvConfigurationManager createAndApplyTextureToFace
	(
			List<RvArrayPoint3f>                      contourAndHoles,
			RvProject                                 refProject,
			List<RvSpatialIndexingHelper>             spatialIndexingHelpers,
			boolean                                   bUsingPanoForTextures,
			boolean                                   bWithHoles,
			double                                    precisionTexture, 
			double                                    searchHalfThickness, 
			int                                       maxTextureSizeAllowed, 
			boolean                                   bInformAppState,
			RvProgressBar                             progressBar
			) 
	{
	
		// Builds, fills and compiles a transparent color texture for a planar face. The first ring
		// is the outer contour and any later rings are holes. Returns the image and per-ring
		// texture coordinates in a RvConfigurationManager, or null when no plane frame can be
		// built or when filling is cancelled or fails.
		boolean bFilteredWithMask = false;
		int mask  = 0;
	
		List<Point3f> polygon = contourAndHoles.get(0).get();

		// 1 - Algo texture: the bounding box of the polygon in its plane is used as the texture
		RvCartesianSystem localPlaneCartesian = RvCartesianSystem.getCartesianSystem(polygon, true);
		// No plane frame for the contour: nothing is built.
		if (localPlaneCartesian == null) return null;

		// The texture rectangle is the bounding box of the contour in the plane frame. Moving the
		// origin to the box center makes local coordinates run from -W/2 to W/2 and -H/2 to H/2,
		// as the pixel mapping expects.
		RvBoundingBox BBinThisCartesian = new RvBoundingBox(localPlaneCartesian);
		BBinThisCartesian.add(polygon);
		double boundingRectangleWinMeters = BBinThisCartesian.lengthX();
		double boundingRectangleHinMeters = BBinThisCartesian.lengthY();
				
		RvCartesianSystem textureCartesian = new RvCartesianSystem(localPlaneCartesian);
		Point3d globalC = localPlaneCartesian.localToGlobal(BBinThisCartesian.center());
		textureCartesian.setOrigin(globalC);
		
		RvAlgoTexture algoTexture = new RvAlgoTexture(
				textureCartesian    , 
				refProject          ,
				boundingRectangleWinMeters, 
				boundingRectangleHinMeters, 
				precisionTexture    , 
				maxTextureSizeAllowed, 
				true                , // withTransparency   
				true                , // colored 
				false               , // withPointBuffer 
				RvAlgoSettings.blankPixelsSearchRange);
		
		List<RvArrayPoint3f> holes = null;
		// Holes are marked before filling, so the panorama fill skips their pixels.
		if (bWithHoles && contourAndHoles.size() > 1)
		{
			holes = new ArrayList();
			for (int i = 1 ; i < contourAndHoles.size() ; i++)
			{
				holes.add(contourAndHoles.get(i));
			}
			algoTexture.processHoles(holes);
		}
		
		// 2 - Algo regions and points
		RvGenericExtrudedPolygonItem extrudedPoly = 
			RvGenericExtrudedPolygonItem.extrudePolygon(polygon, 
				searchHalfThickness,
            refProject);

		List<RegionContainer> insideTheseVolumes = new ArrayList();
		insideTheseVolumes.add(new ClippingContainer(extrudedPoly));

		// Liste des pts:
		if (bUsingPanoForTextures)
		{
			// 2.1 Locators and points
			List<RvTriplet<RvLocator, Integer, Double>> globalSortedList = 
			   getSortedInfluenceLocatorList(spatialIndexingHelpers, insideTheseVolumes);
			// Panorama path: locators found from the points inside the volume color the texture in
			// the order getSortedInfluenceLocatorList returns.
			boolean bFilled = algoTexture.fillTextureWithLocators(
					globalSortedList, 
					searchHalfThickness,
					RvAlgoSettings.scalThresholdLocatorRasant, 
					false,// bCompile 
					bInformAppState, progressBar);
			// A cancelled or failed fill returns null without firing any event.
			if (!bFilled) return null;
		}
		else
		{
			// 2.2 Just points
		    Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> recordsPerSIH = 
					RvUtilPointCloud.getPoints(
							insideTheseVolumes, 
							spatialIndexingHelpers,
							null, 
							2,
							bFilteredWithMask, 
							mask,
							null, 
							0, 
							IRvSpatialIndexingRecord.ColoredCoord3D::new,
							null);
			// Point path: addPointToRectangleTexture skips its visibility test for every point
			// because its check stops at a threshold of 0 or less.
			boolean bFilled = algoTexture.fillTextureWithPoints(
					recordsPerSIH,
					0.0,  // scalThresholdLocatorRasant => no visibility check
					false,// bCompile 
					bInformAppState, 
					progressBar);
			if (!bFilled) return null;
		}
		
		// Both fills were told not to compile, so compile runs exactly once here.
		algoTexture.compile();
		
		List<List<TexCoord2f>> textureCoordinates = new ArrayList();
				
		for (RvArrayPoint3f poly : contourAndHoles)
		{			
			List<TexCoord2f> textCoords = new ArrayList();
			textureCoordinates.add(textCoords);
			for (Point3f P : poly.get())
			{
				// Texture coordinates are produced for every ring, holes included, with the same v
				// flip as assignTextureToMesh.
				Point2d pixCoords = globalCoordinatesToRectangleTextureCoordinates(
						P.x, P.y, P.z,
						algoTexture.WinMeters,
						algoTexture.HinMeters, 
						algoTexture.precisionTextureAllowed, 
						textureCartesian);
				textCoords.add(new TexCoord2f((float) pixCoords.x / (float) algoTexture.textureW,
						      (float) (algoTexture.textureH - pixCoords.y) / (float) algoTexture.textureH) );
			}
		}
	
		if (bInformAppState)
		{
		   	RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
		   	progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
		   	progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_SUCCESS);
		   	RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
		}

		RvConfigurationManager resultMgr = new RvConfigurationManager();
		// Consumers fetch these items by key, so the key strings must stay exactly as written.
		resultMgr.setConfigurationItem("textureBuffer", algoTexture.getTextureBuffer());
		resultMgr.setConfigurationItem("textureWidth", algoTexture.textureW);
		resultMgr.setConfigurationItem("textureHeigth", algoTexture.textureH);
		resultMgr.setConfigurationItem("textureFormat", "png");
		resultMgr.setConfigurationItem("textureExtension", ".png");
	    resultMgr.setConfigurationItem("textureCoordinates", textureCoordinates );

		return resultMgr;
	}

	private static List<RvTriplet<RvLocator, Integer, Double>> getSortedInfluenceLocatorList
	(
			List<RvSpatialIndexingHelper> spatialIndexingHelpers, 
			List<RegionContainer> insideTheseVolumes) 
	{
		// Returns null when there is no volume or no helper; fillTextureWithLocators treats null
		// as an empty list and fills nothing.
		if (RvUtil.isNullOrEmpty(insideTheseVolumes) || RvUtil.isNullOrEmpty(spatialIndexingHelpers)) return null;
		
		//-------------------------------------------------------------------------
		// Calcule la liste des points contenus dans les volumes, par helper.
		//-------------------------------------------------------------------------
		Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> recordsPerSIH = 
				RvUtilPointCloud.getPoints(
						insideTheseVolumes, 
						spatialIndexingHelpers,
						null, 
						2,
						false, 
						0,
						null, 
						0, 
						IRvSpatialIndexingRecord.Coord3D::new,
						null);
		
		// -------------------------------------------------------------------------
		// Regroupe les points par locator, pour chaque helper.
		// -------------------------------------------------------------------------
		Map<RvSpatialIndexingHelper, Map<Integer, List<IRvSpatialIndexingRecord>>> pointsPerLocatorPerSIH = new HashMap<>();
		// Record ids are used as locator ids here, so the grouping gives, per helper, the points
		// that each locator contributed.
		for (Entry<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> entry : recordsPerSIH.entrySet())
		{
			RvSpatialIndexingHelper sih = entry.getKey();
			
			Map<Integer,List<IRvSpatialIndexingRecord>>
			lesPointsRetenusPerLocator = pointsPerLocatorPerSIH.get(sih);	
			if (lesPointsRetenusPerLocator == null) 
			{
				lesPointsRetenusPerLocator = new HashMap<>();	
				pointsPerLocatorPerSIH.put(sih, lesPointsRetenusPerLocator);
			}
			
			for (IRvSpatialIndexingRecord record : entry.getValue())
			{
				int locid = record.getId(); 

				List<IRvSpatialIndexingRecord>
				lesPointsRetenusThisLocator = lesPointsRetenusPerLocator.get(locid);	
				if (lesPointsRetenusThisLocator == null)
				{
					lesPointsRetenusThisLocator = new ArrayList<>();
					lesPointsRetenusPerLocator.put(locid, lesPointsRetenusThisLocator);
				}
				
				lesPointsRetenusThisLocator.add(record);
			}
		}
		
		// The influence map is built from those groups and then sorted into the triplet list used
		// to order the panorama fill.
		HashMap<RvLocator, Integer> globalInfluenceLocators = 
				RvPointSetResults.computeInfluenceLocatorMap(pointsPerLocatorPerSIH);
		List<RvTriplet<RvLocator, Integer, Double>> globalSortedList = 
				RvPointSetResults.getSortedInfluenceLocatorList(globalInfluenceLocators);	
		return globalSortedList;
	}
	
	/**
	 * Crée la texture en prenant les images de pano en process.
	 * Ajoute au mesh les coordonnees de texture
	 * sous le materiel TEXTURED
	 * 
	 * @param primPoly
	 * @param refProject
	 * @param precisionTexture
	 * @param searchHalfThickness
	 * @param textureDirectory
	 * @param maxTextureSizeAllowed
	 * @param scalThresholdLocatorRasant
	 * @param bInformAppState
	 * @param progressBar
	 * @return
	 */
	private static RvPrimIndexedMesh createTexturedMesh_USING_PANO_IMAGE
	(
			RvPrimPolygon                             primPoly,
			RvProject                                 refProject,
			double                                    precisionTexture, 
			double                                    searchHalfThickness, 
			String                                    textureDirectory, 
			int                                       maxTextureSizeAllowed, 
			double                                    scalThresholdLocatorRasant,
			boolean                                   bInformAppState,
			RvProgressBar                             progressBar
			) 
	{
	
		// Builds the untextured mesh first, then the texture from slabs and locators, writes it as
		// PNG and attaches coordinates to the mesh. When the slab metadata or its form slabs are
		// absent, the plain mesh is returned without texture; cancellation or a failed image write
		// returns null.
		List<RvArrayPoint3f> contourAndHoles = primPoly.contourAndHoles;	
		List<Point3f> polygon = contourAndHoles.get(0).get();

		List<RvArrayPoint3f> 
		holes = null;
		if (contourAndHoles.size() > 1)
		{
			holes = new ArrayList();
			for (int i = 1 ; i < contourAndHoles.size() ; i++)
			{
				holes.add(contourAndHoles.get(i));
			}
		}

		if (RvProgressBar.isActionCancelled(progressBar)) return null;
		RvPrimIndexedMesh resultMesh = RvGeometryManager.toPrimIndexedMesh(polygon, holes);
		// A failed triangulation returns the null mesh directly.
		if (resultMesh == null) return resultMesh;

		// 1 - Texture creation
		RvSlabDetectionResult slabMgr = (RvSlabDetectionResult)
		primPoly.metadataset.getMetadata("slabMgr");
		
		if (slabMgr == null) 
		{
			Rvlog.logger.error("slabMgr is null and should not be!");
			return resultMesh;
		}
		
		Map<String,RvSlabArea> searchAreaManager = slabMgr.searchAreaManager; 
		double                 slabSize          = slabMgr.slabSize;
		RvCartesianSystem      slabCartesian     = slabMgr.cartesian;        
		List<RvSlab2D_Boolean> formSlabs         = slabMgr.formSlabs;
		
		if (RvUtil.isNullOrEmpty(formSlabs)) 
		{
			Rvlog.logger.error("formSlabs is null and should not be!");
			return resultMesh;
		}
		
		if (RvProgressBar.isActionCancelled(progressBar)) return null;
		// Locators are ranked from the slab search areas rather than from a new point query.
		HashMap<RvLocator, Integer> globalInfluenceLocators = 
				RvPointSetResults.computeInfluenceLocatorMap(searchAreaManager.values());
		List<RvTriplet<RvLocator, Integer, Double>> globalSortedList = 
				RvPointSetResults.getSortedInfluenceLocatorList(globalInfluenceLocators);	
		if (RvProgressBar.isActionCancelled(progressBar)) return null;

		
		List<Point3f> poly = primPoly.getContour(false);

		// On choisit le plan comme cartesienne de texture.
		RvCartesianSystem localPlaneCartesian = RvCartesianSystem.getCartesianSystem(poly, true);
		if (localPlaneCartesian == null) return null;

		RvBoundingBox BBinThisCartesian = new RvBoundingBox(localPlaneCartesian);
		BBinThisCartesian.add(poly);
		double boundingRectangleWinMeters = BBinThisCartesian.lengthX();
		double boundingRectangleHinMeters = BBinThisCartesian.lengthY();
				
		RvCartesianSystem textureCartesian = new RvCartesianSystem(localPlaneCartesian);
		Point3d globalC = localPlaneCartesian.localToGlobal(BBinThisCartesian.center());
		textureCartesian.setOrigin(globalC);
		
		RvAlgoTexture algoTexture = new RvAlgoTexture(
				textureCartesian    , refProject,
				boundingRectangleWinMeters, 
				boundingRectangleHinMeters, 
				precisionTexture    , 
				maxTextureSizeAllowed, 
				true                , // withTransparency   
				true                , // colored 
				false               , // withPointBuffer   
				RvAlgoSettings.blankPixelsSearchRange);
		if (RvProgressBar.isActionCancelled(progressBar)) return null;

		// Slab-based holes are marked before the fill, so panorama pixels on empty mosaic cells
		// stay holes and end up transparent.
		algoTexture.processHoles(formSlabs, slabCartesian, slabSize);
		boolean bFilled = algoTexture.fillTextureWithLocators(
				globalSortedList, 
				searchHalfThickness,
				scalThresholdLocatorRasant, 
				false,// bCompile 
				bInformAppState, progressBar);
		if (!bFilled) return null;
		algoTexture.compile();
		
		String textureFormat = "png";
		// The file is named 'TEXTURE_' plus the stamp returned by Rvlog.setStartTimeStamp and
		// written under textureDirectory.
		String boundingTextureFnNoExtension = "TEXTURE_"+Rvlog.setStartTimeStamp();
		String texturePath = textureDirectory+"/"+boundingTextureFnNoExtension + "." + textureFormat; 
		File outputfile = new File(texturePath);
		// A write failure is printed and no mesh is returned.
		try {ImageIO.write(algoTexture.getTextureBuffer(), textureFormat, outputfile);} 
		catch (IOException e) {e.printStackTrace(); return null;}
		
		// 2 - On ajoute les coords des points en texture dans le mesh pour chaque sommet
		assignTextureToMesh(
				textureCartesian    , 
				algoTexture.textureW(),
				algoTexture.textureH(),
				algoTexture.precisionTextureAllowed(), 
				texturePath,
				resultMesh);
		
		// Fires an ONGOING texturing event without a progress ratio.
		if (bInformAppState)
		{
		   	RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
		   	progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
		   	progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
		   	RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
		}
		
		return resultMesh;
	}

	/***************************************************************************************************/
	/*                                                                                                 */
	/*                CONVERTING RECTANGLE LOCAL TO TEXTURE (AND BACK)                                 */
	/*                                                                                                 */
	/***************************************************************************************************/	

	private static Point2d globalCoordinatesToRectangleTextureCoordinates
	(
			double                   xMotorGlobal,
			double                   yMotorGlobal,
			double                   zMotorGlobal,
			double                   w, 
			double                   h, 
			double                   precisionTexture, 
			RvCartesianSystem      cartesianTexture
	)
	{		
	
		// Only local x and y are used, so a point off the plane maps to the pixel of its
		// orthogonal projection.
		double xMotorLocal = cartesianTexture.getLocalX(xMotorGlobal, yMotorGlobal, zMotorGlobal);
		double yMotorLocal = cartesianTexture.getLocalY(xMotorGlobal, yMotorGlobal, zMotorGlobal);
	
		return localCoordinatesToRectangleTextureCoordinates(xMotorLocal, yMotorLocal, w, h, precisionTexture);
	}

	/**
	 * Converts plane coordinates to fractional pixel coordinates, with columns counted from the
	 * left edge and rows from the top edge. Example: w = 12, h = 4 and precision 0.005 give 2400 x
	 * 800; local (-6, 2) maps to (0, 0), the origin to (1200, 400) and (6, -2) to (2400, 800).
	 */
	public static Point2d localCoordinatesToRectangleTextureCoordinates
	(
			double                   xMotorLocal,
			double                   yMotorLocal,
			double                   w, 
			double                   h, 
			double                   precisionTexture
			)
	{		

		int textureW = (int)(w / precisionTexture);
		int textureH = (int)(h / precisionTexture);		

		double localP_u  = xMotorLocal;
		double localP_v  = yMotorLocal;
	
		localP_u += w / 2;
		localP_v += h / 2;
	
		return new Point2d(textureW * (localP_u / w),
				textureH * (h - localP_v) / h);	

	}

	/**
	 * Inverse of localCoordinatesToRectangleTextureCoordinates. With the same 12 x 4 m texture,
	 * pixel (1200, 400) gives local (0, 0) and pixel (0, 0) gives (-6, 2).
	 */
	public static Point2d rectangleTextureCoordinatesToLocalCoordinates
	(
			double                   col,
			double                   row,
			double                   w, 
			double                   h, 
			double                   precisionTexture
			)
	{
		int textureW = (int)(w / precisionTexture);
		int textureH = (int)(h / precisionTexture);
		
		double localP_u_pix  = col * w / textureW;
		double localP_v_pix  = h - row * h / textureH;
		
		double localP_u = localP_u_pix - w / 2.0;
		double localP_v = localP_v_pix - h / 2.0;
	
		return new Point2d(localP_u, localP_v);	
	}
	

	/***************************************************************************************************/
	/*                                                                                                 */
	/*                POINTS TO TEXTURE                                                                */
	/*                                                                                                 */
	/***************************************************************************************************/	

	/**
	 * Ajoute un point localise dans un projet dans un tableau en 2D,
	 * Prend en compte la cartesienne pour la cartesienne de texture.
	 * IMPORTANT: prend en compte la couleur du Point pour mapper sur la texture.
	 * IMPORTANT: elle n'est pas inseree la couleur va se melanger avec les autres
	 * points affectes aux memes pixels. 
	 * @return the pixel index, -1 if the point is not added
	 */
	private int addPointToRectangleTexture
	(
			IRvSpatialIndexingRecord  P,  
			Mat4d         matToCartesianProject,
			IRvProject                srcProject,
			double                    scalThresholdLocatorRasant
	)
	{

		// Transforms the record into the texture project and takes its plane coordinates. If the
		// record's locator sees that spot well enough, the record's color is stored in the
		// per-source buffer of 'projectId/recordId'. Returns the pixel index, or -1 when the
		// locator rejects the point or it falls outside the texture.
		double x = RvMatrixTransformation.getTransformedX(
				P.getX(), P.getY(), P.getZ(), 
				1.0, 
				matToCartesianProject);
		double y = RvMatrixTransformation.getTransformedY(
				P.getX(), P.getY(), P.getZ(), 
				1.0, 
				matToCartesianProject);
		double z = RvMatrixTransformation.getTransformedZ(
				P.getX(), P.getY(), P.getZ(), 
				1.0, 
				matToCartesianProject);
	
		double localP_u = this.textureCartesian.getLocalX(x, y, z);
		double localP_v = this.textureCartesian.getLocalY(x, y, z);
		
		String projId = srcProject != null ? srcProject.getProjectID() : "";
		int locId = P.getId();
		String projLocId = (projId != null ? projId : "") + "/" + locId;

		// Locator positions are looked up through the source project's site structure and cached.
		// Without a project, a site structure or a matching locator, the visibility test is
		// skipped and the point is accepted.
		Point3d locPosition = null;
		if (srcProject != null && srcProject.getSiteStructure() != null)
		{
			locPosition = this.mapLocatorPositions.get(projLocId);
			if (locPosition == null)
			{
				RvLocator loc = srcProject.getSiteStructure().getLocatorById(locId);
				if (loc != null)
				{
					locPosition = RvProjectManager.getPoint(loc.getCenter(), 
							srcProject,
							this.textureCartesianProject);
					mapLocatorPositions.put(projLocId, locPosition);
				}
			}
		}
		
		if (locPosition == null || scalThresholdLocatorRasant <= 0 ||
		    isVisibleAndReliable(
				localP_u, localP_v, 
				this.textureCartesian, this.textureCartesianProject, 
				locPosition, null, scalThresholdLocatorRasant))
		{
			// Rounded pixel position: col = round(textureW * (u + W/2) / W). Example: u = 0.0024
			// with W = 12 m and 2400 columns gives round(1200.48) = 1200; u = 5.999 gives 2400,
			// which is rejected as outside.
			int col = (int)Math.round(this.textureW *
					((localP_u + this.WinMeters / 2.0) / this.WinMeters));
			int row = (int)Math.round(this.textureH *
					(this.HinMeters - (localP_v + this.HinMeters / 2.0)) / this.HinMeters);
	
			if (col < 0 || col >= textureW || row < 0 || row >= textureH) return -1;
	
			int index = row * this.textureW + col;

			// Each source gets its own full-size buffer on first use, so memory grows by
			// textureSize ints per contributing source.
			int [] colBuf = this.mapColors.get(projLocId);
			if (colBuf == null) 
			{
				colBuf = new int [this.textureW * this.textureH];
			    this.mapColors.put(projLocId, colBuf);
			}

			int rgb = P.getColor();
			// Several points of one source on the same pixel overwrite each other, so the last one
			// wins. A zero color is stored as colorBlack so it still counts as a sample.
			colBuf[index] = (rgb != 0) ? rgb : colorBlack;
			this.ptCtrs[index]++;
			this.flags[index] = true;
			return index;
		}
		return -1;
	}

	/***************************************************************************************************/
	/*                                                                                                 */
	/*                TEXTURE OF POINT BUFFER                                                          */
	/*                                                                                                 */
	/***************************************************************************************************/	
	
	private static boolean writeRectanglePointCoordinates
	(
			double            x,
			double            y,
			double            z,
			Mat4d   matToCartesianProject,
			RvCartesianSystem     cartesianBuffer,
			BufferedImage        pointBuff,
			final double precisionBuffer
			) 
	{
		// Encodes the point's offset from the plane into the buffer pixel it falls on and reports
		// whether it was written.
		if (pointBuff == null) return false;
		boolean bWritten = false;
		final int bufferW = pointBuff.getWidth();
		final int bufferH = pointBuff.getHeight();

		// The buffer extent in meters is pixel count times precision, centered on the frame
		// origin.
		final double wMeters = bufferW * precisionBuffer;
		final double hMeters = bufferH * precisionBuffer;

		double xInCartProj = RvMatrixTransformation.getTransformedX(
				x, y, z, 
				1.0, 
				matToCartesianProject);
		double yInCartProj = RvMatrixTransformation.getTransformedY(
				x, y, z, 
				1.0, 
				matToCartesianProject);
		double zInCartProj = RvMatrixTransformation.getTransformedZ(
				x, y, z, 
				1.0, 
				matToCartesianProject);
		// Without a frame, the transformed coordinates are used directly as plane coordinates.
		double localP_u = cartesianBuffer != null ? 
						  cartesianBuffer.getLocalX(xInCartProj, yInCartProj, zInCartProj) :
						  xInCartProj;
		double localP_v = cartesianBuffer != null ?
						  cartesianBuffer.getLocalY(xInCartProj, yInCartProj, zInCartProj) :
				          yInCartProj;
		double localP_n = cartesianBuffer != null ?
		                  cartesianBuffer.getLocalZ(xInCartProj, yInCartProj, zInCartProj) :
		                  zInCartProj; 

		try 
		{
			// The normal offset is stored shifted by -Z_MIN: an offset of 0.03 m becomes 60.03,
			// and the readers add Z_MIN back.
			double compDist = localP_n - RvAlgoTexture.Z_MIN;
			// Fractional pixel position: u = 0 maps to column bufferW/2, and rows decrease as v
			// grows. setDepthPixel receives the fractional position; the truncated one only
			// decides the range check.
			double iColDouble = (double)bufferW * (0.5 + localP_u / wMeters);
			double iRowDouble = (double)bufferH * (0.5 - localP_v / hMeters);

			int iCol = (int)iColDouble;
			int iRow = (int)iRowDouble;

			if (iRow >= 0 && iRow < bufferH && iCol >= 0 && iCol < bufferW)
			{
				RvDepthPixel.setDepthPixel(
						pointBuff, 
						compDist,
						iColDouble, 
						iRowDouble, 
						DepthBufferVersion.FORMAT_V1,
						DepthBufferPointQuality.STANDARD
						);
				bWritten = true;
			}
		} 
		catch(Exception e) 
		{
			// Encoding errors are logged at debug level and the method reports false.
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return bWritten;
	}

	/**
	 * Reads back the normal offset stored by writeRectanglePointCoordinates as distance + Z_MIN,
	 * so a stored 60.03 gives 0.03. A null buffer, an out-of-range pixel, an empty pixel (value 0)
	 * or a stored distance of 0 all give positive infinity.
	 */
	public static double getRectanglePointBufferOffsetZ
	(
			BufferedImage        pointBuff,
			int iCol, 
			int iRow) 
	{
		if (pointBuff == null) return Double.POSITIVE_INFINITY;
		final int bufferW = pointBuff.getWidth();
		final int bufferH = pointBuff.getHeight();
		
		if (iRow >= 0 && iRow < bufferH && iCol >= 0 && iCol < bufferW)
		{
			int iARGB = pointBuff.getRGB(iCol, iRow);
			if (iARGB == 0) return Double.POSITIVE_INFINITY;
			RvDepthPixel depthPixel = new RvDepthPixel(
					DepthBufferVersion.FORMAT_V1,
					iARGB,
					bufferW,
					bufferH);
			double compDist = depthPixel.getDistance();
			double localP_n = compDist + RvAlgoTexture.Z_MIN;
			if (localP_n == RvAlgoTexture.Z_MIN) return Double.POSITIVE_INFINITY;
			return localP_n; 
		}
		else
		{
			return Double.POSITIVE_INFINITY;
		}
	}	
	
	/**
	 * Rebuilds the 3D point of a buffer pixel from its stored distance and sub-pixel offsets, then
	 * maps it to global coordinates through the frame, or keeps local coordinates when no frame is
	 * given. Example: 2400 columns at 0.005 m span 12 m, so a column position of 1200.5 gives u =
	 * 12 * (1200.5/2400 - 0.5) = 0.0025. Returns null for an empty pixel, a zero distance or an
	 * out-of-range pixel.
	 */
	public static Point3d getRectanglePointBufferCoordinates
	(
			BufferedImage        pointBuff,
			RvCartesianSystem     cartesianBuffer,
			double    precisionBuffer,
			int iCol, 
			int iRow
			)
	{

		if (pointBuff == null) return null;

		final int bufferW = pointBuff.getWidth();
		final int bufferH = pointBuff.getHeight();

		final double wMeters = precisionBuffer * bufferW;
		final double hMeters = precisionBuffer * bufferH;
		
		if (iRow >= 0 && iRow < bufferH && iCol >= 0 && iCol < bufferW)
		{
			int iARGB = pointBuff.getRGB(iCol, iRow);
			if (iARGB == 0) return null;
			RvDepthPixel depthPixel = new RvDepthPixel(
					DepthBufferVersion.FORMAT_V1,
					iARGB,
					bufferW,
					bufferH);
			double iColDouble = (double)iCol + depthPixel.getCA();
			double iRowDouble = (double)iRow + depthPixel.getRA();
			double compDist = depthPixel.getDistance();
			double localP_n = compDist + RvAlgoTexture.Z_MIN;
			if (localP_n == RvAlgoTexture.Z_MIN) return null;

			double localP_u = wMeters * (iColDouble / bufferW - 0.5);
			double localP_v = hMeters * (0.5 - iRowDouble / bufferH);
			
			double xInCartProj = cartesianBuffer != null ? 
							  cartesianBuffer.getGlobalX(localP_u, localP_v, localP_n) :
							  localP_u;
			double yInCartProj = cartesianBuffer != null ?
							  cartesianBuffer.getGlobalY(localP_u, localP_v, localP_n) :
							  localP_v;
			double zInCartProj = cartesianBuffer != null ?
							  cartesianBuffer.getGlobalZ(localP_u, localP_v, localP_n) :
							  localP_n; 

			return new Point3d(xInCartProj, yInCartProj, zInCartProj);
		} 
		else
		{
			return null;
		}
	}


	/***************************************************************************************************/
	/*                                                                                                 */
	/*                OBSOLETE METHODS                                                                 */
	/*                                                                                                 */
	/***************************************************************************************************/	

	@Deprecated
	public static RvPrimitive createTexturedPrimitive
	(
			RvPrimPolygon                             primPoly,
			RvProject                                 destProject,
			RvAlgoDetectionHelperPlanarSurface        helper,
			boolean                                   bInformAppState
			)
	{
	
	
		// Picks the panorama or the spatial-index texturing path from the helper and returns the
		// textured mesh, or null when that path fails.
		boolean bFilteredWithMask = false;
		int mask  = 0;
		// a detection from the menus names no result folder: the textures go to the project's
		// ALGO folder, as the rail detection's results (they went to a folder named "null")
		if (helper.algoResultDirectory == null && destProject != null && destProject.getDEDirectory() != null)
		{
			// The chosen folder is stored on the helper, so later calls with the same helper reuse
			// it.
			java.nio.file.Path algoPath = java.nio.file.Paths.get(destProject.getDEDirectory(), "ALGO");
			RvUtilFile.ensureFolderExists(algoPath);
			helper.algoResultDirectory = algoPath.toString();
		}
	
		RvPrimIndexedMesh resultMesh = null;
		
		if (helper.bUsingPanoForTextures)
		{
			// The panorama path uses the high-quality precision; the point path below uses the
			// low-quality one.
			resultMesh = createTexturedMesh_USING_PANO_IMAGE(
					primPoly,
					destProject, 
					RvAlgoSettings.precisionTextureHighQuality, 
					RvAlgoSettings.searchHalfThicknessDefault,
					helper.algoResultDirectory, 
					RvAlgoSettings.maxTextureSizeAllowed,
					RvAlgoSettings.scalThresholdLocatorRasant,
					bInformAppState,
					helper.progressBar); 
		}
		else
		{
			resultMesh = createTexturedMesh_USING_SPATIAL_INDEX(
					primPoly, 
					destProject,
					helper.getSpatialIndexingHelpers(), 
					bFilteredWithMask,
					mask,
					RvAlgoSettings.searchHalfThicknessDefault,
					RvAlgoSettings.precisionTextureLowQuality, 
					RvAlgoSettings.blankPixelsSearchRange, 
					helper.algoResultDirectory,
					bInformAppState,
					helper.progressBar);
		}
	
		return resultMesh;
	}	

	/**
		 * Crée la texture à partir des points de l'index spatial.
		 * Ajoute au mesh les coordonnees de texture
		 * sous le materiel TEXTURED
		 * 
		 * @param primPoly
		 * @param destProject
		 * @param spatialIndexingHelpers
		 * @param bFilteredWithMask
		 * @param mask
		 * @param searchHalfThickness
		 * @param precisionTexture
		 * @param blankPixelsSearchRange
		 * @param textureDirectory
		 * @param bInformAppState
		 * @param progressBar
		 * @return
		 */
		@Deprecated
	private static RvPrimIndexedMesh createTexturedMesh_USING_SPATIAL_INDEX
	(
			RvPrimPolygon                              primPoly,
			RvProject                                  destProject,
			List<RvSpatialIndexingHelper>              spatialIndexingHelpers,
			boolean 								   bFilteredWithMask,  
		    int 									   mask,
			double                                     searchHalfThickness, 
			double                                     precisionTexture, 
			int                                        blankPixelsSearchRange,
			String                                     textureDirectory, 
			boolean                                    bInformAppState,
			RvProgressBar                              progressBar
			) 
	{
	
		// Writes the texture file first through createTexture, then builds the mesh and maps its
		// vertices using the path, frame and pixel size read back from the result manager. Any
		// absent item returns null; a failed mesh returns null after a DONE_FAIL event.
		RvPrimIndexedMesh resultMesh = null;
		List<Point3f> poly = primPoly.getContour(false);

		String boundingTextureFnNoExtension = "TEXTURE_"+Rvlog.setStartTimeStamp();

		RvConfigurationManager 
			resultMgr = createTexture(
				poly,
				searchHalfThickness,
				precisionTexture,
				spatialIndexingHelpers, 
				bFilteredWithMask,
				mask,
				destProject, 
				textureDirectory, 
				boundingTextureFnNoExtension,
				blankPixelsSearchRange,
				progressBar,
				bInformAppState);
		// createTexture returns null when no plane frame exists, no point is found, the user
		// cancels or the image cannot be built or written.
		if (resultMgr == null) return null;
	
		List<RvArrayPoint3f> contourAndHoles = primPoly.contourAndHoles;	
		List<Point3f> polygon = contourAndHoles.get(0).get();

		List<RvArrayPoint3f> 
			holes = null;
		if (contourAndHoles.size() > 1)
		{
			holes = new ArrayList();
			for (int i = 1 ; i < contourAndHoles.size() ; i++)
			{
				holes.add(contourAndHoles.get(i));
			}
		}
		
		resultMesh = RvGeometryManager.toPrimIndexedMesh(polygon, holes);
		if (resultMesh == null)
		{
		   if (bInformAppState)
		   {
			   RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
			   progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
			   progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
			   RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
		   }

		   return resultMesh;
		}

		Path tPath = (Path) resultMgr.getConfigurationItem("PATH");
		if (tPath == null) return null;
		String texturePath = tPath.toString();
		RvCartesianSystem textureCartesian = 
			(RvCartesianSystem) resultMgr.getConfigurationItem("CARTESIAN_SYSTEM");
		if (textureCartesian == null) return null;
		
		// Coordinates below use the requested precisionTexture, which is also the value
		// createTexture divided by to size the image, so pixel counts and meters agree.
		int textureW = resultMgr.getInt("WIDTH", 0);
		int textureH = resultMgr.getInt("HEIGHT",0);

		// 2 - On ajoute les coords des points en texture dans le mesh pour chaque sommet
		assignTextureToMesh(
				textureCartesian,
				textureW, 
				textureH, 
				precisionTexture,
				texturePath,
				resultMesh);
		
		if (bInformAppState)
		{
		   	RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
		   	progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
		   	progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_SUCCESS);
		   	RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
		}		
		
		return resultMesh;
	}

	/**
		 * Crée la texture du rectangle englobant le polygone dans son plan,
		 * à partir des points de l'index spatial.
		 * 
		 * @param poly
		 * @param searchHalfThickness
		 * @param precisionTexture
		 * @param spatialIndexingHelpers
		 * @param bFilteredWithMask
		 * @param mask
		 * @param destProject
		 * @param textureDirectory
		 * @param boundingTextureFnNoExtension
		 * @param smudgeRange
		 * @param progressBar
		 * @param bInformAppState
		 * @return
		 */
		@Deprecated
	private static RvConfigurationManager createTexture
	(
			List<Point3f> poly,
			double                                    searchHalfThickness, 
			double                                    precisionTexture, 
			List<RvSpatialIndexingHelper>             spatialIndexingHelpers, 
			boolean                                   bFilteredWithMask,  
		    int                                       mask,
			RvProject                                 destProject, 
			String                                    textureDirectory, 
			String                                    boundingTextureFnNoExtension,
			int                                       smudgeRange,
			RvProgressBar                             progressBar,
			boolean                                   bInformAppState
			) 
	{

		// On choisit le plan comme cartesienne de texture.
		RvCartesianSystem localPlaneCartesian = RvCartesianSystem.getCartesianSystem(poly, true);
		// Same plane frame and bounding-box rectangle as the panorama path, then delegates with
		// PNG output.
		if (localPlaneCartesian == null) return null;

		RvBoundingBox BBinThisCartesian = new RvBoundingBox(localPlaneCartesian);
		BBinThisCartesian.add(poly);
		double textureWinMeters = BBinThisCartesian.lengthX();
		double textureHinMeters = BBinThisCartesian.lengthY();
				
		
		RvCartesianSystem textureCartesian = new RvCartesianSystem(localPlaneCartesian);
		Point3d globalC = localPlaneCartesian.localToGlobal(BBinThisCartesian.center());
		textureCartesian.setOrigin(globalC);		

		return createTexture(
			textureCartesian,
			textureWinMeters, 
			textureHinMeters, 
			searchHalfThickness,
			precisionTexture,
			spatialIndexingHelpers, 
			bFilteredWithMask,
			mask,
			destProject, 
			textureDirectory, 
			boundingTextureFnNoExtension,
			ImageFileExt.PNG,
			smudgeRange,
			progressBar,
			bInformAppState);
	}
	
	/**
	 * Creates a texture for a rectangle in a cartesian system.
	 * The size of the rectangle and the cartesian system are given in the input.
	 * The size of the texture depends on the given precision allowed. 
	 * Creates an image and saves it as the given extension in the given directory under the name provided by 
	 * boundingTextureFnNoExtension.
	 * Adds an entry in the result container to the key "PATH" with the path of the file created.
	 * 
	 * @param textureCartesian
	 * @param textureWinMeters
	 * @param textureHinMeters
	 * @param searchHalfThickness
	 * @param precisionTexture
	 * @param spatialIndexingHelpers
	 * @param bFilteredWithMask
	 * @param mask
	 * @param destProject
	 * @param textureDirectory
	 * @param boundingTextureFnNoExtension
	 * @param textureFormat
	 * @param smudgeRange
	 * @param progressBar
	 * @param bInformAppState
	 * @return null on failure
	 */
	@Deprecated
	public static RvConfigurationManager createTexture
	(
			RvCartesianSystem                 textureCartesian,
			double                              textureWinMeters, 
			double                              textureHinMeters,
			double                              searchHalfThickness,
			double                              precisionTexture, 
			List<RvSpatialIndexingHelper>            spatialIndexingHelpers, 
			boolean                                  bFilteredWithMask,  
			int                                      mask,
			RvProject                           destProject, 
			String                                   textureDirectory, 
			String                                   boundingTextureFnNoExtension, 
			ImageFileExt                             textureFormat, 
			int                                       smudgeRange,
			RvProgressBar                            progressBar,
			boolean                                  bInformAppState
	) 
	{

		// No maximum size applies on this path: the pixel count follows the precision alone, so 12
		// x 4 m at 0.005 m gives 2400 x 800 pixels.
		int textureW = (int)(textureWinMeters / precisionTexture);
		int textureH = (int)(textureHinMeters / precisionTexture);		

		int textureSize = (textureW) * (textureH);
		int []     Rs                   = new int [textureSize];
		int []     Gs                   = new int [textureSize];
		int []     Bs                   = new int [textureSize];
		int []     Is                   = new int [textureSize];
		int []     ptCtrs               = new int [textureSize];
		boolean [] flags                = new boolean [textureSize];

		double progressAtStart = progressBar != null ? progressBar.getProgress() : 0.0;
		double progressRange = (100.0 - progressAtStart) / 100.0;
		
		// Points are gathered inside a box centered on the texture frame, with half sizes W/2 and
		// H/2 and half thickness searchHalfThickness, and requested in destProject.
		RvGenericBoxItem extrudedPoly = RvGenericBoxItem.createBox(
				textureCartesian,
				destProject,
				0.5 * textureWinMeters, 
				0.5 * textureHinMeters, 
				searchHalfThickness);
		
		List<RegionContainer> 
			insideTheseVolumes = new ArrayList();
		insideTheseVolumes.add(new ClippingContainer(extrudedPoly));

		//-------------------------------------------------------------------------
		// Calcule la liste des points composant le polygone dans le projet de
		// destination.
		//-------------------------------------------------------------------------
    	
    	List<IRvSpatialIndexingRecord> 
			ptsThisPolygonInDestProject = 
			RvUtilPointCloud.getPoints(
					insideTheseVolumes, 
					spatialIndexingHelpers,
					null,                                    
					destProject,                              
					2,
					bFilteredWithMask,                        
					mask,  
					null, 
					0, 
					IRvSpatialIndexingRecord.ColoredCoord3D::new,
					null);

		// With no point in the box there is no texture: null is returned without any progress
		// event.
		if (RvUtil.isNullOrEmpty(ptsThisPolygonInDestProject)) return null;
		
		int progressRatioSoFar = 0;
		int nbPts = ptsThisPolygonInDestProject.size();
		int ctr = 0;
		
		for (IRvSpatialIndexingRecord recordInDestProject : ptsThisPolygonInDestProject)
		{

			if (RvProgressBar.isActionCancelled(progressBar)) return null;

			// Each point adds its color components and intensity to its pixel's sums; getRGB takes
			// the mean later.
			addPointToRectangleTexture(
					recordInDestProject,
					null,
					textureCartesian    ,
					textureWinMeters    , 
					textureHinMeters    ,
					precisionTexture,
					Rs, 
					Gs, 
					Bs, 
					Is, 
					ptCtrs, 
					flags);
			
		    ctr++;
		    if (bInformAppState)
		    {
		    	// Each whole-percent change also advances the progress bar across the range left
		    	// above its starting value.
		    	double progressRatio = 100*ctr/nbPts;
		    	if ((int)progressRatio != progressRatioSoFar)
		    	{
			    	RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
			    	progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
			    	progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
			    	progressInfo.setProgressRatio(progressRatio);
			    	RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
			    			    	
				    if (progressBar != null) progressBar.setIndeterminate(false);    	
				    RvProgressBar.setProgress(progressBar, progressAtStart + (progressRatio * progressRange));
		    	}
		    	progressRatioSoFar = (int)progressRatio;
		    }
		}

		//-------------------------------------------------------------------------
		// Textures
		//-------------------------------------------------------------------------
		BufferedImage textureBuff = getRectangleTexture(
				Rs,
				Gs, 
				Bs, 
				ptCtrs, 
				flags, 
				textureW, 
				textureH,
				smudgeRange,
				true);
		// A failed image build fires DONE_FAIL when app state is reported, then returns null.
		if (textureBuff == null)
		{
			if (bInformAppState)
			{
				RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane();
				progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
				progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
				RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
			}
			return null;
		}

		// The parent folder is created before writing; a write error is printed and returns null.
		String texturePath = textureDirectory + "/" + boundingTextureFnNoExtension + textureFormat.getDotExt(); 
		RvUtilFile.ensureFolderExists(Paths.get(texturePath).getParent());
		File outputfile = new File(texturePath);
		try {ImageIO.write(textureBuff, textureFormat.getExt(), outputfile);} 
		catch (IOException e) {e.printStackTrace(); return null;}
		
		RvConfigurationManager resultMgr = new RvConfigurationManager();
		// Readers such as createTexturedMesh_USING_SPATIAL_INDEX fetch these items by their key
		// strings.
		resultMgr.setConfigurationItem("PATH", outputfile.toPath());
		resultMgr.setConfigurationItem("CARTESIAN_SYSTEM", textureCartesian);
		resultMgr.setConfigurationItem("WIDTH_METERS", textureWinMeters);
		resultMgr.setConfigurationItem("HEIGHT_METERS", textureHinMeters);
		resultMgr.setConfigurationItem("WIDTH", textureW);
		resultMgr.setConfigurationItem("HEIGHT", textureH);
		resultMgr.setConfigurationItem("IMAGE", textureBuff);
		
		return resultMgr;
	}	

	/**
	 * Builds the texture image from the accumulated color components,
	 * pixels without info being smudged from their neighborhood.
	 * @param Rs
	 * @param Gs
	 * @param Bs
	 * @param ptCtrs
	 * @param flags
	 * @param textureW
	 * @param textureH
	 * @param blankPixelsSearchRange
	 * @param bMarkMissingPixelsAsTransparent
	 * @return
	 */
	@Deprecated
	private static BufferedImage getRectangleTexture(
			int []     Rs, 
			int []     Gs, 
			int []     Bs,  
			int []     ptCtrs, 
			boolean [] flags, 
			int        textureW, 
			int        textureH,
			int        blankPixelsSearchRange,
			boolean    bMarkMissingPixelsAsTransparent)
	{
		// Converts the summed components into ARGB pixels through getRGB and copies them into a
		// new image. With the ARGB type, a pixel that got no color and no smudge stays 0, which is
		// fully transparent; colored pixels carry alpha 255.
		int [] RGBs = getRGB(Rs, Gs, Bs, ptCtrs, flags, textureW, textureH, blankPixelsSearchRange);
		if (RGBs == null) return null;
		BufferedImage tmpBuff = null;

		try 
		{
			tmpBuff = new BufferedImage(textureW, textureH, 
					bMarkMissingPixelsAsTransparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		} 
		catch (Exception e) 
		{
			Rvlog.logger.error("Unable to initialize image buffer of size ("+textureW+", "+textureH+")");
			e.printStackTrace();		
		}

		// Index i maps back to row i / textureW and column i - row * textureW, the inverse of row
		// * textureW + col.
		for (int i = 0 ; i < textureW * textureH; i++)
		{   
			int row = i / textureW;
			int col = i - row * textureW;
			tmpBuff.setRGB(col, row, RGBs[i]);
		}
	
		return tmpBuff;
	}

	

	

	/**
	 * Add points to the temporary arrays 
	 * (Rs, Gs, Bs) are the rgb components
	 * (Is) are the intensities
	 * (ptCtrs) is the point counter
	 * (flags) mark the pixels that received points
	 * These arrays are later processed with getRGB
	 */
	@Deprecated
	private static int addPointToRectangleTexture
	(
			IRvSpatialIndexingRecord  P,  
			Mat4d         matToCartesianProject,
			RvCartesianSystem     cartesianTexture,
			double            w, 
			double            h, 
			double    precisionTexture,
			int               [] Rs,
			int               [] Gs,
			int               [] Bs,
			int               [] Is,
			int               [] ptCtrs,
			boolean           [] flags
	)
	{

		// The pixel size is recomputed from w, h and the precision on every call, so it has to
		// match the sizes of the arrays passed in.
		int textureW = (int)(w / precisionTexture);
		int textureH = (int)(h / precisionTexture);		

		double x = RvMatrixTransformation.getTransformedX(
				P.getX(), P.getY(), P.getZ(), 
				1.0, 
				matToCartesianProject);
		double y = RvMatrixTransformation.getTransformedY(
				P.getX(), P.getY(), P.getZ(), 
				1.0, 
				matToCartesianProject);
		double z = RvMatrixTransformation.getTransformedZ(
				P.getX(), P.getY(), P.getZ(), 
				1.0, 
				matToCartesianProject);
	
		double localP_u = cartesianTexture.getLocalX(x, y, z);
		double localP_v = cartesianTexture.getLocalY(x, y, z);
	
		localP_u += w / 2.0;
		localP_v += h / 2.0;
	
		// Same rounding as the instance variant, with u and v first shifted so they start at the
		// rectangle's corner.
		int col = (int)Math.round(textureW * (localP_u / w));
		int row = (int)Math.round(textureH * (h - localP_v) / h);

		if (col < 0 || col >= textureW || row < 0 || row >= textureH) return -1;

		int index = row * textureW + col;

		int rgb = P.getColor();
		// Sums are accumulated rather than overwritten: two points with red 200 and 100 give Rs
		// 300 and ptCtrs 2, averaged to 150 in getRGB.
		Rs[index] += (rgb >> 16) & 0xFF;
		Gs[index] += (rgb >>  8) & 0xFF;
		Bs[index] += (rgb      ) & 0xFF;
		Is[index] += P.getIntensityByte();
		ptCtrs[index]++;
		flags[index] = true;
		return index;
	}

	/**
	 * Computes the mean color of each pixel having points,
	 * then smudges the pixels without info.
	 * @param Rs
	 * @param Gs
	 * @param Bs
	 * @param ptCtrs
	 * @param flags
	 * @param textureW
	 * @param textureH
	 * @param blankPixelsSearchRange
	 * @return null if an array does not have the texture size
	 */
	@Deprecated
	private static int [] getRGB
	(
			int [] Rs, int [] Gs, int [] Bs, int [] ptCtrs, boolean [] flags, 
			int textureW, int textureH, int blankPixelsSearchRange
	)
	{

		// Any array that is null or of the wrong size makes this return null, so
		// getRectangleTexture and createTexture fail too.
		int size = textureW * textureH;
		if (Rs     == null || Rs.length     != size) return null;
		if (Gs     == null || Gs.length     != size) return null;
		if (Bs     == null || Bs.length     != size) return null;
		if (ptCtrs == null || ptCtrs.length != size) return null;
		if (flags  == null || flags.length  != size) return null;

		int [] RGBs = new int [size];

		for (int i = 0 ; i < size ; i++)
		{
			// Flagged pixels get the truncated mean of each channel with alpha 255; all other
			// pixels stay 0 until smudge.
			if (flags[i] && ptCtrs[i] != 0)
			{
				int compRmean = (int) (Rs[i] / (float) ptCtrs[i]);
				int compGmean = (int) (Gs[i] / (float) ptCtrs[i]);
				int compBmean = (int) (Bs[i] / (float) ptCtrs[i]);
				RGBs[i] = ((0xFF << 24)|(compRmean <<16)|(compGmean<<8)|(compBmean));
			}
		}

		// No pixel types are passed, so smudge treats no pixel as a hole.
		RGBs = smudge(RGBs, flags, null, textureW, textureH, blankPixelsSearchRange);
		
		return RGBs;
	}	
}
