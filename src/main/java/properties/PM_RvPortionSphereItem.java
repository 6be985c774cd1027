package properties;

public class PM_RvPortionSphereItem
{
}
