package util.sequential;

public class RvSphere2PlaneSelector
{
}
