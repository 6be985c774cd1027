package util;

// SKELETON
public class RvUtilFile
{
}
