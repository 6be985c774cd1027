package util.picking;

public class RvNormalTool
{
}
