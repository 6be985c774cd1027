package util.sequential;

public class RvTwoPointSelector
{
}
