package properties;

public class PM_RvCoordinateSystem
{
}
