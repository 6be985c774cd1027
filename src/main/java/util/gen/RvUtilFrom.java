package util.gen;

// SKELETON
public class RvUtilFrom
{
}
