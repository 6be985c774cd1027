package properties;

public class PM_RvProject
{
}
