package properties;

public class PM_RvRFItem
{
}
