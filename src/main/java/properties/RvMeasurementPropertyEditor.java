package properties;

public class RvMeasurementPropertyEditor
{
}
