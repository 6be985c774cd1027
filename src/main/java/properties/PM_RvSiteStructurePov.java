package properties;

public class PM_RvSiteStructurePov
{
}
