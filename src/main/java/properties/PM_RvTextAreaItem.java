package properties;

public class PM_RvTextAreaItem
{
}
