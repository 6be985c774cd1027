package util.sequential;

public class RvLineCylinderSelector
{
}
