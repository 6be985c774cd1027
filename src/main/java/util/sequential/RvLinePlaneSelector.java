package util.sequential;

public class RvLinePlaneSelector
{
}
