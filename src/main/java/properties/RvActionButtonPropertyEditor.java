package properties;

public class RvActionButtonPropertyEditor
{
}
