package util;

// SKELETON
public class RvFileChooser
{
}
