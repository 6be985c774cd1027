package properties;

public class PM_RvEllipseItem
{
}
