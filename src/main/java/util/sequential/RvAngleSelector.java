package util.sequential;

public class RvAngleSelector
{
}
