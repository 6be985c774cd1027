package util.gen;

// SKELETON
public class LongRange
{
}
