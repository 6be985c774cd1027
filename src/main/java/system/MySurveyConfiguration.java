package system;

import io.util.RvUtilFormat;
import util.config.RvConfiguration;
import util.images.IRvFileExt;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * The configuration of the program for this user on this computer (see {@link RvConfiguration}),
 * with the user, the names of the launch files and the licence in force.
 */
public class MySurveyConfiguration extends RvConfiguration
{
	/** The launch file of a project is PREFIX.myp (or PREFIX.xml); a site's is the site file. */
	private static final String LAUNCH_PREFIX = "MySurvey";
	private static final String SITE_LAUNCH_FILE = "MySurvey_Site.xml";

	/**
	 * The licence in force. No licence is installed by the program: the edition is the one the
	 * function manager holds, UNDEFINED unless a licence set it.
	 */
	public static class LicenseManager
	{
		public LicenceVersion getLicenseVersion() { return RvFunctionManager.get_LicencedVersion(); }

		public String getLicenseVersionName() { return getLicenseVersion().getName(); }

		public boolean hasLicence() { return getLicenseVersion() != LicenceVersion.UNDEFINED; }
	}

	private final MySurveyUser m_user;
	private final LicenseManager m_licenseManager = new LicenseManager();

	public MySurveyConfiguration()
	{
		this(new MySurveyUser(System.getProperty("user.name")));
	}

	public MySurveyConfiguration(MySurveyUser user)
	{
		super();
		m_user = user;
		// until the user gives a name, the user is named by the login (as the first-launch window proposes)
		set_USER_NAME(user.getMSUserName().isEmpty() ? user.getOSLogin() : user.getMSUserName());
	}

	public MySurveyUser getUser() { return m_user; }

	/** The configuration in force, when it is the program's (null otherwise). */
	public static MySurveyConfiguration getcurrent()
	{
		RvConfiguration c = RvConfiguration.getcurrent();
		return (c instanceof MySurveyConfiguration m) ? m : null;
	}

	public LicenseManager getLicenseManager() { return m_licenseManager; }

	/** The title of the main window: the program's name, with the edition if asked. */
	public String get_ApplicationTitle(boolean bWithLicence)
	{
		String title = SoftwareName;
		if (bWithLicence && m_licenseManager.hasLicence()) title += " " + m_licenseManager.getLicenseVersion().gettranslatedName();
		return title;
	}

	public static String getMySurveyLaunchPrefix() { return LAUNCH_PREFIX; }

	public static IRvFileExt.RvFileExt getMySurveyLaunchFileExt() { return RvUtilFormat.EXT_MYP; }

	/** The launch file of a project written as XML: MySurvey.xml. */
	public static String getMySurveyLaunchFileNameXML() { return RvUtilFormat.EXT_XML.ensureAppend(LAUNCH_PREFIX, true); }

	public static String getMySurveySiteLaunchFileNameXML() { return SITE_LAUNCH_FILE; }
}
