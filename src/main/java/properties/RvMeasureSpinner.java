package properties;

public class RvMeasureSpinner
{
}
