package util.sequential;

public class RvSphere4PointsSelector
{
}
