/*
 * Models one project folder and everything loaded from it: descriptive fields, coordinate systems
 * and the matrices derived from them, the site structure, the DE with its database link, the
 * acquisition campaigns that hold the point-cloud spatial index, and the transient files loaded
 * into DE groups. The constructors fix the name, path and access configuration. initialize then
 * builds the transient manager, site structure, DE and optional database and reads coordinate
 * systems. hydrate/load and dehydrate/unload bring the site structure, DE and SIOC parts in and
 * out of memory according to flags. Coordinate-system edits feed compile, which rebuilds the
 * matrices and name-keyed tables before the project manager recomputes its own tables. Property
 * access by enum, by field-name string and by invoke name all end in the same getters and setters;
 * the class also builds context menus, saves node display parameters to XML and creates new
 * projects from a zipped template.
 */
package app.project;

import static util.gen.RvUtil.isNullOrEmpty;

import app.RvInterface;
import app.appstate.RvAppState;
import app.appstate.RvAppState.OperationType;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEBase;
import app.de.RvDENode;
import app.de.RvTransiantDataManager;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.localarea.RvSiteLocalAreaStructure;
import app.site.RvSiteMap;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import campaign.RvAcquisitionCampaign;

import converter.MySurveyImportParameters;

import database.IRvDatabaseManager;
import database.RvDatabaseDE;
import database.RvDatabaseDEGroup;
import database.RvDatabaseManager;

import demolition.RvVirtualStationBuilder;

import io.RVIO;
import io.files.RvImportOperation;
import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import octree.RvPointCloudOctree;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.RvLocatorResourcePack;
import pov.panoramic.RvDemolisher;

import preferences.Quality;

import properties.IProperty;
import properties.TypeField;

import resource.ISource;
import resource.ResourceManager;
import resource.StreamDescriptor;
import resource.StreamResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tag.view.RvRFStructure;

import tasks.RvTask;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.HyperPath;
import util.RvDebug;
import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvSystemDef.SystemGroup;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.geom.IRvCoordinateSystem;
import util.geom.IRvCoordinateSystem.CoordinateSystemType;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.graphics.RvDisplayManagerTopView2D;
import util.images.RvUtilImage;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.text.RvUtilText;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;
import view.ortho.RvPanelOrtho;

/**
 * Extends RvDENode but has no parent, id 0 and no metadata, and points m_project at itself. As
 * ISource<Path> it serves resources whose relative keys are resolved under its data folder.
 */
public class RvProject extends RvDENode implements IRvProject, ISource<Path> {
    /**
     * Suffix appended, as often as needed, to a local coordinate-system name until no other listed
     * system has that name ignoring case. For example "Grid" becomes "Grid (copy)", then "Grid
     * (copy) (copy)".
     */
    public static final String NAME_COPY_APPEND = " (copy)";
    protected String displayname = "";
    protected String projectOwner = "";
    protected String sitename = "";
    protected String siteowner = "";
    protected String siteAreaName = "";
    protected String sitePalier = "";

    /**
     * copyTo copies this flag, but isSubProject() answers from parentProjectID being non-empty,
     * not from this field.
     */
    protected boolean isSubProject = false;
    /**
     * The empty string marks a top-level project, and isSubProject() calls equals on this field,
     * so it must not be null. The Object setter stores the text "null" when given null.
     */
    protected String parentProjectID = "";
    protected String description = "";
    /**
     * Free text rather than a Date; the constructor puts a placeholder here until a real survey
     * date is entered.
     */
    protected String m_dateSurveyed = "";
    protected String surveyorName = "";
    /**
     * Report generator whose fields directly back the INFO, logo, scenic image and HTML site name
     * and owner properties in getValue and setValueDirect.
     */
    @NotNull
    protected final RvCreateProjectHTML m_html;
    /**
     * Station and UHD counts are edited by hand through properties, and publish recomputes them
     * from the site structure in postPublish.
     */
    protected int m_iCountStations = 0;
    protected int m_iCountUHD = 0;
    /**
     * Starts at zero metres and is never null through the getter; the Object setter converts other
     * values with METRE as the unit given to toMeasurement.
     */
    @NotNull
    private RvMeasurement<UnitOfLength> m_fTripodHeight = new RvMeasurement<>(UnitOfLength.METRE, 0);
    protected String customer = "";
    protected String customerMail = "";
    protected String producer = "";
    protected String producerMail = "";
    /** Must always be initialized. */
    protected Date m_dateProduction = new Date(0);

    /** Date of last save */
    protected Date m_dateModified = new Date(0);
    /**
     * Names where the last modification came from; starts empty and the setter is annotated to
     * refuse null.
     */
    @NotNull
    private String m_modifiedOrigin = "";
    /** Absolute path of the folder containing the project data. */
    @NotNull
    protected Path m_path;
    /** Folder (relative to m_path) containing the data. */
    @NotNull
    protected String dataFolder = "DATA";
    protected String version = "";
    protected boolean isObfuscated = false;

    // initial version part of the old project key
    protected String projectKeyInitialVersion = null;

    /**
     * Set through setNameOrFromPath by the main constructor, which throws instead of leaving it
     * empty; equals compares projects by this value alone.
     */
    protected String m_name = ""; // m_name for any project, as well subprojects, should not be empty
    /**
     * m_projectKey is the underscore-separated key read by the key constructor, while m_projectId
     * holds the identifier that createProjectID produces and createBarebones stores.
     */
    protected String m_projectKey = null;
    protected String m_projectId = null;

    /**
     * Both are null until initialize creates them, though assignSiteStructure also creates the
     * site structure on demand. isReady() tests only the DE.
     */
    protected RvSiteStructure m_siteStructure;
    protected RvDE m_de;

    /**
     * Created lazily by getTransiantDataManager and replaced by a fresh one in initialize.
     * addTransiantData, prepTransients and the removal helpers use the field directly, so one of
     * those two must have run first.
     */
    protected RvTransiantDataManager m_transiantDataManager;
    /**
     * Read by gatherSubscriptions, which appends its existing msz entries to the load list after
     * prepTransients has run; null means there are no subscriptions.
     */
    protected List<RvTransientData> m_subscriptionTransiantData;

    /**
     * A null acquisition key is stored and looked up under the empty string, so each key holds at
     * most one campaign.
     */
    protected RvConfigurationManager m_acquisitionCampaignManager        = new RvConfigurationManager(); // acquisition key => RvAcquisitionCampaign

    /**
     * Set after the first missing-campaign warning, so getMainCampaignOctreeSerializer logs that
     * warning only once per project.
     */
    protected boolean m_warnOnMissingOctree = false;

    /** site structure node (name) => screen params */
    protected RvConfigurationManager m_siteStructureNodeDisplayManager   = new RvConfigurationManager();

    /**
     * loadSS uses this as the operational root name only when this project is the manager's main
     * project; any other project uses its own name.
     */
    protected String m_operationnalSiteRootName;
    protected String m_groupRootName;
    /**
     * Passed with m_groupRootName to m_de.load when the DE is built from the database; both are
     * filled from application-wide values by connectToCurrentAppState.
     */
    protected SystemGroup[] m_systemGroups;

    /**
     * Four lookup tables keyed by system name, cleared and refilled on every compile. The Real
     * ones start from MATRIX_MOTOR2REAL, and when systems share a name only the last one's
     * matrices remain.
     */
    protected Map<String, Mat4d> m_mapMatricesCommonToSystem = new HashMap<>();
    protected Map<String, Mat4d> m_mapMatricesSystemToCommon = new HashMap<>();
    protected Map<String, Mat4d> m_mapMatricesCommonToSystemReal = new HashMap<>();
    protected Map<String, Mat4d> m_mapMatricesSystemRealToCommon = new HashMap<>();

    /**
     * Local systems in insertion order, since addLocalCoordinateSystem always appends; the getter
     * hands out this list itself, so changes made through it reach the tables only at the next
     * compile.
     */
    protected List<IRvCoordinateSystem> m_listCommonToLocalCS = new ArrayList<>();
    
    /**
     * The two fixed systems are filled in place by set and setIdentity when loading or clearing.
     * setCommonCS and setDataToNativeCS instead replace the objects.
     */
    protected IRvCoordinateSystem m_csNativeToCommon = new RvCoordinateSystem(this, CoordinateSystemType.COMMON);
    protected IRvCoordinateSystem m_csDataToNative = new RvCoordinateSystem(this, CoordinateSystemType.NATIVE);

    /**
     * Derived by createMatrices; null means data and common coincide, and the point and vector
     * conversions then return their input unchanged.
     */
    protected Mat4d m_matDataToCommon = null;
    protected Mat4d m_matDataToCommonReal = null;
    protected Mat4d m_matCommonToData = null;
    protected Mat4d m_matCommonRealToData = null;

    /**
     * The native pair is null when data-to-native is identity. The Real variants are
     * MATRIX_MOTOR2REAL times the plain matrix, and the *RealToData ones are their inverses.
     */
    protected Mat4d m_matDataToNative = null;
    protected Mat4d m_matNativeToData = null;
    protected Mat4d m_matDataToNativeReal = null;
    protected Mat4d m_matNativeRealToData = null;

    /**
     * Each flag records whether one part is in memory; hydrate, dehydrate and their helpers set
     * and clear them, and initialize resets all of them to false.
     */
    protected boolean m_bHydratedSiteStructure;
    protected boolean m_bHydratedSIOC;
    protected boolean m_bHydratedDE;
    /**
     * Set by load and cleared by unload and initialize; the context menu uses it to decide between
     * load and unload entries.
     */
    protected boolean m_bLoaded;
    /**
     * Cleared when transient loading starts; nothing in this class sets it back to true except
     * acknowledgeTransiantDataLoaded, and writeTransiantData checks it.
     */
    protected boolean m_bAllTransiantLoaded;

    /**
     * User folder taken from the configuration. The DE directory, the transient config file and
     * the user coordinate-system file are all resolved against it.
     */
    protected Path m_userRootDirectory = null;
    protected Path m_siteLocalAreaStructurePath;
    /**
     * Absolute path of the local-area msz file, set by initialize from the access configuration;
     * assignSiteStructure loads it when present.
     */
    protected Path m_LocalAreaMszFilePath;
    protected String m_mainAcquisitionKey = ""; // used to get the main acquisition campaign (which holds the octree serializer)

    /** @see #doesHaveAccessConfig() */
    private final RvProjectAccessConfiguration m_accessConfig;
    /**
     * Cache for getDemoCampPath: null means not looked up yet, and PATH_EMPTY means looked up with
     * no folder configured, which prevents asking again.
     */
    private Path m_pathDemoCamp = null;
    private boolean m_isValid = true; // property useful, for example, when encountered "forbidden" or "corrupted" projects
    /**
     * Built on first request by the synchronized getOrCreateCSVImporter and reused afterwards.
     */
    private ImporterCSV m_csvImporter;

    /**
     * Lazily creates the manager for callers that run before initialize; initialize later replaces
     * it with a new instance, so references taken earlier go stale.
     */
    @Override
    public @NotNull RvTransiantDataManager getTransiantDataManager() {
        if (m_transiantDataManager == null) {
            m_transiantDataManager = new RvTransiantDataManager(this);
        }
        return m_transiantDataManager;
    }

    public String getOperationnalSiteRootName()                  {return m_operationnalSiteRootName;                 }
    public String getGroupRootName()                             {return m_groupRootName;                            }
    public SystemGroup[] getSystemGroups()                       {return m_systemGroups;                             }
    /**
     * The _DUM setters receive application-wide values from connectToCurrentAppState.
     */
    public void setOperationnalSiteRootName_DUM(String str)      {m_operationnalSiteRootName = str;                  }
    public void setGroupRootName_DUM(String str)                 {m_groupRootName = str;                             }
    public void setSystemGroups_DUM(SystemGroup[] systemGroups)  {m_systemGroups = systemGroups;                     }

    @Override public String type()                               {return "Project";                                  }
    @Override public String contextDependentType()               {return type();                                     }

    /**
     * Returns the application-wide current state, not a state owned by this project.
     */
    @Deprecated
    public RvAppState getAppState()                              {return RvAppState.getCurrent();                    }

    @Override public List<IRvCoordinateSystem> getCommonToLocalCoordinateSystems() {return m_listCommonToLocalCS;    }
    @Override public IRvCoordinateSystem getNativeToCommonCS()   {return m_csNativeToCommon;                         }
    @Override public IRvCoordinateSystem getCoordinateSystemDataToNative() {return m_csDataToNative;                 }

    /**
     * Each matrix getter picks the Real matrix, which includes MATRIX_MOTOR2REAL, or the plain
     * one; the plain ones are null when createMatrices found the matching transforms to be
     * identity.
     */
    @Override public Mat4d getMatDataToNative(boolean bOutputInRealSystem) {
        return bOutputInRealSystem ? m_matDataToNativeReal : m_matDataToNative;
    }

    @Override public Mat4d getMatNativeToData(boolean bInputInRealSystem) {
        return bInputInRealSystem ? m_matNativeRealToData : m_matNativeToData;
    }

    @Override public Mat4d getMatDataToCommon(boolean bOutputInRealSystem) {
        return bOutputInRealSystem ? m_matDataToCommonReal : m_matDataToCommon;
    }

    @Override public Mat4d getMatCommonToData(boolean bInputInRealSystem) {
        return bInputInRealSystem ? m_matCommonRealToData : m_matCommonToData;
    }

    /**
     * Only the data-to-common matrix is tested; the four common/data conversion methods use this
     * to skip transforming.
     */
    @Override public boolean matrixDataToCommonExists()          {return m_matDataToCommon != null;                  }

    /**
     * Called from outside this class when the asynchronous transient load is finished; nothing
     * else here sets the flag to true.
     */
    public void acknowledgeTransiantDataLoaded()                 {m_bAllTransiantLoaded = true;                      }
    public boolean areTransiantDataLoaded()                      {return m_bAllTransiantLoaded;                      }
    public boolean isHydrateSiteStructure()                      {return m_bHydratedSiteStructure;                   }

    /**
     * A project shows no name overlay, and the RvDENode removal path never removes it from a DE.
     */
    @Override public boolean isNameOverlayShown()                {return false;                                      }
    @Override public void setNameOverlayShown(boolean bShow, boolean bInformWorld) {}
    @Override protected boolean removeFromDE()                   {return false;                                      }

