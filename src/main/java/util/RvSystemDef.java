package util;

// SKELETON
public class RvSystemDef
{
	public enum SystemGroup {}
}
