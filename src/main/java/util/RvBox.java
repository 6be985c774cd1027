package util;

// SKELETON
public class RvBox<T>
{
}
