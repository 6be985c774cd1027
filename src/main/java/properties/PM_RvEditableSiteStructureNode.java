package properties;

public class PM_RvEditableSiteStructureNode
{
}
