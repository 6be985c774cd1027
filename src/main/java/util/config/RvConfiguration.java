/*
 * Keeps the application's system settings in one string key/value store (m_cmSystem), seeded from
 * the defaults of the Key enum, then overlaid by "::"-delimited configuration files, and turns the
 * <VAR> and %VAR% placeholders in those values into usable paths. Most settings are read and
 * written through get_/set_ pairs that all pass through setSystemConfigurationItem, which enforces
 * the read-only flags created by a leading '+'. Per-user preferences held in static fields (mouse,
 * language, OpenCL device, draw params, key bindings) are saved and restored through the
 * ILineWriter/ILineParser objects built here. Project-level user settings go to a file in the
 * computed user folder, and 3D display parameters are exchanged with RvAppState through an XML
 * "configuration" element. Building an instance makes it the one getcurrent() returns and seeds
 * the defaults. initialize_ApplicationPaths then sets APPLICATION_PATH, which the PROGRAMDATA and
 * color settings lookups depend on.
 */
package util.config;

import app.appstate.RvAppState;
import app.de.RvTransiantDataManager;
import app.de.RvTransientData;
import app.project.RvProject;
import app.project.RvProjectManager;

import database.RvDatabaseHelper;

import demolition.RvDemoManager;
import demolition.RvOCLDrawParams;

import input.InputBinding;

import io.project.IRvProject;
import io.util.RvUtilFormat;
import io.xml.RvXmlHelper;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvColorSettings;
import settings.RvGraphicalSettings;

import tuples.Col3f;

import util.HyperPath;
import util.RvDebug;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.ILineParser;
import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.units.RvUtilUnits;

import view.gen.CameraManipulator;
import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorPlanar;
import view.gen.ManipulatorStatic;

public class RvConfiguration {
	private static final String	FALSE						= "false";
	private static final String	TRUE						= "true";
	private static final String	DEFNAME_DOCUMENTFOLDER	= "DOCUMENTS";
	private static final String DEFNAME_SHAREFOLDER = "SHARES";
	private static final String DEFNAME_EXPORTFOLDER = "EXPORTS";
	private static final String DEFNAME_ANNOTATIONFOLDER = "ANNOTATIONS";
	private static final String	DEFNAME_MODELFOLDER	= "MODELES3D";
	/**
	 * Built during class initialization, so its constructor runs while the static fields declared
	 * further down (readOnlySuffix, the mouse settings, PathSystemVariables, ReservedVariables,
	 * s_bindings) have not yet been assigned. Because the constructor stores itself in
	 * s_currentConfiguration, which has no initializer of its own, this instance stays the current
	 * configuration until another one is constructed.
	 */
	private static final RvConfiguration	NULL_CONFIG						= new RvConfiguration();
	/**
	 * Kept for the callers that still read it; the help file names and the user config file name
	 * carry the product name as separate constants.
	 */
	@Deprecated
	public static String SoftwareName = "MYSURVEY"; //nom du logiciel
	/**
	 * One file name serves two files: the per-computer file under the OS user settings folder
	 * (writeUserConfig, loadAppdataConfig) and the per-project file in the computed user folder
	 * (writeProjectUserConfig, loadProjectUserConfigFile).
	 */
	public final static String	COMPUTER_USER_CONFIG_FILENAME	= "MySurvey.conf";
	private static String computerUser_langage = "";
	/**
	 * Held as a Date and exchanged as text in the dd.MM.yyyy form of getLicenseDateFormat; null
	 * means that no agreement has been read.
	 */
	private static Date s_computerUser_licenseAgreed = null; //dernière licence MySurvey acceptée par l'utilisateur

	/**
	 * These user preferences are static, so every RvConfiguration instance shares them.
	 * writeUserConfigLines omits the numeric ones while they are zero, and readUserConfigLine or
	 * parseLineProjectLevel set them back.
	 */
	private static String s_computerUserOCLDevice = "";
	private static RvConfiguration	s_currentConfiguration;
	private static String s_currentLookAndFeelName = "";
	private static int user_iconSize = 0;
	private static MouseRotationType s_mouseRotationMode = MouseRotationType.MANUAL;
	private static int	s_mouseRotationSpeed = 5;
	private static int	s_mouseRotationSpeedIn3D = -5;
	private static int	s_mouseZoomSpeed	= 5;
	private static int	s_mouseZoomSpeedIn3D	= 5;
	private static boolean	s_mouseZoomControlInvert = false;
	private static boolean	s_mouseZoomControlInvertIn3D = false;
	private static float s_fHeightHuman = 1.75f;
	/**
	 * Looked up in the PROGRAMDATA folder by checkifResetUserconfiguration and compared by
	 * modification time with the user's configuration file.
	 */
	private final static String RESET_USER_CONFIGURATION_FILENAME = "resetUserConfig.conf";
	private boolean m_resetUserConfiguration = false;

	public final static String	SYSTEM_CONFIG_FILENAME			= "system.conf";
	public final static String	ADMIN_CONFIG_FILENAME			= "admin.conf";
	public final static String	PRIVATE_SYSTEM_CONFIG_FILENAME	= "systemprivate.conf";
	/**
	 * The read-only flag of key K is itself an entry in m_cmSystem, named K followed by this
	 * suffix and holding "true"; isSystemKeyReadOnly reads that entry and the private setter
	 * writes it.
	 */
	private static String readOnlySuffix = "#READONLY";
	public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd-MM-yyyy");

	public boolean isResetUserConfiguration() {
		return m_resetUserConfiguration;
	}
	
	public void setResetUserConfiguration(boolean resetUserConfiguration) {
		m_resetUserConfiguration = resetUserConfiguration;
	}
	/**
	 * Records the path of each parsed system file under the keys "1", "2", … in the order the
	 * files were parsed; logloadedConfiguration lists them.
	 */
	protected RvMetadataSet	m_systemConfigFiles	= new RvMetadataSet();
	/**
	 * Values are mostly Strings, but a value can be an ArrayList, and later String assignments to
	 * the same key are then appended to that list instead of replacing it.
	 */
	protected RvConfigurationManager m_cmSystem = new RvConfigurationManager();

	public final String HELPSYSTEM_ShortcutHelpFile	= "Help/MySurvey_Shortcuts";
	public final String HELPSYSTEM_ShortcutHelpFile_ext	= "pdf";
	public final String HELPSYSTEM_HelpFile	= "Help/MySurvey_Guide";
	public final String HELPSYSTEM_HelpFile_ext	= "pdf";

	public static final IRvFileExt mySurveyObjectFilesExtension_compressed	=RvUtilFormat.EXT_MSZ;

	// variables d'environnement système qui désignent des chemins
	public static final List<String> PathSystemVariables = Arrays.asList(new String[]{"ALLUSERSPROFILE", "APPDATA",
			"HOMEPATH", "HOMEDRIVE", "LOCALAPPDATA", "ProgramData", "ProgramFiles", "ProgramFiles(x86)", "PUBLIC",
			"SystemDrive", "SystemRoot", "USERPROFILE"});
	// variables système qui ne peuvent pas être redéfinies par un fichier de configuration
	public static final List<String> ReservedVariables = Arrays.asList(new String[]{Key.APPLICATION_PATH.name(),
			"PROJECT_PATH", "PROJECT_NAME", "PROJECT_UUID", Key.HOSTUSER_HOMEPATH.name(), Key.HOSTUSER_NAME.name(),
			Key.HOSTCOMPUTER_NAME.name(), Key.HOSTCOMPUTER_DOMAIN.name()});


	/**
	 * Each constant names a system setting and carries a default string that may contain <VAR> or
	 * %VAR% placeholders; these stay unresolved in the store and are resolved each time a getter
	 * reads them. Constants declared without an argument default to "". The default is mutable
	 * because initializeSystemVariables computes the host-related ones at run time.
	 */
	static public enum Key {
		loadSharedDataOnLaunch("false"), // Si activé, les points du dossier SHARE sont automatiquement chargés
		loadlastUserApplicationState("true"), // Si activé, le dernier état de l'hmi est automatiquement chargé
		CopylinksIntoSHAREFOLDER("false"), // Lorsqu'un utilisateur importe un lien, ce dernier est réémis dans le dossier SHARES
		CopylinksIntoDOCUMENTSPATH("false"),
		WARN_USERFOLDER_EXIST("false"), // Emet un warning s'il n'y a pas de dossier utilisateur dans le répertoire de travail du site
		PROMPT_FORLICENCE("true"), // A chaque lancement du logiciel, un message s'affiche pour inviter l'utilisateur à lire la licence
		PROMPT_FORNEWPROJECTLAUNCH("true"), // Lors d'une ouverture/création de projet une fenêtre demande le nom du projet
		PROMPT_FORLANGUAGE("true"), // Si activé, lors du lancement du logiciel une fenêtre demande la langue
		ALLOW_SHAREASUSER_CHANGE("true"), // lorsqu'un point commun (SHARE) est émis, il peut être "nommé" par l'utilisateur. S'il n'est pas émis, le nom est forcé
									// dans la clé SHAREASUSER (si définie) ou sinon au nom de l'utilisateur du système d'exploitation
		SHAREASUSER("<USER_NAME>"), // lorsqu'un point commun (SHARE) est émis, il portera ce nom si READONLY est activé
		SHAREFOLDERLOAD_PATH("<PROJECT_PATH>\\SHARES"),
		SHAREFOLDER_PATH("<PROJECT_PATH>\\SHARES"), // le dossier de destination (export) des points découpés
		MODELFOLDER_PATH("<APPLICATION_PATH>\\MODELES3D"), // dossier des maquettes
		MACRO_EXPORT_EXE,
		MACRO_EXPORT_PATH(""),
		ANNOTATIONFOLDER_PATH( "<APPLICATION_PATH>\\ANNOTATIONS"),
		EXPORTFOLDER_PATH( "<USER_PATH>\\EXPORTS"),
		ALLOW_USERNAMECHANGE("true"),
		USER_PATH_SUFFIX_NOTINPROJECT("<PROJECT_NAME>\\<USER_NAME>"),
		USER_PATH_SUFFIX_INPROJECT("USERDATA\\<USER_NAME>"),
		USER_DOCUMENTSPATH("<USER_PATH>\\DOCUMENTS"),
		LOOKANDFEELNAME( "Métalique"),
		USER_UUID,
		USER_PATH,
		USER_NAME,

		SITE_LOCAL_AREA_STRUCTURE( "SiteLocalAreaStructure"),
		SITE_STRUCTURE( "Site_Structure"),
		

		APPLICATION_SHORTCUT_PATH("%UserProfile%\\Desktop"), 
		CREATE_APPLICATION_SHORTCUT("true"),
		APPLICATION_FILENAME(""), 

		APPLICATION_ACCESSLOG_PATH("<APPLICATION_PATH>\\LOGS"),
		HOSTUSERSUFFIX( ""),
		APPLICATION_PATH,  // Emplacement du dossier où se situe l'application MYSURVEY
		
		USER_BASEPATH ("<PROJECT_PATH>"),	//base path for user data is PROJECT_PATH by default
		HOSTUSER_HOMEPATH(""),
		HOSTCOMPUTER_DOMAIN(""), 
		HOSTCOMPUTER_DNSDOMAIN(""), 
		SAVEDUSER_APPLICATIONPATH( ""), 
		SAVEDUSER_APPLICATIONFILENAME( ""), 
		HOSTUSER_SETTINGPATH("%APPDATA%"),
		HOSTUSER_NAME( ""),
		HOSTCOMPUTER_NAME( ""),
		USE_3D_FOR_SITEVIEW( "false"),	//si positionné à true, on utilise une vue 3D pour afficher les sites
		USE_JAVAFX_COLORPICKER("false"),
		LAST_MYSURVEYAPPLICATIONPATH, // chemin source de mysurvey à lancer
		CONDITIONAL_START_ONLY_IF_EXIST, // chemin vers un fichier servant de trigger si le logiciel doit continuer ou non
		CONDITIONAL_NOTALLOWED_TEXT, // texte à afficher dans la boîte de dialogue si le fichier trigger n'existe pas
		CONDITIONAL_NOTALLOWED_TITLE, // titre de la boîte de dialogue si le fichier trigger n'existe pas
		AUTOSAVE_TO_DATABASE(String.valueOf(RvDatabaseHelper.SETTING_AUTOSAVE)),
		SAVE_ON_NAVIGATION("true"), // si l'autosave est activée, indique si l'on doit déclencher une sauvegarde lors de la navigation
		ALLOW_UNPACK_SUBASSEMBLY("true"),
		TOUCH_PANEL_MODE("false");

		/**
		 * One value per enum constant for the whole JVM, so a setDefault call affects every
		 * configuration instance.
		 */
		private String			m_sDefaultValue;

		Key(String sDefaultValue) {
			setDefault(sDefaultValue);
		}

		Key() {
			this( "");
		}
		public String getDefaultValue() {
			return m_sDefaultValue;
		}
		public void setDefault(String sDefaultValue) {
			m_sDefaultValue = sDefaultValue;
		}

		/**
		 * Returns the constant name, so a Key can be concatenated or passed as a store key and
		 * yields the same text as name().
		 */
		@Override
		public String toString() {
			return name();
		}
	}

	/**
	 * Retourne la configuration MYSURVEY courante.
	 * @return configuration courante, ou une configuration par défaut si aucune n'a été créée.
	 */
	public static RvConfiguration getcurrent() {
		// Returns the most recently constructed instance; the fallback only applies while nothing
		// has been assigned yet.
		return s_currentConfiguration!=null ? s_currentConfiguration : NULL_CONFIG;
	}

	public static String getCurrentLookAndFeel() {
		return s_currentLookAndFeelName;
	}
	public static void setCurrentLookAndFeel(String currentLookAndFeel) {
		s_currentLookAndFeelName = currentLookAndFeel;
	}
	
	/**
	 * True only when the companion "#READONLY" entry holds text that Boolean.valueOf accepts as
	 * true (any case); a missing entry means writable.
	 */
	public boolean isSystemKeyReadOnly(String key) {
		boolean result = false;
		String text = (String)m_cmSystem.getConfigurationItem(key+ readOnlySuffix);
		if(text!=null && Boolean.valueOf(text)) {
			result = true;
		}
		return result;
	}
	public RvConfigurationManager manager() {
		return m_cmSystem;
	}
	public Object getSystemConfigurationItem(Object key) {
			return m_cmSystem.getConfigurationItem(key);
	}

	public void setSystemConfigurationItem(Object key, Object item) {
		setSystemConfigurationItem( key, item, false);
	}

	/**
	 * Order of checks: null key or item is rejected; a read-only key keeps its value unless
	 * readingPrivateConf is set; an existing list value receives the item; otherwise a leading '+'
	 * on the item flags the key and is stripped before storing. Example: with KEY flagged and
	 * holding "A", assigning "B" logs a warning and keeps "A", while assigning "A" again does
	 * nothing silently.
	 */
	private void setSystemConfigurationItem(Object key, Object item, boolean readingPrivateConf) {
		if(key!=null && item!=null){
			if(!readingPrivateConf && isSystemKeyReadOnly(key.toString())) { 
				String existingkeyValue = get_ConfigurationItem(m_cmSystem, key.toString(),false);
				if(!existingkeyValue.equals(item.toString())) {
					if(Rvlog.logger!=null) {
						Rvlog.logger.error("Warning: the configuration key '"+key.toString()+"' is set as read-only and can't be overwritten with '" +item.toString() + "'");
					} else {
						System.err.println("Warning: the configuration key '"+key.toString()+"' is set as read-only and can't be overwritten with '" +item.toString() + "'");
					}
				}
			} else {
				Object valueBefore = m_cmSystem.getConfigurationItem(key);
				// Appending ends the call, so a '+' at the start of a list element is stored as is
				// and does not flag the key. Example: a stored list [x] assigned "y" becomes [x,
				// y].
				if( valueBefore instanceof ArrayList && item instanceof String ){
					try {
						List<?> list =(ArrayList<?>) valueBefore;
						((ArrayList<String>)list).add((String) item);
					} catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
					return;
				}
				//if the item starts with '+', it means it is READ-ONLY
				if(item.toString().startsWith("+")) {
					// The flag is written before the value. This class never removes it, so from
					// then on only systemprivate.conf can change the key. Example: "+D:\Data"
					// flags KEY and stores "D:\Data".
					m_cmSystem.setConfigurationItem(key+this.readOnlySuffix,"true");
					item = item.toString().substring(1, item.toString().length());
				}
				m_cmSystem.setConfigurationItem(key, item);
			}
		} else {
			// Logged and ignored, so the previous value stays; a null key or item is never stored.
			Rvlog.logger.error("Try set system configuration item with key or item null !");
		}
	}

