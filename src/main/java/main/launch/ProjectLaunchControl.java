package main.launch;

import app.project.MySurveyProject;
import app.site.RvSiteStructure;
import java.io.File;
import rv3D.Nullable;

/**
 * Checks on the project a launch file points to, and the dated upgrades of a project that its
 * launch file records.
 */
public final class ProjectLaunchControl
{
	private ProjectLaunchControl() {}

	/**
	 * The upgrades a project went through, each written in the launch file as an element of its
	 * name holding the date of the upgrade.
	 */
	public enum ProjectUpdateReasonEnum
	{
		SECUREDLAUNCHFILE("SECUREDLAUNCHFILE");

		private final String m_name;
		private @Nullable String m_date;

		ProjectUpdateReasonEnum(String name) { m_name = name; }

		public String getName() { return m_name; }

		public @Nullable String getDateString() { return m_date; }

		public void setDateString(@Nullable String date) { m_date = date; }

		/** The upgrade of this element name (any case), null if none. */
		public static @Nullable ProjectUpdateReasonEnum fromName(String name)
		{
			for (ProjectUpdateReasonEnum e : values()) if (e.m_name.equalsIgnoreCase(name)) return e;
			return null;
		}
	}

	/** The project's data folder holds its site structure (plain or crypted); a site names projects. */
	public static boolean is_ProjectPathValid(MySurveyProject project)
	{
		if (project == null || project.getPath() == null) return false;
		if (project instanceof app.project.IRvSiteProject site) return !site.getProjects().isEmpty();
		File plain = RvSiteStructure.getSiteStructurePlainFile(project, false);
		File crypted = RvSiteStructure.getSiteStructureCryptedFile(project);
		return plain.isFile() || crypted.isFile();
	}
}
