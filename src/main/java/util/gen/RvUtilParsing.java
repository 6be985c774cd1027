package util.gen;

// SKELETON
public class RvUtilParsing
{
}
