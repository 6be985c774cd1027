package object.misc;

public class RvSingleProvider<T> {
}