    /**
     * Outside editor mode everything is read-only. In editor mode NAME, CREATOR and DATE_CREATED
     * and the listed project properties follow the project's editable state, other base properties
     * defer to the superclass, and ID, ID_PARENT, PATH_FULL and DATA_DIR stay READ_ONLY.
     */
    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        IProperty.EditableState editable = RvAppState.getCurrent().getEditorMode() ? getEditable() : IProperty.EditableState.READ_ONLY;
        RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
        if (propBase != null) {
            switch (propBase) {
                case NAME:
                case CREATOR:
                case DATE_CREATED:
                    return editable;
                default:
                    return super.isPropertyEditable(propBase, context);
            }
        }
        // Properties belonging to neither enum fall through to the superclass unchanged.
        ProjectProperty propProj = prop.as(ProjectProperty.class);
        if (propProj == null) return super.isPropertyEditable(prop, context);
        switch (propProj) {
            case OWNER_PROJECT:
            case CUSTOMER:
            case CREATOR_EMAIL:
            case DATE_SURVEY:
            case NAME_SITE:
            case OWNER_SITE:
            case AREA_SITE:
            case PALIER:
            case SURVEYOR:
            case CUSTOMER_EMAIL:
            case NUM_STATIONS:
            case NUM_UHD:
            case INFO:
            case PRODUCER_LOGO:
            case CUSTOMER_LOGO:
            case SCENIC_IMAGE:
            case HTML_OWNER_SITE:
            case HTML_NAME_SITE:
            case GENERATE_HTML:
            case SAVE:
            case TRIPOD_HEIGHT:
                return editable;
            default:
                return IProperty.EditableState.READ_ONLY;
        }
    }

    /**
     * Inherited properties come first in the stream, then every ProjectProperty constant in
     * declaration order.
     */
    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return Stream.concat(super.getAllPropertiesStream(), Stream.of(ProjectProperty.values()));
    }

    /**
     * Each ProjectProperty maps to a getter or to an m_html field, and both button properties
     * report true. Other properties go to the superclass.
     */
    @Override
    public Object getValue(IProperty prop) {
        ProjectProperty propProj = prop.as(ProjectProperty.class);
        if (propProj == null) return super.getValue(prop);
        switch (propProj) {
            case ID:                return getProjectID();
            case ID_PARENT:         return getParentProjectID();
            case OWNER_PROJECT:     return getProjectOwner();
            case PATH_FULL:         return getPath();
            case DATA_DIR:          return getDataFolderName();
            case CUSTOMER:          return getCustomer();
            case CREATOR_EMAIL:     return getProducerMail();
            case DATE_SURVEY:       return getSurveyDate();
            case NAME_SITE:         return getSitename();
            case OWNER_SITE:        return getSiteowner();
            case AREA_SITE:         return getSiteAreaName();
            case PALIER:            return getSitePalier();
            case SURVEYOR:          return getSurveyorName();
            case CUSTOMER_EMAIL:    return getCustomerMail();
            case NUM_STATIONS:      return getStations();
            case NUM_UHD:           return getCountUHD();
            case INFO:              return m_html.m_sTextInfo;
            case PRODUCER_LOGO:     return m_html.m_pathLogoProducer;
            case CUSTOMER_LOGO:     return m_html.m_pathLogoCustomer;
            case SCENIC_IMAGE:      return m_html.m_pathImageScenic;
            case HTML_OWNER_SITE:   return m_html.m_siteOwner;
            case HTML_NAME_SITE:    return m_html.m_siteName;
            case GENERATE_HTML:
            case SAVE:              return true;
            case TRIPOD_HEIGHT:     return getTripodHeight();
            default:
                // Reached only if a constant is added to ProjectProperty without a matching case,
                // since every current constant is handled above.
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
                return null;
        }
    }

    /**
     * Converts the incoming value through the Object overloads before storing, and returns false
     * for PATH_FULL and the two buttons so they cannot be set. bInformWorld only reaches the
     * superclass call.
     */
    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
        ProjectProperty propProj = prop.as(ProjectProperty.class);
        if (propProj == null) return super.setValueDirect(prop, newValue, bInformWorld);
        switch (propProj) {
            // Objects.toString turns a null value into the text "null", so setting null stores
            // that text rather than clearing the field.
            case ID:                return setProjectID(newValue);
            case ID_PARENT:         return setParentProjectID(newValue);
            case OWNER_PROJECT:     return setProjectOwner(newValue);
            case PATH_FULL:
            case GENERATE_HTML:
            case SAVE:              return false;
            case DATA_DIR:          return setDataFolder(newValue);
            case CUSTOMER:          return setCustomer(newValue);
            case CREATOR_EMAIL:     return setProducerMail(newValue);
            case DATE_SURVEY:       return setSurveyDate(newValue);
            case NAME_SITE:         return setSiteName(newValue);
            case OWNER_SITE:        return setSiteOwner(newValue);
            case AREA_SITE:         return setSiteAreaName(newValue);
            case PALIER:            return setSitePalier(newValue);
            case SURVEYOR:          return setSurveyorName(newValue);
            case CUSTOMER_EMAIL:    return setCustomerMail(newValue);
            // RvUtilFrom.toInt is called with 0 as the fallback for values it cannot convert to a
            // number.
            case NUM_STATIONS:      return setStations(newValue);
            case NUM_UHD:           return setCountUHD(newValue);
            // Report fields are written straight into m_html and always report success, with no
            // validation of the path or text.
            case INFO:              m_html.m_sTextInfo = RvUtilFrom.toString(newValue);          return true;
            case PRODUCER_LOGO:     m_html.m_pathLogoProducer = RvUtilFrom.toPath(newValue);     return true;
            case CUSTOMER_LOGO:     m_html.m_pathLogoCustomer = RvUtilFrom.toPath(newValue);     return true;
            case SCENIC_IMAGE:      m_html.m_pathImageScenic = RvUtilFrom.toPath(newValue);      return true;
            case HTML_OWNER_SITE:   m_html.m_siteOwner = RvUtilFrom.toString(newValue);          return true;
            case HTML_NAME_SITE:    m_html.m_siteName = RvUtilFrom.toString(newValue);           return true;
            case TRIPOD_HEIGHT:     return setTripodHeight(newValue);
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
                return false;
        }
    }

    @Override
    public RvProjectAccessConfiguration getAccessConfig() {
        return m_accessConfig;
    }

    /**
     * True as soon as initialize has created the DE, whether or not the DE has been filled from
     * its database.
     */
    @Override
    public boolean isReady() {
        return m_de != null;
    }

    /**
     * Asks the access configuration once and caches the answer. Without an access configuration it
     * returns null and does not cache.
     */
    public Path getDemoCampPath() {
        RvProjectAccessConfiguration accessConfig = getAccessConfig();
        if ((m_pathDemoCamp == null) && (accessConfig != null)) {
            Path demoCampFolder = accessConfig.getDemoCampFolder(this);
            // PATH_EMPTY records that no folder is configured, so later calls return it without
            // asking again.
            if (demoCampFolder == null) m_pathDemoCamp = RvUtilFile.PATH_EMPTY;
            else m_pathDemoCamp = demoCampFolder;
        }
        return m_pathDemoCamp;
    }

    /**
     * Resolves the configured point-cloud folder name against the data path, or "SIOC" when there
     * is no access configuration; for example a folder name "SIOC" gives <data path>/SIOC.
     */
    public @NotNull Path getSpatialIndexRootFolder() {
        Path path = getPathData();
        String siocPathStr = "SIOC";
        RvProjectAccessConfiguration accessConfig = getAccessConfig();
        if (accessConfig != null) siocPathStr = accessConfig.getPointCloudFolder(this);
        return path.resolve(siocPathStr);
    }

    @Override public String getMainAcquisitionKey()              {return m_mainAcquisitionKey;                       }
    public Path userRootDirectory()                              {return m_userRootDirectory;                        }
    public @NotNull Path siteDataDirectory()                     {return getPathData();                              }
    @Override public RvSiteStructure getSiteStructure()          {return m_siteStructure;                            }
    @Override public RvDE getDE()                                {return m_de;                                       }
    /**
     * Group and RF structures live in the DE, so both getters return null before initialize has
     * created it.
     */
    @Override public RvGroupStructure getGroupStructure()        {return (m_de != null) ? m_de.getGroupStructure() : null; }
    public RvRFStructure getRFStructure()                        {return (m_de != null) ? m_de.getRFStructure() : null;    }
    /**
     * Null until a campaign has been registered under m_mainAcquisitionKey, which loadSIOC does
     * when the spatial-index folder exists.
     */
    @Override public RvAcquisitionCampaign getMainAcquisitionCampaign() {return acquisitionCampaign(m_mainAcquisitionKey); }

    private void setUserRootDirectory(Path path)                 {m_userRootDirectory = path;                        }
    public void setSiteLocalAreaStructureFile(Path path)         {m_siteLocalAreaStructurePath = path;               }
    public void setLocalAreaMszFilePath(Path path)               {m_LocalAreaMszFilePath = path;                     }

    /**
     * unloadSIOC always returns true, so the result is that of loadSIOC.
     */
    public boolean reloadSIOC(@NotNull RvTask task) {
        if (!unloadSIOC(task)) return false;
        return loadSIOC(task);
    }

    /**
     * Returns true only when the spatial-index folder exists and the campaign can be built on it;
     * every failure is reported through the task's notification instead of being thrown.
     */
    protected boolean loadSIOC(@NotNull RvTask task) {
        Path spatialIndexRootFolder = getSpatialIndexRootFolder();
        Rvlog.logger.info(RvUtil.sprintf("Getting spatial index data from SIOC folder %s.", spatialIndexRootFolder));
        RvAcquisitionCampaign mainCampaign = null;
        try {
            boolean exists = spatialIndexExists();
            if (exists) {
                try {
                    // The campaign is built with a null second argument on the index folder, and
                    // its acquisitionKey decides the slot it takes in the campaign manager.
                    mainCampaign = new RvAcquisitionCampaign(this, null, spatialIndexRootFolder);
                } catch (Exception e) {
                    task.getNotif().addError("[SIOC] Unable to create default campaign.\n" + Rvlog.toString(e));
                    return false;
                }
                // Registered only after construction succeeded, so a campaign that failed to build
                // is never added.
                addAcquisitionCampaign(mainCampaign);
                return true;
            }
            // Reached when the folder is missing; the outer catch reports failures that happen
            // while checking for it.
            task.getNotif().addError("[SIOC] Spatial indexing folder not found : " + spatialIndexRootFolder);
        } catch (Exception e) {
            task.getNotif().addError("[SIOC] Unable to find spatial index : " + spatialIndexRootFolder);
        }
        return false;
    }

    public boolean spatialIndexExists() {
        return RvUtilFile.isExistingDirectory(getSpatialIndexRootFolder());
    }

    /**
     * Reads the access configuration from the folder by default.
     */
    public RvProject(String name, Path rootPath) {
        this(name, rootPath, true);
    }

    /**
     * Fixes the name before anything else, and setNameOrFromPath throws IllegalArgumentException
     * when no name can be derived. readConfig false skips reading the access configuration, as the
     * key constructor does for its empty path.
     */
    public RvProject(@Nullable String name, @NotNull Path rootPath, boolean readConfig) {
        super(null);
        m_project = this; // must do this manually, because constructor

        setNameOrFromPath(name, rootPath);
        setPath(rootPath);
        m_accessConfig = createAccessConfig();
        if (readConfig) m_accessConfig.load(false);
        m_bLoaded = false; // to force load when needed at start of the application
        // Survey date and site owner start as bracketed placeholders, and the site name starts as
        // the project name just set.
        m_dateSurveyed = "[DATE]";
        siteowner = "[OWNER]";
        sitename = name();
        m_html = new RvCreateProjectHTML(this); // after name+path+accessConfig
    }

    /**
     * Takes the given name, otherwise the last path element, otherwise a piece of the root's text,
     * and throws IllegalArgumentException when all are empty. For example a null name with folder
     * /data/Plant42 gives "Plant42".
     */
    public final void setNameOrFromPath(@Nullable String name, @NotNull Path rootPath) {
        String sName;
        if (isNullOrEmpty(name)) {
            Path path = rootPath.getFileName();
            if (isNullOrEmpty(path)) {
                // Used for paths such as a drive root, whose getFileName is empty: the root text
                // is trimmed through RvUtilText and the part after its last separator is kept.
                String rootAvantDernier = RvUtilText.trimBeforeLast(rootPath.getRoot().toString(), File.separator);
                sName = rootAvantDernier.substring(rootAvantDernier.lastIndexOf(File.separator) + 1);
            } else sName = path.toString();
        } else sName = name;
        if (isNullOrEmpty(sName)) throw new IllegalArgumentException("The path is invalid: " + rootPath);
        setName(sName);
    }

    private RvProjectAccessConfiguration createAccessConfig() {
        return doesHaveAccessConfig() ? new RvProjectAccessConfiguration(this) : null;
    }

    /** Subclasses may return false to create no access configuration. */
    protected boolean doesHaveAccessConfig() {
        // When this returns false, m_accessConfig is null, and getDemoCampPath,
        // getSpatialIndexRootFolder and loadAllTransiantDataFiles test for that.
        return true;
    }

    /**
     * Resets the flags, then builds the transient manager, site structure, DE and optional
     * database link, and reads coordinate systems. Any exception marks the project invalid instead
     * of propagating. Callers should check the returned isValid(), since hydrate and load do
     * nothing for an invalid project.
     */
    public boolean initialize(@Nullable String deDirectorySuffix, String dbDirectorySuffix, String dbName,
                              RvAppState appState, RvConfiguration config) {
        RvTask task = null;

        // Default
        m_bHydratedSIOC = false;
        m_bHydratedDE   = false;
        m_bHydratedSiteStructure = false;
        m_bLoaded       = false;
        // The flag is set to true first, so the check below reflects only the interface-level
        // validity. An invalid project gets its folder name wrapped in exclamation marks, for
        // example "Plant42" becomes "!Plant42!".
        m_isValid = true;
        if (!isValid()) {
            if (getPath()!=null) setName("!"+getPath().getFileName().toString()+"!");
            else setName("!UNKNOWN_NAME!");
            m_isValid = false;
        } else {
            try {
                // A fresh manager and site structure are created each time, dropping whatever an
                // earlier initialize built.
                m_transiantDataManager = new RvTransiantDataManager(this);
                m_siteStructure  = new RvSiteStructure(this);

                // PARAMETERS
                Path userRootDirectory = config.get_COMPUTED_USER_PATH(this, false);
                Rvlog.logger.debug("initializing project "+m_name+" in userfolder "+userRootDirectory);

                // A null user folder keeps any earlier value, and the DE directory below is
                // resolved against that value, so a folder must be known when deDirectorySuffix is
                // given.
                if (userRootDirectory != null) {
                    setUserRootDirectory(userRootDirectory);
                }
                // With INIT_SIOC_ONSTART the spatial index is loaded now, and its task is closed
                // at the end of this method; otherwise SIOC waits for hydrateSIOC.
                if (RvGraphicalSettings.INIT_SIOC_ONSTART) {
                    task = new RvTask();
                    loadSIOC(task);
                } else {
                    Rvlog.logger.info("[SIOC] Spatial index data of project "+getName()+" skipped because of graphical setting (INIT_SIOC_ONSTART is false).");
                }

                // The DE exists even without a database. The directory is set only when a suffix
                // is given, and the database only when a name and a directory suffix are also
                // given; setDatabaseManager may throw, which ends in the catch below.
                m_de = new RvDE(appState, this);
                Path userpath = userRootDirectory();
                if (deDirectorySuffix != null) {
                    // Relative to the user folder and made absolute; for example suffix "DE" gives
                    // <user folder>/DE.
                    Path deDirectory = userpath.resolve(deDirectorySuffix).toAbsolutePath();
                    m_de.setDEDirectory(deDirectory);
                    String dbDirectory = (dbDirectorySuffix != null) ? userpath.resolve(dbDirectorySuffix).toAbsolutePath().toString() : null;
                    if ((dbName != null) && (dbDirectory != null)) {
                        m_de.setDatabaseManager(dbName, dbDirectory); // throws
                    }
                }

                // Resolved against the full data folder; assignSiteStructure later checks that the
                // file exists and has the msz extension before loading it.
                Path localAreaMSZFileName = getAccessConfig().getLocalAreaMszFileName(this);
                if (localAreaMSZFileName != null) {
                    setLocalAreaMszFilePath(getFullPathToDataFolder().resolve(localAreaMSZFileName));
                }
                // Reads the coordinate-system file and compiles the matrices; this also runs when
                // no database was attached.
                loadCoordinateSystems();

                m_isValid = true;
            } catch (Exception e) {
                Rvlog.logger.error("error in RvProject.initialize");
                Rvlog.logger.error(Rvlog.toString(e));
                m_isValid = false;
            }
        }
        // Closes the SIOC task whether initialization succeeded or failed.
        if (task!=null) task.done();

        return isValid();
    }

    /**
     * Starts from identity fixed systems and an empty local list, then fills COMMON and NATIVE and
     * appends every other system as a local one. compile runs at the end even when the file is
     * missing, so the matrices always match what was read. Always returns true.
     */
    private boolean loadCoordinateSystems() {
        clearCoordSystems(false);
        File f = RvSiteStructure.getCoordinateSystemsPlainFile(this);
        // A missing file is only logged, and IRvCoordinateSystem.load is still called with it.
        if (!f.exists()) {
            Rvlog.logger.warn("Couldn't find coordinate systems file : "+f.getAbsolutePath());
        }
        List<IRvCoordinateSystem> list = IRvCoordinateSystem.load(f, this);
        if (isNullOrEmpty(list) == false) {
            for (IRvCoordinateSystem coordSys : list) {
            	switch (coordSys.getType()) {
	        	case COMMON:
	        		// COMMON and NATIVE entries are copied into the existing objects with set, so
	        		// other holders of those objects see the new values; a second entry of the
	        		// same type overwrites the first.
	        		m_csNativeToCommon.set(coordSys);
	        		break;
	        	case NATIVE:
	        		m_csDataToNative.set(coordSys);
	        		break;
	        	default:
	        		// Locals are added without compiling each one; the single compile below covers
	        		// them all.
	        		addLocalCoordinateSystem(coordSys, false, false);
	        		break;
	            }
            }
        }
        // init m_map systems + matrices
        compile(true);  // to ensure all matrices exist
        return true;
    }

    /**
     * Renames the system when another listed system has the same name ignoring case, adding
     * NAME_COPY_APPEND until the name is free. The system itself is skipped by identity, so a
     * listed system can be re-checked. For example, with "A" and "A (copy)" listed, a new "a"
     * becomes "a (copy) (copy)".
     */
    public void controlAndAdjustLocalSystemName(IRvCoordinateSystem system) {
        List<IRvCoordinateSystem> localSystems = getCommonToLocalCoordinateSystems();
        // Nothing to compare against in an empty list, and a null system cannot be renamed.
        if (isNullOrEmpty(localSystems) || system==null) return;
        String acceptedName = system.getSystemName();
        boolean bDone = false;
        boolean bMustAdjustName = false;
        while (!bDone) {
            IRvCoordinateSystem systemWithSameNameAlreadyListed = null;
            for (IRvCoordinateSystem sys : localSystems) {
                // Two null names count as a clash; a null candidate never clashes with a named
                // system.
                if ((system != sys) && ((acceptedName == null && sys.getSystemName() == null) || (acceptedName != null && acceptedName.equalsIgnoreCase(sys.getSystemName())))) {
                    systemWithSameNameAlreadyListed = sys;
                    break; // sys is the reference to another system with the same name
                }
            }
            if (systemWithSameNameAlreadyListed != null) {
                Rvlog.logger.error("A system already exists with this name");
                // String concatenation turns a null name into "null (copy)" after its first clash.
                acceptedName = acceptedName + NAME_COPY_APPEND;
                bMustAdjustName = true;
            } else { // no system exists yet
                bDone = true;
            }
        }
        // setSystemName is called only after a clash, so an unchanged name is never set again.
        if (bMustAdjustName) system.setSystemName(acceptedName);
    }

    /** @return 1 if added, 2 on invalid input, 3 if the system is already listed */
    public int addLocalCoordinateSystem(IRvCoordinateSystem system, boolean bWriteUserDefinedSystemFile, boolean bCompile) {
        // Returns 2 for a null list or system, 3 when the list already contains it, and otherwise
        // de-duplicates the name, appends the system and returns 1.
        if ((m_listCommonToLocalCS == null) || (system==null)) return 2;

        // Checked before renaming, so re-adding a listed system does not give it a copy suffix.
        if (m_listCommonToLocalCS.contains(system)) return 3;

        controlAndAdjustLocalSystemName(system);

        m_listCommonToLocalCS.add(system);	// local always added in the end
        // Batch callers pass false and compile once afterwards, as loadCoordinateSystems does.
        if (bCompile) compile(true);
        return 1;
    }

    /** @return false if the update failed */
    public boolean updateUserDefinedCoordinateSystem(IRvCoordinateSystem system, boolean bWriteUserDefinedSystemFile, boolean bCompile) {
        // Accepts only USER_DEFINED systems already in the list. The name is checked again because
        // an edit may have created a clash, and the selection manager is told before the
        // recompile.
        if ((m_listCommonToLocalCS == null) || (system==null) || (system.getType() != CoordinateSystemType.USER_DEFINED)) return false;
        if (!m_listCommonToLocalCS.contains(system)) return false; // error

        controlAndAdjustLocalSystemName(system);
        RvSelectionManager.getCurrent().acknowledgeCoordinateSystemModified(system);
        if (bCompile) compile(true);
        return true;
    }

    /**
     * Ignores null, non-user and unlisted systems, and compiles only when a system was actually
     * removed.
     */
    public void removeUserDefinedCoordinateSystem(IRvCoordinateSystem coordSys, boolean bWriteUserDefinedSystemFile, boolean bCompile) {
        if ((coordSys==null) || (coordSys.getType() != CoordinateSystemType.USER_DEFINED)) return;
        if (isNullOrEmpty(m_listCommonToLocalCS)) return;
        if (m_listCommonToLocalCS.remove(coordSys)) {
            if (bCompile) compile(true);
        }
    }

    /** must be called after _ANY_ CS modification
     <LI>updates matrices and system table, and calls appState to do the same afterwards */
    public void compile(boolean bInformWorld) {
        // This project's matrices are built first, then its name-keyed table, and only then the
        // manager-wide transition and float tables, so those see up-to-date values.
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        createMatrices();
        calcCoordinateSystemTable();
        projectManager.calcTransitionTable();
        projectManager.calcCommonToFloat();
        RvAppState current = RvAppState.getCurrent(); // could be null if coming from static commands
        if (bInformWorld && (current!=null)) {
            // COORDINATE_SYSTEM_LIST_UPDATED is sent only with bInformWorld and a live app state;
            // static commands may run with none.
            RvAppState.maybeCurrent().ifPresent((as) -> as.processChangeInApplication(OperationType.COORDINATE_SYSTEM_LIST_UPDATED, null));
        }
    }

	/**
	 * Combines native-to-common with data-to-native; when both are identity within 1e-6 the
	 * data-to-common pair is set to null so conversions skip work. For example, a native system
	 * translated by (10,0,0) with identity data-to-native gives data-to-common as that translation
	 * and common-to-data as its inverse, a shift by (-10,0,0).
	 */
	private void createMatrices() {
        Mat4d matNatifToCommun = m_csNativeToCommon.getTransformInnerToParent();
        Mat4d matDataToNatif = m_csDataToNative.getTransformInnerToParent();
        // The 1e-6 tolerance lets a transform that is only nearly identity, for instance from
        // rounded file values, still count as identity.
        boolean bIsIdentityCommun = matNatifToCommun.epsilonEquals(RvMatrixTransformation.getIdentity4dByRef(), 1e-6d);
        boolean bIsIdentityNatif = matDataToNatif.epsilonEquals(RvMatrixTransformation.getIdentity4dByRef(), 1e-6d);
        if (bIsIdentityCommun && bIsIdentityNatif) {
        	m_matCommonToData = null;
        	m_matDataToCommon = null;
        } else {
        	m_matDataToCommon = RvMatrixTransformation.prod(matNatifToCommun, matDataToNatif);
            m_matCommonToData = RvMatrixTransformation.invert(m_matDataToCommon);
        }
        // The native matrix is nulled independently of the common one, so a translated
        // data-to-native with identity common still yields both matrices.
        m_matDataToNative = bIsIdentityNatif?null:matDataToNatif;
        m_matNativeToData = RvMatrixTransformation.invert(m_matDataToNative);
        
        // The Real variants are MATRIX_MOTOR2REAL times the plain matrices, and the two inversions
        // below give the matching *RealToData matrices.
        m_matDataToNativeReal = RvMatrixTransformation.prod(RvTransformations.MATRIX_MOTOR2REAL, m_matDataToNative);
        m_matDataToCommonReal = RvMatrixTransformation.prod(RvTransformations.MATRIX_MOTOR2REAL, m_matDataToCommon);
        
        m_matNativeRealToData = RvMatrixTransformation.invert(m_matDataToNativeReal);
        m_matCommonRealToData = RvMatrixTransformation.invert(m_matDataToCommonReal);
    }

    /**
     * Empties the local list, resets both fixed systems to identity in place and nulls every
     * derived matrix. It then compiles, so the tables and the project manager reflect the empty
     * state.
     */
    private void clearCoordSystems(boolean bInformWorld) {
        m_listCommonToLocalCS.clear();

        m_csNativeToCommon.setIdentity();
        m_csDataToNative.setIdentity();
        
        m_matCommonToData = null;
        m_matDataToCommon = null;
        
        m_matCommonRealToData=null;
        m_matDataToCommonReal=null;
        
        m_matNativeToData = null;
        m_matDataToNative = null;
        
        m_matNativeRealToData=null;
        m_matDataToNativeReal=null;

        compile(bInformWorld);
    }

    /////////////////////////////////////////////////////////////////
    // CONFIG WRITE/READ
    /////////////////////////////////////////////////////////////////

    public void writeXML_APP(Element elParent) {
        // Only the display parameters of site-structure nodes go into the app XML.
        writeSSNodeDisplayManagers(elParent);
    }

    /**
     * Writes one siteStructureNodeDisplayParam element per stored node, holding optional format,
     * nodeName, scale, translation, altitudeCurrent and the node's top-view manager;
     * readSSNodeDisplayManagers reverses this. ORTHO keeps screen scale and camera centre, other
     * formats keep the scale and translation of an AffineTransform.
     */
    private void writeSSNodeDisplayManagers(Element parentElem) {
        Document doc = parentElem.getOwnerDocument();
        for (int i=0; i<m_siteStructureNodeDisplayManager.nbConfigurationItems(); ++i) {
            String nodeName = (String) m_siteStructureNodeDisplayManager.configurationItemKey(i);
            // A key with no stored manager is skipped and produces no element.
            RvConfigurationManager displayMgr = (RvConfigurationManager) m_siteStructureNodeDisplayManager.getConfigurationItem(nodeName);
            if (displayMgr!=null) {
                // format
                String format = displayMgr.getString("FORMAT", "2D");

                // bloc
                Element xml_displayparam = doc.createElement("siteStructureNodeDisplayParam");
                // The element is attached to the parent before its children are added below.
                parentElem.appendChild(xml_displayparam);

                // recup scale et translation en fonction du format pour leur attribuer des valeurs
                String scaleStr = "";
                String translationStr = "";
                switch (format) {
                    case "ORTHO" -> {
                        // The ORTHO centre is written with x negated and y and z swapped. For
                        // example centre (1,2,3) is written "-1.0 3.0 2.0", and the reader turns
                        // that back into (1,2,3).
                        double scale = (Double) displayMgr.getConfigurationItem("SCREEN_SCALE");
                        scaleStr = String.valueOf(scale);
                        Point3d c = (Point3d) displayMgr.getConfigurationItem("CENTER");
                        // REVERSION x-z
                        translationStr = String.valueOf(-c.x) + " " + String.valueOf(c.z) + " " + String.valueOf(c.y);
                    }
                    default -> {
                        AffineTransform transform = (AffineTransform) displayMgr.getConfigurationItem("TRANSFORM");
                        // Without a TRANSFORM item both scale and translation are written as empty
                        // text.
                        if (transform == null) {
                            scaleStr = "";
                            translationStr = "";
                        } else {
                            // Only getScaleX is stored, so a transform with different x and y
                            // scales comes back with uniform scale. For example scale 2 with
                            // translation (5,7) is written as "2.0" and "5.0 7.0".
                            double scale = transform.getScaleX();
                            scaleStr = String.valueOf(scale);
                            double tx = transform.getTranslateX();
                            double ty = transform.getTranslateY();
                            translationStr = String.valueOf(tx) + " " + String.valueOf(ty);
                        }
                    }
                }

                // 2D is the default and is not written; the reader treats a missing format element
                // as 2D.
                if (!format.equals("2D")) {
                    Element xml_format = doc.createElement("format");
                    xml_displayparam.appendChild(xml_format);
                    xml_format.appendChild(doc.createTextNode(format));
                }
                Element xml_nodeName = doc.createElement("nodeName");
                xml_displayparam.appendChild(xml_nodeName);
                xml_nodeName.appendChild(doc.createTextNode(nodeName));
                Element xml_scale = doc.createElement("scale");
                xml_displayparam.appendChild(xml_scale);
                xml_scale.appendChild(doc.createTextNode(scaleStr));
                Element xml_translation = doc.createElement("translation");
                xml_displayparam.appendChild(xml_translation);
                xml_translation.appendChild(doc.createTextNode(translationStr));
                
                // LES ALTITUDES - CALAGE DU 2D
                RvSiteStructureNode ssnode = getSiteStructure().getNodeByName(nodeName);
                // Nodes no longer in the site structure still get scale and translation written,
                // but no altitude or top-view data.
                if (ssnode != null) {
                    Element xml_currentAlti = doc.createElement("altitudeCurrent");
                    xml_displayparam.appendChild(xml_currentAlti);
                    xml_currentAlti.appendChild(doc.createTextNode(String.valueOf(ssnode.getCurrentAltitudeInDataSystem())));
                }
                
                // top view 2D display manager of the node
                if (ssnode != null) {
                    RvDisplayManagerTopView2D displayMgrTopView = ssnode.displayManagerTopView2D();
                    if (displayMgrTopView != null) {
                        displayMgrTopView.buildXML(xml_displayparam, "siteStructureNodeDisplayManagerTopView2D");
                    }
                }
            }
        }
    }

    /**
     * Any exception while parsing, such as a malformed translation number, is logged at debug
     * level and gives false; entries read before the failure stay stored.
     */
    public boolean readAppXml(Element docEle) {
        try {
            readSSNodeDisplayManagers(docEle);
            return true;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
            return false;
        }
    }

    /**
     * Stored by node name, so nodes sharing a name share one entry and the last one stored wins; a
     * null node is ignored.
     */
    public void setSSNodeDisplayParameters(RvSiteStructureNode hookedNode, RvConfigurationManager nodeDisplayParams) {
        if (hookedNode == null) return;
        m_siteStructureNodeDisplayManager.setConfigurationItem(hookedNode.name(), nodeDisplayParams);
    }

    /**
     * Creates the node's entry when missing. With a canvas the entry switches to ORTHO using the
     * canvas scale and camera position, and the altitude is recorded in every case, so hookedNode
     * must not be null.
     */
    public void updateSSNodeDisplayParameters(RvSiteStructureNode hookedNode, RvCanvas3D canvas) {
        RvConfigurationManager nodeDisplayParams = getSSNodeDisplayParameters(hookedNode);
        if (nodeDisplayParams == null) {
            nodeDisplayParams = new RvConfigurationManager();
            setSSNodeDisplayParameters(hookedNode, nodeDisplayParams);
        }
        if (canvas != null) {
            // Switching to ORTHO leaves any older TRANSFORM item in the manager, and the writer
            // ignores it for ORTHO entries.
            nodeDisplayParams.setConfigurationItem("FORMAT", "ORTHO");
            nodeDisplayParams.setConfigurationItem("SCREEN_SCALE", canvas.getParallelProjectionScreenScale());
            nodeDisplayParams.setConfigurationItem("CENTER", canvas.getCameraCoordinates(null));
        }
        nodeDisplayParams.setConfigurationItem("CURRENT_ALTITUDE", hookedNode.getCurrentAltitudeInDataSystem());
    }

    /**
     * Returns null for a null node or a node that has no stored parameters.
     */
    public RvConfigurationManager getSSNodeDisplayParameters(RvSiteStructureNode hookedNode) {
        if (hookedNode==null) {
            return null;
        }
        return (RvConfigurationManager)m_siteStructureNodeDisplayManager.getConfigurationItem(hookedNode.name());
    }

    /**
     * Rebuilds one display manager per siteStructureNodeDisplayParam element and stores it under
     * its node name, even when that node is not in the current site structure. Altitude and
     * top-view data are applied to a node only when it exists; m_siteStructure must already be
     * set.
     */
    private void readSSNodeDisplayManagers(Element docEle) {
        NodeList siteStructureNodeDisplayParamNodes = docEle.getElementsByTagName("siteStructureNodeDisplayParam");
        if (siteStructureNodeDisplayParamNodes!=null && siteStructureNodeDisplayParamNodes.getLength()>0) {
            RvConfigurationManager displayMgr = null;
            for (int i = 0; i < siteStructureNodeDisplayParamNodes.getLength(); i++) {
                Element el = (Element) siteStructureNodeDisplayParamNodes.item(i);
				String nodeName = RvXmlHelper.getTextValue(el, "nodeName");
                RvSiteStructureNode ssnode = m_siteStructure.getNodeByName(nodeName);
				// A missing or unreadable scale falls back to the default 1 given to
				// string2Number.
				float scale = RvUtilParsing.string2Number(RvXmlHelper.getTextValue(el, "scale"), Float.valueOf(1.0f)).floatValue();
				String format = RvXmlHelper.getTextValue(el, "format");
                if (format == null) format = "2D";
				String translationTxt = RvXmlHelper.getTextValue(el, "translation");
                float tx = 0f;
                float ty = 0f;
                float tz = 0f;
                // The translation holds "tx ty" for 2D or "tx ty tz" for ORTHO and is parsed as
                // float. For example "12.5 -3.0" gives tx 12.5, ty -3 and tz 0; fewer than two
                // numbers throws, which readAppXml catches.
                if (translationTxt!=null) {
                    String[] tmpSplit = translationTxt.split(" ");
                    tx = Float.parseFloat(tmpSplit[0].trim());
                    ty = Float.parseFloat(tmpSplit[1].trim());
                    tz = tmpSplit.length == 3 ? Float.parseFloat(tmpSplit[2].trim()) : 0f;
                }
                // A new manager per element replaces any entry stored under that name, so stale
                // items such as an old TRANSFORM are dropped.
                displayMgr = new RvConfigurationManager();
                switch (format) {
                    case "ORTHO" -> {
                        displayMgr.setConfigurationItem("FORMAT", "ORTHO");
                        displayMgr.setConfigurationItem("SCREEN_SCALE", Double.valueOf(scale));
                        // REVERSION x-z
                        displayMgr.setConfigurationItem("CENTER", new Point3d(-tx, tz, ty));
                    }
                    default -> {
                        AffineTransform transform = new AffineTransform();
                        // Uniform scale with no shear or rotation: x' = scale·x + tx and y' =
                        // scale·y + ty.
                        transform.setTransform(scale, 0, 0, scale, tx, ty);

                        displayMgr.setConfigurationItem("TRANSFORM", transform);
                    }
                }
                
                // LES ALTITUDES - CALAGE DU 2D
                double currentAltitude = RvXmlHelper.getDoubleValue(el, "altitudeCurrent", Double.NaN);
                // Zero, NaN and infinite altitudes count as absent; a missing element comes back
                // as NaN through the default.
                if (Double.isFinite(currentAltitude) && (0. != currentAltitude)) {
                    displayMgr.setConfigurationItem("CURRENT_ALTITUDE", currentAltitude);
                    if ((ssnode != null)) {
                        ssnode.setCurrentAltitudeInDataSystem(currentAltitude, false);	// true provokes loop because altitude panel will call again!
                	}
                }

                // top view 2D display manager of the node
                m_siteStructureNodeDisplayManager.setConfigurationItem(nodeName, displayMgr);
                // The top-view manager reads its own child element from the same block, and only
                // for nodes found in the site structure.
                if ((ssnode != null)) {
                    RvDisplayManagerTopView2D displayMgrTopView = ssnode.displayManagerTopView2D();
                    if (displayMgrTopView != null) {
                        displayMgrTopView.readXML(el, "siteStructureNodeDisplayManagerTopView2D");
                    }
                }
            }
        }
    }

    /**
     * Pulls the system groups and the translated group-root name before the DE connects, because
     * openDBConnectionAndAssignDE passes both to m_de.load.
     */
    @Override
    public void connectToCurrentAppState() {
        setSystemGroups_DUM(RvAppState.systemGroups);
        setGroupRootName_DUM(RvTranslation.getString("RvProject.groupRootName"));
        if (m_de != null) m_de.connectToCurrentAppState();
    }

	/**
	 * Loads the site-structure file, creating the structure when absent, then the local-area msz
	 * file if one is configured. A load exception is logged and leaves the hydrated flag
	 * unchanged, and the return value reflects the site-structure load only, not the msz.
	 */
	@Override
	public boolean assignSiteStructure(String opRootNameDefault, @Nullable RvTask task) {
		if (m_siteStructure == null) {
			m_siteStructure = new RvSiteStructure(this);
		}
		try {
			m_bHydratedSiteStructure = m_siteStructure.load(opRootNameDefault, task); // heavy method in this chain
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}

        // loading local Area SplatFiles.
        if (!isNullOrEmpty(m_LocalAreaMszFilePath)) {
            File localAreaMSZFile = m_LocalAreaMszFilePath.toFile();
            // The extension is lower-cased before comparing, so "AREA.MSZ" is accepted.
            String ext = FilenameUtils.getExtension(localAreaMSZFile.getName()).toLowerCase();
            if (!localAreaMSZFile.exists()) {
                Rvlog.logger.error("the 'LOCAL_AREA_MSZFILE' defined in project.conf does not exist: "+m_LocalAreaMszFilePath.toString());
            } else if (!"msz".equals(ext)) {
                Rvlog.logger.error("the 'LOCAL_AREA_MSZFILE' defined in project.conf has to be an MSZ file: "+m_LocalAreaMszFilePath.toString());
            } else {
                // LOADING msz File containing LocalArea SplatFiles
                Rvlog.logger.info("Reading file 'LOCAL_AREA_MSZFILE' : "+m_LocalAreaMszFilePath.toString());
                // The loaded group becomes the root of the local-area structure; a LoadException
                // leaves any earlier local-area structure in place.
                RvImportOperation fileloader = RVIO.loaderFor(localAreaMSZFile.toPath());
                RvDEItemGroup fatherGroupNode = null;
                try {
                    fatherGroupNode = fileloader.load();
                    RvSiteLocalAreaStructure areaStructure = new RvSiteLocalAreaStructure(this, fatherGroupNode);
                    m_siteStructure.setSiteLocalAreaStructure(areaStructure);
                } catch (RvImportOperation.LoadException e) {
                    Rvlog.logger.error("Error while reading 'LOCAL_AREA_MSZFILE': " + Rvlog.toString(e));
                }
            }
        }
        
		return m_bHydratedSiteStructure;
	}

    /**
     * Null before a user folder is known; loadAllTransiantDataFiles then skips loading altogether.
     */
    private File getTransiantDataConfigFileName() {
        if (m_userRootDirectory==null) return null;
        return m_userRootDirectory.resolve(RvSystemDef.get_TransiantData_ConfFileName()).toFile();
    }

    /**
     * Loads SIOC when no main campaign is registered. Once the campaign is ready, it loads the top
     * of the octree into memory and announces MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED. Nothing is
     * loaded for a non-octree helper, a missing octree, or an allowed quality not strictly better
     * than VERY_LOW.
     */
    private void prepareMainCampaignOctreeForImmediateUse(@NotNull RvTask task) {
        RvAcquisitionCampaign mainCampaign = getMainAcquisitionCampaign();
        if (mainCampaign == null) {
            // A null task is replaced by RvTask.NULL(), so loadSIOC always has a notification to
            // report to.
            RvTask notNullTask = (task != null) ? task : RvTask.NULL();
            loadSIOC(notNullTask);

            mainCampaign = getMainAcquisitionCampaign(); // campaign may have changed
            if (mainCampaign==null) return;
        }
        // m_bHydratedSIOC is set only inside this callback, so it stays false until the octree top
        // has actually been read.
        mainCampaign.whenReady((campaign) -> {
            RvAppState appState = RvAppState.getCurrent();
            RvSpatialIndexingHelper spatialIndexingHelper = campaign.spatialIndexingHelper();
            if (!(spatialIndexingHelper instanceof RvOctreeSpatialIndexingHelper)) {
                return false;
            } else {
                RvPointCloudOctree octree     = spatialIndexingHelper.getOctree();

                if ((octree != null) && appState.allowableOctreeQuality().isBetterThan(Quality.VERY_LOW)) {
                    Rvlog.logger.info("[SIOC] Loading Top of the octree in RAM ...");
                    octree.loadOctreePointCloudAccordingToStartDepthOfFileConcatanation();
                    Rvlog.logger.debug("Done.");
                    m_bHydratedSIOC = true;
                    RvConfigurationManager concernedData = new RvConfigurationManager();
                    concernedData.setConfigurationItem("campaign", campaign);
                    appState.processChangeInApplication(OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED, concernedData);
                }
            }
            return true;
        });
    }

    /**
     * Removes all items and groups carrying one of the given metadata keys.
     * The DE is hydrated for the operation if needed, and dehydrated again afterwards.
     */
    public void removeAllItemsAndGroupsContainingMetadata(List<String> keys) {
        // charger toutes les database si on ne les a pas déjà en mémoire
        boolean bMustDehydrateDE = false;
        // Only the DE part is hydrated, with no task, and the flag below remembers to undo it at
        // the end.
        if (!m_bHydratedDE) {
            hydrate(false, false, true, null, 0);
            bMustDehydrateDE = true;
        }
        // maintenant on peut acceder la database
        RvAppState appState = RvAppState.getCurrent();

        // Items are collected first and deleted in a single deleteItems call with FORCE DELETION,
        // so the group structure is not changed while forAllItems walks it.
        List<RvDEItem> itemsToRemove = new ArrayList<>();
        if (m_de.getGroupStructure()!=null) {
            m_de.getGroupStructure().forAllItems(item -> {
                // An item matches when any key has non-null metadata, and the break keeps it from
                // being added once per key.
                if ((item.getMetadataSet() != null) && (!item.getMetadataSet().isEmpty())) {
                    for (String key : keys) {
                        if (item.getMetadata(key) != null) {
                            itemsToRemove.add(item);
                            break;
                        }
                    }
                }
            });
        }
        RvConfigurationManager param = new RvConfigurationManager();
        param.setConfigurationItem("ITEMS", itemsToRemove);
        param.setConfigurationItem("FORCE DELETION", true);
        appState.deleteItems(param);

        // les groupes
        List<RvGroupStructureNode> nodesToRemove = new ArrayList<>();
        // Group nodes are gathered after the item deletion, and each is removed by its own
        // DELETE_ITEM_GROUP change, also forced.
        getNodesContainingMetadata(getGroupStructure().root(), keys, nodesToRemove);
        for (RvGroupStructureNode gsnode : nodesToRemove) {
            RvConfigurationManager mgr = new RvConfigurationManager();
            mgr.setConfigurationItem("GROUP NODE", gsnode);
            mgr.setConfigurationItem("FORCE DELETION", true);
            appState.processChangeInApplication(OperationType.DELETE_ITEM_GROUP, mgr);
        }

        // The DE is dehydrated only when this call hydrated it, so a DE that was already loaded
        // stays loaded.
        if (bMustDehydrateDE) {
            dehydrate(false, false, true, RvTask.NULL());
        }
    }

    /**
     * Depth-first with parents before children: adds each node whose group carries any key and
     * always descends, so a matching parent and its matching children are all listed.
     */
    private static void getNodesContainingMetadata(RvGroupStructureNode currNode, List<String> keys, List<RvGroupStructureNode> retainedNodes) {
        // vérifier si le node needs to be removed
        RvDEItemGroup group = currNode.getItemGroup();
        if (group != null) {
            for (String key : keys) {
                if (group.getMetadata(key) != null) {
                    retainedNodes.add(currNode);
                    break;
                }
            }
        }
        if (currNode.children() != null) {
            for (RvGroupStructureNode child : currNode.children()) {
                getNodesContainingMetadata(child, keys, retainedNodes);
            }
        }
    }

    /**
     * Connects the DE's database and reads the last DE record. When that record is ID 1 or has no
     * groups, record 1 is copied first. It then reads items and virtual stations and builds the
     * DE. Returns the group to activate, 0 when the app resets it, or -1 when there is no database
     * manager or no connection.
     */
    int openDBConnectionAndAssignDE(RvTask task, int dedicatedTaskProgression) {
        RvDatabaseManager DBManager = m_de.databaseManager();
        // -1 is passed on by loadDE as the active group id given to finalizeLoadDE.
        if (DBManager == null) return -1; // todo manage correctly

        RvAppState appState = RvAppState.getCurrent();
        String msg = RvTranslation.getString("RvProject.connectingToDB")+" "+m_name;
        Rvlog.logger.info("[LOAD PROJECT] "+msg);
        if (null != task) task.setLabelText(msg);

        // CONNECT TO READ AND LOAD DATA
        if (!m_de.establishDBConnection()) {
            Rvlog.logger.error("Unable to establish connection with DB " + m_de.DBDirectory() + "/" + m_de.DBName());
            return -1; // try to continue ?
        }

        int activeGroupId = 0;
        String DBName = m_de.DBName();

        // get ID of the last DE record
        List<RvConfigurationManager> DErecords   = RvDatabaseDE.getContentDETable(DBManager, DBName, true);
        // The last row of the DE table is taken as current, so the table must not be empty; a row
        // without ID yields -1.
        RvConfigurationManager       DErecord    = DErecords.get(DErecords.size() - 1);
        int                          idde        = DErecord.getInt("ID", -1);

        msg = RvTranslation.getString("RvProject.readingGroups")+" "+m_name;
        Rvlog.logger.info("[LOAD PROJECT] "+msg);
        if (null != task) task.setLabelText(msg);
        List<RvConfigurationManager> groupNodes = RvDatabaseDEGroup.getGroups(DBManager, DBName, idde);
        // When the last DE is record 1 or has no groups, createCopyDE copies record 1 and the
        // table is read again, so the new copy's ID and groups are used.
        if ((idde == 1) || isNullOrEmpty(groupNodes)) {
            DBManager.createCopyDE(DBName, 1, "Dossier d'exploitation", m_de.DEDirectory());

            // actualisation des données si la copie a fonctionné
            DErecords   = RvDatabaseDE.getContentDETable(DBManager, DBName, true);
            DErecord = DErecords.get(DErecords.size() - 1);
            idde = DErecord.getInt("ID", -1);
            groupNodes = RvDatabaseDEGroup.getGroups(DBManager, DBName, idde);
        }

        if (null != task) task.setLabelText("Loading DE");
        Rvlog.logger.info("[LOAD PROJECT] Found groupe nodes in DB : " + ((groupNodes != null) ? groupNodes.size() : 0));

        // The in-memory DE is emptied before it is filled from the chosen record.
        m_de.clear_DUM();
        m_de.setId(idde);
        m_de.name((String)DErecord.getConfigurationItem("NAME"));
        // activeGroupId stays 0 when the application asks for the active group to be reset at
        // load.
        if (!appState.resetActiveGroupWhenLoadingDE()) {
            activeGroupId    = DErecord.getInt("ACTIVEGROUPID", 0);
        }

        msg = RvTranslation.getString("RvProject.readingItems")+" "+m_name;
        Rvlog.logger.info("[LOAD PROJECT] "+msg);
        if (null != task) task.setLabelText(msg);
        // dedicatedTaskProgression here is already loadDE's share for reading items.
        List<RvDEItem> itemLst = DBManager.getAllItems(m_de.id(), task, dedicatedTaskProgression);

        // user-defined virtual stations
        msg = RvTranslation.getString("RvProject.readingVirtualStations")+" "+m_name;
        Rvlog.logger.info("[LOAD PROJECT] "+msg);
        if (null != task) task.setLabelText(msg);
        // Runs between reading items and building the group structure, and needs the site
        // structure to be loaded already.
        loadUserDefinedStations(DBManager);
        if (null != task) task.setLabelText("Loaded Virtual Stations");

        msg = RvTranslation.getString("RvProject.creatingGroupStructure")+" "+m_name;
        Rvlog.logger.info("[LOAD PROJECT] "+msg);
        if (null != task) task.setLabelText(msg);

        m_de.load(groupNodes, itemLst, m_groupRootName, m_systemGroups, activeGroupId);

        if (null != task) task.setLabelText("Created Group Structure");
        return activeGroupId;
    }

    /** cette méthode appartient à l'init du projet
     * si l'utilisateur a créé une virtual station (par exemple un scan, un excel, ...)
     * on doit les charger au lancement de l'application */
    private boolean loadUserDefinedStations(RvDatabaseManager DBManager) {
        // For each DB record, finds the locator in the site structure or loads its file under the
        // node named by SITENODE; records that still give no locator are removed from structure
        // and DB. Found locators take the record's name, comments, hyperlink, creator and creation
        // date, and its file path only when they have none.
        List<RvConfigurationManager> records = DBManager.getUserDefinedLocatorRecords();
        if (isNullOrEmpty(records)) return true;

        for (RvConfigurationManager currentRecord : records) {
            // get informations from DB
            String locname              = (String)currentRecord.getConfigurationItem("NAME");
            // FILENAME, SITENODE and CREATORID are expected in every record, because Paths.get,
            // startsWith and the int unboxing need non-null values.
            Path locfilePath            = Paths.get((String)currentRecord.getConfigurationItem("FILENAME"));
            String shortpath            = (String)currentRecord.getConfigurationItem("SHORTPATH");
            String parentSiteNodePathRelatedToRoot = (String)currentRecord.getConfigurationItem("SITENODE");
            String comments             = (String)currentRecord.getConfigurationItem("COMMENTS");
            HyperPath hyperlink         = new HyperPath((String)currentRecord.getConfigurationItem("HYPERLINK"), URI.class);
            int creatorId               = (Integer)currentRecord.getConfigurationItem("CREATORID");
            Timestamp timestamp         = (Timestamp)currentRecord.getConfigurationItem("DATECREATIONTS");
            // Without a timestamp the creation date stays null, and that null is still given to
            // setDateCreation below.
            Date creationDate = null;
            if (timestamp != null) {
                long milliseconds = timestamp.getTime();
                creationDate = new Date(milliseconds);
            }
            RvMetadataSet metadataSet = new RvMetadataSet();
            String metadata = (String)currentRecord.getConfigurationItem("METADATA");
            if (metadata != null) { // TODO Do we use these ?
                metadataSet.fromString(metadata);
            }
            
            RvLocator relatedLocator = m_siteStructure.getLocator(locname);
            if (relatedLocator == null) {
                String trueRootPath = parentSiteNodePathRelatedToRoot;
                // A leading "STRUCTURE" is replaced by the operational root's path; for example
                // "STRUCTURE/B1/L2" becomes <root path>/B1/L2.
                if (trueRootPath.startsWith("STRUCTURE")) {
                    trueRootPath = trueRootPath.substring("STRUCTURE".length());
                }
                RvSiteStructureNode parentNode = m_siteStructure.getNodeByPathWithoutFileName(m_siteStructure.operationalRoot().pathAsString() + trueRootPath);
                if (parentNode == null) Rvlog.logger.error("Error when getting the parentNode of the locator:" + trueRootPath + "/" + shortpath + "/" + locname);
                else {
                    // on load from mapping file
                    relatedLocator = m_siteStructure.initializeLocatorFromFile(parentNode, locfilePath, null);
                    // A locator file that cannot be loaded marks the record as stale, and it is
                    // removed with bInformWorld true.
                    if (relatedLocator == null) {
                        // probably unaccessible disk because node doesnt exist in this application, or the locatorFile is actually not here
                        removeUserDefinedLocatorFromDB(locname, locfilePath, true);
                    }
                }
            }

            // updating if the locator exists
            if (relatedLocator != null) {
                Rvlog.logger.error("Overriding existing SiteStructure locator from DE: "+locname);
                relatedLocator.setName(locname);
                // A path already on the locator takes precedence over the record's FILENAME.
                if (isNullOrEmpty(relatedLocator.getPathLocFile())) relatedLocator.setPathLocFile(locfilePath);
                relatedLocator.setComments(comments);
                relatedLocator.setHyperlink(hyperlink);
                relatedLocator.setCreatorId(creatorId);

                relatedLocator.setDateCreation(creationDate);
                // TODO set metadataSet
            }
        }
        // compilation à la fin
        m_siteStructure.compile(true);
        return true;
    }

    /** ce cas se produit si par exemple le userDefinedLocator a été supprimé manuellement
     ou lorsqu'on a pu écrire le locfile mais pas écrire en DB
     en résumé, il y a une entrée invalide en DB */
    private void removeUserDefinedLocatorFromDB(String sNameLoc, Path pathLoc, boolean bInformWorld) {
        // Removes the POV node by name from the site structure first, then deletes the DB row
        // through a temporary locator that carries only the file path and the name. Without a DE
        // or a database manager only the structure changes.
        Rvlog.logger.info("Deleting stale entry from site-structure: "+pathLoc);
        RvSiteStructurePov nodePOV = m_siteStructure.getPovNodeByName(sNameLoc);
        m_siteStructure.removeNode(nodePOV, null, bInformWorld);
        if ((m_de==null) || (m_de.databaseManager()==null)) return;
        // dummy loc to carry filename, locfile, name
        RvLocator locDummy = new RvLocator(pathLoc);
        locDummy.setDefaults(sNameLoc);
        if (!m_de.databaseManager().removeVirtualLocatorFromDB(locDummy, m_project)) {
            Rvlog.logger.error("Error when deleting DB entry for locator:"+sNameLoc);
        }
    }

    /**
     * Sends LOAD_TRANSIANT_DATA_START, then starts a load that returns before any file is read;
     * the end is signalled separately by LOAD_TRANSIANT_DATA_READY.
     */
    void startLoadingTransiantData(@Nullable RvTask task, int dedicatedTaskProgression) {
        RvAppState appState = RvAppState.getCurrent();
        m_bAllTransiantLoaded = false; // project, groups, items structure is there. but we dont wait transients
        if (null != appState) appState.processChangeInApplication(RvAppState.OperationType.LOAD_TRANSIANT_DATA_START, this);

        String msg = RvTranslation.getString("RvProject.loadingTransiant")+" "+m_name;
        Rvlog.logger.info("[LOAD PROJECT] {}", msg);
        if (null != task) task.setLabelText(msg);

        loadAllTransiantDataFiles(task, dedicatedTaskProgression); // asynchronous and final result comes later, but we dont wait

    }

    /**
     * Marks the DE as hydrated and sends FINISH_LOADING_DE with the project, site structure and
     * active group id, while transient files may still be loading in the background.
     */
    void finalizeLoadDE(int activeGroupId) {
        m_bHydratedDE = true;
        RvConfigurationManager mgr = new RvConfigurationManager(); // projectAdditionalInfo
        mgr.setConfigurationItem("PROJECT", this);
        mgr.setConfigurationItem("SITE STRUCTURE", m_siteStructure);
        mgr.setConfigurationItem("ACTIVE GROUP ID", activeGroupId);
        RvAppState appState = RvAppState.getCurrent();
        if (null != appState) appState.processChangeInApplication(RvAppState.OperationType.FINISH_LOADING_DE, mgr);
        Rvlog.logger.info("[LOAD PROJECT] project loaded : "+m_name);
    }

    /////////////////////////////////////////////////////////////////
    // SERIALIZATION
    /////////////////////////////////////////////////////////////////
    /**
     * Initializes the project and hydrates only its site structure.
     * The other parts (DE, SIOC) are hydrated later on demand, which splits the loading job into sub parts.
     */
    public void hydrate(@Nullable RvAppState appState, @NotNull RvConfiguration configuration) {
        // The result of initialize is not checked here; hydrate logs and returns for a project
        // that initialize marked invalid.
        initialize(null, null, null, appState, configuration);
        hydrate(true, false, false, null, 0);
    }

    /** hydrates the project in several parts, according to the flags **/
    @Override
    public void hydrate(boolean bLoadSiteStructure, boolean bLoadSIOC, boolean bLoadDE, @Nullable RvTask task, int dedicatedTaskProgression) {
        // The ratios split dedicatedTaskProgression between reading items and loading transient
        // files; for example 100 gives 50 and 40.
        double ratioDE = 0.5;
        double ratioTransiant = 0.4;

        int taskProgressAtStart = (task!=null)?task.getProgress():0;
        // An invalid project is left untouched, with none of its parts loaded.
        if (!isValid()) {
            Rvlog.logger.error("couldn't hydrate project "+getName());
            return;
        }
        // The site structure goes before the DE, because reading the DE restores user-defined
        // stations into the loaded site structure; SIOC comes last.
        if (bLoadSiteStructure) loadSS(task);
        if (null != task) task.setLabelText("Loaded Site-Structure");

        if (bLoadDE) loadDE(task, dedicatedTaskProgression, ratioDE, ratioTransiant);
        if (null != task) task.setLabelText("Loaded DE");

        if (bLoadSIOC) {
            hydrateSIOC(task);
        }
        if (null != task) {
            String msg = RvTranslation.getString("RvProject.doneLoading")+" "+m_name;
            Rvlog.logger.info("[LOAD PROJECT] "+msg);
            task.setLabelText(msg);
        }
    }

    /**
     * The main project roots its operational site at m_operationnalSiteRootName and any other
     * project at its own name. The task is not passed on to assignSiteStructure.
     */
    public boolean loadSS(RvTask task) {
        String msg = RvTranslation.getString("RvProject.loadingSiteStructure")+" "+m_name;
        Rvlog.logger.info("[LOAD PROJECT] "+msg);
        if (null != task) task.setLabelText(msg);
        boolean isDefault = (RvProjectManager.getCurrent().getMainProject() == this);
        return assignSiteStructure(isDefault?m_operationnalSiteRootName:getName(), null); // load the site-structure file + optionnal the msz File for Area
    }
    
    /**
     * Opens the database and builds the DE, makes sure the current user exists in it, starts the
     * asynchronous transient load, and then announces the DE. With a budget of 100, the item read
     * gets 50 and the transient load 40.
     */
    public void loadDE(RvTask task, int dedicatedTaskProgression, double ratioDE, double ratioTransiant) {
        String msg = RvTranslation.getString("RvProject.loadingDE")+" "+m_name;
        Rvlog.logger.info("[LOAD PROJECT] "+msg);
        if (null != task) task.setLabelText(msg);

        int activeGroupId = openDBConnectionAndAssignDE(task, (int) (ratioDE * dedicatedTaskProgression));

        // user creation if needed (mandatory to create group RvGS (e.g. for 'non classe')
        getDE().createUserIfNeeded(RvProjectManager.getCurrent().getUserName());

        // The cast truncates toward zero; for example 0.4 × 25 gives 10.
        int testint = (int)(ratioTransiant * dedicatedTaskProgression);
        startLoadingTransiantData(task, testint); // heavy method in this chain

        finalizeLoadDE(activeGroupId);
    }

    /**
     * Clears the current campaign's data before preparing its octree again; a project without a
     * campaign gets one from loadSIOC inside prepareMainCampaignOctreeForImmediateUse.
     */
    public void hydrateSIOC(RvTask task) {
        String msg = RvTranslation.getString("RvProject.preparingSIOC")+" "+m_name;
        Rvlog.logger.info("[LOAD PROJECT] "+msg);
        if (null != task) task.setLabelText(msg);

        unloadSIOC(task);
        // SIOC, Octree (and mainly Serializer) immediate use is prepared
        prepareMainCampaignOctreeForImmediateUse(task);
    }

    /**
     * SIOC is released first, then the site structure, then the DE, which writes transient data
     * before its database closes; the task is closed at the end.
     */
    @Override
    public void dehydrate(boolean bUnloadSiteStructure, boolean bUnloadSIOC, boolean bUnloadDE, @NotNull RvTask task) {
        // order is important
        if (bUnloadSIOC) {
            unloadSIOC(task);
        }
        if (bUnloadSiteStructure) {
            unloadSS();
        }
        if (bUnloadDE) {
            unloadDE();
        }
        if (task!=null) task.done();
    }

    /**
     * Hides the main point cloud, clears the campaign and releases the octree's files; the
     * campaign stays registered in the campaign manager, and the method always returns true.
     */
    public boolean unloadSIOC(@NotNull RvTask task) {
        RvAcquisitionCampaign mainCampaign = getMainAcquisitionCampaign();
        if (mainCampaign != null) {
            // IMPORTANT: it is crucial to disable main serializer to unload RAFS, otherwise serializer+RAF would permanently remained in memory
            RvAppState.getCurrent().doDisplayMainCampaignPointCloud(this, false, RvAppState.FrameType.VIEW3D);
            mainCampaign.clear();
            if (mainCampaign.getOctree() != null) {
                mainCampaign.getOctree().releaseAllRAFS();
            }
        }
        m_bHydratedSIOC = false;
        return true;
    }

    public void unloadSS() {
        m_siteStructure.clear();
        m_bHydratedSiteStructure = false;
    }

    /**
     * Transient data are written and the database closed before the flag is cleared.
     */
    public void unloadDE() {
        closeDBConnectionAndUnassignDE();
        m_bHydratedDE = false;
    }

    /**
     * Transient data are written while the DE still holds its groups, and only then is the DE
     * emptied, its database shut down and every transient entry dropped.
     */
    public void closeDBConnectionAndUnassignDE() {
        writeTransiantData();
        m_de.clear_DUM();
        m_de.shutdownDataBase(m_de.DBName());
        removeAllTransiantData();
    }

    /**
     * Uses the field directly, so initialize or getTransiantDataManager must have created the
     * manager before this call.
     */
    public void addTransiantData(RvTransientData data, boolean bWriteTransiantData) {
        m_transiantDataManager.addTransiantData(data, bWriteTransiantData);
    }

    public void removeAllTransiantData(List<RvDEItemGroup> groupsToDelete) {
        m_transiantDataManager.removeAllRelatedTransiantData(groupsToDelete);
    }

    public void removeAllTransiantData() {
        m_transiantDataManager.removeAllTransiantData();
    }

    public void writeTransiantData() {
        if (m_bAllTransiantLoaded) { // not to crush transient with void when closing project just after its opening
            m_transiantDataManager.writeTransiantData();
        }
    }
    
    /**
     * Rewrites the user coordinate-system file from scratch: one CoordSys element per USER_DEFINED
     * local system, holding type, name, optional description, author and date, and its
     * inner-to-parent matrix, indented by 6. The old file is deleted first, so a failed write
     * leaves no file. Errors are logged, not thrown, and userRootDirectory must be set.
     */
    public void writeUserDefinedCoordinateSystemFile() {
    	Path destinationPath = userRootDirectory().resolve(RvSystemDef.get_UserDefinedCoordinateSystem_ConfFileName());
        String destinationFilename = destinationPath.toFile().getPath();
        Rvlog.logger.debug("writing user defined coordinate system file " + destinationFilename);

        FileUtils.deleteQuietly(destinationPath.toFile());
        
        // Documents stuff
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            // root element
            Element rootNode = doc.createElement("CoordinateSystems");

            doc.appendChild(rootNode);
            for (IRvCoordinateSystem coordSys : m_listCommonToLocalCS) {
                // only USER_DEFINED systems are written
                if (coordSys.getType() != CoordinateSystemType.USER_DEFINED) continue;
                
                Element coordSystemNode = RvXmlHelper.appendChildWithNodeName(rootNode, "CoordSys");
                RvXmlHelper.appendChild(coordSystemNode, "type", "USER");
                RvXmlHelper.appendChild(coordSystemNode, "name", coordSys.getSystemName());
                String str   = coordSys.getStringMetadata("description");
                if (str != null) RvXmlHelper.appendChild(coordSystemNode, "description", str);
                str    = coordSys.getStringMetadata("author");
                if (str != null) RvXmlHelper.appendChild(coordSystemNode, "author", str);
                // The date is written with Date.toString, not a fixed pattern.
                Date   date  = (Date)coordSys.getMetadata("date");
                if (date != null) RvXmlHelper.appendChild(coordSystemNode, "date", date.toString());
                
                Element matrixEl = RvXmlHelper.appendChildWithNodeName(coordSystemNode, "Matrix");
                matrixEl.setAttribute("type", "matrix");
                
                IRvCoordinateSystem.writeInnerToParentXML(coordSys, matrixEl);
            }
            
            // write the content into xml file
            RvXmlHelper.deleteNullNode(doc);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "6");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(destinationPath.toFile());
            transformer.transform(source, result);
        } catch (Exception e) {
            Rvlog.logger.error("Error while writing the xml file : " + destinationPath);
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }
    
    public boolean putTransiantGroupInUserDatabase(RvGroupStructureNode transiantGroupNode) {
        return m_transiantDataManager.putTransiantGroupInUserDatabase(transiantGroupNode);
    }

    /**
     * Returns null without a main campaign, warning only on the first such call.
     */
    public RvOctreeSerializer<RvPointCloudOctree> getMainCampaignOctreeSerializer() {
        RvAcquisitionCampaign camp = getMainAcquisitionCampaign();
        if (camp==null) {
            if (!m_warnOnMissingOctree) Rvlog.logger.warn("No octree loaded");
            m_warnOnMissingOctree = true;
            return null;
        }
        return camp.getSerializer();
    }

    /**
     * A null key is stored under "", and a campaign whose key is already present replaces the
     * earlier one.
     */
    public void addAcquisitionCampaign(RvAcquisitionCampaign campaign) {
        String key = campaign.acquisitionKey();
        if (key==null) key = "";
        m_acquisitionCampaignManager.setConfigurationItem(key, campaign);

        RvAppState appState = RvAppState.getCurrent(); // null during unit-tests
        // Readiness is forwarded to the app state only when there is one; in unit tests there is
        // none. A campaign whose index is open already (read when it is made) is forwarded at once.
        if (appState!=null) {
            campaign.whenReady(appState::whenCampaignReady);
        }
    }

    /**
     * Uses the same null-to-empty key rule as addAcquisitionCampaign, so a lookup with null finds
     * a campaign that was added with a null key.
     */
    public RvAcquisitionCampaign acquisitionCampaign(String acquisitionKey) {
        String key = acquisitionKey;
        if (key==null) key = "";
        if (m_acquisitionCampaignManager.containsConfigurationItem(key)) {
            return (RvAcquisitionCampaign) m_acquisitionCampaignManager.getConfigurationItem(key);
        } else return null;
    }

    /** @return the spatial indexing helper (responsible for the spatial index object) of the given campaign (acquisition). */
    @Override
    public RvSpatialIndexingHelper getSpatialIndexingHelper(String acquisitionCampaign) {
        RvAcquisitionCampaign campaign = acquisitionCampaign(acquisitionCampaign);
        RvSpatialIndexingHelper spatialIndexingHelper = (campaign!=null)?campaign.spatialIndexingHelper():null;
        return spatialIndexingHelper;
    }

    /** @return true iff the given campaign (acquisition) is ready to host a "visiting mode" session. */
    public boolean isVisitingModeAvailable(String acquisitionKey) {
        // False when no campaign is registered under that key.
        RvAcquisitionCampaign campaign = acquisitionCampaign(acquisitionKey);
        return (campaign!=null) ? campaign.isVisitingModeAvailable() : false;
    }

    /**
     * Returns whether this project is crypted.
     */
    @Override
    public boolean isCrypted() {
        return false;
    }

    /** renvoie les données à charger automatiquement (configuration "à plat") */
    public List<RvTransientData> getAutoloadData() {
        // The same flat autoload list that gatherThenLoadTransients uses; the access configuration
        // must exist.
        return getAccessConfig().getAutoLoadFlatList();
    }

    /**
     * Clears all transient data, then loads the configured and autoload files. Loading is skipped
     * when the ImportAutoload feature is off, no user folder is known, or there is no access
     * configuration; LOAD_TRANSIANT_DATA_READY is then sent at once so its listeners go on.
     */
    void loadAllTransiantDataFiles(@Nullable RvTask task, int dedicatedTaskProgression) {
        // REMOVE ALL TRANSIENT
        m_transiantDataManager.removeAllTransiantData();

        boolean bProcessLoad = true;

        if (!Feature.ImportAutoload.isAvailable()) bProcessLoad = false;

        // need data configuration to go on
        File filename = getTransiantDataConfigFileName();
        if (filename==null) bProcessLoad = false; // probably userConf not loaded
        if (getAccessConfig() == null) bProcessLoad = false;

        if (!bProcessLoad) { // nothing to load, but just to be sure we give back hand to compute camera
            RvAppState appState = RvAppState.getCurrent();
            if (null != appState) appState.processChangeInApplication(RvAppState.OperationType.LOAD_TRANSIANT_DATA_READY, this);
            return;
        }
        gatherThenLoadTransients(task, dedicatedTaskProgression, filename);
    }

    /**
     * Builds the load list in this order: entries parsed from the transient config file, then
     * existing msz autoload entries, then subscription files. Entries from the first two sources
     * are registered and tied to their system group by prepTransients. The progress budget is
     * split evenly, for example 40 over 8 files gives 5 per file.
     */
    private void gatherThenLoadTransients(@Nullable RvTask task, int dedicatedTaskProgression, File fileConf) {
        // _ALL_ TRANSIENTS DETERMINATION [AUTOLOAD (conf) + IMPORTED]
        Rvlog.logger.info("[LOAD PROJECT] Checking data to be loaded.");
        Rvlog.logger.info("[LOAD PROJECT] Checking autoload entries");
        List<RvTransientData> vAutoLoadsConf = getAccessConfig().getAutoLoadFlatList();
        List<RvTransientData> vAllTransiantsToImport = getTransiantDataManager().parseTransientFile(fileConf);
        // utilisation d'une liste simple permet d'assurer l'ordre des imports, mais attention doublon "path" possible
        IRvNotification notif = (task==null) ? NullNotification.NULL : task.getNotif();
        gatherTransients(notif, vAutoLoadsConf, vAllTransiantsToImport);

        // GENERATION and LINKING DE Groups to TRANSIENT
        prepTransients(vAllTransiantsToImport);

        // SUBSCRIPTION
        gatherSubscriptions(notif, vAllTransiantsToImport);

        // LOADING Transient
        double progressIncr = isNullOrEmpty(vAllTransiantsToImport) ? 0. : ((double) dedicatedTaskProgression / vAllTransiantsToImport.size()); // in percent
        // The per-file increment is 0 for an empty list, which avoids dividing by zero.
        loadTransiantDataFilesAsync(vAllTransiantsToImport, true, progressIncr, task);

    }

    /**
     * Loads a single file in the background with no task and the full 100 as increment; the group
     * structure is refreshed once when the task finishes rather than per file.
     */
    public void loadTransiantAsync(RvTransientData transiantDataToImport) {
        List<RvTransientData> vList = new ArrayList<>();
        vList.add(transiantDataToImport);
        prepTransients(vList);
        loadTransiantDataFilesAsync(vList, false, 100., null);
    }

    /** method in chain of loadAllTransiantDataFiles */
    private void gatherTransients(@NotNull IRvNotification notif, @Nullable List<RvTransientData> vAutoloads, @NotNull List<RvTransientData> vListOut) {
        // Keeps autoload entries whose file exists and whose format is msz, a null format meaning
        // msz, and marks them read-only and autoload. Missing files are reported and other formats
        // are dropped without a message.
        if (vAutoloads==null) return;
        // verifying the AUTOLOAD transientData exist on disk
        for (RvTransientData transiantData : vAutoloads){
            File f = transiantData.getPathFull().toFile();
            if (f.exists()) {
                if (transiantData.format == null) transiantData.format = "msz";
                if (transiantData.format.equals("msz")) {
                    Rvlog.logger.info(" -> Autoloading : " + transiantData.getPathFull());
                    transiantData.bReadOnly = true;
                    transiantData.setAutoload(true);
                    vListOut.add(transiantData);
                }
            } else {
                Rvlog.logger.error("Error autoloading (file not found) : " + transiantData.getPathFull());
                String msg = RvTranslation.getString("RvAppState.ttc.importFileError1") + "\n" + f;
                notif.addError(msg);
            }
        }
    }

    /** method in chain of loadAllTransiantDataFiles */
    private void prepTransients(List<RvTransientData> transiantDataToImport) {
        // Each entry is registered without writing the transient file and gets PARENT_GROUP
        // metadata pointing at the Autoload or Imported system group, created on first use;
        // loadTransiantDataFilesAsync reads that metadata, and m_de must exist.
        for (RvTransientData transiantData : transiantDataToImport) {
            m_transiantDataManager.addTransiantData(transiantData, false);

            // well known group (autoload or imported), created if needed
            SystemGroup group = (transiantData.isAutoload()) ? SystemGroup.AutoloadFiles : SystemGroup.ImportedFiles;
            RvDEItemGroup importFilesgroup = m_de.getGroup_createIfNeeded(group.groupName(), group.id(), 0, RvSystemDef.getSystemGroupCapabilities(group));
            transiantData.metadataSet.addMetadata("PARENT_GROUP", importFilesgroup); // useful for load of transient
        }
    }

    /**
     * Appends existing msz subscription files, a null format meaning msz, to the list after
     * prepTransients has run; missing files are reported through the notification.
     */
    private void gatherSubscriptions(@NotNull IRvNotification notif, @NotNull List<RvTransientData> transiantDataToImport) {
        if (m_subscriptionTransiantData == null) return;
        // subscription files are added to the import list without being registered as transient data
        for (RvTransientData transiantData : m_subscriptionTransiantData){
            File f = transiantData.getPathFull().toFile();
            if (f.exists()) {
                if (transiantData.format == null) transiantData.format = "msz";
                if (transiantData.format.equals("msz")) {
                    Rvlog.logger.info(" -> loading subscription file: " + transiantData.getPathFull());
                    transiantDataToImport.add(transiantData);
                }
            } else {
                Rvlog.logger.error("Error loading subscription (file not found) : " + transiantData.getPathFull());
                String msg = RvTranslation.getString("RvAppState.ttc.importFileError1") + "\n" + f;
                notif.addError(msg);
            }
        }
    }

    /**
     * On the calling thread it first creates a top-level group named after each existing file
     * under its PARENT_GROUP. A background task then loads the files one by one into those groups
     * and updates the main progress bar. When the task finishes, the bar is hidden and
     * LOAD_TRANSIANT_DATA_READY is sent.
     */
    private void loadTransiantDataFilesAsync(List<RvTransientData> transiantDataToImport, boolean bUpdateOnTheFly, double progressIncr, RvTask task) {
        RvAppState appState = RvAppState.getCurrent();
        RvGroupStructure groupStructure = getGroupStructure();

        Rvlog.logger.info("[LOAD PROJECT] start loading MSZ files...");

        // Filled before the task starts and only read inside it.
        Map<RvTransientData, RvDEItemGroup> mapHighestLevelGroups = new HashMap<>();
        if (! isNullOrEmpty(transiantDataToImport)) {
            for (RvTransientData data : transiantDataToImport) {
                // Each entry must already carry PARENT_GROUP, which prepTransients sets.
                RvDEItemGroup importFilesgroup = (RvDEItemGroup) data.metadataSet.getMetadata("PARENT_GROUP");
                RvGroupStructureNode fatherGroupNode = importFilesgroup.getGroupStructureNode();
                Date now = new Date();
                File file = (data.getPathFull() != null)?data.getPathFull().toFile():null;
                if ((file != null) && (file.exists())) {
                    String rootGroupName = file.getName();
                    // Only the last extension is removed; for example "walls.v2.msz" gives the
                    // group "walls.v2".
                    if (rootGroupName.contains(".")) rootGroupName = rootGroupName.substring(0, rootGroupName.lastIndexOf("."));
                	//TODO Later prompt for name or name as file name?
                	RvGroupStructureNode highestLevelGroupNode = RvGroupStructureNode.createGroup(appState, rootGroupName, fatherGroupNode, true, false, now);
                	mapHighestLevelGroups.put(data, highestLevelGroupNode.getItemGroup());
                    groupStructure.fireEvent(RvDEItemEvent.Type.GROUP_ADDED, highestLevelGroupNode, false);
                }
            }
        }

        RvTask taskLoad = new RvTask() {

            private boolean bSomethingWasDone;

            @Override
            public Integer doInBackground() {
                super.doInBackground();
                try {
                    bSomethingWasDone = false;
                    if (isNullOrEmpty(transiantDataToImport)) return null; // nothing to do
                    int nbFiles = transiantDataToImport.size();
                    int ctr = -1;
                    for (RvTransientData data : transiantDataToImport) {
                        ctr++;
                        Rvlog.logger.info("[LOAD PROJECT] start loading {}", data.getPathFull());
                        // progress bar; show main
                        RvProgressBar progressBar = null;
                        RvAppState appstate = RvAppState.getCurrent();
                        if (appstate != null) {
                            progressBar = appstate.mainProgressBar();
                            if (progressBar!=null) {
                                progressBar.setIndeterminate(false);
                                RvProgressBar.prepareAndDisplay(progressBar, new RvTranslation("RvProject.loadingFiles").toString());
                                // Shows the share of files started so far; for example the third
                                // of eight shows 100·2/8 = 25.
                                progressBar.setProgress(Math.min(100*ctr/nbFiles, 100));
                            }
                        }
                        // Files that were missing when the groups were created have no group here,
                        // and loadTransientData reports them as missing.
                        RvDEItemGroup highestLevelGroup = mapHighestLevelGroups.get(data);
                        prepareTransiantFileImport(data, highestLevelGroup);
                        boolean bSomethingWasDoneForThisData = loadTransientData(data, highestLevelGroup, task, progressIncr, bUpdateOnTheFly);

                        if (bSomethingWasDoneForThisData) {
                            // finalizeTransiantFileImport receives the transient data linked to
                            // the group rather than the list entry itself.
                            RvTransientData hydratedTransiantData = highestLevelGroup.relatedTransientData();
                            finalizeTransiantFileImport(hydratedTransiantData, highestLevelGroup);
                            bSomethingWasDone = true;
                        }
                    }
                } catch (Exception e) {
                    // The try encloses the whole loop, so one failing file stops the loading of
                    // every later file in the list.
                    Rvlog.logger.error("[LOAD PROJECT] error on loading MSZ ! {} ", Rvlog.toString(e));
                }
                return null;
            }

            @Override
            public void then() {
                RvAppState appstate = RvAppState.getCurrent();
                // Without an app state neither the progress bar nor LOAD_TRANSIANT_DATA_READY is
                // handled.
                if (appstate!=null) {
                    RvProgressBar.undisplay(appstate.mainProgressBar());
                    appState.processChangeInApplication(RvAppState.OperationType.LOAD_TRANSIANT_DATA_READY, RvProject.this);
                }
                if (bSomethingWasDone) {
                    // With on-the-fly updates each file has already fired STRUCTURE_MODIFIED, so
                    // the final event is sent only in the other mode.
                    if (!bUpdateOnTheFly) getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, null, false, null);
                }
                Rvlog.logger.info("[LOAD PROJECT] DONE loading MSZ files...");
            }
        };
        taskLoad.execute();
    }
    
    /**
     * Subclass hook called from the loading task just before each file is loaded into its group.
     */
    protected void prepareTransiantFileImport(RvTransientData data, RvDEItemGroup highestLevelGroup) {
    	// can be overrided
    }
    
    /**
     * Subclass hook called only for files whose load reported success.
     */
    protected void finalizeTransiantFileImport(RvTransientData data, RvDEItemGroup highestLevelGroup) {
    	// can be overrided
    }

    /**
     * @param progressIncr, the progress incrementation percentage value to be added to the task's progress.
     * @param highestLevelGroup the group receiving the items of the transient data.
     * @return true if transient data were really loaded.
     * */
    private boolean loadTransientData(RvTransientData data, RvDEItemGroup highestLevelGroup, @Nullable RvTask task, double progressIncr, boolean bUpdateOnTheFly) {
        // Drops the custom settings of autoload entries and reports a missing file. Otherwise it
        // records the system group id as fatherGroupId, loads the file into highestLevelGroup and
        // advances the task, firing STRUCTURE_MODIFIED on success when updating on the fly.
        if (data==null) return false;

    	if (data.isAutoload()) {
            data.removeAllCustomSettings();
    	}

    	final File testfile = data.getPathFull().toFile();
    	if (!testfile.exists()) {
            Rvlog.logger.error("Loading file Error (file not found): " + testfile);
            String msg = RvTranslation.getString("RvAppState.ttc.importFileError1") + "\n" + testfile;
            IRvNotification notif = (task == null) ? NullNotification.NULL : task.getNotif();
            notif.addError(msg);
            return false;

        } else {
        	SystemGroup group = (data.isAutoload())?SystemGroup.AutoloadFiles:SystemGroup.ImportedFiles;
        	final String msg = RvTranslation.getString("RvProject.loadingFile") +": "+ testfile.getName();
            Rvlog.logger.info("[LOAD PROJECT] " + msg);
            if (null != task) task.setLabelText(msg);

            RvDEItemGroup importFilesgroup = m_de.getGroup_createIfNeeded(group.groupName(), group.id(), 0, RvSystemDef.getSystemGroupCapabilities(group));
            data.fatherGroupId = (int) importFilesgroup.id();
            boolean bResult = data.load(this, highestLevelGroup, false, false);
            Rvlog.logger.info("[LOAD PROJECT] done reading " + testfile.getName());
            // The new percent is the current progress plus the increment, truncated; for example
            // 40 plus 5.5 gives 45.
            if (null != task) task.setPercent((int) (task.getProgress() + progressIncr));
            if (bResult && bUpdateOnTheFly) {
                getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, null, false, null);
            }
            return bResult;
        }
    }

    

    /**
     * Builds a project from a key alone, with no folder and no configuration read. The key becomes
     * the name and its first underscore field the initial key version. For version "1", fields 1
     * and 2 give name and owner, and field 3 packs producer, ddMMyy production date and station
     * count.
     */
    protected RvProject(String projectKeyParam) { // TODO REMOVE ?
        this(projectKeyParam, RvUtilFile.PATH_EMPTY, false); // a key gives no folder, and no configuration to read there
        try {
    		setKey(projectKeyParam);
    		String key = getKey();
    		// A null key or one without "_" is logged and ends construction here, with the name
    		// taken from the key by the delegated constructor.
    		if (key.contains("_")==false) {
    			Rvlog.logger.error("Error while creating instance of Project from bad projectID ("+key+")");
    			return;
    		}
            if (!key.equals("")) {
            	setName(key); // put last computed key, one should call setProjectID to update it
                String[] tmpSplit = key.split(Pattern.quote("_"));
                if (tmpSplit.length>0) {
                	setInitialKeyVersion(tmpSplit[0]);
	                if (getInitialKeyVersion().equals("1")) { // only project version 1

	                    // fill project variables based on what is in the key
	                    setName(tmpSplit[1]);
	                    setProjectOwner(tmpSplit[2]);
	                    String creatorDateStation = tmpSplit[3];
	
	                    // Split by position: characters 0–3 give the producer, 4–9 the date and 10
	                    // onward the station count. A shorter segment gives the whole text as
	                    // producer, an empty date or "0" stations.
	                    String creator = creatorDateStation.length()>3  ? creatorDateStation.substring(0, 4) : creatorDateStation;
	                    String prodDate = creatorDateStation.length()>9 ? creatorDateStation.substring(4, 10) : "";
	                    String stations = creatorDateStation.length()>10? creatorDateStation.substring(10, creatorDateStation.length()) : "0";
	                    setProducer(creator);
	                    m_dateProduction = RvUtilDate.getFromString(prodDate, "ddMMyy"); // the key holds it as ddMMyy
	                    // setStations(Object) turns a non-numeric count into 0.
	                    setStations(stations);
	                }
                } else {
                	Rvlog.logger.error("Error while creating instance of Project from bad projectID ("+key+")");
                }
            }
        } catch (Exception e) {
        	Rvlog.logger.error("Error while creating instance of Project from bad projectID ("+getKey()+")");
        }
    }

    /**
     * Copies descriptive fields, the ID and the path only when asked. Site structure, DE,
     * coordinate systems, campaigns and m_html are not copied, and the tripod measurement and
     * production Date objects end up shared between both projects.
     */
    public void copyTo(RvProject p, boolean includeID, boolean includePath) {
        p.setName(getName());
        p.displayname = displayname;
        p.setKey(getKey());
        if (includeID)    p.setProjectID(getProjectID());
        if (includePath)  p.m_path = m_path;
        p.projectOwner = projectOwner;
        p.sitename = sitename;
        p.siteowner = siteowner;
        p.siteAreaName = siteAreaName;
        p.sitePalier = sitePalier;
        p.m_iCountUHD = m_iCountUHD;
        p.isSubProject = isSubProject;
        p.parentProjectID = parentProjectID;
        p.description = description;
        p.m_dateSurveyed = m_dateSurveyed;
        p.surveyorName = surveyorName;
        p.m_iCountStations = m_iCountStations;
        p.m_fTripodHeight = m_fTripodHeight;
        p.customer = customer;
        p.customerMail = customerMail;
        p.producer = producer;
        p.producerMail = producerMail;
        p.m_dateProduction = m_dateProduction;
        p.dataFolder = dataFolder;
        p.version = version;
        p.isObfuscated = isObfuscated;
        p.projectKeyInitialVersion = projectKeyInitialVersion;
    }

	/**
	 * Equality is by name only, so two projects with the same name in different folders compare
	 * equal.
	 */
	@Override
    public boolean equals(Object other) {
        if (!(other instanceof RvProject)) return false;
        RvProject cast = (RvProject)other;
        if (cast != null) {
            return getName().equals(cast.getName());
        }
        return false;
    }

    /**
     * Answers by field name: numbers come back as text and the production date as dd/MM/yyyy,
     * while an unknown name gives "".
     */
    @Override
    public String invokeGetter(String fieldName) {
		switch (fieldName) {
		case "ProjectOwner"			:	return getProjectOwner();
		case "Siteowner"			:	return getSiteowner();
		case "Sitename"				:	return getSitename();
		case "SiteAreaName"			:	return getSiteAreaName();
		case "SitePalier"			:	return getSitePalier();
		case "PhotosUHD"			:	return Objects.toString(getCountUHD());
		case "Description"			:	return getDescription();
		case "SurveyDate"			:	return getSurveyDate();
		case "SurveyorName"			:	return getSurveyorName();
		case "Stations"				:	return Objects.toString(getStations());
		case "Producer"				:	return getProducer();
		case "ProductionDate"		:	return RvUtilDate.getDateTimeString(getProductionDate(), "dd/MM/yyyy");
		case "Name"					:	return getName();
		case "ProjectID"			:	return getProjectID();
		case "ParentProjectID"		:	return getParentProjectID();
		case "Path"					:	return getPathAsString();
		}
		return "";
	}

	/**
	 * Accepts each field name with or without a "set" prefix and ignores unknown names. Numbers
	 * use 0 as fallback, the production date is parsed as dd/MM/yyyy, and "Path" goes through
	 * setPathAsString, which throws for null.
	 */
	@Override
    public void invokeSetter(String fieldName, String param) {
		switch (fieldName) {
		case "setProjectOwner"		:
        case "ProjectOwner"			:	setProjectOwner(param);						return;
		case "setSiteowner"			:
        case "Siteowner"			:	setSiteOwner(param);						return;
		case "setSitename"			:
        case "Sitename"				:	setSiteName(param);							return;
		case "setSiteAreaName"		:
        case "SiteAreaName"			:	setSiteAreaName(param);						return;
		case "setSitePalier"		:
        case "SitePalier"			:	setSitePalier(param);						return;
		case "setPhotosUHD"			:
        case "PhotosUHD"			:	setCountUHD(RvUtilFrom.toInt(param, 0));	return;
		case "setDescription"		:
        case "Description"			:	setDescription(param);						return;
		case "setSurveyDate"		:
        case "SurveyDate"			:	setSurveyDate(param);						return;
		case "setSurveyorName"		:
        case "SurveyorName"			:	setSurveyorName(param);						return;
		case "setStations"			:
        case "Stations"				:	setStations(RvUtilFrom.toInt(param, 0));	return;
		case "setProducer"			:
        case "Producer"				:	setProducer(param);							return;
		case "setProductionDate"	:
        case "ProductionDate"		:	setProductionDate(param);					return;
		case "setName"				:
        case "Name"					:	setName(param);								return;
		case "setProjectID"			:
        case "ProjectID"			:	setProjectID(param);						return;
		case "setParentProjectID"	:
        case "ParentProjectID"		:	setParentProjectID(param);					return;
		case "setPath"				:
        case "Path"					:	setPathAsString(param);						return;
		}
    }

    /**
     * A project marked invalid by initialize answers false without running the interface's default
     * checks.
     */
    @Override
    public boolean isValid() {
        if (!m_isValid) return false; // faster
        return IRvProject.super.isValid();
    }

    /**
     * Project comments are stored as the description, and they are never shown as an overlay.
     */
    @Override
    public String getComments() {
        return getDescription();
    }

    @Override
    public boolean setComments(String sComments, boolean bInformWorld) {
        return setDescription(sComments);
    }

    @Override
    public boolean isCommentShown() {
        return false;
    }

    @Override
    public boolean setShowComment(boolean bShow, boolean bInformWorld) {
        return false;
    }

    // Setters

    public boolean setDisplayname(String displayname)            {this.displayname = displayname;                     return true; }
    public boolean setProjectOwner(String projectOwner)          {this.projectOwner = projectOwner;                   return true; }
    public boolean setSiteOwner(String siteowner)                {this.siteowner = siteowner;                         return true; }
    public boolean setSiteName(String sitename)                  {this.sitename = sitename;                           return true; }
    public boolean setDescription(String description)            {this.description = description;                     return true; }
    public boolean setSurveyDate(String s)                       {m_dateSurveyed = s;                                 return true; }
    public boolean setSurveyorName(String s)                     {surveyorName = s;                                   return true; }
    public boolean setStations(int iStations)                    {m_iCountStations = iStations;                       return true; }
    public boolean setCustomer(String customer)                  {this.customer = customer;                           return true; }
    public boolean setCustomerMail(String customerMail)          {this.customerMail = customerMail;                   return true; }
    public boolean setProducer(String producer)                  {this.producer = producer;                           return true; }
    @Override
    public boolean setCreatorName(String newValue) {
        return setProducer(newValue);
    }
    public boolean setProducerMail(String producerMail)          {this.producerMail = producerMail;                   return true; }
    /**
     * The text must follow dd/MM/yyyy; RvUtilDate parses it into the production date used by
     * createProjectID.
     */
    public boolean setProductionDate(String dateProduction)      {m_dateProduction = RvUtilDate.getFromString(dateProduction, "dd/MM/yyyy"); return true; }

    public void setDataFolder(String dataFolder)                 {this.dataFolder = dataFolder;                                       }
    public void setSiteAreaName(String siteAreaName)             {this.siteAreaName = siteAreaName;                                   }
    public void setSitePalier(String sitePalier)                 {this.sitePalier = sitePalier;                                       }
    public boolean setCountUHD(int iCountUHD)                    {m_iCountUHD = iCountUHD;                       return true;            }
    public boolean setTripodHeight(RvMeasurement<UnitOfLength> tripodHeight) {m_fTripodHeight = tripodHeight; return true; }
    public void setParentProjectID(String parentProjectID)       {this.parentProjectID = parentProjectID;                             }
    public void setVersion(String v)                             {version = v;                                                        }
    public void setObfuscated(boolean isObfuscated)              {this.isObfuscated = isObfuscated;                                   }

    /**
     * The base project places no restriction on opening.
     */
    @Override
    public boolean checkSecurity(RvConfiguration mySurveyConfig) throws ForbiddenProjectError {
        return true;
    }

    // use only if we want to create a project with old format
    public void setInitialKeyVersion(String s)                   {projectKeyInitialVersion = s;                                       }
    /**
     * Final, like setName and setProjectID, so calls from the constructors cannot reach a subclass
     * override.
     */
    public final void setKey(String key)                         {m_projectKey = key;                                                 }

    /** this method intends to replace setKey */
    public final void setProjectID(String id)                    {m_projectId = id;                                                   }

    public final boolean setName(String name)                    { m_name = name;                                return true;        }
    /**
     * These Object overloads back setValueDirect: Objects.toString maps null to "null", and the
     * numeric ones use 0 as the fallback.
     */
    public boolean setProjectID(Object o)                        {        setProjectID(Objects.toString(o));     return true;        }
    public boolean setParentProjectID(Object o)                  {        setParentProjectID(Objects.toString(o));  return true;        }
    public boolean setProjectOwner(Object o)                     {        return setProjectOwner(Objects.toString(o));                 }
    public boolean setName(Object o)                             {        return setName(Objects.toString(o));                         }
    public boolean setPath(Object o)                             {        return setPath(RvUtilFrom.toPath(o));                        }
    public boolean setDataFolder(Object o)                       {        setDataFolder(Objects.toString(o));          return true;            }
    public boolean setCustomer(Object o)                         {        return setCustomer(Objects.toString(o));                     }
    public boolean setProducer(Object o)                         {        return setProducer(Objects.toString(o));                     }
    public boolean setProducerMail(Object o)                     {        return setProducerMail(Objects.toString(o));                 }
    public boolean setSurveyDate(Object o)                       {        return setSurveyDate(Objects.toString(o));                   }

    public boolean setSiteName(Object o)                         {        return setSiteName(Objects.toString(o));                     }
    public boolean setSiteOwner(Object o)                        {        return setSiteOwner(Objects.toString(o));                    }
    public boolean setSiteAreaName(Object o)                     {        setSiteAreaName(Objects.toString(o));        return true;            }
    public boolean setSitePalier(Object o)                       {        setSitePalier(Objects.toString(o));          return true;            }
    public boolean setSurveyorName(Object o)                     {        return setSurveyorName(Objects.toString(o));                 }
    public boolean setCustomerMail(Object o)                     {        return setCustomerMail(Objects.toString(o));                 }
    public boolean setStations(Object o)                         {        return setStations(RvUtilFrom.toInt(o, 0));                        }
    public boolean setCountUHD(Object o)                         {        return setCountUHD(RvUtilFrom.toInt(o, 0));                        }
    public boolean setTripodHeight(Object o)                     {        return setTripodHeight(RvMeasurement.toMeasurement(o, UnitOfLength.METRE));      }
    public boolean setProductionDate(Object o)                   {        return setProductionDate(Objects.toString(o));               }

    @Deprecated
    public final void setPathAsString(String path)               {        setPath(path == null ? null : Paths.get(path));              }
    /**
     * Rejects null with a NullPointerException, which keeps m_path non-null from construction on.
     */
    public final boolean setPath(@NotNull Path path)             {        m_path = Objects.requireNonNull(path, "Invalid project path (null)."); return true; }

    // Getters
    @Override public boolean load(RvTask task, int dedicatedTaskProgression) {
        // Loads DE and SIOC but not the site structure, which hydrate(appState, configuration)
        // loads earlier. The project counts as loaded even while transient files are still
        // arriving.
        if (!isValid()) {
            Rvlog.logger.error("couldn't load project "+getName());
            return false;
        }
        
        hydrate(false, true, true, task, dedicatedTaskProgression);
        m_bLoaded = true;
        return true;
    }
    /**
     * Deselects the project's elements, then releases SIOC and DE while keeping the site
     * structure; always returns true.
     */
    @Override public boolean unload(@NotNull RvTask task) {
        // AUTO DESELECT THE PROJECT IF selected
        RvSelectionManager.getCurrent().deselectAllElements(this);
        // dehydrate the project
        dehydrate(false, true, true, task);
        m_bLoaded = false;
        return true;
    }
    @Override public boolean isLoaded()                {return m_bLoaded;                      }
    @Override public String getKey()                   {return m_projectKey;                   }
    @Override public String getProjectID()             {return m_projectId;                    }

    @Override public final String name()               {return m_name;                         }
    @Override public String getDisplayname()           {return displayname;                    }
    @Override public String getProjectOwner()          {return projectOwner;                   }
    @Override public String getSiteowner()             {return siteowner;                      }
    @Override public String getSitename()              {return sitename;                       }
    @Override public String getDescription()           {return description;                    }
    @Override public String getSurveyDate()            {return m_dateSurveyed;                 }
    @Override public Date getDateModified()            {return m_dateModified;                 }
    @Override public boolean setDateModified(Date dateMod){m_dateModified = dateMod;    return true;            }
    /**
     * Creation date and production date share one field, so setting either changes both.
     */
    @Override protected boolean setDateCreated(Date date){ m_dateProduction = date; return true; }
    @Override public Date getDateCreated()             {return getProductionDate();            }
    @Override public String getModifiedOrigin()        {return m_modifiedOrigin;               }
    @Override public boolean setModifiedOrigin(@NotNull String modifiedOrigin) {m_modifiedOrigin = modifiedOrigin; return true; }
    @Override public String getSurveyorName()          {return surveyorName;                   }
    @Override public int getStations()                 {return m_iCountStations;               }
    @Override public int getCountUHD()                 {return m_iCountUHD;                    }
    @Override public @NotNull RvMeasurement<UnitOfLength> getTripodHeight()           {return m_fTripodHeight;                }
    @Override public String getCustomer()              {return customer;                       }
    @Override public String getCustomerMail()          {return customerMail;                   }
    @Override public String getProducer()              {return producer;                       }
    @Override public String getProducerMail()          {return producerMail;                   }
    @Override public Date getProductionDate()          {return m_dateProduction;               }
    @Override public final @NotNull Path getPath()     {return m_path;                         }
    @Override public @NotNull String getDataFolderName(){return dataFolder;                    }
    @Override public String getSiteAreaName()          {return siteAreaName;                   }
    @Override public String getSitePalier()            {return sitePalier;                     }
    @Override public String getParentProjectID()       {return parentProjectID;                }
    @Override public String getVersion()               {return version;                        }
    /**
     * Any non-empty parent ID counts, including the text "null" that setParentProjectID(Object)
     * stores for null.
     */
    @Override public boolean isSubProject()            {return !parentProjectID.equals("");    }
    @Override public boolean isObfuscated()            {return isObfuscated;                   }
    @Override public String getInitialKeyVersion()     {return projectKeyInitialVersion;       }

    /**
     * Both setters replace the field with a new RvCoordinateSystem built from the argument and
     * recompile; code holding the previous object no longer follows the project.
     */
    @Override @Deprecated
    public void setCommonCS(IRvCoordinateSystem system)  {m_csNativeToCommon = new RvCoordinateSystem(system); compile(true);}
    @Override public void setDataToNativeCS(IRvCoordinateSystem system)  {m_csDataToNative = new RvCoordinateSystem(system); compile(true);}

    /**
     * Returns a new point; without a data-to-common matrix the coordinates come back unchanged,
     * since common and data then coincide.
     */
    @Override public Point3d common2Data(double x, double y, double z) {
        Point3d pointInDataSyst = new Point3d(x, y, z);

        if (!matrixDataToCommonExists()) {
            return pointInDataSyst;
        }
        m_matCommonToData.transform(pointInDataSyst);
        return pointInDataSyst;
    }

    @Override public Point3d data2Common(double x, double y, double z) {
    	Point3d ptData = new Point3d(x, y, z);

        if (!matrixDataToCommonExists()) {
            return ptData;
        }
        m_matDataToCommon.transform(ptData);
        return ptData;
    }

    /**
     * Vector counterparts of the point conversions, using the same matrices and the same identity
     * shortcut.
     */
    @Override public Vector3d common2Data_Vector(double x, double y, double z) {
        Vector3d vInDataSyst = new Vector3d(x, y, z);

        if (!matrixDataToCommonExists()) {
            return vInDataSyst;
        }
        m_matCommonToData.transform(vInDataSyst);
        return vInDataSyst;
    }

    @Override public Vector3d data2Common_Vector(double x, double y, double z) {
        Vector3d vInCommonSyst = new Vector3d(x, y, z);

        if (!matrixDataToCommonExists()) {
            return vInCommonSyst;
        }
        m_matDataToCommon.transform(vInCommonSyst);
        return vInCommonSyst;
    }

    /**
     * The base project has no launch variables, so the text comes back unchanged.
     */
    @Override public String solveVariablesFromLaunch(String strOrig) {
        return strOrig;
    }

    /**
     * Inverts the system's inner-to-world matrix and multiplies it after MATRIX_MOTOR2REAL or
     * identity; a null system or matrix leaves only that first factor. For example, a system whose
     * origin is at (5,0,0) in world gives a plain matrix that shifts common points by (-5,0,0).
     */
    private Mat4d calculateMatCommon2system(IRvCoordinateSystem cs, boolean bOutputInRealSystem) {
        Mat4d matInnerToWorld = (cs != null) ? cs.getInnerToAncsetor(IRvCoordinateSystem.Basis.WORLD) : null;
        Mat4d matCommonToInner = RvMatrixTransformation.invert(matInnerToWorld);
        Mat4d mtx = new Mat4d(bOutputInRealSystem ? RvTransformations.MATRIX_MOTOR2REAL : RvMatrixTransformation.getIdentity4dByRef());
        if (matCommonToInner != null) mtx.mul(matCommonToInner);
        return mtx;
    }

    /**
     * Clears and refills the four name-keyed maps for the common, native and local systems; each
     * inverse is computed on a copy, so the forward matrix stays intact.
     */
    private void calcCoordinateSystemTable() {
        m_mapMatricesCommonToSystemReal.clear();
        m_mapMatricesSystemRealToCommon.clear();
        m_mapMatricesCommonToSystem.clear();
        m_mapMatricesSystemToCommon.clear();

        for (IRvCoordinateSystem cs : getCoordinateSystems(true)) {
            // get matricesCommon2System and their inverse

            Mat4d mtx = calculateMatCommon2system(cs, true);
            m_mapMatricesCommonToSystemReal.put(cs.getSystemName(), mtx);
            Mat4d mtxInv = new Mat4d(mtx);
            mtxInv.invert();
            m_mapMatricesSystemRealToCommon.put(cs.getSystemName(), mtxInv);

            mtx = calculateMatCommon2system(cs, false);
            m_mapMatricesCommonToSystem.put(cs.getSystemName(), mtx);
            mtxInv = new Mat4d(mtx);
            mtxInv.invert();
            m_mapMatricesSystemToCommon.put(cs.getSystemName(), mtxInv);
        }
    }

    /**
     * Order is the common system when requested, then the native system, then the local systems in
     * list order.
     */
    protected List<IRvCoordinateSystem> getCoordinateSystems(boolean bWithCommon) {
        List<IRvCoordinateSystem> allSystems = new ArrayList<>();

        if (bWithCommon) allSystems.add(getNativeToCommonCS());	// add this prj common system
        allSystems.add(getCoordinateSystemDataToNative());	// add imprt/native system
        List<IRvCoordinateSystem> systems = getCommonToLocalCoordinateSystems();
		if(systems != null) {
			allSystems.addAll(systems);								// add this prj local systems
		}
        return allSystems;
    }

    /**
     * Adds the native system and the local systems but never the common one. With bAvoidDuplicates
     * each goes through RvProjectManager.addAvoidingDuplication, otherwise all are appended as
     * they are.
     */
    public void addProjectCoordinateSystemsToList(boolean bAvoidDuplicates, List<IRvCoordinateSystem> listFull) { // added to avoid different problems coming from doubled references on the same system
    	List<IRvCoordinateSystem> vProjectCS = getCoordinateSystems(false);
        if (isNullOrEmpty(vProjectCS)) return;
        if (bAvoidDuplicates) {
        	for(IRvCoordinateSystem cs : vProjectCS)
        		RvProjectManager.addAvoidingDuplication(listFull, cs);
        } else listFull.addAll(vProjectCS);
    }

    /**
     * Since the common system is left out, the native system is the first one placed in the list
     * built here.
     */
    public IRvCoordinateSystem getFirstSystem() {
        List<IRvCoordinateSystem> listProjCS = new ArrayList<>();
        addProjectCoordinateSystemsToList(true, listProjCS);

        IRvCoordinateSystem csCur = null;
        if (!isNullOrEmpty(listProjCS)) {
        	csCur = listProjCS.get(0);
        }
        return csCur;
    }

    /**
     * Returns null for a name missing from the table, for example before compile or after the
     * system was removed.
     */
    @Override public Mat4d getMatCommonToSystem(String name, boolean bOutputInRealSystem) {
       return bOutputInRealSystem ? m_mapMatricesCommonToSystemReal.get(name) : m_mapMatricesCommonToSystem.get(name);
    }

    @Override public Mat4d getMatSystemToCommon(String name, boolean bInputInRealSystem)  {
        return bInputInRealSystem ? m_mapMatricesSystemRealToCommon.get(name) : m_mapMatricesSystemToCommon.get(name);
    }

    public boolean hasOctree() {
        RvAcquisitionCampaign campaign = getMainAcquisitionCampaign();
        if (campaign!=null && campaign.hasOctree()) {
            return true;
        }
        return false;
    }

    /**
     * Requires a main campaign; getMainCampaignOctreeSerializer handles the case where there is
     * none.
     */
    public RvOctreeSerializer<RvPointCloudOctree> getSerializer() {
        RvAcquisitionCampaign campaign = getMainAcquisitionCampaign();
        return campaign.getSerializer();
    }

    /**
     * For example <path>/DATA/project.conf with the default data folder name.
     */
    public File getConfFile() {
        return getPath().resolve(getDataFolderName()).resolve("project.conf").toFile();
    }

    /**
     * These RvDENode operations do not apply to a project and throw UnsupportedOperationException.
     */
    @Override public void setDrawnAll(boolean val, boolean bFireEvent) {
        throw new UnsupportedOperationException();
    }

    @Override public String printType() {
        throw new UnsupportedOperationException();
    }

    @Override public boolean setName(String sName, boolean bInformWorld) {
        throw new UnsupportedOperationException();
    }

    /** A project is locked if not in edition mode. */
    @Override public boolean isLocked() {
        // Without an app state ifCurrent yields false, so the project counts as locked.
        return !(boolean) RvAppState.ifCurrent(RvAppState::getEditorMode, false);
    }

    @Override public String getCreatorName() {
        return getProducer();
    }

    /**
     * A project carries no metadata: reads return null, while writes and the hyperlink getter
     * throw.
     */
    @Override public Object getMetadata(String sKey) { return null;                                }
    @Override protected @Nullable RvMetadataSet getMetadataSet() { return null;          }
    @Override public void addMetadata(String sKey, Object value, boolean bFireEvent) {
        throw new UnsupportedOperationException();
    }
    @Override public void removeMetadata(String key, boolean bFireEvent) {
        throw new UnsupportedOperationException();
    }
    @Override protected HyperPath getHyperlink() { throw new UnsupportedOperationException(); }
    /**
     * No parent and id 0 make the project a root in the RvDENode tree, and setting a parent is
     * refused.
     */
    @Override public RvDENode getParent() {return null;                       }
    @Override public boolean setParent(RvDENode node) {         return false; }
    @Override public long id() {return 0;                                     }
    /**
     * Joins the type key, the cleaned name and owner (width 20 each) with underscores, then
     * producer (width 4), ddMMyy date and station count with no separator between them. This is
     * the layout the key constructor splits for version "1".
     */
    @Override public final String createProjectID(IRvProject.ProjectType projectType) {
        if (projectType == null) return "";
        Date projectDate = getProductionDate();
        // A missing production date is replaced by the current time for this ID only; the field
        // itself is not changed.
        if (isNullOrEmpty(projectDate)) {
            Rvlog.logger.warn(MessageFormat.format("project {0} did not have a production date. setting to now.", getName()));
            projectDate = new Date();
        }
        String projectDateStr = RvUtilDate.getDateTimeString(projectDate, "ddMMyy");
        String prod = RvUtil.cleanAndFormat(getProducer(), 4);
        StringBuilder builder = new StringBuilder();
        builder.append(projectType.key());
        builder.append("_");
        builder.append(RvUtil.cleanAndFormat(getName(), 20));
        builder.append("_");
        builder.append(RvUtil.cleanAndFormat(getProjectOwner(), 20));
        builder.append("_");
        builder.append(prod);
        builder.append(projectDateStr);
        builder.append(RvUtil.cleanAndFormat(Objects.toString(getStations()), 20));
        return builder.toString();
    }

    /**
     * Children cannot be added. Removal is passed to the site-structure node named like the
     * project, or returns false when there is none.
     */
    @Override protected boolean addChild(RvDENode rvDENode)         { return false; }
    @Override protected boolean removeChild(RvDENode nodeChild) {
        RvSiteStructureNode nodeProject = getRelatedSiteStructure().getNodeByName(m_name);
        if (nodeProject != null) {
            return nodeProject.removeChild_DUM(nodeChild);
        }
        return false;
    }

    /**
     * Converts, then publishes the site-structure nodes, updates the counts and saves the
     * structure. After a successful publish the backup file is deleted; after a failed one the
     * structure is also saved as backup. Returns false only when conversion fails, because a
     * failed save throws IOException, which is logged and reported.
     */
    @Override
    public boolean publish(@NotNull RvTask task) {
        if (!m_siteStructure.batchConvertNodes(task)) return false;

        boolean bSuccess = m_siteStructure.batchPublishNodes(task);
        postPublish();

        try {
            // back up SS file, as a fallback in case publication fails
            if (!saveSiteStructureFile(false, task.getNotif())) return false;
            if (bSuccess) {
                deleteSiteStructureFile(true);
            } else {
                saveSiteStructureFile(true, task.getNotif());
            }
        } catch (IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
            task.getNotif().addError(e.getMessage());
        }
        RvSelectionManager.getCurrent().refreshPM();
        return true;
    }

    /**
     * UHD is the locator count with the flag true minus the count with it false; for example 12
     * and 9 give 9 stations and 3 UHD.
     */
    private void postPublish() {
        int numStations = getSiteStructure().allLocatorsFlatList(false).size();
        setStations(numStations);
        int numUHD = getSiteStructure().allLocatorsFlatList(true).size() - numStations;
        setCountUHD(numUHD);
    }

    /**
     * Resolves under the user DE directory or under the data folder; returns null for an empty
     * relative path or, in the DE case, when there is no DE directory.
     */
    public @Nullable Path getWorkspaceFolder(boolean bUserDE, @NotNull Path pathRelative) {
        if (isNullOrEmpty(pathRelative)) return null;
        if (bUserDE) return RvUtil.defaultIfNull(getDEDirectory(), dir->Paths.get(dir).resolve(pathRelative), null);
        else {
            return getFullPathToDataFolder().resolve(pathRelative);
        }
    }

    /**
     * RAW goes to the data folder's raw subfolder, DE and PATCH to subfolders of the user DE
     * directory, and any other status to the data folder itself.
     */
    public Path generateProjectDirForLoc(RvSiteStructurePov.PublicationStatus eStatus) {
        switch (eStatus) {
            case RAW:   return getWorkspaceFolder(false, RvVirtualStationBuilder.BRUTS_SUBDIR);
            case DE:    return getWorkspaceFolder(true, RvVirtualStationBuilder.VIRTUAL_SUBDIR);
            case PATCH: return getWorkspaceFolder(true, RvDemolisher.PATCH_SUBDIR);
            default:    return getFullPathToDataFolder();
        }
    }

    /**
     * returns the path to the project's data folder,
     * or its raw workspace subfolder if bWorkspace is true.
     */
    @Override
    public @NotNull Path getProjectDataDir(boolean bWorkspace) {
        // Without bWorkspace the data folder itself; with it, that folder's raw subfolder.
        Path path = getFullPathToDataFolder();
        if (!bWorkspace) return path;
        return path.resolve(RvVirtualStationBuilder.BRUTS_SUBDIR);
    }

    /**
     * Synchronized so concurrent callers receive the same single importer.
     */
    public synchronized RvInterface getOrCreateCSVImporter() {
        if(m_csvImporter == null) {
            m_csvImporter = new LocatorImporterCSV(this);
        }
        return m_csvImporter;
    }

    /**
     * Removes the locator from the database, from disk unless it is incomplete, then from the
     * structure. Each step runs even after an earlier one fails, and the result is true only if
     * all succeed.
     */
    public boolean deleteStation(@NotNull RvSiteStructurePov povNode, boolean bInformWorld) {
        boolean bSuccess = true;
        RvLocator loc = povNode.locator();

        if (loc == null) return false; // should not occur

        List<RvLocator> vLocs = RvUtil.listOf(loc);

        // remove from DE and possibly delete locFile (non-generated)
        bSuccess &= deleteStationsFromDE(vLocs);
        if (!loc.isIncomplete()) {
            bSuccess &= deleteStationsFromDisk(vLocs);
        }

        // remove tree entry from memory
        bSuccess &= !deleteStationFromStructure(povNode, bInformWorld).isEmpty();
        return bSuccess;
    }

    public boolean deleteStationsFromDE(RvLocator... vLocs) {
        return deleteStationsFromDE(RvUtil.listOf(vLocs));
    }

    /**
     * False without a DE database manager; otherwise true, whatever each individual removal
     * returns.
     */
    private boolean deleteStationsFromDE(List<RvLocator> vLocs) {
        RvDE relatedDE = getDE();
        IRvDatabaseManager dbMan = (relatedDE != null) ? relatedDE.databaseManager() : null;
        if (dbMan == null) return false;
        for (RvLocator locToDel : vLocs) { // todo batch
            dbMan.removeVirtualLocatorFromDB(locToDel, locToDel.getRelatedProject());
        }
        return true;
    }

    public boolean deleteStationsFromDisk(RvLocator... vLocs) {
        return deleteStationsFromDisk(RvUtil.listOf(vLocs));
    }

    /**
     * Every locator is attempted, and one failure makes the overall result false.
     */
    private boolean deleteStationsFromDisk(List<RvLocator> vLocs) {
        boolean bSuccess = true;
        for (RvLocator locToDel : vLocs) { // todo batch
            bSuccess &= locToDel.deleteSelfFromDisk();
        }
        return bSuccess;
    }

    /**
     * Returns the removed locator in a one-element list; a node outside any structure counts as
     * removed. A removal that returns anything other than exactly this locator is logged and
     * yields an empty list, which deleteStation treats as failure.
     */
    private List<RvLocator> deleteStationFromStructure(RvSiteStructurePov nodePOV, boolean bInformWorld) {
        RvLocator loc = nodePOV.locator();
        List<RvLocator> vLocs = new ArrayList<>();
        if (loc == null) return vLocs;

        RvSiteStructure siteStructure = nodePOV.structure();
        if (siteStructure == null) {
            vLocs.add(loc);
        } else {
            vLocs = siteStructure.removeNode(nodePOV, NullNotification.NULL, bInformWorld);
            if ((vLocs.size() != 1) || (vLocs.get(0) != loc)) {
                Rvlog.logger.error("DELETE_LOCATOR failed?");
                vLocs.clear();
            }
        }

        return vLocs;
    }

    /**
     * The base project describes no locator sources.
     */
    public LocatorSourceDescriptor describeSource(RvLocator locator, LocImageType type, RvLocatorResourcePack.LocPackFormat mode) {
        return null;
    }

    /**
     * Picks the miniature or full map image. An empty path gives an error descriptor, an absolute
     * path a generic file descriptor, and a relative path a descriptor on this project, which
     * obtain resolves under the data folder.
     */
    public StreamDescriptor describe(RvSiteMap level, boolean bMiniature) {
        Path pathMapImage;
        if (bMiniature) {
            pathMapImage = level.getMapZinDataOrDE();
        } else {
            pathMapImage = level.getPathMapImage();
        }

        if (isNullOrEmpty(pathMapImage)) {
            return new StreamDescriptor<>(ISource.NULL_SOURCE, "error map has null path");
        } else if (pathMapImage.isAbsolute()) {
            return new StreamDescriptor<>(StreamResource.Source.GENERIC, pathMapImage);
        } else {
            return new StreamDescriptor<>(this, pathMapImage);
        }
    }

    public @Nullable Dimension getFullFloorDimensions(@Nullable Path pathMapImage) {
        if (pathMapImage == null) return null;
        return RvUtilImage.getImageSize(pathMapImage.toFile());
    }

    /**
     * Absolute keys are used as they are, and relative keys are resolved under the full data
     * folder; extra params only trigger a warning and are passed on.
     */
    @Override
    public StreamResource obtain(@NotNull ResourceManager manager, @NotNull StreamDescriptor<Path> source, Object... params) {
        Path pathRel = source.getKey();
        if (!isNullOrEmpty(params)) Rvlog.logger.warn("unused params while getting project resource (%s) : %s", pathRel, params);
        Path pathAbs;
        if (pathRel.isAbsolute()) {
            pathAbs = pathRel;
        } else {
            pathAbs = getFullPathToDataFolder().resolve(pathRel);
        }
        return StreamResource.Source.GENERIC.obtain(manager, new StreamDescriptor(StreamResource.Source.GENERIC, pathAbs), params);
    }

    @Override public boolean setDateModified(Date date, boolean bInformWorld) {
        return false; // todo
    }

    /**
     * The base project writes no launch file and reports false.
     */
    public boolean saveLaunchFile() {
        return false;
    }

    /**
     * Uses the report fields set through the INFO, logo, scenic image and HTML site properties.
     */
    public void createHTML() {
        m_html.createHTML();
    }

    /**
     * Needs an empty or emptied target folder, unzips the template into it, builds the project by
     * reflection and writes it, using the folder name as project name. Returns null at the first
     * failing step, leaving what was already unzipped; writeProject's result does not change the
     * return value.
     */
    public static @Nullable <T extends RvProject> T createNewProject(@Nullable Path pathFolder, @NotNull Class<T> clzProj, @NotNull Path pathTemplate) {
        if (!RvUtilFile.ensureEmptyDirectory(pathFolder, true)) return null;
        if (!unZipEmptyProject(pathFolder, pathTemplate)) return null;

        String name = pathFolder.getFileName().toString();
        T projectBare = createBarebones(name, pathFolder, clzProj);
        if (projectBare == null) return null;
        projectBare.writeProject(); // really writes to disk

        return projectBare;
    }

    /**
     * writes a project to disk (project.conf).
     * subclasses are expected to override this method.
     */
    public boolean writeProject() {
        // Base behaviour only logs and returns false; subclasses provide the actual writing.
        Rvlog.logger.error("Didn't define writeProject " + name());
        return false;
    }

    /**
     * creates the project object through its (String, Path) constructor, using only the name and the folder,
     * then sets a newly generated ID, the editable state, the modification date and the production date.
     */
    public static @Nullable <T extends RvProject> T createBarebones(@NotNull String name, @NotNull Path folder, @Nullable Class<T> clzProj) {
        // The class needs a declared (String, Path) constructor. Any exception during construction
        // or setup is logged, and the partly set up object, or null, is returned.
        if (clzProj == null) return null;
        T projectBare = null;
        try {
            Constructor<T> cons = clzProj.getDeclaredConstructor(String.class, Path.class);
            projectBare = cons.newInstance(name, folder);

            // generate ID
            String sID = projectBare.createProjectID(IRvProject.ProjectType.MY_SURVEY);
            Rvlog.logger.info("Generated a new project ID: "+sID);
            projectBare.setProjectID(sID);
            projectBare.setEditable(IProperty.EditableState.ENABLED);
            projectBare.setDateModified(new Date());
            projectBare.setProductionDate(RvUtilDate.getDateShortNoHoursFR());

        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
        return projectBare;
    }


    /**
     * unzip an empty project template from the application package.
     * @param targetPath folder receiving the unzipped content
     * @param pathTemplate path of the zip template in the application package
     * @return true if the template was read, false on IO error
     */
    protected static boolean unZipEmptyProject(@NotNull Path targetPath, @NotNull Path pathTemplate) {
        // Streams the template zip from the application package, creating directories and
        // overwriting files entry by entry. An error on one file is logged and that file skipped,
        // while an error reading the archive itself returns false. Entry names are resolved under
        // targetPath as they are.
        try {
            try (ZipInputStream template = new ZipInputStream(StreamResource.read(StreamResource.Source.APP_PACKAGE, pathTemplate))) {
                ZipEntry ze = template.getNextEntry();
                while (ze != null) {

                    String entryName = ze.getName();
                    Path destPath = targetPath.resolve(entryName);

                    if (ze.isDirectory()) {
                        if (!destPath.toFile().exists() && !RvUtilFile.ensureEmptyDirectory(destPath, false)) {
                            Rvlog.logger.error(destPath + " could not be emptied while unzipping!");
                        }
                    } else {
                        File file = destPath.toFile();
                        RvUtilFile.ensureEmptyFile(file);
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) { // doesnt create folders
                            // IOUtils.copy stops at the end of the current entry, because
                            // ZipInputStream signals end of stream there.
                            IOUtils.copy(template, fileOutputStream);
                        } catch (Exception entryException) {
                            Rvlog.logger.error(Rvlog.toString(entryException));
                        }
                    }

                    ze = template.getNextEntry();
                }
            }
            return true;
        } catch (IOException e) {
            Rvlog.logger.error("unZipEmptyProject - Error during unzip project template");
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    /** default behaviour. when openning external project as accessory, we might want to prevent visiting */
    public boolean isLocatorDataSource() {
        return false;
    }

    /**
     * @return numLocs if OK.
     */
    public int saveLocIdList() {
        // Writes the ids of every locator under the operational root to locatorIds.txt in the
        // spatial-index folder and returns the count from RvLocatorHelper.
        File file = getSpatialIndexRootFolder().resolve("locatorIds.txt").toFile();
        List<RvLocator> vLocs = m_siteStructure.operationalRoot().allLocatorsFlatList();
        return RvLocatorHelper.writeLocatorIds(vLocs, file, true, null);
    }

    /**
     * Needs an app state, and returns false without one. It reloads SIOC under a progress
     * notification and, on success, fires projects-loaded on the Swing event thread after a 500 ms
     * pause.
     */
    public boolean reloadPointCloud() {
        RvAppState as = RvAppState.getCurrent();
        if (as == null) return false;
        RvNotificationsManager notifManager = as.getNotificationManager();
        RvTask task = new RvTask();
        String tr = RvTranslation.getString("RvProject.loadingPointCloud");
        IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(tr, 0);
        notif.setTitle(tr);
        task.setNotif(notif);
        boolean bSuccess = reloadSIOC(task);
        if (bSuccess) {
            RvProjectManager manProj = RvProjectManager.getCurrent();
            // The project manager is captured before scheduling, and the event is queued after the
            // reload has completed.
            SwingUtilities.invokeLater(() -> {
                try {
                    Thread.sleep(500);
                    manProj.fireEventProjectsLoaded(null, true, true, true);
                } catch (Exception e) {
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            });
        }
        task.done();

        return bSuccess;
    }

    /**
     * Answers template-style queries by name: name aliases give name(), and both date entries
     * default to the "YYYY/MM/DD" pattern. getAttribute forwards its params when there are any,
     * and unknown names give "".
     */
    @Override public Object invoke(String name, String... params) {
        switch (name) {
            case "contextDependentType":
                return contextDependentType();
            case "type":
                return type();
            case "userName":
            case "name":
            case "getName":
            case "getTranslatedName":
            case "getGroupName":
                return name();
            case "comments":
                return getComments();
            case "getAttribute":
            case "getAttributeString":
                if (params.length > 0) return invoke(params);
                return "";
            case "dateCreationString":
                return getDateCreatedAsString(params.length > 0 ? params[0] : "YYYY/MM/DD");
            case "dateLastModifiedString":
                return getDateModifiedAsString(params.length > 0 ? params[0] : "YYYY/MM/DD");
        }
        return "";
    }

    /**
     * The project menu without header or site node.
     */
    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
        List<IRvMenuItem> vEntries = getProjectContextualMenu(false, null);
        int iNum = vEntries.size();
        if (iNum != vEntries.size()) vEntries.add(new RvPopupMenu.Separator());
        return vEntries;
    }

    /**
     * Invalid or restricted projects get a single disabled notice. Otherwise the order is active,
     * unload, reload, octree reload, editor-only generator entries, load and plugin entries, with
     * a closing separator when anything was added.
     */
    public List<IRvMenuItem> getProjectContextualMenu(boolean withHeader, RvSiteStructureNode siteNode) {
        // works both in site pane and project folder
        List<IRvMenuItem> vEntries = new ArrayList<>(); // holds all contextual menu items

        RvProjectManager projectManager = RvProjectManager.getCurrent();
        int iNum = vEntries.size();
        // Add the project name on top
        if (withHeader) addHeaderEntry(vEntries);

        if (!isValid()) {
            IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(("ContextualMenuManager.accessImpossible"), null);
            menuItem.disable();
            vEntries.add(menuItem);
            return vEntries;
        }
        // A restricted project stops here, so none of the load, edit or plugin entries are
        // offered.
        boolean restrictedAccess = isRestrictedAccess();
        if (restrictedAccess) {
            IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(("ContextualMenuManager.accessIsRestricted"), null);
            vEntries.add(menuItem);
            menuItem.disable();
            return vEntries;
        }

        // common menuItems
        addActiveEntry(vEntries, projectManager);
        addUnloadEntry(vEntries, projectManager);
        addReloadEntry(vEntries);
        RvPointCloudOctree.addEntryReload(vEntries, this);
        addGeneratorEntries(siteNode, vEntries, projectManager, getAppState());
        addLoadEntry(vEntries, projectManager);

        // Plugins
        getAppState().getPluginManager().appendContextualMenu(this, vEntries);

        if (iNum != vEntries.size()) vEntries.add(new RvPopupMenu.Separator());
        return vEntries;
    }

    /**
     * Makes this the active project through the manager, followed by a separator.
     */
    protected void addActiveEntry(List<IRvMenuItem> contextualMenuItems, RvProjectManager projectManager) {
        String itemText = "ContextualMenuManager.ttc.setActiveProject";
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, true, "icons/contextmenu/check.png", () -> projectManager.setActiveProject(this, null, 0, true));
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }

    /**
     * Offered only while the project is not loaded, and it loads through reloadProject.
     */
    protected void addLoadEntry(List<IRvMenuItem> vEntries, RvProjectManager projectManager) {
        if (isLoaded()) return;
        String itemText = "Project.ttc.load";
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, true, "icons/contextmenu/loadProject",
                () -> projectManager.reloadProject(this, null, 0, true));
        vEntries.add(menuItem);
    }

    /**
     * Not offered for a project that is unloaded, active or the main project, so the project in
     * use cannot be unloaded from this menu.
     */
    protected void addUnloadEntry(List<IRvMenuItem> contextualMenuItems, RvProjectManager projectManager) {
        if (!isLoaded() || (RvSelectionManager.getActiveProject() == this) || (this == RvProjectManager.getCurrent().getMainProject(RvProject.class))) return;

        String itemText = "Project.ttc.unload";
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, true, "icons/contextmenu/unloadProject",
                () -> projectManager.unloadProject(this, true, RvTask.NULL()));
        contextualMenuItems.add(menuItem);
    }

    /**
     * Runs the site-structure save as a project-manager task labelled with the same text.
     */
    private void addSaveEntry(List<IRvMenuItem> vEntries, RvProjectManager projectManager) {
        RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerSaveSiteStructure");
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tText, false, "icons/toolbar/managerSave", () -> projectManager.saveSiteTask(this, tText));
        vEntries.add(menuItem);
    }

    /**
     * Adds two external launchers: the import tool writes to the raw workspace folder and the
     * generator to <data>/SIOC. Both are disabled in a development environment or without the
     * MSCREATOR_SCAN feature.
     */
    private void addExternToolsEntries(List<IRvMenuItem> vEntries) {
        if (vEntries == null) return;

        RvTranslation nameItem = new RvTranslation("ContextualMenuManager.ttc.launch.MSImport");
        String iconPath = "icons/logo_editor";
        String importOutputPath = getProjectDataDir(true).toAbsolutePath().toString();
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(nameItem, false, iconPath, () -> RvUtil.launchExternalApp("MySurvey_Import.exe", MySurveyImportParameters.FOLDER_OUTPUT_PATH.defaultKey(), importOutputPath));
        menuItem.setEnabled(!RvDebug.isDevelopmentEnvironment() && Feature.MSCREATOR_SCAN.isAvailable());
        vEntries.add(menuItem);

        String siocOutputPath = getProjectDataDir(false).resolve("SIOC").toAbsolutePath().toString();
        nameItem = new RvTranslation("ContextualMenuManager.ttc.launch.SiocGenerator");
        menuItem = new RvPopupMenu.RvMenuItem(nameItem, false, iconPath, () -> RvUtil.launchExternalApp("MySurvey_SIOCGenerator.exe", MySurveyImportParameters.FOLDER_OUTPUT_PATH.defaultKey(), siocOutputPath));
        menuItem.setEnabled(!RvDebug.isDevelopmentEnvironment() && Feature.MSCREATOR_SCAN.isAvailable());
        vEntries.add(menuItem);

        vEntries.add(new RvPopupMenu.Separator());
    }

    /**
     * Opens the shared CSV importer through the app state's showInterface.
     */
    private void addImportMultipleUHDEntry(List<IRvMenuItem> vEntries, RvAppState appState) {
        RvTranslation itemText = new RvTranslation("Project.CSVImporter.contextMenuEntry");
        String iconPath = "icons/toolbar/managerImportCSV";
        RvInterface importer = getOrCreateCSVImporter();
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, iconPath, () -> appState.showInterface(importer));
        vEntries.add(menuItem);
    }

    /**
     * The publish runnable is wrapped in a Thread created when the entry is built, and the entry's
     * action starts that thread.
     */
    private void addPublishEntry(List<IRvMenuItem> vEntries, RvProjectManager projectManager) {
        Runnable r = () -> projectManager.publishTask(this);
        RvTranslation tText = new RvTranslation("System.Edit_Button.ttc.MANAGER_PUBLISH");
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tText,false,"icons/toolbar/managerImportFolder", new Thread(r)::start);
        vEntries.add(menuItem);
    }

    /**
     * Generator entries appear only in editor mode and for a loaded project.
     */
    private void addGeneratorEntries(RvSiteStructureNode siteNode, List<IRvMenuItem> vEntries, RvProjectManager projectManager, RvAppState appState) {
        if (!appState.getEditorMode() || !isLoaded()) return;
        addExternToolsEntries(vEntries);
        addImportMultipleUHDEntry(vEntries, appState);
        addNewLevelEntry(vEntries, siteNode);
        addSaveEntry(vEntries, projectManager);
        addPublishEntry(vEntries, projectManager);
        addToggleDND(vEntries);
    }

    /**
     * A title item with the untranslated project name, followed by a separator.
     */
    protected void addHeaderEntry(List<IRvMenuItem> contextualMenuItems) {
        IRvMenuItem menuItem;
        menuItem = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation(getName()));
        menuItem.noTranslate();
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }

    /**
     * Offered in editor mode or when the MSCREATOR feature is available.
     */
    protected void addReloadEntry(List<IRvMenuItem> contextualMenuItems) {
        if (!(boolean) RvAppState.ifCurrent(RvAppState::getEditorMode, false) && !Feature.MSCREATOR.isAvailable()) return;
        // the site structure is emptied then read again from its file
        Runnable r = () -> RvSiteStructureNode.reloadSiteStructureFile(this);
        String itemText = "ContextualMenuManager.ttc.reloadSiteStructure";
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(new RvTranslation(itemText), "icons/contextmenu/refresh.png", r);
        contextualMenuItems.add(menuItem);
    }

    /**
     * The toggle reads and sets the ortho panel's drag-and-drop state through the two lambdas.
     */
    private static void addToggleDND(List<IRvMenuItem> vEntries) {
        RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerToggleDND");
        Consumer<Boolean> whatToDoWhenToggled = b-> RvPanelOrtho.toggleDND(b);
        Supplier<Boolean> howToGetCurrentStatus = () -> RvPanelOrtho.getToggleDND();
        RvPopupMenu.Toggle menuItem = RvPopupMenu.createToggle(tText, tText, whatToDoWhenToggled, howToGetCurrentStatus);
        vEntries.add(menuItem);
    }

    /** to add a new empty level above a selected in-place site Structure node */
    public static void addNewLevelEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode siteNode) {
        // Requires a site node and editor mode; a missing app state counts as not in editor mode.
        if ((siteNode == null) || !(boolean) RvAppState.ifCurrent(appState -> appState.getEditorMode(), false)) return;

        RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.handlerEmptyLevel");
        IRvMenuItem menuEntry = new RvPopupMenu.RvMenuItem(tr, false, "icons/contextmenu/loadProject", () -> siteNode.addNewNodeLevel(true));
        contextualMenuItems.add(menuEntry);
    }

    /**
     * Project-specific properties handled by getValue, setValueDirect and isPropertyEditable; each
     * constant carries the TypeField returned by getTypeField, and BUTTON entries stand for
     * actions rather than stored values.
     */
    public enum ProjectProperty implements IProperty
    {
        ID(TypeField.STRING), // project ID
        ID_PARENT(TypeField.STRING), // parent project ID
        OWNER_PROJECT(TypeField.STRING),
        PATH_FULL(TypeField.PATH), // PROJECT PATH
        DATA_DIR(TypeField.STRING), // DATA folder
        CUSTOMER(TypeField.STRING),
        CREATOR_EMAIL(TypeField.STRING),
        DATE_SURVEY(TypeField.STRING),
        NAME_SITE(TypeField.STRING),
        OWNER_SITE(TypeField.STRING),
        AREA_SITE(TypeField.STRING),
        PALIER(TypeField.STRING),
        SURVEYOR(TypeField.STRING),
        CUSTOMER_EMAIL(TypeField.STRING),
        NUM_STATIONS(TypeField.INTEGER),
        NUM_UHD(TypeField.INTEGER),
        INFO(TypeField.STRING), // "Textual information to be included in the description sheet",
        PRODUCER_LOGO(TypeField.PATH), // "NAME of the producer logo used in the survey report (PNG, only URI)"
        CUSTOMER_LOGO(TypeField.PATH), //  "NAME of the customer's logo used in the survey report (PNG,only URI)"
        SCENIC_IMAGE(TypeField.PATH), // "Site photo used in the survey report (PNG or JPG, only uri)"
        HTML_OWNER_SITE(TypeField.STRING),
        HTML_NAME_SITE(TypeField.STRING),
        GENERATE_HTML(TypeField.BUTTON), // Create HTML report
        SAVE(TypeField.BUTTON),
        TRIPOD_HEIGHT(TypeField.LENGTH); // Tripod height

        private TypeField m_typeField;

        ProjectProperty(TypeField typeField) {
            m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() { return m_typeField; }
    }


    /** Writes the site structure to its file, or to its backup file; false if it could not be written. */
    public boolean saveSiteStructureFile(boolean bBackup, @Nullable IRvNotifProgress notif) throws IOException {
        // Returns true when there is no site structure or the save worked; a failed save throws
        // IOException with the file name rather than returning false.
        if (m_siteStructure == null) return true;
        Path file = getFullPathToDataFolder().resolve(bBackup ? RvSiteStructure.SITE_STRUCTURE_BACKUP : RvSiteStructure.SITE_STRUCTURE_XML);
        if (!m_siteStructure.save(file)) throw new IOException("couldn't write " + file);
        return true;
    }

    /** Removes the site structure's file, or its backup file. */
    public boolean deleteSiteStructureFile(boolean bBackup) throws IOException {
        // True only when a file was actually removed, as Files.deleteIfExists reports.
        Path file = getFullPathToDataFolder().resolve(bBackup ? RvSiteStructure.SITE_STRUCTURE_BACKUP : RvSiteStructure.SITE_STRUCTURE_XML);
        return java.nio.file.Files.deleteIfExists(file);
    }
}
