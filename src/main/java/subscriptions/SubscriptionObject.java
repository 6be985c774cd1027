/*
 * Holds the metadata of one shared group file on disk, and its identity is solely that file's
 * absolute path. The constructor reads the file's zip comment line by line into fields such as
 * origin user, dates, version string, project identity, transform matrices and validation state.
 * createFrom rebuilds a record from a "::"-separated line, and writeAsLine produces such a line,
 * so with "::" as separator the two round-trip the persisted subscription list. Setting the state
 * or validation state hands the whole object to the collaborative system manager for group
 * metadata updates. getGroupNode resolves the imported group in the source project, and the
 * context menu picks its actions from the ignored flag and the validation state.
 */
package subscriptions;

import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import io.gen.ZipUtils;
import io.project.IRvProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import main.MySurveyAppState;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;

import util.RvSystemDef;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.Feature;

import view.pov.IRvMenuProvider;

/**
 * Equality and hashing use only the path, so two records read from the same file are equal even
 * when their metadata differs.
 */
public class SubscriptionObject implements IRvMenuProvider {
    /**
     * First token of every line writeAsLine produces, and the tag createFrom requires before it
     * parses anything.
     */
    public static final String FIELD_SHARE = "SHARE";
    /**
     * Key of the optional key=value field; createFrom compares it against a trimmed, lower-cased
     * key, so it must stay lower case.
     */
    public static final String FIELD_LAST_UPDATE = "lastupdate";

    /**
     * Non-null by the constructor's requireNonNull and never reassigned, which keeps hashCode
     * stable while the record sits in hash-based collections.
     */
    @NotNull
    private final Path m_path;
    private String m_originMSVersion = ""; // parts separated by "::", the fifth one is the MSZ file version
    private String m_originMSLic = "";
    private String m_projectname = "";

    private Mat4d m_matrixDataToCommon = null; // matrix using to import the data inside the common project
    private Mat4d m_matrixDataToNatif = null; // matrix using to import the data inside the import project
    private Mat4d m_matrixNatifToCommon = null; // matrix using to import
    private Mat4d m_matrixExport = null; // matrix using in export
    private String m_projectid = "";
    private String m_groupname = "";
    /**
     * Stays -1 unless a GROUPID line is read; that value goes through Integer.parseInt, so it must
     * fit an int.
     */
    private long m_originGroupId = -1;
    private boolean m_isSelected = false;
    private ShareState m_state = ShareState.UNDEFINED;
    /**
     * Changed only through setInitialState, which, unlike setState, sends no metadata update.
     */
    private ShareState m_initialstate = ShareState.UNDEFINED;
    private String m_originUser = "";
    private Date m_originCreationDate;
    private String m_sharedAsUser = "";

    private Date m_publishedDate;
    private Date m_dateLastModifiedInsidePublishedShare;
    /**
     * -1 means no imported group: isTransiant treats it as transient, and writeAsLine writes it as
     * the last fixed field.
     */
    private long m_idImportedGroup = -1;

    // flags
    private boolean m_isFiltered = false;
    private boolean m_isRefreshed = false;

    private boolean m_isShared2All = false;
    /**
     * Defaults to true, so a record built only from a file starts out ignored until setIgnored
     * changes it.
     */
    private boolean m_isIgnored = true;

    private String m_comment = ""; // by default ,NO comment
    /**
     * Null until a VALIDATIONSTATUS line is read; while null the context menu offers only the
     * subscribe/ignore item.
     */
    private ShareValidationState m_validationState;
    /**
     * getGroupNode reads the root group from here when the imported group id is a transient index,
     * so it must be set before that lookup can succeed.
     */
    private RvTransientData m_transientData; // set on the fly

    public void setTransientData(RvTransientData data) {
        m_transientData = data;
    }

    public RvTransientData getTransientData() {
        return m_transientData;
    }

    public String getOriginMSLic() {
        return m_originMSLic;
    }

    public String getGroupname() {
        return m_groupname;
    }

    public String getProjectname() {
        return m_projectname;
    }

    public Mat4d getMatrixDataToCommon() {
        return m_matrixDataToCommon;
    }

    public Mat4d getMatrixDataToNatif() {
        return m_matrixDataToNatif;
    }

    public Mat4d getMatrixNatifToCommon() {
        return m_matrixNatifToCommon;
    }

    public Mat4d getMatrixExport() {
        return m_matrixExport;
    }

    public String getProjectid() {
        return m_projectid;
    }

