package cysabex;

import app.appstate.RvAppState;
import app.site.RvSiteStructureNode;
import bibliothek.util.Path;
import java.awt.BorderLayout;
import java.awt.Component;
import main.MySurvey_Core;
import rv3D.Nullable;
import view.sitelevel.RvSiteNodeContainer;

/** The dockable holding the key plan of the current site level (or the page attached to it). */
public class DF_SiteLevelView extends DF_Background
{
	private @Nullable RvSiteNodeContainer m_container;

	public DF_SiteLevelView(MySurvey_Core core)
	{
		super(core, new Path("sitelevel"));
		setLayout(new BorderLayout());
		setTitleText("Plan");
		updateTitleIcon();
		init(getAppState());
	}

	/** Makes the site-level container (once), shows it and hands it to the application state. */
	@Override
	public void init(RvAppState appState)
	{
		if (m_container != null || appState == null) return;
		m_container = appState.createSiteNodeContainer(null);
		add(m_container, BorderLayout.CENTER);
	}

	public @Nullable RvSiteNodeContainer container() { return m_container; }

	@Override
	public @Nullable Object panel() { return (m_container == null) ? null : m_container.panelOrtho(); }

	@Override
	public Component component() { return m_container; }

	@Override
	protected @Nullable java.nio.file.Path getIconPathRel() { return null; }

	/** The container shows what its current page or level needs. */
	public void updateCurrentPanel() { if (m_container != null) m_container.refreshPage(); }

	/** The title names the level shown. */
	public void setTitleAccordingToCurrentUrl()
	{
		RvSiteStructureNode node = (m_container == null) ? null : m_container.siteStructureNode();
		setTitleText(node == null ? "Plan" : "Plan (" + node.userName() + ")");
	}
}
