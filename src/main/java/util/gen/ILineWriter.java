package util.gen;

// SKELETON
public interface ILineWriter
{
}