	/**
	 * DISABLED has no parameters and yields null. For other types, when nothing has been stored,
	 * each call creates a new default object that is not kept, so changes to it are lost unless
	 * they are passed to setDrawParams.
	 */
	public RvOCLDrawParams getDrawParams(RvDemoManager.OctreeProjectionType type)
	{
		if ( type == RvDemoManager.OctreeProjectionType.DISABLED) {
			return null;
		}
		RvOCLDrawParams params = m_hDrawParams.get( type);
		if ( params == null) {
			Rvlog.logger.debug("Creating default DrawParams for "+type);
			params = new RvOCLDrawParams( type);
		}
		return params;
	}

	/**
	 * Stored under the type reported by the params object, replacing any earlier entry for that
	 * type.
	 */
	public void setDrawParams( RvOCLDrawParams params)
	{
		m_hDrawParams.put( params.getType(), params);
	}

	private Map<RvDemoManager.OctreeProjectionType,RvOCLDrawParams> m_hDrawParams = new EnumMap<>(
					RvDemoManager.OctreeProjectionType.class);
	/**
	 * writeUserConfigLinesCloud reads this object, while reading the POINTCLOUD_ lines in
	 * readConfigLineCloud updates RvAppState instead.
	 */
	private CloudVisParams m_paramsCloudVis = new CloudVisParams();
	public CloudVisParams getCloudVisParams()
	{
		return m_paramsCloudVis;
	}


	/** Nom de la classe qui a fait l'appel du log, mais pour lequel ont veut garder trace, si c'est utilisé par une autre classe*/
	public String senderClassName = "undefined";


	/**
	 * Every new instance replaces the current configuration and seeds all Key defaults into its
	 * own store.
	 */
	public RvConfiguration() {
		s_currentConfiguration = this;
		initializeSystemVariables();
	}

	/** 
	 * initialise toutes les clés 'système' avec leur valeur par défaut
	 * */
	public void initializeSystemVariables() {
		// The host getters run first: they read the still-empty store, fall back to the
		// environment and store what they find, and their results become the defaults of their
		// keys. The loop then writes every default through the public setter, so a key already
		// flagged read-only keeps its value, and a default beginning with '+' flags its key.
		Key.MACRO_EXPORT_PATH.setDefault("");
		Key.APPLICATION_FILENAME.setDefault("");
		Key.HOSTUSERSUFFIX.setDefault(get_HOSTUSERSUFFIX());
		Key.HOSTCOMPUTER_DOMAIN.setDefault(get_HOSTCOMPUTER_DOMAIN());
		Key.HOSTUSER_HOMEPATH.setDefault(get_HOSTUSER_HOMEPATH());
		Key.HOSTCOMPUTER_DNSDOMAIN.setDefault(get_HOSTCOMPUTER_DNSDOMAIN());
		Key.HOSTUSER_NAME.setDefault(get_HOSTUSER_NAME());
		Key.HOSTCOMPUTER_NAME.setDefault(get_HOSTCOMPUTER_NAME());

		for (Key key : Key.values()) {
			setSystemConfigurationItem( key.name(), key.getDefaultValue());
		}
	}
	
	/**
	 * The code source of sender is the jar, or a class folder. Outside development the
	 * application path is the folder containing the jar, or the class folder. APPLICATION_PATH is set
	 * last because it also reloads the color settings from PROGRAMDATA.
	 */
	public void initialize_ApplicationPaths(Class sender) {
		// Outside development, LAUNCH_PATH is the working directory with a trailing separator.
		// Example: a jar at /opt/app/tool.jar gives APPLICATION_PATH "/opt/app/" and
		// APPLICATIONFILENAME "tool.jar", while a class folder is a directory and is kept as the
		// application path itself.
		String LaunchPath = RvUtil.addPathSeparator( System.getProperty("user.dir"));
		URI exeURI = null;
		try {
			exeURI = sender.getProtectionDomain().getCodeSource().getLocation().toURI();
		} catch (URISyntaxException e) {Rvlog.logger.debug(Rvlog.toString(e));}//should never be thrown
		File launchedExecutableFile = Paths.get(exeURI).toFile();
		Path applicationPath = launchedExecutableFile.toPath().toAbsolutePath();
		String fname =  applicationPath.getFileName().toString() ;
		if(RvDebug.isDevelopmentEnvironment()) {
			LaunchPath = applicationPath.toString();
			fname = "DevEnvironment launch";
		} else if (launchedExecutableFile.isFile()) {
			applicationPath=applicationPath.getParent();
		}

		set_APPLICATIONFILENAME( fname);	
	
		set_LAUNCHPATH(LaunchPath);
		RvConfiguration.this.set_APPLICATION_PATH(applicationPath.toString());
	}
	
	public void addUserDefinedVariableFromXML_LaunchFile(RvConfigurationManager userVariables) {
		// Every key is copied as a String through the same read-only check as a file entry, so a
		// '+' value flags its key. Unlike parseConfigFile, this loop does not check
		// ReservedVariables.
		for (Object s: userVariables.getKeys()) {
			String item = userVariables.getString(s, "");
			setSystemConfigurationItem(s, item,false);
			Rvlog.logger.info("added custom variable from XML launch file : "+s+" = "+item);
		}

	}

	private static RvColorSettings appColorSettings = null;
	private static RvColorSettings projectColorSettings = null;

	/**
	 * Project colors win when they are set; otherwise the colors loaded by updateColorSettings are
	 * returned, and the result is null if neither has been loaded.
	 */
	public static RvColorSettings GetColorSettings(){
		if(projectColorSettings!=null){
			return projectColorSettings;
		}
		return appColorSettings;
	};

	/**
	 * Lists the parsed files in load order, then every store entry sorted by key, including the
	 * "#READONLY" flag entries.
	 */
	public void logloadedConfiguration() {
		Rvlog.logger.info("********************************************");
		Rvlog.logger.info("System settings were loaded from the files :");
		for (Object s : m_systemConfigFiles.getKeys()) {
			Rvlog.logger.info(String.format(" > file #%s : %s", s, m_systemConfigFiles.getMetadata((String)s)));
		}
		Rvlog.logger.info("*********************************");
		Rvlog.logger.info("System settings :");
		List<String> list = m_cmSystem.getsortedKeyList();
		for (Object s : list) {
			Rvlog.logger.info(String.format(" > %s :: %s", s, m_cmSystem.getConfigurationItem(s)));
		}
		Rvlog.logger.info("");
		Rvlog.logger.info("********************************");

	}

	/**
	 * analyse le fichier de configuration fourni.
	 */
	public boolean loadSystemConfigFile(Path pathtoFolder, String configfileName) {
		// Resolves the file name against the folder and delegates.
		return loadSystemConfigFile(pathtoFolder.resolve(configfileName));
	}

	/**
	 * analyse le fichier de configuration fourni.
	 */
	public boolean loadSystemConfigFile(Path path) {
		// Returns false when the file is missing or parsing failed. USE_JAVAFX_COLORPICKER is
		// copied into RvAppState in every case, so the flag reflects the store after each call
		// even without a file.
		File f = path.toFile();
		boolean fileExist = f.exists();
		String configFileName = f.getName();
		if(configFileName.equals(SYSTEM_CONFIG_FILENAME)) {
			if(fileExist) {
				System.out.println("Loading General Application System configuration file : " +f);
			} else {
				System.out.println("General Application System configuration file not found : " +f);
			}
		}

		boolean fileloaded = false;
		if(fileExist)
			fileloaded = parseConfigFile(f, configFileName);
		String testboolString = m_cmSystem.getString("USE_JAVAFX_COLORPICKER", FALSE);
		RvAppState.useJavaFxColorPicker=Boolean.parseBoolean(testboolString);
		return fileloaded;
	}

