package pov;

import app.appstate.RvAppState;
import app.localarea.RvSiteLocalArea;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import io.LocSourceType;
import io.project.IRvProject;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import octree.RvPointCloud;
import pov.panoramic.RvPanoResourcePack;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.graphics.RvColorHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;
import util.picking.CanvasDimensions;
import view.pov.RvPanelPointOfView;

public class RvLocator extends RvPointCloud {
	/**
	 * This vector is mutable and shared, so callers copy it before transforming.
	 */
	public static final Vectors.Vector3d ABSOLUTE_NORTH_DIRECTION_MOTOR = new Vectors.Vector3d(0.0, 0.0, 1.0);
	private String m_docId = "ID-UNKNOWN";
	
	private List<RvSiteLocalArea> m_attachedSiteLocalAreas = new ArrayList<>();
	
	private double m_imageDeltaRotation = 0.0;
	private boolean m_bDirtyDemo = true;
	private ArrayList<String> acquisitionKeys = new ArrayList<>();
	
	private int symbolform = 1;
	private int symbolsize = 6;
	private Color fillcolor = RvLocator.DEFAULT_FILLCOLOR;
	private Color outlinecolor = RvLocator.DEFAULT_OUTLINECOLOR;
	private int outlinesize = 3;
	private String fontname = "Impact";
	private int fontsize = 11;
	private int frameform = 0;
	private Color framefillcolor = RvLocator.DEFAULT_FRAMEFILLCOLOR;
	private Color frameoutlinecolor = RvLocator.DEFAULT_FRAMEOUTLINECOLOR;
	private int frameoutlinesize = 1;
	
	@Deprecated
	private double m_pointCloudSearchSolidAngle = 0.007853982038795948;
	private boolean m_bIsCalibrated = true;
	
	@Nullable
	private RvAppState m_appState;
	
	@NotNull
	private String m_name;

	public enum VersionDate {
		MSL("01.11.2022"),
		
		DEFAULT("13.07.2015");
		
		String dateStr;
		
		public String getDateStr() {
			return dateStr;
		}
		
		/**
		 * Maps a stored version date to the enum. Dashes and slashes become dots, and the result
		 * is matched as a prefix in declaration order, so "01/11/2022" gives MSL and a partial
		 * "13-07" gives DEFAULT. Null, empty or unmatched input gives DEFAULT.
		 */
		static VersionDate fromString(String str) {
			if (RvUtil.isNullOrEmpty(str)) {
				return DEFAULT;
			}
			
			str = str.replace("-", ".");
			str = str.replace("/", ".");
			
			for (VersionDate value : VersionDate.values()) {
				if (value.getDateStr().startsWith(str)) {
					return value;
				}
			}
			
			return DEFAULT;
		}
		
		VersionDate(String valueStr) {
			this.dateStr = valueStr;
		}
	}

	private VersionDate m_versiondate = VersionDate.DEFAULT;
				
	private Boolean m_ProcessedinSpatialIndex = false;
	
	@Nullable
	private Path m_pathLocFile;	

	private String m_cubemapDirectory;
	
	private String m_pointCloudDirectory;
	private String m_pointCloudMaskSlicePrefix;
	private String m_pointCloudSlicePrefix;
	
	private String m_pointCloudSliceFormat = ".dat";
	
	private int m_BWINTENSITY_MIN = 0;
	private int m_BWINTENSITY_MED = 1;
	private int m_BWINTENSITY_MAX = 255;
	
	/// Matrice indiquant la transforamtion rigide locator vers Repere Realite
	@NotNull
	private Matrices.Mat4d m_matDepthToData = RvMatrixTransformation.getIdentity4d();
	@NotNull
	private Matrices.Mat4d m_matDataToDepth = RvMatrixTransformation.getIdentity4d();	
	
	@NotNull
	private Matrices.Mat4d m_matImageToData = RvMatrixTransformation.getIdentity4d();	
	@NotNull
	private Matrices.Mat4d m_matDataToImage = RvMatrixTransformation.getIdentity4d();	
	
