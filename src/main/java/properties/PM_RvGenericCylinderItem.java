package properties;

public class PM_RvGenericCylinderItem
{
}
