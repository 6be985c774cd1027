/*
 * Represents one scan station: its pose as a depth-to-data matrix with three matrices derived from
 * it, its names, display settings and metadata, and a resource pack of images and depth buffers,
 * all read from and written to a tag-per-line locator file. Loading runs readLocatorInfo, then
 * setLocatorTag for each line, then the pack's initialize, and ends with calcMatrices; any direct
 * change to the pose or image rotation needs calcMatrices again. A standard station and its UHD
 * partner link to each other, and these links drive isUHD, naming and equals. Demolition runs
 * prepareDemo, runDemolition and doDemolitionNow around the shared RvDemoManager busy state.
 */
package pov;

import app.appstate.RvAppState;
import app.localarea.RvSiteLocalArea;
import app.site.RvSiteStructurePov;
import demolition.RvDemoManager;
import io.LocSourceType;
import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import octree.RvPointCloud;
import pov.panoramic.RvPanoResourcePack;
import preferences.QualityDB;
import resource.IOwner;
import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;
import settings.RvGraphicalSettings;
import tuples.Matrices;
import tuples.Vectors;
import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import view.pov.RvPanelPointOfView;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import io.project.IRvProject;
import java.text.SimpleDateFormat;
import tuples.Points;
import tuples.Tuple3;
import util.picking.RvPatchableDepthBufferPano;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;
import app.site.RvTransformations;
import java.io.IOException;
import java.io.PrintWriter;
import resource.RvDepthBuffer;
import util.graphics.RvColorHelper;
import util.orga.RvMessageManager;
import util.picking.CanvasDimensions;
import debug.RvFileOpsWrapper;
import io.files.RvCryptoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JOptionPane;
import org.apache.commons.io.FilenameUtils;
import util.RvDebug;
import app.deitem.RvDEItem;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.util.Pair;
import javax.swing.JFrame;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvUtilPano;
import pov.panoramic.errorCodes;
import resource.CacheOperation;
import util.RvFileChooser;
import algo.IRvRegion;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import demolition.RvOCLDrawParams;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Optional;
import java.util.function.Consumer;
import notifications.IRvNotifProgress;
import octree.RvPointCloudOctree;
import org.apache.commons.io.FileUtils;
import properties.IProperty;
import resource.ImageResource;
import resource.RvDepthBufferPano;
import util.indexation.IRvSpatialIndexingRecord;
import util.orga.Feature;
import util.picking.IRvPointQualityFilter;
import util.pointcloud.RvUtilPointCloud;
import lorranix.RegionContainer;
import app.site.RvSiteStructureNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import preferences.Translation;
import util.geom.RvCartesianSystem;
import util.images.ImageFileExt;
import util.units.RvMeasurement;
import util.units.UnitOfAngle;
import calibration.RvCalibrationJob;
import converter.pano.UltraHDImageConverter;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.IntConsumer;
import pov.cubemap.CubeMapPovBranchGroup;
import pov.cubemap.RvCubeMapResourcePack;
import pov.panoramic.PanoramicPovBranchGroup;
import util.images.RvUtilImage;
import java.util.Collection;
import java.util.Scanner;
import notifications.RvNotificationsManager;
import org.jogamp.vecmath.AxisAngle4d;
import util.components.popup.IRvMenuItem;
import util.picking.RvPickPointInfo;
import properties.TypeField;

/**
 * Extends RvPointCloud so a station can be asked for spatial indexing records and picked points
 * like a point cloud; it answers from its depth buffer, and reports no octree, no acquisition key
 * and no visiting mode.
 */
public class RvLocator extends RvPointCloud
{
	/**
	 * Tags the locator file layout with a date string: writeLines emits MSL's string for MSL
	 * output and DEFAULT's otherwise, and fromString maps a VERSIONDATE value read back from a
	 * file to a constant.
	 */
	public static enum VersionDate
	{
		MSL("01.11.2022"),
		
		DEFAULT("13.07.2015");

		String dateStr;
		public String getDateStr() { return dateStr; }
	    /**
	     * Dashes and slashes are first turned into dots, so the same date written with any of the
	     * three separators matches. The first constant whose date string starts with the result
	     * wins, tried in declaration order, so MSL is checked before DEFAULT. This is a prefix
	     * test, so a value holding only the leading part of a date still matches its constant. A
	     * null, empty or unmatched input yields DEFAULT.
	     */
	    static VersionDate fromString(String s)
	    {
	    	if (RvUtil.isNullOrEmpty(s))
	    		return DEFAULT;

	    	s = s.replace("-", ".");
	    	s = s.replace("/", ".");

			for (final VersionDate value : VersionDate.values())
			{
				if (value.getDateStr().startsWith(s) )
				{
					return value;
				}
			}
			return DEFAULT;
		}

		private VersionDate(String s) { dateStr = s; } 
	}
	
	/**
	 * North as a motor-frame direction; getImageColumnRatioNorth transforms a new copy of it, so
	 * this shared instance keeps its value.
	 */
	public static final Vectors.Vector3d ABSOLUTE_NORTH_DIRECTION_MOTOR = new Vectors.Vector3d(0.0,0.0,1.0);
	
	/**
	 * Tag names as they appear in the locator file; TAG_INFILENAME matches the INFILENAME line
	 * that writeLines emits.
	 */
	public static final String TAG_INFILENAME = "INFILENAME";
	private static final String TAG_PRODUCERNAME = "PRODUCERNAME";

	
	/**
	 * Element and attribute names with the same text as the literals appendXMLUHD writes: a
	 * locatorUHD element carrying UHDLocator, parentLocator and status attributes. appendXML looks
	 * up existing locatorUHD children by the same text.
	 */
	public static final String XML_LOCATOR_UHD = "locatorUHD";
	public static final String XML_LOCATOR_UHD_PATH = "UHDLocator";
	public static final String XML_LOCATOR_STATUS = "status";
	public static final String XML_LOCATOR_PARENT = "parentLocator";
	
	/**
	 * Metadata key read by getSurveyName; a station without it has a null survey name.
	 */
	static final String SURVEY_NAME_META = "SurveyName";
	
	static final String NEW_LINE = "\n";
		
	/**
	 * Side of one image block in pixels, the same 512 that createDefaultImage multiplies by per
	 * latitude subdivision.
	 */
	public static final int IMAGE_BLOCK_SIZE = 512;
	/**
	 * Tag text matched exactly, in upper case and with its space, by writeDeltaRotationInLines;
	 * setLocatorTag matches the lower-cased form instead, and setNorthAngle updates the file tag
	 * under the same text.
	 */
	public static final String IMAGE_ROTATION = "IMAGE ROTATION";
	/**
	 * Message keys handed to RvMessageManager.logMessage; readLocatorInfo passes the same text as
	 * literals when a file is missing or fails to read.
	 */
	public static final String LOCATOR_MISSING = "LOCATOR_MISSING";
	public static final String LOCATOR_ERROR = "LOCATOR_ERROR";
	public static final String NULLMETA = "";
	public static final String USERDATA = "USERDATA";
	
	/**
	 * Registry from document id to station, kept by setDocId and read by GetBydocId. It is static
	 * and unsynchronized, so all stations share it, and the last station registered under an id
	 * owns that key. Entries are removed only by setDocId on the same station.
	 */
	private static final Map<String, RvLocator> s_map = new HashMap<String, RvLocator>();
	
	/**
	 * Bounds in radians for a minimum latitude; the highest allowed value lies above the lowest
	 * allowed one, so a value v in range satisfies lowest ≤ v ≤ highest.
	 */
	public static final  double lattitudeMinAngleRadianHighestAllowed = -0.7853981633974483 ;
	public static final  double lattitudeMinAngleRadianLowestAllowed = -1.2566370614359172;

	/**
	 * Public tuning values for the latitude-limit search: the ratio is a fraction, where 0.2 means
	 * 20 per cent, and the threshold is compared against intensities.
	 */
	public static final float limitLattitudeSearchRealInfoRatio = 0.2f; // 20%
	public static final int limitLattitudeSearchRealInfoIntensityThreshold = 6;

	
	/**
	 * The two locator file extensions: getFileName picks loc or myl from the related project's
	 * isCrypted, isLocatorFile accepts both, and readLocatorInfo refuses a myl file when no
	 * project is given to translate its stream.
	 */
	public static final IRvFileExt.RvFileExt EXT_LOCATORPLAIN = new IRvFileExt.RvFileExt("loc");
	public static final IRvFileExt.RvFileExt EXT_LOCATORCRYPTED = new IRvFileExt.RvFileExt("myl");
	/**
	 * Same folder name that writeLines writes and setDefaults stores for the point cloud
	 * directory.
	 */
	public static final String PointCloudSlicesDirectory = "PCS";

	//==================================================
	// QUICK-SYMBOLS SILHOUETTES 
	//==================================================
	private static final Color DEFAULT_FILLCOLOR=new Color(255,0,0); 
	/**
	 * Default display colours; the no-argument constructor replaces fill and outline with
	 * configured values when an app state exists, while the frame colours keep these defaults.
	 */
	private static final Color DEFAULT_OUTLINECOLOR=new Color(0,0,0);
	private static final Color DEFAULT_FRAMEFILLCOLOR=new Color(255,255,255);
	private static final Color DEFAULT_FRAMEOUTLINECOLOR=new Color(0,0,0);


	public static final String NO_FILTER_SUFFIX = "_NOF" ;
	
	//-----------------------------------------------
	// ATTRIBUTS
	//-----------------------------------------------
	
	// Inter Locator Process Specific  (UHD) 
	private String m_docId = "ID-UNKNOWN";
	/**
	 * Site local areas this station was attached to through attachToSiteLocalArea; overwriteFrom
	 * copies the list and deleteSelfFromDisk clears it.
	 */
	private List<RvSiteLocalArea> m_attachedSiteLocalAreas = new ArrayList<RvSiteLocalArea>();
	/**
	 * Extra rotation in radians about the Y axis between the depth frame and the image frame,
	 * wrapped with a 2π period by setImageDeltaRotation; setTransformationMatrices folds it into
	 * m_matImageToData.
	 */
	private double m_imageDeltaRotation = 0.0;	

	/**
	 * Application state taken at construction; null when no app is running, in which case the
	 * constructor keeps the built-in display defaults and getUserRelativeFileName returns the full
	 * path.
	 */
	@Nullable
	private RvAppState m_appState;
	// Live PoV Specific
	private boolean m_bDirtyDemo = true;

	/**
	 * Station id, -1 (INVALID_ID) until set; UHD stations are pinned to UHD_ID 0 because setId
	 * refuses any other value for them.
	 */
	private int m_id = -1;
	public static final int INVALID_ID = -1;
	private static final int UHD_ID = 0;

	/**
	 * Values of every ACQUISITION KEY line in the order applied; readLocatorInfo replaces the list
	 * before each read, so reloading does not pile up duplicates.
	 */
	private ArrayList<String> acquisitionKeys = new ArrayList<String>();
	/**
	 * Top-view symbol and label display settings, written to and read from the DISPLAY block of
	 * the locator file and copied by overwriteFrom.
	 */
	private int symbolform = 1;
	private int symbolsize = 6;
	private Color fillcolor = DEFAULT_FILLCOLOR;
	private Color outlinecolor = DEFAULT_OUTLINECOLOR;
	private int outlinesize = 3;
	private String fontname = "Impact";
	private int fontsize = 11;
	private int frameform = 0;
	private Color framefillcolor = DEFAULT_FRAMEFILLCOLOR;
	private Color frameoutlinecolor = DEFAULT_FRAMEOUTLINECOLOR;
	private int frameoutlinesize = 1;
	/**
	 * Search tolerance in radians; the no-argument constructor replaces it with the configured
	 * angle, which is given in degrees and multiplied by π/180.
	 */
	@Deprecated
	private double m_pointCloudSearchSolidAngle = 0.007853982038795948;
	/**
	 * Set from the CALIBRATED tag, where only the integer 1 means true; written back as 1 or 0 and
	 * reset to true before every read.
	 */
	private boolean m_bIsCalibrated = true;
		
	/**
	 * Station name; it is also the default point cloud slice prefix and part of every generated
	 * file name and folder path, so renaming changes where calcPathLocFile and the pseudo path
	 * point.
	 */
	@NotNull
	private String m_name;


	
	/**
	 * Layout version read from VERSIONDATE; getValue reports its date string.
	 */
	private VersionDate m_versiondate = VersionDate.DEFAULT;

	/**
	 * Boxed flag set true by any SPATIAL INDEXED line, whatever its value, or through
	 * set_ProcessedinSpatialIndex.
	 */
	private Boolean m_ProcessedinSpatialIndex = false;

	/**
	 * Relative root under which incomplete stations get a pseudo file path; getStatus reports
	 * INCOMPLETE for a station without a site node whose root folder starts with it.
	 */
	public static final Path ROOT_INCOMPLETE = Paths.get("INCOMPLETE");

	/**
	 * Full path to the loc or myl file; setPathLocFile accepts only those extensions, and the root
	 * folder, relative paths, status without a site node and the resource pack all derive from it.
	 */
	@Nullable
	private Path m_pathLocFile;
		
	// helper pour récup les images et donnée
	private String m_cubemapDirectory;					// répertoire des images
	/**
	 * Point cloud folder: a file line stores it with a trailing backslash so pointCloudSlicePrefix
	 * can append the slice prefix straight after it, while setDefaults stores the bare name.
	 */
	private String m_pointCloudDirectory;				// composition des images et donnée
	private String m_pointCloudMaskSlicePrefix;			// préfixe donnée masque  (STENCIL)
	private String m_pointCloudSlicePrefix;				// préfixe donnée
	/**
	 * Slice file extension including its dot, replaced by a FORMAT line.
	 */
	private String m_pointCloudSliceFormat = ".dat";
	
	/**
	 * Grey-level range written as BWINTENSITY_MIN, MED and MAX; setValue falls back to 0, 1 and
	 * 255, the same defaults as here, when a value cannot be converted.
	 */
	private int m_BWINTENSITY_MIN = 0;
	private int m_BWINTENSITY_MED = 1;
	private int m_BWINTENSITY_MAX = 255;

	/**
	 * m_matDepthToData is the master pose: its translation is the station centre and its axes are
	 * the scanner axes in motor form. The other three are derived by setTransformationMatrices:
	 * its inverse, a copy rotated about Y by the image delta rotation, and that copy's inverse.
	 * They are replaced, not edited, whenever the pose changes.
	 */
	@NotNull
	private Matrices.Mat4d m_matDepthToData = RvMatrixTransformation.getIdentity4d();
	@NotNull
	private Matrices.Mat4d m_matDataToDepth = RvMatrixTransformation.getIdentity4d(); 
	@NotNull
	private Matrices.Mat4d m_matImageToData = RvMatrixTransformation.getIdentity4d();
	@NotNull
	private Matrices.Mat4d m_matDataToImage = RvMatrixTransformation.getIdentity4d();

	/**
	 * Deprecated configuration managers, still deep-copied by overwriteFrom.
	 */
	@Deprecated
	private RvConfigurationManager m_areaHeadersManager = new RvConfigurationManager();
	@Deprecated
	private RvConfigurationManager m_distanceRangeManager = new RvConfigurationManager();
	/**
	 * Site tree node that holds this station, source of its status, lock, parent, project and view
	 * events. Many methods accept it being null, but setIsActiveInPanel fires its event through
	 * it, so it must be set before panels register.
	 */
	@Deprecated
	private RvSiteStructurePov m_siteStructurePov = null;
	/**
	 * Filled from WIDTH, ORIGINAL WIDTH and ORIGINAL HEIGHT lines; the pano pack keeps its own
	 * dimensions, which writeImageInfos and getValue report.
	 */
	private int m_theoricDepthBufferWidth = 0;
	private int m_originalImageWidth = 0;
	private int m_originalImageHeight = 0;

	/**
	 * Stored with # as line break by setCommentsFromDisplay and shown with newlines by
	 * commentsDisplayable; the locator file uses || instead.
	 */
	@NotNull
	private String m_comments = "";
	@NotNull
	private HyperPath m_hyperPath = new HyperPath();
	/**
	 * Source image for an UHD conversion; canConvert requires a known image extension and an
	 * existing file here.
	 */
	@NotNull
	private Path m_pathSourceUHD = RvUtilFile.PATH_EMPTY;
	/**
	 * Every tag read from file or cache, raw key to raw value, including tags that setLocatorTag
	 * also parses into fields; writeToCache serializes this map.
	 */
	private final Map<String, String> m_tagMap = new HashMap<>();

	/**
	 * Creation date defaults to construction time and is written as epoch milliseconds under
	 * DATECREATION.
	 */
	private int m_creatorId = 0;
	private Date m_dateCreation = new Date();

	/**
	 * Station kind; setStationType also pins the id of UHD stations and sets the pano pack's
	 * suffix and block mode.
	 */
	@NotNull
	private StationType m_stationType = StationType.UNDEFINED;	

	/**
	 * Point-of-view panels currently showing this station; overwriteFrom shares this list with the
	 * source instead of copying it.
	 */
	private List<RvPanelPointOfView> m_activePovPanels = new ArrayList<RvPanelPointOfView>();
	private boolean m_bDirty;

	/**
	 * Deprecated header height in pixels, only copied and reported by headerSize.
	 */
	@Deprecated
	private int m_headerSize = 12; //size in pixel
	/**
	 * Text mirror of a type: setSourceType stores the source type's name, while a LOCATOR TYPE
	 * line stores the raw station type text.
	 */
	@Deprecated
	private String m_sSourceType = "";

	/**
	 * True until a GEOREF line is read; then only the text final, in any case, keeps it true.
	 */
	private boolean m_georefValue =true;
	
	/**
	 * Single acquisition key set through setAcquisitionKey, separate from the list gathered from
	 * the file.
	 */
	private String m_acquisitionKey="";
	@NotNull
	private LocSourceType m_sourceType = LocSourceType.UNDEFINED;


	/**
	 * Gamma factor read from GAMMA_CORRECTION, default 1.0; writeLines does not write it back.
	 */
	private double m_gammaCorrection = 1.0;
	
	/**
	 * Link to the standard station when this one is UHD, and to the UHD station when this one is
	 * standard; isUHD, getPartner, equivalentOrPartner, isNamed and setSiteStructurePov all walk
	 * these links.
	 */
	@Deprecated
	private RvLocator m_standardVersion = null ; 
	@Deprecated
	private RvLocator m_highResoVersion = null ;
	
	/**
	 * Holders of this station's resources: addOwner applies OWN to the whole pack, and freeFrom
	 * applies FREE once the last owner leaves; both are synchronized on the station.
	 */
	private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();
	/**
	 * Image and depth resources, a pano or cubemap pack made by RvLocatorResourcePack.create;
	 * freed and rebuilt when setPathLocFile stores a new path with pack creation on.
	 */
	@Nullable
	protected RvLocatorResourcePack m_packResources;

	/**
	 * Producer and input file names, upper-cased when read from a file line and written back under
	 * PRODUCERNAME and INFILENAME.
	 */
	@NotNull
	protected String m_sProducerName = "UNDEFINED";
	@NotNull
	protected String m_sInFileName = "UNDEFINED";

	/**
	 * Accepts both loc and myl paths, unlike filePathFilter and fileNameFilter, which accept loc
	 * only.
	 */
	public static Predicate<Path> FILE_FILTER = RvLocator::isLocatorFile;

	public double imageDeltaRotation() { return m_imageDeltaRotation; }

	/**
	 * Wraps the rotation into one turn, so −π/2 is stored as 3π/2. bCompile rebuilds the matrices
	 * at once; otherwise the stored matrices keep the old rotation until the next calcMatrices or
	 * setTransformationMatrices.
	 */
	protected void setImageDeltaRotation(double rotation, boolean bCompile)
	{
				
		m_imageDeltaRotation = RvUtilGeom.positiveModulo(rotation, 2*Math.PI);
		if(bCompile)
		{
			calcMatrices();
		}
	}
	
	@NotNull
	public LocSourceType getSourceType() { return m_sourceType; }

	/**
	 * Accepts the enum or its text, resolved by LocSourceType.find; any other type, null included,
	 * leaves the type unchanged and returns false. On success the text mirror m_sSourceType is
	 * refreshed too.
	 */
	public boolean setSourceType(@Nullable Object obj)
	{
		if (obj instanceof LocSourceType)
		{
			m_sourceType = (LocSourceType)obj;
		}
		else if (obj instanceof String)
		{
			m_sourceType = LocSourceType.find((String)obj);
		}
		else
		{
			return false;
		}

		m_sSourceType = m_sourceType.toString();
		return true;
	}

	/**
	 * Folder of the locator file, or an empty path when no file is set; getPathRootDir is the base
	 * of isExternal, slice prefixes, deletion and export.
	 */
	@NotNull
	public Path getPathRootDir()
	{
		Path pathLoc = getPathLocFile();
		return RvUtil.isNullOrEmpty(pathLoc) ? Paths.get("") : pathLoc.getParent();
	}

	public String comments() { return m_comments; }
	/**
	 * Turns each # into a line break for display; setCommentsFromDisplay does the reverse, so a
	 * literal # in a comment also comes back as a line break.
	 */
	public String commentsDisplayable() { return m_comments.replaceAll( "#",NEW_LINE ) ; }
	
	/**
	 * Null is rejected with false and leaves the comment as it was.
	 */
	public boolean setComments(@NotNull String comment)
	{
		if (comment==null) return false;
		m_comments = comment; 
				return true;
	}
	
	/**
	 * Only a String is accepted; setValue routes the COMMENT property through here.
	 */
	public boolean setComments(Object o) {
		if (o instanceof String)
			return setComments((String)o);
		return false;
	}

	/**
	 * Stores line breaks as #, the form commentsDisplayable reverses; null input throws on
	 * replaceAll.
	 */
	public boolean setCommentsFromDisplay(String comment)
	{
		m_comments = comment.replaceAll( NEW_LINE, "#" ) ; return true;
	}

	/**
	 * Converts with RvUtilFrom.toPath; a null result leaves the source unchanged and returns
	 * false.
	 */
	public boolean setSourceUHD(Object obj)
	{
		return setSourceUHD(RvUtilFrom.toPath(obj));
	}
	public boolean setSourceUHD(@Nullable Path path)
	{
		if(path ==  null) return false;
		
		m_pathSourceUHD = path; return true;
	}
	@NotNull
	public Path getSourceUHD() { return m_pathSourceUHD;}
	
	@Reflect
	@Deprecated
	public String hyperlink() { return m_hyperPath.toString(); }
	public HyperPath getHyperPath() { return m_hyperPath; }
	public void openlink() { HyperPath.open(m_hyperPath.getURI()); }
	/**
	 * A String is wrapped as a HyperPath built for Path, whereas a HYPERLINK file line builds it
	 * for URI; other types return false and keep the old link.
	 */
	public boolean setHyperlink(Object obj)
	{
		HyperPath hyperPath;
		
		if (obj instanceof HyperPath)
			hyperPath = (HyperPath)obj;
		else if (obj instanceof String)
			hyperPath = new HyperPath((String)obj, Path.class);	// création d'un HyperPath temporaire
		else
			return false;

		m_hyperPath = hyperPath;
		return true;
	}

	public int creatorId() { return m_creatorId; }
	/**
	 * A String is parsed with 0 as fallback, so unparsable text sets id 0 and still returns true.
	 */
	public boolean setCreatorId(Object obj)
	{
		if (obj instanceof Integer)
		{
			m_creatorId = (Integer)obj;
		}
		else if (obj instanceof String)
		{
			m_creatorId = RvUtilParsing.string2Number((String)obj, 0).intValue();
		}
		else
		{
			return false;
		}

		return true;
	}

	public boolean setProducerName(@NotNull String s)
	{
		m_sProducerName = s;
		return true;
	}
	public boolean setProducerName(@Nullable Object o)
	{
		if (o instanceof String)
			return setProducerName((String)o);
		return false;
	}


	public boolean setInFileName(@NotNull String s)
	{
		m_sInFileName = s;
		return true;
	}
	public boolean setInFileName(@Nullable Object o)
	{
		if (o instanceof String)
			return setInFileName((String)o);
		return false;
	}

	public String getInFileName()
	{
		return  m_sInFileName;
	}

	public String getCreatorName() {return getProducerName();}

	public String printType() { return RvTranslation.getString("PM_RvSiteStructurePov.ttc.18"); }
	

