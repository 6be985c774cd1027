package util.indexation;

public class RvOctreeSerializer<T extends octree.RvPointCloudOctree>
{
}
