package util.picking;

public class RvPickElem
{
}
