package properties;

public class PM_RvTransiantData
{
}
