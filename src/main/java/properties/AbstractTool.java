package properties;

public abstract class AbstractTool
{
}
