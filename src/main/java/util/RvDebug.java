package util;

// SKELETON
public class RvDebug
{
}
