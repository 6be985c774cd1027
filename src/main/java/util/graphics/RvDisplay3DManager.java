package util.graphics;

public class RvDisplay3DManager
{
}
