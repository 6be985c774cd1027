package system;

import io.project.IRvProject;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import rv3D.Nullable;
import util.logging.Rvlog;

/**
 * The user of the program, with, for each project they opened, the folders they use on each
 * computer. These are kept per project in an XML file of the user's application data folder
 * (see {@link #get_User_ProjectLaunchFileName}): a "user" element with the user's name and
 * "host" elements (computer, project folder, home and user folder).
 */
public class MySurveyUser implements IRvUser
{
	private final String m_osLogin;
	private String m_msUserName = "";
	private final List<UserHostconfig> m_hostConfigs = new ArrayList<>();
	private boolean m_mainProjectWasNew = false;
	private boolean m_userSelectedPath = false;

	public MySurveyUser(String osLogin) { m_osLogin = (osLogin == null) ? "" : osLogin; }

	@Override
	public String getOSLogin() { return m_osLogin; }

	@Override
	public String getMSUserName() { return m_msUserName; }

	/** The user's name; it is the configuration's USER_NAME (user folder, share names, creator) when this is its user. */
	public void setMSUserName(String name)
	{
		m_msUserName = (name == null) ? "" : name;
		MySurveyConfiguration config = MySurveyConfiguration.getcurrent();
		if (config != null && config.getUser() == this && !m_msUserName.isEmpty()) config.set_USER_NAME(m_msUserName);
	}

	public boolean wasMainProjectNew() { return m_mainProjectWasNew; }

	public void setMainProjectWasNew(boolean b) { m_mainProjectWasNew = b; }

	public boolean isUserSelectedPath() { return m_userSelectedPath; }

	public void setUserSelectedPath(boolean b) { m_userSelectedPath = b; }

	public List<UserHostconfig> getHostConfigs() { return m_hostConfigs; }

	/** Adds the configuration, replacing the one of the same computer and project. */
	public void addHostConfig(UserHostconfig config)
	{
		m_hostConfigs.removeIf(c -> c.hostName().equalsIgnoreCase(config.hostName()) && c.projectPath().equals(config.projectPath()));
		m_hostConfigs.add(config);
	}

	/**
	 * The configuration of the project on the computer; if there is none (a project reopened by
	 * name and ID from another folder), the one of a first opening there is made.
	 */
	public UserHostconfig getHostConfigForProject(String hostName, IRvProject project)
	{
		for (UserHostconfig c : m_hostConfigs) if (c.matches(hostName, project)) return c;
		MySurveyConfiguration config = MySurveyConfiguration.getcurrent();
		UserHostconfig c = (config != null) ? UserHostconfig.create(project, config)
				: new UserHostconfig(hostName, project.getPathAsString(), System.getProperty("user.home"), null);
		m_hostConfigs.add(c);
		return c;
	}

	/** The name of the user's file for the project: the project's name and ID, in a file name. */
	public String get_User_ProjectLaunchFileName(IRvProject project)
	{
		String base = (project.getName() == null ? "" : project.getName()) + "_" + (project.getProjectID() == null ? "" : project.getProjectID());
		return base.replaceAll("[^A-Za-z0-9._-]", "_") + ".xml";
	}

	/** Reads the user's name and folders for the project; false if the file can't be read. */
	public boolean readMySurveyUserXML(File file, @Nullable IRvProject project)
	{
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			Element user = doc.getDocumentElement();
			if (user.hasAttribute("name")) setMSUserName(user.getAttribute("name"));
			NodeList hosts = user.getElementsByTagName("host");
			for (int i = 0; i < hosts.getLength(); i++) {
				Element h = (Element) hosts.item(i);
				String up = h.getAttribute("userPath");
				addHostConfig(new UserHostconfig(h.getAttribute("computer"), h.getAttribute("project"), h.getAttribute("home"),
						up.isEmpty() ? null : Paths.get(up)));
			}
			return true;
		} catch (Exception e) {
			Rvlog.logger.error("couldn't read the user file " + file + ": " + e.getMessage());
			return false;
		}
	}

	/** Writes the user's name and folders to the file. */
	public boolean writeMySurveyUserXML(File file)
	{
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element user = doc.createElement("user");
			user.setAttribute("login", m_osLogin);
			user.setAttribute("name", m_msUserName);
			doc.appendChild(user);
			for (UserHostconfig c : m_hostConfigs) {
				Element h = doc.createElement("host");
				h.setAttribute("computer", c.hostName());
				h.setAttribute("project", c.projectPath());
				h.setAttribute("home", c.userHomeDir());
				h.setAttribute("userPath", c.getUserPath() == null ? "" : c.getUserPath().toString());
				user.appendChild(h);
			}
			Path p = file.toPath();
			if (p.getParent() != null) Files.createDirectories(p.getParent());
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(file));
			return true;
		} catch (Exception e) {
			Rvlog.logger.error("couldn't write the user file " + file + ": " + e.getMessage());
			return false;
		}
	}
}