	/**
	 * Reads lines of the form KEY::value; blank lines and lines starting with '*' are skipped.
	 * Keys are compared untrimmed and values are trimmed. A key prefixed with '+' may be new
	 * without a warning; it does not flag the key read-only, only a '+' on the value does. An
	 * exception stops the file at the failing line, keeps the keys already set, shows an error
	 * dialog and returns false.
	 */
	protected boolean parseConfigFile(@NotNull final File f, String configFileName) {
		boolean readingPrivateConf = false;
		if(configFileName.equals(PRIVATE_SYSTEM_CONFIG_FILENAME)) {
			// Only this file bypasses the read-only check, so it can override keys that earlier
			// files flagged.
			System.out.println("!! loading private System configuration file (overriding previous system settings) : " +f);
			readingPrivateConf = true;
		}
		// The next file number is the count of files already recorded plus one: after system.conf
		// and admin.conf, the next file is recorded as "3".
		String lstr = String.valueOf(m_systemConfigFiles.getKeys().length+1);
		m_systemConfigFiles.addMetadata(lstr, f.toPath().toAbsolutePath().toString());
		String line = null;
		int linenumber = 0;
		try {
			try (BufferedReader bufferedReader = new BufferedReader(new FileReader(f))) {
				while ((line = bufferedReader.readLine()) != null) {
					linenumber++;
					line = line.trim();
					//ignore comments out lines
					if (line.isEmpty() || line.startsWith("*")) {
						continue;
					}	
					// split drops trailing empty parts, so "A::" gives one part and "A::b::c"
					// keeps "b" as the value and loses "c".
					String[] tmpSplit = line.split(RvConfiguration.DELIM_KEY_VAL);
					// A line made only of delimiters, such as "::", splits into zero parts and is
					// skipped here.
					if(tmpSplit.length<=0) continue;
					String tag = tmpSplit[0];					
					String dataStr;
					// A key without a value is kept and stored as an empty string, which clears
					// its default.
					if(tmpSplit.length==1)
					{
						dataStr = "";//pour autoriser à laisser une variable vide
					} else
						dataStr = tmpSplit[1].trim();

					if(tag.startsWith("+")) {
						tag = tag.substring(1, tag.length());
					} else { //pas de + pour la donnée, c'était donc attendu
						if(tag.equals("WARN_SHAREFOLDERS_MISSING"))
							System.out.println();
						// An unknown key without '+' is only reported in the log; it is still
						// stored below.
						if(m_cmSystem.containsConfigurationItem(tag)==false) {
							showUnreadLineError(f, line,false);
						}
					}
					// Reserved keys are skipped after the unknown-key check, so a reserved name
					// that is absent from the store may log both messages.
					if(ReservedVariables.contains(tag)) {
						if(Rvlog.logger!=null) { 
							Rvlog.logger.error("Warning: the configuration key '"+tag+"' is a system variable and can't be overwritten with '" +dataStr + "'");
						}
						continue;
					}
					setSystemConfigurationItem( tag, dataStr,readingPrivateConf);
				}
				
			}
		}
		catch (Exception ex) {
			final String msg = RvTranslation.getString( "Errors.ttc.configFile1") + f + "\n" + " on line #" + linenumber + " (" + line + ")";
			final String title = RvTranslation.getString("Errors.ttc.ErrorTitle1");
			RvAppState current = RvAppState.getCurrent();
			// With an application frame, the dialog is attached to it. Without one, the message
			// goes to stderr and a parentless dialog is shown just below, so the user always sees
			// a dialog.
			if(current!=null) {
				JOptionPane.showMessageDialog( current.getApplicationFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
			} else { 
				System.err.println(msg);
			}
			if(current==null)
				JOptionPane.showMessageDialog( null, msg, title, JOptionPane.ERROR_MESSAGE);

			if(Rvlog.logger!=null) {
				Rvlog.logger.error("Error while reading the file : " +f + " on line #" + linenumber + " (" + line+ ")");
				Rvlog.logger.error(Rvlog.toString(ex));
			}
			return false;
		}
		return true;
	}

	public boolean writeUserConfig() {

		// The target is <HOSTUSER_SETTINGPATH>/MySurvey/MySurvey.conf, the same file
		// loadAppdataConfig reads.
		File file = get_OS_USER_APPLICATION_DATAPATH().resolve(COMPUTER_USER_CONFIG_FILENAME).toFile();
		return createUserConfigWriter().writeConfigFile(file);

	}
	
	/**
	 * Writes the KEY::value lines handled back by readUserConfigLine. The draw params write their
	 * own lines directly to the PrintWriter rather than through lineWriter.
	 */
	public void writeUserConfigLines(ILineWriter lineWriter, PrintWriter p) {
		String userlanguage;
		// Ecrit les caractéristiques du logiciel au format texte

		if(RvDebug.isDevelopmentEnvironment()){
			// In development, the SAVEDUSER values read from the file are written back unchanged
			// instead of the running location, so the stored application path survives development
			// runs.
			lineWriter.writeLine( p, Key.APPLICATION_PATH.name(), get_SAVEDUSER_APPLICATIONPATH());
			lineWriter.writeLine( p, Key.APPLICATION_FILENAME.name(), get_SAVEDUSER_APPLICATIONFILENAME());
		} else {
			lineWriter.writeLine( p, Key.APPLICATION_PATH.name(), this.get_APPLICATION_PATH());
			lineWriter.writeLine( p, Key.APPLICATION_FILENAME.name(), get_APPLICATIONFILENAME());
		}

		
		lineWriter.writeLine( p, "APPDISP_LAF", get_LOOKANDFEELNAME());
		// Zero means unset, so the line is left out and the next load keeps the initial value of
		// the field.
		if(user_iconSize!=0)
			lineWriter.writeLine( p, "APP_ICON_SIZE", Integer.toString(get_USERICONSIZE()));
		
		// Raccourcis clavier
		for (InputBinding b : this.getBindingsAll()) {
			// Each binding formats its own line; readUserConfigLine and parseLineProjectLevel
			// offer unmatched lines back to the bindings.
			lineWriter.writeLine(p, b.writeLine());
		}
		
		
		if(this.s_mouseRotationMode!=null) {
			lineWriter.writeLine( p, "MOUSE_ROTATION_IN_PANEL_MODE", get_MOUSEROTATIONMODE().toString());
		}
		if(s_mouseRotationSpeed!=0)
			lineWriter.writeLine( p, "MOUSE_ROTATION_DIRECTION_SPEED", Integer.toString(get_MOUSEROTATIONSPEED()));
		if(s_mouseZoomSpeed!=0)
			lineWriter.writeLine( p, "MOUSE_ZOOM_SPEED", Integer.toString(get_MOUSEZOOMSPEED()));
		lineWriter.writeLine( p, "MOUSE_ZOOM_CONTROL_INVERT", Boolean.toString(get_MOUSEZOOMCONTROLINVERT()));
		
		if(this.s_mouseRotationSpeedIn3D!=0)
			lineWriter.writeLine( p, "MOUSE_ROTATION_DIRECTION_SPEED_IN_3D", Integer.toString(get_MOUSEROTATIONSPEEDIN3D()));
		if(s_mouseZoomSpeedIn3D!=0)
			lineWriter.writeLine( p, "MOUSE_ZOOM_SPEED_IN_3D", Integer.toString(get_MOUSEZOOMSPEEDIN3D()));
		if(s_fHeightHuman!=0)
			lineWriter.writeLine( p, "HEIGHT_HUMAN_METERS", Float.toString(this.getHeightHuman()));
		// The linear speed lives in ManipulatorStatic; a zero value is not written.
		if(get_LINEARSPEED3D()!=0)
			lineWriter.writeLine( p, "LINEAR_SPEED_3D", Double.toString(get_LINEARSPEED3D()));
		lineWriter.writeLine( p, "MOUSE_ZOOM_CONTROL_INVERT_IN_3D", Boolean.toString(get_MOUSEZOOMCONTROLINVERTIN3D()));
		lineWriter.writeLine( p, "SETTING_SHOW_3D_FOV_ON_PLAN", Boolean.toString(RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN));
		lineWriter.writeLine( p, "SETTING_MESH_PRECISE_DISTANCE", Boolean.toString(RvGraphicalSettings.SETTING_MESH_PRECISE_DISTANCE));
		lineWriter.writeLine( p, "AUTOCOMPUTE_PRECISE_BEST_LOCATOR", Boolean.toString(RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR));

		// Appareil OpenCl choisi
		lineWriter.writeLine( p, "APP_OCL_DEVICE", getUSEROCLDEVICE());
		// DrawParams for octrees
		getDrawParams(RvDemoManager.OctreeProjectionType.DEMO_PATCH).serialize(p);
		// getDrawParams returns a default object for each non-DISABLED type when none is stored,
		// so these three serializations always produce output.
		getDrawParams(RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN).serialize(p);
		
		getDrawParams(RvDemoManager.OctreeProjectionType.VIRTUAL).serialize(p);

		userlanguage = this.get_USERLANGUAGE();
		lineWriter.writeLine( p, "FULLSCREENMODESTATE", Integer.toString(this.getFULLSCREENMODESTATE()));

		//dernière langue de l'utilisateur
		if( userlanguage==null || userlanguage.equals(""))
		{
			// An empty language is only reported; the LANGUAGE line below is still written, with
			// an empty value.
			String sErrorMessage="erreur dans la sauvegarde de la configuration : la langue choisie n'est pas définie !";
			if ( Rvlog.logger != null) {
				Rvlog.logger.error( sErrorMessage);
			}
			else {
				System.err.println( sErrorMessage);
			}
		}
		lineWriter.writeLine( p, "LANGUAGE", get_USERLANGUAGE());

		// date de la licence acceptée par l'utilisateur
		lineWriter.writeLine( p, "LICENSE_AGREEMENT", get_LICENSEAGREEMENT());

		// The license date is written as dd.MM.yyyy, or as an empty value when no agreement was
		// recorded.
		lineWriter.writeLine( p, "CONTACT_EMAIL_SUPPORT", getContactEmailSupport());
	}


	/**
	 * Retourne le format des dates de licence MySurvey (sans heure).
	 * @return SimpleDateFormat (dd.MM.yyyy) à utiliser pour les dates de licence.
	 */
	public static SimpleDateFormat getLicenseDateFormat() {
		// A new formatter on every call, so no formatter instance is shared between threads.
		return new SimpleDateFormat("dd.MM.yyyy");
	}
	public static Date parseLicAgreementDate(Path licenseAgreementFile) {
		// Takes the first ten characters of the file name and turns '-' into '.', so a name
		// beginning with "dd-MM-yyyy" is parsed as dd.MM.yyyy. A name shorter than ten characters
		// makes substring throw, which is not caught here; a ParseException returns null.
		String dateStr = licenseAgreementFile.getFileName().toString().substring(0, 10).replace("-", ".");
		
		Date date = null;
		try {
			date = getLicenseDateFormat().parse(dateStr);
		} catch (ParseException e) {
			Rvlog.logger.error("Error during license date parsing");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return date;
	}
	/**
	 * Empty when no agreement is recorded, which writeUserConfigLines writes as an empty value.
	 */
	public String get_LICENSEAGREEMENT() {
		if(s_computerUser_licenseAgreed==null) {
			return "";
		}
		return getLicenseDateFormat().format(s_computerUser_licenseAgreed);
	}
	public void set_LICENSEAGREEMENT(String dataStr) {
		try {
			// Unparsable or empty text leaves the previous date in place, so an empty
			// LICENSE_AGREEMENT line read back keeps the field null.
			s_computerUser_licenseAgreed = getLicenseDateFormat().parse(dataStr);
		} catch (ParseException e) {
			Rvlog.logger.debug("No license agreement acceptation was found");
		}
	}
	

	/**
	 * Helper method to handle unreadable lines. The method logs a warning and,
	 * if requested, shows an error dialog.
	 * 
	 * @param line
	 *            The offending line, <code>null</code> for unknown.
	 */
	private void showUnreadLineError(File file, String line,boolean popup) {
		// Called only with popup false in this class, so it just logs the unprocessed line, to
		// stderr when no logger exists.
		String msg = RvTranslation.getString( "Errors.ttc.configFile1") + file.toString() + "\n" + RvTranslation.getString( "Errors.ttc.configFile2") + line;
		String title = RvTranslation.getString( "Errors.ttc.ErrorTitle1");
		RvAppState current = RvAppState.getCurrent();
		if(popup) {
			JFrame applicationFrame = null;
			if(current!=null) {
				applicationFrame = current.getApplicationFrame();
			}
			JOptionPane.showMessageDialog( applicationFrame, msg, title, JOptionPane.ERROR_MESSAGE);
		}
		String string = "Configuration line not processed : "  + line;
		if(Rvlog.logger!=null) {
			Rvlog.logger.warn( string);
		} else {
			System.err.println( string);
		}

		
	}


	/**
	 * Builds the parser for the per-computer user file: key and value are separated by "::", lists
	 * by ",", and lines starting with "#" are comments. Each line is tried by readUserConfigLine,
	 * then unit settings, then camera settings, then the point cloud lines; the first handler
	 * returning true wins, and false means no handler took the line.
	 */
	public ILineParser createUserConfigParser() {
		ILineParser parser = new ILineParser(){

			@Override
			public String getDelimKeyVal() {
				return DELIM_KEY_VAL;
			}
			@Override
			public String getDelimVals() {
				return ",";
			}

			@Override
			public String getComment() {
				return COMMENT;
			}

			@Override
			public boolean parseLine(List<String> vParams) {
				if( readUserConfigLine(vParams))
					return true;
				if(RvUtilUnits.readConfigLine(vParams)){
					return true;
				}
				if( CameraManipulator.readConfigLine(vParams))
					return true;
				return readConfigLineCloud(vParams);
			}};
		return parser;
	}

	/**
	 * Writes this class's lines, then the unit lines, then the point cloud lines, in the same
	 * order the parser tries its handlers.
	 */
	public ILineWriter createUserConfigWriter() {
	ILineWriter lineWriter = new ILineWriter(){

		@Override
		public String getDelimKeyVal() {
			return DELIM_KEY_VAL;
		}
		
		@Override
		public void writeLines(PrintWriter pw) {
			writeUserConfigLines(this, pw);
			RvUtilUnits.writeUserConfigLines(this, pw);
			writeUserConfigLinesCloud( this, pw);
		}
	};
	return lineWriter;	
	}


	/**
	 * Applies each value to RvAppState without firing change events. POINTCLOUD_ENHANCE is an
	 * integer percentage: "150" sets a size factor of 1.5. A number that does not parse throws to
	 * the caller.
	 */
	public boolean readConfigLineCloud( List<String> params)
	{
		RvAppState as = RvAppState.getCurrent();
		boolean bFireEvent = false;
		switch( params.get( 0))
		{
			case "POINTCLOUD_BUDGET":
				as.setPointCloudMaxDisplayedMillions( Integer.parseInt( params.get( 1)), bFireEvent);
				break;
			case "POINTCLOUD_ENHANCE":
				as.setPointCloudPointSizeHR( (float) Integer.parseInt( params.get( 1)) / 100f, bFireEvent);
				break;
			case "POINTCLOUD_DEGRADE":
				as.setPointCloudDegradeMode( Integer.parseInt( params.get( 1)), bFireEvent);
				break;
			case "POINTCLOUD_COLORBG":
				as.setBackgroundColorView3D( RvUtilParsing.parseColor( params.get( 1)), bFireEvent);
				break;
			default:
				return false;
		}

		// Once any point cloud line is read, readConfigXML skips the four legacy XML values, so
		// the user file must be parsed before the XML for these values to take precedence.
		m_bIgnoreLegacyVisualParams = true;
		return true;
	}


	public void writeUserConfigLinesCloud( ILineWriter lineWriter, PrintWriter p)
	{
		// The header line starts with the same "#" marker the user parser reports as its comment
		// sign.
		p.println( "## User's point cloud visual performance ##");
		lineWriter.writeLine( p, "POINTCLOUD_BUDGET", Integer.toString( m_paramsCloudVis.getBudget()));
		lineWriter.writeLine( p, "POINTCLOUD_ENHANCE", Integer.toString( m_paramsCloudVis.getSizeEnhance()));
		// The degrade mode is written as "1" or "0", the integers readConfigLineCloud passes back
		// to setPointCloudDegradeMode.
		lineWriter.writeLine( p, "POINTCLOUD_DEGRADE", m_paramsCloudVis.isDoDegrade() ? "1" : "0");
		lineWriter.writeLine( p, "POINTCLOUD_COLORBG", RvUtilParsing.writeColor( m_paramsCloudVis.getColorBG()));
	}


	public boolean readUserConfigLine(List<String> params) {
		// Expects at least a key and a value in params; the value is read before any key is
		// matched.
		String dataStr = params.get(1);
		try {
			
			// valueOf throws for names that are not Key constants, and the catch branch handles
			// them. Of the Key names, only the two application keys are handled here and both go
			// to the SAVEDUSER entries, so the live APPLICATION_PATH is never replaced from this
			// file.
			Key key = Key.valueOf(params.get(0));
			switch (key) {
			case APPLICATION_FILENAME:
				set_SAVEDUSER_APPLICATIONFILENAME( dataStr);
				break;
			case APPLICATION_PATH:
				set_SAVEDUSER_APPLICATIONPATH( dataStr);
				break;
			default:return false;
			}
		} catch (Exception notfound) { // la clé n'est pas une Key : autres paramètres
			// Number or enum parse errors in this branch are not caught and propagate to the
			// caller.
			switch (params.get(0)) {
			case "APPDISP_LAF": set_LOOKANDFEELNAME(dataStr);break;
			case "LANGUAGE": set_USERLANGUAGE(dataStr);break;
			case "FULLSCREENMODESTATE": setFULLSCREENMODESTATE( Integer.parseInt( dataStr));break;
			case "LINEAR_SPEED_3D": set_LINEARSPEED3D(Double.parseDouble(dataStr));break;
			case "APP_OCL_DEVICE": setUSEROCLDEVICE(dataStr);break;
			case "APP_ICON_SIZE": set_USERICONSIZE(Integer.parseInt(dataStr));break;
			case "MOUSE_ROTATION_IN_PANEL_MODE": set_MOUSEROTATIONMODE(MouseRotationType.valueOf(dataStr));break;
			case "MOUSE_ROTATION_DIRECTION_SPEED": set_MOUSEROTATIONSPEED(Integer.parseInt(dataStr));break;
			case "MOUSE_ZOOM_SPEED": set_MOUSEZOOMSPEED(Integer.parseInt(dataStr));break;
			case "MOUSE_ZOOM_CONTROL_INVERT": set_MOUSEZOOMCONTROLINVERT(Boolean.parseBoolean(dataStr));break;
			case "MOUSE_ROTATION_DIRECTION_SPEED_IN_3D": set_MOUSEROTATIONSPEEDIN3D(Integer.parseInt(dataStr));break;
			case "MOUSE_ZOOM_SPEED_IN_3D": set_MOUSEZOOMSPEEDIN3D(Integer.parseInt(dataStr));break;
			case "MOUSE_ZOOM_CONTROL_INVERT_IN_3D": set_MOUSEZOOMCONTROLINVERTIN3D(Boolean.parseBoolean(dataStr));break;
			case "HEIGHT_HUMAN_METERS": setHeightHuman(Float.parseFloat(dataStr));break;
			case "APP_OCL_DP_DEMO_PATCH": setDrawParams( new RvOCLDrawParams( RvDemoManager.OctreeProjectionType.DEMO_PATCH, dataStr));break;
			case "APP_OCL_DP_DEMO_HQ_FLATTEN": setDrawParams( new RvOCLDrawParams( RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN, dataStr));break;
			case "APP_OCL_DP_VIRTUAL": setDrawParams( new RvOCLDrawParams( RvDemoManager.OctreeProjectionType.VIRTUAL, dataStr));break;
			case "Last_APPLICATION_PATH":break;//ignore
			case "LICENSE_AGREEMENT":set_LICENSEAGREEMENT(dataStr);break;
			// HOSTNAME is written into the project user file by writeProjectUserConfig and is
			// accepted here without effect.
			case "HOSTNAME":break;//ignore
			case "CONTACT_EMAIL_SUPPORT":this.setContactEmailSupport(dataStr);break;
			default:
				// Any other name is offered to each key binding in list order; the first binding
				// that accepts the line ends the search.
				for (InputBinding b : getBindingsAll()) {
					if(b.parseLine(params)) 
						return true;
				}
				return false;//est géré ailleurs
			}
		}
		return true;
	}

	private String m_contactEmailSupport = "";

	public void setContactEmailSupport(String dataStr) {
		m_contactEmailSupport = dataStr;
		
	}
	public String getContactEmailSupport() {
		return m_contactEmailSupport;
		
	}

	public void writeProjectUserConfig(IRvProject project) {
		// The file is in the computed user folder and is read back by loadProjectUserConfigFile.
		// The path keys are written raw, placeholders included, while USER_NAME, SHAREASUSER and
		// USER_UUID are written resolved. A missing folder makes the writer fail, and the
		// IOException is only logged at debug level.
		Path userPath = get_COMPUTED_USER_PATH(project,false);
		File file = userPath.resolve(COMPUTER_USER_CONFIG_FILENAME).toFile();
		try (PrintWriter outFileprinter = new PrintWriter(new FileWriter(file))) {
			outFileprinter.println("HOSTNAME" + DELIM_KEY_VAL + get_HOSTCOMPUTER_NAME());
			outFileprinter.println(Key.USER_UUID.name() + DELIM_KEY_VAL + get_USER_UUID());
			outFileprinter.println(Key.USER_DOCUMENTSPATH.name() + DELIM_KEY_VAL
					+ get_ConfigurationItem(m_cmSystem, Key.USER_DOCUMENTSPATH.name()));
			outFileprinter.println(Key.USER_NAME.name() + DELIM_KEY_VAL + get_USER_NAME());
			outFileprinter.println(Key.USER_PATH.name() + DELIM_KEY_VAL
					+ get_ConfigurationItem(m_cmSystem, Key.USER_PATH.name()));
			outFileprinter.println(Key.ANNOTATIONFOLDER_PATH.name() + DELIM_KEY_VAL
					+ get_ConfigurationItem(m_cmSystem, Key.ANNOTATIONFOLDER_PATH.name()));
			outFileprinter.println("ANNOTATIONICONSIZE" + DELIM_KEY_VAL + this.get_ANNOTATIONICONSIZE());
			outFileprinter.println(Key.SHAREASUSER.name() + DELIM_KEY_VAL + get_SHAREASUSER());
			outFileprinter.println(Key.SHAREFOLDER_PATH.name() + DELIM_KEY_VAL
					+ get_ConfigurationItem(m_cmSystem, Key.SHAREFOLDER_PATH.name()));
			outFileprinter.println(Key.SHAREFOLDERLOAD_PATH.name() + DELIM_KEY_VAL
					+ get_ConfigurationItem(m_cmSystem, Key.SHAREFOLDERLOAD_PATH.name()));
			outFileprinter.println(Key.EXPORTFOLDER_PATH.name() + DELIM_KEY_VAL
			+ get_ConfigurationItem(m_cmSystem, Key.EXPORTFOLDER_PATH.name()));
			outFileprinter.println("APP_LastErrlogfile" + DELIM_KEY_VAL + get_APP_LastErrlogfile());
			outFileprinter.println(
					Key.CopylinksIntoDOCUMENTSPATH.name() + DELIM_KEY_VAL + get_CopylinksIntoDOCUMENTSPATH());
			outFileprinter.println(
					Key.CopylinksIntoSHAREFOLDER.name() + DELIM_KEY_VAL + get_CopylinksIntoSHAREFOLDER());

			outFileprinter.println(
					Key.loadlastUserApplicationState.name() + DELIM_KEY_VAL + get_loadlastUserApplicationState());
			outFileprinter.println(
					Key.loadSharedDataOnLaunch.name() + DELIM_KEY_VAL + get_loadSharedDataOnLaunch());

		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	public boolean writeXML( Element parentElem) {
		Element appstateElem = RvXmlHelper.appendChildWithNodeName( parentElem, "appstate");

		// The "appstate" element is already attached when this returns false, so a failed write
		// leaves an empty element in the parent.
		if(!RvProjectManager.getCurrent().writeIDDEToXML( appstateElem)){
			return false;
		}

		return writeConfigXML( appstateElem);
	}

	public void readXML( Element xml_parentElem) {
		// Only the "configuration" child of "appstate" is read.
		Element el = RvXmlHelper.getFirstChild( xml_parentElem, "appstate");
		if(el==null){
			return;
		}
		Rvlog.logger.warn( "Lecture de app.xml : ===> ON NE LIT PAS LES INFOS SITE");
		
		readConfigXML( el);
	}

	public void readConfigXML( Element xml_parentElem) {
		// Each element is optional: a missing one leaves the current RvAppState value, except
		// pointCloudBasisColor, which falls back to white. Number format errors are not caught.
		Element xml_config = RvXmlHelper.getFirstChild( xml_parentElem, "configuration");
		if(xml_config==null){
			
			return;
		}
		String text;
		RvAppState as = RvAppState.getCurrent();

		text = RvXmlHelper.getTextValue(xml_config,"itemSelectedVertexTransparency");
		if (text != null) {
			as.setItemSelectedVertexTransparency_DUM(Double.parseDouble(text.trim()));
		}

		text = RvXmlHelper.getTextValue(xml_config,"itemMaterialShininessDefault");
		if (text != null) {
			as.setItemMaterialShininessDefault_DUM(Double.parseDouble(text.trim()));
		}

		text = RvXmlHelper.getTextValue(xml_config,"itemDisplayDistanceThreshold");
		if (text != null) {
			as.setItemDisplayDistanceThreshold((Double.parseDouble(text.trim())), false);
		}

		text = RvXmlHelper.getTextValue(xml_config,"stationDisplayDistanceThreshold");
		if (text != null) {
			as.setStationDisplayDistanceThreshold((Double.parseDouble(text.trim())), false);
		}

		text = RvXmlHelper.getTextValue(xml_config,"cursor3DColorCursor");
		if (text != null) {
			// Colors are three numbers separated by single spaces, e.g. "1.0 0.5 0.0"; a leading
			// space or fewer than three numbers makes the parsing throw.
			String []tmpSplit = text.split(" ");
			as.setCursor3DColorCursor_DUM(new Col3f((float)Double.parseDouble(tmpSplit[0]),
					(float)Double.parseDouble(tmpSplit[1]), (float)Double.parseDouble(tmpSplit[2])));
		}

		text = RvXmlHelper.getTextValue(xml_config,"cursor3DColorRay");
		if (text != null) {
			String []tmpSplit = text.split(" ");
			as.setCursor3DColorRay_DUM(new Col3f((float)Double.parseDouble(tmpSplit[0]),
					(float)Double.parseDouble(tmpSplit[1]), (float)Double.parseDouble(tmpSplit[2])));
		}

		text = RvXmlHelper.getTextValue(xml_config,"cursor3DShininessCursor");
		if (text != null) {
			as.setCursor3DShininessCursor_DUM(Double.parseDouble(text.trim()));
		}

		text = RvXmlHelper.getTextValue(xml_config,"cursor3DTransparencyCursor");
		if (text != null) {
			as.setCursor3DTransparencyCursor_DUM(Double.parseDouble(text.trim()));
		}

		text = RvXmlHelper.getTextValue(xml_config,"cursor3DRadiusCursor");
		if (text != null) {
			as.setCursor3DRadiusCursor_DUM((Double.parseDouble(text.trim())));
		}

		text = RvXmlHelper.getTextValue(xml_config,"cursor3DLineSizeRay");
		if (text != null) {
			as.setCursor3DLineSizeRay_DUM((Double.parseDouble(text.trim())));
		}

		text = RvXmlHelper.getTextValue(xml_config,"navigationSphereColor");
		if (text != null) {
			String []tmpSplit = text.split(" ");
			as.setNavigationSphereColor_DUM(new Col3f((float)Double.parseDouble(tmpSplit[0]),
					(float)Double.parseDouble(tmpSplit[1]), (float)Double.parseDouble(tmpSplit[2])));
		}

		text = RvXmlHelper.getTextValue(xml_config,"navigationSphereTransparency");
		if (text != null) {
			as.setNavigationSphereTransparency_DUM(Double.parseDouble(text.trim()));
		}

		text = RvXmlHelper.getTextValue(xml_config,"navigationSphereRadius");
		if (text != null) {
			as.setNavigationSphereRadius_DUM(Double.parseDouble(text.trim()));
		}

		text = RvXmlHelper.getTextValue(xml_config,"navigationSphereShininess");
		if (text != null) {
			as.setNavigationSphereShininess_DUM(Double.parseDouble(text.trim()));
		}

		text = RvXmlHelper.getTextValue(xml_config,"navigationTriedreColorAxisX");
		if (text != null) {
			String []tmpSplit = text.split(" ");
			as.setNavigationTriedreColorAxisX_DUM(new Col3f((float)Double.parseDouble(tmpSplit[0]),
					(float)Double.parseDouble(tmpSplit[1]), (float)Double.parseDouble(tmpSplit[2])));
		}

		text = RvXmlHelper.getTextValue(xml_config,"navigationTriedreColorAxisY");
		if (text != null) {
			String []tmpSplit = text.split(" ");
			as.setNavigationTriedreColorAxisY_DUM(new Col3f((float)Double.parseDouble(tmpSplit[0]),
					(float)Double.parseDouble(tmpSplit[1]), (float)Double.parseDouble(tmpSplit[2])));
		}

		text = RvXmlHelper.getTextValue(xml_config,"navigationTriedreColorAxisZ");
		if (text != null) {
			String []tmpSplit = text.split(" ");
			as.setNavigationTriedreColorAxisZ_DUM(new Col3f((float)Double.parseDouble(tmpSplit[0]),
					(float)Double.parseDouble(tmpSplit[1]), (float)Double.parseDouble(tmpSplit[2])));
		}

		text = RvXmlHelper.getTextValue(xml_config,"navigationTriedreAxisLength");
		if (text != null) {
			as.setNavigationTriedreAxisLength_DUM(Double.parseDouble(text.trim()));
		}

		text = RvXmlHelper.getTextValue(xml_config,"navigationTriedreLineSize");
		if (text != null) {
			as.setNavigationTriedreLineSize_DUM(Double.parseDouble(text.trim()));
		}

		// These four values are skipped once the user file has supplied point cloud lines.
		// writeConfigXML does not write them, so they come only from older XML files.
		if( !isIgnoreLegacyVisualParams())
		{
			text = RvXmlHelper.getTextValue(xml_config,"backgroundColorView3D");
			if (text != null) {
				String []tmpSplit = text.split(" ");
				// java.awt.Color's float constructor requires each component between 0 and 1 and
				// throws outside that range.
				as.setBackgroundColorView3D(
						new Color(
								(float)Double.parseDouble(tmpSplit[0]),
								(float)Double.parseDouble(tmpSplit[1]),
								(float)Double.parseDouble(tmpSplit[2])),true);
			}

			text = RvXmlHelper.getTextValue(xml_config,"pointCloudPointSizeHR");
			if (text != null) {
				as.setPointCloudPointSizeHR(Float.parseFloat(text.trim()), false);
			}

			text = RvXmlHelper.getTextValue(xml_config,"pointCloudMaxDisplayedMillions");
			if (text != null) {
				as.setPointCloudMaxDisplayedMillions(Double.parseDouble(text.trim()), true);
			}

			text = RvXmlHelper.getTextValue(xml_config,"pointCloudDegradeMode");
			if (text != null) {
				as.setPointCloudDegradeMode(Integer.parseInt(text.trim()), true);
			}
		}

		text = RvXmlHelper.getTextValue(xml_config,"fovMaxView3D");
		if (text != null) {
			as.setFovMaxView3D(Double.parseDouble(text.trim()), false);
		}

		text = RvXmlHelper.getTextValue(xml_config,"fovMinView3D");
		if (text != null) {
			as.setFovMinView3D(Double.parseDouble(text.trim()), false);
		}

		text = RvXmlHelper.getTextValue(xml_config,"pointCloudPointSizeMR");
		if (text != null) {
			as.setPointCloudPointSizeMR(Double.parseDouble(text.trim()), false);
		}

		text = RvXmlHelper.getTextValue(xml_config,"pointCloudPointSizeLR");
		if (text != null) {
			as.setPointCloudPointSizeLR(Double.parseDouble(text.trim()), false);
		}

		text = RvXmlHelper.getTextValue(xml_config,"pointCloudAntialiasing");
		if (text != null) {
			as.setPointCloudAntialiasing(Integer.parseInt(text.trim()), false);
		}

		text = RvXmlHelper.getTextValue(xml_config,"pointCloudBasisColor");
		if (text != null) {
			String []tmpSplit = text.split(" ");
			as.setPointCloudBasisColor(new Col3f((float)Double.parseDouble(tmpSplit[0]),
					(float)Double.parseDouble(tmpSplit[1]), (float)Double.parseDouble(tmpSplit[2])), false);
		} else {
			as.setPointCloudBasisColor(new Col3f(1.0f, 1.0f, 1.0f), false);
		}

		text = RvXmlHelper.getTextValue(xml_config,"pointCloudGammaCorrection");
		if (text != null) {
			as.setPointCloudGammaCorrection(Double.parseDouble(text.trim()), false);
		}

		text = RvXmlHelper.getTextValue(xml_config,"annotationSize");
		if (text != null) {
			as.setAnnotationSizeIn3D(Double.parseDouble(text.trim()), false);
		}

		text = RvXmlHelper.getTextValue(xml_config,"stationSize");
		if (text != null) {
			as.setStationSizeIn3D(Double.parseDouble(text.trim()), false);
		}

		text = RvXmlHelper.getTextValue(xml_config,"pointCloudItemTANquality");
		if (text != null) {
			as.setPointCloudTanQualityRatio(Double.parseDouble(text.trim()), true);
		}

		text = RvXmlHelper.getTextValue(xml_config,"MouseZoomDirectionSpeedInPanel");
		if (text != null) {
			as.setMouseZoomDirectionSpeedInPanel(Integer.parseInt(text.trim()));
		}

		text = RvXmlHelper.getTextValue(xml_config,"MouseZoomDirectionSpeedInPanel3D");
		if (text != null) {
			as.setMouseZoomDirectionSpeedInPanel3D(Integer.parseInt(text.trim()));
		}

		text = RvXmlHelper.getTextValue(xml_config,"setUseTrashBin");
		if(text != null)
		{
			as.setUseTrashBin(Boolean.parseBoolean(text.trim()));
		}

		text = RvXmlHelper.getTextValue(xml_config,"setEmptyTrashBinOnExit");
		if(text != null) {
			as.setEmptyTrashBinOnExit(Boolean.parseBoolean(text.trim()));
		}

	}

	public boolean writeConfigXML( Element xml_parentElem)
	{
		// Copies values from the RvAppState configuration manager into the child elements that
		// readConfigXML reads. Each item must already be stored with the type it is cast to
		// (Double, Integer, Col3f or Boolean); a missing or differently typed item throws.
		Document doc = xml_parentElem.getOwnerDocument();
		// The "configuration" element is attached before the null check, so with no application
		// state an empty element remains and false is returned.
		Element xml_config = RvXmlHelper.appendChildWithNodeName( xml_parentElem, "configuration");

		RvAppState as = RvAppState.getCurrent();
		if ( as == null) {
			return false;
		}

		Element xml_el;

		RvConfigurationManager configManager = as.configurationManager();
		Object val=null;
		double valDbl;
		int valInt;
		Col3f col3f;
		String text;

		xml_el = RvXmlHelper.appendChildWithNodeName(xml_config, "itemSelectedVertexTransparency");
		val = configManager.getConfigurationItem("ITEM SELECTED VERTEX TRANSPARENCY");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));

		xml_el = doc.createElement("itemMaterialShininessDefault");
		val = configManager.getConfigurationItem("ITEM MATERIAL SHININESS DEFAULT");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("itemDisplayDistanceThreshold");
		val = configManager.getConfigurationItem("ITEM DISPLAY DISTANCE THRESHOLD");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("stationDisplayDistanceThreshold");
		val = configManager.getConfigurationItem("STATION DISPLAY DISTANCE THRESHOLD");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("cursor3DColorCursor");
		val = configManager.getConfigurationItem("CURSOR3D COLOR CURSOR");
		col3f = (Col3f) val;
		text = col3f.x + " " + col3f.y + " " + col3f.z;
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("cursor3DColorRay");
		val = configManager.getConfigurationItem("CURSOR3D COLOR RAY");
		col3f = (Col3f) val;
		text = col3f.x + " " + col3f.y + " " + col3f.z;
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("cursor3DShininessCursor");
		val = configManager.getConfigurationItem("CURSOR3D SHININESS CURSOR");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("cursor3DTransparencyCursor");
		val = configManager.getConfigurationItem("CURSOR3D TRANSPARENCY CURSOR");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("cursor3DRadiusCursor");
		val = configManager.getConfigurationItem("CURSOR3D RADIUS CURSOR");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("cursor3DLineSizeRay");
		val = configManager.getConfigurationItem("CURSOR3D LINE SIZE RAY");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("navigationSphereColor");
		val = configManager.getConfigurationItem("NAVIGATION SPHERE COLOR");
		col3f = (Col3f) val;
		text = col3f.x + " " + col3f.y + " " + col3f.z;
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("navigationSphereTransparency");
		val = configManager.getConfigurationItem("NAVIGATION SPHERE TRANSPARENCY");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("navigationSphereRadius");
		val = configManager.getConfigurationItem("NAVIGATION SPHERE RADIUS");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("navigationSphereShininess");
		val = configManager.getConfigurationItem("NAVIGATION SPHERE SHININESS");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("navigationTriedreColorAxisX");
		val = configManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS X");
		col3f = (Col3f) val;
		text = col3f.x + " " + col3f.y + " " + col3f.z;
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("navigationTriedreColorAxisY");
		val = configManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Y");
		col3f = (Col3f) val;
		text = col3f.x + " " + col3f.y + " " + col3f.z;
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("navigationTriedreColorAxisZ");
		val = configManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Z");
		col3f = (Col3f) val;
		text = col3f.x + " " + col3f.y + " " + col3f.z;
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("navigationTriedreAxisLength");
		val = configManager.getConfigurationItem("NAVIGATION TRIEDRE AXIS LENGTH");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("navigationTriedreLineSize");
		val = configManager.getConfigurationItem("NAVIGATION TRIEDRE LINE SIZE");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("pointCloudItemTANquality");
		val = configManager.getConfigurationItem("POINTCLOUD ITEM TAN QUALITY");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("fovMaxView3D");
		val = configManager.getConfigurationItem("RICH FRAME FOV MAX");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("fovMinView3D");
		val = configManager.getConfigurationItem("RICH FRAME FOV MIN");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("pointCloudPointSizeMR");
		val = configManager.getConfigurationItem("POINT CLOUD POINT SIZE MR");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("pointCloudPointSizeLR");
		val = configManager.getConfigurationItem("POINT CLOUD POINT SIZE LR");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("pointCloudAntialiasing");
		val = configManager.getConfigurationItem("POINT CLOUD ANTIALIASING");
		valInt = (int) val;
		text = String.valueOf( valInt);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("pointCloudBasisColor");
		val = configManager.getConfigurationItem("3DVIEW POINT CLOUD BASIC COLOR");
		col3f = (Col3f) val;
		text = col3f.x + " " + col3f.y + " " + col3f.z;
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("pointCloudGammaCorrection");
		val = configManager.getConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("annotationSize");
		val = configManager.getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("stationSize");
		val = configManager.getConfigurationItem("STATION ITEM DEFAULT SIZE");
		valDbl = (double) val;
		text = String.valueOf( valDbl);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("MouseZoomDirectionSpeedInPanel");
		// Read with a default of 3 and the extra flag, so an absent entry still yields a value.
		val = configManager.getConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL", 3, true);
		valInt = (int) val;
		text = String.valueOf( valInt);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("MouseZoomDirectionSpeedInPanel3D");
		val = configManager.getConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL 3D", 3, true);
		valInt = (int) val;
		text = String.valueOf( valInt);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("setUseTrashBin");
		// Both trash settings default to false when the entry is absent.
		val = configManager.getConfigurationItem("USE TRASHBASKET", false, true);
		Boolean flag = (Boolean)val;
		text = String.valueOf( flag);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);

		xml_el = doc.createElement("setEmptyTrashBinOnExit");
		val = configManager.getConfigurationItem("EMPTY TRASHBASKET ON EXIT", false, true);
		flag = (Boolean)val;
		text = String.valueOf( flag);
		xml_el.appendChild( doc.createTextNode( text));
		xml_config.appendChild(xml_el);


		return true;
	}


	/**
	 * Set by readConfigLineCloud; nothing in this class clears it, so it stays set for the
	 * lifetime of the instance.
	 */
	private boolean m_bIgnoreLegacyVisualParams = false;
	public boolean isIgnoreLegacyVisualParams()
	{
		return m_bIgnoreLegacyVisualParams;
	}


	//=================================================================================================
	//==================  Fonctions associées au chargement de la configuration COMMUNE ================
	//=================================================================================================

	public void checkifResetUserconfiguration(Path pathToGlobalmySurveyConf, final String configurationFile) {
		// Sets the reset flag only when both files exist and the reset file was modified strictly
		// later than the user file; otherwise the flag keeps its current value.
		Path resetFilePath= Paths.get(get_APPLICATION_DATAPATH_STRING(),RESET_USER_CONFIGURATION_FILENAME);
		File resetconfigFile = resetFilePath.toFile();
		Path userconfFilePath = pathToGlobalmySurveyConf.resolve(configurationFile);
		File userconfigFile = userconfFilePath.toFile();
		if( resetconfigFile.exists() && userconfigFile.exists()) {
			Date appfiledate = new Date(resetconfigFile.lastModified());
			Date userfiledate = new Date(userconfigFile.lastModified());
			if(appfiledate.after(userfiledate)) {
				if(Rvlog.logger!=null) {
					Rvlog.logger.error("WARNING the reset file "+RESET_USER_CONFIGURATION_FILENAME+" is newer than the user global configuration file, so it overrides user's one");
				} else {
					System.err.println("the reset file "+RESET_USER_CONFIGURATION_FILENAME+" is newer than the user global configuration file, so it overrides user's one");
				}
			this.setResetUserConfiguration(true);
			}
		}

	}

	public void loadAppdataConfig() {

		// The file written by writeUserConfig. A missing file is only logged, and the static
		// defaults stay in effect.
		final File fileConfig = get_OS_USER_APPLICATION_DATAPATH().resolve(COMPUTER_USER_CONFIG_FILENAME).toFile();
		try {
			RvUtilParsing.parseConfigFile( createUserConfigParser(), fileConfig);
		} catch (FileNotFoundException e) {
			Rvlog.logger.warn("Computer User Configuration file does not exist : " + fileConfig);
		}

	}

	public void loadProjectUserConfigFile(IRvProject project) {
		Path userPath = get_COMPUTED_USER_PATH(project,false);
		// The path is computed the same way as in writeProjectUserConfig, so the user path
		// settings must match between writing and reading for the file to be found.
		File configFile = userPath.resolve(COMPUTER_USER_CONFIG_FILENAME).toFile();
		try {
			RvUtilParsing.parseConfigFile( createProjectConfigParser(), configFile);
		} catch (FileNotFoundException e) {
			Rvlog.logger.warn("User's Configuration file does not exist : " + configFile);
		}
	}

	/**
	 * The project user file uses the same "::" delimiter and "#" comment marker as the
	 * per-computer file, but dispatches every line to parseLineProjectLevel.
	 */
	public ILineParser createProjectConfigParser() {
		ILineParser parser = new ILineParser(){

			@Override
			public String getDelimKeyVal() {
				return DELIM_KEY_VAL;
			}

			@Override
			public String getComment() {
				return COMMENT;
			}

			@Override
			public boolean parseLine(List<String> vParams) {
				return parseLineProjectLevel( vParams);
			}};
		return parser;
	}

	private boolean parseLineProjectLevel(List<String> params) {
		Rvlog.logger.debug("ParseLine 0 : "+params.get(0)+" > "+params.get(1));
		String sValue = params.get(1);
		// An unknown name gives null instead of throwing. A Key that parsePairProjectLevel
		// declines falls through to the switch by name, and since no Key name appears there, it
		// ends up being offered to the key bindings.
		Key key = RvUtil.valueOf(Key.class, params.get(0),null);
		if(key!=null) {
			if(parsePairProjectLevel( key, sValue)) return true;
		}
		String str = params.get(0);
		switch (str) {
		case "LINEAR_SPEED_3D": set_LINEARSPEED3D(Double.parseDouble(sValue));break;
		case "APPDISP_LAF": set_LOOKANDFEELNAME(sValue); break;
		case "APP_ICON_SIZE": set_USERICONSIZE( Integer.parseInt( sValue)); break;
		case "MOUSE_ROTATION_IN_PANEL_MODE": set_MOUSEROTATIONMODE(MouseRotationType.valueOf(sValue)); break;
		case "MOUSE_ROTATION_DIRECTION_SPEED": set_MOUSEROTATIONSPEED(Integer.parseInt(sValue)); break;

		case "MOUSE_ROTATION_DIRECTION_SPEED_IN_3D": set_MOUSEROTATIONSPEEDIN3D(Integer.parseInt(sValue)); break;
		case "MOUSE_ZOOM_SPEED": set_MOUSEZOOMSPEED(Integer.parseInt(sValue)); break;
		case "MOUSE_ZOOM_SPEED_IN_3D": set_MOUSEZOOMSPEEDIN3D(Integer.parseInt(sValue)); break;

		case "MOUSE_ZOOM_CONTROL_INVERT": set_MOUSEZOOMCONTROLINVERT(Boolean.parseBoolean(sValue)); break;
		case "MOUSE_ZOOM_CONTROL_INVERT_IN_3D": set_MOUSEZOOMCONTROLINVERTIN3D(Boolean.parseBoolean(sValue)); break;
		case "HEIGHT_HUMAN_METERS": setHeightHuman(Float.parseFloat(sValue)); break;
		case "SETTING_SHOW_3D_FOV_ON_PLAN": RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN = Boolean.parseBoolean(sValue); break;
		case "SETTING_MESH_PRECISE_DISTANCE": RvGraphicalSettings.SETTING_MESH_PRECISE_DISTANCE = Boolean.parseBoolean(sValue); break;
		case "AUTOCOMPUTE_PRECISE_BEST_LOCATOR": RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR = Boolean.parseBoolean(sValue); break;
			// The names listed here are accepted without effect so they are not reported as
			// unhandled.
			case "USER_LOGIN": break;//ignore
			case "ANNOTATIONICONSIZE": 
				set_ANNOTATIONICONSIZE( sValue);
				break;
			case "GENERATOR_DATE":
			case "GENERATOR_VERSION":
			case "GENERATOR_MYSURVEYVersion":
			case "PROJECT_STATIONSQUANTITY":
			case "PROJECT_PRODUCER":
			case "PROJECT_OWNER":
			case "USER_FOLDERPREFIX":
			case "SHAREFOLDER_PATHTYPE":
			case "PROJECT_PATH":
			case "PROJECT_NAME":
			case "PROJECT_ID":
			case "PROJECT_CUSTOMER":
			case "PROJECT_SURVEYDATE":
			case "PROJECT_SITEPATH":
			case "PROJECT_DATAFOLDER":
			case "HOSTNAME":
			case "ANNOTATIONFOLDER_PATHTYPE":
			case "MODELFOLDER_PATHTYPE":
			case "SHAREFOLDERLOAD_PATHTYPE":
			case "Last_APPLICATION_PATH":
				break;//ignore for the moment
			// The text is taken as a path as is; an empty value gives an empty path.
			case "APP_LastErrlogfile": set_APP_LastErrlogfile(Paths.get(sValue)); break;
			default:
				for (InputBinding b : getBindingsAll()) {
					if(b.parseLine(params)) 
						return true;
				}
				return false;//est géré ailleurs
		}
		return true;
	}

	protected boolean parsePairProjectLevel(Key key, String sValue) {
		
		// The handled keys go through the usual setters, so read-only flags still apply and a '+'
		// prefix still flags a key.
		switch (key) {
		case loadSharedDataOnLaunch:set_loadSharedDataOnLaunch(sValue); return true;
		case loadlastUserApplicationState: set_loadlastUserApplicationState( sValue); return true;
		case CopylinksIntoSHAREFOLDER: set_CopylinksIntoSHAREFOLDER( sValue); return true;
		case CopylinksIntoDOCUMENTSPATH: set_CopylinksIntoDOCUMENTSPATH( sValue); return true;
		case SHAREASUSER: set_SHAREASUSER( sValue); return true;
		case SHAREFOLDERLOAD_PATH: set_SHAREFOLDERLOAD_PATH( sValue); return true;
		case SHAREFOLDER_PATH: set_SHAREFOLDER_PATH( sValue); return true;
		// These three keys are only logged; control then leaves the switch and reaches the final
		// return true, so the line counts as handled without any change.
		case MODELFOLDER_PATH: //read only
		case USER_PATH: //computer level
		case USER_NAME: //computer level
		Rvlog.logger.warn( "Trying to set disabled variable : "+key); break;
		case ANNOTATIONFOLDER_PATH: set_ANNOTATIONFOLDER_PATH( sValue); return true;
		case EXPORTFOLDER_PATH: set_EXPORTFOLDER_PATH( sValue); return true;
		case USER_DOCUMENTSPATH: set_USER_DOCUMENTSPATH( sValue); return true;
		case LOOKANDFEELNAME: set_LOOKANDFEELNAME( sValue); return true;
		case USER_UUID: set_USER_UUID( sValue); return true;
		case ALLOW_USERNAMECHANGE://readOnly
		case APPLICATION_FILENAME:
		case APPLICATION_PATH: //read only
		case APPLICATION_ACCESSLOG_PATH:
		case APPLICATION_SHORTCUT_PATH:
		case CREATE_APPLICATION_SHORTCUT:
		case HOSTCOMPUTER_DNSDOMAIN: 
		case HOSTCOMPUTER_DOMAIN: 
		case HOSTCOMPUTER_NAME: 
		case HOSTUSERSUFFIX: 
		case HOSTUSER_HOMEPATH: 
		case SAVEDUSER_APPLICATIONFILENAME: 
		case SAVEDUSER_APPLICATIONPATH: 
		case USER_BASEPATH: 
		case USER_PATH_SUFFIX_INPROJECT: 
		case USER_PATH_SUFFIX_NOTINPROJECT: 
		// Returning false lets parseLineProjectLevel try the name through its own switch and then
		// the key bindings.
		default:
		return false;
	}
	return true;
	}

	/**
	 * Essaie de résoudre les variables <XXXXX> ou %XXXX% pour obtenir une String
	 * réellement exploitable par le Shell. <br/>Les variables inconnues sont
	 * signalées dans le log si bWarn est passé à true.
	 * 
	 * @param cm
	 * @param origstr
	 * @param bWarn
	 * @return
	 */
	private static String getSolvedVariablesFromString(final RvConfigurationManager cm, final String origstr, final boolean bWarn) {
		// Resolves in two passes. The first replaces each <KEY> with its store value, resolved
		// recursively; the second replaces each %NAME% with the environment variable. Then doubled
		// backslashes are collapsed, a leading backslash is doubled, a leading '+' is dropped, and
		// backslashes become the system separator. Any exception is logged and returns whatever
		// had been assembled, possibly "". An unpaired '<' or '%' takes that path.
		String solveditem = "";
		
		try {
			String str = origstr;
			if (str.contains("<")) { //variable associée à la chaine de configuration
				while (str.contains("<")) {
					// The closing '>' is the first one in the remaining text. The trimming drops
					// spaces around each variable: "a <K> b" joins as "a" + value + "b".
					int start = str.indexOf("<");
					int end = str.indexOf(">");
					
					String prefix = "";
					String suffix = "";
					String variableKey = "";
					prefix = str.substring(0, start).trim();
					variableKey = str.substring(start + 1, end).trim();
					if (end < str.length()) {
						suffix = str.substring(end + 1, str.length()).trim();
					}

					// Only the text after the variable is scanned again, and the resolved value is
					// appended to solveditem, so a '<' inside a resolved value is not rescanned by
					// this loop.
					str = suffix;
					String solvedvariable = (String) cm.getConfigurationItem(variableKey);
					
					if (solvedvariable == null) {
						if (bWarn){
							if (Rvlog.logger != null) {
								Rvlog.logger.error("Error : The key <"+variableKey+"> does not exist in the project.conf configuration list!");
							} else
								System.err.println("Error : The key <"+variableKey+"> does not exist in the project.conf configuration list!");
						}
						// For an unknown key, the marker replaces both the variable and the text
						// before it. Example: "X\<NOPE>\Y" gives "UNKNOWN@NOPE" followed by "\Y".
						solveditem += "UNKNOWN@"+variableKey;
						continue;
					} else {
						
						// An empty PROJECT_NAME leaves the literal "<PROJECT_NAME>" in the result
						// instead of an empty string.
						if(solvedvariable.isEmpty() && variableKey.equals("PROJECT_NAME")) {
							solvedvariable = "<"+variableKey+">"; 
						} else
						if(!solvedvariable.equals("<"+variableKey+">")) { //on évite les boucles infinies
							// Each recursive call resolves the value fully, so these loops end
							// unless a value keeps producing '<' or '%'.
							if (solvedvariable.contains("<")) {
								while (solvedvariable.contains("<")) {
									solvedvariable = getSolvedVariablesFromString(cm, solvedvariable, bWarn);
								}
							}
							if (solvedvariable.contains("%")) {
								while (solvedvariable.contains("%")) {
									solvedvariable = getSolvedVariablesFromString(cm, solvedvariable, bWarn);
								}
							}
						}
						
						// Keys ending in PATH get a trailing separator. Example: APPLICATION_PATH
						// "C:\App\" with "<APPLICATION_PATH>\LOGS" first yields "C:\App\\LOGS",
						// which the collapse further down turns into "C:\App\LOGS".
						if(variableKey.endsWith("PATH")) {
							solvedvariable = RvUtil.addPathSeparator(solvedvariable);
						}
						solveditem += prefix + solvedvariable;
					}
				}
			}
			solveditem += str;

			if (solveditem.contains("%")) {//variables système
				String rest = solveditem; 
				solveditem = "";
				while (rest.contains("%")) {
					int start = rest.indexOf("%");
					// The closing '%' is searched after the opening one; the suffix after it
					// becomes the text still to scan.
					int end = rest.indexOf("%", start + 1);
					String prefix = "";
					String suffix = "";
					String variableKey = "";
					prefix = rest.substring(0, start).trim();
					variableKey = rest.substring(start + 1, end).trim();

					if (end < rest.length()) {
						suffix = rest.substring(end + 1, rest.length()).trim();
					}
					rest = suffix;
					String solvedvariable = System.getenv(variableKey);
					// Systems without the Windows folders' variables use the user's own folders.
					if (solvedvariable == null && variableKey.equalsIgnoreCase("APPDATA"))
						solvedvariable = Paths.get(System.getProperty("user.home"), ".config").toString();
					else if (solvedvariable == null && variableKey.equalsIgnoreCase("UserProfile"))
						solvedvariable = System.getProperty("user.home");
					if (solvedvariable == null) {
						// An unknown variable is dropped together with the text before it, and
						// only the log records it.
						Rvlog.logger.error("Unknown variable : "+variableKey+" while trying to resolve the string: "+origstr);
						continue;
					} else {
						
						// Only the names in PathSystemVariables gain a separator; other variables
						// are inserted as they are.
						final boolean variableIsaPath = PathSystemVariables.contains(variableKey);
						if(variableIsaPath) { //refabrique les chemins à partir des variables système
							solvedvariable = RvUtil.addPathSeparator(solvedvariable);
						}
						solveditem += prefix + solvedvariable;
					}
				}
				solveditem += rest;
			}

			// Collapses every doubled backslash, which also reduces a leading "\\server" to
			// "\server"; the next step doubles a leading backslash, so "\\server\share" comes out
			// unchanged.
			if(solveditem.contains("\\\\")) { //not handled for network path !
				solveditem = solveditem.replace("\\\\", "\\");
			}
			if(solveditem.startsWith("\\")) {
				solveditem = "\\"+solveditem;
			}
			// A '+' that marked a read-only value in a default or file is removed from the
			// resolved text.
			if(solveditem.startsWith("+")) {
				solveditem = solveditem.substring(1, solveditem.length());
			}
			// The defaults are written with Windows separators: elsewhere they become the
			// system's, or "<APPLICATION_PATH>\LOGS" would name a file "...\LOGS" in that folder.
			if (java.io.File.separatorChar != '\\') {
				solveditem = solveditem.replace('\\', java.io.File.separatorChar);
			}
		} catch (Exception e) {
			if (Rvlog.logger != null) {
				Rvlog.logger.error("error in get_ConfigurationItemWithSolvedVariables on string : (" + origstr + ")");
				Rvlog.logger.error(Rvlog.toString(e));
			} else
				e.printStackTrace();
		}
		return solveditem;
	}


	/**
	 * Tente de résoudre les variables <VARIABLE> ou %VARIABLE% de la chaîne fournie
	 * à partir du ConfigurationManager système pour avoir une chaîne de caractères
	 * exploitable par la machine.
	 * 
	 * @param origstr chaîne à résoudre
	 * @param throwErrorifMissingKey permet de contrôler l'affichage d'erreur si une variable n'existe
	 *            pas
	 * @return
	 */
	public String get_SolvedVariablesFromString( final String origstr, boolean throwErrorifMissingKey) {

		// Resolves against this instance's store without project variables, so <PROJECT_PATH> and
		// <PROJECT_NAME> are resolved only if the store has them.
		return getSolvedVariablesFromString(m_cmSystem, origstr, throwErrorifMissingKey);

	}


	/**
	 * Returns "" rather than null when the key is missing, logging that only when bWarn is set;
	 * the value is resolved with the project's variables first.
	 */
	@Deprecated
	protected static String getConfigItemWithSolvedVariablesString( final RvConfigurationManager cm, final String key, final boolean bWarn, IRvProject project) {
		
		
		String origstr = cm.getString(key, null);
		String solvedValue = "";
		if (origstr != null) {
			solvedValue = solveStringValueWithProjectVariables(cm, bWarn, project, origstr);
		} else if (bWarn) {
			String sError = "ConfigurationManager key not found : " + key;
			if (Rvlog.logger != null) {
				Rvlog.logger.error(sError);
			} else
				System.err.println(sError);
		}
		return solvedValue;
	}

	/**
	 * Missing keys give null. Existing values are flattened by HyperPath against the store and the
	 * project, so callers receive a Path rather than a string.
	 */
	protected static Path getConfigItemWithSolvedVariables( final RvConfigurationManager cm, final String key, final boolean bWarn, IRvProject project) {
		
		String origstr = cm.getString(key, null);
		HyperPath solvedValue = null;
		if (origstr != null) {
			solvedValue = new HyperPath(origstr,null);
			return solvedValue.getFlat( cm, project).getPath();
		} else if (bWarn) {
			String sError = "ConfigurationManager key not found : " + key;
			if (Rvlog.logger != null) {
				Rvlog.logger.error(sError);
			} else
				System.err.println(sError);
		}
		return null;
	}

	/**
	 * Tente de résoudre la chaîne avec les variables du projet, puis avec celles du système et de l'application.
	 * @param cm
	 * @param bWarn signale les variables non résolues (désactivé si la chaîne vaut <PROJECT_PATH> sans projet)
	 * @param project projet dont les variables sont utilisées, peut être null
	 * @param strOrig
	 * @return la chaîne avec <PROJECT_NAME>, <PROJECT_PATH>, <USER_PATH> et les autres variables résolues
	 */
	public static String solveStringValueWithProjectVariables( final RvConfigurationManager cm, boolean bWarn, IRvProject project, final String strOrig) {
		// Null in, null out.
		if(strOrig==null) return null;
		String str = strOrig;
		//1) remplace les variables du projet
		if(project!=null) { 
			String name = project.getName();
			if(RvUtil.isNullOrEmpty(name)) {
				Rvlog.logger.debug("project name is empty");
			}
			// Project variables are replaced first, so they never reach the store lookup; without
			// a project, <PROJECT_PATH> and <PROJECT_NAME> are left for
			// getSolvedVariablesFromString.
			str = str.replace("<PROJECT_NAME>", name);
			String pathAsString = project.getPath().toString(); 
			if(pathAsString.isEmpty()) {
				Rvlog.logger.debug("project path is empty");
			}
			str = str.replace("<PROJECT_PATH>", pathAsString);
			if(str.contains("<USER_PATH>"))//évite les warnings
				str = str.replace("<USER_PATH>",RvConfiguration.getcurrent().get_COMPUTED_USER_PATH(project,true).toString());
			// Computing <USER_PATH> resolves USER_BASEPATH and the suffix through this same
			// method, so those values must not contain <USER_PATH> or the calls recurse without
			// end.
			str = project.solveVariablesFromLaunch(str);
		}
		if(str.equals("<PROJECT_PATH>") && project==null) bWarn = false;
		
		//2) résoud les variables système et Mysurvey si nécessaire
		if(cm!=null) {
			// With no store, only the project variables are replaced and % variables stay as
			// written.
			str = getSolvedVariablesFromString(cm, str, bWarn);

		}

		return str;
	}

	/**
	 * Resolves with warnings on and without a project.
	 */
	public static String get_ConfigurationItemWithSolvedVariables( final RvConfigurationManager cm, final String key) {
		return getConfigItemWithSolvedVariablesString( cm, key, true,null);
	}

	private String get_ConfigurationItem(final RvConfigurationManager cm, final String key, boolean throwErrorifMissingKey) {
		// Returns the raw value, placeholders included. A missing key is logged whatever the flag
		// says and gives null.
		String origstr = (String)cm.getConfigurationItem(key);
		if (origstr != null) {
			return origstr;
		} else {
			if(Rvlog.logger!=null) {
				Rvlog.logger.error("configurationManager key not found : " + key);
			} else
				System.err.println("configurationManager key not found : " + key);
			return null;
		}
	}
	private String get_ConfigurationItem(final RvConfigurationManager cm, final String key) {
		return get_ConfigurationItem(cm, key, true);

	}

	public String get_LOOKANDFEELNAME() {
		//nom du skin choisi par l'utilisateur
		String text = (String) m_cmSystem.getConfigurationItem(Key.LOOKANDFEELNAME.name());
		return text;
	}

	/**
	 * A stored name that starts with '+' blocks the change; otherwise the read-only check of the
	 * setter still applies.
	 */
	public void set_LOOKANDFEELNAME(String s) {
		//nom du skin choisi par l'utilisateur
		if (!get_LOOKANDFEELNAME().startsWith("+")) {
			// The name is stored raw; get_LOOKANDFEELNAME returns it without resolving
			// placeholders.
			setSystemConfigurationItem( Key.LOOKANDFEELNAME.name(), s);
		}

	}

	public String get_SAVEDUSER_APPLICATIONPATH() {
		return (String) m_cmSystem.getConfigurationItem(
				Key.SAVEDUSER_APPLICATIONPATH.name());
	}

	public void set_SAVEDUSER_APPLICATIONPATH(String s) {
		// A trailing separator is added so that values joined after it form a path.
		setSystemConfigurationItem( Key.SAVEDUSER_APPLICATIONPATH.name(), RvUtil.addPathSeparator(s));

	}

	public String get_SAVEDUSER_APPLICATIONFILENAME() {
		return (String) m_cmSystem.getConfigurationItem(
				Key.SAVEDUSER_APPLICATIONFILENAME.name());
	}

	public void set_SAVEDUSER_APPLICATIONFILENAME(String s) {
		setSystemConfigurationItem( Key.SAVEDUSER_APPLICATIONFILENAME.name(), s);

	}

	public String get_APPLICATION_PATH() {
		return (String) m_cmSystem.getConfigurationItem(
				Key.APPLICATION_PATH.name());
	}

	public void set_APPLICATION_PATH(String s) {
		setSystemConfigurationItem( Key.APPLICATION_PATH.name(), RvUtil.addPathSeparator(s));
		// Every change of the application path reloads the color settings from the new PROGRAMDATA
		// folder.
		updateColorSettings();
	}
	private void updateColorSettings() {
		// Reads <APPLICATION_PATH>PROGRAMDATA/color.conf. Any failure, even an Error, is caught
		// and logged, and the previously loaded colors stay in place.
		String path = get_APPLICATION_DATAPATH_STRING();		
		try {
			appColorSettings = new RvColorSettings(path+ "/" +"color.conf");
		} catch (Throwable t) {
			if(Rvlog.logger!=null) {
				Rvlog.logger.error("Erreur à la lecture des couleurs");
				Rvlog.logger.error(Rvlog.toString(t));
			}
		}

	}
	/**
	 * Le dossier PROGRAMDATA, dans le dossier d'installation de MYSURVEY
	 * @return
	 */
	public Path get_APPLICATION_DATAPATH() {		
		// Resolves PROGRAMDATA under the raw application path; before initialize_ApplicationPaths
		// sets it, the path is relative to the working directory.
		return Paths.get(get_APPLICATION_PATH(),"PROGRAMDATA");
	}
	@Deprecated
	public String get_APPLICATION_DATAPATH_STRING() {

		// Relies on APPLICATION_PATH ending with a separator, which set_APPLICATION_PATH ensures.
		return get_APPLICATION_PATH() + "PROGRAMDATA" + File.separator;
	}
	
	public String get_LAUNCHPATH() {
		// LAUNCH_PATH is not a Key, so it is not seeded and reads null until
		// initialize_ApplicationPaths stores it.
		return (String) m_cmSystem.getConfigurationItem("LAUNCH_PATH");
	}
	public void set_LAUNCHPATH(String s) {
		setSystemConfigurationItem( "LAUNCH_PATH", RvUtil.addPathSeparator(s));

	}

	public String get_APPLICATIONFILENAME() {
		// A separate entry from Key.APPLICATION_FILENAME: initialize_ApplicationPaths fills this
		// one, and writeUserConfigLines writes it under the Key name, which is read back into
		// SAVEDUSER_APPLICATIONFILENAME.
		final String key = "APPLICATIONFILENAME";
		return m_cmSystem.getString(key, "");
	}
	public void set_APPLICATIONFILENAME(String s) {
		setSystemConfigurationItem( "APPLICATIONFILENAME", s);

	}

	public Path get_OS_USER_APPLICATION_DATAPATH() {
		// With the default %APPDATA% this is the MySurvey folder under the user's application
		// data, or under ~/.config where APPDATA is not defined.
		return Paths.get( get_HOSTUSER_SETTINGSPATH(), "MySurvey");
	}

	// les variables susceptibles de conserver un historique pour la session en cours
	private Path APP_LastErrlogfile = RvUtilFile.PATH_EMPTY;
	/**
	 * Session value written to the project user file and restored from it; MEDIUM until that file
	 * supplies another.
	 */
	private String ANNOTATIONICONSIZE = "MEDIUM";
	
	public Path get_APP_LastErrlogfile() {
		return APP_LastErrlogfile;
	}

	public void set_APP_LastErrlogfile(Path s) {
		APP_LastErrlogfile=s;
	}

	/**
	 * Saved as FULLSCREENMODESTATE in the per-computer file and restored from it.
	 */
	private int m_isFullScreenModeActivated =6;





	public static String get_UserformattedName(String username) {
		// Removes spaces and the characters \ / : * ? < > | " and upper-cases the rest: "ab c/d"
		// becomes "ABCD".
		username = username.replaceAll("[ \\\\/:*?<>|\"]","").toUpperCase();
		return username;
	}

	// ===========================
	// informations machine
	// ===========================

	private InetAddress HOSTCOMPUTER_INETAddress = null;
	/**
	 * Only a successful lookup is cached; after a failure, null is returned and the next call
	 * tries again.
	 */
	public InetAddress get_HOSTCOMPUTER_INETAddress() {
		if (HOSTCOMPUTER_INETAddress != null)
			return HOSTCOMPUTER_INETAddress;
		InetAddress localMachine;
		try {
			//This property lets users choose to use IPv4-only or IPv6-only mode via a networking property setting. This property is checked only at startup. The default is false that means "IPv6-enabled"
			System.setProperty("java.net.preferIPv4Stack","true");
			localMachine = InetAddress.getLocalHost();
			HOSTCOMPUTER_INETAddress = localMachine;
			return HOSTCOMPUTER_INETAddress;
		} catch (UnknownHostException e1) {
			System.err.println(e1);
			return null;
		}
	}

	public static String getComputerName_Local() 
	{
	    // COMPUTERNAME is tried before HOSTNAME, and "" is returned when neither variable is set.
	    Map<String, String> env = System.getenv();
	    if (env.containsKey("COMPUTERNAME"))
	        return env.get("COMPUTERNAME");
	    else if (env.containsKey("HOSTNAME"))
	        return env.get("HOSTNAME");
	    else
	        return "";
	}
	
	public String get_HOSTCOMPUTER_NAME() {

		// A stored name is upper-cased on every read. When nothing is stored, the environment,
		// then the network host name, supply the name, which is stored upper-cased so the lookup
		// runs once.
		String text = "";
		if (this.m_cmSystem.containsConfigurationItem(Key.HOSTCOMPUTER_NAME.name()))
			text = (String) m_cmSystem.getConfigurationItem(Key.HOSTCOMPUTER_NAME.name());

		if (RvUtil.isNullOrEmpty(text)) {

			text = getComputerName_Local();
			
			text = text != null ? text.toUpperCase() : "";
			if (text.equals("")) {
				InetAddress localMachine = this.get_HOSTCOMPUTER_INETAddress();
				if (localMachine != null) {
					text = localMachine.getHostName();
				}
				text = text != null ? text.toUpperCase() : "";
			}
			setSystemConfigurationItem( Key.HOSTCOMPUTER_NAME.name(), text);
		} else
			text = text.toUpperCase();
		return text;
	}

	/**
	 * Suffixe ajouté au nom de l'utilisateur de la machine
	 * 
	 * @return la valeur de HOSTUSERSUFFIX, ou une chaîne vide
	 */
	public String get_HOSTUSERSUFFIX() {
		String text = "";
		if (m_cmSystem.containsConfigurationItem(Key.HOSTUSERSUFFIX.name()))
			text = (String) m_cmSystem.getConfigurationItem(Key.HOSTUSERSUFFIX.name());
		return text;
	}

	public String get_HOSTUSER_NAME() {
		// Placeholders are resolved. Without a stored value, the JVM user name is upper-cased and
		// stored without the suffix; HOSTUSERSUFFIX is appended to the returned text on every
		// call.
		String text = null;
		if (m_cmSystem.containsConfigurationItem(Key.HOSTUSER_NAME.name()))
			text = get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.HOSTUSER_NAME.name());
		if (RvUtil.isNullOrEmpty(text)) {
			text = System.getProperty("user.name").toUpperCase();
			setSystemConfigurationItem( Key.HOSTUSER_NAME.name(), text);
		} else
			text = text.toUpperCase();
		text += get_HOSTUSERSUFFIX();

		return text;
	}