	public Date dateCreation() { return m_dateCreation; }
	/**
	 * Formats the creation date with the given pattern through RvUtilDate; getValue uses
	 * day.month.year with seconds.
	 */
	public String dateCreationString(String format)
	{
		return RvUtilDate.getDateTimeString(m_dateCreation, format);
	}
	/**
	 * Stores whatever RvUtilDate.toDate yields, null included, so a failed conversion clears the
	 * date and returns false; writeLines then omits DATECREATION and getDateModifiedAsString
	 * returns an empty string.
	 */
	public boolean setDateCreation(Object obj)
	{
		m_dateCreation = RvUtilDate.toDate(obj);
		if (m_dateCreation != null)
			return true;			
		
		return false;
	}

	public RvAppState appState() { return m_appState; }
	
	public int get_BWINTENSITY_MIN() {
		return m_BWINTENSITY_MIN;
	}

	public void set_BWINTENSITY_MIN(int m_BWINTENSITY_MIN) {
		this.m_BWINTENSITY_MIN = m_BWINTENSITY_MIN;
	}

	public int get_BWINTENSITY_MED() {
		return m_BWINTENSITY_MED;
	}

	public void set_BWINTENSITY_MED(int m_BWINTENSITY_MED) {
		this.m_BWINTENSITY_MED = m_BWINTENSITY_MED;
	}

	public int get_BWINTENSITY_MAX() {
		return m_BWINTENSITY_MAX;
	}

	public void set_BWINTENSITY_MAX(int m_BWINTENSITY_MAX) {
		this.m_BWINTENSITY_MAX = m_BWINTENSITY_MAX;
	}

	public int theoricDepthBufferWidth() { return m_theoricDepthBufferWidth; }
	public int originalImageWidth() { return m_originalImageWidth; }
	public int originalImageHeight() {	return m_originalImageHeight;}
	
	@Deprecated
	public String getSourceTypeString() { return m_sSourceType; }
	@Deprecated
	public RvSiteStructurePov siteStructurePov() { return m_siteStructurePov; }
	
	@NotNull
	public StationType getStationType() { return m_stationType; }
	/**
	 * Unknown text or unsupported types fall back to UNDEFINED, so this always returns true. After
	 * the type is set an UHD station gets id 0, a pack is created if missing, and a pano pack gets
	 * its suffix and a block mode: FROM DISK for UHD, FROM RAM otherwise. A cubemap pack is left
	 * alone; with neither kind an error is logged.
	 */
	public boolean setStationType(Object obj) {
		
		if (obj instanceof StationType)
		{
			m_stationType = (StationType)obj;
		}
		else if (obj instanceof String)
		{
			m_stationType = RvUtil.valueOf( StationType.class, (String)obj, StationType.UNDEFINED );
		}
		else
		{
			m_stationType = StationType.UNDEFINED;
		}
		if (isUHD())
			this.setId(UHD_ID);

		getOrCreatePack();
		RvPanoResourcePack packPano = getPackPano();
		RvLocatorResourcePack packCube = getPackCube();
		if(packPano != null)
		{
			packPano.setSuffix();
			if (isUHD())
				packPano.setImageBlockMode("FROM DISK");
			else
				packPano.setImageBlockMode("FROM RAM");
		} else if (packCube == null) Rvlog.logger.error("Only supports pano and cubemaps!");

		return true;
	}


	public List<RvSiteLocalArea> getAttachedSiteLocalAreas() {
		return m_attachedSiteLocalAreas;
	}

	@Override
	public String contextDependentType() { return "Locator"; }

	public void setIsCalibrated(boolean val) { m_bIsCalibrated = val; }
	public boolean isCalibrated() { return m_bIsCalibrated; }

	public int headerSize() { return m_headerSize; }
	public int symbolform() { return symbolform; }
	public int symbolsize() { return symbolsize; }
	public Color fillcolor() { return fillcolor; }
	public Color outlinecolor() { return outlinecolor; }
	public int outlinesize() { return outlinesize; }
	public String fontname() { return fontname; }
	public int fontsize() { return fontsize; }
	public int frameform() { return frameform; }
	public Color framefillcolor() { return framefillcolor; }
	public Color frameoutlinecolor() { return frameoutlinecolor; }
	public int frameoutlinesize() { return frameoutlinesize; }
	
	/**
	 * An UHD station accepts only UHD_ID 0; any other value returns false and keeps the id.
	 * Success marks the station dirty.
	 */
	public boolean setId(int val) {
		if (isUHD() && val != UHD_ID)
			return false;
		m_id = val;
		setDirty(true);
		return true;
	}
	
	public int id() { return m_id; }
	

	/**
	 * Sets the name directly and marks the station dirty, without the pano suffix and pseudo-path
	 * updates that setName performs.
	 */
	public boolean name(String n)
	{
		m_name = n;
		setDirty();
		return true;
	}

	public boolean setDirty() { setDirty(true); return true; }
	public void setClean() { setDirty(false); }
	// Always marks the locator dirty, whatever the argument
	public void setDirty(boolean bDirty) { m_bDirty = true; }
	
	public boolean isDirty() { return m_bDirty; }

	/**
	 * Path of the locator file relative to the folder two levels above its root: for root a/b/c/d
	 * and file a/b/c/d/s.loc the base is a/b and the result c/d/s.loc. The file needs at least
	 * that many ancestors; writeToCache stores this path.
	 */
	@Nullable
	public Path shortPath()
	{
		if(getPathLocFile() == null) return null;
		return getPathRootDir().getParent().getParent().relativize(getPathLocFile());
	}
	public String name() { return m_name; }
	public VersionDate versiondate() { return m_versiondate; }

	/**
	 * True when the configured graphics quality is MEDIUM or lower, since the test asks whether
	 * MEDIUM is equal to or better than the current setting.
	 */
	public static boolean useZ2Res() {
		return QualityDB.MEDIUM.isEqualOrBetterThan(RvGraphicalSettings.getQualityDB());
	}
	
	@NotNull
	protected RvLocatorResourcePack.LocPackFormat getResourceMode()
	{
		return getPack().getMode();
	}

	/**
	 * Appends without checking for duplicates, so attaching the same area twice lists it twice;
	 * the list is recreated if it was null.
	 */
	public void attachToSiteLocalArea(RvSiteLocalArea area)
	{
		if(m_attachedSiteLocalAreas == null) m_attachedSiteLocalAreas = new ArrayList<>();
		m_attachedSiteLocalAreas.add(area);
	}

	public double gammaCorrection() { return m_gammaCorrection; }
	public void setGammaCorrection(double val) { m_gammaCorrection = val; }

	public RvLocator getHighResoVersion() { return m_highResoVersion; }

	public RvLocator getStandardVersion() { return m_standardVersion; }

	/**
	 * Returns the linked standard station, or this station itself when no link exists;
	 * getPreferHighResoVersion does the same for the UHD link.
	 */
	public RvLocator getPreferStandardVersion()
	{
		if (m_standardVersion == null)
			return this;
		return m_standardVersion;
	}

	public RvLocator getPreferHighResoVersion()
	{
		if (m_highResoVersion == null)
			return this;
		return m_highResoVersion;
	}

	/**
	 * Also hands this station's site node to the standard station when it has none, and sets this
	 * station's type to SCANUHD. A null argument is allowed, logged as a warning, and still
	 * changes the type.
	 */
	public void setStandardVersion(RvLocator loc)
	{
		if(loc == null)
		{
			Rvlog.logger.warn("RvLocator::setStandardVersion  => WARNING loc = null");
		}
		m_standardVersion = loc;
		if(m_standardVersion != null && m_standardVersion.siteStructurePov() == null)  m_standardVersion.setSiteStructurePov(m_siteStructurePov);
		setStationType(StationType.SCANUHD);
	}


	/**
	 * A station is UHD when it links to a standard version or has type UHD; either condition alone
	 * is enough.
	 */
	public boolean isUHD()
	{
		if (m_standardVersion == null && this.getStationType() != StationType.UHD)
			return false;
		return true;
	}

	/**
	 * True for an UHD station itself, or for a station of type SCANUHD, the type both link setters
	 * assign.
	 */
	public boolean isUHDAvailable()
	{
		if ((!isUHD()) && (this.getStationType() != StationType.SCANUHD))
			return false;
		return true;
	}

	/**
	 * Name of the linked standard station if any; an UHD station without that link yields null,
	 * any other station its own name.
	 */
	public String getStandardVersionName()
	{
		if (m_standardVersion != null)
			return m_standardVersion.getName();
		if (isUHD())
			return null;
		return getName();
	}

	/**
	 * Survey name from metadata as text, or null when that key is absent.
	 */
	public String getSurveyName()
	{
		Object metadata = getMetadata(SURVEY_NAME_META);
		if (metadata != null)
			return metadata.toString();
		return null;
	}


	/**
	 * Joins up to eight fixed metadata values of the UHD side with underscores, skipping missing
	 * ones: this station if it is UHD, else its high-resolution partner, and an empty string when
	 * neither exists. The first three keys go in as is; the PLANCHER and INDEX values shorter than
	 * two characters get a leading 0. With values A, B, 3, X and 7 for the first, second, fifth,
	 * sixth and eighth keys the result is A_B_03_X_07.
	 */
	public String constructAndGetEDFName() {
		final String[] metadataNames = {
				"EDF.PALIER",
				"EDF.CNPE",
				"EDF.TRANCHE",
				"EDF.BATIMENT",
				"EDF.PLANCHER",
				"EDF.LOCAL",
				"EDF.DATESCAN",
				"EDF.INDEX"
		};

		final StringBuilder sb = new StringBuilder();
		boolean first = true;

		for (final String metadataName : metadataNames)
		{
			RvLocator locUHD = (isUHD()) ? this : this.getHighResoVersion();
			
			if (locUHD != null) {
				final Object md = locUHD.getMetadata(metadataName);
				if (md == null)
					continue;
				
				if (first == false)
					sb.append("_");
				if ((metadataName.equals("EDF.PALIER")) || (metadataName.equals("EDF.CNPE")) || (metadataName.equals("EDF.TRANCHE")))
					sb.append(md.toString());
				else
				{
					if (metadataName.equals("EDF.PLANCHER") && (md.toString().length() < 2))
						sb.append("0");
					if (metadataName.equals("EDF.INDEX") && (md.toString().length() < 2))
						sb.append("0");
					sb.append(md.toString());
				}

				first = false;
			}
		}
		return sb.toString();
	}
	/**
	 * Joins the string metadata of the given keys with underscores, writing UNKNOWN-<key> for
	 * missing or empty ones: keys A and B with only A = x give x_UNKNOWN-B, and no keys give an
	 * empty string.
	 */
	public String getEDFName(String... metas)
	{
		
		Function<String, String> mapper = meta ->{
			String ret = getStringMetadata(meta);
			if(RvUtil.isNullOrEmpty(ret))
				ret = "UNKNOWN-" + meta;
			return ret;
		};
		return Stream.of(metas).map(mapper).collect(Collectors.joining("_"));
	}
	
	
	/**
	 * The demo-dirty flag starts true and only counts when a depth buffer exists, so UHD stations,
	 * which never report one, are never demo-dirty.
	 */
	public synchronized boolean isDirtyDemo()
	{
		if (hasDepthBuffer() && m_bDirtyDemo)
			return true;
		return false;
	}

	/**
	 * Also marks the demolition manager dirty and, when the station has a name, clears its
	 * patches; the flag methods share the station's lock.
	 */
	public synchronized void setDirtyDemo()
	{
		m_bDirtyDemo = true;
		RvDemoManager.getInstance().setDirty();
		if(this.name()!=null)
			getPack().clearPatches(true);
	}

	public synchronized void setCleanDemo()
	{
		m_bDirtyDemo = false;
	}
	
	public RvMetadataSet getMetadataSet() { return m_metadata; }

	/** The metadata set of the station (the same as {@link #getMetadataSet()}). */
	public RvMetadataSet getMetadata() { return m_metadata; }

	/** Adds or replaces a metadata; with bFireEvent, the station's item in the views is told. */
	public void addMetadata(String key, Object val, boolean bFireEvent)
	{
		m_metadata.addMetadata(key, val);
		if (bFireEvent && m_siteStructurePov != null && m_siteStructurePov.pointOfViewItem() != null)
			m_siteStructurePov.pointOfViewItem().fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
	}

	public Object getMetadata(String sKey)
	{
		return m_metadata.getMetadata(sKey);
	}
	
	/**
	 * Never null: a missing key yields an empty string.
	 */
	public String getStringMetadata(String sKey)
	{
		String result = m_metadata.getStringMetadata(sKey);
		return result!=null ? result:"";
	}
	
	
	
	public boolean isVirtual()
	{
		if (this.getSourceType() == LocSourceType.VIRTUAL)
		{
			return true;
		}
		return false;
	}

	public boolean isPOI()
	{
		if(this.getSourceType() == LocSourceType.POI)
		{
			return true;
		}
		return false;
	}
	
	public boolean isImportedPano()
	{
		if (this.getSourceType() == LocSourceType.PANO)
		{
			return true;
		}
		return false;
	}
	

	/**
	 * Only stations inside their project folder may be deleted from disk; deleteSelfFromDisk and
	 * isOverwritable rely on this.
	 */
	protected boolean isDeletableFromDisk() {
		return !isExternal();
	}