	@Deprecated
	private RvConfigurationManager m_areaHeadersManager = new RvConfigurationManager();	
	
	@Deprecated
	private RvConfigurationManager m_distanceRangeManager = new RvConfigurationManager();
	
	@Deprecated
	private RvSiteStructurePov m_siteStructurePov = null;
	
	private int m_theoricDepthBufferWidth = 0;

	private int m_originalImageWidth = 0;
	private int m_originalImageHeight = 0;
	@NotNull
	private String m_comments = "";
	
	@NotNull
	private HyperPath m_hyperPath = new HyperPath();
	
	@NotNull
	private Path m_pathSourceUHD = RvUtilFile.PATH_EMPTY;

	private int m_id = -1;
	private int m_creatorId = 0;
	private Date m_dateCreation = new Date();
	
	@NotNull
	private StationType m_stationType = StationType.UNDEFINED;

	private List<RvPanelPointOfView> m_activePovPanels = new ArrayList<>();

	@Deprecated
	private int m_headerSize = 12;
	@Deprecated
	private String m_sSourceType = "";
	
	private boolean m_georefValue = true;
		
	private String m_acquisitionKey = "";
	
	@NotNull
	protected String m_sProducerName = "UNDEFINED";
	
	protected @Nullable RvLocatorResourcePack m_packResources;

	@NotNull
	protected String m_sInFileName = "UNDEFINED";

	@NotNull
	private LocSourceType m_sourceType = LocSourceType.UNDEFINED;
	
	private double m_gammaCorrection = 1.0;
	
	@Deprecated
	private RvLocator m_standardVersion = null;
	@Deprecated
	private RvLocator m_highResoVersion = null;
	
