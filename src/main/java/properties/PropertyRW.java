package properties;

public class PropertyRW<P extends IRvPropertyProvider, V>
{
}
