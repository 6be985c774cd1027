/*
 * Holds a project's access configuration: the constructor seeds default keys, and load parses
 * project.conf (or the private file under the application data path) into m_cmProject, plus a user
 * allow list, a deny list and monitor roles taken from USERS and MONITORS sections. After loading,
 * the getters read values from m_cmProject. isUserAllowed and getUserRole match user names against
 * the custom wildcard patterns handled by RegexUserMach. A value written with a leading '+' marks
 * its key read-only, so later writes with readingPrivateConf false are refused, while private-file
 * writes still go through.
 */
package util.config;

import app.appstate.RvAppState;
import app.de.RvTransientData;
import app.project.RvProject;

import io.project.IRvProject;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.text.RvUtilText;

public class RvProjectAccessConfiguration {

	/**
	 * After a load, its boolean value is passed to RvUtilImage.setCrypto, and the next key's value
	 * is copied into a static RvGraphicalSettings flag.
	 */
	private static final String USE_MYG_AND_MYJ = "USE_MYG_AND_MYJ";
	private static final String MYG_MYJ_UHDBLOCKS = "MYG_MYJ_UHDBLOCKS";

	private static final String SITEMODE_MAPNAME = "SITEMODE_FOREIGN_LOCATOR_MAPNAMECOMPLIANT";
	private static final String SITEMODE_ALTITUDE = "SITEMODE_FOREIGN_LOCATOR_ALTITUDECOMPLIANT";
	private static final String RW_LOCAL_LOCATOR_CACHE = "READ_WRITE_LOCAL_LOCATOR_CACHE";
	private static final String PROJECT_ACCESS_TO_ALL = "PROJECT_ACCESS_TO_ALL";
	private static final String AUTOLOAD_FILES = "AUTOLOAD_FILES";
	@Deprecated
	private static final String SITE_LOCAL_AREA_STRUCTURE = "SITE_LOCAL_AREA_STRUCTURE"; 
	private static final String LOCAL_AREA_MSZFILEPATH = "LOCAL_AREA_MSZFILEPATH";
	private static final String COORDINATE_SYSTEMS = "COORDINATE_SYSTEMS";
	private static final String SITE_STRUCTURE = "SITE_STRUCTURE";
	private static final String POINTCLOUDFOLDER = "POINTCLOUDFOLDER";
	/**
	 * Keys listed here are stored like any other top-level key, but are logged at info level
	 * instead of drawing the "not processed" warning.
	 */
	private static final List<String>VISU_KEYS = Arrays.asList("ANIMATEDOBJPATH");
	public static final String DEMOCAMPPATH = "DEMOCAMPPATH";

	private RvConfigurationManager m_cmProject = new RvConfigurationManager();

	/**
	 * Patterns whose USERS-section value begins with "true" (case-insensitive); every other USERS
	 * line goes to m_userBlackList.
	 */
	private List<String> m_userList = new ArrayList<>(50);
	private List<String> m_userBlackList = new ArrayList<>(50);
	/**
	 * Maps a monitor pattern to its whole value string; only values whose first ':' field is
	 * "validation" are kept.
	 */
	private RvConfigurationManager m_monitorsList = new RvConfigurationManager();

	public static final String PROJECTACCESS_CONFIGFILENAME = "project.conf";
	public static final String PRIVATE_PROJECTACCESS_CONFIGFILENAME = "projectprivate.conf";

	/**
	 * Stays "DEFAULT" until a SHAREPOLICY line is read outside any section.
	 */
	private String m_sharePolicy = "DEFAULT";

	private IRvProject m_project;
	private boolean m_siteMode;

	/**
	 * Null means load has not run yet; otherwise it holds the first load's result.
	 */
	private Boolean m_loaded;

	/**
	 * The read-only marker is kept as a separate item under key plus this suffix, e.g.
	 * "SITE_STRUCTURE#READONLY" -> "true".
	 */
	private static String readOnlySuffix = "#READONLY";

