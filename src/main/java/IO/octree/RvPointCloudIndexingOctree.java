package io.octree;

public class RvPointCloudIndexingOctree extends octree.RvPointCloudOctree {

}
