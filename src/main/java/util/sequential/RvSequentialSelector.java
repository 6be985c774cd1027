package util.sequential;

public abstract class RvSequentialSelector
{
}
