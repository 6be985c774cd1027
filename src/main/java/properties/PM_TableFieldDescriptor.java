package properties;

public class PM_TableFieldDescriptor
{
}
