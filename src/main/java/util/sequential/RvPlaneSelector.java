package util.sequential;

public class RvPlaneSelector
{
}
