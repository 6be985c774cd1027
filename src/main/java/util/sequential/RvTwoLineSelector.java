package util.sequential;

public class RvTwoLineSelector
{
}
