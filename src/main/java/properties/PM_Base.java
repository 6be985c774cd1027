package properties;

public abstract class PM_Base
{
}