	public boolean isConfigKeyReadOnly(String key)
	{

		// Boolean.valueOf ignores case, so "TRUE" also marks the key read-only; a missing marker
		// means writable.
		String str = (String) m_cmProject.getConfigurationItem(key+readOnlySuffix);
		if (str != null
				&& Boolean.valueOf(str) ) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * sets config item (for instance values imported from the configuration file).
	 * @param key key as in the config (project.conf) file
	 * @param item value
	 * @param readingPrivateConf true if reading private conf (false when project.conf is read)
	 */
	public void setSystemConfigurationItem(Object key, Object item, boolean readingPrivateConf) {
		String actualKey = key.toString();
				
		// The refused value is compared with the existing value after variable solving, and a
		// warning is only logged when they differ; identical rewrites are dropped silently.
		if (! readingPrivateConf && (isConfigKeyReadOnly(actualKey.toString()))) {
			String existingkeyValue = RvConfiguration.get_ConfigurationItemWithSolvedVariables(m_cmProject, actualKey);
			if (!existingkeyValue.equals(item.toString()) ) 
				if (Rvlog.logger!=null)
					Rvlog.logger.error("Warning: the configuration key '"+actualKey.toString()+"' is set as read-only and can't be overwritten with '"+item.toString()+"'" );
				else
					System.err.println("Warning: the configuration key '"+actualKey.toString()+"' is set as read-only and can't be overwritten with '"+item.toString()+"'" );
			// illegal attempt to set the entry that will be ignored
		} else {
			// regular catch on entry
			if (item.toString().startsWith("+")){
				// the item contains the read only directive
				m_cmProject.setConfigurationItem(actualKey+readOnlySuffix, "true");
				// The '+' is removed before storing, so "SITE_STRUCTURE::+Site" stores "Site" and
				// marks SITE_STRUCTURE read-only in the same call.
				item = item.toString().substring(1, item.toString().length());
			}
			m_cmProject.setConfigurationItem(actualKey, item);
		}
		
		
		
	}

	/**
	 * Defaults are seeded before any file is read, so file values overwrite them and the known-key
	 * check in the parser finds them.
	 */
	public RvProjectAccessConfiguration(IRvProject project) {
		m_project = project;
		initializeSystemVariables();
	}

	/**
	 * Every default goes through the non-private path, so calling this again after a load leaves
	 * read-only keys at their file values.
	 */
	public void initializeSystemVariables() {
		setSystemConfigurationItem(USE_MYG_AND_MYJ, "FALSE", false);
		setSystemConfigurationItem(MYG_MYJ_UHDBLOCKS, "FALSE", false);
		setSystemConfigurationItem(PROJECT_ACCESS_TO_ALL, "FALSE",false);
		// Seeded as an empty list because the AUTOLOAD_FILES parser branch appends to whatever
		// getAsList returns for this key.
		setSystemConfigurationItem(AUTOLOAD_FILES, new ArrayList<>(),false);
		
		setSystemConfigurationItem(POINTCLOUDFOLDER, "SPATIAL_INDEX",false);
		setSystemConfigurationItem(SITE_STRUCTURE, "Site_Structure",false);
		setSystemConfigurationItem(COORDINATE_SYSTEMS, "Reperes",false);
		setSystemConfigurationItem(SITE_LOCAL_AREA_STRUCTURE, "SiteLocalAreaStructure.xml", false);


		
		// out of box, the local locator file path is empty
		setSystemConfigurationItem(LOCAL_AREA_MSZFILEPATH, "", false);
		
		
		setSystemConfigurationItem(RW_LOCAL_LOCATOR_CACHE, true,false);
		
		
		setSystemConfigurationItem(SITEMODE_ALTITUDE, true,false);
		setSystemConfigurationItem(SITEMODE_MAPNAME, false,false);
	}

	/**
	 * The loadPrivate argument only matters on the first call; later calls return the cached
	 * result whatever they pass.
	 */
	public boolean load(boolean loadPrivate) {
		if (m_loaded==null) {
			// only the first call loads; later calls return its result
			m_loaded = load(m_project,loadPrivate);
		}
		return util.gen.RvUtil.unBox(m_loaded);
	
	}
	
	
	/**
	 * Returns false both when parsing fails and when no file was found; in the latter case the
	 * defaults stay in place.
	 */
	private boolean load(IRvProject project, boolean readPrivate) {
		Path filePath = null;
		try {
			// A thrown exception is reported and then treated like a missing file: filePath stays
			// null and parsing is skipped.
			filePath=getConfigFilePath(project,readPrivate);
		} catch (Exception ex) {

			String msg = RvTranslation.getString("Errors.ttc.configFile1") + project;
			String title = RvTranslation.getString("Errors.ttc.ErrorTitle1");
			JFrame frame = RvAppState.getCurrent() == null ? null : RvAppState.getCurrent().getApplicationFrame();
			JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.ERROR_MESSAGE);
			if (Rvlog.logger!=null)
				Rvlog.logger.error(msg);
		}
		
		// A parse failure returns before the two flags below are applied; a missing file still
		// applies them from the seeded "FALSE" defaults.
		if (!parseConfigurationFileSystem(readPrivate, filePath))
			return false;



		boolean crypt = Boolean.parseBoolean(m_cmProject.getString(USE_MYG_AND_MYJ, "FALSE"));
		RvUtilImage.setCrypto(crypt);
		crypt = Boolean.parseBoolean(m_cmProject.getString(MYG_MYJ_UHDBLOCKS, "FALSE"));
		RvGraphicalSettings.UHDPartsAreObfuscated = crypt;

		

		return !RvUtil.isNullOrEmpty(filePath);
	}

