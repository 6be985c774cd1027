package properties;

public class PM_RvSnapshotItem
{
}