	/**
	 * Copies the source state into this locator. Site structure, app state, the panel list and the
	 * standard and high-resolution versions are shared by reference, so both locators use the same
	 * panel list afterwards. Lists, metadata, date, matrices, hyperpath and colors get fresh
	 * copies.
	 */
	public final void overwriteFrom(final RvLocator source) {
		this.m_siteStructurePov = source.m_siteStructurePov;		
		this.m_appState = source.m_appState;	
		this.m_activePovPanels = source.m_activePovPanels;
		
		this.m_standardVersion = source.m_standardVersion;
		this.m_highResoVersion = source.m_highResoVersion;
				
		this.m_name = source.m_name;
		this.m_docId = source.m_docId;
		
		this.m_stationType = source.getStationType();
		this.m_sSourceType = source.m_sSourceType;
		this.m_sourceType = source.m_sourceType;
		this.m_comments = source.m_comments;
		
		this.m_versiondate  = source.m_versiondate;
		this.m_pathLocFile  = source.m_pathLocFile;
		this.m_pathSourceUHD = source.m_pathSourceUHD;
		this.m_cubemapDirectory = source.m_cubemapDirectory;
		
		this.m_pointCloudDirectory = source.m_pointCloudDirectory;
		this.m_pointCloudMaskSlicePrefix = source.m_pointCloudMaskSlicePrefix;
		this.m_pointCloudSlicePrefix = source.m_pointCloudSlicePrefix;
		this.m_pointCloudSliceFormat = source.m_pointCloudSliceFormat;
		
		this.m_acquisitionKey = source.m_acquisitionKey;		
		
		this.fontname = source.fontname;

		this.acquisitionKeys = new ArrayList<>(source.acquisitionKeys);
		
		// The list is new, but the local area objects in it are shared with the source.
		this.m_attachedSiteLocalAreas = new ArrayList<>(source.m_attachedSiteLocalAreas);
		this.m_metadata = new RvMetadataSet(source.m_metadata);
		
		this.m_dateCreation = (Date) source.m_dateCreation.clone();

		this.m_matDepthToData = new Matrices.Mat4d(source.m_matDepthToData);
		// Each inverse is recomputed from the copied forward matrix so that every pair stays
		// consistent.
		this.m_matDataToDepth = RvMatrixTransformation.invert(this.m_matDepthToData);
		this.m_matImageToData = new Matrices.Mat4d(source.m_matImageToData);
		this.m_matDataToImage = RvMatrixTransformation.invert(this.m_matImageToData);
		
		this.m_areaHeadersManager = new RvConfigurationManager(source.m_areaHeadersManager);
		this.m_distanceRangeManager = new RvConfigurationManager(source.m_distanceRangeManager);
			
		this.m_hyperPath = new HyperPath(source.m_hyperPath);
		// Copying through getRGB yields opaque colors, and any alpha in the source is not carried
		// over.
		this.fillcolor  		= new Color(source.fillcolor.getRGB());
		this.outlinecolor 		= new Color(source.outlinecolor.getRGB());
		this.frameoutlinecolor 	= new Color(source.frameoutlinecolor.getRGB());
		this.framefillcolor 	= new Color(source.framefillcolor.getRGB());
		
		this.m_id = source.id();
		this.m_creatorId = source.m_creatorId;
		this.m_bDirtyDemo = source.m_bDirtyDemo;
		this.m_ProcessedinSpatialIndex	= source.m_ProcessedinSpatialIndex;
		this.m_theoricDepthBufferWidth	= source.m_theoricDepthBufferWidth	;
		this.m_originalImageWidth		= source.m_originalImageWidth	;
		this.m_originalImageHeight		= source.m_originalImageHeight	;
		this.m_georefValue				= source.m_georefValue			;
		this.m_headerSize				= source.m_headerSize			;
		this.frameoutlinesize			= source.frameoutlinesize		;
		this.m_BWINTENSITY_MIN			= source.m_BWINTENSITY_MIN		;
		this.m_BWINTENSITY_MED			= source.m_BWINTENSITY_MED		;
		this.m_BWINTENSITY_MAX			= source.m_BWINTENSITY_MAX		;
		this.m_bIsCalibrated			= source.m_bIsCalibrated		;
		this.m_pointCloudSearchSolidAngle			= source.m_pointCloudSearchSolidAngle;
		this.symbolform=source.symbolform; 
		this.symbolsize=source.symbolsize; 
		this.outlinesize=source.outlinesize; 
		this.fontsize=source.fontsize; 
		this.frameform=source.frameform; 
		this.m_gammaCorrection	= source.m_gammaCorrection;
		this.m_sInFileName 		= source.m_sInFileName;
		this.m_sProducerName 	= source.m_sProducerName;
		
		this.m_imageDeltaRotation = source.m_imageDeltaRotation;
		
		// Keep this after the field copies, since create receives this locator. The current pack
		// is freed first. The source pack's contents are then laid over the new one when both
		// exist, and otherwise the fresh pack stays as created.
		this.reCreatePack();
		
		final RvLocatorResourcePack packSource = source.getPack();
		if (packSource != null && m_packResources != null) 
		{
			m_packResources.overwriteFrom(packSource);
		}		
	}
	
	public float getImageColumnRatioNorth() {
		// Copy the shared constant first. transform rewrites the vector it is given, and the
		// static north direction must stay unchanged for every other caller.
		Vectors.Vector3d relativeNorthDirectionMotor = new Vectors.Vector3d(ABSOLUTE_NORTH_DIRECTION_MOTOR);
		// This is the stored inverse matrix itself, not a copy. Only the vector is transformed, so
		// the field keeps its value.
		Matrices.Mat4d transformInvert = m_matDataToDepth;
		transformInvert.transform(relativeNorthDirectionMotor);
		Points.Point3d p = RvTransformations.motorToReal(relativeNorthDirectionMotor.x, relativeNorthDirectionMotor.y,
				relativeNorthDirectionMotor.z);
		// Example: a longitude of pi gives 1 - pi / 6.2831855 = 0.5, and 0 gives 1.0, so the ratio
		// falls as longitude grows.
		Points.Point2d sphericalCoords = RvMatrixTransformation.getSphericalCoordinates(p);
		// longitude of north mapped to a column ratio in [0, 1]
		return 1.0F - (float) sphericalCoords.x / 6.2831855F;
	}
	
	public boolean load(final RvMessageManager msgmgr) {
		// Loads with no project and no cache; both are passed as null.
		return load(msgmgr, null, null);
	}