	/**
	 * Only incomplete or external stations can be converted; canConvert reports any other one as
	 * an error.
	 */
	public boolean isConvertable()
	{
		if (isIncomplete() || isExternal()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isIncomplete()
	{
		if (this.getStatus() == RvSiteStructurePov.PublicationStatus.INCOMPLETE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isStatusUnknown()
	{
		if (this.getStatus() == RvSiteStructurePov.PublicationStatus.UNKNOWN)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

    /**
     * Incomplete and virtual stations are never external. Any other station is external when it
     * has no project or its root folder does not start with the project path, compared component
     * by component by Path.startsWith.
     */
    public boolean isExternal() {
        if (isIncomplete() || isVirtual()) return false;
        RvProject proj = getRelatedProject();
        return proj == null || !getPathRootDir().startsWith(proj.getPath());
    }

    /**
     * Collects the reasons why this locator can't be converted.
     *
     * @return may be an empty string if there are no errors
     */
    public String canConvert() {
        // Each failed check appends one line, so the result lists every problem at once; an empty
        // string means the station can be converted.
        StringBuilder sErrors = new StringBuilder();
        if (!isConvertable()) {
            sErrors.append("Can only generate an incomplete locator: ").append(name()).append("\n");
        }
        // warning
        if (new Points.Point3d().equals(getCenter())) {
            Rvlog.logger.warn("Locator " + name() + " position is zero!");
        }
        if (getParent() == null) {
            sErrors.append("Locator ").append(name()).append(" has Null parent!").append("\n");
        }
        if (!hasValidID()) {
            sErrors.append("Locator ").append(name()).append(" has invalid ID: ").append(id()).append("\n");
        }
        if (getSourceType() == null || getSourceType() == LocSourceType.UNDEFINED) {
            sErrors.append("Locator ").append(name()).append(" has invalid source type: ").append(getSourceType())
                    .append("\n");
        }
        if (!isValidSourceImage(getSourceUHD())) {
            sErrors.append("Locator ").append(name()).append(" has invalid image format: ").append(getHyperPath())
                    .append("\n");
        }
        if (!getSourceUHD().toFile().exists()) {
            sErrors.append("Locator ").append(name()).append(" source image not found: ").append(getSourceUHD())
                    .append("\n");
        }

        return sErrors.toString();
    }

    /**
     * Valid ids are 0 and above, so UHD_ID 0 counts and INVALID_ID −1 does not; hasPositiveID
     * excludes 0 as well.
     */
    public boolean hasValidID() {
        if (id() > -1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasPositiveID() {
        if (id() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Patch images may always be overwritten; other images only when the station may be deleted
     * from disk.
     */
    public boolean isOverwritable(LocImageType locImageType) {
        return (isDeletableFromDisk() || locImageType.isPatch());
    }

    ////ACCESS TO SUBITEMS

    public RvPatchableDepthBufferPano getPatchedDBZ() {
        // Both patched-buffer getters assume a pano pack; with a cubemap pack getPackPano returns
        // null.
        return getPackPano().getPatchedDBZ();
    }

    public @Nullable RvPatchableDepthBufferPano getPatchedDB() {
        return getPackPano().getPatchedDB();
    }

    public int getSymbolform() {
        return symbolform;
    }

    public void setSymbolform(int symbolform) {
        this.symbolform = symbolform;
    }

    public int getSymbolsize() {
        return symbolsize;
    }

    public void setSymbolsize(int symbolsize) {
        this.symbolsize = symbolsize;
    }

    public Color getFillcolor() {
        return fillcolor;
    }

    public void setFillcolor(Color fillcolor) {
        this.fillcolor = fillcolor;
    }

    public Color getOutlinecolor() {
        return outlinecolor;
    }

    public void setOutlinecolor(Color outlinecolor) {
        this.outlinecolor = outlinecolor;
    }

    public int getOutlinesize() {
        return outlinesize;
    }

    public void setOutlinesize(int outlinesize) {
        this.outlinesize = outlinesize;
    }

    public String getFontname() {
        return fontname;
    }

    public void setFontname(String fontname) {
        this.fontname = fontname;
    }

    public int getFontsize() {
        return fontsize;
    }

    public void setFontsize(int fontsize) {
        this.fontsize = fontsize;
    }

    public int getFrameform() {
        return frameform;
    }

    public void setFrameform(int frameform) {
        this.frameform = frameform;
    }

    public Color getFramefillcolor() {
        return framefillcolor;
    }

    public void setFramefillcolor(Color framefillcolor) {
        this.framefillcolor = framefillcolor;
    }

    public Color getFrameoutlinecolor() {
        return frameoutlinecolor;
    }

    public void setFrameoutlinecolor(Color frameoutlinecolor) {
        this.frameoutlinecolor = frameoutlinecolor;
    }

    public int getFrameoutlinesize() {
        return frameoutlinesize;
    }

    public void setFrameoutlinesize(int frameoutlinesize) {
        this.frameoutlinesize = frameoutlinesize;
    }

    ////NAME

    public String getName() {
        return m_name;
    }

    /**
     * Set a new name for this locator
     * Updates the pano pack suffix and, if needed, the pseudo path of the locator file.
     *
     * @param sName new name of the locator
     * @return success to set to this locator
     */
    public boolean setName(String sName) {
        if (sName == null) {
            Rvlog.logger.error("Can't set POV name: " + sName);
            return false;
        }

        // An unchanged name returns true at once, skipping the pack and path updates and the dirty
        // flag.
        if (m_name.equals(sName)) return true;

        m_name = sName;
        if (getPackPano() != null) {
            getPackPano().setSuffix();
        }

        // Stations without a file, or incomplete ones, get their pseudo path rebuilt because that
        // path contains the name; complete stations keep their file path until refreshLocPath.
        if (RvUtil.isNullOrEmpty(getPathLocFile())
                || isIncomplete()) setIncompletePseudoPath();

        setDirty();
        return true;
    }

    /**
     * Name plus the extension for the project's encryption mode: myl when the related project is
     * crypted, loc otherwise or without a project.
     */
    public String getFileName() {
        if (isCrypted()) return EXT_LOCATORCRYPTED.ensureAppend(m_name, false);
        else return EXT_LOCATORPLAIN.ensureAppend(m_name, false);
    }

    /**
     * False when the station has no related project.
     */
    private boolean isCrypted() {
        return RvUtil.defaultIfNull(getRelatedProject(), RvProject::isCrypted, false);
    }

    public @Nullable Path getPathLocFile() {
        return m_pathLocFile;
    }

    /**
     * Compute the target file for saving a certain locator from the directory two levels above
     * the current locator file and the locator name.
     *
     * @return the computed path or null if the current locator file path is invalid.
     */
    public @Nullable Path calcPathLocFile() {
        if (getPathLocFile() == null) return null;

        // For /p/Stations/old/old.loc and the name new this gives /p/Stations/new/new.loc, a
        // folder named after the station next to the old one.
        Path pathLevel = getPathLocFile().getParent().getParent();
        return pathLevel.resolve(name()).resolve(getFileName());
    }

    public final boolean setPathLocFile(@Nullable Path pathLocFile) {
        return setPathLocFile(pathLocFile, true);
    }

    /**
     * Empty or non-locator paths are refused with false, and an equal path returns true without
     * touching the pack. Otherwise the path is stored and, with bCreatePack, the old pack is freed
     * and a new one created for this station.
     */
    public final boolean setPathLocFile(@Nullable Path pathLocFile, boolean bCreatePack) {
        if (RvUtil.isNullOrEmpty(pathLocFile)) return false;
        if (RvUtil.equalityCheck(getPathLocFile(), pathLocFile)) return true;

        if (!isLocatorFile(pathLocFile)) return false;

        m_pathLocFile = pathLocFile;

        if (bCreatePack) reCreatePack();

        return true;
    }

    /**
     * Accepts either extension; FILE_FILTER is built on this test.
     */
    public static boolean isLocatorFile(Path pathLocFile) {
        return EXT_LOCATORPLAIN.isFileExtension(pathLocFile)
                || EXT_LOCATORCRYPTED.isFileExtension(pathLocFile);
    }

    public boolean setPathLocRoot(Path pathLocRoot) {
        if (RvUtil.isNullOrEmpty(pathLocRoot)) return false;
        return setPathLocFile(pathLocRoot.resolve(getFileName()));
    }

    public Path getPathUserLocRoot(Path subDir) {
        return getPathUserLocRoot(getRelatedProject(), subDir);
    }

    /**
     * Builds <project DE path>/<subDir>/<station name>.
     */
    public Path getPathUserLocRoot(IRvProject relatedProject, Path subDir) {
        return RvUtilFile.getPath(IRvProject.getProjectPathDE(relatedProject), subDir.toString(), getName());
    }

    /**
     * Passes the node on to both linked partner versions as well.
     */
    public void setSiteStructurePov(RvSiteStructurePov obj) {
        m_siteStructurePov = obj;

        if (m_highResoVersion != null)
            m_highResoVersion.setSiteStructurePov(obj);
        if (m_standardVersion != null)
            m_standardVersion.setSiteStructurePov(obj);
    }

    public @Deprecated RvSiteStructure getRelatedSiteStructure() {
        if (m_siteStructurePov != null && m_siteStructurePov.getParent() != null) {
            return m_siteStructurePov.getParent().structure();
        } else {
            return null;
        }
    }

    @Override
    public RvProject getProject() {
        return getRelatedProject();
    }

    /**
     * Looks first through the parent node's structure, then through the node's group structure;
     * null when the station has no node or neither leads to a project.
     */
    @Override
    public RvProject getRelatedProject() {
        RvSiteStructure spwParent = getRelatedSiteStructure();
        if (spwParent != null) return spwParent.getProject();

        if (m_siteStructurePov != null && m_siteStructurePov.getRelatedGroupStructure() != null) {
            return m_siteStructurePov.getRelatedGroupStructure().getRelatedProject();
        }

        return null;
    }

    /**
     * Centre converted to the common frame through the project; without a project the data-frame
     * centre is returned unchanged.
     */
    public Points.Point3d positionCommon() {
        RvProject proj = getRelatedProject();
        Points.Point3d ptCenter = getCenter();
        return proj == null ? ptCenter : proj.getDataToCommon(ptCenter.x, ptCenter.y, ptCenter.z, false);
    }

    /**
     * Formats the creation date, there being no separate modification date, as two-digit day,
     * month and year followed by two spaces and the time.
     */
    public String getDateModifiedAsString() {
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm");
        return dateCreation() == null ? "" : df.format(dateCreation());
    }

    ////CALCULATIONS

    public void setTransformationMatrices(Matrices.Mat4d matDepthToData) {
        // The argument is copied first, which lets calcMatrices pass m_matDepthToData itself. The
        // image matrix starts as the same pose and is rotated about Y by imageDeltaRotation, and
        // each inverse is recomputed from its matrix.
        m_matDepthToData = new Matrices.Mat4d(matDepthToData);
        m_matDataToDepth = RvMatrixTransformation.invert(m_matDepthToData);

        m_matImageToData = new Matrices.Mat4d(matDepthToData);
        RvMatrixTransformation.rotY(m_matImageToData, imageDeltaRotation());
        m_matDataToImage = RvMatrixTransformation.invert(m_matImageToData);
    }

    /**
     * Replaces only the translation of the pose, then rebuilds the derived matrices; null returns
     * false with no change.
     */
    public boolean setCenter(@Nullable Tuple3 pos) {
        if (pos == null) {
            return false;
        }

        m_matDepthToData.setTranslation(pos.toVector3d());
        calcMatrices();
        return true;
    }

    /**
     * Returns the center of the locator sphere, which is the actual translation.
     *
     * @return center of the locator sphere indicating the position of the image acquisition
     */
    @NotNull
    public Points.Point3d getCenter() {
        return RvMatrixTransformation.getTranslation(m_matDepthToData);
    }

    /**
     * Returns the center of the locator sphere, which is the actual translation.
     *
     * @return center of the locator sphere indicating the position of the image acquisition
     */
    @NotNull
    public Points.Point3d position() {
        return getCenter();
    }

    /**
     * @return the X axis of m_matDepthToData
     */
    @NotNull
    public Vectors.Vector3d axisX() {
        return RvMatrixTransformation.getAxisX(m_matDepthToData);
    }

    /**
     * @return the Y axis of m_matDepthToData
     */
    @NotNull
    public Vectors.Vector3d axisY() {
        return RvMatrixTransformation.getAxisY(m_matDepthToData);
    }

    /**
     * @return the Z axis of m_matDepthToData
     */
    @NotNull
    public Vectors.Vector3d axisZ() {
        return RvMatrixTransformation.getAxisZ(m_matDepthToData);
    }

    /* ******************** MATRIX DOMAIN ACCESS ******************** */

    /**
     * Transform depth buffer coordinates to data coordinates.
     *
     * @return the matrix
     */
    @NotNull
    public Matrices.Mat4d matDepthToData() {
        return m_matDepthToData;
    }

    /**
     * Transform data coordinates to depth buffer coordinates.
     *
     * @return the matrix m_matDataToDepth
     */
    @NotNull
    public Matrices.Mat4d matDataToDepth() {
        return m_matDataToDepth;
    }

    /**
     * @return the matrix m_matImageToData
     */
    @NotNull
    public Matrices.Mat4d matImageToData() {
        return m_matImageToData;
    }

    /**
     * @return the matrix m_matDataToImage
     */
    @NotNull
    public Matrices.Mat4d matDataToImage() {
        return m_matDataToImage;
    }

    public Boolean is_ProcessedinSpatialIndex() {
        return m_ProcessedinSpatialIndex;
    }

    public void set_ProcessedinSpatialIndex(boolean bool) {
        m_ProcessedinSpatialIndex = bool;
    }

    public boolean isGeoref() {
        return m_georefValue;
    }

    public String getProducerName() {
        return m_sProducerName;
    }

    /**
     * Links the UHD partner, gives it this station's site node when it has none, sets this
     * station's type to SCANUHD and refreshes the pano suffix; the argument must not be null.
     */
    public void setHighResoVersion(RvLocator locHR) {
        m_highResoVersion = locHR;

        if (m_highResoVersion.siteStructurePov() == null)
            m_highResoVersion.setSiteStructurePov(m_siteStructurePov);

        setStationType(StationType.SCANUHD);

        RvPanoResourcePack packPano = getPackPano();
        if (packPano != null) {
            packPano.setSuffix();
        }
    }

    /**
     * Without app state the full path is returned, without a site node null. Otherwise the path is
     * made relative to the project's DE folder plus STATIONS, so D/STATIONS/s1/s1.loc gives
     * s1/s1.loc; a node without project gives an empty string.
     */
    public String getUserRelativeFileName() {
        if (m_appState == null) return getPathLocFile().toString();
        if (siteStructurePov() == null) return null;
        if (RvProjectManager.getRelatedProject(siteStructurePov()) != null) {
            Path pathFull = getPathLocFile();
            Path pathLeading = Paths.get(RvProjectManager.getRelatedProject(siteStructurePov()).getDEDirectory(),
                    "STATIONS");
            Path pathRel = pathLeading.relativize(pathFull);
            return pathRel.toString();
        }
        return "";
    }

    ////INTERACTION

    public List<RvPanelPointOfView> getActivePovPanels() {
        return m_activePovPanels;
    }

    /**
     * Keeps the POV panels whose viewed locator is this station or a partner of it; with no app
     * state or no panels the list is empty.
     */
    @Deprecated
    private @NotNull List<RvPanel> calcActivePanels() {
        List<RvPanel> panels = appState() != null ? appState().getPanelsForType(RvAppState.FrameType.POV) : null;
        List<RvPanel> panelsOfThisLocator = new ArrayList<>();
        if (panels == null) {
            return panelsOfThisLocator; // nothing to find on active panels
        }

        for (RvPanel panel : panels) {
            if (equivalentOrPartner(panel.canvas().getPointOfView().usedLocator())) {
                panelsOfThisLocator.add(panel);
            }
        }
        return panelsOfThisLocator;
    }

    /**
     * Adding a panel already present, or removing one that is absent, returns without an event.
     * Any real change fires APPEARANCE_MODIFIED on the station's item, so the site node must be
     * set.
     */
    public void setIsActiveInPanel(boolean val, RvPanelPointOfView panel) {
        if (val) {
            if (m_activePovPanels.contains(panel)) return; //nothing
            m_activePovPanels.add(panel);
        } else {
            if (!m_activePovPanels.contains(panel)) return;//nothing
            m_activePovPanels.remove(panel);
        }

        m_siteStructurePov.pointOfViewItem().fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
    }

    public boolean isActiveInPanel(IRvMenuProvider panel) {
        return m_activePovPanels.contains(panel);
    }

    public boolean isActiveInAPanel() {
        return !m_activePovPanels.isEmpty();
    }

    /**
     * Used to test if this locator is still needed by one of its active panels
     *
     * @return boolean
     */
    public boolean isStillNeeded() {
        // True as soon as one active panel still needs this station; no active panels means false.
        for (RvPanelPointOfView panel : m_activePovPanels) {
            if (panel.stillNeeds(this)) return true;
        }
        return false;
    }

    public boolean hasOwner(IOwner<RvLocator> owner) {
        return m_ownersLocator.contains(owner);
    }

    ///////////////////////
    // IMAGE MANAGEMENT  //
    ///////////////////////

    /**
     * Returns the image type to use instead of the asked one, depending on the active
     * projection type and on the images available in the pack.
     *
     * @param askedImageType
     * @return return the locator's REAL active image type.
     */
    public @Nullable LocImageType getOverridingImageType(@Nullable LocImageType askedImageType) {
        if (askedImageType == null) return null;

        LocImageType typeBest = askedImageType;

        // Without demolition (DISABLED) the patch variant is always dropped; with demolition
        // patches (DEMO_PATCH) the patch variant is used exactly when temporary patches exist on
        // disk; other types keep the asked type. The pack then picks the best image it actually has.
        switch (RvDemoManager.getInstance().getActiveCampProjType()) {
            case DISABLED:
                if (typeBest.isPatch())
                    typeBest = typeBest.flipPatch();
                break;

            case DEMO_PATCH:
                if (typeBest.isPatch() != hasTempPatchesOnDisk()) {
                    typeBest = typeBest.flipPatch();//sets patch to comply with disk
                }
                break;
        }

        // The pack then picks the best type it actually holds from the adjusted request, so the
        // result may differ from the asked type.
        typeBest = getPack().getBestImageType(typeBest, true);
        return typeBest;
    }

    public String pointCloudSlicePrefix(String acquisitionKey) {
        String str;
        // Plain string concatenation with a backslash after the root and after the key: the
        // directory must end in a separator. E.g. root "C:\r", key "A1", directory "pc\", prefix
        // "s" gives "C:\r\A1\pc\s". A null or empty key leaves the key level out.
        if ((acquisitionKey != null) && (!acquisitionKey.equals("")))
            str = getPathRootDir() + "\\" + acquisitionKey + "\\" + m_pointCloudDirectory + this.m_pointCloudSlicePrefix;
        else
            str = getPathRootDir() + "\\" + m_pointCloudDirectory + this.m_pointCloudSlicePrefix;

        return str;
    }

    public String pointCloudSliceFormat() {
        return m_pointCloudSliceFormat;
    }

    /**
     * Builds an unnamed station; the no-argument constructor already created the pack, so
     * getOrCreatePack returns that same pack.
     */
    public static RvLocator createIncompletePanoLoc() {
        RvLocator loc = new RvLocator();
        loc.getOrCreatePack();
        return loc;
    }

    ////LIFECYCLE

    public RvLocator(@NotNull String sName) {
        // setDefaults runs first, while m_appState is still null; the app state is read
        // afterwards.
        setDefaults(sName);

        m_appState = RvAppState.getCurrent();
    }

    public RvLocator() {
        this("");

        // Only with an app state are symbol size, fill and outline colours, outline size and
        // search angle taken from configuration; the angle is configured in degrees, so 0.001
        // becomes about 1.745e-5 radians.
        if (m_appState != null) {
            symbolsize = m_appState.configurationManager().getInt("STATION ITEM TOP VIEW HALF SIZE", 10);
            fillcolor = ((Color) m_appState.configurationManager().getConfigurationItem("STATION ITEM TOP VIEW FILL COLOR"));
            outlinecolor = ((Color) m_appState.configurationManager().getConfigurationItem("STATION ITEM TOP VIEW OUTLINE COLOR"));
            outlinesize = m_appState.configurationManager().getInt("STATION ITEM TOP VIEW OUTLINE SIZE", 2);

            m_pointCloudSearchSolidAngle = m_appState.configurationManager().getDouble("LOCATOR POINT CLOUD SEARCH TOLERANCE ANGLE", 0.001) * Math.PI / 180;
        }
    }

    /**
     * Copy constructor: overwrites the state of this locator with the one of the source.
     *
     * @param locSource
     */
    public RvLocator(RvLocator locSource) {
        // Skips setDefaults; overwriteFrom sets every field setDefaults would set, including a new
        // pack.
        overwriteFrom(locSource);
    }

    public RvLocator(final Path locatorFullPath, @Nullable RvProject proj) {
        this(locatorFullPath, proj, true);
    }

    public RvLocator(final @Nullable Path locatorFullPath) {
        this(locatorFullPath, null, true);
    }

    public RvLocator(final @Nullable Path fileLocFull, @Nullable RvProject proj, final boolean bLoad) {
        this(fileLocFull, proj, bLoad, null);
    }

    /**
     * Stores the path without rebuilding the pack, which the no-argument constructor already
     * created, then optionally loads; a cache map supplies the tags instead of the file. The load
     * result is not returned, so a failed load leaves default fields behind.
     */
    public RvLocator(final @Nullable Path fileLocFull, @Nullable RvProject proj, final boolean bLoad, final @Nullable Map<String, String> locCache) {
        this();
        setPathLocFile(fileLocFull, false);

        if (bLoad) {
            load(null, proj, locCache);
        }
    }

    /**
     * Unlike the copy constructor, runs the no-argument constructor first, so configured display
     * defaults are applied and then overwritten from the source.
     */
    public static RvLocator copyFrom(RvLocator source) {
        RvLocator dest = new RvLocator();
        dest.overwriteFrom(source);

        return dest;
    }
	
	/**
	 * Panels, site node, app state and partner links are shared references, while lists, metadata,
	 * date, matrices, colours, managers and hyperlink become new copies. The inverse matrices are
	 * recomputed from the copied matrices. The tag map and owners are not copied. The pack is
	 * rebuilt for this station after the path fields are copied and, when both packs exist, filled
	 * from the source's pack.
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
		
		this.m_attachedSiteLocalAreas = new ArrayList<>(source.m_attachedSiteLocalAreas);
		this.m_metadata = new RvMetadataSet(source.m_metadata);
		
		this.m_dateCreation = (Date) source.m_dateCreation.clone();

		this.m_matDepthToData = new Matrices.Mat4d(source.m_matDepthToData);
		this.m_matDataToDepth = RvMatrixTransformation.invert(this.m_matDepthToData);
		this.m_matImageToData = new Matrices.Mat4d(source.m_matImageToData);
		this.m_matDataToImage = RvMatrixTransformation.invert(this.m_matImageToData);
		
		this.m_areaHeadersManager = new RvConfigurationManager(source.m_areaHeadersManager);
		this.m_distanceRangeManager = new RvConfigurationManager(source.m_distanceRangeManager);
			
		this.m_hyperPath = new HyperPath(source.m_hyperPath);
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
		
		// Rebuilding happens after m_pathLocFile is copied, so the new pack is created for the
		// source's file path.
		this.reCreatePack();
		
		final RvLocatorResourcePack packSource = source.getPack();
		if (packSource != null && m_packResources != null) 
		{
			m_packResources.overwriteFrom(packSource);
		}		
	}
	
	/**
	 * Takes north into the depth frame, converts it to real axes and spherical coordinates, and
	 * maps the longitude x to a column ratio by dividing by 6.2831855, 2π as a float: a longitude
	 * of π/2 gives 1 − 0.25 = 0.75.
	 */
	public float getImageColumnRatioNorth() {
		Vectors.Vector3d relativeNorthDirectionMotor = new Vectors.Vector3d(ABSOLUTE_NORTH_DIRECTION_MOTOR);
		Matrices.Mat4d transformInvert = m_matDataToDepth;
		transformInvert.transform(relativeNorthDirectionMotor);
		Points.Point3d p = RvTransformations.motorToReal(relativeNorthDirectionMotor.x, relativeNorthDirectionMotor.y,
				relativeNorthDirectionMotor.z);
		Points.Point2d sphericalCoords = RvMatrixTransformation.getSphericalCoordinates(p);
		// longitude of north mapped to a column ratio in [0, 1]
		return 1.0F - (float) sphericalCoords.x / 6.2831855F;
	}
	
	public boolean load(final RvMessageManager msgmgr) {
		return load(msgmgr, null, null);
	}

	/**
	 * Reads the tags from the cache map when given, else from the file, then rebuilds the derived
	 * matrices from the freshly read pose. On a failed read the matrices are not rebuilt and false
	 * is returned.
	 */
	public final boolean load(
			final RvMessageManager msgmgr, 
			final IRvProject project, 
			final Map<String, String> cache) 
	{
		if (!readLocatorInfo(msgmgr, cache, project)) 
		{
			return false;
		}
		calcMatrices();

		return true;
	}
	
	/**
	 * Call after any direct change to m_matDepthToData or to the image rotation.
	 */
	public void calcMatrices() 
	{
		setTransformationMatrices(m_matDepthToData);
	}

		
	public boolean hasPack() {
		if (m_packResources != null) return true; else return false;
	}
	
	/**
	 * Creates the pack only when none exists, so repeated calls return the same instance.
	 */
	@NotNull
	public RvLocatorResourcePack getOrCreatePack()
	{
		if (!hasPack())
		{
			m_packResources = RvLocatorResourcePack.create(this);
		}
		
		return m_packResources;
	}
	
	/**
	 * Frees every resource of the old pack before replacing it with a new one.
	 */
	private void reCreatePack()
	{
		clearPack();
		
		m_packResources = RvLocatorResourcePack.create(this);
	}
	
	private void clearPack()
	{
		if (m_packResources == null) 
		{
			return;
		}
		
		m_packResources.freeAll();
		m_packResources = null;
	}
	
	/**
	 * Converts a real-frame direction to motor form and spherical coordinates before indexing.
	 */
	public static int[] getAreaIndex(Vectors.Vector3d dirLocal, int nbSubdivPlane, int nbSubdivVertical) {
		Points.Point3d P = RvTransformations.realToMotor(dirLocal.x, dirLocal.y, dirLocal.z);
		Points.Point2d sphericalCoord = RvMatrixTransformation.getSphericalCoordinates(P);
		
		return getAreaIndex(sphericalCoord, nbSubdivPlane, nbSubdivVertical);
	}
	
	/**
	 * Maps longitude x to a column and latitude y to a row by rounding, then clamps both into
	 * range. With 8 columns and 4 rows, x = π gives 8π/2π = 4 and y = 0 gives (π/2)·4/π = 2, so
	 * [4, 2]; x just below 2π rounds to 8 and is clamped to 7, and a negative result is clamped to
	 * 0.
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
		
		areaIndex[1] = (int) Math.round(dblAreaIndex[1]);

		if (areaIndex[1] >= nbSubdivVertical) {
			areaIndex[1] = nbSubdivVertical - 1;
		}
		if (areaIndex[1] < 0) {
			areaIndex[1] = 0;
		}
		return areaIndex;
	}
	
	/** Throws the given throwable as it is, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Writes to the station's own file in the default, non-MSL layout.
	 */
	public boolean writeFile(boolean bWithDisplayInfo) {
		return writeFile(null, bWithDisplayInfo, false);
	}
	
	/**
	 * An empty destination falls back to the station's own file. Errors opening the file are
	 * logged and return false; any other throwable is rethrown unchanged through rethrow$.
	 */
	public boolean writeFile(@Nullable Path destination, boolean bWithDisplayInfo, boolean forMSL) {
		try {
			if (RvUtil.isNullOrEmpty(destination)) {
				destination = getPathLocFile();
			}
				
			// PrintWriter reports write errors only through checkError, so the IOException caught
			// here comes from opening the file.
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

	/**
	 * Writes one TAG:: value line per field in a fixed order; readLocatorInfo sorts the lines with
	 * LocFileLine's own ordering before applying them. MSL output uses the MSL version date and
	 * RES as cubemap folder and omits the directory, prefix, suffix and calibration lines. The
	 * pose is written in real axes, and setLocatorTag converts it back with realToMotor.
	 */
	private void writeLines(boolean bWithDisplayInfo, PrintWriter outLocator, boolean forMSL) {
		String versiondDate = forMSL ? VersionDate.MSL.getDateStr() : VersionDate.DEFAULT.getDateStr();
		
		outLocator.println("VERSIONDATE:: " + versiondDate);
		
		outLocator.println("ID:: " + id());			
		outLocator.println("LOCATOR TYPE:: " + getStationType().getDefaultString());
		outLocator.println("NAME:: " + name());
		// The CUB or RES value is written regardless of the stored m_cubemapDirectory.
		String cubDir = forMSL ? "RES" : "CUB";
		outLocator.println("CUBEMAP DIRECTORY:: " + cubDir);
		
		RvPanoResourcePack pack = getPackPano();
		
		
		if (!forMSL) {
			outLocator.println("IMAGE DIRECTORY:: IMG");
			outLocator.println("POINT CLOUD DIRECTORY:: PCS");
			
			
			
			// Without a pano pack the station name is written as the image prefix.
			outLocator.println("IMAGE PREFIX:: " + (pack == null ? name() : pack.getImageSlicePrefix()));
			outLocator.println("SUFFIX GREY:: " + ImageFormat.GRAY.getSuffix());
			outLocator.println("SUFFIX COLOR:: " +ImageFormat.COLOR.getSuffix() );
			outLocator.println("SUFFIX MASK:: " + "_MSK");
			outLocator.println("SUFFIX DEZOOM:: " + CanvasDimensions.Z.getSuffix());			
			
			outLocator.println("POINT CLOUD PREFIX:: " + name());			
			outLocator.println("CALIBRATED:: " + (m_bIsCalibrated ? "1" : "0"));			
		}

		// Position comes from the translation column and each axis from one column of the
		// real-axis matrix, each as three space-separated numbers.
		Matrices.Mat4d matrixInDataSystemReal = RvTransformations.motorInOutToRealInOut(matDepthToData());
		outLocator.println("SCANNER POSITION:: " + matrixInDataSystemReal.m03 + " " + matrixInDataSystemReal.m13  + " " +  matrixInDataSystemReal.m23 );
		outLocator.println("SCANNER AXIS X:: " + matrixInDataSystemReal.m00 + " " + matrixInDataSystemReal.m10  + " " +  matrixInDataSystemReal.m20 );
		outLocator.println("SCANNER AXIS Y:: " + matrixInDataSystemReal.m01 + " " + matrixInDataSystemReal.m11  + " " +  matrixInDataSystemReal.m21 );
		outLocator.println("SCANNER AXIS Z:: " + matrixInDataSystemReal.m02 + " " + matrixInDataSystemReal.m12  + " " +  matrixInDataSystemReal.m22 );

		// POI stations get no image lines at all.
		if (getSourceType() != LocSourceType.POI) {
			writeImageInfos(outLocator, forMSL);
		}

	
		// Line breaks become || so a comment stays on one line; setLocatorTag turns || back into
		// line breaks.
		String comments = RvUtil.defaultIfNull(comments(), "");

		if (comments != null) {
			outLocator.println("COMMENTS:: " + comments.replace("\n", "||"));
		}

		String hyperlink = RvUtil.defaultIfNull(m_hyperPath, HyperPath::toString, "");
		outLocator.println("HYPERLINK:: " + hyperlink);

		outLocator.println("CREATORID:: " + creatorId());

		outLocator.println("PRODUCERNAME:: " + getProducerName());

		// Written as epoch milliseconds, the form setLocatorTag parses with Long.parseLong.
		Date dateCreation = dateCreation();
		if (dateCreation != null) {
			outLocator.println("DATECREATION:: " + String.valueOf(dateCreation.getTime()));
		}
		
		// Pixel type and depth format come from the pack and are written only when one exists; a
		// null format is written as UNDEFINED.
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
		// The DISPLAY block is optional; a file without it leaves the display defaults in place on
		// reading.
		if (bWithDisplayInfo) {
			writeDisplayInfos(outLocator);
		}
		
		{
			// Metadata go last, written by the metadata set itself.
			RvMetadataSet metadataSet = getMetadataSet();
			if (metadataSet != null) {
				metadataSet.write(outLocator);
			}
		}
	}
	
	/**
	 * With a pano pack the latitude limit is always written; the MSL layout keeps only that pack
	 * line. Rotation and grey-level lines follow for any station that gets image lines, even
	 * without a pack.
	 */
	private void writeImageInfos(PrintWriter outLocator, boolean forMSL) {
		RvPanoResourcePack pack = getPackPano();

		if (pack != null) {
			outLocator.println("LIMIT LATTITUDE:: " + pack.getLimitLattitude());
		
			if (!forMSL) {
			
				// Each dimension pair is written only when both width and height are non-zero.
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

		outLocator.println("IMAGE ROTATION:: " + imageDeltaRotation());
		outLocator.println("BWINTENSITY_MIN:: " + get_BWINTENSITY_MIN());
		outLocator.println("BWINTENSITY_MED:: " + get_BWINTENSITY_MED());
		outLocator.println("BWINTENSITY_MAX:: " + get_BWINTENSITY_MAX());
	}
	
	// Ecriture des variables d'affichage
	private void writeDisplayInfos(PrintWriter outLocator) {
		// readColorInLine, used on reading, expects each colour as three space-separated integers.
		if (outLocator != null) {
					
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
	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, String> getTagMap()
	{
		return m_tagMap;
	}
	public String getLocatorTag(final String name)
	{
		return this.m_tagMap.get(name);
	}
	/**
	 * Line number −1 marks a value coming from the cache, which only changes the error message.
	 */
	boolean setLocatorTag(final String tag, final String dataStr)
	{
		return this.setLocatorTag(tag, dataStr, -1);
	}
	/**
	 * Lines without a value are skipped and leave no entry in the tag map.
	 */
	private void setLocatorTag(final LocFileLine line)
	{
		if (!line.hasValue)
		{
			return;
		}
		final var tag = line.tag;
		final var dataStr = line.value;
		this.setLocatorTag(tag, dataStr, line.num);
	}
	/**
	 * Records the raw tag and value first, so the tag map keeps even values that fail to parse.
	 * The tag is matched case-insensitively; known tags update their field, any other becomes
	 * metadata with || turned into line breaks. A failure is logged with the file name and line,
	 * or as a cache error, and returns false; initialize ignores the result and goes on with the
	 * next tag.
	 */
	boolean setLocatorTag(final String tag, final String dataStr, final int line)
	{
		this.m_tagMap.put(tag, dataStr);
		try
		{
			switch (tag.toLowerCase())
			{
			case "id":
				this.setId(Integer.parseInt(dataStr));
				break;
			// The name is assigned directly, without setName's pano suffix and pseudo-path
			// updates.
			case "name":
				this.m_name = dataStr;
				break;
			// Source type, input file name and producer name are upper-cased before storing.
			case "infiletype":
				this.setSourceType(dataStr.toUpperCase());
				break;
			case "infilename":
				this.setInFileName(dataStr.toUpperCase());
				break;
			case "producername":
				this.setProducerName(dataStr.toUpperCase());
				break;
			case "calibrated":
				if (Integer.parseInt(dataStr) == 1)
				{
					this.m_bIsCalibrated = true;
				}
				else
				{
					this.m_bIsCalibrated = false;
				}
				break;
			case "versiondate":
				this.m_versiondate = VersionDate.fromString(dataStr);
				break;
			// The position is converted from real to motor form before it becomes the pose
			// translation.
			case "scanner position":
				final var pos = RvUtilParsing.parseVector3(dataStr);
				this.m_matDepthToData.setTranslation(RvTransformations.realToMotor(pos));
				break;
			// Each axis passes through realToMotor and is normalized, so a file axis of length 2
			// is stored at unit length; the X axis is also negated.
			case "scanner axis x":
				final var axisX = RvUtilParsing.parseVector3(dataStr);
				RvTransformations.realToMotor(axisX);
				axisX.normalize();
				axisX.scale(-1.0);
				RvMatrixTransformation.setAxisX(this.m_matDepthToData, axisX);
				break;
			// File axes Y and Z go crosswise into the depth matrix's Z and Y axes.
			case "scanner axis y":
				// the scanner's Y axis maps to the Z axis of the depth matrix
				final var axisY = RvUtilParsing.parseVector3(dataStr);
				RvTransformations.realToMotor(axisY);
				axisY.normalize();
				RvMatrixTransformation.setAxisZ(this.m_matDepthToData, axisY);
				break;
			case "scanner axis z":
				// the scanner's Z axis maps to the Y axis of the depth matrix
				final var axisZ = RvUtilParsing.parseVector3(dataStr);
				RvTransformations.realToMotor(axisZ);
				axisZ.normalize();
				RvMatrixTransformation.setAxisY(this.m_matDepthToData, axisZ);
				break;
			// These widths and heights are stored on the station; the pack reads its own
			// dimensions from the same lines in its initialize.
			case "width":
				this.m_theoricDepthBufferWidth = Integer.parseInt(dataStr);
				break;
			case "original width":
				this.m_originalImageWidth = Integer.parseInt(dataStr);
				break;
			case "original height":
				this.m_originalImageHeight = Integer.parseInt(dataStr);
				break;
			// The || markers written by writeLines become line breaks again.
			case "comments":
				this.setComments(dataStr.replace("||", "\n"));
				break;
			case "symbolform":
				this.symbolform = Integer.parseInt(dataStr);
				break;
			case "symbolsize":
				this.symbolsize = Integer.parseInt(dataStr);
				break;
			case "outlinesize":
				this.outlinesize = Integer.parseInt(dataStr);
				break;
			case "fontname":
				this.fontname = dataStr;
				break;
			case "fontsize":
				this.fontsize = Integer.parseInt(dataStr);
				break;
			case "frameform":
				this.frameform = Integer.parseInt(dataStr);
				break;
			case "frameoutlinesize":
				this.frameoutlinesize = Integer.parseInt(dataStr);
				break;
			case "gamma_correction":
				this.m_gammaCorrection = Double.parseDouble(dataStr);
				break;
			// Keeps the raw text in m_sSourceType, then applies the upper-cased station type,
			// which also runs setStationType's UHD id and pack updates.
			case "locator type":
				this.m_sSourceType = dataStr;
				this.setStationType(StationType.getTypeFromString(dataStr.toUpperCase()));
				break;
			case "fillcolor":
				this.fillcolor = this.readColorInLine(dataStr);
				break;
			case "outlinecolor":
				this.outlinecolor = this.readColorInLine(dataStr);
				break;
			case "framefillcolor":
				this.framefillcolor = this.readColorInLine(dataStr);
				break;
			case "frameoutlinecolor":
				this.frameoutlinecolor = this.readColorInLine(dataStr);
				break;
			case "bwintensity_min":
				this.m_BWINTENSITY_MIN = Integer.parseInt(dataStr);
				break;
			case "bwintensity_med":
				this.m_BWINTENSITY_MED = Integer.parseInt(dataStr);
				break;
			case "bwintensity_max":
				this.m_BWINTENSITY_MAX = Integer.parseInt(dataStr);
				break;
			// A backslash is appended so pointCloudSlicePrefix can concatenate the slice prefix
			// directly.
			case "point cloud directory":
				this.m_pointCloudDirectory = dataStr + "\\";
				break;
			case "cubemap directory":
				this.m_cubemapDirectory = dataStr;
				break;
			case "mask prefix":
				this.m_pointCloudMaskSlicePrefix = dataStr;
				break;
			case "point cloud prefix":
				this.m_pointCloudSlicePrefix = dataStr;
				break;
			case "format":
				this.m_pointCloudSliceFormat = dataStr;
				break;
			// Empty or non-numeric values are logged and read as 0.
			case "image rotation":
				double rot = 0.0;
				if (RvUtil.isNullOrEmpty(dataStr))
				{
					Rvlog.logger.error(RvUtil.fmt("RvLocator::getLocatorInfo: 'IMAGE ROTATION' is empty! (%s)", this.name()));
				}
				else if (!RvUtilParsing.isNumeric(dataStr))
				{
					Rvlog.logger.error(RvUtil.fmt("Locator %s has an 'IMAGE ROTATION' not numeric : '%s", this.name(), dataStr));
				}
				else
				{
					rot = RvUtilParsing.string2Number(dataStr, 0.0).doubleValue();
				}
				// The value is wrapped here and again inside setImageDeltaRotation, which leaves
				// it unchanged; false postpones the matrix rebuild to load's calcMatrices.
				this.setImageDeltaRotation(RvUtilGeom.positiveModulo(rot, 6.283185307179586), false);
				break;
			// Epoch milliseconds, as writeLines emits them.
			case "datecreation":
				this.m_dateCreation = new Date(Long.parseLong(dataStr));
				break;
			case "creatorid":
				this.m_creatorId = Integer.parseInt(dataStr);
				break;
			case "acquisition key":
				this.acquisitionKeys.add(dataStr);
				break;
			case "hyperlink":
				this.m_hyperPath = new HyperPath(dataStr, URI.class);
				break;
			// Only the text final, in any case, gives true; any other value gives false.
			case "georef":
				this.m_georefValue = dataStr.equalsIgnoreCase("final");
				break;
			// Presence alone sets the flag; the value is not looked at.
			case "spatial indexed":
				this.m_ProcessedinSpatialIndex = true;
				break;
			// Unknown tags become metadata under their raw tag text, so writeLines emits them
			// again through the metadata set.
			default:
				this.m_metadata.addMetadata(tag, dataStr.replace("||", "\n"));
				break;
			}
		}
		catch (final Exception e)
		{
			final Path path = this.getPathLocFile();
			if (line != -1)
			{
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} at line {1}", path.getFileName(), line));
			}
			else
			{
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} in cache file", path.getFileName()));
			}
			if (e instanceof NumberFormatException)
			{
				Rvlog.logger.error(MessageFormat.format(">>> {0} couldn''t be parsed as number", dataStr));
			}
			else
			{
				Rvlog.logger.error(Rvlog.toString(e));
			}
			Rvlog.logger.error(">>> continuing. but please solve.");
			return false;
		}
		return true;
	}
	/**
	 * Expects at least three space-separated integers, so 255 0 0 gives red; fewer parts,
	 * non-numbers or values outside 0 to 255 throw, which setLocatorTag logs and reports as false.
	 */
	private Color readColorInLine(final String dataStr)
	{
		final String[] dataSplit = dataStr.split(" ");
		final Color c = new Color(Integer.parseInt(dataSplit[0].trim()), Integer.parseInt(dataSplit[1].trim()), Integer.parseInt(dataSplit[2].trim()));
		return c;
	}
	/**
	 * Comments, calibration and acquisition keys are reset first, so values from an earlier read
	 * do not survive. With a cache map the tags come from it; otherwise the file must exist and,
	 * when encrypted, a project must be given to translate it. Missing files, unreadable files and
	 * content errors are reported to msgmgr when given and return false. After a successful read a
	 * project supplies the patch path, and null types fall back to UNDEFINED.
	 */
	private boolean readLocatorInfo(@Nullable final RvMessageManager msgmgr, final Map<String, String> cache, @Nullable final IRvProject project)
	{
		try
		{
			this.m_comments = "";
			this.m_bIsCalibrated = true;
			this.acquisitionKeys = new ArrayList<>();
			if (cache != null)
			{
				this.initialize(cache);
			}
			else
			{
				if (this.getPathLocFile() == null)
				{
					return false;
				}
				final File fileToLoad = this.getPathLocFile().toFile();
				if (!fileToLoad.exists())
				{
					if (msgmgr != null)
					{
						msgmgr.logMessage("LOCATOR_MISSING", this.getPathLocFile().toString());
					}
					else
					{
						Rvlog.logger.error("Cannot load missing locator file: " + this.getPathLocFile());
					}
					return false;
				}
				// An encrypted file can only be read through a project's translateStream, so
				// without a project the read stops here.
				if (project == null && RvLocator.EXT_LOCATORCRYPTED.isFileExtension(fileToLoad))
				{
					final String s = "Trying to read an encrypted file without a project: " + this.getPathLocFile().toString();
					if (msgmgr != null)
					{
						msgmgr.logMessage("LOCATOR_MISSING", s);
					}
					else
					{
						Rvlog.logger.error(s);
					}
					return false;
				}
				try (final InputStream fis = new FileInputStream(fileToLoad))
				{
					final Reader theReader = this.getDataReader(fis, project);
					final BufferedReader bufferedReader = new BufferedReader(theReader);
					final AtomicInteger linecounter = new AtomicInteger(0);
					// The lines are numbered through the shared counter as they are read, then
					// sorted with LocFileLine's ordering before being applied, so error messages
					// still show file line numbers.
					final LocFileLine[] theLines = bufferedReader.lines().map(LocFileLine.Factory(linecounter)).sorted().toArray(LocFileLine[]::new);
					this.initialize(theLines);
				}
				catch (final IOException ex)
				{
					if (msgmgr != null)
					{
						msgmgr.logMessage("LOCATOR_ERROR", this.getPathLocFile() + " (read of file impossible) ");
					}
					return false;
				}
				catch (final Exception ex2)
				{
					if (RvDebug.isDevelopmentEnvironment())
					{
						Rvlog.logger.error("RvLocator::getLocatorInfo => failed loading locator " + this.getPathLocFile());
						Rvlog.logger.error(Rvlog.toString(ex2));
					}
					if (msgmgr != null)
					{
						msgmgr.logMessage("LOCATOR_ERROR", this.getPathLocFile() + " (file content generate an error)");
					}
					return false;
				}
			}
			// Only a full RvProject supplies the demolition patch path; a plain IRvProject does
			// not.
			if (project instanceof RvProject)
			{
				this.setInfoFromProject((RvProject)project);
			}
			this.setPathAndTypes();
			return true;
		}
		catch (final Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}
	/**
	 * Points the pack's patch folder at the project's demolition campaign path.
	 */
	public void setInfoFromProject(@NotNull final RvProject project)
	{
		this.getPack().setPathPatches(project.getDemoCampPath());
	}
	/**
	 * Replaces a null station or source type with UNDEFINED.
	 */
	public void setPathAndTypes()
	{
		if (this.getStationType() == null)
		{
			Rvlog.logger.error("RvLocator::getLocatorInfo => failed to find locator type, using UNDEFINED.");
			this.setStationType(StationType.UNDEFINED);
		}
		if (this.getSourceType() == null)
		{
			this.setSourceType(LocSourceType.UNDEFINED);
		}
	}
	/**
	 * Station tags are applied before the pack initializes from the same data; each overload
	 * follows this order.
	 */
	private void initialize(final Map<String, String> mLines)
	{
		mLines.forEach(this::setLocatorTag);
		this.getOrCreatePack().initialize(mLines);
	}
	private void initialize(final LocFileLine[] aLines)
	{
		Stream.of(aLines).forEach(this::setLocatorTag);
		this.getOrCreatePack().initialize(aLines);
	}
	/**
	 * With a project the stream goes through its translateStream, which may throw
	 * RvCryptoException; either way the bytes are decoded with the platform's default charset.
	 */
	private Reader getDataReader(final InputStream stream, @Nullable final IRvProject project) throws RvCryptoException
	{
		return new InputStreamReader((project == null) ? stream : project.translateStream(stream));
	}
	// Rewrites the locator file with the given tag set, keeping the previous file as a .bak copy.
	public void Update_Locator_Tag(final String TagName, final String TagValue)
	{
		// Works line by line on the file text, so all other lines keep their exact original form.
		String line = "";
		final String locFilename = this.getPathLocFile().toString();
		final String FileExtension = FilenameUtils.getExtension(locFilename);
		// For /d/s.loc the base is /d/s, giving /d/s.tmp for the new content and /d/s.bak for the
		// previous file.
		final String FileName = FilenameUtils.removeExtension(locFilename);
		// Becomes true once the tag has been written; after that every remaining line is copied
		// unchanged.
		boolean is_Tagged = false;
		final String locatorEndSection = "-- LOCATOR END --";
		try
		{
			FileReader fileReader = new FileReader(locFilename);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			FileWriter outFile_locator = null;
			PrintWriter outLocator = null;
			try
			{
				outFile_locator = new FileWriter(FileName + ".tmp");
				outLocator = new PrintWriter(outFile_locator);
			}
			catch (final IOException e)
			{
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			try
			{
				if (outLocator == null)
				{
					throw new IOException("Cannot create " + FileName + ".tmp");
				}
				String[] tmpSplit;
				for (line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
				{
					if (is_Tagged)
					{
						outLocator.println(line);
					}
					else
					{
						// A line with :: is a tag line; its tag is compared case-insensitively,
						// and only the first match is replaced by TagName:: TagValue.
						tmpSplit = line.split("::");
						if (tmpSplit.length > 1)
						{
							final String tag = tmpSplit[0].toUpperCase();
							if (tag.equals(TagName.toUpperCase()))
							{
								is_Tagged = true;
								outLocator.println(TagName + ":: " + TagValue);
							}
							else
							{
								outLocator.println(line);
							}
						}
						else if (line.toUpperCase().equals(locatorEndSection))
						{
							// Without an earlier match, the tag is written just before the LOCATOR
							// END line.
							outLocator.println(TagName + ":: " + TagValue);
							is_Tagged = true;
							outLocator.println(locatorEndSection);
						}
						else
						{
							outLocator.println(line);
						}
					}
				}
				// Still untagged at end of file: the tag is appended as the last line; line is
				// already null here, so nothing else follows it.
				if (!is_Tagged)
				{
					outLocator.println(TagName + ":: " + TagValue);
					is_Tagged = true;
					while (line != null)
					{
						outLocator.println(line);
						line = bufferedReader.readLine();
					}
				}
			}
			finally
			{
				bufferedReader.close();
				fileReader.close();
				if (outLocator != null)
				{
					outLocator.close();
				}
			}
			bufferedReader = null;
			fileReader = null;
			// Any old backup is deleted, the original file becomes the backup, and the temporary
			// file takes the original name.
			final File backupfile = RvFileOpsWrapper.GetFile(FileName + ".bak");
			if (backupfile.exists())
			{
				backupfile.delete();
			}
			File inputfile = RvFileOpsWrapper.GetFile(FileName + "." + FileExtension);
			inputfile.renameTo(backupfile);
			File outputfile = RvFileOpsWrapper.GetFile(FileName + ".tmp");
			outputfile.renameTo(inputfile);
		}
		catch (final Exception ex)
		{
			// Failures are printed to standard error and shown in an error dialog; nothing is
			// returned to the caller.
			System.err.println(ex.getMessage());
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Erreur lors de la mise \ufffd jour du locator", JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Delegates with the data-to-depth matrix, so the direction is expected in the data frame.
	 */
	public Points.Point2d getSphericalCoordinates(final Vectors.Vector3d directionInDataSys, final double angleStart)
	{
		return RvLocatorHelper.getSphericalCoordinates(directionInDataSys, angleStart, this.m_matDataToDepth);
	}
	
	/**
	 * Turns the point into the unit direction from the centre, then into pixel coordinates on two
	 * grids of different sizes from the same spherical angles.
	 */
	public Pair<Points.Point2d, Points.Point2d> getPairCoordinates(Points.Point3d PinLocSys, int panoW, int panoH,
			int depthW, int depthH) {
		Vectors.Vector3d directionInLocSys = RvUtilGeom.vecteurUnitaire(getCenter(), PinLocSys);
		Points.Point2d sphericalCoords = getSphericalCoordinates(directionInLocSys, 0);

		Points.Point2d imageCoord = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoords, panoW, panoH);
		Points.Point2d depthBufferCoords = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoords, depthW, depthH);

		Pair<Points.Point2d, Points.Point2d> imageAndDepthCoordinates = new Pair<>(imageCoord, depthBufferCoords);
		return imageAndDepthCoordinates;
	}

	/**
	 * The overloads copy the input and convert the copy, leaving the argument unchanged.
	 */
	public Points.Point3d getRelativeCoordinates(Points.Point3d absoluteCoord) {
		return getRelativeCoordinates(absoluteCoord.x, absoluteCoord.y, absoluteCoord.z);
	}

	public Points.Point3f getRelativeCoordinates(Points.Point3f absoluteCoord) {
		Points.Point3f relativeCoord = new Points.Point3f(absoluteCoord.x, absoluteCoord.y, absoluteCoord.z);
		toRelativeCoordinates(relativeCoord);
		return relativeCoord;
	}

	public Points.Point3d getRelativeCoordinates(double absoluteX, double absoluteY, double absoluteZ) {
		Points.Point3d relativeCoord = new Points.Point3d(absoluteX, absoluteY, absoluteZ);
		toRelativeCoordinates(relativeCoord);
		return relativeCoord;
	}

	/**
	 * Subtracts the centre, applies only the 3×3 rotation part of m_matDataToDepth, then flips and
	 * swaps, so a local (1, 2, 3) is stored as (−1, 3, 2). The argument is changed in place.
	 */
	public void toRelativeCoordinates(Points.Point3d absoluteCoordToRelativeCoord) {
		Points.Point3d p = getCenter();

		double globalVx = absoluteCoordToRelativeCoord.x - p.x;
		double globalVy = absoluteCoordToRelativeCoord.y - p.y;
		double globalVz = absoluteCoordToRelativeCoord.z - p.z;
		
		double localVx =  m_matDataToDepth.m00 * globalVx + m_matDataToDepth.m01 * globalVy
				+ m_matDataToDepth.m02 * globalVz;
		double localVy =  m_matDataToDepth.m10 * globalVx + m_matDataToDepth.m11 * globalVy
				+ m_matDataToDepth.m12 * globalVz;
		double localVz =  m_matDataToDepth.m20 * globalVx + m_matDataToDepth.m21 * globalVy
				+ m_matDataToDepth.m22 * globalVz;
		
		// passage en coordoonées projective OpenGL
		// en `local` ou autre, x est inversé, y et z permutés.
		
		absoluteCoordToRelativeCoord.set(-localVx, localVz, localVy);
	}

	/**
	 * Same steps as the double overload, computed in double and cast to float only at the end.
	 */
	public void toRelativeCoordinates(Points.Point3f absoluteCoordToRelativeCoord) 
	{
		Points.Point3d p = getCenter();

		double globalVx = absoluteCoordToRelativeCoord.x - p.x;
		double globalVy = absoluteCoordToRelativeCoord.y - p.y;
		double globalVz = absoluteCoordToRelativeCoord.z - p.z;
		
		double localVx =  m_matDataToDepth.m00 * globalVx + m_matDataToDepth.m01 * globalVy
				+ m_matDataToDepth.m02 * globalVz;
		double localVy =  m_matDataToDepth.m10 * globalVx + m_matDataToDepth.m11 * globalVy
				+ m_matDataToDepth.m12 * globalVz;
		double localVz =  m_matDataToDepth.m20 * globalVx + m_matDataToDepth.m21 * globalVy
				+ m_matDataToDepth.m22 * globalVz;
		

		// passage en coordoonées projective OpenGL
		// en `local` ou autre, x est inversé, y et z permutés.
		
		absoluteCoordToRelativeCoord.set(-(float) localVx, (float) localVz, (float) localVy);
	}

	/**
	 * Inverse of toRelativeCoordinates: (−1, 3, 2) becomes local (1, 2, 3), then the rotation part
	 * of m_matDepthToData is applied and the centre added. The rotation part of m_matDataToDepth
	 * is the inverse of this one, since one matrix is the inverse of the other, so the two
	 * conversions round-trip.
	 */
	public void toAbsoluteCoordinates(Points.Point3d relativeCoordToAbsoluteCoord) {
		
		// passage de coordoonées projective OpenGL
		// en `local` ou autre, x est inversé, y et z permutés.
		double localVx = -relativeCoordToAbsoluteCoord.x;
		double localVy = relativeCoordToAbsoluteCoord.z;
		double localVz = relativeCoordToAbsoluteCoord.y;
		
		Points.Point3d p = getCenter();
		relativeCoordToAbsoluteCoord.x = m_matDepthToData.m00 * localVx + m_matDepthToData.m01 * localVy
				+ m_matDepthToData.m02 * localVz + p.x;
		relativeCoordToAbsoluteCoord.y = m_matDepthToData.m10 * localVx + m_matDepthToData.m11 * localVy
				+ m_matDepthToData.m12 * localVz + p.y;
		relativeCoordToAbsoluteCoord.z = m_matDepthToData.m20 * localVx + m_matDepthToData.m21 * localVy
				+ m_matDepthToData.m22 * localVz + p.z;
	}

	public void toAbsoluteCoordinates(Points.Point3f relativeCoordToAbsoluteCoord) {
		
		// passage en coordoonées projective OpenGL
		// en `local` ou autre, x est inversé, y et z permutés.
		float localVx = -relativeCoordToAbsoluteCoord.x;
		float localVy = relativeCoordToAbsoluteCoord.z;
		float localVz = relativeCoordToAbsoluteCoord.y;
		
		Points.Point3d p = getCenter();
		relativeCoordToAbsoluteCoord.x = (float) (m_matDepthToData.m00 * localVx
				+ m_matDepthToData.m01 * localVy + m_matDepthToData.m02 * localVz + p.x);
		relativeCoordToAbsoluteCoord.y = (float) (m_matDepthToData.m10 * localVx
				+ m_matDepthToData.m11 * localVy + m_matDepthToData.m12 * localVz + p.y);
		relativeCoordToAbsoluteCoord.z = (float) (m_matDepthToData.m20 * localVx
				+ m_matDepthToData.m21 * localVy + m_matDepthToData.m22 * localVz + p.z);
	}

	public boolean hasImage() {
		return getPack().hasImage();
	}

	/**
	 * Needs a valid id unless the station is UHD, plus a non-empty name and file path.
	 */
	public boolean isValid() {
		if ((!hasValidID()) && (!isUHD())) {
			return false;
		}
		if (RvUtil.isNullOrEmpty(name()) || RvUtil.isNullOrEmpty(getPathLocFile())) {
			return false;
		}
		return true;
	}

	/**
	 * UHD stations never report a depth buffer, whatever their pack holds; without a pack the
	 * answer is false.
	 */
	public boolean hasDepthBuffer() {
		if(isUHD())
			return false;
		return getPack() != null ? getPack().hasDepthBuffer() : false;
	}

	/**
	 * Returns the high-resolution partner only when asked for and linked; otherwise the given
	 * station, which may be null.
	 */
	public static RvLocator getAppropriateVersion(RvLocator locator, boolean bTakeHighResoVersionIfExists) {
		RvLocator usedlocator = locator;
		if ((bTakeHighResoVersionIfExists) && (locator != null) && (locator.getHighResoVersion() != null)) {
			usedlocator = locator.getHighResoVersion();
		}

		return usedlocator;
	}

	/**
	 * Only UHD stations with a pano pack get coordinates; others return null.
	 */
	public Points.Point2d getUHDPanoramicImageCoordinates(Vectors.Vector3d directionInDataSystem) {
		if (!isUHD())
			return null;

		int imageMarginToConsider = 0;
		final RvPanoResourcePack packPano = getPackPano();
		if(packPano == null) {
			Rvlog.logger.error("Only supports pano!");
			return null;
		}else {
			// Usable width is each block's size minus a margin on both sides, times the column
			// count: a margin of 2 and 10 columns give (block size − 4) × 10. The direction is
			// taken into the image frame first, so the image rotation applies.
			int imageWidthIncludingMargin = (RvPanoResourcePack.UHD_IMAGE_BLOCK_SIZE - 2 * packPano.imageMargin()) * packPano.getNumCols();
			Vectors.Vector3d relativeDirection = fromDataToImageSystem(directionInDataSystem);
			return RvUtilPano.getPanoramicImageCoordinates_local(relativeDirection, imageMarginToConsider,
					imageWidthIncludingMargin);
		}
	}

	private Vectors.Vector3d fromDataToImageSystem(Vectors.Vector3d absoluteDirection) {
		Vectors.Vector3d relativeDirection = new Vectors.Vector3d(absoluteDirection);
		Matrices.Mat4d transformInvert = matDataToImage();
		transformInvert.transform(relativeDirection);
		return relativeDirection;
	}

	/**
	 * Data-to-common times image-to-data; without a project the first factor passed to prod is
	 * null.
	 */
	public Matrices.Mat4d getMatImageToCommon() {
		Matrices.Mat4d matDataToCommon = getRelatedProject() != null
				? getRelatedProject().getMatDataToCommon(false) : null;
		Matrices.Mat4d matImageToCommon = RvMatrixTransformation.prod(new Matrices.Mat4d[]{matDataToCommon,
				this.matImageToData()});
		return matImageToCommon;
	}

	/**
	 * Margin 0 for UHD stations and for stations without a pano pack, the latter also logged;
	 * otherwise the pack's margin.
	 */
	public int getFullResoImageMargin() {
		int imageMarginToConsider = 0;
		if(isUHD()) {
			imageMarginToConsider = 0;
		}else {
			final RvPanoResourcePack packPano = getPackPano();
			if(packPano == null) {
				Rvlog.logger.error("Only supports pano!");
			}else {
				imageMarginToConsider = packPano.imageMargin();
			}
		}
		return imageMarginToConsider;
	}


	public Points.Point2d panoramicImageCoordinates2sphericalCoordinates_getScanImageSizeFromDisk(int iCol, int iRow) {
		int imageMarginToConsider = this.getFullResoImageMargin();
		int imageWidthIncludingMargin = getPack().getFullResoImageWidth();
		// on considere qu'il n'a pas de marge en vertical !!!
		int W = imageWidthIncludingMargin - 2 * imageMarginToConsider;
		// Width W excludes both side margins and height is W / 2. Azimuth runs right to left,
		// theta = (W − 1 − x)·2π/W, and elevation phi = π(0.5 − y/H), on the margin-free x and y.
		// With W = 1000 and H = 500, x = 999 gives theta 0 and y = 250 gives phi 0.
		int H = W / 2;
		Points.Point2d pixCoordsNoMargin = RvUtilPano.srcColRow2destColRowDouble_Panoramic(iCol, iRow,
				imageMarginToConsider, imageWidthIncludingMargin, 0, W);
		// azimut (horizontal)
		double theta = (W - 1 - pixCoordsNoMargin.x) * 2 * Math.PI / W;
		// elevation (vertical)
		double phi = Math.PI * (0.5 - pixCoordsNoMargin.y / H);
		Points.Point2d sphericalCoords = new Points.Point2d(theta, phi);
		return sphericalCoords;
	}
	
	
	
	
	/**
	 * Resets name, slice prefix, metadata, version and point cloud folder.
	 */
	public final void setDefaults(@NotNull String sName) {
		m_name = sName;
		m_pointCloudSlicePrefix = sName;
		m_metadata = new RvMetadataSet();
		m_versiondate = VersionDate.DEFAULT;
		m_pointCloudDirectory = "PCS";
		
		// In a constructor there is no pack yet when this runs, so the block is skipped and the
		// pack created by getOrCreatePack below keeps its own defaults; on an existing pano
		// station the block updates the pack.
		final RvPanoResourcePack packPano = getPackPano();
		if(packPano != null) {
			packPano.setSliceImageDirs(sName, "IMG");
			packPano.setSuffix();
			packPano.setImageBlockMode("FROM RAM");
		}
		getOrCreatePack();
	}
	
	/**
	 * highres picks ORIG dimensions, otherwise the dezoomed Z dimensions; UHD stations report only
	 * Z_RES_COLOR as ready.
	 */
	public boolean isImageReady(LocImageType type, boolean highres) {
		return isImageReady(type.setDim(highres ? CanvasDimensions.ORIG : CanvasDimensions.Z));
	}
	
	public boolean isImageReady(LocImageType type) {
		if (isUHD() && type != LocImageType.Z_RES_COLOR)
			return false;
		return getPack().isTypeReady(type);
	}

	public boolean imageExists(LocImageType type, boolean highres) {
		return imageExists(type.setDim(highres ? CanvasDimensions.ORIG : CanvasDimensions.Z));
	}
	/**
	 * Same UHD restriction as isImageReady, but asks whether the type exists rather than whether
	 * it is loaded.
	 */
	public boolean imageExists(LocImageType type) {
		if (isUHD() && type != LocImageType.Z_RES_COLOR)
			return false;
		return getPack().typeExists(type);
	}

	public String getAcquisitionKey() {
		return m_acquisitionKey;
	}

	public void setAcquisitionKey(String value) {
		if (m_acquisitionKey != value) {
			m_acquisitionKey = value;
		}
	}

	@Deprecated
	public void applyOperation(final CacheOperation operation,
			final LocImageType... types) {
		getPack().applyOperation(operation, types);
	}
	public void applyAll(final CacheOperation operation) {
		getPack().applyAll(operation);
	}
	

	public void deleteAll() {
		final RvLocatorResourcePack pack = getPack();
		if (pack != null) {
			pack.freeAll();
		}
	}

	public Stream<LocatorSourceDescriptor> streamResources() {
		return getPack().streamResourceDescriptors();
	}

	public String inspect() {
		return name() + ": " + getPack().inspect();
	}

	/**
	 * Unknown owners are ignored. Removing the last owner applies FREE to the whole pack; while
	 * others remain, the resources stay held.
	 */
	public synchronized void freeFrom(IOwner owner) {
		if (!m_ownersLocator.contains(owner)) {
			return;
		} else {
			m_ownersLocator.remove(owner);
			if (m_ownersLocator.isEmpty()) {
				applyAll(CacheOperation.FREE);
			}
		}
	}
	
	
	/**
	 * Applies OWN to every resource on each call, also when the owner was already registered.
	 */
	public synchronized void addOwner(IOwner owner) {
		m_ownersLocator.add(owner);
		applyAll(CacheOperation.OWN);
	}
	
	@Override
	public String toString() {
		return String.format("%s Locator \"%s\" [%d] ", getStationType(), name(), id()) + getPathLocFile();
	}

	/**
	 * Matches its own name or either partner's name; null never matches.
	 */
	public boolean isNamed(String sName) {
		if (sName == null) {
			return false;
		} else if (sName.equals(m_name)) {
			return true;
		} else if (m_standardVersion != null && m_standardVersion.name().equals(sName)) {
			return true;
		} else if (m_highResoVersion != null && m_highResoVersion.name().equals(sName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same class plus equivalentOrPartner with high-resolution differences ignored, so a station
	 * equals its linked partner although their id and name differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || getClass() != obj.getClass()) {
			return false;
		} else {
			return equivalentOrPartner((RvLocator) obj);
		}
	}

	public boolean equivalentOrPartner(RvLocator other) {
		return equivalentOrPartner(other, true);
	}

	/**
	 * Same id and name always count. Otherwise a link through a standard version counts only when
	 * ignoreHighResDif is true. For an UHD station U linked to standard S, S compared with U finds
	 * U's standard equal to S and returns ignoreHighResDif; two UHD stations sharing one standard
	 * are matched by the last test.
	 */
	public boolean equivalentOrPartner(RvLocator other, boolean ignoreHighResDif) {

		if (other == null)
			return false;

		// on compare en prioritre entre memes resos
		if (equivalentID(other))
			return true;

		if (equivalentID(other.m_standardVersion))
			return ignoreHighResDif;

		if (other.equivalentID(m_standardVersion))
			return ignoreHighResDif;

		if ((m_standardVersion != null) && m_standardVersion.equivalentID(other.m_standardVersion))
			return ignoreHighResDif;

		return false;
	}

	/**
	 * Two stations match when both id and name are equal; null never matches.
	 */
	public boolean equivalentID(RvLocator other) {
		if (other == null) {
			return false;
		}

		if (RvUtil.equalityCheck(id(), other.id()) && RvUtil.equalityCheck(m_name, other.m_name)) {
			return true;
		}

		return false;
	}

	/**
	 * Adds document id, pose, site node, creation date, station type, georef flag and source type
	 * to the id and name check; file path, metadata and pack are left to equivalentTo.
	 */
	public boolean equivalentContentTo(RvLocator other) {
		if (!equivalentID(other)) {
			return false;
		}

		if (!RvUtil.equalityCheck(m_docId, other.m_docId)) {
			return false;
		}

		if (!RvUtil.equalityCheck(m_matDepthToData, other.m_matDepthToData)) {
			return false;
		}
		if (!RvUtil.equalityCheck(m_siteStructurePov, other.m_siteStructurePov)) {
			return false;
		}
		if (!RvUtil.equalityCheck(m_dateCreation, other.m_dateCreation)) {
			return false;
		}
		if (!RvUtil.equalityCheck(getStationType(), other.getStationType())) {
			return false;
		}
		if (!RvUtil.equalityCheck(m_georefValue, other.m_georefValue)) {
			return false;
		}

		if (!RvUtil.equalityCheck(getSourceType(), other.getSourceType())) {
			return false;
		}
		return true;
	}

	/**
	 * Full comparison: equivalentContentTo plus file path, metadata and pack.
	 */
	public boolean equivalentTo(RvLocator other) {
		if (!equivalentContentTo(other)) {
			return false;
		}

		if (!RvUtil.equalityCheck(getPathLocFile(), other.getPathLocFile())) {
			return false;
		}

		if (!RvUtil.equalityCheck(m_metadata, other.m_metadata)) {
			return false;
		}

		if (!RvUtil.equalityCheck(getPack(), other.getPack())) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// equals also matches partner versions with another id and name, so equal locators share
		// no field; a constant keeps the hash consistent with equals.
		return RvLocator.class.hashCode();
	}

	/**
	 * The old key is removed only if it still maps to this station, so another station registered
	 * under the same id keeps its entry.
	 */
	public void setDocId(String attribute) {
		s_map.remove(m_docId, this);
		m_docId = attribute;
		s_map.put(m_docId, this);
	}

	public String getDocId() {
		return m_docId;
	}

	public static RvLocator GetBydocId(String docId) {
		return s_map.get(docId);
	}

	/**
	 * Uses the item's fast approximate distance to the station centre; a distance equal to fRadius
	 * does not touch.
	 */
	public boolean isTouching(RvDEItem item, float fRadius) {
		if(item.distanceToApproxFast(this.position(), getRelatedProject()) < fRadius)
			return true;
		return false;
	}

	
	/**
	 * Builds a task that asks for an empty export folder, forces the DEMO_HQ_FLATTEN projection,
	 * runs the demolition while the demo is dirty, and then copies the locator folder and the
	 * patched IMG folder. Cancelling the folder choice, or a folder that cannot be emptied, ends
	 * the task before the projection is forced.
	 */
	public Runnable getRunnableDemoExport(final JFrame parent) {
		return () -> {

			final RvDemoManager hDemoMan = RvDemoManager.getInstance();
			Path pathDest = RvFileChooser.browseForFolder("Choose export path", null, parent);
			if (pathDest == null)
				return;

			if (!RvUtilFile.ensureEmptyDirectory(pathDest, true)) {
				return;
			}

			// Coming from another projection marks the demo dirty, so patches made in another mode
			// are recomputed in flatten mode.
			if(hDemoMan.getActiveCampProjType() != RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN)
				setDirtyDemo();

			hDemoMan.setProjectionTypeOverride(RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN);

			AtomicBoolean bSave = new AtomicBoolean(false);
			CompletableFuture<errorCodes> cf;
			// The station itself is the busy identifier for this run; a clean demo skips straight
			// to copying.
			if (isDirtyDemo()) {
				cf = runDemolition(this, "Special Export");
			} else {
				bSave.set(true);
				cf = CompletableFuture.completedFuture(errorCodes.SUCCESS);
			}

			// Runs on the common pool after the demolition; the projection override is cleared
			// whatever the outcome, before any copying.
			cf.thenAcceptAsync(e -> {
				if (e != errorCodes.SUCCESS) {
					bSave.set(false);
				} else {
					bSave.set(!isDirtyDemo()); // si encore dirty, pb de copie => ne pas sauver!
				}

				hDemoMan.clearProjectionOverride();

				if (bSave.get()) {
					RvPanoResourcePack packPano = getPackPano();
					if(packPano == null) {
						Rvlog.logger.error("Invalid resource pack for locator "+this.name());
						return;
					}
					
					Path pathImgSource = packPano.getUserLocIMG(RvDemolisher.PATCH_SUBDIR);
					Path pathLocSource = getPathLocFile().getParent();

					if (!RvUtilFile.copyFolder(pathLocSource.toFile(), pathDest.toFile(), false)) {
						bSave.set(false);
					}
					if (bSave.get() && !RvUtilFile.copyFolder(pathImgSource.toFile(), pathDest.resolve("IMG").toFile(), false)) {
						bSave.set(false);
					}

				}
				if (!bSave.get()) {
					JOptionPane.showMessageDialog(parent, String.format("Failed to save demolition to:%n%s", pathDest),
							"Export Station", JOptionPane.ERROR_MESSAGE);
				} else {

					int iRes = JOptionPane.showOptionDialog(parent, RvTranslation.getString("RvElementGCFrame.ttc.exportLocDone", pathDest)
							+ RvTranslation.getString("RvElementGCFrame.ttc.openFolder"), "Export Station",
							JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
					if (iRes == JOptionPane.YES_OPTION) {
						HyperPath.open(pathDest);
					}

				}
			});
		};
	}

	/**
	 * Preparation runs on the caller's thread and a failing code returns at once. The work then
	 * runs on the common pool; an exception is reported to the progress notification, logged,
	 * frees the manager's busy state and becomes EXCEPTION.
	 */
	public CompletableFuture<errorCodes> runDemolition(final Object uniqueIdentifier, final String sTitle) 
	{
		final errorCodes codePrep = prepareDemo();
		if (codePrep != errorCodes.SUCCESS) {
			return CompletableFuture.completedFuture(codePrep);
		}

		// The follow-up step runs for both normal and exceptional results.
		return CompletableFuture.supplyAsync(() -> doDemolitionNow(uniqueIdentifier, sTitle))
				.exceptionally(t -> {
					final RvDemoManager hDemoMan = RvDemoManager.getInstance();
					hDemoMan.getProgressBarNotif().addError(t.getMessage() + "\n\tSee logs for details.");
					Rvlog.logger.error(Rvlog.toString(t));
					RvDemoManager.getInstance().freeBusy();
					return errorCodes.EXCEPTION;
				})
				.thenApplyAsync(codeRun -> {
					if (RvDemoManager.getInstance().getBusyIdentifier() == uniqueIdentifier) {
						RvDemoManager.getInstance().freeBusy();
					}
					// onTaskCompleted runs only on SUCCESS, and freeBusy runs only while this
					// call's identifier still holds the manager, never for another task's flag.
					if (codeRun == errorCodes.SUCCESS) {
						RvDemoManager.getInstance().onTaskCompleted();
					}
					return codeRun;
				});

	}

	public boolean hasDemoInfo() {
		if( getPack().getDemoInfo() != null )
			return true;
		return false;
	}

    /**
     * Pairs a key index with a raw value, for writeToCache entries whose value is not in the
     * shared value list.
     */
    private static class IntString {

        final int key;
        final String value;

        public IntString(int k, String val) {
            key = k;
            value = val;
        }
    }
	
	
	

	
	
	
        
        /**
         * Existing demolition info means SUCCESS at once. Without loaded octrees nothing can be
         * projected, so UNPREPARED is returned. An empty container list aborts the manager, clears
         * this station's patches and hides the progress, still with SUCCESS but without creating
         * info, so doDemolitionNow later returns SKIPPED. Otherwise the info is created.
         */
        public errorCodes prepareDemo() {
            if (hasDemoInfo())
                return errorCodes.SUCCESS;

            RvDemoManager hDemoMan         = RvDemoManager.getInstance();
            RvProjectManager projectManager = RvProjectManager.getCurrent();

            boolean hasLoadedOctrees = projectManager.hasPointCloudOctrees(true);
            if (!hasLoadedOctrees) {
                Rvlog.logger.error("prepareDemo: octree not loaded for projection!");
                return errorCodes.UNPREPARED;
            }
            
            if (RvUtil.isNullOrEmpty(hDemoMan.getContList())) {
                hDemoMan.abort();
                this.getPack().clearPatches(true);
                hDemoMan.hideProgressNotif();
                return errorCodes.SUCCESS;
            }

            if (getPack().getDemoInfo() == null)
                getPack().createDemoInfo();

            return errorCodes.SUCCESS;
        }
        
        
        /**
         * A non-SUCCESS check aborts a running task, hides shader patches and returns that code.
         * Otherwise the manager's busy flag is taken for uniqueIdentifier, and SKIPPED is returned
         * when it is already held.
         */
        public errorCodes doDemolitionNow(Object uniqueIdentifier, String sTitle) {
            RvDemoManager   hDemoMan    = RvDemoManager.getInstance();

            errorCodes code = isDemoRequested();
            if (code != errorCodes.SUCCESS) {
                if (hDemoMan.isBusy()) { 
                    hDemoMan.setBusyIfNot(true, true, this);
                    hDemoMan.abort();
                }
                
                RvPanoResourcePack pack = getPackPano();
                if (pack != null)
                    pack.showShaderPatches(false);
            
                return code;
            }

            if (!hDemoMan.setBusyIfNot(true, true, uniqueIdentifier)) {
                 Rvlog.logger.error("Octree projection requested, but OCL is already performing a task!");
                 return errorCodes.SKIPPED;
            }

            IRvNotifProgress notif = hDemoMan.getDemoProgressNotif(name()+" "+hDemoMan.getActiveCampProjType().getTitle() + sTitle);
            notif.accept(1f, "Loading image...");
            
            // A missing colour and grey image fails with UNPREPARED and leaves releasing the busy
            // flag to runDemolition's follow-up step.
            LocImageType typeImage = getPack().getFirstType(LocImageType.HIGH_RES_COLOR, LocImageType.HIGH_RES_BW);
            if (typeImage == null) {
                notif.addError("The scanorama is missing color/gray image: "+name());
                notif.fail("Missing image/depth.");
                return errorCodes.UNPREPARED;
            }

            notif.accept(5f, "Loading depth...");
            
            errorCodes exitCode = getPack().doDemolitionNow(notif);
            
            // A run that finishes while the manager is aborting counts as ABORT; the busy flag is
            // freed either way.
            if (hDemoMan.isAborting() && exitCode == errorCodes.SUCCESS)
                exitCode = errorCodes.ABORT;
            hDemoMan.freeBusy();

            return exitCode;
        }
        
        
        /**
         * SKIPPED without demolition info or under the DISABLED projection, UNPREPARED without a
         * size limit or a depth buffer. Zero density or no touching volume clears existing patches
         * and returns SUCCESS, so the caller proceeds, or SKIPPED when there were no patches.
         * Otherwise SUCCESS when no temporary patches exist yet; existing patches mark the demo
         * clean and return SKIPPED.
         */
        private errorCodes isDemoRequested() {
            RvDemoManager hDemoMan = RvDemoManager.getInstance();
            
            if (this.getPack().getDemoInfo() == null)
                return errorCodes.SKIPPED;

            CanvasDimensions dim = hDemoMan.demoSizeLimit();
            if ((dim != null) && hasDepthBuffer()) {

                RvDemoManager.OctreeProjectionType projType  = hDemoMan.getActiveCampProjType();
                if (projType == RvDemoManager.OctreeProjectionType.DISABLED)
                    return errorCodes.SKIPPED;
                
                RvOCLDrawParams hDrawParams = hDemoMan.getDrawParams(projType);
                    
                
                errorCodes bResult = errorCodes.SKIPPED;

                boolean bHasPatches  = hasTempPatchesOnDisk();
                boolean bTouches = getPack().getDemoInfo().touchesAnyVols();
               
                if ((hDrawParams.getDensity() <= 0.0f) || !bTouches) {
                    Rvlog.logger.info("Octree projection was skipped because no points were requested or no volumes were nearby.");
                    if (bHasPatches) {
                        getPack().clearPatches(true);
                        bResult = errorCodes.SUCCESS;
                    }
                    return bResult;
                }

                if (!bHasPatches) {
                    bResult = errorCodes.SUCCESS;
                } else {
                    setCleanDemo();
                }
                
                return bResult;
            }
                
            return errorCodes.UNPREPARED;
        }
        
        
        /**
         * Only in DEMO_HQ_FLATTEN mode are patched images flattened after a successful run; a
         * failed flatten becomes ABORT while the manager is aborting, FLATTEN otherwise.
         */
        public errorCodes onFinishedProjection(errorCodes exitCode) {
            if (exitCode != errorCodes.SUCCESS)
                return exitCode;
            
            if (RvDemoManager.getInstance().getActiveCampProjType() == RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN) {
                if (!flattenPatchedImages()) {
                    exitCode = RvDemoManager.getInstance().isAborting() ? errorCodes.ABORT : errorCodes.FLATTEN;
                }
            }
            
            return exitCode;
            
        }
        
        
        /**
         * False when there is no demolition info.
         */
        public boolean updateCollisionInfo() {
            Optional<RvDemolisher> maybeInfo = Optional.ofNullable(this.getPack().getDemoInfo());
            Optional<Boolean> doCollisions = maybeInfo.map( RvDemolisher::doCollisions );
            return doCollisions.orElse(false);
        }
        
        

        
        
        /**
         * Empty ARGB image 512 pixels tall per latitude subdivision and twice as wide: 2
         * subdivisions give 2048 × 1024.
         */
        public static BufferedImage createDefaultImage(int nbSubdivLat) {
            int h = nbSubdivLat * 512;
            int w = h * 2;
            return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }
        
        
        /**
         * Stations that may not be deleted report success without change. Otherwise the station is
         * detached from selection, site node, areas and panels and its resources are flushed
         * before the folder is removed.
         */
        public boolean deleteSelfFromDisk() {
            if (!isDeletableFromDisk())
                return true;

            
            RvSelectionManager.getCurrent().deselectSiteStructurePov(siteStructurePov());
            
            m_siteStructurePov = null;
            m_attachedSiteLocalAreas.clear();
            m_activePovPanels.clear();
            
            applyAll(CacheOperation.FLUSH);
            
            Path pathRootDir = this.getPathRootDir();
            // Without a root folder there is nothing to delete, and the result is whether the
            // station is incomplete.
            if (RvUtil.isNullOrEmpty(pathRootDir))
                return isIncomplete();
                
            File pathToDelete = pathRootDir.toFile();
            Exception ex = null;
            // Up to three attempts, each after a 200 ms pause; the first success returns true, and
            // only the last error is logged.
            for(int i=0; i<3; i++) {
                try {
                    Thread.sleep(200);
                    FileUtils.deleteDirectory(pathRootDir.toFile());
                    FileUtils.deleteDirectory(pathToDelete);
                        
                    Rvlog.logger.debug("Deleted locator " + getName() + " at " + pathRootDir);
                    return true;
                } catch(Exception e) {
                    ex = e;
                }
            }

            Rvlog.logger.error("Failed to delete locator folder " + getName() + " at " + getPathRootDir());
            Rvlog.logger.error(Rvlog.toString(ex));
            return false;
        }

        public boolean hasTempPatchesOnDisk() {
            return getPack().hasTempPatchesOnDisk();
        }
        
        private void deletePatchResources() {
            getPack().deletePatchResources();
        }
        
        
        public CompletableFuture<Boolean>  loadPatchesFromFolder() {
            return getPack().loadPatchesFromFolder();
        }
	
		
	@Override
	public void cleanBufferedData() {
		
	}

	/**
	 * Stations have no acquisition key, octree or visiting mode; their points come from the depth
	 * buffer through getSpatialIndexingRecords and getPickedPoint.
	 */
	@Override
	public String acquisitionKey() {
		return null;
	}

	@Override
	public boolean isVisitingModeAvailable() {
		return false;
	}

        
        
	@Override
	public RvPointCloudOctree getOctree() {
		return null;
	}
	

    /**
     * Adds the depth-buffer points inside the given volumes to recordsInside; nothing is added
     * without inside volumes, a pano pack or a depth buffer available now.
     */
    @Override
    public void getSpatialIndexingRecords(List<RegionContainer> insideVolumes,
                                          List<RegionContainer> outsideVolumes, 
										  List<IRvSpatialIndexingRecord> recordsInside,
                                          boolean bFilteredWithMask,
									      int filterMask,
										  Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
										  int granularity)
	{
		if (RvUtil.isNullOrEmpty(insideVolumes))
			return;

		RvPanoResourcePack packPano = getPackPano();
		if (packPano == null) {
			Rvlog.logger.error("Only supports pano!");
			return;
		}

		RvDepthBufferPano db = packPano.getBestDepthBufferNow(false);
		if (db == null) {
			Rvlog.logger.debug("Depth buffer non disponible!");
			return;
		}
        

		// Colour comes from the colour image when loaded, else from the grey one, else none.
		ImageResource colorBuffer = packPano.getResource(LocImageType.HIGH_RES_COLOR);
		BufferedImage srcImgBuffer = colorBuffer.getIfReady();
		if (srcImgBuffer == null) {
			ImageResource intensityBuffer = packPano.getResource(LocImageType.HIGH_RES_BW);
			srcImgBuffer = intensityBuffer.getIfReady();
		}

		// Point quality follows the app's current request, or STANDARD without an app state;
		// granularity is the search resolution.
		IRvPointQualityFilter pointQualityFilter = (appState() != null) ? appState().getCurrentRequestedPointQuality() : RvDepthBuffer.DepthBufferPointQuality.STANDARD;
		int searchResolution = granularity;

		List<IRvSpatialIndexingRecord> records = 
			db.getPointsInsideGeometry(srcImgBuffer, 
		                               packPano.imageMargin(), 
									   null, 
									   matDepthToData(), 
		                               insideVolumes, 
									   outsideVolumes, 
									   searchResolution, 
									   pointQualityFilter, 
									   getRelatedProject());

		if (!RvUtil.isNullOrEmpty(records))
			recordsInside.addAll(records);
	}

	
	/**
	 * Answers only for this station and only when the eye lies within 0.1 of its centre; a pick
	 * from anywhere else logs an error and returns null.
	 */
	@Override
	public IRvSpatialIndexingRecord getPickedPoint(Points.Point3d eye,
			Vectors.Vector3d direction, 
			double distanceToPivotMin, double distanceToPivotMax,
			float neighborhoodRadiusAt1meterRange,
			boolean bFilteredWithMask, int filterMask,
			int pickShape, RvLocator locator, boolean bOnlyDisplayedNodes,
			List<RegionContainer> insideVolumes,
			IRvRegion.IntersectMode intersectMode, 
			List<RegionContainer> outsideVolumes,
			Predicate<IRvSpatialIndexingRecord> layerPredicate)
	{
		if (locator != null && locator != this)
			return null;
		
		double distTolerance = 1.0/10;
		if (RvUtilGeom.distance(eye, getCenter()) > distTolerance) {
			Rvlog.logger.error("IMPOSSIBLE DE FAIRE UNE RECHERCHE OPTIMISEE DANS LE DEPTH BUFFER");
			return null;
		}

		RvLocatorResourcePack pack = getPack();
		if (pack == null)
			return null;
		
		return pack.getRecord(direction, insideVolumes, intersectMode, outsideVolumes, layerPredicate);
        }
	
	

	
	


    /**
     * 0 without a pack.
     */
    public double calculateLimitLattitudeAngleRadian(LocImageType bestImageTypeByMode) {
        return (getPack() == null) ?
                0.0 :
                getPack().calculateLimitLattitudeAngleRadian(bestImageTypeByMode);
    }

    

	/**
	 * Aims at the point one direction-length from the centre, gathers depth-buffer neighbours that
	 * pass the quality filter, and returns the one closest in angle to the line of sight; null
	 * without a depth buffer, a buffer or neighbours.
	 */
	@Nullable
	public Points.Point3d pickNearestPoint(IRvPointQualityFilter filterPointquality, Vectors.Vector3d clickedDirectionInLocatorSystem) {
		if (!hasDepthBuffer())
			return null;

		RvPatchableDepthBufferPano pdb = getBestPickDB();
        if (pdb == null)
            return null;
		
		Points.Point3d pointInSight = RvUtilGeom.additionne(position(), clickedDirectionInLocatorSystem);
				
		List<Points.Point3d> points = pdb.getNeighborPoints(matDepthToData(), matDataToDepth(), pointInSight, filterPointquality);
		if (RvUtil.isNullOrEmpty(points))
			return null;
				
		Points.Point3d eye = getCenter();
		return RvUtilPointCloud.getAngularClosestPoint(points, null, eye, pointInSight, null);
	}
	
	
	/**
	 * Full-resolution patched buffer when precise picking is on and that buffer exists, else the
	 * dezoomed one.
	 */
	@Nullable
	private RvPatchableDepthBufferPano getBestPickDB() {
		if (RvGraphicalSettings.isPrecisePicking()) {
			RvPatchableDepthBufferPano pdb = getPatchedDB();
            if (pdb != null)
                return pdb;
		} 
        
        return getPatchedDBZ();
	}

	public String getNameWithoutSpecialCharacters() {
		return getStringWithoutSpecialCharacters(name());
    }
    
	public String getSurveyNameWithoutSpecialCharacters() {
		return getStringWithoutSpecialCharacters(RvUtil.defaultIfNull(getSurveyName(), ""));
	}
	
    /**
     * Removes dashes, underscores and dots, then trims: " a-b_c.d " gives abcd.
     */
    public static String getStringWithoutSpecialCharacters(String str) {
        return str.replace("-", "").replace("_", "").replace(".", "").trim();
    }
	
    /**
     * Counts stations whose pack holds any colour image size.
     */
    public static int getNumColorLocators(List<RvLocator> locs) {
        int iTotal = 0;
        for(RvLocator loc : locs)
            if (loc.hasAnyColor())
                iTotal++;
        
        return iTotal;
    }
	
	/**
	 * True when the pack can supply some colour image size; false without a pack.
	 */
	public boolean hasAnyColor() {
		LocImageType type = (this.getPack() != null) ? 
				this.getPack().getBestImageTypeBySize(LocImageType.HIGH_RES_COLOR, true) :
				null;
		if (type != null)
			return true;
		
		return false;
	}


	
	/**
	 * false without a pack; otherwise the pack does the filtering.
	 */
	public boolean filtrerPointsRasantsOuLimiteCouleur(
            boolean isSkimFilteringRequested, 
            float distanceDeReference,
            float gradiantNormRatioWrtCurrDistance_MaxValueAllowed,
            float gradiantThresholdPower,
            Consumer<String> textAreaLog_NullIfNotNeeded, 
            RvDepthBuffer.DepthBufferVersion depthBuffVersion,
            int colMin,
            int colMax
	)	{
        return (getPack() == null) ?
                false :
                getPack().filtrerPointsRasantsOuLimiteCouleur(
                        isSkimFilteringRequested, 
                        distanceDeReference, 
                        gradiantNormRatioWrtCurrDistance_MaxValueAllowed, 
                        gradiantThresholdPower, 
                        textAreaLog_NullIfNotNeeded, 
                        depthBuffVersion, 
                        colMin, 
                        colMax);
	}
	
	
	public boolean flattenPatchedImages() {
		return getPack().flattenPatchedImages();
	}

	/**
	 * Both filters accept loc only, compared case-insensitively, so encrypted myl files are not
	 * matched, unlike FILE_FILTER.
	 */
	public static Predicate<Path> filePathFilter() {
        return RvLocator::isLocator;
    }

	public static Predicate<String> fileNameFilter() {
		return RvLocator::isLocator;
	}

    private static boolean isLocator(String fileName) {
        return FilenameUtils.isExtension(fileName.toLowerCase(), "loc");
    }

    private static boolean isLocator(Path p) {
        return isLocator(p.getFileName().toString());
    }
	
	public Path getDemoCampPath() {
		RvProject project = getRelatedProject();
		return (project == null) ?
				null :
				project.getDemoCampPath();
	}

	
	// Tags go out as byte index pairs, short index pairs, or a key index followed by the raw value.
	public ByteArrayOutputStream writeToCache(List<String> sortedKeys, List<String> sortedValues) throws IOException
	{
		ByteArrayOutputStream ret = new ByteArrayOutputStream(512);
		DataOutputStream data = new DataOutputStream(ret);
		
        // Each tag is sorted by whether its value appears in sortedValues: absent values go out
        // raw, indexed pairs with both indices below 256 fit in bytes, the rest in shorts. Key 3
        // with value 10 is a small pair; key 3 with value 300 a medium one.
        List<Points.Point2i> smallValues = new ArrayList<>(m_tagMap.size());
        List<Points.Point2i> mediumValues = new ArrayList<>();
        List<IntString> uniqueValues = new ArrayList<>();

        m_tagMap.forEach((key, value) -> {
            int keyIdx = sortedKeys.indexOf(key);
            int valueIdx = sortedValues.indexOf(value);
            if (valueIdx < 0)
                uniqueValues.add(new IntString(keyIdx, value));
            else if (keyIdx < 256 && valueIdx < 256)
                smallValues.add(new Points.Point2i(keyIdx, valueIdx));
            else
                mediumValues.add(new Points.Point2i(keyIdx, valueIdx));
        });
        
		// The record starts with the short path in Unix form, then the three counts.
		data.writeUTF(RvUtilFile.convertDelimsUnix(shortPath()));
		
		// DataOutputStream.write keeps only the low byte, so each count and each small index must
		// stay below 256 to read back correctly.
		data.write(smallValues.size());
		data.write(mediumValues.size());
		data.write(uniqueValues.size());
		
		for (Points.Point2i dataPoint : smallValues) {
			data.write(dataPoint.x);
			data.write(dataPoint.y);
		}
		
		for (Points.Point2i dataPoint : mediumValues) {
			data.writeShort(dataPoint.x);
			data.writeShort(dataPoint.y);
		}
		
		// Unique entries pair a two-byte key index with the value as modified UTF-8.
		for (IntString dataPoint : uniqueValues) {
			data.writeShort(dataPoint.key);
			data.writeUTF(dataPoint.value);
		}
		
		return ret;
	}



	


    /**
     * Reads the heading from the real-frame x components of the scanner X axis as cosine and of
     * the depth Z axis as sine, then picks the quadrant.
     */
    public double getNorthAngleRad() {
        Vectors.Vector3d axisXRealWorld = RvTransformations.getMotorToReal(this.axisX());
        Vectors.Vector3d axisYRealWorld = RvTransformations.getMotorToReal(this.axisZ());
        RvTransformations.getMotorToReal(this.axisY());
        
        double cosT = axisXRealWorld.x;
        double sinT = axisYRealWorld.x;
        double angleT = 0;
        
        // Quadrants with non-negative sine use acos, giving 0 to π; negative sine uses asin, plus
        // π when the cosine is negative.
        if (cosT >= 0 && sinT >= 0) {
            angleT = Math.acos(cosT);
        } else if (cosT < 0 && sinT >= 0) {
            angleT = Math.acos(cosT);
        } else if (cosT >= 0 && sinT < 0) {
            angleT = Math.asin(sinT);
        } else {
            angleT = Math.asin(-1 * sinT) + Math.PI;
        }


        final double PI_OVER_TWO = Math.PI / 2;
        // Turns the heading into the left image edge angle: heading 0 gives 3π/2. Pano stations
        // add the image rotation.
        double angleBordGaucheRad = PI_OVER_TWO * 3 - angleT;

   
      
        if (getPackPano() != null)
             angleBordGaucheRad += imageDeltaRotation();
        
        // Java's % keeps the sign, so a heading above 3π/2 without rotation gives a negative
        // result.
        return angleBordGaucheRad % (Math.PI * 2);
    }
	
    public boolean hasOwners() {
        return !m_ownersLocator.isEmpty();
    }


    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return Stream.of(LocatorProperty.values());
    }

    // Cases are the constants' zero-based declaration positions in each property enum.
    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        // Node ordinals 3 and 5 are always editable; base ordinal 0 follows isEditable and 6 the
        // lock; element ordinal 3 follows the lock; item ordinal 4 follows isEditable; everything
        // else is read-only.
        RvDENode.NodeProperty propNode = prop.as(RvDENode.NodeProperty.class);
        if (propNode != null)
            switch (propNode.ordinal()) {
                case 3:
                case 5: return IProperty.EditableState.ENABLED;
		default: return IProperty.EditableState.READ_ONLY;
            }
        
        RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
	if (propBase != null)
            switch (propBase.ordinal()) {
                case 0:	    return (isEditable()) ?
									IProperty.EditableState.ENABLED :
									IProperty.EditableState.READ_ONLY;

                case 6:    return (isLocked()) ? 
                                            IProperty.EditableState.READ_ONLY :
                                            IProperty.EditableState.ENABLED;
                default:
			return IProperty.EditableState.READ_ONLY;
            }
	
	RvDEElement.ElementProperty propElement = prop.as(RvDEElement.ElementProperty.class);
	if (propElement != null)
            switch (propElement.ordinal()) {
		case 3:	return (isLocked()) ? 
						IProperty.EditableState.READ_ONLY :
						IProperty.EditableState.ENABLED;

		default: return IProperty.EditableState.READ_ONLY;
            }
	RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
	if (propItem != null)
            switch (propItem.ordinal()) {
                case 4: return (isEditable()) ?
                                    IProperty.EditableState.ENABLED :
                                    IProperty.EditableState.READ_ONLY;
		default: return IProperty.EditableState.READ_ONLY;
            }
		
	LocatorProperty propPov = prop.as(LocatorProperty.class);
        if (propPov == null)
	    return IProperty.EditableState.READ_ONLY;

	// Locator ordinal 6 is UHD_SOURCE, 28 IMAGE_ROTATION and 40 INFILENAME, so reordering
	// LocatorProperty changes which of them is editable. INFILENAME is editable only with the
	// MSCREATOR feature on an UHD or incomplete station.
	switch (propPov.ordinal()) {
            case 6: return (isEditable()) ?
                                    IProperty.EditableState.ENABLED :
                                    IProperty.EditableState.READ_ONLY;
            case 28: return isIncomplete() && Feature.MSCREATOR.isAvailable() ?
                                            IProperty.EditableState.ENABLED :
                                            IProperty.EditableState.READ_ONLY;
            case 40: return (!isUHD() && !isIncomplete()) || !Feature.MSCREATOR.isAvailable() ?
                                            IProperty.EditableState.READ_ONLY :
                                            IProperty.EditableState.ENABLED;
            default:
		return IProperty.EditableState.READ_ONLY;
        }
    }



	/**
	 * File-name suffixes per image kind; some start with a space instead of an underscore, and
	 * writeLines and getValue use the COLOR and GRAY ones.
	 */
	public static enum ImageFormat
	{
		COLOR("_C"), GRAY("_G"), @Deprecated MASK("_MSK"), DEPTH(" DEPTH"), NORMAL(" NORMAL"), DUALNORMAL(" DUAL_NORMAL");



		private final String m_sSuffix;

		private ImageFormat(final String strSuffix)
		{
			this.m_sSuffix = strSuffix;
		}

		public String getSuffix()
		{
			return this.m_sSuffix;
		}

	}

	/**
	 * Looks the property up as a base, item and locator property, in that order. Folders, prefixes
	 * and suffixes report the fixed values writeLines uses, and ATMOSPHERE is always 0. Pano-only
	 * values read 0 or empty without a pano pack.
	 */
	@Override
	public Object getValue(final IProperty prop)
	{
		RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
		if (propBase != null)
		{
			switch (propBase)
			{
			case NAME:
				return getName();
			case LOCKED:
				return isLocked();
			case CREATOR:
				return getCreatorName();
			// Both the creation and modification properties report the creation date.
			case DATE_CREATED:
			case DATE_MOD:
				return getDateModifiedAsString();
			case COMMENT:
				return comments();
			case TYPE_MS:
				return contextDependentType();
			case VERSION_SOFT:
				return "VERSION_SOFT";
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + propBase + ")");
				return null;
			}
		}
		RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
		if (propItem != null)
		{
			switch (propItem)
			{
			case CENTER:
				return getCenter();
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + propItem + ")");
				return null;

			}
		}
		LocatorProperty propPov = prop.as(LocatorProperty.class);
		if (propPov == null)
		{
			return null;
		}
		switch (propPov)
		{
		case LOC_ID:
			return id();
		case VERSIONDATE:
			return this.m_versiondate.getDateStr();
		case LOC_SOURCE:
			return getSourceType();
		case LOC_TYPE:
			return getStationType();
		case LOC_STATUS:
			return getStatus();
		case LOC_TYPE_DESC:
			return printLocType();
		case UHD_SOURCE:
			return getSourceUHD();
		// Reports the fixed folder name, not a stored one.
		case IMAGE_DIRECTORY:
			return "IMG";
		case CUBEMAP_DIRECTORY:
			return this.m_cubemapDirectory;
		case POINT_CLOUD_DIRECTORY:
			return "PCS";
		case IMAGE_PREFIX:
			return name();
		case SUFFIX_GREY:
			return ImageFormat.GRAY.getSuffix();
		case SUFFIX_COLOR:
			return ImageFormat.COLOR.getSuffix();
		case SUFFIX_MASK:
			return "_MSK";
		case SUFFIX_DEZOOM:
			return CanvasDimensions.Z.getSuffix();
		case POINT_CLOUD_PREFIX:
			return name();
		// Pose values are real-axis matrix columns joined by tabs: the position is m03, m13 and
		// m23.
		case SCANNER_POSITION:
			Matrices.Mat4d mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
			return mtx.m03 + "\t" + mtx.m13 + "\t" + mtx.m23;
		case SCANNER_AXIS_X:
			mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
			return mtx.m00 + "\t" + mtx.m10 + "\t" + mtx.m20;
		case SCANNER_AXIS_Y:
			mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
			return mtx.m01 + "\t" + mtx.m11 + "\t" + mtx.m21;
		case SCANNER_AXIS_Z:
			mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
			return mtx.m02 + "\t" + mtx.m12 + "\t" + mtx.m22;
		case ORIGINAL_WIDTH:
			return getPackPano() == null ? 0 : getPackPano().getDimsOrig().width;
		case ORIGINAL_HEIGHT:
			return getPackPano() == null ? 0 : getPackPano().getDimsOrig().height;
		case WIDTH:
			return getPackPano() == null ? 0 : getPackPano().getDims().width;
		case HEIGHT:
			return getPackPano() == null ? 0 : getPackPano().getDims().height;
		case IMAGE_LONGITUDE_SUBDIVISION:
			return getPackPano() == null ? 0 : getPackPano().getNumCols();
		case IMAGE_MARGIN:
			return getPackPano() == null ? 0 : getPackPano().imageMargin();
		case LIMIT_LATTITUDE:
			return getLimitLattitude();
		case IMAGE_BLOCK_LOAD_MODE:
			return getPackPano() == null ? "" : getPackPano().imageBlockLoadMode();
		case IMAGE_ROTATION:
			// A radian measurement, 0 for stations without a pano pack even when a rotation is
			// stored.
			return new RvMeasurement<>(UnitOfAngle.RADIAN, getPackPano() == null ? 0.0 : imageDeltaRotation());
		case BWINTENSITY_MIN:
			return get_BWINTENSITY_MIN();
		case BWINTENSITY_MED:
			return get_BWINTENSITY_MED();
		case BWINTENSITY_MAX:
			return get_BWINTENSITY_MAX();
		case HYPERLINK:
			return RvUtil.defaultIfNull(m_hyperPath, HyperPath::toString, "");
		case CREATORID:
			return creatorId();
		case PRODUCERNAME:
			return getProducerName();
		case DATECREATION:
			return dateCreationString("dd.MM.yyyy HH:mm:ss");
		case PIXEL_TYPE:
			return getPackPano() == null ? 0 : getPackPano().getPixelType();
		case CALIBRATED:
			return this.m_bIsCalibrated ? "1" : "0";
		case DEPTHBUFFERFORMAT:
			return (getPackPano() == null ? RvDepthBuffer.DepthBufferVersion.UNDEFINED : getPackPano().getDepthBufferFormat()).toString();
		case INFILENAME:
			return getInFileName();
		// Always 0, and setValue accepts it without storing anything.
		case ATMOSPHERE:
			return 0.0;
		default:
			Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + propPov + ")");
			return null;
		}
	}

	/**
	 * Without a site node the status comes from the path: INCOMPLETE under ROOT_INCOMPLETE,
	 * UNKNOWN otherwise.
	 */
	private RvSiteStructurePov.PublicationStatus getStatus()
	{
		RvSiteStructurePov pov = siteStructurePov();
		if(pov == null)
		{
			if(getPathRootDir().startsWith(ROOT_INCOMPLETE))
			{
				return RvSiteStructurePov.PublicationStatus.INCOMPLETE;
			}
			return RvSiteStructurePov.PublicationStatus.UNKNOWN;
		}
		return pov.getStatus();
	}

	/**
	 * 0 without a pano pack.
	 */
	public double getLimitLattitude()
	{
		RvPanoResourcePack pack = getPackPano();
		return pack == null ? 0.0 : pack.getLimitLattitude();
	}


	/**
	 * Base and item properties are handled first; CREATOR and the date properties are redirected
	 * to their locator equivalents and handled below. For locator properties the result tells
	 * whether something changed, and a change dispatches a property event. Read-only properties
	 * return false.
	 */
	@Override
	public boolean setValue(IProperty prop, final Object newValue, boolean bInformWorld)
	{
		RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
		if (propBase != null)
		{
			switch(propBase)
			{
			case NAME:
				if(newValue instanceof String)
				{
					return setName((String)newValue);
				}
				break;
			// Redirection continues to the locator switch below, where the new value is parsed as
			// a date.
			case DATE_CREATED:
			case DATE_MOD:
				prop = LocatorProperty.DATECREATION;
				break;
			case VERSION_SOFT:
			case TYPE_MS:
			case LOCKED:
				return false;
			case CREATOR:
				prop = LocatorProperty.CREATORID;
				break;
			case COMMENT:
				return setComments(newValue);
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
			}
		}
		RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
		if (propItem != null)
		{
			switch(propItem)
			{
			case CENTER:
				return setCenter((Tuple3) newValue);
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
			}
		}
		// Set only by the locator switch; a value redirected from base or item properties and not
		// handled there stays false.
		boolean bChanged = false;
		LocatorProperty propPov = prop.as(LocatorProperty.class);
		if (propPov != null)
		{
			switch(propPov)
			{
			case LOC_ID:
				bChanged = setId(RvUtilFrom.toInt(newValue, 0));
				break;
			case VERSIONDATE:
			case LOC_STATUS:
			case LOC_TYPE_DESC:
				break;
			case LOC_SOURCE:
				bChanged = setSourceType(newValue);
				break;
			case LOC_TYPE:
				bChanged = setStationType(newValue);
				break;
			case UHD_SOURCE:
				bChanged = setSourceUHD(newValue);
				break;
			case IMAGE_DIRECTORY:
			case POINT_CLOUD_DIRECTORY:
			case IMAGE_PREFIX:
			case SUFFIX_GREY:
			case SUFFIX_COLOR:
			case SUFFIX_MASK:
			case SUFFIX_DEZOOM:
			case POINT_CLOUD_PREFIX:
				return false;
			case CUBEMAP_DIRECTORY:
				return false;
			case SCANNER_POSITION:
				bChanged = setAxisReal(newValue, RvCartesianSystem.AxisIndex.T);
				break;
			case SCANNER_AXIS_X:
				bChanged = setAxisReal(newValue, RvCartesianSystem.AxisIndex.U);
				break;
			case SCANNER_AXIS_Y:
				bChanged = setAxisReal(newValue, RvCartesianSystem.AxisIndex.V);
				break;
			case SCANNER_AXIS_Z:
				bChanged = setAxisReal(newValue, RvCartesianSystem.AxisIndex.W);
				break;
			// Dimensions and other pano values change the pack in place and fail with false
			// without a pano pack.
			case ORIGINAL_WIDTH:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().getDimsOrig().width = RvUtilFrom.toInt(newValue, 0);
				bChanged = true;
				break;
			case ORIGINAL_HEIGHT:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().getDimsOrig().height = RvUtilFrom.toInt(newValue, 0);
				bChanged = true;
				break;
			case WIDTH:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().getDims().width = RvUtilFrom.toInt(newValue, 0);
				bChanged = true;
				break;
			case HEIGHT:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().getDims().height = RvUtilFrom.toInt(newValue, 0);
				bChanged = true;
				break;
			case IMAGE_LONGITUDE_SUBDIVISION:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().setNbSubdivLong(RvUtilFrom.toInt(newValue, 0));
				bChanged = true;
				break;
			case IMAGE_MARGIN:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().setImageMargin(RvUtilFrom.toInt(newValue, 0));
				bChanged = true;
				break;
			case LIMIT_LATTITUDE:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().setLimitLattitude(RvUtilFrom.toDouble(newValue, 0d));
				bChanged = true;
				break;
			case IMAGE_BLOCK_LOAD_MODE:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().setImageBlockMode((String)newValue);
				bChanged = true;
				break;
			case IMAGE_ROTATION:
				if (getPackPano() == null)
				{
					return false;
				}
				// Stored without rebuilding the matrices; setNorthAngle calls calcMatrices right
				// after.
				setImageDeltaRotation(RvUtilFrom.toDouble(newValue, 0.0), false);
				bChanged = true;
				break;
			case BWINTENSITY_MIN:
				set_BWINTENSITY_MIN(RvUtilFrom.toInt(newValue, 0));
				bChanged = true;
				break;
			case BWINTENSITY_MED:
				set_BWINTENSITY_MED(RvUtilFrom.toInt(newValue, 1));
				bChanged = true;
				break;
			case BWINTENSITY_MAX:
				set_BWINTENSITY_MAX(RvUtilFrom.toInt(newValue, 255));
				bChanged = true;
				break;
			// These four report a change even when their setter refused the value.
			case HYPERLINK:
				setHyperlink(newValue);
				bChanged = true;
				break;
			case CREATORID:
				setCreatorId(newValue);
				bChanged = true;
				break;
			case PRODUCERNAME:
				setProducerName(newValue);
				bChanged = true;
				break;
			case DATECREATION:
				setDateCreation(newValue);
				bChanged = true;
				break;
			case PIXEL_TYPE:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().setPixelType(RvUtilFrom.toInt(newValue, 0));
				bChanged = true;
				break;
			case CALIBRATED:
				setIsCalibrated(RvUtilFrom.toInt(newValue, 0) == 1);
				bChanged = true;
				break;
			case DEPTHBUFFERFORMAT:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().setDepthBufferFormat(newValue);
				bChanged = true;
				break;
			case INFILENAME:
				this.setInFileName(newValue);
				bChanged = true;
				break;
			// Returns true without storing or dispatching anything.
			case ATMOSPHERE:
				return true;
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
			}
			// The event carries no old value.
			if (bChanged)
			{
				dispatchPropertyChange(propPov, null);
			}
		}
		return bChanged;
	}


	/**
	 * Set axis position in real scene.
	 * <p>
	 * <b>This methods recompute full matrix</b>.
	 * </p>
	 */
	public boolean setAxisReal(@NotNull final Object obj, @NotNull final RvCartesianSystem.AxisIndex ind)
	{
		// Values that cannot be converted to a vector return false with no change.
		Vectors.Vector3d v = RvUtilFrom.toVector3d(obj);
		if(v == null)
		{
			return false;
		}
		return setAxisReal(v, ind);
	}

	/**
	 * Set axis position in real scene.
	 * <p>
	 * <b>This methods recompute full matrix</b>.
	 * </p>
	 */
	public boolean setAxisReal(@NotNull final Vectors.Vector3d v, @NotNull final RvCartesianSystem.AxisIndex ind)
	{
		if(v == null || ind == null)
		{
			return false;
		}
		// The pose is converted to real axes, one axis or the translation replaced, converted back
		// to motor form, and all matrices rebuilt from it.
		Matrices.Mat4d matrixInDataReal = RvTransformations.motorInOutToRealInOut(matDepthToData());
		RvMatrixTransformation.setAxis(matrixInDataReal, v, ind);
		RvTransformations.realInOutToMotorInOut(matrixInDataReal);
		setTransformationMatrices(matrixInDataReal);
		return true;
	}


	/**
	 * True when the extension maps to a known image kind; empty paths are refused.
	 */
	public static boolean isValidSourceImage(final Path path)
	{
		if(RvUtil.isNullOrEmpty(path))
		{
			return false;
		}

		return ImageFileExt.find(path.toFile()) != ImageFileExt.UNKNOWN;
	}

	public RvSiteStructureNode getParent()
	{
		return m_siteStructurePov == null ? null : m_siteStructurePov.getParent();
	}

	public boolean isLocked()
	{
		return m_siteStructurePov == null ? false : m_siteStructurePov.isLocked();
	}

	/**
	 * Only incomplete, unlocked stations are editable.
	 */
	public boolean isEditable()
	{
		if (isIncomplete() && !isLocked())
		{
			return true;
		}
		return false;
	}

	/**
	 * A typed, complete station lists what it offers, joined by spaces: a colour or grey label,
	 * which exclude each other, then UHD and Depth when available. An incomplete or untyped
	 * station gets its type name, such as UNDEFINED.
	 */
	public String printLocType()
	{
		if ( this.getStationType() != StationType.UNDEFINED && ! this.isIncomplete() )
		{
			List<String> vTypes = new ArrayList<>();
			if (this.imageExists(LocImageType.Z_RES_COLOR))
			{
				vTypes.add(Translation.getString("PM_RvSiteStructurePov.ttc.23"));
			}
			else if (this.imageExists(LocImageType.Z_RES_BW))
			{
				vTypes.add(Translation.getString("PM_RvSiteStructurePov.ttc.24"));
			}
			if (this.isUHDAvailable())
			{
				vTypes.add("UHD");
			}
			if (this.hasDepthBuffer())
			{
				vTypes.add("Depth");
			}
			return String.join(" ", vTypes);
		}
		else
		{
			return this.getStationType().name();
		}
	}

	/**
	 * Without a station the current user's name is used, or an empty string when there is no app
	 * state.
	 */
	public static String getCreatorName(RvLocator locator)
	{
		if(locator != null)
		{
			return locator.getCreatorName();
		}
		else
		{
			return RvAppState.getCurrent() == null ? "" : RvAppState.getCurrent().userName();
		}
	}




	/**
	 * Incomplete stations are refused. External stations keep their full file path and get a
	 * status attribute unless published; others get the relative path from getFilePathForXML.
	 */
	public boolean appendXML(final Document doc, final Element xmlParent, final RvSiteStructurePov nodePOV)
	{
		Element xmlEl = doc.createElement("locator");
		if(isIncomplete())
		{
			Rvlog.logger.error("Incomplete locator being added incorrectly: "+ nodePOV.name());
			return false;
		}
		// The path becomes the element's text content.
		Path pathLoc;
		if (isExternal())
		{
			RvSiteStructurePov.PublicationStatus eStatus = nodePOV.getStatus();
			if(eStatus != RvSiteStructurePov.PublicationStatus.PUBLISHED)
			{
				xmlEl.setAttribute("status", eStatus.toString());
			}
			pathLoc = getPathLocFile();
		}
		else
		{
			pathLoc = getFilePathForXML(nodePOV);
		}
		xmlEl.appendChild(doc.createTextNode(pathLoc.toString()));


		// the standard locator goes before any UHD locator
		NodeList theUHDS = xmlParent.getElementsByTagName("locatorUHD");
		if (theUHDS.getLength() > 0)
		{
			xmlParent.insertBefore(xmlEl, theUHDS.item(0));
		}
		else
		{
			xmlParent.appendChild(xmlEl);
		}
		return true;
	}

	/**
	 * Unlike appendXML, the element is returned, not attached to a parent.
	 */
	public Element appendXMLUHD(final Document doc, final boolean bAddParentStr, final RvSiteStructurePov nodePOV)
	{
		Element xmlEl = doc.createElement("locatorUHD");
		String str = getFilePathForXML(nodePOV).toString();
		xmlEl.setAttribute("UHDLocator", str);



		// parentLocator is empty unless it was requested and a standard partner exists.
		str =  bAddParentStr && getStandardVersion() != null ? getStandardVersion().getFilePathForXML(nodePOV).toString() : "";
		xmlEl.setAttribute("parentLocator", str);
		RvSiteStructurePov.PublicationStatus eStatus = nodePOV.getStatus();
		if(eStatus != RvSiteStructurePov.PublicationStatus.PUBLISHED)
		{
			xmlEl.setAttribute("status", eStatus.toString());
		}
		xmlEl.setAttribute("name", name());

		return xmlEl;
	}


	/**
	 * Empty path without a file; raw nodes keep the absolute path; others get a path rebuilt from
	 * status, folder and name, whatever the current location.
	 */
	@NotNull
	public Path getFilePathForXML(@Nullable final RvSiteStructurePov nodePOV)
	{
		Path pathLoc = getPathLocFile();
		if(pathLoc == null)
		{
			return RvUtilFile.PATH_EMPTY;
		}

		if (nodePOV != null && nodePOV.isRaw())
		{
			return pathLoc;
		}
		else
		{
			return generatePathRelativeLoc(nodePOV == null ? RvSiteStructurePov.PublicationStatus.UNKNOWN : nodePOV.getStatus());
		}
	}

	public Path generatePathRelativeLoc(final RvSiteStructurePov.PublicationStatus eStatus)
	{
		return generatePathRelative(eStatus).resolve(getFileName());
	}

	/**
	 * <folder>/<name>: a published standard station s1 gives Stations/s1, and the loc variant
	 * Stations/s1/s1.loc.
	 */
	public Path generatePathRelative(final RvSiteStructurePov.PublicationStatus eStatus)
	{
		return RvUtilFile.getPath(getStationFolderName(eStatus), name());
	}

	/**
	 * UNKNOWN, DE and PATCH have no station folder and yield null; every other status uses
	 * PanosUHD for UHD stations and Stations otherwise.
	 */
	public String getStationFolderName(@NotNull final RvSiteStructurePov.PublicationStatus eStatus)
	{
		if (eStatus == RvSiteStructurePov.PublicationStatus.UNKNOWN || eStatus == RvSiteStructurePov.PublicationStatus.DE)
		{
			return null;
		}
		else if (eStatus == RvSiteStructurePov.PublicationStatus.PATCH)
		{
			return null;
		}
		else
		{
			return isUHD() ? "PanosUHD" : "Stations";
		}
	}



	/**
	 * With a null path nothing can be loaded, and the station gets its incomplete pseudo path
	 * instead.
	 */
	@NotNull
	public static RvLocator createLocator(@Nullable final Path path, @Nullable final RvProject proj, final boolean bLoad)
	{
		final RvLocator loc = new RvLocator(path, proj, bLoad);
		if(path == null)
		{
			loc.setIncompletePseudoPath();
		}
		return loc;
	}

	public static RvLocator createLocatorIncomplete(final String sName)
	{
		return createLocatorIncomplete(sName, 0);
	}

	/**
	 * Creates an UHD station with source type UHD and a pseudo path. setStationType has already
	 * pinned the id to 0, so a non-zero id is refused by setId and the id stays 0.
	 */
	public static RvLocator createLocatorIncomplete(final String sName, final int id)
	{
		final RvLocator loc = new RvLocator(sName);
		loc.setSourceType(LocSourceType.UHD);
		loc.setStationType(StationType.UHD);
		loc.setId(id);
		loc.setIncompletePseudoPath();
		return loc;
	}

	/**
	 * Sets a pseudo path below ROOT_INCOMPLETE, made of the relative locator path
	 * for the INCOMPLETE publication status.
	 *
	 * @return the new path
	 */
	public Path setIncompletePseudoPath()
	{
		// A standard station s1 gets INCOMPLETE/Stations/s1/s1.loc; setting the path also rebuilds
		// the pack.
		setPathLocFile(ROOT_INCOMPLETE.resolve(generatePathRelativeLoc(RvSiteStructurePov.PublicationStatus.INCOMPLETE)));
		return getPathLocFile();
	}


	public long getSizeUncompressed(LocImageType... aTypes)
	{
		return getPack().getSizeUncompressed(aTypes);
	}

	public long getSizeFiles(LocImageType... aTypes)
	{
		return getPack().getSizeFiles(aTypes);
	}

	public long getSizeFile(LocImageType type)
	{
		return getPack().getFileSizeOfType(type);
	}

	/**
	 * Maps a percentage of a turn and shifts it back by 3π/2: 75 gives 0, and 0 gives −3π/2,
	 * stored as π/2 after wrapping.
	 */
	public void setImageDeltaRotationPercent(double rotationInPercent, boolean bCompile)
	{
		setImageDeltaRotation(2 * Math.PI * rotationInPercent / 100.0 - Math.PI * 1.5, bCompile);
	}

	public boolean hasResource(final LocImageType type)
	{
		RvLocatorResourcePack pack = getPack();
		if(pack != null && pack.typeExists(type))
		{
			return true;
		}
		return false;
	}

	public IRvSpatialIndexingRecord getPointRecord(final Vectors.Vector3d v)
	{
		throw new UnsupportedOperationException();
	}

	public IRvSpatialIndexingRecord getPointRecord(final double theta, final double phi)
	{
		throw new UnsupportedOperationException();
	}

	public long getNumPointRecords(LocImageType type)
	{
		throw new UnsupportedOperationException();
	}

	public void generateDualNormalBuffer()
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns the current pack without creating one; getOrCreatePack creates it when missing.
	 */
	@NotNull
	public RvLocatorResourcePack getPack() {
		return m_packResources;
	}
	
	@Nullable public RvPanoResourcePack getPackPano() {
		return getPack(RvPanoResourcePack.class);
	}

	@Nullable public RvCubeMapResourcePack getPackCube() {
		return getPack(RvCubeMapResourcePack.class);
	}
	
	/**
	 * Typed view of the pack, or null when the pack is absent or of another kind.
	 */
	@Nullable
	public <T extends RvLocatorResourcePack> T getPack(Class<? extends T> c) {
		return c.isInstance(m_packResources)
		? c.cast(m_packResources)
		: null;
	}

	/**
	 * The standard version for an UHD station, the high-resolution version otherwise; null when
	 * not linked.
	 */
	public RvLocator getPartner() {
		if(isUHD()) {
			return getStandardVersion();
		} else {
			return getHighResoVersion();
		}
	}
	
	protected boolean isCubemap() {
		return m_packResources instanceof RvCubeMapResourcePack;
	}
	
	/**
	 * Cubemap packs get a cubemap branch group that honours withHighReso; pano packs always pass
	 * true instead. Other packs throw.
	 */
	public PovRepresentation createRepresentation(RvPanelPointOfView panel, boolean withHighReso) {
		if(isCubemap())
			return new CubeMapPovBranchGroup(withHighReso, panel, this);
		if(getPack() instanceof RvPanoResourcePack)
			return new PanoramicPovBranchGroup(true, panel, this);
		throw new IllegalStateException("can only show panoramic povs (for now)");
	}
	
	public boolean ensureCanWriteResources() {
		return getPack().ensureWriteable();
	}

	/**
	 * Takes the locator file and longitude subdivision from the converter; assumes a pano pack.
	 */
	public void fromConverter(UltraHDImageConverter converter) {
		setPathLocFile(converter.getLocFile());
		getPackPano().setNbSubdivLong(converter.p_subdivLong);
	}

	/**
	 * Only when either image name is missing are both recomputed from the two locator files: the
	 * reference gets its Z colour image, or Z grey as fallback, and the UHD one its Z colour
	 * image. Each station is loaded without a project, so encrypted files cannot be read here.
	 */
	public static void setImagesPathForJob(RvCalibrationJob job) {
		if(job.referenceImageFileName == null || job.toFitImageFileName == null) {
			{
				Path pathtoScanlocator = Paths.get(job.referenceLocatorFileName());
                RvLocator loc = new RvLocator(pathtoScanlocator, null);
                RvPanoResourcePack pack = loc.getPackPano();
                if(pack == null) {
                	Rvlog.logger.error("Invalid resource pack for locator "+loc.name());
                	return;
                }
				Path zScanImage = pack.getExistingImagePath(LocImageType.Z_RES_COLOR);
				if(zScanImage == null) {
					zScanImage = pack.getExistingImagePath(LocImageType.Z_RES_BW);
				}
				job.referenceImageFileName = zScanImage.toString();
			}

			{
				Path pathtoUHDlocator = Paths.get(job.toFitLocatorFileName());
                RvLocator locUHD = new RvLocator(pathtoUHDlocator, null);
                RvPanoResourcePack packUHD = locUHD.getPackPano();
                if (packUHD == null) {
                        Rvlog.logger.error("Invalid resource pack for UHD locator "+locUHD.name());
                        return;
                }
				Path zUHDImage = packUHD.getExistingImagePath(LocImageType.Z_RES_COLOR);
				job.toFitImageFileName = zUHDImage.toString();
			}
		}
		return;
	}	
	

	/**
	 * Writes the depth buffer as a PTX grid of width × width/2 points, column by column, to
	 * <name>.ptx and optionally to a second filtered file, in PTX or another format. Each line
	 * holds coordinates, intensity and, when a colour image exists, r g b; missing points are
	 * written with zero coordinates so the grid stays complete. Errors are logged, not thrown.
	 */
	public void exportToPTX(String indexationDir, String fileExtensionForFilteredPoints, boolean addPseudoPointforSafePTXinRealworks, boolean includeNormalPoints,boolean useMaskColor, boolean includeFilteredPoints,String FileFormatForFilteredPoints, IntConsumer cbProgress, double maxD2) {
		File fileOut = null;
		// The filtered file is created only when requested and given a non-empty name suffix.
		if(includeFilteredPoints)
		{
			fileOut =  (!fileExtensionForFilteredPoints.equals(""))? new File(indexationDir, name() + fileExtensionForFilteredPoints +"."+FileFormatForFilteredPoints.toLowerCase()):null;
		}
		try {
			Boolean useTransparency=useMaskColor;
			// Each writer is opened only when needed; try-with-resources skips null resources when
			// closing.
			try (PrintWriter outNormal = (!includeNormalPoints) ? null : new PrintWriter(new BufferedOutputStream(new FileOutputStream(indexationDir + "/" + name() + ".ptx"), 4 * 1024 * 1024))) {
				try (PrintWriter outFiltered = (fileOut == null) ? null : new PrintWriter(new BufferedOutputStream(new FileOutputStream(fileOut), 4 * 1024 * 1024))) {

					long timeStart = System.currentTimeMillis();

					/*
					 * Profiling Information
					 */
					Rvlog.s_timeAt_Applicationstart = Rvlog.setStartTimeStamp();

					RvPanoResourcePack packPano = getPackPano();
					if(packPano == null) {
						Rvlog.logger.error("Invalid resource pack for locator "+name());
						return;
					}
					RvDepthBufferPano db = packPano.getBestDepthBufferNow(false);
					if (db == null){
						Rvlog.logger.error("The locator wasn't able to provide a depth buffer !");
						return;
					}
					long timeFinish = System.currentTimeMillis();
					double timespan=timeFinish-timeStart;
					Rvlog.logger.debug("--------------------------------------------------------");
					Rvlog.logger.debug("milliseconds in getDepth : "+timespan);
					Rvlog.logger.debug("--------------------------------------------------------");

					BufferedImage imageBuffer_Color = null;
					BufferedImage imageBuffer_BW = null;
					
					// With transparency the colour comes from a masked colour image, else a masked
					// grey one; intensity always comes from the plain grey image. Each failed load
					// is logged and leaves its image null.
					if(useTransparency) {
						try {
							imageBuffer_Color = packPano.getResource(LocImageType.HIGH_RES_COLOR_MASK,CacheOperation.NONE).tryToLoadNow();
						}
						catch(Exception loadError) {
							Rvlog.logger.debug(Rvlog.toString(loadError));
						}
						if(imageBuffer_Color==null) {
							try {
								imageBuffer_Color = packPano.getResource(LocImageType.HIGH_RES_BW_MASK,CacheOperation.NONE).tryToLoadNow();
							}
							catch(Exception loadError) {
								Rvlog.logger.debug(Rvlog.toString(loadError));
							}
						}
						try {
							imageBuffer_BW = packPano.getResource(LocImageType.HIGH_RES_BW,CacheOperation.NONE).tryToLoadNow();
						}
						catch(Exception loadError) {
							Rvlog.logger.debug(Rvlog.toString(loadError));
						}
					}
					else {
						try {
							imageBuffer_Color = packPano.getResource(LocImageType.HIGH_RES_COLOR,CacheOperation.NONE).tryToLoadNow();
						}
						catch(Exception loadError) {
							Rvlog.logger.debug(Rvlog.toString(loadError));
						}
						try {
							imageBuffer_BW = packPano.getResource(LocImageType.HIGH_RES_BW,CacheOperation.NONE).tryToLoadNow();
						}
						catch(Exception loadError) {
							Rvlog.logger.debug(Rvlog.toString(loadError));
						}
					}
					
					// With neither image loaded the files get no lines at all, not even a header.
					if((imageBuffer_Color!=null || imageBuffer_BW!=null ))
					{
						int[] bwgamma_LUT = null;
						int[] colorgamma_LUT = null;

						Locale currentLocale = Locale.getDefault();
						DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(currentLocale);
						otherSymbols.setDecimalSeparator('.');
						DecimalFormat ldf = new DecimalFormat("#.######",otherSymbols);
						//ptx format
						String sep=" ";
						Matrices.Mat4d matDepthToData = matDepthToData();

						int ptxWidth = db.getWidth(); //nbPointsInRow
						// PTX uses a 2:1 grid: a 4096-wide buffer gives 2048 rows and 8,388,608
						// points, the total used for progress.
						int ptxUtilHeight = ptxWidth/2;

						if(includeNormalPoints)
							writePTXHeader(outNormal, ptxWidth, ptxUtilHeight, ldf,sep);
						if(outFiltered!=null) {
							if(FileFormatForFilteredPoints.equalsIgnoreCase("ptx"))
								writePTXHeader(outFiltered, ptxWidth, ptxUtilHeight, ldf,sep);
						}
						int locpercent = 0;
						int prevlocpercent = 0;
						int nbpointProcess = 0;
						int nbpoints = db.getWidth() * ptxUtilHeight;
						Color color = new Color(0, 0, 0);
						Color grey = new Color(0, 0, 0);
						float intensity = 0;
						Points.Point3d P=new Points.Point3d();
						StringBuilder sb = new StringBuilder(50);
						StringBuilder sbNoPoint=new StringBuilder(50);
						// Without a filtered file the pickable filter applies.
						IRvPointQualityFilter pointQualityFilter=RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality;
						if(includeNormalPoints) {
							if (includeFilteredPoints) //Si fichier normal demandé et filtré => writer le fichier non filtré complet
								pointQualityFilter=RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality;
						}
						else {
							if (includeFilteredPoints) // si fichier normal non demandé=> writer le fichier filtré uniquement
								pointQualityFilter=RvDepthBuffer.DepthBufferPointQuality.SKIM;
						}

						// With pseudo points requested, points in the top 200 and bottom 150 rows
						// of every column except the middle one are kept in the filtered PTX
						// instead of blanks.
						int maxtopPseudocount = 200;

						int maxBottomPseudocount = 150;

						int nbleftColforPseudo = 0;
						int nbrightColforPseudo = 0;
						if(addPseudoPointforSafePTXinRealworks)
						{
							nbleftColforPseudo = ptxWidth/2;
							nbrightColforPseudo = ptxWidth/2;
						}

						for (int iCol = 0; iCol < ptxWidth ; ++iCol) {//les colonnes correspondent à la longitude
							int leftpseudocount =0;
							int rightpseudocount = 0;
							for (int iRow = 0; iRow < ptxUtilHeight ; ++iRow) {//les lignes correspondent à la lattitude
								nbpointProcess ++;
								// Progress is reported only when the whole percentage rises, so
								// the callback fires at most 100 times.
								locpercent = (int) (nbpointProcess * 100.0f / nbpoints);
								if (locpercent > prevlocpercent) {
									prevlocpercent = locpercent;
									if(cbProgress != null)	cbProgress.accept(locpercent);
									System.out.print("\rlocator progress : " + locpercent + "%");
								}
								P.x=0;
								P.y=0;

								P.z=0;
								RvDepthBuffer.DepthBufferPointQuality qualifiedCoordinates = db.getQualifiedCoordinates(null,iCol, iRow, pointQualityFilter, P);
								boolean write3DPoint = false;
								if(qualifiedCoordinates != RvDepthBuffer.DepthBufferPointQuality.NOPOINT) {
									// maxD2 is a squared distance from the origin of the returned
									// coordinates: 100 keeps points within 10 units; farther ones
									// are zeroed and written as missing.
									if(maxD2>0 && RvUtilGeom.distanceCarree(0, 0, 0, P.x, P.y, P.z) > maxD2) {
										P.x=0;P.y=0;P.z=0;
									}else
									{
									write3DPoint = true;
									}
								}
								if (imageBuffer_BW != null)
								{

									// Maps the depth column and row to an image pixel, allowing
									// for the image margin and width ratio; out-of-range pixels
									// are logged and keep the previous intensity.
									Points.Point2i imgCoord = RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, 0, ptxWidth, packPano.imageMargin(), imageBuffer_BW.getWidth());
									if(imgCoord.x < imageBuffer_BW.getWidth() && imgCoord.y < imageBuffer_BW.getHeight()) {
										int rgb = imageBuffer_BW.getRGB(imgCoord.x, imgCoord.y);
										grey = new Color(rgb);
										intensity = grey.getRed() / 255f;
									}
									else {
										Rvlog.logger.error("Error, search point is not inside BW image: "+imgCoord);
									}
	
								}
								if (imageBuffer_Color != null)
								{

									Points.Point2i imgCoord = RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, 0, ptxWidth, packPano.imageMargin(), imageBuffer_Color.getWidth());
									if(imgCoord.x < imageBuffer_Color.getWidth() && imgCoord.y < imageBuffer_Color.getHeight()) {
										int rgb=imageBuffer_Color.getRGB(imgCoord.x, imgCoord.y);
										if(colorgamma_LUT != null) {
											rgb = RvUtilImage.getColorGammaCorrected(rgb, colorgamma_LUT);
										}
										color = new Color(rgb);
									}
								}

								// A blank line has zero coordinates but keeps the intensity and
								// colour.
								boolean foredecimalifZero = false;
								sbNoPoint.setLength(0);
								sbNoPoint.append( "0.0"+sep+"0.0"+sep+"0.0" +sep); 

								RvUtil.fastDoubleInStringBuilder(intensity, 5, sbNoPoint,foredecimalifZero);
								String rgbString = "";

								if(imageBuffer_Color!=null) {
									rgbString = sep + color.getRed() + sep + color.getGreen() + sep + color.getBlue(); 
									sbNoPoint.append(rgbString); 
								}


								if(write3DPoint) {
									sb.setLength(0);
									// Coordinates go out as (−x, z, y), the same flip and swap as
									// toRelativeCoordinates.
									RvUtil.fastDoubleInStringBuilder(-P.x, 5, sb, foredecimalifZero);sb.append(sep);
									RvUtil.fastDoubleInStringBuilder(P.z, 5, sb, foredecimalifZero);  sb.append(sep);
									RvUtil.fastDoubleInStringBuilder(P.y, 5, sb, foredecimalifZero);  sb.append(sep);
									RvUtil.fastDoubleInStringBuilder(intensity, 5, sb,foredecimalifZero); 
									if(imageBuffer_Color!=null) {
										sb.append(rgbString); 
									}
								}

								// When both files are written, SKIM and CLEANED points go to the
								// filtered file and appear blank in the normal one, so each point
								// lands in one file only.
								if(includeNormalPoints) {
									if(write3DPoint) 
									{
										if(outFiltered != null && (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)) 
											outNormal.println(sbNoPoint.toString());
										else
											outNormal.println(sb.toString());
									}
									else {
										outNormal.println(sbNoPoint.toString());
									}
								}
								if(outFiltered != null) {
									if(FileFormatForFilteredPoints.equalsIgnoreCase("ptx")) {

											if(write3DPoint && (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)) {
											outFiltered.println(sb.toString());
										} 
										else 
											if(iCol<nbleftColforPseudo && write3DPoint && ( iRow>ptxUtilHeight-maxBottomPseudocount || iRow<maxtopPseudocount)) {
											outFiltered.println(sb.toString());
											leftpseudocount++;
										}
										else 
											if(iCol>ptxWidth-nbrightColforPseudo && write3DPoint&& ( iRow>ptxUtilHeight-maxBottomPseudocount|| iRow<maxtopPseudocount)) {
											outFiltered.println(sb.toString());
											rightpseudocount++;
										} 
										else 
										{
											outFiltered.println(sbNoPoint.toString());
										}
									}
									else {
										// Other formats list only SKIM and CLEANED points, with no
										// blank lines.
										if(write3DPoint)
										{
											if(qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)
											{


												// recompute the point in data coordinates
												P.x=0;P.y=0;P.z=0;
												db.getQualifiedCoordinates(matDepthToData,iCol, iRow, pointQualityFilter, P);

												sb.setLength(0);
												RvUtil.fastDoubleInStringBuilder(-P.x, 5, sb, foredecimalifZero);sb.append(sep);
												RvUtil.fastDoubleInStringBuilder(P.z, 5, sb, foredecimalifZero);  sb.append(sep);
												RvUtil.fastDoubleInStringBuilder(P.y, 5, sb, foredecimalifZero);  sb.append(sep);
												RvUtil.fastDoubleInStringBuilder(intensity, 5, sb,foredecimalifZero); 
												if(imageBuffer_Color!=null) {
													sb.append(rgbString); 
												}

												outFiltered.println(sb.toString());
											}
										}
									}

								}

							}
						}	
					}
				}}} catch (Exception ex) {
					// Only the message and the stack trace array's text are logged.
					Rvlog.logger.error("Error: " + ex.getMessage());
					Rvlog.logger.error("Error: " + ex.getStackTrace());
				}
	}

    private void writePTXHeader(PrintWriter out, final int ptxWidth, final int ptxHeight, DecimalFormat ldf, String sep) {
        // PTX header: dimensions, scanner position and axes, then the 4x4 transform
        out.println(ptxWidth);
        // After width and height come the scanner position, then the X, depth Z and depth Y axes
        // in the (−x, z, y) layout, then the same rows as a 4×4 matrix closed by 0 0 0 1.
        out.println(ptxHeight);
        out.println(ldf.format(-this.position().x) + sep + ldf.format(this.position().z) + sep + ldf.format(this.position().y) + sep);
        out.println(ldf.format(-this.axisX().x) + sep + ldf.format(this.axisX().z) + sep + ldf.format(this.axisX().y) + sep);
        out.println(ldf.format(-this.axisZ().x) + sep + ldf.format(this.axisZ().z) + sep + ldf.format(this.axisZ().y) + sep);
        out.println(ldf.format(-this.axisY().x) + sep + ldf.format(this.axisY().z) + sep + ldf.format(this.axisY().y) + sep);
        out.println(ldf.format(-this.axisX().x) + sep + ldf.format(this.axisX().z) + sep + ldf.format(this.axisX().y) + sep + "0");
        out.println(ldf.format(-this.axisZ().x) + sep + ldf.format(this.axisZ().z) + sep + ldf.format(this.axisZ().y) + sep + "0");
        out.println(ldf.format(-this.axisY().x) + sep + ldf.format(this.axisY().z) + sep + ldf.format(this.axisY().y) + sep + "0");
        out.println(ldf.format(-this.position().x) + sep + ldf.format(this.position().z) + sep + ldf.format(this.position().y) + sep + "1");

    }


    /**
     * Gets the lines from locator file
     */
    @NotNull
    public List<String> readLocLines() {
        List<String> vLines = new ArrayList<>();
        File fileLoc = getPathLocFile().toFile();
        // A read error is logged and yields the lines read so far, possibly none.
        if (RvUtil.isNullOrEmpty(fileLoc)) {
            Rvlog.logger.error("Error in reading locator's file: " + this.toString());
            return vLines;
        }
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(fileLoc))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                vLines.add(line);
            }
        } catch (IOException ex) {
            Rvlog.logger.error("Error in reading file "+fileLoc+"\n" + Rvlog.toString(ex));
        }
        return vLines;
    }

    /**
     * Updates (or adds) im image rotation tag, as well as optionally
     * updates the north pole axis on other locator tags.
     *
     * @param fullMatrixUpdate - if <code>true</code> will also update the
     *                         north pole axis on other locator tags, if <code>false</code> will only
     *                         add/update the image rotation tag
     * @param imageDeltaRotation - the value written to the image rotation tag
     */
    protected void writeDeltaRotationInLines(@NotNull List<String> vLines, boolean fullMatrixUpdate, double imageDeltaRotation) {
        // Tags are matched exactly, in upper case, before the first ::. With fullMatrixUpdate the
        // pose lines are rewritten in the (−x, z, y) layout, file axis Y taken from depth Z and
        // file Z from depth Y.
        int i = 0;
        int indexImageRotationLine = -1; int indexPixelTypeLine = -1 ;
        for (String aLine : vLines) {
            String[] tmpSplit = aLine.split("::");
            if (tmpSplit.length > 1) {
                switch (tmpSplit[0]) {
                    case IMAGE_ROTATION:
                        indexImageRotationLine = i;
                        break;
                    case "SCANNER POSITION":
                        if (fullMatrixUpdate) {
                            vLines.set(i, "SCANNER POSITION" + ":: " + (-this.position().x) + " " + this.position().z + " " + this.position().y);
                        }
                        break;
                    case "SCANNER AXIS X":
                        if (fullMatrixUpdate) {
                            vLines.set(i, "SCANNER AXIS X" + ":: " + (-this.axisX().x) + " " + this.axisX().z + " " + this.axisX().y);
                        }
                        break;
                    case "SCANNER AXIS Y":
                        if (fullMatrixUpdate) {
                            vLines.set(i, "SCANNER AXIS Y" + ":: " + (-this.axisZ().x) + " " + this.axisZ().z + " " + this.axisZ().y);
                        }
                        break;
                    case "SCANNER AXIS Z":
                        if (fullMatrixUpdate) {
                            vLines.set(i, "SCANNER AXIS Z" + ":: " + (-this.axisY().x) + " " + this.axisY().z + " " + this.axisY().y);
                        }
                        break;
                    case "PIXEL TYPE":
                        indexPixelTypeLine = i; break;
                }

            }
            i++;
        }
        // A missing rotation line goes just before PIXEL TYPE, pushing it and later lines down by
        // one, or at the end when there is no such line.
        if (indexImageRotationLine==-1)
        {  if (indexPixelTypeLine==-1)vLines.add(IMAGE_ROTATION + ":: " + imageDeltaRotation);
            else vLines.add(indexPixelTypeLine,IMAGE_ROTATION + ":: " + imageDeltaRotation);
            return;
        }
        vLines.set(indexImageRotationLine, IMAGE_ROTATION + ":: " + imageDeltaRotation);
    }

    /**
     * Overwrites the locator file with the given lines; errors are only logged.
     */
    protected void writeLocLines(List<String> theLines) {
        File fileLoc = getPathLocFile().toFile();
        try (PrintWriter outLocator = new PrintWriter(new FileWriter(fileLoc))) {
            for (String aLine : theLines) {
                outLocator.println(aLine);
            }
        } catch (IOException e) {
            Rvlog.logger.error("Error writing delta rotation to file:\n\t" + fileLoc + "\n" + Rvlog.toString(e));
        }
    }



    /**
     * Reads, edits and rewrites the whole file; only the rotation line and, optionally, the pose
     * lines change.
     */
    public void overwriteDeltaRotationInFile(double imageDeltaRotation, boolean fullMatrixUpdate) {
        List<String> vLines = readLocLines();
        writeDeltaRotationInLines(vLines, fullMatrixUpdate, imageDeltaRotation);
        writeLocLines(vLines);
    }


    /**
     * Applies each line in order, numbered from 0, without the sorting and pack initialization
     * that a file load performs.
     */
    public void parseLocString(String sLocFile) {
        try (Scanner sc = new Scanner(sLocFile)) {
            int linecounter = 0;
            while (sc.hasNextLine()) {
                setLocatorTag(new LocFileLine(sc.nextLine(), linecounter++));
            }
        }
    }


    /**
     * Null for incomplete stations; the file's folder outside a project context; otherwise the
     * root folder relative to the project data folder, or null when it cannot be relativized.
     */
    @Nullable
    protected Path getPathFolderProjectRelative() {
        if (isIncomplete()) {
            return null;
        }
        if (siteStructurePov() == null || getRelatedProject()==null ||  isExternal() || isVirtual()) {
            // use locator file itself
            return RvUtil.defaultIfNull(getPathLocFile(), Path::getParent, null);
        }
        try {
            return getRelatedProject().getFullPathToDataFolder().relativize(getPathRootDir());
        } catch (IllegalArgumentException e) {
            Rvlog.logger.warn("Cannot relativize external path " + getPathRootDir());
            return null;
        }
    }


    /**
     * Takes the clicked direction into the image frame, reads its longitude with a start angle of
     * π/2, and returns it negated.
     */
    public double getNorthAngleFromDir(@NotNull Vectors.Vector3d clickedDirectionInDataSystem) {
        // Get clicked direction relative to scanner
        Vectors.Vector3d relativeDirection = fromDataToImageSystem(clickedDirectionInDataSystem);

        // compute actual angle phi
        Points.Point2d pickedPointSpherical = getSphericalCoordinates(relativeDirection, Math.PI / 2);
        double fAngleClicked = pickedPointSpherical.x;
        double fAngle = -fAngleClicked;
        return fAngle;
    }


    /**
     * A pick uses its ray direction; a point in common coordinates is converted to data
     * coordinates and the direction from the centre to it is used. Other types return false.
     */
    public boolean setNorthAngle(Object obj) {
        double fAngle;
        if (obj instanceof RvPickPointInfo) {
            RvPickPointInfo ptInfo = (RvPickPointInfo) obj;
            var ray = ptInfo.getPickRay();
            if (ray == null) {
                Rvlog.logger.error("Null pick ray for north direction!");
                return false;
            }
            fAngle = getNorthAngleFromDir(ray.clickedDirection);
        } else if (obj instanceof Tuple3) {
            // set normal as north dir
            Points.Point3d ptCommon = ((Tuple3)obj).toPoint3d();
            Points.Point3d ptData = RvProjectManager.getPoint(ptCommon, null, getRelatedProject());
            Points.Point3d ptEye = getCenter();

            Vectors.Vector3d vNorth = RvUtilGeom.vecteur(ptEye, ptData);
            fAngle = getNorthAngleFromDir(vNorth);
        } else {
            return false;
        }
        return setNorthAngle(fAngle);
    }


    /**
     * Set the angle for the north of the scan, stored as the image rotation of this locator.
     *
     * @param imageRotation the north angle
     */
    public boolean setNorthAngle(double imageRotation) {
        if (!isUHD()) {
            return false;
        }
        // A scan rotation of 0.1 rad lowers the value by 0.2.
        RvLocator locScan = getStandardVersion();
        if (locScan != null) {
            // Compensate for the rotation of the standard version
            AxisAngle4d angles = RvMatrixTransformation.getAxisAngle(locScan.matDepthToData());
            imageRotation -= 2 * angles.angle;
        }
        // setValue wraps and stores the rotation and dispatches the change, returning false
        // without a pano pack; the matrices are rebuilt right after, then the file's IMAGE
        // ROTATION tag is rewritten.
        boolean bRes = setValue(LocatorProperty.IMAGE_ROTATION, imageRotation, true);
        calcMatrices();
        if (m_appState != null) {
            m_appState.processChangeInApplication(RvAppState.OperationType.LOCATOR_MATRIX_MODIFIED, this);
        }

        //Update the image rotation tag of the locator
        java.text.DecimalFormat df6 = new java.text.DecimalFormat("#.######");
        String dstr = df6.format(getValue(LocatorProperty.IMAGE_ROTATION));
        // ensure a dot as decimal separator
        dstr = dstr.replace(",", ".");
        Update_Locator_Tag("IMAGE ROTATION", dstr);

        String sText = bRes ?
                RvTranslation.getString("ContextualMenuManager.ttc.pickedNorthDir", getName(), dstr) : "Failed to set north direction";
        RvNotificationsManager.createNotif(sText, "Image Rotation", null);
        return bRes;
    }

    public boolean isPacked() {
        return getPack().isPacked();
    }

    /**
     * Moves only the stored path to the name-based location from calcPathLocFile; a null result
     * leaves the path unchanged.
     */
    public void refreshLocPath() {
        this.setPathLocFile(calcPathLocFile());
    }

    /**
     * @return null if no destination can be computed, {@link RvUtilFile#PATH_EMPTY} if already in the good folder,
     * or a new path to move the loc to
     */
    @Nullable
    public Path needsToMoveTo() {
        Path pathLocDest = calcPathLocFile();
        if (pathLocDest==null) return null;
        return pathLocDest.equals(this.getPathLocFile()) ? RvUtilFile.PATH_EMPTY : pathLocDest;
    }

    @Override
    public Object invoke(String name, String... params) {
        return null;
    }

    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
        return null;
    }

   /**
    * Scriptable station properties with their field types. Declaration positions are the ordinals
    * isPropertyEditable switches on, so inserting or reordering constants changes which properties
    * are editable.
    */
   public enum LocatorProperty implements IProperty
   {
      // @formatter:off

      @Scriptable(aliases = "LOC_ID", providerClass = RvLocator.class)
      LOC_ID( TypeField.INTEGER ),
      @Scriptable(aliases = "VERSIONDATE", providerClass = RvLocator.class)
      VERSIONDATE( TypeField.STRING ),
      @Scriptable(aliases =
      { "LOC_SOURCE", "INFILETYPE" }, providerClass = RvLocator.class)
      LOC_SOURCE( TypeField.STRING ),
      @Scriptable(aliases = "LOC_TYPE", providerClass = RvLocator.class)
      LOC_TYPE( TypeField.STRING ),
      @Scriptable(aliases = "LOC_STATUS", providerClass = RvLocator.class)
      LOC_STATUS( TypeField.STRING ),
      @Scriptable(aliases = "LOC_TYPE_DESC", providerClass = RvLocator.class)
      LOC_TYPE_DESC( TypeField.STRING ),
      @Scriptable(aliases = "UHD_SOURCE", providerClass = RvLocator.class)
      UHD_SOURCE( TypeField.PATH ),

      @Scriptable(aliases = "IMAGE_DIRECTORY", providerClass = RvLocator.class)
      IMAGE_DIRECTORY( TypeField.STRING ),
      @Deprecated
      @Scriptable(aliases = "CUBEMAP_DIRECTORY", providerClass = RvLocator.class)
      CUBEMAP_DIRECTORY( TypeField.STRING ),
      @Scriptable(aliases = "POINT_CLOUD_DIRECTORY", providerClass = RvLocator.class)
      POINT_CLOUD_DIRECTORY( TypeField.STRING ),
      @Scriptable(aliases = "IMAGE_PREFIX", providerClass = RvLocator.class)
      IMAGE_PREFIX( TypeField.STRING ),
      @Scriptable(aliases = "SUFFIX_GREY", providerClass = RvLocator.class)
      SUFFIX_GREY( TypeField.STRING ),
      @Scriptable(aliases = "SUFFIX_COLOR", providerClass = RvLocator.class)
      SUFFIX_COLOR( TypeField.STRING ),
      @Scriptable(aliases = "SUFFIX_MASK", providerClass = RvLocator.class)
      SUFFIX_MASK( TypeField.STRING ),
      @Scriptable(aliases = "SUFFIX_DEZOOM", providerClass = RvLocator.class)
      SUFFIX_DEZOOM( TypeField.STRING ),
      @Scriptable(aliases = "POINT_CLOUD_PREFIX", providerClass = RvLocator.class)
      POINT_CLOUD_PREFIX( TypeField.STRING ),
      @Scriptable(aliases = "SCANNER_POSITION", providerClass = RvLocator.class)
      SCANNER_POSITION( TypeField.POSITION3 ),
      @Scriptable(aliases = "SCANNER_AXIS_X", providerClass = RvLocator.class)
      SCANNER_AXIS_X( TypeField.DIRECTION3 ),
      @Scriptable(aliases = "SCANNER_AXIS_Y", providerClass = RvLocator.class)
      SCANNER_AXIS_Y( TypeField.DIRECTION3 ),
      @Scriptable(aliases = "SCANNER_AXIS_Z", providerClass = RvLocator.class)
      SCANNER_AXIS_Z( TypeField.DIRECTION3 ),
      @Scriptable(aliases = "ORIGINAL_WIDTH", providerClass = RvLocator.class)
      ORIGINAL_WIDTH( TypeField.INTEGER ),
      @Scriptable(aliases = "ORIGINAL_HEIGHT", providerClass = RvLocator.class)
      ORIGINAL_HEIGHT( TypeField.INTEGER ),
      @Scriptable(aliases = "WIDTH", providerClass = RvLocator.class)
      WIDTH( TypeField.INTEGER ),
      @Scriptable(aliases = "HEIGHT", providerClass = RvLocator.class)
      HEIGHT( TypeField.INTEGER ),
      @Scriptable(aliases = "IMAGE_LONGITUDE_SUBDIVISION", providerClass = RvLocator.class)
      IMAGE_LONGITUDE_SUBDIVISION( TypeField.INTEGER ),
      @Scriptable(aliases = "IMAGE_MARGIN", providerClass = RvLocator.class)
      IMAGE_MARGIN( TypeField.INTEGER ),
      @Scriptable(aliases = "LIMIT_LATTITUDE", providerClass = RvLocator.class)
      LIMIT_LATTITUDE( TypeField.SCALE ),
      @Scriptable(aliases = "IMAGE_BLOCK_LOAD_MODE", providerClass = RvLocator.class)
      IMAGE_BLOCK_LOAD_MODE( TypeField.STRING ),
      @Scriptable(aliases = "IMAGE_ROTATION", providerClass = RvLocator.class)
      IMAGE_ROTATION( TypeField.ANGLE ),
      @Scriptable(aliases = "BWINTENSITY_MIN", providerClass = RvLocator.class)
      BWINTENSITY_MIN( TypeField.INTEGER),
      @Scriptable(aliases = "BWINTENSITY_MED", providerClass = RvLocator.class)
      BWINTENSITY_MED( TypeField.INTEGER),
      @Scriptable(aliases = "BWINTENSITY_MAX", providerClass = RvLocator.class)
      BWINTENSITY_MAX( TypeField.INTEGER),

      @Scriptable(aliases = "HYPERLINK", providerClass = RvLocator.class)
      HYPERLINK( TypeField.STRING ),
      @Scriptable(aliases = "CREATORID", providerClass = RvLocator.class)
      CREATORID( TypeField.STRING ),
      @Scriptable(aliases = "PRODUCERNAME", providerClass = RvLocator.class)
      PRODUCERNAME( TypeField.STRING ),
      @Scriptable(aliases = "DATECREATION", providerClass = RvLocator.class)
      DATECREATION( TypeField.STRING ),
      @Scriptable(aliases = "PIXEL_TYPE", providerClass = RvLocator.class)
      PIXEL_TYPE( TypeField.STRING ),
      @Scriptable(aliases = "CALIBRATED", providerClass = RvLocator.class)
      CALIBRATED( TypeField.STRING ),
      @Scriptable(aliases = "DEPTHBUFFERFORMAT", providerClass = RvLocator.class)
      DEPTHBUFFERFORMAT( TypeField.STRING ),
      @Scriptable(aliases = "ATMOSPHERE", providerClass = RvLocator.class)
      ATMOSPHERE( TypeField.SCALE ),
      @Scriptable(aliases = "INFILENAME", providerClass = RvLocator.class)
      INFILENAME( TypeField.STRING ),

      /**
       * Declared with RvDEBase as provider; getValue and setValue have no case for it and log it
       * as unhandled.
       */
      @Scriptable(aliases = "PICK_ANGLE", providerClass = RvDEBase.class)
      PICK_ANGLE( TypeField.BUTTON ),
      ;
      // @formatter:on

      private TypeField m_typeField;

      private LocatorProperty(TypeField typeField)
      {
         m_typeField = typeField;
      }

      @Override
      public TypeField getTypeField()
      {
         return m_typeField;
      }
   }

   public enum LocDataLocation
   {
      NONE, FOLDER, MSL
   }

   public enum ImageMode
   {
      COLOR,
      GRAY,
      DEPTH
   }
}
