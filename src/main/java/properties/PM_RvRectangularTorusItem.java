package properties;

public class PM_RvRectangularTorusItem
{
}
