package properties;

public class RvEmptyPropertyEditor
{
}