    public long getOriginGroupId() {
        return m_originGroupId;
    }

    public boolean isSelected() {
        return m_isSelected;
    }

    public ShareState getState() {
        return m_state;
    }

    public ShareState getInitialstate() {
        return m_initialstate;
    }

    public String getOriginUser() {
        return m_originUser;
    }

    public Date getDateOriginCreation() {
        return m_originCreationDate;
    }

    public String getSharedAsUser() {
        return m_sharedAsUser;
    }

    public String getComment() {
        return m_comment;
    }

    public ShareValidationState getValidationState() {
        return m_validationState;
    }

    public Date getDatePublished() {
        return m_publishedDate;
    }

    public Date getDateLastModifiedInsidePublishedShare() {
        return m_dateLastModifiedInsidePublishedShare;
    }

    public Path getPath() {
        return m_path;
    }

    @Deprecated
    public String getFileName() {
        return m_path.toString();
    }

    public long getImportedGroupID() {
        return m_idImportedGroup;
    }

    public boolean isFiltered() {
        return m_isFiltered;
    }

    public boolean isRefreshed() {
        return m_isRefreshed;
    }

    public boolean isIgnored() {
        return m_isIgnored;
    }

    public boolean isShared2All() {
        return m_isShared2All;
    }

    /**
     * Runs the full project, DE, group structure and group lookup of getGroupNode, so a missing
     * link anywhere makes the record count as not loaded.
     */
    public boolean isLoaded() {
        if (getGroupNode() != null) {
            return true;
        }
        return false;
    }

    public void setOriginMSVersionString(String version) {
        m_originMSVersion = version;
    }

    public void setOriginMSLic(String lic) {
        m_originMSLic = lic;
    }

    public void setGroupName(String name) {
        m_groupname = name;
    }

    public void setProjectName(String name) {
        m_projectname = name;
    }

    public void setMatrixDataToCommon(Mat4d mtx) {
        m_matrixDataToCommon = mtx;
    }

    public void setMatrixDataToNatif(Mat4d mtx) {
        m_matrixDataToNatif = mtx;
    }

    public void setMatrixNatifToCommon(Mat4d mtx) {
        m_matrixNatifToCommon = mtx;
    }

    public void setMatrixExport(Mat4d mtx) {
        m_matrixExport = mtx;
    }

    public void setProjectID(String id) {
        m_projectid = id;
    }

    public void setOriginGroupId(long id) {
        m_originGroupId = id;
    }

    public void setSelected(boolean selected) {
        m_isSelected = selected;
    }

    /**
     * Every call notifies the collaborative system manager, even when the state is unchanged.
     */
    public void setState(ShareState state) {
        m_state = state;
        updateGroupMetadata();
    }

    public void setOriginUser(String user) {
        m_originUser = user;
    }

    public void setOriginCreationDate(Date date) {
        m_originCreationDate = date;
    }

    public void setInitialState(ShareState state) {
        m_initialstate = state;
    }

    public void setSharedAsUser(String user) {
        m_sharedAsUser = user;
    }

    public void setDatePublished(Date date) {
        m_publishedDate = date;
    }

    public void setDateLastModifiedInsidePublishedShare(Date date) {
        m_dateLastModifiedInsidePublishedShare = date;
    }

    public void setImportedGroupID(long id) {
        m_idImportedGroup = id;
    }

    public void setFiltered(boolean filtered) {
        m_isFiltered = filtered;
    }

    public void setRefreshed(boolean refreshed) {
        m_isRefreshed = refreshed;
    }

    public void setShared2All(boolean shared) {
        m_isShared2All = shared;
    }

    public void setComment(String dataStr) {
        m_comment = dataStr;
    }

    /**
     * Like setState, this pushes a metadata update on every call, including calls made while the
     * constructor reads the zip comment.
     */
    public void setValidationState(ShareValidationState state) {
        m_validationState = state;
        updateGroupMetadata();
    }

    /**
     * The manager receives the whole object and reads whatever fields it needs from it.
     */
    void updateGroupMetadata() {
        MySurveyAppState.getCollaborativeSystemManager().updateGroupMetadata(this);
    }

    /**
     * The zip comment is read before the constructor returns, so fields are filled or left at
     * defaults without an exception when the file is missing or unreadable. A VALIDATIONSTATUS
     * line leads to updateGroupMetadata, so the collaborative system manager must already be
     * reachable at construction time.
     */
    public SubscriptionObject(@NotNull Path pathAbsolute) {
        m_path = Objects.requireNonNull(pathAbsolute);
        readCompressedSharedFileInfos();
    }

