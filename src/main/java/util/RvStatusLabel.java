package util;

// SKELETON
public class RvStatusLabel
{
}
