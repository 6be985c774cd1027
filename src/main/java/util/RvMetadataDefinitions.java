package util;

// SKELETON
public class RvMetadataDefinitions
{
}
