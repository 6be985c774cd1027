package util.graphics;

public class RvGeometryManager
{
}