	public String get_HOSTUSER_HOMEPATH() {
		String text = null;
		if (m_cmSystem.containsConfigurationItem(Key.HOSTUSER_HOMEPATH.name()))
			text = get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.HOSTUSER_HOMEPATH.name());
		if (RvUtil.isNullOrEmpty(text)) {
			// Falls back to Swing's default directory for the current user, which is then stored.
			text = FileSystemView.getFileSystemView()
					.getDefaultDirectory().getAbsolutePath();
			setSystemConfigurationItem( Key.HOSTUSER_HOMEPATH.name(), text);
		}
		return text;
	}

	public String get_HOSTCOMPUTER_DOMAIN() {
		String text = null;
		if (m_cmSystem.containsConfigurationItem(Key.HOSTCOMPUTER_DOMAIN.name()))
			text = (String) m_cmSystem.getConfigurationItem(Key.HOSTCOMPUTER_DOMAIN.name());
		if (RvUtil.isNullOrEmpty(text)) {
			// Reads USERDOMAIN in lower case. When it is unset, "" is stored, so later calls still
			// find an empty value and read the environment again.
			text = System.getenv("USERDOMAIN");
			text = text != null ? text.toLowerCase() : "";
			setSystemConfigurationItem( Key.HOSTCOMPUTER_DOMAIN.name(), text);
		}
		return text;
	}

	public String get_HOSTCOMPUTER_DNSDOMAIN() {
		String text = null;
		if (m_cmSystem.containsConfigurationItem(Key.HOSTCOMPUTER_DNSDOMAIN.name()))
			text = (String)m_cmSystem.getConfigurationItem(Key.HOSTCOMPUTER_DNSDOMAIN.name());
		if (RvUtil.isNullOrEmpty(text)) {
			text = System.getenv("USERDNSDOMAIN");
			text = text != null ? text.toLowerCase() : "";
			setSystemConfigurationItem( Key.HOSTCOMPUTER_DNSDOMAIN.name(), text);
		}
		return text;
	}

	public boolean get_WARN_USERFOLDER_EXIST() {
		// Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
		// a missing key reads as false; the getters below read their flags the same way.
		boolean b = Boolean.parseBoolean(
				(String) m_cmSystem.getConfigurationItem(Key.WARN_USERFOLDER_EXIST.name()));
		return b;
	}

	public void set_WARN_USERFOLDER_EXIST(String s) {

		setSystemConfigurationItem( Key.WARN_USERFOLDER_EXIST.name(), s);

	}

	public boolean get_PROMPT_FORLANGUAGE() {
		boolean b = Boolean.parseBoolean(
				(String) m_cmSystem.getConfigurationItem(Key.PROMPT_FORLANGUAGE.name()));
		return b;
	}

	public void set_PROMPT_FORLANGUAGE(String s) {
		setSystemConfigurationItem( Key.PROMPT_FORLANGUAGE.name(), s);

	}

	public boolean get_PROMPT_FORNEWPROJECTLAUNCH() {
		boolean b = Boolean.parseBoolean(
				(String) m_cmSystem.getConfigurationItem(Key.PROMPT_FORNEWPROJECTLAUNCH.name()));
		return b;
	}

	public void set_PROMPT_FORNEWPROJECTLAUNCH(String s) {
		setSystemConfigurationItem( Key.PROMPT_FORNEWPROJECTLAUNCH.name(), s);

	}

	public boolean get_PROMPT_FORLICENCE() {
		boolean b = Boolean.parseBoolean(
				(String)m_cmSystem.getConfigurationItem(Key.PROMPT_FORLICENCE.name()));
		return b;
	}

	public void set_PROMPT_FORLICENCE(String s) {
		setSystemConfigurationItem( Key.PROMPT_FORLICENCE.name(), s);

	}

	
	public boolean get_USER_NAME_isReadOnly() {
		return isSystemKeyReadOnly(Key.USER_NAME.name());
	}
	public String get_USER_NAME() {
		String s = get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.USER_NAME.name());
		return s;
	}
	public void set_USER_NAME(String s) {
		setSystemConfigurationItem( Key.USER_NAME.name(), s);
	}

	public String get_HOSTUSER_SETTINGSPATH() {

		// Resolved on each call; the %APPDATA% default goes through the APPDATA fallback of the %
		// pass.
		return get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.HOSTUSER_SETTINGPATH.name());
	}
	public void set_HOSTUSER_SETTINGSPATH(String s) {
		setSystemConfigurationItem( Key.HOSTUSER_SETTINGPATH.name(), RvUtil.addPathSeparator(s));
	}

	///////////
	//Fonctions liées au calcul de la structure arborescente du chemin utilisateur
	//Exemple : <PROJECT_PATH>\USERDATA\<USER_NAME>
	///////////
		public boolean get_USER_BASEPATH_isReadOnly() {
			return isSystemKeyReadOnly(Key.USER_BASEPATH.name());
		}
		public String get_USER_BASEPATH(IRvProject project) {
			// An empty result falls back to %LOCALAPPDATA%, resolved the same way.
			String solved = getConfigItemWithSolvedVariablesString( m_cmSystem, Key.USER_BASEPATH.name(), true, project);
			if(RvUtil.isNullOrEmpty(solved)) {
				return solveStringValueWithProjectVariables( m_cmSystem, true, project, "%LOCALAPPDATA%");
			} else {
				return solved;
			}
		}
		public void set_USER_BASEPATH(String s) {
			setSystemConfigurationItem( Key.USER_BASEPATH.name(), RvUtil.addPathSeparator(s));
		}
		public boolean get_USER_BASEPATH_isInProjectPath(IRvProject project) {
			// Uses the raw value, so the check sees "<PROJECT_PATH>" before it is resolved.
			String text = rawUserBasepath();
			return isBaseInProject(project, text);
		}
		public boolean isBaseInProject(IRvProject project, String candidateStr) {
			if(RvUtil.isNullOrEmpty(candidateStr)) {
				Rvlog.logger.error(RvUtil.fmt("USER_BASEPATH should never be empty. here it is {0}",candidateStr));
				return false;
			}
			// The placeholder test ignores case, while the project path test compares
			// case-sensitively with the absolute path. Example: "<project_path>\X" and, for a
			// project at D:\Data, "D:\Data\X" both count as inside the project; an empty value
			// counts as outside.
			String upperCase = candidateStr.toUpperCase();
			boolean startsWith = upperCase.startsWith("<PROJECT_PATH>");
			if(upperCase.contains("<PROJECT_PATH>") && !startsWith) {
				Rvlog.logger.error(RvUtil.fmt("USER_BASEPATH can't contain <PROJECT_PATH> except at the beginning! here it is {0}",candidateStr));
			}
			if(project!=null) {
				startsWith |= candidateStr.startsWith(project.getPath().toAbsolutePath().toString());
			}
			return startsWith;
		}
		/**
		 * @return la valeur brute (non résolue) de USER_BASEPATH
		 */
		public String rawUserBasepath() {
			return get_ConfigurationItem( m_cmSystem, Key.USER_BASEPATH.name());
		}
		protected String get_USER_PATH_SUFFIX_INPROJECT(IRvProject project, boolean bWarn) {
			return getConfigItemWithSolvedVariablesString( m_cmSystem, Key.USER_PATH_SUFFIX_INPROJECT.name(), bWarn, project);
		}
		protected String get_USER_PATH_SUFFIX_NOTINPROJECT(IRvProject project, boolean bWarn) {
			return getConfigItemWithSolvedVariablesString( m_cmSystem, Key.USER_PATH_SUFFIX_NOTINPROJECT.name(), bWarn, project);
		}

		public String get_USER_PATH_SUFFIX(IRvProject project , boolean bWarn,boolean isInProjectPath) {
			String s = "";
			if(isInProjectPath) {
				s = get_USER_PATH_SUFFIX_INPROJECT(project,bWarn);
			} else {
				s = get_USER_PATH_SUFFIX_NOTINPROJECT(project,bWarn);
			}

			// The suffix returned by the getters has already been resolved once, and is resolved
			// again here before doubled backslashes are collapsed. Example: "USERDATA\<USER_NAME>"
			// with USER_NAME "U1" gives "USERDATA\U1", with '/' in place of '\' where that is the
			// system separator.
			String text = getSolvedVariablesFromString(m_cmSystem,s,bWarn);
			if(text.contains("\\\\")) text = text.replace("\\\\","\\");
			return text;
		}

		/**
		 * 
		 * @param project
		 * @param bThrow
		 * @return le chemin absolu calculé à partir des USER_BASEPATH et USER_PATH_SUFFIX
		 */
		@Deprecated
		public String get_COMPUTED_USER_PATH_ASSTRING(IRvProject project,boolean bThrow) {
			Path p = get_COMPUTED_USER_PATH( project, bThrow);
			return p.toString();
		}
		/**
		 * 
		 * @param project
		 * @param bThrow
		 * @return le chemin absolu calculé à partir des USER_BASEPATH et USER_PATH_SUFFIX
		 */
		public Path get_COMPUTED_USER_PATH(IRvProject project,boolean bThrow) {
			String basepath = get_USER_BASEPATH(project);
			return computeUserPath(project, bThrow, basepath);
		}

		public Path computeUserPath(IRvProject project, boolean bThrow, String basepath) {
			Path base;
			// Inside the project, only the project folder is used as the base and the rest of
			// basepath is ignored; otherwise basepath is resolved and used as the base. Example
			// with the defaults: base "<PROJECT_PATH>" and a project at P give P/USERDATA/<user
			// name>.
			boolean inProjectFolder = isBaseInProject( project, basepath);
			String suffix;
			if(inProjectFolder && project!=null) {
				base = project.getPath();
				suffix = get_USER_PATH_SUFFIX(project,bThrow,true);
			} else {
				if(inProjectFolder) {
					Rvlog.logger.warn("trying to create a path in project folder, but we don't have one");
					Rvlog.logger.debug(Rvlog.toString(new Throwable("project is null")));
				}
				base = Paths.get(get_SolvedVariablesFromString(basepath,false));
				suffix = get_USER_PATH_SUFFIX(project,bThrow,false);
			}
			
			//remove leading separators
			while (suffix.startsWith("\\")) {
				// Strips every leading backslash so the suffix is joined under the base rather
				// than under the drive root.
				suffix = suffix.substring(1);
			}
			// With bThrow, empty parts are only logged with a stack trace; nothing is thrown.
			if(bThrow) {
				if(RvUtil.isNullOrEmpty(base)) {
					Rvlog.logger.error(Rvlog.toString(new Throwable("basepath is null or empty !")));
				}
				if(RvUtil.isNullOrEmpty(suffix)) {
					Rvlog.logger.error(Rvlog.toString(new Throwable("suffix for get user path is null or empty !")));
				}
			}
			
			// The result is made absolute, so a relative base is taken from the working directory.
			Path path = base.resolve(suffix).toAbsolutePath();
			return path;
		}

		public String get_USER_UUID() {
			return get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.USER_UUID.name());
		}
		public void set_USER_UUID(String s) {
			setSystemConfigurationItem( Key.USER_UUID.name(), s);
		}

		///////////
		////////////////fin de la structure arborescente
		///////////
		public boolean get_USER_DOCUMENTSPATH_isReadOnly() {
			return isSystemKeyReadOnly(Key.USER_DOCUMENTSPATH.name());
		}
		public String get_USER_DOCUMENTSPATH(IRvProject project) {
			// The default "<USER_PATH>\DOCUMENTS" gets the computed user path when a project is
			// given, and a trailing separator.
			return RvUtil.addPathSeparator(
					getConfigItemWithSolvedVariablesString( m_cmSystem, Key.USER_DOCUMENTSPATH.name(), true, project));
		}
		public void set_USER_DOCUMENTSPATH(String s) {
			setSystemConfigurationItem( Key.USER_DOCUMENTSPATH.name(), RvUtil.addPathSeparator(s));
		}

		public boolean get_ANNOTATIONFOLDER_PATH_isReadOnly() {
			return isSystemKeyReadOnly(Key.ANNOTATIONFOLDER_PATH.name());
		}
		public Path get_ANNOTATIONFOLDER_PATH(IRvProject project) {
			// A missing key resolves to "", which Paths.get turns into an empty path rather than
			// null.
			String path = getConfigItemWithSolvedVariablesString( m_cmSystem, Key.ANNOTATIONFOLDER_PATH.name(), true, project);
			return Paths.get(path);
		}
		@Deprecated
		public String get_ANNOTATIONFOLDER_PATH_STRING(IRvProject project) {
			String path = getConfigItemWithSolvedVariablesString( m_cmSystem, Key.ANNOTATIONFOLDER_PATH.name(), true, project);
			return RvUtil.addPathSeparator(path);
		}
		public void set_ANNOTATIONFOLDER_PATH(String s) {
			setSystemConfigurationItem( Key.ANNOTATIONFOLDER_PATH.name(), RvUtil.addPathSeparator(s));
		}

		public String get_ANNOTATIONICONSIZE() {
			return ANNOTATIONICONSIZE;
		}
		public void set_ANNOTATIONICONSIZE(String s) {
			ANNOTATIONICONSIZE=s;
		}


		public boolean get_MODELFOLDER_PATH_isReadOnly() {
			return isSystemKeyReadOnly(Key.MODELFOLDER_PATH.name());
		}
		public Path get_MODELFOLDER_PATH() {
			// Resolved without a project, so only application and system variables apply, as in
			// the "<APPLICATION_PATH>\MODELES3D" default.
			return Paths.get( get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.MODELFOLDER_PATH.name()));
		}
		public void set_MODELFOLDER_PATH(String s) {
			setSystemConfigurationItem( Key.MODELFOLDER_PATH.name(), RvUtil.addPathSeparator(s));
		}

		public boolean get_SHAREFOLDER_PATH_isReadOnly() {
			return isSystemKeyReadOnly(Key.SHAREFOLDER_PATH.name());
		}
		public Path get_SHAREFOLDER_PATH() {
			// Uses the main project of the current project manager.
			return get_SHAREFOLDER_PATH( RvProjectManager.getCurrent().getMainProject());
		}
		public Path get_SHAREFOLDER_PATH(IRvProject project) {
			return Paths.get(getConfigItemWithSolvedVariablesString( m_cmSystem, Key.SHAREFOLDER_PATH.name(), true, project));
		}
		public void set_SHAREFOLDER_PATH(String s) {
			setSystemConfigurationItem( Key.SHAREFOLDER_PATH.name(), RvUtil.addPathSeparator(s));
		}
		
		
			/**Chemin vers les exports (screenshots, rapports...)*/
			public boolean get_EXPORTFOLDER_PATH_isReadOnly() {
				return isSystemKeyReadOnly(Key.EXPORTFOLDER_PATH.name());
			}
			public Path get_EXPORTFOLDER_PATH(IRvProject project) {
				// Flattened by HyperPath with the store and the project, like the macro paths,
				// instead of through the string resolver.
				HyperPath path = new HyperPath(get_ConfigurationItem(m_cmSystem, Key.EXPORTFOLDER_PATH.name()));
				return path.getFlat(m_cmSystem, project).getPath();
			}
			public void set_EXPORTFOLDER_PATH(String s) {
				setSystemConfigurationItem( Key.EXPORTFOLDER_PATH.name(), RvUtil.addPathSeparator(s));
			}
		
		
		
		
		public boolean get_SHAREASUSER_isReadOnly() {
			return isSystemKeyReadOnly(Key.SHAREASUSER.name());
		}
		public String get_SHAREASUSER() {
			String s = get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.SHAREASUSER.name());
			return s;
		}
		public void set_SHAREASUSER(String s) {

			setSystemConfigurationItem( Key.SHAREASUSER.name(), s);
		}

		public boolean get_SHAREFOLDERLOAD_PATH_isReadOnly() {
			return isSystemKeyReadOnly(Key.SHAREFOLDERLOAD_PATH.name());
		}
		
		@Nullable
		public Path getMacroExportExe(RvProject proj) {
			// Returns null only when the key is absent from the store; no warning is logged for
			// it.
			return getConfigItemWithSolvedVariables( m_cmSystem, Key.MACRO_EXPORT_EXE.name(), false, proj);
		}
		
		public Path getMacroExportPath(RvProject proj) {
			return getConfigItemWithSolvedVariables( m_cmSystem, Key.MACRO_EXPORT_PATH.name(),false, proj);
		}
		private void setMacroExportExe(String s) {
			setSystemConfigurationItem(Key.MACRO_EXPORT_EXE.name(),s);
		}
		private void setMacroExportPath(String s) {
			setSystemConfigurationItem(Key.MACRO_EXPORT_PATH.name(),s);
		}
		
		public Path get_SHAREFOLDERLOAD_PATH() {
			return get_SHAREFOLDERLOAD_PATH(RvProjectManager.getCurrent().getMainProject());
		}
		public Path get_SHAREFOLDERLOAD_PATH(IRvProject project) {
			return Paths.get(getConfigItemWithSolvedVariablesString( m_cmSystem, Key.SHAREFOLDERLOAD_PATH.name(), true, project));
		}
		public void set_SHAREFOLDERLOAD_PATH(String s) {
			setSystemConfigurationItem( Key.SHAREFOLDERLOAD_PATH.name(), RvUtil.addPathSeparator(s));
		}

		public boolean get_CopylinksIntoSHAREFOLDER() {
			boolean b = Boolean.parseBoolean(
					(String) m_cmSystem.getConfigurationItem(Key.CopylinksIntoSHAREFOLDER.name()));
			return b;
		}

		public void set_CopylinksIntoSHAREFOLDER(String s) {
			setSystemConfigurationItem( Key.CopylinksIntoSHAREFOLDER.name(), s);

		}


		public boolean get_loadlastUserApplicationState() {
			boolean b = Boolean.parseBoolean(
					(String) m_cmSystem.getConfigurationItem(Key.loadlastUserApplicationState.name()));
			return b;
		}

		public void set_loadlastUserApplicationState(String s) {
			setSystemConfigurationItem( Key.loadlastUserApplicationState.name(), s);

		}

		
		public boolean get_loadSharedDataOnLaunch() {
			boolean b = Boolean.parseBoolean(
					(String) m_cmSystem.getConfigurationItem(Key.loadSharedDataOnLaunch.name()));
			return b;
		}

		public void set_loadSharedDataOnLaunch(String s) {
			setSystemConfigurationItem( Key.loadSharedDataOnLaunch.name(), s);

		}

	
		public boolean get_CopylinksIntoDOCUMENTSPATH() {
			boolean b = Boolean.parseBoolean(
					(String) m_cmSystem.getConfigurationItem(Key.CopylinksIntoDOCUMENTSPATH.name()));
			return b;
		}

		public void set_CopylinksIntoDOCUMENTSPATH(String s) {
			setSystemConfigurationItem( Key.CopylinksIntoDOCUMENTSPATH.name(), s);
			

		}

		
		

		public String get_APPLICATION_ACCESSLOG_PATH() {
			return RvUtil.addPathSeparator(
					get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.APPLICATION_ACCESSLOG_PATH.name()));

		}

		public void set_APPLICATION_ACCESSLOG_PATH(String s) {
			setSystemConfigurationItem( Key.APPLICATION_ACCESSLOG_PATH.name(), RvUtil.addPathSeparator(s));

		}

		
		public boolean get_CREATE_APPLICATION_SHORTCUT() {
			boolean b = Boolean.parseBoolean(
					(String) m_cmSystem.getConfigurationItem(Key.CREATE_APPLICATION_SHORTCUT.name()));
			return b;

		}

		public void set_CREATE_APPLICATION_SHORTCUT(boolean b) {
			setSystemConfigurationItem(Key.CREATE_APPLICATION_SHORTCUT.name(), String.valueOf(b));

		}

		public String get_APPLICATION_SHORTCUT_PATH(IRvProject project) {
			return RvUtil.addPathSeparator(
					getConfigItemWithSolvedVariablesString(m_cmSystem, Key.APPLICATION_SHORTCUT_PATH.name(), true, project));
		

		}
		
		/**
		 * Fournit le Path à tester pour autoriser le lancement du projet, sinon retourne <code>NULL</code>
		 * @return le chemin vers le fichier à tester
		 */
		public Path get_CONDITIONNAL_LAUNCHFILEPATH() {
			
			String s = (String) m_cmSystem.getConfigurationItem("CONDITIONAL_START_ONLY_IF_EXIST");
			// Double quotes are removed so a quoted path in the file is accepted. Placeholders are
			// not resolved, and the "" default gives an empty path, not null.
			s = s.replaceAll("\"", "");
			Path p;
			try {
				p = Paths.get( s);
			} catch (Exception e) {
				// An invalid path is logged and null is returned.
				Rvlog.logger.error("parameter 'CONDITIONAL_START_ONLY_IF_EXIST' in system.conf is invalid: "+s);
				p = null;
			}
			return p;
		}
		
		/**
		 * message (texte) à afficher si le fichier CONDITIONAL_START_ONLY_IF_EXIST n'existe pas
		 */
		public String get_CONDITIONNAL_NOTALLOWED_MESSAGE() {
			// Returned raw, without placeholder resolution; the title below is read the same way.
			return (String) m_cmSystem.getConfigurationItem("CONDITIONAL_NOTALLOWED_TEXT");
		}
		
		public String get_CONDITIONNAL_NOTALLOWED_TITLE() {
			return (String) m_cmSystem.getConfigurationItem("CONDITIONAL_NOTALLOWED_TITLE");
		}

		public void set_APPLICATION_SHORTCUT_PATH(String s) {
			setSystemConfigurationItem( Key.APPLICATION_SHORTCUT_PATH.name(), RvUtil.addPathSeparator(s));

		}

		
		public boolean get_ALLOW_UNPACK_SUBASSEMBLY() {
			// The Key default is used if the entry is missing, and Boolean.valueOf accepts "true"
			// in any case.
			String b = m_cmSystem.getString(Key.ALLOW_UNPACK_SUBASSEMBLY.name(), Key.ALLOW_UNPACK_SUBASSEMBLY.getDefaultValue());
			return Boolean.valueOf(b);
		}
		public boolean touchPanelModeActivated() {
			return Boolean.valueOf(m_cmSystem.getString(Key.TOUCH_PANEL_MODE.name(), Key.TOUCH_PANEL_MODE.getDefaultValue()));
		}

		/**
	    * Removes accents and other combining diacritical marks from the path.
	    *
	    * @param path path to be modified
	    * @return path without diacritical marks
	    */
	   public static Path stripAccents(final Path path) {
	      return Paths.get( stripAccents(path.toString()));
	      
	   }
	   public static String stripAccents(String text) {
			// NFD splits each accented letter into its base letter and combining marks, which the
			// regex then removes: "Équipe" becomes "Equipe".
			text = Normalizer.normalize(text, Normalizer.Form.NFD);
		    text = text.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
			return text;
		}


	public String get_Normalized_PROJECT_NAME(IRvProject project) {		
		if(project!=null) {
			// Without a project the normalized name is "".
			return stripAccents(project.getName());
		} else return "";	

	}

	public File get_HOST_TEMPFOLDER() {
		Path createTempDirectory = null;
		try {
			// Creates a new uniquely named folder in the system temp directory on every call; it
			// is not deleted here. Returns null on failure.
			createTempDirectory = Files.createTempDirectory("MySurvey");
		} catch (IOException e) {
			if(Rvlog.logger!=null) {
				Rvlog.logger.error("Error: creation of temp folder failed: "+e.getMessage());
			} else
				System.err.println("Error: creation of temp folder failed: "+e.getMessage());
			return null;
		}
		return createTempDirectory.toFile();
	}

