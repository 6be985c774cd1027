package properties;

public class PM_RvMeshItem
{
}
