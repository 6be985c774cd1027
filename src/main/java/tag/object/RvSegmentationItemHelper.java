package tag.object;

public class RvSegmentationItemHelper {
}