/**
 * These accessors read and write the static preferences shared by all instances; they are filled
 * by the config parsers and saved by writeUserConfigLines.
 */
public static String get_USERLANGUAGE() {
	return computerUser_langage;
}

public static void set_USERLANGUAGE(String s) {
	computerUser_langage = s;
}

public static String getUSEROCLDEVICE() {
	return s_computerUserOCLDevice;
}

public static void setUSEROCLDEVICE(String s) {
	s_computerUserOCLDevice = s;
}

public static int get_USERICONSIZE() {
	return user_iconSize;
}

public static void set_USERICONSIZE(int i) {
	user_iconSize = i;
}

public static MouseRotationType get_MOUSEROTATIONMODE() {
	return s_mouseRotationMode;
}

public static void set_MOUSEROTATIONMODE(MouseRotationType type) {
	s_mouseRotationMode = type;
}

public static int get_MOUSEROTATIONSPEED() {
	return s_mouseRotationSpeed;
}

public static void set_MOUSEROTATIONSPEED(int val) {
	s_mouseRotationSpeed = val;
}

public static double get_LINEARSPEED3D() {
	// The linear speed is held by ManipulatorStatic, and the setter below always reports success.
	return ManipulatorStatic.getLinearSpeed3D();
}

public static boolean set_LINEARSPEED3D(double val) {
	ManipulatorStatic.setLinearSpeed3D(val);
	return true;
}

