package properties;

public class PM_RvHoleItem
{
}
