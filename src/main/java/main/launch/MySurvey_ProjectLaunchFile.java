package main.launch;

import app.project.MySurveyProject;
import app.project.RvMultiCampaign;
import app.project.RvProjectManager;

import io.files.RvCryptString;
import io.project.IRvProject;
import io.util.RvUtilFormat;
import io.xml.RvXmlHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import license.MySurvey_versionInfo;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rv3D.NotNull;

import system.MySurveyConfiguration;

import util.RvDebug;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;

public class MySurvey_ProjectLaunchFile
{
    /**
     * Enumeration des differentes formats d'exports
     * des fichiers de projet
     * ajouter les nouveaux types de formats dans cette enumeration
     */
    public enum OutputFormat {
        /**
         * MYP keeps the project's existing ID and only creates a default ID when none is set.
         */
        MYP("2.0", "MySurvey.myp"){
            @Override
            public String determineProjectID(MySurveyProject project){
                String projectID = project.getProjectID();
                if(RvUtil.isNullOrEmpty(projectID)){
                    projectID = project.getProjectID(true);
                    Rvlog.logger.info("Attention, l'ID du projet n'était pas renseigné, création de l'ID par défaut");
                }
                return projectID;
            }
            public String getXmlTagName(){
                return "MySurvey";
            }
        },
        VYP("1.0", "Visu.vyp"){
            @Override
            public String determineProjectID(MySurveyProject project){
                return project.createProjectID(IRvProject.ProjectType.VIRTUAL_SURVEY);
            }
            @Override
            public String determineParentProjectID(MySurveyProject project){
                if(project != null){
                    return project.getProjectID(true);
                }
                else{
                    return null;
                }
            }
            public String getXmlTagName(){
                return "VirtualSurvey";
            }
        };

        /**
         * Version du project file MySurvey
         * La version depend du mode d'export choisi pour ecrire le fichier
         * .myp // MYP2
         * .vyp // VYP1
         */
        private String m_version;

        /*
         * Nom de fichier par defaut
         * Ce nom du fichier doit etre suffixe par un dot et
         * par l'extention correspondante
         */
        private String m_defaultFileName;
        /**
         * @param fileVersion la version du fichier
         * @param defaultName le nom par defaut du fichier
         */
        private OutputFormat(String fileVersion, String defaultName){
            m_version = fileVersion;
            m_defaultFileName = defaultName;
        }

        public String getVersion() { return m_version; }

        /**
         * Gives "MYPversion" or "VYPversion", the root attribute that holds the file format
         * version.
         */
        public String getXmlAttributeName(){
            return name().concat("version");
        }

        public String getDefaultFileName() { return m_defaultFileName; }

        abstract public String determineProjectID(MySurveyProject project);

        abstract public String getXmlTagName();

        /**
         * The default used by MYP is the project's own parent ID. A null project gives null.
         */
        public String determineParentProjectID(MySurveyProject project)
        {
            if(project != null) { return project.getParentProjectID(); }
            else { return null; }
        }
    };

    public MySurvey_ProjectLaunchFile(File launchFile, boolean readExistingFile, boolean multiProjectOnly)
    {
        launchFile = getLaunchFileFromPath(launchFile, multiProjectOnly);
        setMySurveyLaunchFile(launchFile, readExistingFile);
    }

    /**
     * dossier contenant le fichier de lancement du projet
     */
    private Path m_pathProjectLaunch = null;

    public Path getMySurveyLaunchFilePath()
    {
        return m_pathProjectLaunch;
    }

    /**
     * fichier de lancement du projet (.myp, .vyp ou fichier site xml)
     */
    private File m_fileProjectLaunch = null;

    public File getMySurveyLaunchFile()
    {
        return m_fileProjectLaunch;
    }
    /**
     * creation du lien vers le fichier launch.myp
     * @param launchFile
     * @param readExistingFile
     */
    public void setMySurveyLaunchFile(File launchFile, boolean readExistingFile)
    {
        // A null file keeps the previous launch file. A file that does not exist is stored, but
        // its folder is not, and nothing is read.
        if(launchFile == null) return;

        m_fileProjectLaunch = launchFile;
        Path parentfolder = launchFile.toPath().getParent();
        if(launchFile.exists() && (parentfolder != null))
        {
            m_pathProjectLaunch = parentfolder;
            if(readExistingFile){ read_MySurveyPROJECTFILE_XML(); }
        }
    }

