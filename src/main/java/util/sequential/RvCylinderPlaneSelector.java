package util.sequential;

public class RvCylinderPlaneSelector
{
}
