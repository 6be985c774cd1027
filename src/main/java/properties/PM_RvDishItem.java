package properties;

public class PM_RvDishItem
{
}
