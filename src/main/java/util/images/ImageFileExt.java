package util.images;

// SKELETON
public enum ImageFileExt
{
}