public static int get_MOUSEROTATIONSPEEDIN3D() {
	return s_mouseRotationSpeedIn3D;
}

public static void set_MOUSEROTATIONSPEEDIN3D(int val) {
	s_mouseRotationSpeedIn3D = val;
}

public static int get_MOUSEZOOMSPEED() {
	return s_mouseZoomSpeed;
}

public static void set_MOUSEZOOMSPEED(int val){
	s_mouseZoomSpeed = val;
}

public static int get_MOUSEZOOMSPEEDIN3D() {
	return s_mouseZoomSpeedIn3D;
}

public static void set_MOUSEZOOMSPEEDIN3D(int val) {
	s_mouseZoomSpeedIn3D = val;
}

public static float getHeightHuman() {
	return s_fHeightHuman;
}

public static void setHeightHuman(float val) {
	s_fHeightHuman = val;
}

public static boolean get_MOUSEZOOMCONTROLINVERT() {
	return s_mouseZoomControlInvert;
}

public static void set_MOUSEZOOMCONTROLINVERT(boolean b) {
	s_mouseZoomControlInvert = b;
}

public static boolean get_MOUSEZOOMCONTROLINVERTIN3D() {
	return s_mouseZoomControlInvertIn3D;
}

public static void set_MOUSEZOOMCONTROLINVERTIN3D(boolean b) {
	s_mouseZoomControlInvertIn3D = b;
}

