/*
 * Models a survey project kept in a folder, filling its fields from a project launch file, from a
 * structured key string or from licence data, and writing them back. readProjectAt chooses between
 * a plain project and the nested Site variant, which reads its launch file in site mode and lists
 * its projects and multi-campaigns. Security fields such as licence flags, secure string and
 * secure code are set through setLicenceInfo or setLicenceRequest, and getFullSecureString joins
 * them into the key that translateStream uses to decrypt streams when the site structure is stored
 * encrypted. Subscription data joins the base class's transient-data cycle:
 * startLoadingTransiantData gathers it and parses subscriptions.conf, finalizeTransiantFileImport
 * ties each imported group back to its subscription, and writeTransiantData saves it.
 */
package app.project;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvTransiantDataManager;
import app.de.RvTransientData;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.site.RvSiteStructure;

import components.notification.Message;
import components.notification.MySurveyNotificationsManager;
import components.notification.ProgressBarNotification;

import io.files.RvCrypt;
import io.files.RvCryptoException;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import license.LicenceInformation;
import license.LicenceRequest;
import license.ProjectLicence;

import main.launch.MySurvey_ProjectLaunchFile;
import main.launch.ProjectLaunchControl;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.ShareState;
import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;
import subscriptions.SubscriptionsUtils;

import system.MySurveyConfiguration;

import tasks.RvTask;

import util.RvDebug;
import util.RvMetadataDefinitions;
import util.RvSystemDef;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

/**
 * This class abstracts a MySurvey project.
 *
 * @see RvProject
 * @see RvProjectManager
 */
public class MySurveyProject extends RvProject {

    /**
     * The template path
     */
    public static final Path MS_TEMPLATE_PATH = Paths.get("MySurveyProject_template.zip");

    /**
     * The launch file
     */
    private MySurvey_ProjectLaunchFile projectLaunchFile;


    /**
     * Kept only through its getter and setter here; nothing in this class fills it from the launch
     * file.
     */
    private Date lastOpenedDate = null;

    private String modifiedOrigin = "";

    /**
     * The GENERATOR_VERSION present in the launchFile
     */
    private String msProject_GENERATOR_VERSION = "";

    /**
     * The GENERATION_DATE present in the launchFile
     */
    private String msProject_GENERATION_DATE = "";

    /**
     * The GENERATOR_MYSURVEYVersion present in the launchFile
     */
    private String msProject_GENERATOR_MYSURVEYVersion = null;


    /**
     * initialized to null, the information (stored in the {@link LicenceInformation}) is set by {@link #setLicenceInfo(LicenceInformation)}
     */
    private LicenceInformation licenceInfo = null;

    /**
     * initialized to null, the information (stored in the {@link LicenceRequest}) is set by {@link #setLicenceRequest(LicenceRequest)}
     */
    private LicenceRequest licenceRequest = null;


    /**
     * Licence file reported by the last LicenceInformation passed to setLicenceInfo; stays null
     * until then.
     */
    private File secureLicenceFile = null;
    /**
     * Request file taken from the LicenceRequest given to setLicenceRequest.
     */
    private File secureLicenceRequestFile = null;

    /**
     * Raw licence flag as set from the launch file or licence data; isSecureWithLicence also
     * reports true for an encrypted project even when this is false.
     */
    protected boolean secureWithLicence;


    /**
     * Copied from the licence information or request. It records whether a code is required, while
     * secureCode holds the code itself.
     */
    protected boolean secureWithCode;
    /**
     * Appended to secureString by getFullSecureString to form the decryption key; null adds
     * nothing.
     */
    protected String secureCode = null;
    protected String secureWithHDSerial;
    protected String secureWithDomain;

    /**
     * Base part of the decryption key, copied from the licence information or licence request.
     */
    protected String secureString;

    /**
     * List of Transient information about subscription data.
     */
    protected List<RvTransientData> m_subscriptionTransiantInfo = null;


    /**
     * This ID is used by default when a project is not published.
     */
    public static final String UNDEFINED_ID = "undefined";

    /**
     * Cached crypted status of the project, computed on the first call of {@link #isCrypted()}.
     */
    private Boolean m_bCrypted;


    /**
     * Sets whether this project is secured with a license.
     */
    public void setSecureWithLicence(boolean secureWithLicence) {
        // Also set to true by setLicenceRequest and by setLicenceInfo with a non-null argument,
        // and read from the launch file's licensed flag.
        this.secureWithLicence = secureWithLicence;
    }

    private void setSecureWithCode(boolean secureWithCode) {
        this.secureWithCode = secureWithCode;
    }

    private void setSecureWithHDSerial(final String secureWithHDSerial) { this.secureWithHDSerial = secureWithHDSerial; }

    private void setSecureWithDomain(final String secureWithDomain) {
        this.secureWithDomain = secureWithDomain;
    }

    public void setSecureString(String secureString) {
        this.secureString = secureString;
    }

    public void setSecureCode(final String secureCode) {
        this.secureCode = secureCode;
    }


    public boolean isSecureWithLicence() {
        // An encrypted site structure counts as licence-secured even if no flag was ever set, so
        // callers asking this cannot miss the encrypted case.
        return secureWithLicence || isCrypted();
    }

    public boolean isSecureWithCode() {
        return secureWithCode;
    }

