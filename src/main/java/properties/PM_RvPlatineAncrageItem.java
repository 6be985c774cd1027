package properties;

public class PM_RvPlatineAncrageItem
{
}
