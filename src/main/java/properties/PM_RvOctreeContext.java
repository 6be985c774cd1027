package properties;

public class PM_RvOctreeContext
{
}
