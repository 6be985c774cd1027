package util.gen;

// SKELETON
public class RvUtilStatistics
{
}
