package util.graphics;

public class RvDisplayManagerTopView2D
{
}
