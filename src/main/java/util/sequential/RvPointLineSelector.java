package util.sequential;

public class RvPointLineSelector
{
}
