package properties;

public class PM_RvSiteStructureNode
{
}
