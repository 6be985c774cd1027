package properties;

public abstract class RvTablePropertyEditor
{
}