	/**
	 * Reads lines of the form TAG::value[::status]; blank lines and lines starting with '*' are
	 * skipped. Section state is local, so each call starts outside all sections.
	 */
	private  boolean parseConfigurationFileSystem(boolean readPrivate, Path filePath) {
		String line = null;
		int linenumber = 0;

		if (RvUtil.isNullOrEmpty(filePath))
			return true; // no file at all nor global, so just return


		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath.toFile()))) {
			boolean inSection_Users = false;
			boolean inSection_Monitors = false;

			while ((line = bufferedReader.readLine()) != null) {
				linenumber++;
				line = line.trim();
				if (line.isEmpty()||line.startsWith("*"))
					continue;

				// A line made only of "::" separators, e.g. "::::", splits to an empty array and
				// is skipped.
				String[] tmpSplit = line.split("::");
				if (tmpSplit.length == 0)
					continue;

				String tag = tmpSplit[0].trim();

				String dataStr;
				if (tmpSplit.length == 1)
					dataStr = "";
				else {
					// strips an optional "ABSOLUTE | " prefix from the value
					String[] splitPath = RvUtilText.splitOne(tmpSplit[1], "ABSOLUTE | ", true);
					if (!splitPath[1].isEmpty()) // if any... the ABSOLUTE | prefix exists!
					{
						tmpSplit[1] = splitPath[1];
					}
					
					dataStr = tmpSplit[1].trim();
				}
				
				// Cases ending in continue go straight to the next line; only the path-like keys
				// break out to the shared handling after the switch.
				switch (tag)
				{
					case POINTCLOUDFOLDER:
					case SITE_STRUCTURE:
					case COORDINATE_SYSTEMS:
					case LOCAL_AREA_MSZFILEPATH:
						
					case DEMOCAMPPATH:
						break;
					// A section can only open while the other one is closed; an unknown section
					// name or a nested section just logs an error and leaves the state unchanged.
					case "SECTIONSTART":
						if (dataStr.equals("USERS") && !inSection_Monitors)
							inSection_Users = true;
						else if (dataStr.equals("MONITORS") && !inSection_Users)
							inSection_Monitors = true;
						else {
							if (Rvlog.logger!=null)
								Rvlog.logger.error("Sections can't be imbricated.");
						}
						continue;
					case "SECTIONEND":
						if (dataStr.equals("USERS") && !inSection_Monitors)
							inSection_Users = false;
						else if (dataStr.equals("MONITORS") && !inSection_Users)
							inSection_Monitors = false;
						else {
							if (Rvlog.logger!=null)
								Rvlog.logger.error("Sections can't be imbricated.");
						}
						continue;


					// m_sharePolicy takes dataStr as written, before setSystemConfigurationItem
					// handles any '+' prefix or read-only refusal.
					case "SHAREPOLICY":
						if (inSection_Users || inSection_Monitors) {
							if (Rvlog.logger!=null)
								Rvlog.logger.error("SUBSCRIPTIONMODE config line can't be inside any section");
						} else {
							m_sharePolicy = dataStr;
							setSystemConfigurationItem(tag, dataStr, readPrivate);
						}
						continue;

					// Autoload entries bypass setSystemConfigurationItem, so the '+' and read-only
					// rules do not apply to them, and lines from the private file add entries
					// rather than replace them.
					case "AUTOLOAD_FILES": {

						if (inSection_Users || inSection_Monitors) {
							if (Rvlog.logger!=null)
								Rvlog.logger.error("AUTOLOAD_FILES config line can't be inside any section");
						} else {
							RvConfigurationManager cm = m_cmProject;
							List<RvTransientData> list = cm.getAsList(tag, RvTransientData.class);
							HyperPath hyper = new HyperPath(dataStr, Path.class);
							// The path is resolved through HyperPath.getFlat with the
							// configuration as read so far, together with the project.
							Path pathFull = hyper.getFlat(cm, m_project).getPath();
							// The optional third "::" field is the status flag; with only two
							// fields it is null.
							String statusFlag = tmpSplit.length >= 3 ? tmpSplit[2].trim() : null;
							RvTransientData transientData = createAutoLoad(pathFull, statusFlag);
							list.add(transientData);
						}
						continue;
					}
					// Stored as a single string; getValidationFolders returns it as a one-element
					// list without splitting it.
					case "VALIDATIONFOLDERS":
						if (inSection_Users || inSection_Monitors) {
							if (Rvlog.logger!=null)
								Rvlog.logger.error("VALIDATIONFOLERS config line can't be inside any section");
						} else
							setSystemConfigurationItem("VALIDATIONFOLDERS", dataStr, readPrivate);

						continue;

					default: {

						if (inSection_Users) {
							// For example, "BOB::false" is denied and "BR_++::TRUE" is allowed; an
							// empty value splits to [""] and is therefore denied.
							String[] dataSplit = dataStr.split(":");
							if (dataSplit.length > 0) {
								if (dataSplit[0].trim().toLowerCase().equals("true"))
									m_userList.add(tag);
								else
									m_userBlackList.add(tag);
								// values pair: one tag (which is the user) and one accessible flag (or value).
							}

						} else if (inSection_Monitors) {
							// For example, "*ADMIN*::validation:x" is stored, and getUserRole
							// later returns "validation:x" for a matching name.
							String[] dataSplit = dataStr.split(":");
							if (dataSplit.length > 0 && dataSplit[0].trim().toLowerCase().equals("validation"))
								m_monitorsList.setConfigurationItem(tag, dataStr);

						} else {
							// line with no section at all, typically it is a key/property
							if (tag.startsWith("+"))
						        tag = tag.substring(1,tag.length()); // strips the leading '+' from the key
							else if (VISU_KEYS.contains(tag)) {
								if (Rvlog.logger!=null)
									Rvlog.logger.info("Configuration key used only VirtualSurvey: " + tag+" = "+dataStr);
							} 
							else if (!m_cmProject.containsConfigurationItem(tag)) {
								if (Rvlog.logger!=null)
									Rvlog.logger.warn("Configuration key not processed : " + tag+" = "+dataStr);
							}
							
							setSystemConfigurationItem(tag, dataStr, readPrivate);			
						}

						continue;
					}
				}
				// path-like keys: only allowed outside sections
				if (inSection_Users || inSection_Monitors) {
					if (Rvlog.logger!=null)
						Rvlog.logger.error(tag + " config line can't be inside any section");
				} else {

					// remove quotation marks
					dataStr = dataStr.replaceAll("\"", "");

					// base: set configuration item
					setSystemConfigurationItem(tag, dataStr, readPrivate);

				}

			} // end of while for line per line
		} catch (Exception ex) {
			// Any exception ends the parse with the line number and text reported; items stored
			// from earlier lines are kept.
			String msg = RvTranslation.getString("Errors.ttc.configFile1")+filePath+"\n"+"on line #"+linenumber+" ("+line+")";
			String title = RvTranslation.getString("Errors.ttc.ErrorTitle1");
			Component frame = RvAppState.ifCurrent(RvAppState::getApplicationFrame,null);
			JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.ERROR_MESSAGE);
			if (Rvlog.logger!=null)
				Rvlog.logger.error("Error while reading the file : " + filePath + "on line #" + linenumber + " (" + line + ")");
			return false;
		}

		return true;
	}

	/**
	 * Append a line to a project configuration file. Does not check if str is indeed a correct configuration line.
	 * @param sLine the line to append
	 * @return	true if line appended without error, false otherwise
	 */
	public boolean appendLine(@Nullable String sLine) {
		// Always targets project.conf, never the private file, and leaves the in-memory
		// configuration unchanged.
		if (sLine==null) //nothing to do
			return false;
		
		// getConfigFilePath returns null when the file does not exist, so this method never
		// creates project.conf.
		final Path pathConf = getConfigFilePath(m_project,false);
		if (pathConf==null)
			return false;
		
		RvUtilFile.appendTextToFile(pathConf,sLine,true);
		return true;
	}

	@Nullable
	private Path getConfigFilePath(@Nullable IRvProject project, boolean readPrivate) {
		
		if (project==null)
			return null;
		
		
		Path filePath = null;
		
		if (readPrivate==false) {

			Path pathData = project.getPathData();
			if (RvUtil.isNullOrEmpty(pathData))
				return filePath;

			filePath = pathData.resolve(PROJECTACCESS_CONFIGFILENAME);

			File f = filePath.toFile();
			if (f.exists() == true) {
				if (Rvlog.logger!=null)
				Rvlog.logger.info("Loading project configuration file : " + filePath);
			} else {
				if (Rvlog.logger!=null)
				Rvlog.logger.error("Project configuration file not found : " + filePath);
				filePath = null;
			}
		} else {

			RvConfiguration theConfig = RvConfiguration.getcurrent();
			filePath = Paths.get(theConfig.get_APPLICATION_DATAPATH_STRING(), PRIVATE_PROJECTACCESS_CONFIGFILENAME);
			File f = filePath.toFile();
			if (f.exists() == true) {
				System.out.println("loading private System configuration file (overriding previous system settings) : " + filePath);
			} else
				filePath = null;

		}
		return filePath;
	}

	/**
	 * Order of decision: site mode allows everyone, then the deny list beats the allow list, then
	 * PROJECT_ACCESS_TO_ALL decides. With deny "*" and allow "BOB", BOB is refused.
	 */
	public boolean isUserAllowed(String username) {
		if (m_project.isSiteMode())
			return true;

		boolean DefaultAccessAllowed = true;
		String defaultAccessKey = PROJECT_ACCESS_TO_ALL;
		// PROJECT_ACCESS_TO_ALL is seeded as "FALSE", so unlisted users are refused unless the
		// file sets it to true.
		if (m_cmProject.containsConfigurationItem(defaultAccessKey))
			DefaultAccessAllowed = Boolean.parseBoolean(m_cmProject.getString(defaultAccessKey, "false"));

		if (isMatch(username, m_userBlackList))
			return false;
		if (isMatch(username, m_userList))
			return true;
		return DefaultAccessAllowed;
	}

	/**
	 * Returns on the first pattern that matches, in list order.
	 */
	private static boolean isMatch(String username, Iterable<String> userList)
	{
		for (String s : userList) {
			if (RegexUserMach(s, username)) {
				return true;
			}
		}
		return false;
	}

	static final Pattern aStar = Pattern.compile("*", Pattern.LITERAL | Pattern.MULTILINE);

	/**
	 * 
	 * @param regex ex : 
	 * *BOR?S*
	 * @param username the user name to test
	 * @return true if the user name matches the pattern
	 */
	private static boolean RegexUserMach(String regex, String username) {

		if ("*".equals(regex))
			return true;

		if (isRegex(regex) == false) // case where no * will only compare equality
			return username.equals(regex);

		// "*BORES*" against " BORES " takes the contains path and matches; "**" leaves an empty
		// subpattern, which every name contains.
		if (regex.startsWith("*") && regex.endsWith("*")) {
			String subRegex = regex.substring(1, regex.length() - 1);
			if (isRegex(subRegex)) {
				for (int i = 0; i <= username.length(); i++)
					for (int j = i; j <= username.length(); j++)
						if (RegexUserMach(subRegex, username.substring(i, j)))
							return true;
				return false;
			} else
				return username.contains(subRegex);
		}

		// Without other wildcards this is a suffix test: "*43" matches "BR_43".
		if (regex.startsWith("*")) {
			String subRegex = regex.substring(1, regex.length());
			if (isRegex(subRegex)) {
				for (int i = 0; i <= username.length(); i++)
					if (RegexUserMach(subRegex, username.substring(i)))
						return true;
				return false;
			} else
				return username.endsWith(subRegex);
		}

		if (regex.endsWith("*")) {
			String subRegex = regex.substring(0, regex.length() - 1);
			if (isRegex(subRegex)) {
				for (int j = 0; j <= username.length(); j++)
					if (RegexUserMach(subRegex, username.substring(0, j)))
						return true;
				return false;
			} else
				return username.startsWith(subRegex);
		}

		if (regex.contains("*")) {
			// Patterns that start or end with '*' were handled above, so an inner '*' here gives
			// at least two parts, e.g. "B?R*S" gives ["B?R","S"].
			String[] split = aStar.split(regex);
			switch (split.length) {
			case 1:
				if (regex.startsWith(split[0]) && username.startsWith(split[0]))
					return true;
				else if (regex.endsWith(split[0]) && username.endsWith(split[0]))
					return true;
				else
					return false;
			case 2:
				// The whole pattern length, '*' included, must fit in the name: "B?R*S" against
				// "BORES" (5 <= 5) checks "B?R" against "BOR" and "S" against "S", both true;
				// "B*S" against "BS" fails because 3 > 2.
				if (regex.length() <= username.length()) {
					if (RegexUserMach(split[0], username.substring(0, split[0].length()))
							&& RegexUserMach(split[1], username.substring(username.length() - split[1].length())))
						return true;
					return false;
				} else
					return false;
			default:
				// With more than one inner '*' only a warning is logged, and the character loop
				// below then treats each '*' as a literal character.
				if (Rvlog.logger!=null)
					Rvlog.logger.warn("ATTENTION ! le pattern \"" + regex + "\" contient plus d'un *.");
			}
		}
		
		

		// Same-length comparison: "B+++S" matches "B041S" but not "B04XS", and "B???S" fails
		// against "BXXXXXXXS" on length alone.
		if (username.length() != regex.length())
			return false;
		for (int i = 0; i < username.length(); i++) {
			char charAtRegex = regex.charAt(i);
			char charAtName = username.charAt(i);
			switch(charAtRegex) {
			case '+':
				if (charAtName > '9' || charAtName < '0') return false;
				continue;
			case '?':
				continue;
			}
			if ( charAtName != charAtRegex) return false;
		}
		return true;
		
	}

	static final Pattern anyChar = Pattern.compile("\\?");
	static final Pattern anyDigit = Pattern.compile("\\+");
	static final Pattern anyThing = Pattern.compile("\\*");
	
	static final String anything = "\\.";

	
	/**
	 * Converts a user pattern into a java Pattern (used by the test main).
	 * @param regex the user pattern
	 * @return the compiled Pattern
	 */
	private static Pattern CompileRegex(String regex) {
		final String s =
				"\\A" 
				+anyChar.matcher
						(
						 anyThing.matcher(
						                  anyDigit.matcher(regex).replaceAll("\\\\d")
						                  )
						 .replaceAll("\\.\\+")
						).replaceAll("\\.")
				+"\\Z"
            ;
			return Pattern.compile(s,Pattern.MULTILINE);
		}

	/**
	 * True when the pattern contains any of the three wildcard characters.
	 */
	private static boolean isRegex(String regex) {
		if (regex.contains("+") || regex.contains("*") || regex.contains("?")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the stored value of the first monitor pattern that matches, in the iteration order
	 * of getiterableSet, or "user" when none matches.
	 */
	public String getUserRole(String userName) {
		for (Map.Entry<Object, Object> entry : m_monitorsList.getiterableSet()) {
			String key = entry.getKey().toString();
			if (RegexUserMach(key, userName))
				return entry.getValue().toString();
		}
		return "user";
	}

	public List<RvTransientData> getAutoLoadFlatList() {
		List<RvTransientData> list = m_cmProject.getAsList(AUTOLOAD_FILES, RvTransientData.class);
		List<RvTransientData> listOut = new ArrayList<>();
		for (RvTransientData entry : list) {
			// Each entry is expanded by RvConfiguration.appendAndExpandFolders into listOut, so
			// the result can hold more entries than the stored list.
			RvConfiguration.appendAndExpandFolders(listOut, entry, m_cmProject, m_project);
		}
		return listOut;
	}

	@Nullable
	public  Path getFirstAutoloadPath() {
		List<RvTransientData> list = m_cmProject.getAsList(AUTOLOAD_FILES, RvTransientData.class);
		if (list.isEmpty())
			return null;
		else
			return list.get(0).getPathFull();
		}

	
	 /**
	  * The path is added in memory with a null status flag; sLine, when given, is appended to
	  * project.conf separately, so the two are only consistent if the caller passes a matching
	  * line.
	  */
	 public boolean addAutoLoadPath(Path pathAutoLoad, @Nullable String sLine) {
		 	List<RvTransientData> list = m_cmProject.getAsList(AUTOLOAD_FILES, RvTransientData.class);
		 	
		 	final RvTransientData data = createAutoLoad(pathAutoLoad, null);
			list.add(data);
			
			if (sLine!=null)
				return appendLine( sLine);
			else 
				return true;
	 }
	 
	@NotNull
	private static RvTransientData createAutoLoad(@NotNull Path pathFull, @Nullable String statusFlagDesc) {
		RvTransientData transientData = new RvTransientData();
		transientData.setPathFull(pathFull);
		transientData.setStatusFlag(statusFlagDesc);
		transientData.format = RvTransientData.getFormatFromFilename(transientData.getPathFull().toString());
		transientData.setAutoload(true);
		return transientData;
	}

	public Object getSharePolicy() {
		return m_sharePolicy;
	}

	public  Path getDemoCampFolder(RvProject proj) {
		// Returns null when the DEMOL_VIEW feature is unavailable, without reading the key.
		if (!Feature.DEMOL_VIEW.isAvailable())
			return null;
		
		return RvConfiguration.getConfigItemWithSolvedVariables(m_cmProject, DEMOCAMPPATH, false, proj);
	}
	
	public   String getPointCloudFolder(RvProject proj) {
		// Falls back to "SPATIAL_INDEX", then solves project variables in the raw string.
		final String rawPathStr = m_cmProject.getString(POINTCLOUDFOLDER, "SPATIAL_INDEX");
		return RvConfiguration.solveStringValueWithProjectVariables(m_cmProject, false, proj, rawPathStr);
	}
	
	public   String getSiteStructureFileName() {
		return m_cmProject.getString(SITE_STRUCTURE, "Site_Structure");

	}
	public   String getCoordinateSystemsFileName() {
		return m_cmProject.getString(COORDINATE_SYSTEMS, "Reperes");

	}
	public   Path getLocalAreaMszFileName(RvProject proj) {
		
		return RvConfiguration.getConfigItemWithSolvedVariables(m_cmProject, LOCAL_AREA_MSZFILEPATH, false, proj);
	}
	
	public   boolean getUseLocalLocatorCache() {
		return m_cmProject.getBoolean(RW_LOCAL_LOCATOR_CACHE, true);
	}
	

	public boolean is_ForeignLocatorAltitudeCompliantMode() {
		return m_cmProject.getBoolean(SITEMODE_ALTITUDE, true);
	}

	public boolean is_ForeignLocatorMapNameCompliantMode() {
		return m_cmProject.getBoolean(SITEMODE_MAPNAME, false);
	}

	public List<String> getValidationFolders() {
		// The whole stored string becomes one element; the list cannot be modified by callers.
		return Collections.unmodifiableList( Arrays.asList(m_cmProject.getString("VALIDATIONFOLDERS", "")));
	}
	
	 // TESTS ==========================================
	 
	 public static void main(String[] args) {
	    
        
      // Prints the compiled form of each pattern, then every name/pattern result grouped first by
      // name and then by pattern.
      String[] theRegexes = new String[]  
          { 
          "BORES"     ,   
          "*BORES*"    ,
          "B*S"  ,
          "B?R*S"  ,
          "*BO*"  ,
          "B?R?S"  ,
          "B???S"  ,
          "B??S"  ,
          "B+++S"  ,
          "BR_++",
          "BR_++?",
          "BR_++S" ,
          "B+S"  ,
          "*"  
         };
       String[] theNames = new String[]  
          { 
            "BORES" ,
            " BORES "    ,
            "_BORES "    ,
            "_BORES???"    ,
            "B041S" ,
            "BXXXXXXXS" ,
            "BR_43"  ,
            "BR*43", 
            "BR_438" ,
            "BR_43T" ,
            "B1S" ,
            "ANONYMOUS", 
            ""
         };

     
      for (String regex : theRegexes) {
            System.out.println( MessageFormat.format("{0} gives {1}", regex, CompileRegex(regex))  );
      }
    System.out.println("====================");
    for (String name : theNames) {
       for (String regex : theRegexes) {
             System.out.println(MessageFormat.format("{0} vs {1} : {2}", name, regex, String.valueOf(RegexUserMach(regex, name)))   );
             RegexUserMach(regex, name);
       }
       System.out.println("====================");
    }
    System.out.println();
    System.out.println("====================");
    System.out.println("====================");
 System.out.println();
    for (String regex : theRegexes) {
      for (String name : theNames) {
            System.out.println(MessageFormat.format("{0} vs {1} : {2}", name, regex, String.valueOf(RegexUserMach(regex, name)))   );
            RegexUserMach(regex, name);
      }
      System.out.println("====================");
    }
	}
	 // =====================================================
      public String resolve(final String str) {

            // Solves project variables in any string with this configuration and project; the
            // boolean passed is true here, while the getters above pass false.
            return RvConfiguration.solveStringValueWithProjectVariables(m_cmProject, true, m_project, str);

      }

	
}
