package properties;

public class ObservableProperties
{
}
