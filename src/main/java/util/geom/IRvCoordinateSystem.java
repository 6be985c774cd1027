package util.geom;

// SKELETON
public interface IRvCoordinateSystem
{
	public enum CoordinateSystemType {}
}
