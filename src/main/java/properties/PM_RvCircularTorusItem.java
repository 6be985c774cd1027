package properties;

public class PM_RvCircularTorusItem
{
}
