package properties;

public class PM_RvSphereItem
{
}
