package util.profiling;

// SKELETON
public class RvProfiler
{
	public static class Averager {}
	public static class Sample implements AutoCloseable { public void close() {} }
}
