package properties;

public class PM_ComboFieldDescriptor<T>
{
}
