package util.geom;

// SKELETON
public class RvCoordinateSystem
{
}
