package properties;

public class RvBooleanPropertyEditor
{
}
