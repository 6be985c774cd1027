package util.gen;

// SKELETON
public class IntRange
{
}
