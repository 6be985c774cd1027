package properties;

public class PM_RvAlgoSettings
{
}
