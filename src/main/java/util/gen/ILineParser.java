package util.gen;

// SKELETON
public interface ILineParser
{
}
