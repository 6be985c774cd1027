package properties;

public class PropertyRO<P extends IRvPropertyGetter, V>
{
}
