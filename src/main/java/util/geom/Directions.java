package util.geom;

// SKELETON
public class Directions
{
	public enum VignetteDirections {}
}
