package system;

import io.project.IRvProject;
import java.nio.file.Path;
import java.nio.file.Paths;
import rv3D.Nullable;

/**
 * Where a user keeps their data for a project on one computer: the computer, the project's
 * folder and the user's folder (the base of the user data, USER_BASEPATH, which a reopening
 * restores, and the data folder of the project).
 */
public class UserHostconfig
{
	private final String m_hostName;
	private final String m_projectPath;
	private String m_userHomeDir;
	private @Nullable Path m_userPath;

	public UserHostconfig(String hostName, String projectPath, String userHomeDir, @Nullable Path userPath)
	{
		m_hostName = (hostName == null) ? "" : hostName;
		m_projectPath = (projectPath == null) ? "" : projectPath;
		m_userHomeDir = (userHomeDir == null) ? "" : userHomeDir;
		m_userPath = userPath;
	}

	/** The configuration of a first opening of the project on this computer. */
	public static UserHostconfig create(IRvProject project, MySurveyConfiguration config)
	{
		Path userPath = null;
		try {
			userPath = config.get_COMPUTED_USER_PATH(project, false);
		} catch (RuntimeException e) {
			userPath = null;
		}
		return new UserHostconfig(config.get_HOSTCOMPUTER_NAME(), project.getPathAsString(),
				config.get_USER_BASEPATH(project), userPath);
	}

	public String hostName() { return m_hostName; }

	public String projectPath() { return m_projectPath; }

	public String userHomeDir() { return m_userHomeDir; }

	public @Nullable Path getUserPath() { return m_userPath; }

	public void setPathUser(@Nullable Path path) { m_userPath = path; }

	public void setUserHomeDir(String dir) { m_userHomeDir = dir; }

	/** Is this the configuration of this project on this computer? */
	public boolean matches(String hostName, IRvProject project)
	{
		return m_hostName.equalsIgnoreCase(hostName) && Paths.get(m_projectPath).equals(project.getPath());
	}
}
