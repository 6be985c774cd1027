package util.gen;

// SKELETON
public class VersionNumber
{
}
