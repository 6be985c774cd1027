package properties;

public class RvLabelAndPropertyEditor<T>
{
}
