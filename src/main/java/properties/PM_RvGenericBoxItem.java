package properties;

public class PM_RvGenericBoxItem
{
}
