package util.indexation;

public class RAFBackedOutputStream
{
}
