package properties;

public class PropertyEvent
{
}
