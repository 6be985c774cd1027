package properties;

public class PM_RvPointBaseItem
{
}
