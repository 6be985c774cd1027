package util.indexation;

public class RvPointCloudSerializer<T>
{
}
