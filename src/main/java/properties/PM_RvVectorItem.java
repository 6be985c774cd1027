package properties;

public class PM_RvVectorItem
{
}
