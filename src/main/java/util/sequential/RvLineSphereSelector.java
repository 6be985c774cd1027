package util.sequential;

public class RvLineSphereSelector
{
}
