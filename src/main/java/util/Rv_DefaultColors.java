package util;

// SKELETON
public class Rv_DefaultColors
{
}