    /**
     * Lookup order is project id when non-empty, otherwise project name; when neither finds a
     * project, the current main project is used instead.
     */
    public IRvProject getSourceProject() {
        IRvProject project = null;
        if (!RvUtil.isNullOrEmpty(m_projectid)) {
            project = RvProjectManager.getCurrent().getProjectByID(m_projectid);
        }
        else {
            project = RvProjectManager.getCurrent().getProjectByName(m_projectname);
        }
        if (project == null) {
            project = RvProjectManager.getCurrent().getMainProject();
        }
        return project;
    }

    public boolean isTransiant() {
        // -1 (no imported group) counts as transient without asking RvDE; any other id is
        // classified by RvDE.isGroupTransiantIndex.
        long groupid = m_idImportedGroup;
        if (groupid == -1) {
            return true;
        }
        return RvDE.isGroupTransiantIndex(groupid);
    }

    /**
     * Returns null at the first missing link: project, DE, group structure or group. A transient
     * index takes the root group of the transient data instead of an id lookup in the group
     * structure.
     */
    public RvGroupStructureNode getGroupNode() {
        IRvProject project = getSourceProject();
        if (project == null) {
            return null;
        }
        RvDE de = project.getDE();
        if (de == null) {
            return null;
        }
        RvGroupStructure groupStructure = de.getGroupStructure();
        if (groupStructure == null) {
            return null;
        }
        long groupid = m_idImportedGroup;
        RvDEItemGroup group = null;
        RvGroupStructureNode gsnode = null;
        if (RvDE.isGroupTransiantIndex(groupid)) {
            group = m_transientData != null ? m_transientData.getRootGroup() : null;
        }
        else {
            group = groupStructure.getItemGroupById(groupid);
        }
        gsnode = group != null ? group.getGroupStructureNode() : null;
        return gsnode;
    }

