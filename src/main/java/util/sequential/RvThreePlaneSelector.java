package util.sequential;

public class RvThreePlaneSelector
{
}
