package properties;

public interface ISettable<P, V>
{
}
