package properties;

public class PM_RvPyramidItem
{
}