/**
 * Unlike the mouse settings, this state belongs to the instance.
 */
public void setFULLSCREENMODESTATE(int i) {
	m_isFullScreenModeActivated = i;
}
public int getFULLSCREENMODESTATE() {
	return m_isFullScreenModeActivated;
}

public enum MouseRotationType {
	MANUAL, SMOOTH
}
/**
 * Each constant carries its short symbol and its size in meters, e.g. 1000 for km and 0.001 for
 * mm. The display names are fetched from RvTranslation when the enum is first used.
 */
@Deprecated
public enum MetricUnits {
	milimeters("mm",0.001f), centimeters("cm",0.01f), decimeters("dm",0.1f), meters("m",1.0f), kilometers("km",1000.0f);

	private String nameSingle = "";
	private String nameMultiple = "";
	private String shortname = "";
	private float factor = 1.0f;

	private MetricUnits(final String shortname, final float factor) {
		nameSingle = RvTranslation.getString( "RvSystem.units.metric." + shortname);
		nameMultiple = RvTranslation.getString( "RvSystem.units.metrics." + shortname);
		this.shortname = shortname;
		this.factor = factor;
	}

	public String getNameSingle() {
		return nameSingle;
	}
	public String getShortName() {
		return shortname;
	}

	public float getFactor() {
		return factor;
	}

