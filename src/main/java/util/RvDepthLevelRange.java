package util;

// SKELETON
public class RvDepthLevelRange
{
}
