package properties;

public class PM_RvCircleItem
{
}
