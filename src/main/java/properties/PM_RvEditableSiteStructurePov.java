package properties;

public class PM_RvEditableSiteStructurePov
{
}
