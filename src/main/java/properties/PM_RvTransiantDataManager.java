package properties;

public class PM_RvTransiantDataManager
{
}