    /** Objects are sames if path equet */
    @Override
    public boolean equals(Object other) {
        // Also matches a bare Path with the same value, so a record can be compared directly
        // against a path.
        if (other instanceof SubscriptionObject) {
            SubscriptionObject subscriptionObject = (SubscriptionObject)other;
            return subscriptionObject.m_path.equals(m_path);
        }
        else if (other instanceof Path) {
            Path path = (Path)other;
            return path.equals(m_path);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Derived from the path alone, consistent with equals between records.
        return m_path.hashCode();
    }

    boolean deepEquals(SubscriptionObject other) {
        return true;
    }

    /**
     * Copies only the validation state, when non-null, and the comment from the other record;
     * path, dates and flags stay as they are. A null argument changes nothing, and copying the
     * validation state triggers a metadata update.
     */
    void updateWith(SubscriptionObject externalRec) {
        if (externalRec != null && externalRec.getValidationState() != null) {
            setValidationState(externalRec.getValidationState());
        }
        if (externalRec != null) {
            setComment(externalRec.getComment());
        }
    }

    public String getOriginMSVersionString() {
        return m_originMSVersion;
    }

    // the MSZ file version is the fifth "::" part of the origin version string, with ',' as decimal separator
    public double getOriginMSVersionMSZFile() {
        // Example: "a::b::c::d::1,5" gives st[4] = "1,5", which becomes "1.5" and parses to 1.5.
        // With fewer than five parts, including the default empty string, the result is 0; a
        // non-numeric fifth part throws NumberFormatException.
        String[] st = m_originMSVersion.split("::");
        String mszFileversionString = "0";
        if (st.length > 4) {
            if (st[4] != null) {
                mszFileversionString = st[4].replace(",", ".");
            }
        }
        double version = Double.parseDouble(mszFileversionString);
        return version;
    }

    public boolean isAllowedToSubscription() {
        // The versions are compared as doubles: an origin version of 2.1 against a current 2.0
        // refuses the subscription, while equal or older versions pass.
        double currentversion = Double.parseDouble(RvSystemDef.get_Version_File_MSZ());
        // files written by a newer version can't be read
        if (getOriginMSVersionMSZFile() > currentversion) {
            return false;
        }
        // Without the Subscribe2All feature, only shares flagged shared-to-all may be subscribed
        // to.
        if (!Feature.Subscribe2All.isAvailable()) {
            if (!isShared2All()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the flag changes; m_state is left alone, which is why createFrom sets IGNORED
     * separately.
     */
    public void setIgnored(boolean ignored) {
        m_isIgnored = ignored;
        if (isIgnored()) {
            Rvlog.logger.debug("IGNORING " + getFileName());
        }
        else {
            Rvlog.logger.debug("SUBSCRIBING TO " + getFileName());
        }
    }

    // format
    // SHARE sep path sep ignored sep group name sep published date in ms sep imported group id
    // [sep lastupdate=date in ms]
    public String writeAsLine(String sep) {
        // A record without a published date yields an empty string. Because
        // readCompressedSharedFileInfos resets the date first, a file lacking SHAREDDATE gives
        // exactly this result.
        Date date = getDatePublished();
        if (date == null) {
            return "";
        }
        List<String> output = new ArrayList<String>();

        // With sep "::", an imported id of 12 and a last update of 2000 ms, the line reads
        // SHARE::<path>::false::<group>::1000::12::lastupdate=2000 for a published time of 1000
        // ms.
        output.add(FIELD_SHARE);
        output.add("" + getPath());
        output.add("" + isIgnored());
        output.add(getGroupname());
        output.add("" + date.getTime());
        output.add("" + getImportedGroupID());

        // last group update
        Date lastUpdate = getDateLastModifiedInsidePublishedShare();
        if (lastUpdate != null) {
            output.add(FIELD_LAST_UPDATE + "=" + lastUpdate.getTime());
        }
        return String.join(sep, output);
    }

    /**
     * A key containing no platform file separator that splits into exactly four "#" parts is taken
     * as an old-format key. For example, "a#b#c#d" matches, while "a#b#c" or any real path does
     * not.
     */
    private static boolean detectOldKey(String key) {
        if (key.contains(File.separator) == false) {
            // could be old format
            String[] split = key.split("#");
            if (split.length == 4) {
                // old key
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the first token is not SHARE or the path is an old-format key. Missing
     * fixed fields throw ArrayIndexOutOfBoundsException, and non-numeric ones throw
     * NumberFormatException.
     */
    public static SubscriptionObject createFrom(String line) {
        String sep = "::";
        String[] tmpSplit = line.split(sep);
        String tag = tmpSplit[0];
        if (!FIELD_SHARE.equals(tag)) {
            return null;
        }
        String[] shareSplit = line.split(sep);
        String pathString = shareSplit[1];
        if (detectOldKey(pathString)) {
            return null;
        }
        Path thePath = Paths.get(pathString);
        // The constructor first reads the file's zip comment; the values from the line then
        // override group name, published date, imported id and shared-to-all.
        SubscriptionObject newRec = new SubscriptionObject(thePath);
        // Anything other than "true" (ignoring case) parses as false, so a damaged flag subscribes
        // rather than ignores.
        boolean bIsIgnored = Boolean.parseBoolean(shareSplit[2]);
        newRec.setIgnored(bIsIgnored);
        // Only ignored records get a state here, which also sends a metadata update; subscribed
        // ones keep UNDEFINED.
        if (bIsIgnored) {
            newRec.setState(ShareState.IGNORED);
        }
        newRec.setGroupName(shareSplit[3]);

        Date publishedDate = new Date();
        publishedDate.setTime(Long.parseLong(shareSplit[4]));
        newRec.setDatePublished(publishedDate);
        // Parsed as an Integer and widened to long, so ids outside the int range throw here.
        newRec.setImportedGroupID(Integer.valueOf(shareSplit[5]));

        // optional key=value fields
        Date lastUpdate = null;
        // Example: "lastupdate=2000" yields the key "lastupdate" and a Date at 2000 ms. Unknown
        // keys, and keys without a value after "=", are skipped.
        if (shareSplit.length > 6) {
            for (int k = 6; k < shareSplit.length; k++) {
                String[] keyval = shareSplit[k].split("=");
                if (keyval == null || keyval.length == 0) {
                    continue;
                }
                String key = keyval[0].trim().toLowerCase();
                switch (key) {
                    case FIELD_LAST_UPDATE:
                        if (keyval.length > 1) {
                            lastUpdate = new Date();
                            lastUpdate.setTime(Long.parseLong(keyval[1].trim()));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (lastUpdate != null) {
            newRec.setDateLastModifiedInsidePublishedShare(lastUpdate);
        }

        // Every record rebuilt from a line is flagged shared-to-all, overriding any SHARED2ALL
        // read from the zip comment, so isAllowedToSubscription's feature check passes for it.
        newRec.setShared2All(true);

        return newRec;
    }

    @Override
    public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {

        // The first item is always present; a second item is added only when the validation state
        // and the user's role call for it.
        List<IRvMenuItem> contextualMenuItems = new ArrayList<>();

        // Label and action type follow the ignored flag: ACTION_SUBSCRIBE when ignored, ACTION_IGNORE otherwise.
        String itemText1 = isIgnored() ? "S'abonner" : "Ignorer";
        // The action type is captured at menu build time, so the item acts on the ignored flag as
        // it was when the menu was built.
        int actionType = isIgnored() ? SubscriptionsManager.ACTION_SUBSCRIBE : SubscriptionsManager.ACTION_IGNORE;
        RvMenuItem menuItem1 = new RvMenuItem(itemText1, () -> {
            SubscriptionsManager.getCurrent().processAction(this, actionType);
        });
        menuItem1.noTranslate();
        contextualMenuItems.add(menuItem1);

        if (getValidationState() == null) {
            return contextualMenuItems;
        }

        // When this manager is null, none of the validation items below is added.
        ValidationWorkflowManager validationWorflowManager = MySurveyAppState.getCollaborativeSystemManager()
                .getValidationWorflowManager();
        // control, comment and ack
        switch (getValidationState()) {

            // A pending share offers the control action only to users who can control.
            case PENDING:
                if (validationWorflowManager != null && validationWorflowManager.canIControl()) {
                    String itemText2 = "Contr\u00f4ler";
                    RvMenuItem menuItem2 = new RvMenuItem(itemText2, () -> {
                        SubscriptionsManager.getCurrent().controlShare(this);
                    });
                    menuItem2.noTranslate();
                    contextualMenuItems.add(menuItem2);
                }
                break;
            // Validated and refused shares offer their closing or take-back action only to
            // non-controllers whom the workflow manager reports as concerned by this share.
            case VALIDATED:
                if (validationWorflowManager != null && !validationWorflowManager.canIControl()
                        && validationWorflowManager.amIConcerned(this)) {
                    String itemText2 = "Clore la validation";
                    RvMenuItem menuItem2 = new RvMenuItem(itemText2, () -> {
                        SubscriptionsManager.getCurrent().acknowledgeValidatedShare(this);
                    });
                    menuItem2.noTranslate();
                    contextualMenuItems.add(menuItem2);
                }
                break;
            case REFUSED:
                if (validationWorflowManager != null && !validationWorflowManager.canIControl()
                        && validationWorflowManager.amIConcerned(this)) {
                    String itemText2 = "Reprendre la main";
                    RvMenuItem menuItem2 = new RvMenuItem(itemText2, () -> {
                        SubscriptionsManager.getCurrent().handleRefusedShare(this);
                    });
                    menuItem2.noTranslate();
                    contextualMenuItems.add(menuItem2);
                }
                break;
            default:
                break;

        }
        return contextualMenuItems;
    }

    // load and fill the field with comments
    public final boolean readCompressedSharedFileInfos() {
        // The published date is reset first, so a file without a SHAREDDATE line leaves it null
        // and writeAsLine then skips the record.
        setDatePublished(null);
        File fileComp = m_path.toFile();
        if (fileComp == null || fileComp.exists() == false) {
            return false;
        }

        String zipComments = ZipUtils.getZipFileComments(fileComp);
        if (zipComments == null) {
            return false;
        }
        try {

            BufferedReader bufReader = new BufferedReader(new StringReader(zipComments));
            String line = null;

            while ((line = bufReader.readLine()) != null) {
                // Only a line that splits into exactly two parts carries data; "TAG" alone or
                // "TAG::a::b" gets an empty value. Tags are matched case-sensitively.
                String[] tmpSplit = line.split("::");
                String tag = tmpSplit[0];
                String dataStr = "";
                if (tmpSplit.length == 2) {
                    dataStr = tmpSplit[1];
                }
                dataStr = dataStr.trim();

                switch (tag) {
                    case "VALIDATIONSTATUS":
                        ShareValidationState validationStateTest = null;
                        try {
                            // The value is upper-cased before lookup, and an unknown value falls
                            // back to UDEFINED, so the state set here is never null.
                            validationStateTest = ShareValidationState.valueOf(dataStr.toUpperCase());
                        }
                        catch (IllegalArgumentException e) {
                            validationStateTest = null;
                        }
                        if (validationStateTest == null) {
                            validationStateTest = ShareValidationState.UDEFINED;
                        }
                        setValidationState(validationStateTest);
                        break;
                    case "SHAREDDATE":
                        Date publishedDate = new Date();
                        try {
                            // A value containing ':' is parsed with the long French date format,
                            // otherwise as epoch milliseconds. On a ParseException the error is
                            // logged and the field gets the current time; a bad millisecond value
                            // throws and ends the read.
                            if (dataStr.contains(":")) {// old format
                                publishedDate = RvUtilDate.getFormatLongFR().parse(dataStr);
                            }
                            else { // ms format
                                publishedDate = new Date(Long.parseLong(dataStr));
                            }
                        }
                        catch (ParseException e) {
                            Rvlog.logger.error(
                                    "error in parsing the date inside Tag " + tag + ": " + dataStr);
                        }
                        setDatePublished(publishedDate);
                        break;
                    case "GROUPCREATED":
                        Date groupCreatedDate = new Date();
                        try {
                            // Same two formats and fallback as SHAREDDATE, applied to the origin
                            // creation date.
                            if (dataStr.contains(":")) {// old format
                                groupCreatedDate = RvUtilDate.getFormatLongFR().parse(dataStr);
                            }
                            else { // ms format
                                groupCreatedDate = new Date(Long.parseLong(dataStr));
                            }
                        }
                        catch (ParseException e) {
                            Rvlog.logger.error(
                                    "error in parsing the date inside Tag " + tag + ": " + dataStr);
                        }
                        setOriginCreationDate(groupCreatedDate);
                        break;
                    case "GROUPMODIFIED":
                        Date groupModifiedDate = new Date();
                        try {
                            // Same two formats and fallback, applied to the last-modified date
                            // that writeAsLine later writes as lastupdate.
                            if (dataStr.contains(":")) {// old format
                                groupModifiedDate = RvUtilDate.getFormatLongFR().parse(dataStr);
                            }
                            else { // ms format
                                groupModifiedDate = new Date(Long.parseLong(dataStr));
                            }
                        }
                        catch (ParseException e) {
                            Rvlog.logger.error(
                                    "error in parsing the date inside Tag " + tag + ": " + dataStr);
                        }
                        setDateLastModifiedInsidePublishedShare(groupModifiedDate);
                        break;
                    case "USERNAME":
                        setOriginUser(dataStr);
                        break;
                    case "MSVERSION":
                        setOriginMSVersionString(dataStr);
                        break;
                    case "MSLIC":
                        setOriginMSLic(dataStr);
                        break;
                    case "SHAREUSER":
                        setSharedAsUser(dataStr);
                        break;
                    case "COMMENTS":
                        setComment(dataStr);
                        break;
                    case "PROJECTNAME":
                        setProjectName(dataStr);
                        break;
                    case "PROJECTID":
                        setProjectID(dataStr);
                        break;
                    case "GROUPID":
                        // A non-numeric value throws NumberFormatException, which the outer catch
                        // turns into a false return.
                        setOriginGroupId(Integer.parseInt(dataStr));
                        break;
                    case "GROUPNAME":
                        setGroupName(dataStr);
                        break;
                    case "SHARED2ALL":
                        // Anything other than "true", ignoring case, yields false.
                        setShared2All(Boolean.valueOf(dataStr));
                        break;
                    case "PROJECTMATRIXDATATOCOMMON":
                        Mat4d matrixDataToCommon = RvMatrixTransformation.parseMatrix(dataStr);
                        setMatrixDataToCommon(matrixDataToCommon);
                        break;
                    case "PROJECTMATRIXDATATONATIF":
                        Mat4d matrixDataToNatif = RvMatrixTransformation.parseMatrix(dataStr);
                        setMatrixDataToNatif(matrixDataToNatif);
                        break;
                    case "PROJECTMATRIXNATIFTOCOMMON":
                        Mat4d matrixNatifToCommon = RvMatrixTransformation.parseMatrix(dataStr);
                        setMatrixNatifToCommon(matrixNatifToCommon);
                        break;
                    case "MATRIXEXPORT":
                        Mat4d matrixExport = RvMatrixTransformation.parseMatrix(dataStr);
                        setMatrixExport(matrixExport);
                        break;
                    // Unknown tags are ignored, so files carrying extra tags still load.
                    default:
                        break;
                }
            }
            bufReader.close();
        }
        catch (Exception ex) {
            Rvlog.logger.error("error in reading subscription file " + fileComp.toString());
            return false;
        }

        return true;
    }

}
