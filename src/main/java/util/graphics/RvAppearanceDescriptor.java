package util.graphics;

public class RvAppearanceDescriptor
{
}
