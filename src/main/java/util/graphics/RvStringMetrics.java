package util.graphics;

public class RvStringMetrics
{
}
