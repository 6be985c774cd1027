package util.sequential;

public class RvMainAxisSelector
{
}
