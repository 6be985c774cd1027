package util.debug;

// SKELETON
public class StopWatch
{
}