	public final boolean load(
			final RvMessageManager msgmgr, 
			final IRvProject project, 
			final Map<String, String> cache) 
	{
		// On a failed read, return before calcMatrices so the matrices stay as they were.
		if (!readLocatorInfo(msgmgr, cache, project)) 
		{
			return false;
		}
		calcMatrices();

		return true;
	}
	
	public void calcMatrices() 
	{
		setTransformationMatrices(m_matDepthToData);
	}

		
	public boolean hasPack() {
		if (m_packResources != null) return true; else return false;
	}
	
	@NotNull
	public RvLocatorResourcePack getOrCreatePack()
	{
		if (!hasPack())
		{
			m_packResources = RvLocatorResourcePack.create(this);
		}
		
		return m_packResources;
	}
	
	private void reCreatePack()
	{
		clearPack();
		
		m_packResources = RvLocatorResourcePack.create(this);
	}
	
	/**
	 * Frees the pack's resources before dropping it, and does nothing when there is no pack.
	 */
	private void clearPack()
	{
		if (m_packResources == null) 
		{
			return;
		}
		
		m_packResources.freeAll();
		m_packResources = null;
	}
	
	public static int[] getAreaIndex(Vectors.Vector3d dirLocal, int nbSubdivPlane, int nbSubdivVertical) {
		Points.Point3d P = RvTransformations.realToMotor(dirLocal.x, dirLocal.y, dirLocal.z);
		Points.Point2d sphericalCoord = RvMatrixTransformation.getSphericalCoordinates(P);
		
		return getAreaIndex(sphericalCoord, nbSubdivPlane, nbSubdivVertical);
	}
	
	/**
	 * Maps spherical coordinates to a [plane, vertical] cell index. x is the longitude over 2 pi,
	 * and y is a latitude in [-pi/2, pi/2] that is shifted to [0, pi]. Both are rounded rather
	 * than floored, so the upper edge can land one past the last cell and is clamped back. With 8
	 * plane cells, x = pi gives 4, and x just under 2 pi rounds to 8 and is clamped to 7. With
	 * zero subdivisions both clamps end at 0.
	 */
	public static int[] getAreaIndex(Points.Point2d sphericalCoord, int nbSubdivPlane, int nbSubdivVertical) {
		int[] areaIndex = new int[2];
		
		final double thetaX = sphericalCoord.x;
		final double thetaY = sphericalCoord.y;// PI / 2 + dir.z Cela permet de se debarrasser de PI afin d'obtenir un intervalle de 0 a PI
		final double PI = Math.PI;
		final double dblAreaIndex[] = 
			{(thetaX * nbSubdivPlane) / (2 * PI), (PI / 2 + thetaY) * nbSubdivVertical / PI};
		areaIndex[0] = (int) Math.round(dblAreaIndex[0]);
		//------------ Correction des singularités (areaIndexMin == areaIndexMax)
		if (areaIndex[0] >= nbSubdivPlane) {
			areaIndex[0] = nbSubdivPlane - 1;
		}
		if (areaIndex[0] < 0) {
			areaIndex[0] = 0;
		}
		
		// Example: with 4 vertical cells, y = 0 gives 2, and y = pi/2 gives 4, which is clamped to
		// 3.
		areaIndex[1] = (int) Math.round(dblAreaIndex[1]);

		if (areaIndex[1] >= nbSubdivVertical) {
			areaIndex[1] = nbSubdivVertical - 1;
		}
		if (areaIndex[1] < 0) {
			areaIndex[1] = 0;
		}
		return areaIndex;
	}
	
	public boolean writeFile(boolean bWithDisplayInfo) {
		return writeFile(null, bWithDisplayInfo, false);
	}
	
