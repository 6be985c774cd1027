package util.sequential;

public class RvSpherePlaneSelector
{
}
