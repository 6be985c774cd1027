package util.gen;

// SKELETON
public class RvUtilExceptions
{
	public static class NotImplementedException extends RuntimeException {}
}
