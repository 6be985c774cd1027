package io.octree;

import octree.RvPointCloudOctree;

/**
 * A point cloud octree made by the indexing, not read from a published cloud: the copy that
 * RvPointCloudOctree.cloneOctree fills node by node.
 */
public class RvPointCloudIndexingOctree extends RvPointCloudOctree {

	public RvPointCloudIndexingOctree() {
		super();
	}
}