    /**
     * creation d'une copie backup du fichier launchfile
     * @return if the file is properly saved
     */
    public boolean createBackup()
    {
        boolean success = false;

        // This requires a launch file to be set, because m_fileProjectLaunch is dereferenced
        // first. It returns false when the file does not exist or the copy fails.
        String parentfolder = m_fileProjectLaunch.getParent();
        if(m_fileProjectLaunch.exists() && (parentfolder != null))
        {
            Date dt = new Date();
            String fdt = new SimpleDateFormat("yyyyMMdd_HHmmss").format(dt);

            String fname = FilenameUtils.removeExtension(m_fileProjectLaunch.getName());
            String fext = FilenameUtils.getExtension(m_fileProjectLaunch.getName());

            // The backup sits next to the launch file and keeps its base name. For "launch.myp" it
            // is "launch_yyyyMMdd_HHmmss.mypbak". Two backups within the same second overwrite
            // each other because of REPLACE_EXISTING.
            String destFileName = fname + "_" + fdt + '.' + fext + "bak";
            File destFile = new File(parentfolder + File.separator + destFileName);

            CopyOption[] options = new CopyOption[]{StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES};

            try{
                Files.copy( m_fileProjectLaunch.toPath(), destFile.toPath(), options);
                success = true;
            }
            catch (IOException e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
        return success;
    }

    /*
     * liste des variables de configuration du fichier de lancement (Project.mysurvey)
     */
    private RvConfigurationManager m_LaunchFileVariables = new RvConfigurationManager();

    public RvConfigurationManager get_LaunchVariables()
    {
        return m_LaunchFileVariables;
    }

    private RvConfigurationManager m_AddedLaunchFileVariables = new RvConfigurationManager();
    public RvConfigurationManager get_addedLaunchVariables() { return m_AddedLaunchFileVariables; }

    private final String XML_PROJECT_NAME_KEY = "name";
    private final String XML_PROJECT_KEY_KEY = "key";
    private final String XML_PROJECT_ID_KEY = "id";
    private final String XML_PROJECT_OWNER_KEY = "owner";
    private final String XML_ROOTPATH_KEY = "rootpath";
    private final String XML_PROJECT_SITE_KEY = "site";
    private final String XML_PROJECT_SITEOWNER_KEY = "siteowner";
    private final String XML_PROJECT_SITEAREA_KEY = "sitearea";
    private final String XML_PROJECT_SITEPALIER_KEY = "palier";
    private final String XML_PROJECT_PARENT_KEY_KEY = "parentkey";
    private final String XML_PROJECT_PARENT_ID_KEY = "parentid";
    private final String XML_PROJECT_DESCRIPTION_KEY = "description";
    private final String XML_PROJECT_SURVEYDATE_KEY = "surveydate";
    private final String XML_PROJECT_SURVEYORNAME_KEY = "surveyor";
    private final String XML_PROJECT_STATIONSQUANTITY_KEY = "stations";
    private final String XML_PROJECT_UHD_KEY = "panosUHD";
    private final String XML_PROJECT_CUSTOMER_KEY = "customer";
    private final String XML_PROJECT_CUSTOMERMAIL_KEY = "customermail";
    private final String XML_PROJECT_TRIPODHEIGHT = "tripodheight";
    private final String XML_PROJECT_PRODUCER_KEY = "producer";
    private final String XML_PROJECT_PRODUCERMAIL_KEY = "producermail";
    private final String XML_PROJECT_PRODUCTIONDATE_KEY = "productiondate";
    private final String XML_PROJECT_MODIFIEDBY_KEY = "modifiedby";
    private final String XML_PROJECT_MODIFIEDDATE_KEY = "modifieddate";
    private final String XML_PROJECT_ISLICENCED_KEY = "projectlic";
    private final String XML_PROJECT_ISOBFUSCATED_KEY = "obfuscated";
    private final String XML_PROJECT_VERSION_KEY = "version";
    private final String XML_PROJECT_PATH_KEY = "projectpath";
    private final String XML_PROJECT_DATAFOLDER_KEY = "datafolder";
    private final String XML_PROJECT_PATH_DEPRECATEDKEY = "path";
    private final String XML_PROJECT_ISONLOCALPATH_KEY = "islocalpath";
    private final String XML_PROJECT_CRYPTEDDATA_KEY = "secureddata";

    private final String XML_PROJECT_UPDATES_KEY = "Updates";

    // prefixe du dossier User
    private String XMLUSER_FOLDERPREFIX = "USER_";
    public String get_XMLUSER_FOLDERPREFIX() { return XMLUSER_FOLDERPREFIX; }

    public String get_XML_VALUE(String key){ return m_LaunchFileVariables.getString(key, ""); }

    // need to update to the new dataPath pattern (relative path to the DATA directory)
    private boolean XML_FILE_NEEDSTOBEUPDATED_DATAPATH = false;
    public boolean is_XML_FILE_NEEDSTOBEUPDATED_DATAPATH(){ return XML_FILE_NEEDSTOBEUPDATED_DATAPATH; }

    // need to update to add the secured data of the launch file
    private boolean XML_FILE_NEEDSTOBEUPDATED_SECUREDACCESS = false;
    public boolean is_XML_FILE_NEEDSTOBEUPDATED_SECUREDACCESS(){ return XML_FILE_NEEDSTOBEUPDATED_SECUREDACCESS; }


    // contiendra le chemin d'acces site
    private String XML_PROJECT_SITEPATH = null;
    public String get_XML_PROJECT_SITEPATH() { return XML_PROJECT_SITEPATH; }
    // le nom du dossier de donnees
    private String XML_PROJECT_DATAFOLDER = "DATA";
    public String get_XML_PROJECT_DATAFOLDER() { return XML_PROJECT_DATAFOLDER; }

    private boolean XML_PROJECT_ISONLOCALPATH = false;
    public boolean get_XML_PROJECT_ISONLOCALPATH() { return XML_PROJECT_ISONLOCALPATH; }

    private String XML_GENERATOR_VERSION = null;
    public String get_XML_GENERATOR_VERSION() { return XML_GENERATOR_VERSION; }

    private String XML_GENERATOR_DATE = null;
    public String get_XML_GENERATOR_DATE() { return XML_GENERATOR_DATE; }

    // version MySurvey ayant cree ou mis a jour le fichier
    private String XML_GENERATOR_MYSURVEYVersion = null;
    public String get_XML_GENERATOR_MYSURVEYVersion() { return XML_GENERATOR_MYSURVEYVersion; }

    private String XML_MYPversion = null;

    // default, if empty
    private String XML_PROJECT_PRODUCER_DEFAULT = "DefaultProducer";
    private String XML_PROJECT_PRODUCERMAIL_DEFAULT = "support@producer.example";

    /**
     * A missing id reads as "undefined", not as an empty string.
     */
    public String get_XML_PROJECT_ID() { return m_LaunchFileVariables.getString(XML_PROJECT_ID_KEY, "undefined"); }
    // nom du projet
    public String get_XML_PROJECT_NAME() { return m_LaunchFileVariables.getString(XML_PROJECT_NAME_KEY, ""); }
    // proprietaire du projet
    public String get_XML_PROJECT_OWNER() { return m_LaunchFileVariables.getString(XML_PROJECT_OWNER_KEY, ""); }
    // client
    public String get_XML_PROJECT_CUSTOMER() { return m_LaunchFileVariables.getString(XML_PROJECT_CUSTOMER_KEY, ""); }
    // producer, valeur par defaut si absent
    public String get_XML_PROJECT_PRODUCER() { return m_LaunchFileVariables.getString(XML_PROJECT_PRODUCER_KEY, XML_PROJECT_PRODUCER_DEFAULT);}
    // producer mail
    public String get_XML_PROJECT_PRODUCERMAIL() { return m_LaunchFileVariables.getString(XML_PROJECT_PRODUCERMAIL_KEY, XML_PROJECT_PRODUCERMAIL_DEFAULT); }
    // date of the survey
    public String get_XML_PROJECT_SURVEYDATE() { return m_LaunchFileVariables.getString(XML_PROJECT_SURVEYDATE_KEY, ""); }
    // version
    public String get_XML_PROJECT_VERSION() { return m_LaunchFileVariables.getString(XML_PROJECT_VERSION_KEY, "-1"); }
    // nombre de stations relevees durant la mission
    public String get_XML_PROJECT_STATIONSQUANTITY() { return m_LaunchFileVariables.getString(XML_PROJECT_STATIONSQUANTITY_KEY, ""); }

    public String get_XML_PROJECT_KEY() { return m_LaunchFileVariables.getString(XML_PROJECT_KEY_KEY, ""); }

    public String get_XML_PROJECT_SITE() { return m_LaunchFileVariables.getString(XML_PROJECT_SITE_KEY, ""); }

    public String get_XML_PROJECT_SITEOWNER() { return m_LaunchFileVariables.getString(XML_PROJECT_SITEOWNER_KEY, ""); }

    public String get_XML_PROJECT_SITEAREA() { return m_LaunchFileVariables.getString(XML_PROJECT_SITEAREA_KEY, ""); }

    public String get_XML_PROJECT_SITEPALIER() { return m_LaunchFileVariables.getString(XML_PROJECT_SITEPALIER_KEY, ""); }

    public String get_XML_PROJECT_PARENT_KEY() { return m_LaunchFileVariables.getString(XML_PROJECT_PARENT_KEY_KEY, ""); }
    public String get_XML_PROJECT_PARENT_ID()   {return m_LaunchFileVariables.getString(XML_PROJECT_PARENT_ID_KEY, ""); }

    public String get_XML_PROJECT_DESCRIPTION() { return m_LaunchFileVariables.getString(XML_PROJECT_DESCRIPTION_KEY, ""); }

    public String get_XML_PROJECT_SURVEYORNAME() { return m_LaunchFileVariables.getString(XML_PROJECT_SURVEYORNAME_KEY, ""); }

    public String get_XML_PROJECT_UHD() { return m_LaunchFileVariables.getString(XML_PROJECT_UHD_KEY, ""); }

    public String get_XML_PROJECT_CUSTOMERMAIL() { return m_LaunchFileVariables.getString(XML_PROJECT_CUSTOMERMAIL_KEY, ""); }

    public String get_XML_PROJECT_TRIPODHEIGHT() { return m_LaunchFileVariables.getString(XML_PROJECT_TRIPODHEIGHT, "1.7"); }

    public String get_XML_PROJECT_PRODUCTIONDATE() { return m_LaunchFileVariables.getString(XML_PROJECT_PRODUCTIONDATE_KEY, ""); }

    public String get_XML_PROJECT_MODIFIEDBY() { return m_LaunchFileVariables.getString(XML_PROJECT_MODIFIEDBY_KEY, ""); }

    public String get_XML_PROJECT_MODIFIEDDATE() { return m_LaunchFileVariables.getString(XML_PROJECT_MODIFIEDDATE_KEY, ""); }

    /**
     * Boolean.valueOf is true only for "true", ignoring case. Any other stored text reads as
     * false.
     */
    public boolean get_XML_PROJECT_ISLICENCED() { return Boolean.valueOf(m_LaunchFileVariables.getString(XML_PROJECT_ISLICENCED_KEY, "false")); }

    public boolean get_XML_PROJECT_ISOBFUSCATED() { return Boolean.valueOf(m_LaunchFileVariables.getString(XML_PROJECT_ISOBFUSCATED_KEY, "false")); }

    private String XML_PROJECT_CRYPTEDDATAVERSION = "";
    public String get_XML_PROJECT_CRYPTEDDATAVERSION() { return XML_PROJECT_CRYPTEDDATAVERSION; }
    public void set_XML_PROJECT_CRYPTEDDATAVERSION(String version) { XML_PROJECT_CRYPTEDDATAVERSION = version; }

    private String XML_PROJECT_CRYPTEDDATA = "";
    public String get_XML_PROJECT_CRYPTEDDATA() { return XML_PROJECT_CRYPTEDDATA; }
    public void set_XML_PROJECT_CRYPTEDDATA(String cryptedData) { XML_PROJECT_CRYPTEDDATA = cryptedData; }

    public String build_PROJECT_CRYPTEDDATA(LicenceVersion linktoLicence, String linktoProjectID,
                                            String linktoDomainName, String linktoLicenceFeature) {
        int licIndex = 0;
        // A null licence is stored as index 0. Otherwise the licence's own index is used.
        if(linktoLicence != null) { licIndex = linktoLicence.getIndex(); }

        set_XML_PROJECT_LINKED_LICENSEINDEX(String.valueOf(licIndex));
        set_XML_PROJECT_LINKED_PROJECTID(linktoProjectID);
        set_XML_PROJECT_LINKED_DOMAINNAME(linktoDomainName);
        set_XML_PROJECT_LINKED_LICENSEFEATURE(linktoLicenceFeature);
        // All four link fields are set before the encrypted block is rebuilt from them.
        set_XML_PROJECT_CRYPTEDDATA(build_PROJECT_CRYPTEDDATA());
        return get_XML_PROJECT_CRYPTEDDATA();
    }

    // securisation du myp : encryptage des liens vers la licence, le projet et le domaine
    // version 1
    public String build_PROJECT_CRYPTEDDATA()
    {
        // The version is set before encryption is attempted, so it is "1" even if encryption
        // fails.
        set_XML_PROJECT_CRYPTEDDATAVERSION("1");

        // new line as separator
        String clearString = "";

        clearString += "LINKTO_LICENCEINDEX::" + get_XML_PROJECT_LINKED_LICENSEINDEX() + "\n";
        clearString += "LINKTO_PROJECTID::" + get_XML_PROJECT_LINKED_PROJECTID() + "\n";
        clearString += "LINKTO_DOMAINNAME::" + get_XML_PROJECT_LINKED_DOMAINNAME() + "\n";
        clearString += "LINKTO_LICENCEFEATURE::" + get_XML_PROJECT_LINKED_LICENSEFEATURE() + "\n";

        String cryptedString = null;
        // If encryption fails, the error is only printed, and the secured data becomes null. The
        // writer then stores it as the text "null".
        try{ cryptedString = RvCryptString.encrypt(null, null, clearString); }
        catch (Exception ex) { System.err.println("erreur de cryptage : " + ex.getMessage()); }
        set_XML_PROJECT_CRYPTEDDATA(cryptedString);
        return get_XML_PROJECT_CRYPTEDDATA();
    }

    public void decrypt_PROJECT_CRYPTEDDATA()
    {
        String crypted = get_XML_PROJECT_CRYPTEDDATA();
        String decrypted = RvCryptString.decrypt(null, null, crypted);
        StringReader sr = new StringReader(decrypted);
        BufferedReader bufferedReader = new BufferedReader(sr);

        String[] tmpSplit;
        String line = "", tag, dataStr;

        try{
            while ((line = bufferedReader.readLine()) != null) {
                // Each line has the form "TAG::value". Only the text between the first and the
                // second "::" is kept, so "LINKTO_DOMAINNAME::a::b" yields "a". A line without
                // "::" gives an empty value. An empty line gives an empty tag and is logged as
                // unknown.
                tmpSplit = line.split("::");
                if (tmpSplit.length > 0) {
                    tag = tmpSplit[0];
                    // The value is trimmed but the tag is not, so a tag with surrounding spaces
                    // falls into the default branch.
                    dataStr = tmpSplit.length == 1 ? "" : tmpSplit[1].trim();
                    switch (tag) {
                        case "LINKTO_LICENCEINDEX":
                            set_XML_PROJECT_LINKED_LICENSEINDEX(dataStr);
                            break;
                        case "LINKTO_PROJECTID":
                            set_XML_PROJECT_LINKED_PROJECTID(dataStr);
                            break;
                        case "LINKTO_DOMAINNAME":
                            set_XML_PROJECT_LINKED_DOMAINNAME(dataStr);
                            break;
                        case "LINKTO_LICENCEFEATURE":
                            set_XML_PROJECT_LINKED_LICENSEFEATURE(dataStr);
                            break;
                        default:
                            Rvlog.logger.error("decrypt_PROJECT_CRYPTEDDATA - key not processed : " + tag + " = " + dataStr);
                            break;
                    }
                }
            }
            bufferedReader.close();
            bufferedReader = null;
            sr.close();
            sr = null;
        } catch (IOException e) {
            Rvlog.logger.error("decrypt_PROJECT_CRYPTEDDATA exception: " + e.getMessage());
        }
    }

    private String XML_PROJECT_LINKED_LICENSEINDEX = String.valueOf(LicenceVersion.DISCOVERPLUS.getIndex());
    public String get_XML_PROJECT_LINKED_LICENSEINDEX() { return XML_PROJECT_LINKED_LICENSEINDEX; }

    private String XML_PROJECT_LINKED_PROJECTID = "";
    public String get_XML_PROJECT_LINKED_PROJECTID() { return XML_PROJECT_LINKED_PROJECTID; }

    private String XML_PROJECT_LINKED_DOMAINNAME = "";
    public String get_XML_PROJECT_LINKED_DOMAINNAME() { return XML_PROJECT_LINKED_DOMAINNAME; }

    private String XML_PROJECT_LINKED_LICENSEFEATURE = "";
    public String get_XML_PROJECT_LINKED_LICENSEFEATURE() { return XML_PROJECT_LINKED_LICENSEFEATURE; }

    public void set_XML_PROJECT_LINKED_LICENSEINDEX(String licenseIndex) { XML_PROJECT_LINKED_LICENSEINDEX = licenseIndex; }

    public void set_XML_PROJECT_LINKED_PROJECTID(String projectID) { XML_PROJECT_LINKED_PROJECTID = projectID; }

    public void set_XML_PROJECT_LINKED_DOMAINNAME(String domainName) { XML_PROJECT_LINKED_DOMAINNAME = domainName; }

    public void set_XML_PROJECT_LINKED_LICENSEFEATURE(String licenseFeature) { XML_PROJECT_LINKED_LICENSEFEATURE = licenseFeature; }

    //------------------------------------------------------------------------------------------------------
    /**
     * retourne une reference sur le fichier XML (projet) recherche
     * @param pathToFile chemin vers le projet
     * @param filename nom du fichier
     * @return le descriptur de fichier
     */
    public static File get_XML_File(Path pathToFile, String filename)
    {
        File xmlFile = pathToFile.resolve(filename).toFile();
        return xmlFile;
    }

    /**
     * listing de tous les fichiers MYP disponibles dans un dossier
     * @param dirname
     * @return les noms des fichiers trouves
     */
    public static List<String> get_mypFilesInDir(String dirname)
    {
        List<String> pFiles = new ArrayList<>();
        File dir = new File(dirname);
        // dirname must be an existing directory, because listFiles returns null otherwise and the
        // loop would throw. Names are lower-cased before comparison, so matching is
        // case-insensitive only if the configured extension is lower case.
        for(File file : dir.listFiles())
        {
            if(file.getName().toLowerCase().endsWith(MySurveyConfiguration.getMySurveyLaunchFileExt().getDotExt()))
            {
                pFiles.add(file.getName());
            }
        }
        return pFiles;
    }

    /**
     * recherche du fichier de lancement du projet (MYP, VYP)
     * ou d'un fichier MySurvey_Site.xml
     * @param path le chemin pouvant contenir un fichier projet (.MYP, .VYP, ou .xml)
     * @return le descriptur du fichier
     */
    @Deprecated
    public static File getLaunchFileFromPath(String path)
    {
       return getLaunchFileFromPath(new File(path), false);
    }

    /**
     * recherche du fichier de lancement du projet (MYP ou VYP)
     * ou d'un fichier MySurvey_Site.xml
     *
     * @param fpath le chemin pouvant contenir un fichier projet (.MYP, .VYP, ou .xml)
     * @param multiProjectOnly ne cherche que le fichier site
     * @return le descriptur du fichier
     */
    public static File getLaunchFileFromPath(File fpath, boolean multiProjectOnly)
    {
        // null check
        if(RvUtil.isNullOrEmpty(fpath) || !fpath.exists()){ return null; }

        // std launch file prefix (ie. myproject_instance."MYP"ext
        String prefixStd = MySurveyConfiguration.getMySurveyLaunchPrefix();
        // XML site file (ie. mysurvey_site.xml)
        String filenameMulti = MySurveyConfiguration.getMySurveySiteLaunchFileNameXML();
        // launch file extension (ie. .myp)
        IRvFileExt.RvFileExt mypExtension = MySurveyConfiguration.getMySurveyLaunchFileExt();

        // the launch file
        File launchfile = null;

        // si le chemin est un dossier, recherche s'il contient un fichier .myp
        if(fpath.isDirectory())
        {
            // cherche d'abord mysurvey_site.xml
            String filename = filenameMulti;
            // The site file takes priority over the standard launch file in the same folder.
            launchfile = fpath.toPath().resolve(filename).toFile();
            if(launchfile.exists()) { return launchfile; }

            if(multiProjectOnly){
                // si en mode multiProjectOnly, c'est tout pour aujourd'hui...
                return null;
            }

            // pas de fichier mysurvey_site.xml trouve....

            filename = mypExtension.ensureAppend(prefixStd, true);
            File launchfileMYP = fpath.toPath().resolve(filename).toFile();
            // cherche maintenant le xml
            filename = RvUtilFormat.EXT_XML.ensureAppend(prefixStd, true);
            File launchfileXML = fpath.toPath().resolve(filename).toFile();

            // The .xml launch file is chosen only when it exists and the .myp file does not.
            // Otherwise the .myp file is returned even if it does not exist, so callers must check
            // exists().
            if(launchfileXML.exists() && !launchfileMYP.exists()){ return launchfileXML; }
            else { return launchfileMYP; }
        }
        else{ // si le chemin est un fichier recherche s'il possede l'extension .MYP (ou .vyp)
            String pathText = fpath.toPath().toString();
            // The site file name is matched case-insensitively and is accepted even in
            // multiProjectOnly mode. Any other file is rejected in that mode.
            if(filenameMulti.equalsIgnoreCase(fpath.getName())){ return fpath; }
            if(multiProjectOnly){ return null; }
            else{
                if(mypExtension.isFileExtension(pathText)) { return fpath; }
                else if(pathText.toLowerCase().endsWith(RvUtilFormat.EXT_XML.getDotExt())){ return fpath; }
                else { return null; }
            }
        }
    }

    /**
     * clean (reset) the file launch keys content
     * utilisee quand on reutilise l'obj
     */
    public void clear_LaunchFileVariablesKeys()
    {
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_CRYPTEDDATA_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_OWNER_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_NAME_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_ID_KEY);

        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PATH_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_DATAFOLDER_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PATH_DEPRECATEDKEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_ISONLOCALPATH_KEY);

        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_CUSTOMER_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PRODUCER_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PRODUCERMAIL_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_SURVEYDATE_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_VERSION_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_STATIONSQUANTITY_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_UPDATES_KEY);

        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_KEY_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_SITE_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_SITEOWNER_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_SITEAREA_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_SITEPALIER_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PARENT_KEY_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PARENT_ID_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_DESCRIPTION_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_SURVEYORNAME_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_UHD_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_TRIPODHEIGHT);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_CUSTOMERMAIL_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PRODUCTIONDATE_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_MODIFIEDBY_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_MODIFIEDDATE_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_ISLICENCED_KEY);
        m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_ISOBFUSCATED_KEY);

        XMLUSER_FOLDERPREFIX = "USER_";

        XML_PROJECT_SITEPATH = null;
        XML_PROJECT_DATAFOLDER = "DATA";
        XML_PROJECT_ISONLOCALPATH = false;
        XML_FILE_NEEDSTOBEUPDATED_DATAPATH = false;
        XML_FILE_NEEDSTOBEUPDATED_SECUREDACCESS = false;
        // version du logiciel ayant produit le fichier de lancement
        XML_GENERATOR_VERSION = null;
        // date de production du fichier de lancement
        XML_GENERATOR_DATE = null;
        // version MYSURVEY ayant cree ou mis a jour
        XML_GENERATOR_MYSURVEYVersion = null;

        XML_PROJECT_CRYPTEDDATA = "";
        XML_PROJECT_CRYPTEDDATAVERSION = "";
        XML_PROJECT_LINKED_LICENSEINDEX = String.valueOf(LicenceVersion.DISCOVERPLUS.getIndex());
        XML_PROJECT_LINKED_PROJECTID = "";
        XML_PROJECT_LINKED_DOMAINNAME = "";
        XML_PROJECT_LINKED_LICENSEFEATURE = "";
    }

    /**
     * lecture des donnees clees du fichier de lancement du projet Mysurvey
     * les donnees lues sont stockees dans m_LaunchFileVariables
     */
    public void read_MySurveyPROJECTFILE_XML()
    {
        Node nNode;
        NodeList nList;
        Element documentElement;

        String key = "";
        String nodeValue = "";

        try
        {
            // cleanup previous initialisation and set correct default values
            XML_PROJECT_ISONLOCALPATH = true;
            XML_FILE_NEEDSTOBEUPDATED_DATAPATH = false;
            XML_FILE_NEEDSTOBEUPDATED_SECUREDACCESS = false;

            XML_PROJECT_CRYPTEDDATA = "";


            if((m_fileProjectLaunch != null) && m_fileProjectLaunch.exists())
            {
                if(Rvlog.logger != null) { Rvlog.logger.info("Reading project launch file : " + m_fileProjectLaunch.getAbsolutePath()); }
                else { System.out.println("Reading project launch file : " + m_fileProjectLaunch.getAbsolutePath()); }

                String xmlFilePath = m_fileProjectLaunch.getParent();

                //clean (reset) the file launch keys content
                clear_LaunchFileVariablesKeys();
                //
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // no external entities nor external DTD
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(m_fileProjectLaunch);
                //
                documentElement = doc.getDocumentElement();
                //optional, but recommended
                documentElement.normalize();

                // declaration de different mode de site
                boolean isSiteMode = false;
                // The root name is compared lower-cased. "VirtualSurvey", the VYP root, and any
                // other name fall into the default branch: they are logged and then read in
                // standard mode.
                switch (documentElement.getNodeName().toLowerCase())
                {
                    case "mysurveysite":
                        isSiteMode = true;;
                        break;
                    case "mysurvey":
                        isSiteMode = false;
                        break;
                    default:
                        Rvlog.logger.error("Project file is not readable : root node unknown : " + documentElement.getNodeName());
                }

                // lecture des informations globales du fichier
                getAndCompileGlobalInfo(documentElement);

                if(isSiteMode)
                {
                    // lecture du fichier mysurvey_site
                    Rvlog.logger.info("reading project file ins SITE mode");
                    Rvlog.logger.info(m_fileProjectLaunch.toString());
                    readSiteModeProjects(doc, documentElement);
                }
                else
                {
                    // lecture de la structure XML du projet
                    Rvlog.logger.info("reading project file in STANDARD mode: " + m_fileProjectLaunch.toString());

                    //get node ist "projet"
                    nList = doc.getElementsByTagName("Project");
                    // should have only one (1) "project"
                    if(nList.getLength() == 1)
                    {
                        // get the project (should be only the first node) to compile project specific informations
                        nNode = nList.item(0);
                        getAndCompileProjectPathInfo(nNode, xmlFilePath);
                    }
                    else
                    {
                        Rvlog.logger.error("supposed to get exactly one 'Project' node");
                    }
                }

                // decryptage des donnees securisees
                if(m_LaunchFileVariables.containsConfigurationItem(XML_PROJECT_PATH_KEY))
                {
                    XML_PROJECT_CRYPTEDDATA = m_LaunchFileVariables.getString(XML_PROJECT_CRYPTEDDATA_KEY, "");
                    if(!XML_PROJECT_CRYPTEDDATA.isEmpty())
                    {
                        decrypt_PROJECT_CRYPTEDDATA();
                    }
                }
            }
            else
            {
                if(Rvlog.logger != null)
                {
                    if(m_fileProjectLaunch != null) { Rvlog.logger.error("Can't read project launch file : " + m_fileProjectLaunch.getAbsolutePath()); }
                    else {Rvlog.logger.error("Can't read null project launch file"); }
                }
                else
                {
                    if(m_fileProjectLaunch != null) { System.err.println("Can't read project launch file : " + m_fileProjectLaunch.getAbsolutePath()); }
                    else { System.err.println("Can't read null project launch file"); }
                }
            }
        }
        catch (Exception e)
        {
            if(Rvlog.logger != null)
            {
                if(m_fileProjectLaunch != null) { Rvlog.logger.error("Error while reading the xml launch file " + m_fileProjectLaunch); }
                else { Rvlog.logger.error("Error while reading an undefined xml launch file !");}
                Rvlog.logger.error("\t error took place on node "
                        + key + "=" + nodeValue);
            }
            else
            {
                if(m_fileProjectLaunch != null) { System.err.println("Error while reading the xml launch file " + m_fileProjectLaunch); }
                else { System.err.println("Error while reading an undefined xml launch file !"); }
                System.err.println("\t error took place on node "
                        + key + "=" + nodeValue);
            }
        }
    }

    /**
     * get first personalised parameters retrieved from the root
     * @param documentElement
     */
    private void getAndCompileGlobalInfo(Element documentElement)
    {
        // les informations globales du fichier peuvent etre soit dans des balise, soit dans les attributs
        // balises
        XML_GENERATOR_VERSION = "";
        NodeList nmp = documentElement.getChildNodes();
        for(int temp = 0; temp < nmp.getLength(); temp++)
        {
            Node nNode = nmp.item(temp);
            String nodeName = nNode.getNodeName();
            String nodeText = nNode.getTextContent();
            switch(nodeName){
                case "generatorversion": XML_GENERATOR_VERSION = nodeText; break;
                case "generationDate": XML_GENERATOR_DATE = nodeText; break;
                case "mySurvey_version": XML_GENERATOR_MYSURVEYVersion = nodeText; break;
            }
        }
        // attributs, seulement si pas de balise
        if(XML_GENERATOR_VERSION.equals("")) // signifie qu'on n'a pas rencontre la balise <generatorversion> attendue
        {
            String attVal = documentElement.getAttribute("generatorversion");
            if(!attVal.isEmpty()){ XML_GENERATOR_VERSION = attVal; }

            attVal = documentElement.getAttribute("generationDate");
            if(!attVal.isEmpty()){ XML_GENERATOR_DATE = attVal; }

            attVal = documentElement.getAttribute("mySurvey_version");
            if(!attVal.isEmpty()){ XML_GENERATOR_MYSURVEYVersion = attVal; }

            attVal = documentElement.getAttribute("MYPversion");
            if(!attVal.isEmpty()){ XML_MYPversion = attVal; }
        }
    }

    //<Project active="true" absolute="false" unloaded="false">
    //<name>...</name>
    //<path>...</path>
    //</Project>
    private List<RvProjectManager.ProjectInfo> m_siteModeProjects;
    private List<RvMultiCampaign> m_multiCampaigns;
    /**
     * lecture des projets du site dans le cas du fichier Mysurvey site
     * @param doc le document
     * @param documentElement l'element racine
     */
    private void readSiteModeProjects(Document doc, Element documentElement){
        // les informations du projet se trouvent apres
        boolean bIsSubProject = true;
        // Root-level elements of the site file go into the same variable store as project keys.
        // The project path step is not run in site mode, so the site path stays null and the
        // secured access flag is not raised.
        this.readProjectinfo(documentElement);
        // valeur lue sur le site ou valeur par defaut
        String rootPathStr = m_LaunchFileVariables.getString(XML_ROOTPATH_KEY, "..");
        // concatenation avec le dossier launch file
        Path rootPath = this.m_fileProjectLaunch.toPath().getParent().resolve(rootPathStr);
        // TODO check qu'il n'y a rien a recuperer dans documentElement ??
        //lecture des projets
        m_siteModeProjects = new ArrayList<>();
        this.m_multiCampaigns = new ArrayList<>();

        NodeList childNodes = documentElement.getChildNodes();

        // parcourt les noeuds du document (cad le site)
        for(int i = 0; i< childNodes.getLength(); i++){
            Node node = childNodes.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE){
                //retrieve a project description
                Element elem = (Element) childNodes.item(i);
                String elemType = elem.getNodeName();
                switch(elemType.toLowerCase()){
                    //individual project declaration
                    case "project" :
                        RvProjectManager.ProjectInfo info = getProjectInfo(elem, rootPath, bIsSubProject);
                        if(info != null) m_siteModeProjects.add(info);
                        break;
                        //multicampaign declaration. On retient les emplacements des projets concernés
                    case "multicampaign" :
                        // stocke les indices des projets dans la liste des campagnes simples
                        // pour pouvoir facilement manipuler le multiprojet
                        List<Integer> indicesLst = new ArrayList<>();
                        NodeList campaignNodes = elem.getChildNodes();
                        // on parcourt les sous noeuds de multicampaign
                        for(int j = 0; j < campaignNodes.getLength(); j++){
                            Node childNode = campaignNodes.item(j);
                            // les sous noeuds sont des projets
                            if(childNode.getNodeType() == Node.ELEMENT_NODE){
                                Element campaign = (Element) childNode;
                                info = getProjectInfo(campaign, rootPath, bIsSubProject);
                                if(info != null) {
                                    m_siteModeProjects.add(info);
                                    // on memorise l'indice de ce projet dans la liste totale des projets
                                    indicesLst.add(m_siteModeProjects.size() - 1);
                                }
                            }
                        }
                        // on n'ajoute vraiment le multiCampaign que si il contient au moins un element valide
                        if(!RvUtil.isNullOrEmpty(indicesLst)) {
                            RvMultiCampaign multiCampaign = new RvMultiCampaign(RvXmlHelper.getTextAttribute(elem, "name"), indicesLst);
                            String path = RvXmlHelper.getTextValue(elem, "path");
                            String filename = RvXmlHelper.getTextValue(elem, "filename");
                            multiCampaign.setFolderName(path);
                            multiCampaign.setFilename(filename);
                            multiCampaign.setRootPath(rootPath);
                            // liste de multi campagnes
                            this.m_multiCampaigns.add(multiCampaign);
                        }
                        break;
                    default : break;
                }
            }
        }
    }

    /**
     * obtention d'une facade des informations d'un projet
     * @param projectElem
     * @param rootPath
     * @param bIsSubProject
     * @return l'infoprojet facade
     */
    private RvProjectManager.ProjectInfo getProjectInfo(@NotNull Element projectElem, @NotNull Path rootPath, boolean bIsSubProject){
        //rejette le noeud s'il n'est pas un element
        if(projectElem.getNodeType() != Node.ELEMENT_NODE) return null;

        // nom du projet
        String projectName = RvXmlHelper.getTextAttribute(projectElem, "name");
        projectName = projectName == null ? "" : projectName;

        // drapeaux
        // est-ce le projet actif ?
        boolean isActive = RvXmlHelper.getBooleanAttribute(projectElem, "active", false);
        // est-ce un projet a charger ?
        // attention, on a la double negation. L'attribut indique si le projet est exclu du chargement
        boolean isUnloaded = RvXmlHelper.getBooleanAttribute(projectElem, "unloaded", false);

        // chemin du projet sur le disque
        NodeList pathNodes = projectElem.getElementsByTagName("path");
        // A project without a path element is rejected. When several path elements exist, only the
        // first is used, and the others are logged and ignored.
        if(pathNodes.getLength() == 0){
            Rvlog.logger.error(("!! no path element for project node ") + projectName);
            return null; // erreur dans le site
        }
        else if(pathNodes.getLength() > 1){
            //XXX : peut-etre renvoyer une exception ?
            Rvlog.logger.warn(("!! more than one path element for project node ") + projectName);
        }

        Element pathElem = (Element) pathNodes.item(0);
        Path path;
        // le chemin est-il absolu ?
        boolean isAbs = RvXmlHelper.getBooleanAttribute(projectElem, "absolute", false);
        if(isAbs)  path = Paths.get(pathElem.getTextContent());
        else path = rootPath.resolve(pathElem.getTextContent());

        // construction du supplier mysurvey project
        String projName = projectName;

        // The project is read from disk only when the supplier is called, and each call reads it
        // again. The name from the site file overrides the project's own name only when it is not
        // empty.
        Supplier<MySurveyProject> projectGetter = () -> {
            // lecture du projet a la demande
            MySurveyProject p = MySurveyProject.readProjectAt(path, true);
            p.setIsSubProject(bIsSubProject);
            if (!RvUtil.isNullOrEmpty(projName)){
                p.setName(projName);
            }
            return p;
        };

        // construction de la facade elle meme
        RvProjectManager.ProjectInfo info = new RvProjectManager.ProjectInfo(projectGetter,
                !isUnloaded, isActive);

        return info;
    }

    /**
     * acquisition et compilation des infos du projet
     * @param nNode
     * @param xmlFilePath
     */
    private void getAndCompileProjectPathInfo(Node nNode, String xmlFilePath)
    {
        Element eElement = (Element) nNode;

        // get personalized parameters
        readProjectinfo(eElement);

        //controle le chemin vers les donnees
        //projectpath, path and datafolder
        String pathinFile = null; 	// deprecated versions
        String dataFolder = "";
        // The projectpath key wins over the deprecated path key. If projectpath is present without
        // datafolder, the data folder ends up as the empty string, which replaces the "DATA"
        // default set by the clear step.
        if(m_LaunchFileVariables.containsConfigurationItem(XML_PROJECT_PATH_KEY))
        {
            pathinFile = (String) m_LaunchFileVariables.getConfigurationItem(XML_PROJECT_PATH_KEY);
            if(m_LaunchFileVariables.containsConfigurationItem(XML_PROJECT_DATAFOLDER_KEY))
            {
                dataFolder = (String) m_LaunchFileVariables.getConfigurationItem(XML_PROJECT_DATAFOLDER_KEY);
            }
        }
        else if(m_LaunchFileVariables.containsConfigurationItem(XML_PROJECT_PATH_DEPRECATEDKEY))
        {
            // ancien format : le chemin peut contenir le dossier DATA
            pathinFile = (String) m_LaunchFileVariables.getConfigurationItem(XML_PROJECT_PATH_DEPRECATEDKEY);
            // Reading the deprecated key always flags the file for rewriting in the new
            // projectpath/datafolder layout.
            XML_FILE_NEEDSTOBEUPDATED_DATAPATH = true;
            // Old files keep the data folder inside the deprecated path. For "C:\proj\DATA\" the
            // last 5 characters are dropped, giving "C:\proj\", and the trailing backslash is
            // removed below, giving "C:\proj". The data folder becomes "DATA".
            if(pathinFile.endsWith("DATA\\"))
            {
                // tous sauf les 5 derniers caracteres (pour ne garder que le 1er backslash)
                pathinFile = pathinFile.substring(0, pathinFile.length() - 5);
                dataFolder = "DATA";
            }
            else if(pathinFile.endsWith("DATA"))
            {
                // avec 4 caracteres
                pathinFile = pathinFile.substring(0, pathinFile.length() - 4);
                dataFolder = "DATA";
            }
        }

        // retire le separateur final
        if(pathinFile != null)
        {
            if(pathinFile.endsWith("\\")){ pathinFile = pathinFile.substring(0, pathinFile.length() - 1); }
        }

        String projectPath = "";
        if(RvDebug.isDevelopmentEnvironment())
        {
            // en environnement de developpement, les donnees peuvent etre localisees autre-part si specifie
            if((pathinFile == null) || !xmlFilePath.toLowerCase().endsWith("mysurvey\\bin") || pathinFile.equals(""))
            {
                projectPath = xmlFilePath;
            }
            else
            {
                projectPath = pathinFile;
            }
        }
        else
        {
            // en production, le projet est dans le dossier du fichier de lancement
            projectPath = xmlFilePath;
        }

        // c'est le chemin complet assure avec les separateurs
        File filepath = new File(projectPath);
        // A relative path is resolved against the process working directory, not against the
        // launch file folder.
        if(!filepath.isAbsolute())
        {
            projectPath = filepath.getAbsolutePath();
        }
        XML_PROJECT_SITEPATH = RvUtil.addPathSeparator(projectPath);
        System.out.println("Loading project path : " + projectPath);

        // le nom du dossier des donnees
        if(dataFolder.endsWith("\\")) { dataFolder = dataFolder.substring(0, dataFolder.length() - 1); }
        XML_PROJECT_DATAFOLDER = dataFolder;

        // sans la clef secured data, activer la demande de mise a jour du fichier de lancemment
        if(! m_LaunchFileVariables.containsConfigurationItem(XML_PROJECT_CRYPTEDDATA_KEY)) { XML_FILE_NEEDSTOBEUPDATED_SECUREDACCESS = true; }
    }

    /**
     * lecture des donnees du projet ou de celles du site
     * @param eElement
     */
    private void readProjectinfo(Element eElement)
    {
        // les cles inconnues sont conservees a part
        NodeList nodeList   = eElement.getChildNodes();

        Node node;
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                boolean addkey = true;
                String key = node.getNodeName().trim();
                // get the root key's value
                if (node.hasChildNodes())
                {
                    String nodeValue = node.getChildNodes().item(0).getTextContent().trim();
                    switch (key)
                    {
                        case XML_PROJECT_ISLICENCED_KEY:
                        case XML_PROJECT_ISOBFUSCATED_KEY:
                        case XML_PROJECT_MODIFIEDDATE_KEY:
                        case XML_PROJECT_MODIFIEDBY_KEY:
                        case XML_PROJECT_PRODUCTIONDATE_KEY:
                        case XML_PROJECT_TRIPODHEIGHT:
                        case XML_PROJECT_CUSTOMERMAIL_KEY:
                        case XML_PROJECT_UHD_KEY:
                        case XML_PROJECT_SURVEYORNAME_KEY:
                        case XML_PROJECT_DESCRIPTION_KEY:
                        case XML_PROJECT_SITEPALIER_KEY:
                        case XML_PROJECT_SITEAREA_KEY:
                        case XML_PROJECT_SITEOWNER_KEY:
                        case XML_PROJECT_SITE_KEY:
                        case XML_PROJECT_NAME_KEY:
                        case XML_PROJECT_KEY_KEY:
                        case XML_PROJECT_PRODUCER_KEY:
                        case XML_PROJECT_PRODUCERMAIL_KEY:
                        case XML_PROJECT_SURVEYDATE_KEY:
                        case XML_PROJECT_VERSION_KEY:
                        case XML_PROJECT_STATIONSQUANTITY_KEY:
                        case XML_PROJECT_OWNER_KEY:
                        case XML_PROJECT_CUSTOMER_KEY:
                        case XML_PROJECT_ISONLOCALPATH_KEY: // deprecated
                        case XML_PROJECT_DATAFOLDER_KEY:
                        case XML_PROJECT_PATH_KEY:
                        case XML_ROOTPATH_KEY:
                        case XML_PROJECT_PARENT_KEY_KEY:
                        case XML_PROJECT_PARENT_ID_KEY:
                        case XML_PROJECT_ID_KEY:
                        case XML_PROJECT_PATH_DEPRECATEDKEY: // deprecated
                        case XML_PROJECT_CRYPTEDDATA_KEY:
                            break;
                        // mise a jour <Updates>..</Updates>
                        case XML_PROJECT_UPDATES_KEY:
                            NodeList upd = node.getChildNodes();
                            for(int u = 0; u < upd.getLength(); u++) { // pour Chaque s-noeud
                                Node nupd = upd.item(u);
                                String nodeName = nupd.getNodeName();
                                String nodeText = nupd.getTextContent();
                                if(!nodeName.equals("#text")) { // on ignore les noeud texte
                                    // Update dates are stored on the shared enum constants, not on
                                    // this object. They therefore apply to every launch file
                                    // handled in the process until they are overwritten.
                                    ProjectLaunchControl.ProjectUpdateReasonEnum projectUpdate = ProjectLaunchControl.ProjectUpdateReasonEnum.fromName(nodeName);
                                    if(projectUpdate != null) { projectUpdate.setDateString(nodeText); }
                                    else if(Rvlog.logger != null){ Rvlog.logger.error("MYP file reading : unknown project update tag : " + nodeName); }
                                    else { System.err.println("MYP file reading : unknown project update tag : " + nodeName); }
                                }
                            }
                            break;
                        // Keys not listed above are kept in a separate store. The writer appends
                        // them unchanged after the known keys, so custom tags survive a read/write
                        // cycle.
                        default:
                            // cle inconnue : conservee a part
                            addkey = false;
                            m_AddedLaunchFileVariables.setConfigurationItem(key, nodeValue);

                    }
                    //
                    if(addkey) {
                        m_LaunchFileVariables.setConfigurationItem(key, nodeValue);
                    }
                }
            }
        }
    }

    /**
     * sets the update date of a feature to today
     * @param featureName the feature name for who update date must be set.
     */
    public void setUpgradefeatureDate(String featureName){
        // The date is formatted with the configuration's short date format. It is kept on the enum
        // constant and written with the next launch file.
        Calendar today = Calendar.getInstance();
        String dstr = MySurveyConfiguration.shortDateFormat.format(today.getTime());

        ProjectLaunchControl.ProjectUpdateReasonEnum projectUpdate = ProjectLaunchControl.ProjectUpdateReasonEnum.fromName(featureName);
        if(projectUpdate != null) {
            projectUpdate.setDateString(dstr);
        }
        else if(Rvlog.logger != null){
            Rvlog.logger.error("Set upgrade feature : unknown feature update tag : " + featureName);
        }
        else {
            System.err.println("Set upgrade feature : unknown feature update tag : " + featureName);
        }
    }

    /**
     * ajoute un element texte au parent
     * @param doc
     * @param parentElement
     * @param key
     * @param value
     * @return false si la cle ou la valeur est nulle
     */
    private boolean addElementToXML(Document doc, Element parentElement, String key, String value){
        // Null keys or values are skipped, so the element is missing from the file instead of
        // holding the text "null".
        if(key == null || value == null){
            Rvlog.logger.error("Cannot write " + key + "::" + value + " pair to xml");
            return false;
        }
        Element newElement = doc.createElement(key);
        newElement.appendChild(doc.createTextNode(value));
        parentElement.appendChild(newElement);
        return true;
    }


    /**
     * ecriture du projet au format XML (.myp ou .vyp)
     */
    public boolean writeMySurveyProjectLaunchFile(MySurveyProject project, File fileLaunch, OutputFormat format)
    {
        if(project == null || fileLaunch == null || format == null) return false;

        // creation du backup si le fichier existe deja
        if(fileLaunch.exists())
        {
            File f = RvUtilFile.ensureBackupExists(fileLaunch, true);
            if(f == null){
                Rvlog.logger.error("Could not create backup file of " + fileLaunch + ". Aborting");
                return false;
            }
        }
        // S'assure que le fichier est vide de tout contenu
        if(!RvUtilFile.ensureEmptyFile(fileLaunch)) return false;

        StreamResult result = null;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            // root elements
            Document doc = docBuilder.newDocument();
            Element xmlApplicationContext = doc.createElement(format.getXmlTagName());
            doc.appendChild(xmlApplicationContext);
            xmlApplicationContext.setAttribute("generatorversion", project.getGENERATOR_VERSION());
            xmlApplicationContext.setAttribute("generationDate", RvUtilDate.getDateTimeString(project.getProductionDate(), "dd/MM/yyyy"));
            xmlApplicationContext.setAttribute("mySurvey_version", MySurvey_versionInfo.getMySurveyVersion());
            // version du format de fichier
            xmlApplicationContext.setAttribute(format.getXmlAttributeName(), format.getVersion());

            // project element
            Element xmlProject = doc.createElement("Project");
            xmlApplicationContext.appendChild(xmlProject);

            //determine project ID
            String projectID = format.determineProjectID(project);
            String parentProjectID = format.determineParentProjectID(project);

            // A VYP file needs the ID of the project it is derived from. Without it, writing is
            // aborted.
            if(RvUtil.isNullOrEmpty(parentProjectID) && format == OutputFormat.VYP){
                String errorMsg = "VYP creation abort. Parent project id undefined ! ";
                if(Rvlog.logger != null) {
                    Rvlog.logger.error(errorMsg);
                }
                else {
                    System.err.println(errorMsg);
                }
                return false;
            }

            // projectid, parent project id
            xmlProject.setAttribute("id", projectID);
            addElementToXML(doc, xmlProject, "id", projectID);
            // Null values are not written; addElementToXML logs and skips them. On the next read
            // the getter defaults then apply, for example "undefined" for the id.
            addElementToXML(doc, xmlProject, "parentid", parentProjectID);
            // project infos
            addElementToXML(doc, xmlProject, "owner", project.getProjectOwner());
            addElementToXML(doc, xmlProject, "name", project.getName());
            addElementToXML(doc, xmlProject, "projectpath", project.getPathAsString());
            addElementToXML(doc, xmlProject, "datafolder", project.getDataFolderName());
            addElementToXML(doc, xmlProject, "customer", project.getCustomer());
            addElementToXML(doc, xmlProject, "producer", project.getProducer());
            addElementToXML(doc, xmlProject, "producermail", project.getProducerMail());
            addElementToXML(doc, xmlProject, "surveydate", project.getSurveyDate());
            addElementToXML(doc, xmlProject, "stations", Objects.toString(project.getStations()));
            // site info
            addElementToXML(doc, xmlProject, "site", project.getSitename());
            addElementToXML(doc, xmlProject, "siteowner", project.getSiteowner());
            addElementToXML(doc, xmlProject, "sitearea", project.getSiteAreaName());
            addElementToXML(doc, xmlProject, "palier", project.getSitePalier());
            // project info
            addElementToXML(doc, xmlProject, "description", project.getDescription());
            addElementToXML(doc, xmlProject, "surveyor", project.getSurveyorName());
            addElementToXML(doc, xmlProject, "panosUHD", Objects.toString(project.getCountUHD()));
            addElementToXML(doc, xmlProject, "customermail", project.getCustomerMail());
            addElementToXML(doc, xmlProject, "productiondate", RvUtilDate.getDateTimeString(project.getProductionDate(), "dd/MM/yyyy"));
            addElementToXML(doc, xmlProject, "modifiedby", project.getModifiedOrigin());
            addElementToXML(doc, xmlProject, "modifieddate", RvUtilDate.getDateTimeString(project.getDateModified(),
                    // format date,
                    "yyyy-MM-dd HH:mm:ss"));
            addElementToXML(doc, xmlProject, "projectlic", String.valueOf(project.isSecureWithLicence()));
            addElementToXML(doc, xmlProject, "obfuscated", String.valueOf(project.isObfuscated()));

            // write nodes that are not known with proper tags
            for(Object addedkey : m_AddedLaunchFileVariables.getKeys()){
                String item = m_AddedLaunchFileVariables.getString(addedkey, "");
                Element xmlProjectAddedkey = doc.createElement(addedkey.toString());
                xmlProjectAddedkey.appendChild(doc.createTextNode(item));
                xmlProject.appendChild(xmlProjectAddedkey);
            }

            // Secured data is always written, even when empty, so a rewritten file no longer
            // requests the secured access update.
            Element xmlProjectSecuredData = doc.createElement("secureddata");
            xmlProjectSecuredData.setAttribute("version", get_XML_PROJECT_CRYPTEDDATAVERSION());
            xmlProjectSecuredData.appendChild(doc.createTextNode(String.valueOf(get_XML_PROJECT_CRYPTEDDATA())));
            xmlProject.appendChild(xmlProjectSecuredData);

            // add update list : only the updates that have a date are written
            Element xmlProjectUpdates = doc.createElement(XML_PROJECT_UPDATES_KEY);
            xmlProject.appendChild(xmlProjectUpdates);

            String nodeName;
            String nodeText;
            // Only updates with a date are written. The dates come from the shared enum constants
            // and therefore include any set by setUpgradefeatureDate.
            for(ProjectLaunchControl.ProjectUpdateReasonEnum projectUpdate : ProjectLaunchControl.ProjectUpdateReasonEnum.values()){
                nodeName = projectUpdate.getName();
                nodeText = projectUpdate.getDateString();

                if(nodeText != null) {
                    Element updateElement = doc.createElement(nodeName);
                    updateElement.appendChild(doc.createTextNode(nodeText));
                    xmlProjectUpdates.appendChild(updateElement);
                }
            }

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "6");
            DOMSource source = new DOMSource(doc);

            result = new StreamResult(fileLaunch);

            transformer.transform(source, result);
            return true;

        } catch (ParserConfigurationException | TransformerException e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
        finally {
            // makes sure that the stream is closed
            if(result != null){
                if(result.getOutputStream() != null) {
                    try{result.getOutputStream().close();}
                    catch (Exception e){Rvlog.logger.error(Rvlog.toString(e));}
                }
            }
        }
        // error handling
        RvUtilFile.restoreFromBackup(fileLaunch);
        return false;
    }

    /**
     * acces aux informations deduites de la lecture du fichier de projet
     * @return la liste des facades de projets lues dans le fichier mysurvey site,
     * null si le fichier lu n'est pas un mysurvey site
     */
    public List<RvProjectManager.ProjectInfo> getSiteProjects(){return m_siteModeProjects;}
    public List<RvMultiCampaign> getMultiCampaigns(){return m_multiCampaigns;}
}
