package util;

// SKELETON
public class RvMemoryUtil
{
}
