package util.images;

// SKELETON
public class RvUtilImage
{
}
