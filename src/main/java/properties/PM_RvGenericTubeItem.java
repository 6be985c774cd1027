package properties;

public class PM_RvGenericTubeItem
{
}
