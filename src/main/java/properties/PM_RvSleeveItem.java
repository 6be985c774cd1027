package properties;

public class PM_RvSleeveItem
{
}
