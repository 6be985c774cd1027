package app.project;

import java.util.List;

/** A site: a launch file naming several projects (and the campaigns that group them). */
public interface IRvSiteProject
{
	/** The projects of the site, read when asked for. */
	List<RvProjectManager.ProjectInfo> getProjects();

	/** The campaigns of the site. */
	List<RvMultiCampaign> getMultiCampaigns();

	/** Reads the site's own configuration. */
	void init();
}
