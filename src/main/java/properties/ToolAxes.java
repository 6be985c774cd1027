package properties;

public class ToolAxes
{
}
