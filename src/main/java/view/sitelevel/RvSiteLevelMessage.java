package view.sitelevel;

import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.nio.file.Path;

import tuples.Points.Point3d;

/**
 * What is asked of the site level view: a level node to show centred on a point, or an external
 * page to show instead.
 */
public class RvSiteLevelMessage {
	public RvSiteNodeContainer siteNodeContainer;
	public RvSiteStructureNode ssNode;
	public IRvProject ssNodeProject;
	/** whether the site level view is to be brought to the front */
	public boolean bShow;
	/** centre of the view, in the data system of projRef */
	public Point3d center;
	public IRvProject projRef;
	/** page to show in place of the level, or null */
	public Path pathExternalHTML = null;

	public RvSiteLevelMessage(RvSiteNodeContainer siteNodeContainer, RvSiteStructureNode ssNode, IRvProject ssNodeProject,
			boolean bShow, Point3d center, IRvProject projRef) {
		this.siteNodeContainer = siteNodeContainer;
		this.ssNode = ssNode;
		this.ssNodeProject = ssNodeProject;
		this.bShow = bShow;
		this.center = center;
		this.projRef = projRef;
	}
}
