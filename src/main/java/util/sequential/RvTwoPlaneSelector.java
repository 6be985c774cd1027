package util.sequential;

public class RvTwoPlaneSelector
{
}
