package properties;

public class RvLabelAndStringPropertyEditor
{
}
