package util.indexation;

public class RvFormatSerializer
{
}