	/**
	 * A null or empty destination falls back to the locator's own file path. The method returns
	 * false only when the file cannot be opened, because PrintWriter does not throw on later write
	 * errors. Any other throwable is rethrown.
	 */
	public boolean writeFile(@Nullable Path destination, boolean bWithDisplayInfo, boolean forMSL) {
		try {
			if (RvUtil.isNullOrEmpty(destination)) {
				destination = getPathLocFile();
			}
				
			try (PrintWriter outLocator  = new PrintWriter(destination.toFile())) {

				writeLines(bWithDisplayInfo, outLocator, forMSL);
		    	
				return true;
			} catch (IOException e) {
				Rvlog.logger.error("Couldn't write file: " + destination);

				return false;
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	private void writeLines(boolean bWithDisplayInfo, PrintWriter outLocator, boolean forMSL) {
		// Every line has the form "KEY:: value". The MSL form stamps the MSL version date, names
		// the cubemap directory RES, and leaves out the directory, prefix and suffix block and the
		// image size details.
		String versiondDate = forMSL ? VersionDate.MSL.getDateStr() : VersionDate.DEFAULT.getDateStr();
		
		outLocator.println("VERSIONDATE:: " + versiondDate);
		
		outLocator.println("ID:: " + id());			
		outLocator.println("LOCATOR TYPE:: " + getStationType().getDefaultString());
		outLocator.println("NAME:: " + name());
		String cubDir = forMSL ? "RES" : "CUB";
		outLocator.println("CUBEMAP DIRECTORY:: " + cubDir);
		
		RvPanoResourcePack pack = getPackPano();
		
		
		if (!forMSL) {
			outLocator.println("IMAGE DIRECTORY:: IMG");
			outLocator.println("POINT CLOUD DIRECTORY:: PCS");
			
			
			
			// Without a panoramic pack the image prefix falls back to the locator name.
			outLocator.println("IMAGE PREFIX:: " + (pack == null ? name() : pack.getImageSlicePrefix()));
			outLocator.println("SUFFIX GREY:: " + ImageFormat.GRAY.getSuffix());
			outLocator.println("SUFFIX COLOR:: " +ImageFormat.COLOR.getSuffix() );
			outLocator.println("SUFFIX MASK:: " + "_MSK");
			outLocator.println("SUFFIX DEZOOM:: " + CanvasDimensions.Z.getSuffix());			
			
			outLocator.println("POINT CLOUD PREFIX:: " + name());			
			outLocator.println("CALIBRATED:: " + (m_bIsCalibrated ? "1" : "0"));			
		}

		// After conversion to the real system, column 3 holds the scanner position and columns 0
		// to 2 hold its X, Y and Z axes, each written as three numbers.
		Matrices.Mat4d matrixInDataSystemReal = RvTransformations.motorInOutToRealInOut(matDepthToData());
		outLocator.println("SCANNER POSITION:: " + matrixInDataSystemReal.m03 + " " + matrixInDataSystemReal.m13  + " " +  matrixInDataSystemReal.m23 );
		outLocator.println("SCANNER AXIS X:: " + matrixInDataSystemReal.m00 + " " + matrixInDataSystemReal.m10  + " " +  matrixInDataSystemReal.m20 );
		outLocator.println("SCANNER AXIS Y:: " + matrixInDataSystemReal.m01 + " " + matrixInDataSystemReal.m11  + " " +  matrixInDataSystemReal.m21 );
		outLocator.println("SCANNER AXIS Z:: " + matrixInDataSystemReal.m02 + " " + matrixInDataSystemReal.m12  + " " +  matrixInDataSystemReal.m22 );

		// POI locators get no image section.
		if (getSourceType() != LocSourceType.POI) {
			writeImageInfos(outLocator, forMSL);
		}

	
		String comments = RvUtil.defaultIfNull(comments(), "");

		// Newlines become "||" so the comment stays on a single KEY line.
		if (comments != null) {
			outLocator.println("COMMENTS:: " + comments.replace("\n", "||"));
		}

		String hyperlink = RvUtil.defaultIfNull(m_hyperPath, HyperPath::toString, "");
		outLocator.println("HYPERLINK:: " + hyperlink);

		outLocator.println("CREATORID:: " + creatorId());

		outLocator.println("PRODUCERNAME:: " + getProducerName());

		Date dateCreation = dateCreation();
		// The creation date is written as milliseconds since the epoch.
		if (dateCreation != null) {
			outLocator.println("DATECREATION:: " + String.valueOf(dateCreation.getTime()));
		}
		
		if (pack != null) {
			outLocator.println("PIXEL TYPE:: " + pack.getPixelType());
			
			RvDepthBuffer.DepthBufferVersion depthFormat = RvUtil.defaultIfNull(pack.getDepthBufferFormat(),
					RvDepthBuffer.DepthBufferVersion.UNDEFINED);
			outLocator.println("DEPTHBUFFERFORMAT:: " + depthFormat.toString());
		}
		
		LocSourceType importFileObjectType = RvUtil.defaultIfNull(getSourceType(), LocSourceType.UNDEFINED);
		outLocator.println("INFILETYPE:: " + importFileObjectType.getName());
		
		String pointCloudFile = RvUtil.defaultIfNull(getInFileName(), Object::toString, "UNDEFINED");
		outLocator.println("INFILENAME:: " + pointCloudFile);
		if (bWithDisplayInfo) {
			writeDisplayInfos(outLocator);
		}
		
		{
			RvMetadataSet metadataSet = getMetadataSet();
			if (metadataSet != null) {
				metadataSet.write(outLocator);
			}
		}
	}
	
	private void writeImageInfos(PrintWriter outLocator, boolean forMSL) {
		RvPanoResourcePack pack = getPackPano();

		if (pack != null) {
			outLocator.println("LIMIT LATTITUDE:: " + pack.getLimitLattitude());
		
			if (!forMSL) {
			
				// A size pair is written only when both width and height are non-zero.
				if (pack.getDimsOrig().width != 0 && pack.getDimsOrig().height != 0) {
					outLocator.println("ORIGINAL WIDTH:: " + pack.getDimsOrig().width);
					outLocator.println("ORIGINAL HEIGHT:: " + pack.getDimsOrig().height);
				}
				
				if (pack.getDims().width != 0 && pack.getDims().height != 0) {
					outLocator.println("WIDTH:: " + pack.getDims().width);
					outLocator.println("HEIGHT:: " + pack.getDims().height);
				}
				
				outLocator.println("IMAGE LONGITUDE SUBDIVISION:: " + pack.getNumCols());
				outLocator.println("IMAGE MARGIN:: " + pack.imageMargin());
				outLocator.println("IMAGE BLOCK LOAD MODE:: " + pack.imageBlockLoadMode());
			}
		}

		// Rotation and intensity levels are written even when there is no pack.
		outLocator.println("IMAGE ROTATION:: " + imageDeltaRotation());
		outLocator.println("BWINTENSITY_MIN:: " + get_BWINTENSITY_MIN());
		outLocator.println("BWINTENSITY_MED:: " + get_BWINTENSITY_MED());
		outLocator.println("BWINTENSITY_MAX:: " + get_BWINTENSITY_MAX());
	}
	
	// Ecriture des variables d'affichage
	private void writeDisplayInfos(PrintWriter outLocator) {
		if (outLocator != null) {
					
			// The display values sit between start and end markers.
			outLocator.println("-- DISPLAY --");
			outLocator.println("symbolform:: "+ symbolform);
			outLocator.println("symbolsize:: "+ symbolsize);
			outLocator.println("fillcolor:: "+ RvColorHelper.rgbToString(fillcolor));
			outLocator.println("outlinecolor:: "+ RvColorHelper.rgbToString(outlinecolor));
			outLocator.println("outlinesize:: "+ outlinesize);
			outLocator.println("fontname:: "+ fontname);
			outLocator.println("fontsize:: "+ fontsize);
			outLocator.println("frameform:: "+ frameform);
			outLocator.println("framefillcolor:: "+ RvColorHelper.rgbToString(framefillcolor));
			outLocator.println("frameoutlinecolor:: "+RvColorHelper.rgbToString(frameoutlinecolor));
			outLocator.println("frameoutlinesize:: "+frameoutlinesize);
			
			outLocator.println("-- DISPLAY END --");
		}
	}
}
