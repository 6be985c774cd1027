package util.gen;

// SKELETON
public class RvUtilClipboard
{
}
