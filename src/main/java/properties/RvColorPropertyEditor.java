package properties;

public class RvColorPropertyEditor
{
}
