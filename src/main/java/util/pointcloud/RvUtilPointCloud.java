package util.pointcloud;

public class RvUtilPointCloud
{
}
