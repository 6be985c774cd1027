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

public class RvLocator extends RvPointCloud
{
	public static enum VersionDate
	{
		MSL("01.11.2022"),
		
		DEFAULT("13.07.2015");

		String dateStr;
		public String getDateStr() { return dateStr; }
	    /**
	     * Empty or null input gives DEFAULT. '-' and '/' become '.', then the first constant whose
	     * date starts with the input wins, in declaration order. For example "01/11/2022" and
	     * "01.11" both give MSL, and an unmatched string gives DEFAULT.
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
	
	public static final Vectors.Vector3d ABSOLUTE_NORTH_DIRECTION_MOTOR = new Vectors.Vector3d(0.0,0.0,1.0);
	
	public static final String TAG_INFILENAME = "INFILENAME";
	private static final String TAG_PRODUCERNAME = "PRODUCERNAME";

	
	public static final String XML_LOCATOR_UHD = "locatorUHD";
	public static final String XML_LOCATOR_UHD_PATH = "UHDLocator";
	public static final String XML_LOCATOR_STATUS = "status";
	public static final String XML_LOCATOR_PARENT = "parentLocator";
	
	static final String SURVEY_NAME_META = "SurveyName";
	
	static final String NEW_LINE = "\n";
		
	public static final int IMAGE_BLOCK_SIZE = 512;
	public static final String IMAGE_ROTATION = "IMAGE ROTATION";
	public static final String LOCATOR_MISSING = "LOCATOR_MISSING";
	public static final String LOCATOR_ERROR = "LOCATOR_ERROR";
	public static final String NULLMETA = "";
	public static final String USERDATA = "USERDATA";
	
	private static final Map<String, RvLocator> s_map = new HashMap<String, RvLocator>();
	
	public static final  double lattitudeMinAngleRadianHighestAllowed = -0.7853981633974483 ;
	public static final  double lattitudeMinAngleRadianLowestAllowed = -1.2566370614359172;

	public static final float limitLattitudeSearchRealInfoRatio = 0.2f; // 20%
	public static final int limitLattitudeSearchRealInfoIntensityThreshold = 6;

	
	public static final IRvFileExt.RvFileExt EXT_LOCATORPLAIN = new IRvFileExt.RvFileExt("loc");
	public static final IRvFileExt.RvFileExt EXT_LOCATORCRYPTED = new IRvFileExt.RvFileExt("myl");
	public static final String PointCloudSlicesDirectory = "PCS";

	//==================================================
	// QUICK-SYMBOLS SILHOUETTES 
	//==================================================
	private static final Color DEFAULT_FILLCOLOR=new Color(255,0,0); 
	private static final Color DEFAULT_OUTLINECOLOR=new Color(0,0,0);
	private static final Color DEFAULT_FRAMEFILLCOLOR=new Color(255,255,255);
	private static final Color DEFAULT_FRAMEOUTLINECOLOR=new Color(0,0,0);


	public static final String NO_FILTER_SUFFIX = "_NOF" ;
	
	//-----------------------------------------------
	// ATTRIBUTS
	//-----------------------------------------------
	
	// Inter Locator Process Specific  (UHD) 
	private String m_docId = "ID-UNKNOWN";
	private List<RvSiteLocalArea> m_attachedSiteLocalAreas = new ArrayList<RvSiteLocalArea>();
	private double m_imageDeltaRotation = 0.0;	

	@Nullable
	private RvAppState m_appState;
	// Live PoV Specific
	private boolean m_bDirtyDemo = true;

	private int m_id = -1;
	public static final int INVALID_ID = -1;
	private static final int UHD_ID = 0;

	private ArrayList<String> acquisitionKeys = new ArrayList<String>();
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
	@Deprecated
	private double m_pointCloudSearchSolidAngle = 0.007853982038795948;
	private boolean m_bIsCalibrated = true;
		
	@NotNull
	private String m_name;


	
	private VersionDate m_versiondate = VersionDate.DEFAULT;

	private Boolean m_ProcessedinSpatialIndex = false;

	public static final Path ROOT_INCOMPLETE = Paths.get("INCOMPLETE");

	@Nullable
	private Path m_pathLocFile;
		
	// helper pour récup les images et donnée
	private String m_cubemapDirectory;					// répertoire des images
	private String m_pointCloudDirectory;				// composition des images et donnée
	private String m_pointCloudMaskSlicePrefix;			// préfixe donnée masque  (STENCIL)
	private String m_pointCloudSlicePrefix;				// préfixe donnée
	private String m_pointCloudSliceFormat = ".dat";
	
	private int m_BWINTENSITY_MIN = 0;
	private int m_BWINTENSITY_MED = 1;
	private int m_BWINTENSITY_MAX = 255;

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
	private final Map<String, String> m_tagMap = new HashMap<>();

	private int m_creatorId = 0;
	private Date m_dateCreation = new Date();

	@NotNull
	private StationType m_stationType = StationType.UNDEFINED;	

	private List<RvPanelPointOfView> m_activePovPanels = new ArrayList<RvPanelPointOfView>();
	private boolean m_bDirty;

	@Deprecated
	private int m_headerSize = 12; //size in pixel
	@Deprecated
	private String m_sSourceType = "";

	private boolean m_georefValue =true;
	
	private String m_acquisitionKey="";
	@NotNull
	private LocSourceType m_sourceType = LocSourceType.UNDEFINED;


	private double m_gammaCorrection = 1.0;
	
	@Deprecated
	private RvLocator m_standardVersion = null ; 
	@Deprecated
	private RvLocator m_highResoVersion = null ;
	
	private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();
	@Nullable
	protected RvLocatorResourcePack m_packResources;

	@NotNull
	protected String m_sProducerName = "UNDEFINED";
	@NotNull
	protected String m_sInFileName = "UNDEFINED";

	public static Predicate<Path> FILE_FILTER = RvLocator::isLocatorFile;

	public double imageDeltaRotation() { return m_imageDeltaRotation; }

	protected void setImageDeltaRotation(double rotation, boolean bCompile)
	{
				
		// The angle is stored reduced modulo 2π by positiveModulo. With bCompile false the
		// matrices keep their old values until calcMatrices runs.
		m_imageDeltaRotation = RvUtilGeom.positiveModulo(rotation, 2*Math.PI);
		if(bCompile)
		{
			calcMatrices();
		}
	}
	
	@NotNull
	public LocSourceType getSourceType() { return m_sourceType; }

	/**
	 * Only a LocSourceType or a String is accepted. Any other object, null included, returns false
	 * and leaves the type unchanged.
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

		// Keeps the deprecated string form in step with the enum.
		m_sSourceType = m_sourceType.toString();
		return true;
	}

	@NotNull
	public Path getPathRootDir()
	{
		Path pathLoc = getPathLocFile();
		// Without a locator file an empty relative path is returned, never null.
		return RvUtil.isNullOrEmpty(pathLoc) ? Paths.get("") : pathLoc.getParent();
	}

	public String comments() { return m_comments; }
	/**
	 * Comments are stored with '#' as line separator. Any literal '#' therefore shows as a line
	 * break, and setCommentsFromDisplay turns line breaks back into '#'.
	 */
	public String commentsDisplayable() { return m_comments.replaceAll( "#",NEW_LINE ) ; }
	
