package util.sequential;

public class RvLinePlaneInterSelector
{
}
