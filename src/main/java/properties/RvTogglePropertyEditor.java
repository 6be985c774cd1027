package properties;

public class RvTogglePropertyEditor
{
}
