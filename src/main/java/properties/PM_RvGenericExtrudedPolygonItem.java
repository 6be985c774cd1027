package properties;

public class PM_RvGenericExtrudedPolygonItem
{
}
