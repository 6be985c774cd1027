package license;

import app.project.MySurveyProject;
import rv3D.Nullable;
import util.config.RvConfiguration;

/**
 * Whether this computer may open a project. A project that is neither secured by a licence nor
 * crypted is open to all. A secured or crypted one needs a project licence, and the program
 * holds no way of validating one: such a project is not allowed, and no licence information is
 * given.
 */
public class ProjectLicence
{
	private final MySurveyProject m_project;

	public ProjectLicence(@Nullable Object owner, RvConfiguration config, MySurveyProject project)
	{
		m_project = project;
	}

	public boolean isProjectAllowed() { return !m_project.isSecureWithLicence() && !m_project.isCrypted(); }

	/** The information of the licence that allowed the project: none is ever validated. */
	public @Nullable LicenceInformation getLicenceInfo() { return null; }
}
