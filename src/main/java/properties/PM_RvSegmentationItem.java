package properties;

public class PM_RvSegmentationItem
{
}
