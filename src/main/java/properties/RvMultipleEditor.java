package properties;

public class RvMultipleEditor<T>
{
}
