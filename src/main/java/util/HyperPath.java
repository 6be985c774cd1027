package util;

// SKELETON
public class HyperPath
{
}
