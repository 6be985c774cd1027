package util.gen;

// SKELETON
public class StreamUtil
{
}
