package util.pointcloud;

public class RvPointCloudGeometry
{
}
