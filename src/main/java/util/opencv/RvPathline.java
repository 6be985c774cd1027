package util.opencv;

public class RvPathline
{
}
