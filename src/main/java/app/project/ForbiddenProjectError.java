package app.project;

import io.project.IRvProject;

/** The project may not be opened on this computer (its security refuses it). */
public class ForbiddenProjectError extends Exception
{
	private static final long serialVersionUID = 1L;

	private final transient IRvProject m_project;

	public ForbiddenProjectError(IRvProject project)
	{
		super("project not allowed on this computer: " + (project == null ? "" : project.getName()));
		m_project = project;
	}

	public IRvProject getProject() { return m_project; }
}
