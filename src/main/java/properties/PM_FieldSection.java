package properties;

public class PM_FieldSection
{
}