	public boolean setComments(@NotNull String comment)
	{
		// A null comment returns false and keeps the previous text.
		if (comment==null) return false;
		m_comments = comment; 
				return true;
	}
	
	public boolean setComments(Object o) {
		if (o instanceof String)
			return setComments((String)o);
		return false;
	}

	/**
	 * The comment must not be null, since replaceAll is called on it directly.
	 */
	public boolean setCommentsFromDisplay(String comment)
	{
		m_comments = comment.replaceAll( NEW_LINE, "#" ) ; return true;
	}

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
	public boolean setCreatorId(Object obj)
	{
		if (obj instanceof Integer)
		{
			m_creatorId = (Integer)obj;
		}
		else if (obj instanceof String)
		{
			// Text that does not parse falls back to 0 as the creator id.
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
	public String dateCreationString(String format)
	{
		return RvUtilDate.getDateTimeString(m_dateCreation, format);
	}
	public boolean setDateCreation(Object obj)
	{
		// On a failed conversion the creation date becomes null and false is returned; the
		// previous date is not kept.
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
	 * Non-String objects, null and unknown names all become UNDEFINED, and the method still
	 * returns true. Station type must be stored before isUHD() is asked, since UHD status depends
	 * on it.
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
		// A UHD locator is pinned to UHD_ID here; setId refuses any other id once isUHD() holds.
		if (isUHD())
			this.setId(UHD_ID);

		// The pack is created first so the pano or cube pack can be looked up. UHD panoramas read
		// image blocks from disk, others from RAM. With neither pack, only an error is logged and
		// true is still returned.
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
	 * For a UHD locator any id other than UHD_ID is refused with false and the locator is left
	 * unchanged.
	 */
	public boolean setId(int val) {
		if (isUHD() && val != UHD_ID)
			return false;
		m_id = val;
		setDirty(true);
		return true;
	}
	
	public int id() { return m_id; }
	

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

	@Nullable
	public Path shortPath()
	{
		if(getPathLocFile() == null) return null;
		// Resolves three levels above the file, e.g. /a/b/c/d/x.loc gives c/d/x.loc relative to
		// /a/b. The file must sit at least three directories deep, or a getParent call returns
		// null.
		return getPathRootDir().getParent().getParent().relativize(getPathLocFile());
	}
	public String name() { return m_name; }
	public VersionDate versiondate() { return m_versiondate; }

	public static boolean useZ2Res() {
		// True when MEDIUM is equal to or better than the configured graphics quality.
		return QualityDB.MEDIUM.isEqualOrBetterThan(RvGraphicalSettings.getQualityDB());
	}
	
	@NotNull
	protected RvLocatorResourcePack.LocPackFormat getResourceMode()
	{
		return getPack().getMode();
	}

	public void attachToSiteLocalArea(RvSiteLocalArea area)
	{
		// Guards against a list cleared to null elsewhere before adding.
		if(m_attachedSiteLocalAreas == null) m_attachedSiteLocalAreas = new ArrayList<>();
		m_attachedSiteLocalAreas.add(area);
	}

	public double gammaCorrection() { return m_gammaCorrection; }
	public void setGammaCorrection(double val) { m_gammaCorrection = val; }

	public RvLocator getHighResoVersion() { return m_highResoVersion; }

	public RvLocator getStandardVersion() { return m_standardVersion; }

	/**
	 * Falls back to this locator when no standard version is linked.
	 */
	public RvLocator getPreferStandardVersion()
	{
		if (m_standardVersion == null)
			return this;
		return m_standardVersion;
	}

	/**
	 * Falls back to this locator when no high-resolution version is linked.
	 */
	public RvLocator getPreferHighResoVersion()
	{
		if (m_highResoVersion == null)
			return this;
		return m_highResoVersion;
	}

	public void setStandardVersion(RvLocator loc)
	{
		if(loc == null)
		{
			Rvlog.logger.warn("RvLocator::setStandardVersion  => WARNING loc = null");
		}
		m_standardVersion = loc;
		// The standard version takes this locator's site structure only if it has none of its own.
		// This locator then becomes SCANUHD, which also makes isUHD() true through the linked
		// version.
		if(m_standardVersion.siteStructurePov() == null)  m_standardVersion.setSiteStructurePov(m_siteStructurePov);
		setStationType(StationType.SCANUHD);
	}


	/**
	 * True either when a standard version is linked or when the station type is UHD.
	 */
	public boolean isUHD()
	{
		if (m_standardVersion == null && this.getStationType() != StationType.UHD)
			return false;
		return true;
	}

	/**
	 * UHD-available also covers SCANUHD locators, which are not UHD themselves.
	 */
	public boolean isUHDAvailable()
	{
		if ((!isUHD()) && (this.getStationType() != StationType.SCANUHD))
			return false;
		return true;
	}

	/**
	 * A UHD locator without a linked standard version yields null rather than its own name.
	 */
	public String getStandardVersionName()
	{
		if (m_standardVersion != null)
			return m_standardVersion.getName();
		if (isUHD())
			return null;
		return getName();
	}

	public String getSurveyName()
	{
		Object metadata = getMetadata(SURVEY_NAME_META);
		if (metadata != null)
			return metadata.toString();
		// Returns null when the survey name is missing, whereas getStringMetadata returns "".
		return null;
	}


	/**
	 * Keys are read in this fixed order from this locator if UHD, else from its high-resolution
	 * version, and joined with "_". Missing keys are skipped with no separator. The first three
	 * are appended as is. Two keys are left-padded with one "0" when shorter than two characters,
	 * e.g. "3" gives "03". With no UHD locator the result is empty.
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
	 * Each missing or empty key is replaced by "UNKNOWN-" plus the key. For example keys "A","B"
	 * with only A set give "valueA_UNKNOWN-B". No keys give an empty string.
	 */
	public String getEDFName(String... metas)
	{
		
		Function<String, String> mapper = meta ->{
			String ret = getStringMetadata(meta);
			if(RvUtil.isNullOrEmpty(ret))
				ret = new StringBuilder("UNKNOWN-").append(meta).toString();
			return ret;
		};
		return Stream.of(metas).map(mapper).collect(Collectors.joining("_"));
	}
	
	
	/**
	 * The dirty flag is reported only while a depth buffer exists; the flag itself is kept until
	 * setCleanDemo.
	 */
	public synchronized boolean isDirtyDemo()
	{
		if (hasDepthBuffer() && m_bDirtyDemo)
			return true;
		return false;
	}

	/**
	 * Also marks the demo manager dirty, and clears cached patches only once the locator has a
	 * name.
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

	public Object getMetadata(String sKey)
	{
		return m_metadata.getMetadata(sKey);
	}
	
	public String getStringMetadata(String sKey)
	{
		String result = m_metadata.getStringMetadata(sKey);
		// Never returns null; a missing key yields "".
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
	

	protected boolean isDeletableFromDisk() {
		return !isExternal();
	}

	/**
	 * Only incomplete or external locators can be converted.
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
}
