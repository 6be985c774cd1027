package util.pointcloud;

public class RvPointCloudBranchGroup
{
}
