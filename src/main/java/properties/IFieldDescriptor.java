package properties;

public interface IFieldDescriptor
{
}