    public String getSecureWithHDSerial() {
        return secureWithHDSerial;
    }

    public String getSecureWithDomain() {
        return secureWithDomain;
    }

    public String getSecureString() {
        return secureString;
    }

    public String getSecureCode() {return secureCode;}


    public Date getLastOpenedDate() {
        return lastOpenedDate;
    }

    public void setLastOpenedDate(Date lastOpenedDate) {
        this.lastOpenedDate = lastOpenedDate;
    }

    public String getGENERATOR_VERSION() {
        return msProject_GENERATOR_VERSION;
    }

    public void setGENERATOR_VERSION(String version) {
        msProject_GENERATOR_VERSION = version;
    }

    public String getGENERATION_DATE() {
        return msProject_GENERATION_DATE;
    }

    public void setGENERATION_DATE(String date) {
        msProject_GENERATION_DATE = date;
    }

    public String getGENERATOR_MYSURVEYVersion() {
        return msProject_GENERATOR_MYSURVEYVersion;
    }

    public void setGENERATOR_MYSURVEYVersion(String version) {
        msProject_GENERATOR_MYSURVEYVersion = version;
    }

    public File getSecureLicenceFile() {
        return secureLicenceFile;
    }

    public void setSecureLicenceFile(File secureLicenceFile) {
        this.secureLicenceFile = secureLicenceFile;
    }

    public File getSecureLicenceRequestFile() {
        return secureLicenceRequestFile;
    }

    public void setSecureLicenceRequestFile(File secureLicenceRequestFile) {
        this.secureLicenceRequestFile = secureLicenceRequestFile;
    }


    /**
     * Leaves the configuration unread, which is the same as passing readConf as false.
     */
    public MySurveyProject(String sName, Path pathtoFolder) {
        super(sName, pathtoFolder, false);
    }

    public MySurveyProject(String sName, Path pathtoFolder, boolean readConf) {
        super(sName, pathtoFolder, readConf);
    }

    public MySurveyProject(Path pathtoFolder) {
        // Starts with an empty name; fillProjectFromLaunchFile later sets the real name from the
        // launch file.
        this("", pathtoFolder);
    }

