package properties;

public class RvVectorPropertyEditor
{
}
