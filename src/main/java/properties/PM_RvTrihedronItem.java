package properties;

public class PM_RvTrihedronItem
{
}
