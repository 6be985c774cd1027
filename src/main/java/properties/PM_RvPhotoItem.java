package properties;

public class PM_RvPhotoItem
{
}
