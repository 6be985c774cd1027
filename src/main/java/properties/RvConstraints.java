package properties;

public class RvConstraints
{
}