	@Override
	public String toString() {
		return shortname;
	}
};
/**
 * Static, so set_currentUnits changes the units for every instance even though it is an instance
 * method.
 */
private static MetricUnits	m_currentUnits	= MetricUnits.meters;

public static MetricUnits get_currentUnits(){
	return m_currentUnits;
}

public void set_currentUnits(final MetricUnits m) {
	m_currentUnits = m;
}


	public List<String> getListOfStrings_Solved(String key) {
		List<String> ret;
		// The key must exist: a null value makes toString throw below.
		Object config = m_cmSystem.getConfigurationItem(key);
		// A list value (built by repeated assignments in setSystemConfigurationItem) gives one
		// string per element; any other value gives a one-element list.
		if(config instanceof List) {
			List list = (List<Object>) config;
			ret = new ArrayList<String>(list.size());
			for (Object item : list) {
				ret.add(item.toString());
			}
		} else {
			ret = new ArrayList<String>(1);
			ret.add(config.toString());
		}		
		 for (int i = 0; i < ret.size(); i++) {
			 String s = ret.get(i);
			 // Each element is resolved against the store without warnings, so unknown variables
			 // only show up as UNKNOWN@ markers or in the error log.
			 ret.set(i, get_SolvedVariablesFromString(s, false));
		  }
		 return ret;
	}
	
	
	public static void appendAndExpandFolders(List<RvTransientData> listFlat, RvTransientData transientData, RvConfigurationManager cmSystem, IRvProject proj) {
		// A directory is replaced by one entry per .msz file found through getFilesByExt, each
		// taking the status, autoload flag and a format derived from its file name. An empty
		// directory adds nothing, not even itself. A path that is not a directory, including one
		// that does not exist, is added as is.
		final Path pathFlat = transientData.getPathFull();
		RvTransiantDataManager transiantDataMgr = proj.getTransiantDataManager();
		File testfile = pathFlat.toFile(); 
		if( testfile.isDirectory()) {
			List<File> files = RvUtilFile.getFilesByExt(testfile, RvUtilFormat.EXT_MSZ);
			if(!files.isEmpty()) {
				for (File file : files) {
					// The manager returns the entry already registered for the file, or creates
					// one, so a file listed twice maps to the same object.
					RvTransientData solvedtransientData = transiantDataMgr.getRegisteredData_createIfNeeded(file);
					solvedtransientData.setPathFull(  file.toPath());
					solvedtransientData.m_statusFlag = transientData.m_statusFlag;
					solvedtransientData.format =RvTransientData.getFormatFromFilename(solvedtransientData.getPathFull().toString());
					solvedtransientData.setAutoload( transientData.isAutoload());
					listFlat.add(solvedtransientData);
				}
			} 
		} else {
			transientData.setPathFull(pathFlat);
			listFlat.add(transientData);
		}

	}

/**
 * Built once when the class is initialized; the order of the three manipulators sets which binding
 * gets first chance at a config line.
 */
@NotNull
private static List<InputBinding> s_bindings = createBindingsAll();
@NotNull
private static List<InputBinding> createBindingsAll() {
	List<InputBinding> bindings = new ArrayList<>();
	bindings.addAll(ManipulatorFirstPerson.getBindings());
	bindings.addAll(ManipulatorStatic.getBindings());
	bindings.addAll(ManipulatorPlanar.getBindings());
	return bindings;
}
@NotNull
public static List<InputBinding> getBindingsAll() {
	return s_bindings;
}

/**
 * Duplicates are checked within each manipulator's own bindings, not across the three sets.
 */
public static boolean hasDuplicates() {
	final InputBinding[] array = ManipulatorFirstPerson.getBindings().toArray(new InputBinding[0]);
	if(InputBinding.hasDuplicates(array)) {
		return true;
	}
	final InputBinding[] array2 = ManipulatorStatic.getBindings().toArray(new InputBinding[0]);
	if(InputBinding.hasDuplicates(array2)) {
		return true;
	}
	final InputBinding[] array3 = ManipulatorPlanar.getBindings().toArray(new InputBinding[0]);
	if(InputBinding.hasDuplicates(array3)) {
		return true;
	}
	return false;
}




/**
 * The comment marker of the user and project parsers; parseConfigFile instead skips lines that
 * start with '*'.
 */
public static final String COMMENT = "#"; // Marqueur de commentaire
@Deprecated
public static final String COMMENT_A = "*"; // Autre marqueur de commentaire
/**
 * The same delimiter splits system, user and project files and joins the lines written back, so a
 * value containing "::" does not survive a round trip.
 */
public static final String DELIM_KEY_VAL = "::"; // Les clefs et valeurs sont séparées par ce délimiteur

public final static  char CHAR_EQUALS  = '=';  
public final static String KEY_EQUALS  = Character.toString(CHAR_EQUALS); 


public static final String LIST_OPEN = "{";
public static final String LIST_CLOSE = "}";
public static final String LIST_DELIM = ";";



public static final String DELIM_PATH = "/"; // Délimiteur des chemins
public static final String DELIM_LINE = System.getProperty("line.separator"); // Délimiteur de ligne spécifique au système
														// d'exploitation



private static final String DEFAULT_USER_BASEBATH	= "<LOCALAPPDATA>";

}
