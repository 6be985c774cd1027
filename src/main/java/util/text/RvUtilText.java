package util.text;

// SKELETON
public class RvUtilText
{
}
