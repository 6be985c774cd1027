package util.picking;

public class RvPickingItemElements
{
}
