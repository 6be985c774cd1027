package util.indexation;

import app.project.RvProject;
import octree.RvPointCloudOctree;

/**
 * Gives access to the points of one acquisition, through its spatial index.
 */
public abstract class RvSpatialIndexingHelper
{
	/**
	 * The octree of the acquisition, loaded on first use; null when there is none (as for an
	 * index that is not an octree).
	 */
	public RvPointCloudOctree getOctree() { return null; }

	/**
	 * The project the points belong to.
	 */
	public RvProject getProject()
	{
		final RvPointCloudOctree oc = getOctree();
		return oc == null ? null : oc.getProject();
	}

	public RvProject getRelatedProject() { return getProject(); }
}
