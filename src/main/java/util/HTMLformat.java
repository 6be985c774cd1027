package util;

// SKELETON
public class HTMLformat
{
}
