package util;

// SKELETON
public class RvMutable
{
	public static class Int {}
	public static class Long {}
	public static class Double {}
	public static class Boolean {}
	public static class Float {}
}
