package util.gen;

// SKELETON
public class DoubleRange
{
}