    /**
     * Try to create a project based on a project ID for AppState.
     *
     * @param projectKeyParam the project key
     */
    public MySurveyProject(String projectKeyParam) {
        this(projectKeyParam, RvUtilFile.PATH_EMPTY); // a key gives no folder

        try {

            // A key-built project has no launch file, so readProjectLaunchFile would later try to
            // read one from the empty path.
            projectLaunchFile = null;
            // set initial Project ID
            setKey(projectKeyParam);

            // extract versionning and portfolio ID
            String key = getKey();
            // A key without "_" is stored as the key and names the project, but leaves every other
            // field unset.
            if (!key.contains("_")) {
                // The key has already been stored by setKey, so the object stays usable as an
                // identifier even though nothing else is filled.
                Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + key + ")");
                return;
            }
            if (!key.equals("")) {
                // The whole key serves as the name until a recognised version replaces it with the
                // name part.
                setName(key);
                final String[] tmpSplit = key.split(Pattern.quote("_"));
                // Check the available versionning in the project ID
                if (tmpSplit.length > 0) {
                    setInitialKeyVersion(tmpSplit[0]);
                    // Only key version "1" is decoded; for any other first part the name stays
                    // equal to the whole key.
                    switch (getInitialKeyVersion()) {
                        case "1":
                            // A version-1 key with fewer than four parts makes this indexing
                            // throw; the catch below logs it and leaves the name and key as
                            // already set.
                            setName(tmpSplit[1] /*nomprojet*/);
                            setProjectOwner(tmpSplit[2] /*owner*/);
                            String creatorDateStation = tmpSplit[3] /*creator*/;
                            // The fourth part packs creator, date and station count: for
                            // "ABCD01012415" the creator is "ABCD", the date is "010124" and the
                            // stations are "15"; a short part such as "AB" gives creator "AB", no
                            // date and stations "0".
                            String creator = creatorDateStation.length() > 3 ? creatorDateStation.substring(0, 4) : creatorDateStation;
                            String prodDate = creatorDateStation.length() > 9 ? creatorDateStation.substring(4, 10) : "";
                            String stations = creatorDateStation.length() > 10 ? creatorDateStation.substring(10, creatorDateStation.length()) : "0";
                            m_dateProduction = RvUtilDate.getFromString(prodDate, "ddMMyy"); // the key holds it as ddMMyy
                            setStations(stations);
                            break;
                    }
                } else
                    Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + key + ")");
            }
        } catch (Exception e) {
            // Any failure during decoding ends up here, so the constructor never throws for a
            // malformed key.
            Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + getKey() + ")");
        }
    }

    /**
     * Is this project Crypted?
     */
    @Override
    public boolean isCrypted() {
        // The check runs on the first call only, and its result is kept for every later call, so
        // creating or deleting the structure files afterwards does not change the answer.
        if (m_bCrypted == null)
            m_bCrypted = checkCrypted();

        return m_bCrypted;
    }

    /**
     * Checks if the project is crypted.
     * This method checks if the protected site structure file exists.<br>
     * If something cannot be found it assumes the project is not crypted.
     *
     * @return True if the project is crypted, false otherwise.
     */
    @NotNull
    private Boolean checkCrypted() {
        // The encrypted file is tested first, so if both files exist the project is treated as
        // encrypted.
        File cryptedFile = RvSiteStructure.getSiteStructureCryptedFile(this);

        File plainFile = RvSiteStructure.getSiteStructurePlainFile(this, false);

        if (cryptedFile.exists()) {
            // Only warns; the project is still reported as encrypted, and decryption then relies
            // on whatever secure string is set.
            if (licenceInfo == null)
                Rvlog.logger.warn("The site structure at \"" + cryptedFile.toString() + "\" is crypted but has no license.");
            return true;
        }

        if (plainFile.exists()) {
            return false;
        }

        // With neither file present the project is treated as plain, so translateStream passes
        // streams through unchanged.
        Rvlog.logger.warn("Project file \"" + plainFile.toString() + "\" doesn't exist.");
        return false;
    }

    /**
     * Modify the given stream to support crypted projects<br>
     * No change is done if the project is not crypted.
     */
    @Override
    public InputStream translateStream(InputStream stream) throws RvCryptoException {
        // Returns the same stream object when the project is not encrypted, so callers can always
        // use the result in place of the argument.
        InputStream cryptedStream = stream;
        if (isCrypted()) {
            // The key combines the secure string and optional secure code, so the licence data
            // must be set before reading encrypted content.
            String key = getFullSecureString();
            cryptedStream = RvCrypt.decryptStreamtoStream(key, stream);
        }

        return cryptedStream;
    }


    @Override
    public int hashCode() {
        // getClass is virtual even through super, so a Site hashes under its own class name; for
        // example "app.project.MySurveyProject::/data/p1" for a plain project at /data/p1.
        String name = super.getClass().getCanonicalName();
        String path = String.valueOf(getPath());
        String sum = name + "::" + path;
        return sum.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Matching runtime classes are required, so a plain project never equals a Site with the
        // same ID and path.
        if (other != null && other.getClass() == getClass()) {
            // Only the ID is compared, not the class name that hashCode uses; equal objects share
            // class and path, which keeps equals consistent with hashCode.
            String projectId = m_projectId;
            MySurveyProject project = (MySurveyProject) other;
            // Equality needs the same runtime class, a non-empty ID on this side, the same ID on
            // the other side and an equal path.
            return !RvUtil.isNullOrEmpty(projectId)
                    && projectId.equals(project.getProjectID(false))
                    && this.getPath().equals(project.getPath());
        } else {
            return false;
        }
    }

    MySurvey_ProjectLaunchFile getProjectLaunchFile() {
        return projectLaunchFile;
    }

    /**
     * The launch file is built once per instance, while the access configuration is reloaded on
     * every call.
     */
    public MySurvey_ProjectLaunchFile readProjectLaunchFile() {
        if (projectLaunchFile == null)
            initializeProjectFromLaunchPath(m_path);
        // Runs even when no launch file could be built.
        getAccessConfig().load(false);

        return projectLaunchFile;
    }

    @Override
    public void hydrate(boolean bLoadSiteStructure, boolean bLoadSIOC, boolean bLoadDE, @Nullable RvTask task, int dedicatedTaskProgression) {
        // The launch file is read first so that fields such as the data folder and site path are
        // filled before the base class loads site structure and data.
        readProjectLaunchFile();
        super.hydrate(bLoadSiteStructure, bLoadSIOC, bLoadDE, task, dedicatedTaskProgression);
    }

    public boolean initializeProjectFromLaunchPath(Path path) {
        if (RvUtil.isNullOrEmpty(path))
            return false;

        // The launch file object replaces any previous one; its site-mode flag follows isSiteMode,
        // which Site overrides.
        this.projectLaunchFile = new MySurvey_ProjectLaunchFile(path.toFile(), true, isSiteMode());

        // Returns true below for any non-empty path, even when no launch file was found; only the
        // field filling and format upgrade depend on a known file.
        if (hasValidLaunchFile()) {
            // False skips the clear-and-reread step and copies the values the launch file object
            // already holds.
            fillProjectFromLaunchFile(false);

            File fileLaunch = getLaunchFile();
            if (!RvUtilFormat.EXT_MYP.isFileExtension(fileLaunch)) {
                Rvlog.logger.info("Project is using a legacy launch file: " + fileLaunch);
                // A launch file in an older format is rewritten as MYP into the project folder
                // m_path, not into the path argument; saveLaunchFile then renames the old XML file
                // to a backup.
                saveLaunchFile(m_path, MySurvey_ProjectLaunchFile.OutputFormat.MYP);

            }
        }

        return true;
    }

    /**
     * Returns true for an MYP file, which is never renamed, and for a legacy file that is missing;
     * false only for an empty argument or a failed rename.
     */
    private boolean deprecateLaunchXML(File f) {
        if (RvUtil.isNullOrEmpty(f))
            return false;

        if (RvUtilFormat.EXT_MYP.isFileExtension(f))
            return true;

        Rvlog.logger.info("Renaming legacy file to backup: " + f);
        if (f.exists()) {
            if (!RvUtilFile.renameToBackup(f)) {
                Rvlog.logger.warn("Unable to rename file to backup: " + f);
                return false;
            }
        }
        return true;
    }

    public File getLaunchFile() {
        return (projectLaunchFile == null) ? null : projectLaunchFile.getMySurveyLaunchFile();
    }

    public boolean hasValidLaunchFile() {
        // Returns true if the launch file is known
        if (getLaunchFile() != null)
            return true;
        return false;
    }

    @Override
    public String solveVariablesFromLaunch(String strOrig) {
        // Without a launch file only this class's substitution is skipped, and the base class's
        // substitution is skipped too because it returns early.
        if (projectLaunchFile == null) {
            return strOrig;
        }
        final RvConfigurationManager userVariables = projectLaunchFile.get_LaunchVariables();
        // Each entry replaces every "<key>" with its value; for example with SITE=Lyon,
        // "<SITE>/scan" becomes "Lyon/scan". Entries whose key or value is not a String are
        // ignored.
        for (Map.Entry<Object, Object> entry : userVariables.getiterableSet()) {
            final Object key = entry.getKey();
            final Object val = entry.getValue();
            if ((key instanceof String) && (val instanceof String)) {
                strOrig = strOrig.replace("<" + (String) key + ">", (String) val);
            }
        }
        //try also added launch variables
        final RvConfigurationManager addedVariables = projectLaunchFile.get_addedLaunchVariables();
        // Runs after the main launch variables, so an added variable only fills placeholders the
        // first pass left in place.
        for (Map.Entry<Object, Object> entry : addedVariables.getiterableSet()) {
            final Object key = entry.getKey();
            final Object val = entry.getValue();
            if ((key instanceof String) && (val instanceof String)) {
                strOrig = strOrig.replace("<" + (String) key + ">", (String) val);
            }
        }
        // The base class then resolves whatever placeholders remain.
        return super.solveVariablesFromLaunch(strOrig);
    }

    @Override
    public String invokeGetter(String fieldName) {
        switch (fieldName) {
            case "ModifiedDate":
                // Dates are reported as text in the form "2024-01-31 14:05:00".
                return RvUtilDate.getDateTimeString(getDateModified(), "yyyy-MM-dd HH:mm:ss");
            case "ModifiedOrigin":
                return getModifiedOrigin();
            default:
                return super.invokeGetter(fieldName);
        }
    }

    @Override
    public void invokeSetter(String fieldName, String param) {
        switch (fieldName) {
            // Accepts both the bare field name and the setter-style name, so either spelling from
            // a caller reaches the same setter.
            case "ModifiedDate":
            case "setModifiedDate":
                setDateModified(param);
                break;
            case "ModifiedOrigin":
            case "setModifiedOrigin":
                setModifiedOrigin(param);
                break;
            default:
                super.invokeSetter(fieldName, param);
                break;
        }

    }

    public boolean isValidSiteStructurePath(){
        // Validity of the site structure location is decided by the launch-control rules, unlike
        // isValidPath, which only checks that the folder exists.
        return ProjectLaunchControl.is_ProjectPathValid(this);
    }

    public boolean isValidPath() {
        // A null or empty path counts as invalid rather than throwing.
        Path path = getPath();
        if (!RvUtil.isNullOrEmpty(path)) {
            return path.toFile().exists();
        }
        return false;
    }


    private void fillProjectFromLaunchFile(boolean readFile) {
        if (this.projectLaunchFile == null)
            return;
        // Nothing is copied unless the launch file is both known and present on disk, so fields
        // keep their earlier values otherwise.
        if ((this.projectLaunchFile.getMySurveyLaunchFile() != null) && this.projectLaunchFile.getMySurveyLaunchFile().exists()) {
            if (readFile) {
                // Old variable keys are cleared before re-reading so that variables removed from
                // the file do not linger.
                this.projectLaunchFile.clear_LaunchFileVariablesKeys();
                this.projectLaunchFile.read_MySurveyPROJECTFILE_XML();
            }
            // The ID is read first but applied last, after every other field has been set.
            final String id = this.projectLaunchFile.get_XML_PROJECT_ID();
            setName(this.projectLaunchFile.get_XML_PROJECT_NAME());
            setProjectOwner(this.projectLaunchFile.get_XML_PROJECT_OWNER());

            setCustomer(this.projectLaunchFile.get_XML_PROJECT_CUSTOMER());
            setCustomerMail(this.projectLaunchFile.get_XML_PROJECT_CUSTOMERMAIL());
            setTripodHeight(this.projectLaunchFile.get_XML_PROJECT_TRIPODHEIGHT());
            setProducer(this.projectLaunchFile.get_XML_PROJECT_PRODUCER());
            setProducerMail(this.projectLaunchFile.get_XML_PROJECT_PRODUCERMAIL());

            setGENERATOR_MYSURVEYVersion(this.projectLaunchFile.get_XML_GENERATOR_MYSURVEYVersion());
            setGENERATOR_VERSION(this.projectLaunchFile.get_XML_GENERATOR_VERSION());
            setProductionDate(this.projectLaunchFile.get_XML_GENERATOR_DATE());

            // A site's folder is where its launch file lives, so only a non-site project takes its
            // site path from the file.
            if (!isSiteMode())
                setPathAsString(this.projectLaunchFile.get_XML_PROJECT_SITEPATH());
            setDataFolder(this.projectLaunchFile.get_XML_PROJECT_DATAFOLDER());
            setStations(this.projectLaunchFile.get_XML_PROJECT_STATIONSQUANTITY());
            setSurveyDate(this.projectLaunchFile.get_XML_PROJECT_SURVEYDATE());

            setSiteName(this.projectLaunchFile.get_XML_PROJECT_SITE());
            setSiteOwner(this.projectLaunchFile.get_XML_PROJECT_SITEOWNER());
            setSiteAreaName(this.projectLaunchFile.get_XML_PROJECT_SITEAREA());
            setSitePalier(this.projectLaunchFile.get_XML_PROJECT_SITEPALIER());
            setDescription(this.projectLaunchFile.get_XML_PROJECT_DESCRIPTION());

            setSurveyorName(this.projectLaunchFile.get_XML_PROJECT_SURVEYORNAME());
            setCountUHD(this.projectLaunchFile.get_XML_PROJECT_UHD());
            setParentProjectID(this.projectLaunchFile.get_XML_PROJECT_PARENT_ID());
            setVersion(this.projectLaunchFile.get_XML_PROJECT_VERSION());
            setDateModified(RvUtilDate.toDate(this.projectLaunchFile.get_XML_PROJECT_MODIFIEDDATE()));
            setModifiedOrigin(this.projectLaunchFile.get_XML_PROJECT_MODIFIEDBY());

            setSecureWithLicence(this.projectLaunchFile.get_XML_PROJECT_ISLICENCED());
            setObfuscated(this.projectLaunchFile.get_XML_PROJECT_ISOBFUSCATED());
            setProjectID(id);
        }
    }

    @Override
    public IProperty.EditableState getEditable() {
        // Without a current application state the default of false applies, which makes the
        // project read-only.
        boolean editorMode = RvAppState.ifCurrent(RvAppState::getEditorMode, false);
        return editorMode ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
    }

    public boolean saveLaunchFile(Path pathParent, MySurvey_ProjectLaunchFile.OutputFormat format) {
        // The file name comes from the output format, so each format is written to its own default
        // file in the given folder.
        final File file = pathParent.resolve(format.getDefaultFileName()).toFile();
        final MySurvey_ProjectLaunchFile launchFile = new MySurvey_ProjectLaunchFile(file, false, isSiteMode());

        // A project without a real ID gets a new one before writing, so the saved launch file
        // always carries an ID.
        if (!hasID()) {
            final String sID = createProjectID(IRvProject.ProjectType.MY_SURVEY);
            Rvlog.logger.info("Generated new ID for project: " + sID);
            setProjectID(sID);
        }
        if (!launchFile.writeMySurveyProjectLaunchFile(this, file, format))
            return false;

        // After a successful write, any legacy XML launch file in the same folder is renamed to a
        // backup.
        final String launchFileName = MySurveyConfiguration.getMySurveyLaunchFileNameXML();
        final Path pathXML = pathParent.resolve(launchFileName);
        deprecateLaunchXML(pathXML.toFile());
        return true;
    }

    @Override
    public boolean publish(final @NotNull RvTask task) {
        // If the base publish fails, the ID, editability and launch file stay unchanged.
        if (!super.publish(task)) {
            return false;
        }
        // The ID returned for publishing replaces the current one and is saved with the launch
        // file, which marks the project as published.
        final String sID = getProjectID(true);
        task.getNotif().addInfo("Generating a new project ID: " + sID);
        setProjectID(sID);
        setEditable(IProperty.EditableState.READ_ONLY);
        saveLaunchFile();
        return true;
    }

    @Override
    public boolean saveLaunchFile() {
        // Always writes the MYP format into the project folder m_path.
        return saveLaunchFile(m_path, MySurvey_ProjectLaunchFile.OutputFormat.MYP);
    }

    public String getFullSecureString() {
        // In a development environment a missing secure string is replaced by a fixed placeholder
        // key; elsewhere the string and optional code are concatenated in that order.
        if (RvDebug.isDevelopmentEnvironment() && getSecureString() == null)
            return "<DEV_SECURE_STRING>";
        return getSecureString() + ((getSecureCode() != null) ? getSecureCode() : "");
    }

    public LicenceRequest getLicenceRequest() {
        return licenceRequest;
    }

    public void setLicenceRequest(LicenceRequest licRequest) {
        // The request takes the place of any licence information: licenceInfo is cleared while the
        // security fields are copied from the request.
        licenceRequest = licRequest;
        setSecureWithLicence(true);
        setSecureLicenceRequestFile(licRequest.getLicRequestFile());

        licenceInfo = null;
        // The secure code itself is not set here and keeps its previous value.
        setSecureWithCode(licRequest.isLichasCode());
        setSecureWithHDSerial(licRequest.getLicHDSerial());
        setSecureWithDomain(licRequest.getLicDNS());
        setSecureString(licRequest.getSecureString());
        setObfuscated(true);
    }

    @Override
    public boolean checkSecurity(RvConfiguration mySurveyConfig) throws ForbiddenProjectError {
        // Only a configuration of the expected type is checked; any other type returns false
        // without checking or throwing.
        if (mySurveyConfig instanceof MySurveyConfiguration) {
            final ProjectLicence projectLicence = new ProjectLicence(null, mySurveyConfig, this);
            // A project the licence does not allow stops with ForbiddenProjectError instead of
            // returning false.
            if (!projectLicence.isProjectAllowed()) {
                throw new ForbiddenProjectError(this);
            } else {
                // On success the licence data fills the security fields through setLicenceInfo,
                // which getFullSecureString needs for decryption.
                setLicenceInfo(projectLicence.getLicenceInfo());
            }
            return true;
        }
        return false;
    }

    public void setLicenceInfo(LicenceInformation licInfo) {
        // Passing null clears the stored licence but leaves all security flags and strings as they
        // were.
        licenceInfo = licInfo;
        if (licInfo != null) {
            setSecureWithLicence(true);
            setSecureLicenceFile(licInfo.getlicenceFile());
            setSecureWithCode(licInfo.isSecureWithCode());
            setSecureCode(licInfo.getSecureCode());
            setSecureWithHDSerial(licInfo.getSecureWithHDSerial());
            setSecureWithDomain(licInfo.getSecureWithDomain());
            setSecureString(licInfo.getSecureString());
        }
    }


    public LicenceInformation getLicenceInfo() {
        return licenceInfo;
    }

    /**
     * A project whose launch file lists other projects and multi-campaigns; the lists are filled
     * once in the constructor from its launch file.
     */
    private static class Site extends MySurveyProject implements IRvSiteProject {
        /**
         * The list of {@link RvProjectManager.ProjectInfo} of this site
         */
        private List<RvProjectManager.ProjectInfo> m_projects = new ArrayList<>();
        /**
         * The list of {@link RvMultiCampaign} of this site
         */
        private List<RvMultiCampaign> m_multiCampaigns = new ArrayList<>();

        /**
         * Constructor
         *
         * @param pathtoFolder the path to the folder of this site
         */
        protected Site(Path pathtoFolder) {
            super(pathtoFolder);

            // isSiteMode already returns true at this point, so the launch file is read in site
            // mode.
            final MySurvey_ProjectLaunchFile projectLaunchFile = readProjectLaunchFile();

            if (projectLaunchFile == null) {
                // The lists stay empty, so getProjects and getMultiCampaigns return empty lists
                // rather than null.
                Rvlog.logger.error("Null Project launch file.");
                return;
            }

            // fill site projects list
            m_projects.addAll(projectLaunchFile.getSiteProjects());
            m_multiCampaigns.addAll(projectLaunchFile.getMultiCampaigns());
        }

        /** A site's launch file names its projects: it is read in site mode. */
        @Override
        public boolean isSiteMode() {
            return true;
        }

        @Override
        public List<RvProjectManager.ProjectInfo> getProjects() {
            // Returns a copy, so callers cannot change the site's own list.
            return new ArrayList<>(this.m_projects);
        }

        @Override
        public List<RvMultiCampaign> getMultiCampaigns() {
            return new ArrayList<>(this.m_multiCampaigns);
        }

        /**
         * Check if the project launch file exists.
         *
         * @param path Path to the project's folder.
         */
        public static boolean isReadable(Path path) {
            // The second argument matches the site-mode reading used by the constructor; a site is
            // recognised only when such a launch file is found.
            if (MySurvey_ProjectLaunchFile.getLaunchFileFromPath(path.toFile(), true) != null)
                return true;
            return false;
        }

        @Override
        public void init() {
            // load the project config
            getAccessConfig().load(false);
        }

        @Override
        public boolean equals(Object other) {
            // The base equals already requires the same runtime class, so two Sites are equal when
            // they share a non-empty ID and path.
            if (other instanceof Site) {
                return super.equals(other);
            } else
                return false;
        }
    }

    public static MySurveyProject readProjectAt(Path path, boolean readConf) {
        final File file = path.toFile();
        final boolean exists = file.exists();
        final boolean isDirectory = file.isDirectory();
        // An existing file path is replaced by its parent folder, so passing the launch file
        // itself works; a missing path is used as given.
        final Path folderPath = (!isDirectory && exists) ? path.getParent() : path;
        if (Site.isReadable(folderPath)) {
            // A site reads its launch file in its constructor, so readConf only matters for a
            // plain project.
            return new Site(folderPath);
        } else {
            MySurveyProject mySurveyProject = new MySurveyProject(folderPath);
            if (readConf) {
                mySurveyProject.readProjectLaunchFile();
            }
            return mySurveyProject;
        }
    }

    /**
     * Sets the flag indicating whether this project is a subproject.
     */
    public void setIsSubProject(boolean b) {
        isSubProject = b;
    }


    /**
     * Checks if this project has an ID other than {@link #UNDEFINED_ID}.
     *
     * @return True if this Project is registered.
     */
    public final boolean hasID() {
        // Both an empty ID and the placeholder "undefined" count as unregistered; saveLaunchFile
        // relies on this to decide when to generate an ID.
        if (RvUtil.isNullOrEmpty(m_projectId))
            return false;

        return !UNDEFINED_ID.equals(m_projectId);
    }

    // ****************************************************
    // SUBSCRIPTION MANAGEMENT
    // ****************************************************

    /**
     * Starts loading the transient data for the project.
     *
     * @param task optional task used for notifying the UI about the progress of the loading process
     */
    @Override
    void startLoadingTransiantData(@Nullable RvTask task, int dedicatedTaskProgression) {

        // Subscription data for this project is gathered before the base loading starts, so the
        // base class can load it along with the rest.
        this.m_subscriptionTransiantData = getSubscriptionTransiantData(); // all

        //
        // Prepare subscription data transient file info
        //
        final String fileshortname = "subscriptions.conf";
        // The subscriptions.conf file sits in the data directory and needs m_de to be set; its
        // parsed entries feed finalizeTransiantFileImport.
        final Path path = Paths.get(m_de.DEDirectory(), fileshortname);
        m_subscriptionTransiantInfo = getTransiantDataManager().parseTransientFile(path.toFile());

        // The base loading runs last, so both subscription fields are ready when the import hooks
        // are called.
        super.startLoadingTransiantData(task, dedicatedTaskProgression);
    }

    /**
     * Returns transient data of all subscription (managed by the SubscriptionManager) object loaded in the project.
     *
     * @return the transient data to import, or null if there is none
     */
    private List<RvTransientData> getSubscriptionTransiantData() {
        List<SubscriptionObject> subsTransiantToLoadThisProject;

        subsTransiantToLoadThisProject = SubscriptionsManager.getCurrent()
                .getSubscriptionObjects(this, true, true);

        // Returns null, not an empty list, when there are no subscriptions or no data set.
        if (!RvUtil.isNullOrEmpty(subsTransiantToLoadThisProject) && m_de != null) {
            RvTransiantDataManager transiantDataMgr = getTransiantDataManager();
            List<RvTransientData> transiantDataToImport = new ArrayList<>();
            for (SubscriptionObject subObj : subsTransiantToLoadThisProject) {
                // Reuses registered transient data for the subscription path, creating it only
                // when none exists, so repeated loads do not duplicate entries.
                RvTransientData subObjData = transiantDataMgr.getRegisteredData_createIfNeeded(subObj.getPath());
                // set format
                subObjData.format = "msz";
                // set parent folder
                RvGroupStructureNode fatherGroupNode = SubscriptionsUtils.getDefaultFatherGroup(subObj);
                RvMetadataSet metadataSet = subObjData.metadataSet;
                // The parent group and the subscription itself travel as metadata so that
                // finalizeTransiantFileImport can find the subscription again.
                metadataSet.addMetadata("PARENT_GROUP", fatherGroupNode.getItemGroup());
                // set subscription object
                metadataSet.addMetadata("USER_DATA", subObj);
                transiantDataToImport.add(subObjData);
            }
            return transiantDataToImport;
        } else {
            return null;
        }
    }

    /**
     * Called before parsing the subscription file
     *
     * @param data                the transydata being loaded
     * @param highestLevelGroup
     */
    @Override
    protected void prepareTransiantFileImport(RvTransientData data, RvDEItemGroup highestLevelGroup) {
    }

    /**
     * Called after the parsing of the subscription file
     * <p>
     * This method also associates the custom settings read from the subscriptions .conf file to the SubscriptionObject's transientdata
     *
     * @param data             shound return subscription data
     * @param highestLevelGroup the group resulting from the parsing of the subscription's data
     */
    @Override
    protected void finalizeTransiantFileImport(RvTransientData data, RvDEItemGroup highestLevelGroup) {

        if (highestLevelGroup == null)
            return;

        final RvMetadataSet metadataSet = highestLevelGroup.getMetadataSet();
        // The subscription is looked up on the imported group first and then on the transient data
        // that was loaded.
        Object userData = metadataSet.getMetadata("USER_DATA");

        if (!(userData instanceof SubscriptionObject)) {
            userData = data.getMetadata("USER_DATA");
        }

        if (userData instanceof SubscriptionObject) {

            SubscriptionObject subObj = (SubscriptionObject) userData;

            // Stored again on the group so that later lookups find it there even when it came from
            // the transient data.
            metadataSet.addMetadata("USER_DATA", subObj);
            metadataSet.addMetadata("SUBSCRIPTIONPATH", subObj.getPath().toString());

            Date creationdate = subObj.getDateOriginCreation();
            Date modifdate = null;

            highestLevelGroup.setDateCreation(creationdate);
            // The publication date becomes the modified date, the imported date and the shared
            // date; a subscription without a publication date would make getTime throw.
            modifdate = subObj.getDatePublished();
            highestLevelGroup.setDateModified(modifdate, false);
            highestLevelGroup.addMetadata(RvMetadataDefinitions.group_Metadata_IMPORTEDPUBLISHEDDATE, modifdate.getTime(), false); // GROUP_IMPORTEDPUBLISHEDDATE
            highestLevelGroup.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, subObj.getFileName(), false);
            highestLevelGroup.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, subObj.getDatePublished().getTime(), true); // GROUP_SHAREDDATE

            {
                //
                // Warns the group has been modified
                //
                highestLevelGroup.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.globally);
            }

            long id = highestLevelGroup.id();
            // A group wrapping exactly one child records the child's ID; for example group 10 with
            // a single child 42 stores 42, while two or more children keep 10.
            if (highestLevelGroup.nbChildren() == 1)
                id = highestLevelGroup.getChild(0).id();
            subObj.setImportedGroupID(id);

            if (RvDE.isTransient(highestLevelGroup)) {
                subObj.setTransientData(highestLevelGroup.relatedTransientData());
            }
            // Marked up to date once the import has linked group and subscription.
            subObj.setState(ShareState.UP_TO_DATE);


            final RvTransientData subObjData = subObj.getTransientData();
            if (subObjData != null) {
                final Path subObjDataPath = subObjData.getPathFull();
                if (!RvUtil.isNullOrEmpty(m_subscriptionTransiantInfo)) {
                    // Settings come from the first subscriptions.conf entry whose full path equals
                    // the subscription data's path; later entries with the same path are ignored.
                    for (final RvTransientData customData : m_subscriptionTransiantInfo) {
                        final Path dataPath = customData.getPathFull();
                        if (subObjDataPath.equals(dataPath)) {
                            subObjData.setCustomSettings(customData.getCustomSettings(), true);
                            break;
                        }
                    }
                }
            }

            Rvlog.logger.debug("End loading subscription file");

            {
                Rvlog.logger.debug("Finishing the loading process");
                //
                // Reset notification for the loading of the subscription to the current project's transient data
                //
                ProgressBarNotification notification =
                        (ProgressBarNotification) metadataSet.getMetadata("NOTIFICATION");

                // The progress notification is shown as complete and then replaced by a text
                // message that is shown in hover mode.
                if (notification != null) {
                    notification.setPercent(100f);

                    MySurveyNotificationsManager notificationManager =
                            (MySurveyNotificationsManager) RvAppState.getCurrent().getNotificationManager();

                    Message textNotif = new Message(notificationManager);
                    textNotif.setText("Abonnement(s) terminé(s)");
                    notificationManager.replaceNotification(notification, textNotif);
                    notificationManager.makeNotificationHover(textNotif);
                }
            }
        }
    }

    /**
     * Detaches all RvTransientData associated to this project.
     */
    @Override
    public void removeAllTransiantData() {
        // The base cleanup runs first, then only this project's subscription data is cleared.
        super.removeAllTransiantData();

        //
        // Detach and remove data transiant data loaded for THIS project
        //
        List<SubscriptionObject> subsTransiantToClearThisProject;
        subsTransiantToClearThisProject = SubscriptionsManager.getCurrent()
                .getSubscriptionObjects(this, false, true);

        if (!RvUtil.isNullOrEmpty(subsTransiantToClearThisProject)) {
            for (SubscriptionObject so : subsTransiantToClearThisProject) {
                RvTransientData data = so.getTransientData();
                if (data != null) {
                    data.clear();
                }
            }
        }

    }

    @Override
    public void writeTransiantData() {
        // Base data is written before subscription data, the reverse of the removal order.
        super.writeTransiantData();
        writeSubscriptionData();
    }

    private void writeSubscriptionData() {
        //
        // Writing subscription data
        //
        final String transiantVersionId = RvSystemDef.get_Version_File_TransiantDataConfFile();
        final String dir = this.m_de.DEDirectory();
        final String fileshortname = "subscriptions.conf";
        final Path path = Paths.get(dir, fileshortname);
        final String filename = path.toFile().getAbsolutePath();

        List<SubscriptionObject> subsTransiantLoadedThisProject;


        subsTransiantLoadedThisProject = SubscriptionsManager.getCurrent()
                .getSubscriptionObjects(this, false, true);

        // With no subscriptions nothing is written and any existing subscriptions.conf is left as
        // it is.
        if (!RvUtil.isNullOrEmpty(subsTransiantLoadedThisProject)) {
            List<RvTransientData> transiantFiles = new ArrayList<>();
            for (SubscriptionObject so : subsTransiantLoadedThisProject) {
                RvTransientData data = so.getTransientData();
                // Only data that has a root group is saved; if every subscription is filtered out,
                // an empty list is still written.
                if (data != null && data.getRootGroup() != null) {
                    transiantFiles.add(data);
                }
            }
            RvTransiantDataManager.writeTransiantData(transiantFiles, filename, transiantVersionId);
        } else {
            return;
        }
    }

    @Override
    public boolean writeProject() {
        // Unlike saveLaunchFile, this writes to getPath, generates no ID and leaves legacy XML
        // files in place.
        return writeLaunchFile(MySurvey_ProjectLaunchFile.OutputFormat.MYP, this.getPath());
    }

    public boolean writeLaunchFile(MySurvey_ProjectLaunchFile.OutputFormat format, Path pathParent) {
        final File file = pathParent.resolve(format.getDefaultFileName()).toFile();
        MySurvey_ProjectLaunchFile mySurveyLaunch = new MySurvey_ProjectLaunchFile(file, false, this.isSiteMode());
        // The written file is marked with the secured-launch-file upgrade reason.
        mySurveyLaunch.setUpgradefeatureDate(ProjectLaunchControl.ProjectUpdateReasonEnum.SECUREDLAUNCHFILE.getName());

        return mySurveyLaunch.writeMySurveyProjectLaunchFile(this, file, format);
    }

    /**
     * Provides additional launch variables from the project launch.
     *
     * @return the variable mappings.
     */
    public @NotNull
    Map<String, String> getAdditionalLaunchVariables() {
        // Without a launch file an empty map is returned, so callers never receive null.
        if (this.getProjectLaunchFile() != null) {
            return this.getProjectLaunchFile().get_addedLaunchVariables().toMap();
        }
        return new HashMap<>();
    }
}
