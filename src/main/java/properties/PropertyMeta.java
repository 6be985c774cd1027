package properties;

public class PropertyMeta
{
}
